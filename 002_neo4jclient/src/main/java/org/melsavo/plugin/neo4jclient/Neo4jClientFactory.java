/*
 * Provides three Neo4jClient implementations: two that run Cypher on a local GraphDatabaseService
 * (one on a directory, one in memory) and one that posts Cypher over HTTP. Each query() turns its
 * backend's answer into a Neo4jResult holding the column names and one Neo4jEntry per row. Each
 * entry maps each column to a converted value and also lists the nodes and relationships it
 * carried. Conversion recurses through maps and lists, widens Integer values to Long and throws
 * IllegalArgumentException on other types. Constructors are private, so clients come only from the
 * three static create methods.
 */
package org.melsavo.plugin.neo4jclient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;
import org.neo4j.test.TestGraphDatabaseFactory;

public class Neo4jClientFactory {

    /**
     * Shared by the embedded and in-memory clients; a subclass constructor must assign graphDb
     * before the first query, since query and convert use it directly.
     */
    public static abstract class LocalNeo4jClient extends Neo4jClient {
        protected GraphDatabaseService graphDb;

        @Override
        public Neo4jResult query(String query, Map<String, Object> parameters) {
            // The Result is drained inside the try, so every row is read while the transaction is
            // still open; try-with-resources closes the transaction even when execute or convert
            // throws.
            try (Transaction tx = graphDb.beginTx()) {
                // A null parameter map is swapped for an empty one, so query(q, null) is accepted
                // here.
                org.neo4j.graphdb.Result result = graphDb.execute(query, parameters != null ? parameters : new HashMap<>());
                List<String> columns = result.columns();
                List<Neo4jEntry> neo4jData = new ArrayList<>();
                while (result.hasNext()) {
                    Map<String, Object> dataLine = result.next();
                    // Row map and node and relationship lists are fresh for each row, so graph
                    // objects from one row never show up in the next; they are shared across all
                    // columns of the same row.
                    Map<String, Object> row = new HashMap<>();
                    List<Neo4jNode> graphNodes = new ArrayList<>();
                    List<Neo4jRelationship> graphRelationships = new ArrayList<>();
                    for (String column: columns) {
                        // convert both returns the column's value and appends any node or
                        // relationship found in it, in column order.
                        row.put(column, convert(dataLine.get(column), graphNodes, graphRelationships));
                    }

                    neo4jData.add(new Neo4jEntry(row, graphNodes, graphRelationships));
                }
                Neo4jResult neo4jResult =  new Neo4jResult(columns, neo4jData);
                // Marks the transaction to commit when the try block closes it; it runs only after
                // all rows are converted, so a failure during conversion leaves it unmarked.
                tx.success();
                return neo4jResult;
            }
        }

