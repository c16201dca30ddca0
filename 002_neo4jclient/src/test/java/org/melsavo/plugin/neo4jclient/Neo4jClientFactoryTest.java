/*
 * Checks the clients from Neo4jClientFactory against the graph that Neo4jClientExample.writeGraph
 * creates: two Person nodes, one City, one KNOWS and one LIVES_IN relationship. The memory and
 * embedded tests count nodes. assertHelpersReadTheExampleGraph is shared with
 * RemoteNeo4jClientTest, so every kind of client is held to the same helper results. It expects a
 * database that holds nothing else, because its counts and single-row queries assume only the
 * example graph.
 */
package org.melsavo.plugin.neo4jclient;

import static org.junit.Assert.assertEquals;
import static org.melsavo.plugin.neo4jclient.Neo4jClientExample.PARAMS;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Neo4jClientFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void memoryClientWritesAndReadsAGraph() {
        Neo4jClient client = Neo4jClientFactory.createMemoryClient();
        Neo4jClientExample.writeGraph(client);
        // Three nodes: Ada, Charles and Paris, all made by writeGraph's single CREATE.
        assertEquals(3L, client.queryOneScalar("MATCH (n) RETURN count(n)"));
    }

    @Test
    public void embeddedClientFindsItsGraphAgainInItsDirectory() {
        String path = folder.getRoot().getPath();
        // The TemporaryFolder root is a new empty directory for each test and holds the embedded
        // database.
        Neo4jClientFactory.EmbeddedNeo4jClient first = Neo4jClientFactory.createEmbeddedClient(path);
        Neo4jClientExample.writeGraph(first);
        // What the client's shutdown hook does when the JVM exits, so that the directory can be opened again.
        first.graphDb.shutdown();
        // A second client on the same path counts the three nodes written by the first, so they
        // outlived the first database.
        assertEquals(3L, Neo4jClientFactory.createEmbeddedClient(path).queryOneScalar("MATCH (n) RETURN count(n)"));
    }

    @Test
    public void helpersReadScalarsMapsNodesAndRelationships() {
        assertHelpersReadTheExampleGraph(Neo4jClientFactory.createMemoryClient());
    }

    /**
     * Writes the example's graph with the client and reads it back through every helper, with and
     * without params.
     * @param client The client to check
     */
    static void assertHelpersReadTheExampleGraph(Neo4jClient client) {
        Neo4jClientExample.writeGraph(client);
        // Counts come back as Long, hence 2L.
        assertEquals(2L, client.queryOneScalar("MATCH (p:Person) RETURN count(p)"));
        assertEquals(Arrays.asList("Ada", "Charles"), client.queryManyScalars("MATCH (p:Person) RETURN p.name ORDER BY p.name"));
        // On a node column, queryOneMap gives the node's property map, here only name, with $city
        // bound to Paris from PARAMS.
        assertEquals(Map.of("name", "Paris"), client.queryOneMap("MATCH (c:City {name: $city}) RETURN c", PARAMS));
        // The KNOWS property since, written as the literal 1833, reads back as 1833L.
        assertEquals(List.of(Map.of("from", "Ada", "to", "Charles", "since", 1833L)),
                client.queryManyMaps("MATCH (a)-[k:KNOWS]->(b) RETURN {from: a.name, to: b.name, since: k.since}"));

        Neo4jNode city = client.queryOneNode("MATCH (c:City {name: $city}) RETURN c", PARAMS);
        // Ids are checked against id() rather than fixed numbers, because the database assigns
        // them.
        assertEquals(client.queryOneScalar("MATCH (c:City) RETURN id(c)"), city.getId());
        assertEquals(Set.of("City"), city.getLabels());
        assertEquals(Map.of("name", "Paris"), city.getValues());
        List<Neo4jNode> people = client.queryManyNodes("MATCH (p:Person) RETURN p ORDER BY p.name");
        // Both queries order by name, so index 0 is Ada and index 1 is Charles in each list.
        assertEquals(client.queryManyScalars("MATCH (p:Person) RETURN id(p) ORDER BY p.name"), Arrays.asList(people.get(0).getId(), people.get(1).getId()));
        assertEquals(Set.of("Person"), people.get(1).getLabels());
        // born, written as 1791, also comes back as a Long.
        assertEquals(Map.of("name", "Charles", "born", 1791L), people.get(1).getValues());

        Neo4jRelationship livesIn = client.queryOneRelationship("MATCH ()-[r:LIVES_IN]->(:City {name: $city}) RETURN r", PARAMS);
        assertEquals(client.queryOneScalar("MATCH ()-[r:LIVES_IN]->() RETURN id(r)"), livesIn.getId());
        assertEquals("LIVES_IN", livesIn.getType());
        // LIVES_IN was created from a, which is Ada, so it starts at people.get(0) and ends at the
        // city.
        assertEquals(people.get(0).getId(), livesIn.getStartNodeId());
        assertEquals(city.getId(), livesIn.getEndNodeId());
        // Without params, this still finds exactly one relationship, because writeGraph creates a
        // single KNOWS.
        List<Neo4jRelationship> knows = client.queryManyRelationships("MATCH ()-[r:KNOWS]->() RETURN r");
        assertEquals(1, knows.size());
        assertEquals("KNOWS", knows.get(0).getType());
        assertEquals(people.get(0).getId(), knows.get(0).getStartNodeId());
        assertEquals(people.get(1).getId(), knows.get(0).getEndNodeId());
        // The property map holds only since, with the type and the end nodes kept in their own
        // fields.
        assertEquals(Map.of("since", 1833L), knows.get(0).getValues());
    }
}
