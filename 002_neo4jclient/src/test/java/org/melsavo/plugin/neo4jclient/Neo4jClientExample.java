package org.melsavo.plugin.neo4jclient;

import java.util.Collections;
import java.util.Map;

/**
 * Plays the host's part: picks a client from the arguments (none: in memory; a directory:
 * embedded; an http URL, user and password: remote), writes a small graph and prints what each
 * helper reads back.
 */
public class Neo4jClientExample {

    /**
     * The parameter with which the example's graph is written and read.
     */
    public static final Map<String, Object> PARAMS = Collections.singletonMap("city", "Paris");

    /**
     * Writes two people who know each other, and the city one of them lives in.
     * @param client The client to write with
     */
    public static void writeGraph(Neo4jClient client) {
        // One CREATE writes three nodes and two relationships. Because a is bound once, LIVES_IN
        // starts at Ada rather than at a new node, and the city's name is taken from $city
        // ("Paris").
        client.query("CREATE (a:Person {name: 'Ada', born: 1815})-[:KNOWS {since: 1833}]->(:Person {name: 'Charles', born: 1791}),"
                + " (a)-[:LIVES_IN]->(:City {name: $city})", PARAMS);
    }

    public static void main(String[] args) {
        // Any count other than 0 or 1 takes the remote branch, which reads args[2], so that branch
        // needs three arguments.
        Neo4jClient client = args.length == 0 ? Neo4jClientFactory.createMemoryClient()
                : args.length == 1 ? Neo4jClientFactory.createEmbeddedClient(args[0])
                : Neo4jClientFactory.createRemoteClient(args[0], args[1], args[2]);
        writeGraph(client);

        System.out.println("people: " + client.queryOneScalar("MATCH (p:Person) RETURN count(p)"));
        System.out.println("names: " + client.queryManyScalars("MATCH (p:Person) RETURN p.name ORDER BY p.name"));
        System.out.println("one map: " + client.queryOneMap("MATCH (c:City {name: $city}) RETURN c", PARAMS));
        System.out.println("maps: " + client.queryManyMaps("MATCH (a)-[k:KNOWS]->(b) RETURN {from: a.name, to: b.name, since: k.since}"));
        Neo4jNode city = client.queryOneNode("MATCH (c:City {name: $city}) RETURN c", PARAMS);
        System.out.println("one node: " + city.getId() + " " + city.getLabels() + " " + city.getValues());
        for (Neo4jNode person : client.queryManyNodes("MATCH (p:Person) RETURN p ORDER BY p.name")) {
            System.out.println("node: " + person.getId() + " " + person.getLabels() + " " + person.getValues());
        }
        Neo4jRelationship livesIn = client.queryOneRelationship("MATCH ()-[r:LIVES_IN]->(:City {name: $city}) RETURN r", PARAMS);
        System.out.println("one relationship: " + describe(livesIn));
        // Ordering by id(r) keeps the printed relationships in a fixed order.
        for (Neo4jRelationship relationship : client.queryManyRelationships("MATCH ()-[r]->() RETURN r ORDER BY id(r)")) {
            System.out.println("relationship: " + describe(relationship));
        }
    }

    private static String describe(Neo4jRelationship relationship) {
        return relationship.getId() + " " + relationship.getType() + " " + relationship.getStartNodeId()
                + "->" + relationship.getEndNodeId() + " " + relationship.getValues();
    }
}