        /**
         * Recursive converter. Example: a column holding a node with properties name "a" and age
         * Integer 3 adds Neo4jNode(id, labels, {name "a", age 3L}) to graphNodes, and the value
         * returned for the row is the map {name "a", age 3L}.
         */
        private Object convert(Object object, List<Neo4jNode> graphNodes, List<Neo4jRelationship> graphRelationships) {

            if (object == null) {
                return null;
            }
            else if (object instanceof Node) {
                Node node = (Node) object;
                Set<String> convertedLabels = new HashSet<>();
                for (Label label : node.getLabels()) {
                    convertedLabels.add(label.name());
                }
                // The property map goes through the same conversion, so the Neo4jNode holds
                // widened numbers and fresh map copies.
                Map<String, Object> convertedProperties = (Map<String, Object>) convert(node.getAllProperties(), graphNodes, graphRelationships);
                Neo4jNode neo4jNode = new Neo4jNode(node.getId(), convertedLabels, convertedProperties);
                graphNodes.add(neo4jNode);
                // Entry values will not contain nodes
                object = node.getAllProperties();
            }
            else if (object instanceof Relationship) {
                Relationship relationship = (Relationship) object;
                String convertedType = relationship.getType().name();
                // Start and end nodes are stored only as ids; the nodes themselves are not added
                // to graphNodes here.
                Map<String, Object> convertedProperties = (Map<String, Object>) convert(relationship.getAllProperties(), graphNodes, graphRelationships);
                Neo4jRelationship neo4jRelationship = new Neo4jRelationship(relationship.getId(), convertedType, relationship.getStartNode().getId(), relationship.getEndNode().getId(), convertedProperties);
                graphRelationships.add(neo4jRelationship);
                // Entry values will not contain relationship
                object = relationship.getAllProperties();
            }
            // Note that if the node, relationship is the root of the object itself, only the node/relationship data will be saved
            // It won't be copied to the entry. Only its parameters will be
            if (object instanceof Map) {
                // This is a fresh if rather than an else branch, so it handles both maps returned
                // by the query and the property map substituted above for a node or relationship.
                Map<String, Object> map = (Map<String, Object>) object;
                Map<String, Object> convertedMap = new HashMap<>();
                for (String key : map.keySet()) {
                    convertedMap.put(key, convert(map.get(key), graphNodes, graphRelationships));
                }
                return convertedMap;
            }
            else if (object instanceof List) {
                // Each element goes through convert, so nodes or relationships inside a returned
                // list are each collected and replaced by their property maps.
                List<Object> list = (List<Object>) object;
                List<Object> convertedList = new ArrayList<>();
                for (Object value: list) {
                    convertedList.add(convert(value, graphNodes, graphRelationships));
                }
                return convertedList;
            }

            // Look for supported types.
            // TODO: handle 2D and 3D points
            else if (object instanceof Boolean || object instanceof Boolean[] || object instanceof boolean[] ||
                    object instanceof Byte || object instanceof Byte[] || object instanceof byte[] ||
                    object instanceof Short || object instanceof Short[] || object instanceof short[] ||
                    object instanceof Integer || object instanceof Integer[] || object instanceof int[] ||
                    object instanceof Long || object instanceof Long[] || object instanceof long[] ||
                    object instanceof Float || object instanceof Float[] || object instanceof float[] ||
                    object instanceof Double || object instanceof Double[] || object instanceof double[] ||
                    object instanceof Character || object instanceof Character[] || object instanceof char[] ||
                    object instanceof String || object instanceof String[]) {
                // Integer is widened to Long, and Integer[] and int[] become Long[]; for example
                // int[]{1, 2} becomes Long[]{1L, 2L}. Every other listed type is returned
                // unchanged.
                if (object instanceof Integer) {
                    return ((Integer) object).longValue();
                }
                else if (object instanceof Integer[]) {
                    Integer[] original = (Integer[])object;
                    Long[] result = new Long[original.length];
                    int index = 0;
                    for (Integer n: original) {
                        result[index++] = (long)n;
                    }
                    return result;
                }
                else if (object instanceof int[]) {
                    int[] original = (int[])object;
                    Long[] result = new Long[original.length];
                    int index = 0;
                    // Each int is widened to long, and the result is Long[] rather than long[].
                    for (int n: original) {
                        result[index++] = (long)n;
                    }
                    return result;
                }
                else {
                    return object;
                }
            }
            else {
                // A value of any type not listed above makes the whole query fail with this
                // exception.
                throw new IllegalArgumentException("Cannot convert objects of type: " + object.getClass().getName());
            }

        }
    }

    public static class EmbeddedNeo4jClient extends LocalNeo4jClient {

        /**
         * Opens or creates the database stored in the directory at path; allow_store_upgrade lets
         * an older store format be upgraded when it is opened.
         */
        private EmbeddedNeo4jClient(String path) {
            graphDb = new GraphDatabaseFactory()
                    .newEmbeddedDatabaseBuilder(new File(path))
                    .setConfig( GraphDatabaseSettings.allow_store_upgrade, "true" )
                    .newGraphDatabase();

            // One hook is added per client created; it shuts the database down when the JVM exits,
            // so the store is closed without an explicit call.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    graphDb.shutdown();
                }
            });
        }
    }

    public static class MemoryNeo4jClient extends LocalNeo4jClient {

        private MemoryNeo4jClient() {
            // The impermanent database lives only in memory, so its contents are gone once it is
            // shut down.
            graphDb = new TestGraphDatabaseFactory().newImpermanentDatabase();

            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    graphDb.shutdown();
                }
            });
        }
    }

    /**
     * Sends each query as one statement to the HTTP transactional endpoint and maps the JSON reply
     * onto the nested data classes below.
     */
    public static class RemoteNeo4jClient extends Neo4jClient {

        // Data objects used to feed and retrieve results
        private static class Statement {
            /**
             * Field names match the JSON keys of the request and response bodies, so renaming a
             * field changes the wire format.
             */
            public String statement;
            public List<String> resultDataContents;
            public Map<String, Object> parameters;
            public Boolean includeStats;
        }
        private static class QueryRequest {
            public List<Statement> statements;
        }
        private static class QueryResponse {
            public List<Result> results;
            public List<Error> errors;
        }
        private static class Result {
            public List<String> columns;
            public List<Entry> data;
        }
        /**
         * row holds values by position, aligned with Result.columns; graph holds the nodes and
         * relationships that the row touched.
         */
        private static class Entry {
            public List<Object> row;
            public List<Object> meta;
            public Graph graph;
        }
        private static class Graph {
            public List<ClientNode> nodes;
            public List<ClientRelationship> relationships;
        }
        private static class ClientNode {
            /**
             * Ids come as strings and are parsed to long when entries are built.
             */
            public String id;
            public Set<String> labels;
            public Map<String, Object> properties;
        }
        private static class ClientRelationship {
            public String id;
            public String type;
            public Map<String, Object> properties;
            public String startNode;
            public String endNode;
        }
        private static class Error {
            public String code;
            public String message;
            public String stackTrace;
        }

        /**
         * Unchecked, so callers of query need no throws clause.
         */
        private static class RemoteNeo4jClientException extends RuntimeException {
            public RemoteNeo4jClientException(String message) {
                super(message);
            }
        }

        /**
         * Base target of url/db/data; each query derives its endpoint from it without changing it.
         */
        private WebTarget webTarget ;

        private RemoteNeo4jClient(String url, String username, String password) {
            Client httpClient = ClientBuilder.newClient();
            // Basic authentication is registered when either credential is non-empty; with both
            // null or empty, requests carry no credentials.
            if ((username != null && ! username.isEmpty()) || (password != null && ! password.isEmpty()) ) {
                httpClient.register(HttpAuthenticationFeature.basic(username, password));
            }
            webTarget = httpClient.target(url).path("db").path("data");
        }

        @Override
        public Neo4jResult query(String query, Map<String, Object> params) {
            // transaction/commit opens a transaction, runs the statements and commits within this
            // single request.
            WebTarget transactionalEndpointTarget = webTarget.path("transaction").path("commit");
            QueryRequest queryRequest = new QueryRequest();
            queryRequest.statements = new ArrayList<>();
            Statement statement = new Statement();
            statement.statement = query;
            // Requesting both "row" and "graph" makes each entry carry positional values and a
            // graph section, which feed the row map and the node and relationship lists.
            statement.resultDataContents = Arrays.asList("row", "graph");
            statement.includeStats = false;
            statement.parameters = params;
            queryRequest.statements.add(statement);
            Entity<QueryRequest> queryRequestEntity = Entity.entity(queryRequest, MediaType.APPLICATION_JSON_TYPE);
            Response response = transactionalEndpointTarget.request().accept(MediaType.APPLICATION_JSON).post(queryRequestEntity);

            List<Neo4jEntry> entries = new ArrayList<>();
            QueryResponse queryResponse = response.readEntity(QueryResponse.class);
            // Errors are checked before results, so a failed statement throws with the first
            // error's message only.
            if (queryResponse.errors != null && queryResponse.errors.size() > 0) {
                throw new RemoteNeo4jClientException(queryResponse.errors.get(0).message);
            }
            else if (queryResponse.results == null || queryResponse.results.size() == 0) {
                throw new RemoteNeo4jClientException("No result");
            }
            // Only the first result is read, matching the single statement sent.
            List<String> columns = queryResponse.results.get(0).columns;
            for (Entry entry: queryResponse.results.get(0).data) {

                Map<String, Object> row = new HashMap<>();
                // Value i is stored under column i; for columns [n, c] and row [x, 5], the map
                // becomes {n: x, c: 5L} once 5 arrives as an Integer.
                for (int i = 0; i < entry.row.size(); i++) {
                    row.put(columns.get(i), convert(entry.row.get(i)));
                }

                List<Neo4jNode> nodes = new ArrayList<>();
                for (ClientNode clientNode: entry.graph.nodes) {
                    Map<String, Object> convertedProperties = (Map<String, Object>) convert(clientNode.properties);
                    // Long.parseLong throws NumberFormatException if an id string is not numeric,
                    // which fails the whole query.
                    nodes.add(new Neo4jNode(Long.parseLong(clientNode.id), clientNode.labels, convertedProperties));
                }

                List<Neo4jRelationship> relationships = new ArrayList<>();
                for (ClientRelationship clientRelationship: entry.graph.relationships) {
                    Map<String, Object> convertedProperties = (Map<String, Object>) convert(clientRelationship.properties);
                    relationships.add(new Neo4jRelationship(Long.parseLong(clientRelationship.id), clientRelationship.type,
                            Long.parseLong(clientRelationship.startNode), Long.parseLong(clientRelationship.endNode), convertedProperties));
                }

                entries.add(new Neo4jEntry(row, nodes, relationships));
            }

            return new Neo4jResult(columns, entries);
        }


        /**
         * Same rules as the local converter, minus node and relationship handling, since the graph
         * section already gives those as plain objects.
         */
        private Object convert(Object object) {

            if (object == null) {
                return null;
            }

            if (object instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) object;
                Map<String, Object> convertedMap = new HashMap<>();
                for (String key : map.keySet()) {
                    convertedMap.put(key, convert(map.get(key)));
                }
                return convertedMap;
            }
            else if (object instanceof List) {
                List<Object> list = (List<Object>) object;
                List<Object> convertedList = new ArrayList<>();
                for (Object value: list) {
                    convertedList.add(convert(value));
                }
                return convertedList;
            }

            // Look for supported types.
            // TODO: handle 2D and 3D points
            // TODO: there are different opportunities to convert objects to decomposed values: Boolean[] to boolean[], Byte to byte, etc
            // TODO: If we don't do that, Neo4jResult would need to have specific methods to detect the type.
            else if (object instanceof Boolean || object instanceof Boolean[] || object instanceof boolean[] ||
                    object instanceof Byte || object instanceof Byte[] || object instanceof byte[] ||
                    object instanceof Short || object instanceof Short[] || object instanceof short[] ||
                    object instanceof Integer || object instanceof Integer[] || object instanceof int[] ||
                    object instanceof Long || object instanceof Long[] || object instanceof long[] ||
                    object instanceof Float || object instanceof Float[] || object instanceof float[] ||
                    object instanceof Double || object instanceof Double[] || object instanceof double[] ||
                    object instanceof Character || object instanceof Character[] || object instanceof char[] ||
                    object instanceof String || object instanceof String[]) {
                if (object instanceof Integer) {
                    return ((Integer) object).longValue();
                }
                else  if (object instanceof Integer[]) {
                    Integer[] original = (Integer[]) object;
                    Long[] result = new Long[original.length];
                    int index = 0;
                    for (Integer n : original) {
                        result[index++] = (long) n;
                    }
                    return result;
                }
                else if (object instanceof int[]) {
                    int[] original = (int[]) object;
                    Long[] result = new Long[original.length];
                    int index = 0;
                    for (int n : original) {
                        result[index++] = (long) n;
                    }
                    return result;
                }
                else {
                    return object;
                }
            }

            else {
                // Any other type fails the whole query.
                throw new IllegalArgumentException("Cannot convert objects of type: " + object.getClass().getName());
            }

        }

    }

    /**
     * Create an embedded client to an embedded database pointing at a directory
     * @param path the directory of the database
     * @return the client
     */
    public static EmbeddedNeo4jClient createEmbeddedClient(String path) {
        // Each call opens the database at path again and adds another shutdown hook.
        return new EmbeddedNeo4jClient(path);
    }

    /**
     * Create a client that will send query to a Neo4j REST API
     * @param url the url pointing to the Neo4j REST API
     * @param username the username for accessing the REST API
     * @param password the password for accessing the REST API
     * @return the client
     */
    public static RemoteNeo4jClient createRemoteClient(String url, String username, String password) {
        // Builds a new HTTP client for each call; nothing is sent until query is called.
        return new RemoteNeo4jClient(url, username, password);
    }

    /**
     * Create an in memory client for test purpose
     * @return the client
     */
    public static MemoryNeo4jClient createMemoryClient() {
        // Each call creates a separate, empty in-memory database.
        return new MemoryNeo4jClient();
    }

}
