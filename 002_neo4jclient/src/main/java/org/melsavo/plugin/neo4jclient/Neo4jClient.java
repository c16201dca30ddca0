package org.melsavo.plugin.neo4jclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for every client. Subclasses supply only query(query, params); all helpers here build on
 * it, so each reads the first row or first column and converts from there.
 */
public abstract class Neo4jClient {

    /**
     * Shared by every no-argument overload and handed to query() as is, so an implementation that
     * writes into the params map would change it for later calls.
     */
    private Map<String, Object> emptyParams = new HashMap<>();

    /**
     * Query the Neo4j database with a Cypher query
     * @param query The Cypher query
     * @param params The parameters for the query
     * @return The result
     */
    public abstract Neo4jResult query(String query, Map<String, Object> params);

    /**
     * Query the Neo4j database with a Cypher query
     * @param query The Cypher query
     * @return The result
     */
    public Neo4jResult query(String query) {
        return query(query, emptyParams);
    }

    /**
     * Query the Neo4j database with the expectation of a single result with a single scalar (not a node or relation)
     * @param query The Cypher query
     * @param params The parameters for the query
     * @return The result
     */
    public Object queryOneScalar(String query, Map<String, Object> params) {
        Neo4jResult result = query(query, params);
        // The column is read before the empty check, so a result with no columns throws
        // IndexOutOfBoundsException even when it has no rows.
        String firstColumn = result.getColumns().get(0);
        // No rows gives null. Only the first row and first column are read, and any other rows or
        // columns are ignored.
        if (result.getData().size() == 0) {
            return null;
        } else {
            Map<String, Object> firstRow = result.getData().get(0).getRow();
            // Returns null as well when the column holds null, so callers cannot tell that case
            // apart from no rows.
            return firstRow.get(firstColumn);
        }
    }

    /**
     * Query the Neo4j database with the expectation of a single result with a single scalar (not a node or relation)
     * This is the same as calling queryOneScalar(query, params) with an empty parameter map
     * @param query The Cypher query
     * @return The result
     */
    public Object queryOneScalar(String query) {
        return queryOneScalar(query, emptyParams);
    }

    /**
     * Query the Neo4j database with the expectation of a single result whose first column holds a map
     * @param query The Cypher query
     * @param params The parameters for the query
     * @return The result
     */
    public Map<String, Object> queryOneMap(String query, Map<String, Object> params) {
        // Unchecked cast. A non-map value fails with ClassCastException here, while no rows gives
        // null.
        return (Map<String, Object>) queryOneScalar(query, params);
    }

    /**
     * Query the Neo4j database with the expectation of a single result whose first column holds a map
     * This is the same as calling queryOneMap(query, params) with an empty parameter map
     * @param query The Cypher query
     * @return The result
     */
    public Map<String, Object> queryOneMap(String query) {
        return queryOneMap(query, emptyParams);
    }

    /**
     * Query the Neo4j database with the expectation of several results with a single scalar (not a node or relation)
     * @param query The Cypher query
     * @param params The parameters for the query
     * @return The result
     */
    public List<Object> queryManyScalars(String query, Map<String, Object> params) {
        Neo4jResult result = query(query, params);
        // As in queryOneScalar, a result with no columns throws here before any row is read.
        String firstColumn = result.getColumns().get(0);
        List<Neo4jEntry> entries = result.getData();
        List<Object> objects = new ArrayList<>();
        for (Neo4jEntry entry: entries) {
            Map<String, Object> row = entry.getRow();
            // Null values are kept, so the list size always equals the row count.
            objects.add(row.get(firstColumn));
        }
        return objects;
    }

    /**
     * Query the Neo4j database with the expectation of several results with single a scalar (not a node or relation).
     * This is the same as calling queryManyScalars(query, params) with an empty parameter map
     * @param query The Cypher query
     * @return The result
     */
    public List<Object> queryManyScalars(String query) {
        return queryManyScalars(query, emptyParams);
    }

    /**
     * Query the Neo4j database with the expectation of several results whose first column holds a map
     * @param query The Cypher query
     * @param params The parameters for the query
     * @return The result
     */
    public List<Map<String, Object>> queryManyMaps(String query, Map<String, Object> params) {
        List<Object> result = queryManyScalars(query, params);
        List<Map<String, Object>> convertedResult = new ArrayList<>();
        for (Object object: result ) {
            // Unchecked cast per row. Nulls pass through and a non-map value throws
            // ClassCastException.
            convertedResult.add((Map<String, Object>)object);
        }

        return convertedResult;
    }

    /**
     * Query the Neo4j database with the expectation of several results whose first column holds a map
     * @param query The Cypher query
     * @return The result
     */
    public List<Map<String, Object>> queryManyMaps(String query) {
        return queryManyMaps(query, emptyParams);
    }

    /**
     * Query the Neo4j database with the expectation of one result with a single Neo4jNode
     * @param query The Cypher query
     * @param params The parameters for the query
     * @return The result
     */

    public Neo4jNode queryOneNode(String query, Map<String, Object> params) {
        Neo4jResult result = query(query, params);
        List<Neo4jEntry> entries = result.getData();
        // No rows gives null, but a row without any node throws (see below).
        if (entries.size() == 0) {
            return null;
        } else {
            // Takes the first node collected for the row. The local converter adds nodes in column
            // order and nested nodes before the node that holds them.
            List<Neo4jNode> nodes = entries.get(0).getGraphNodes();
            if (nodes.size() == 0) {
                throw new RuntimeException("No nodes were found in the returned result");
            } else {
                return nodes.get(0);
            }
        }
    }

    /**
     * Query the Neo4j database with the expectation of one result with a single Neo4jNode
     * This is the same as calling queryOneNode(query, params) with an empty parameter map
     * @param query The Cypher query
     * @return The result
     */
    public Neo4jNode queryOneNode(String query) {
        return queryOneNode(query, emptyParams);
    }

    /**
     * Query the Neo4j database with the expectation of several results with a single Neo4jNode
     * @param query The Cypher query
     * @param params The parameters for the query
     * @return The result
     */
    public List<Neo4jNode> queryManyNodes(String query, Map<String, Object> params) {
        Neo4jResult result = query(query, params);
        List<Neo4jEntry> entries = result.getData();
        List<Neo4jNode> manyNodes =  new ArrayList<>();
        for (Neo4jEntry entry: entries) {
            List<Neo4jNode> nodes = entry.getGraphNodes();
            if (nodes.size() == 0) {
                // A single row without a node aborts the whole call and discards the nodes already
                // gathered.
                throw new RuntimeException("No nodes were found in the returned result");
            } else {
                manyNodes.add(nodes.get(0));
            }
        }

        return manyNodes;
    }

    /**
     * Query the Neo4j database with the expectation of several results with a single Neo4jNode
     * This is the same as calling queryManyNodes(query, params) with an empty parameter map
     * @param query The Cypher query
     * @return The result
     */
    public List<Neo4jNode> queryManyNodes(String query) {
        return queryManyNodes(query, emptyParams);
    }

    /**
     * Query the Neo4j database with the expectation of one result with a single Neo4jRelationship
     * @param query The Cypher query
     * @param params The parameters for the query
     * @return The result
     */

    public Neo4jRelationship queryOneRelationship(String query, Map<String, Object> params) {
        Neo4jResult result = query(query, params);
        List<Neo4jEntry> entries = result.getData();
        // Same rules as queryOneNode: null for no rows, and an exception when the first row holds
        // no relationship.
        if (entries.size() == 0) {
            return null;
        } else {
            List<Neo4jRelationship> relationships = entries.get(0).getGraphRelationships();
            if (relationships.size() == 0) {
                throw new RuntimeException("No relationships were found in the returned result");
            } else {
                return relationships.get(0);
            }
        }
    }

    /**
     * Query the Neo4j database with the expectation of one result with a single Neo4jRelationship
     * This is the same as calling queryOneRelationship(query, params) with an empty parameter map
     * @param query The Cypher query
     * @return The result
     */
    public Neo4jRelationship queryOneRelationship(String query) {
        return queryOneRelationship(query, emptyParams);
    }

    /**
     * Query the Neo4j database with the expectation of several results with a single Neo4jRelationship
     * @param query The Cypher query
     * @param params The parameters for the query
     * @return The result
     */
    public List<Neo4jRelationship> queryManyRelationships(String query, Map<String, Object> params) {
        Neo4jResult result = query(query, params);
        List<Neo4jEntry> entries = result.getData();
        List<Neo4jRelationship> manyRelationships =  new ArrayList<>();
        for (Neo4jEntry entry: entries) {
            List<Neo4jRelationship> relationships = entry.getGraphRelationships();
            if (relationships.size() == 0) {
                // Any row without a relationship aborts the whole call.
                throw new RuntimeException("No relationships were found in the returned result");
            } else {
                manyRelationships.add(relationships.get(0));
            }
        }

        return manyRelationships;
    }

    /**
     * Query the Neo4j database with the expectation of several results with a single Neo4jRelationship
     * This is the same as calling queryManyRelationships(query, params) with an empty parameter map
     * @param query The Cypher query
     * @return The result
     */
    public List<Neo4jRelationship> queryManyRelationships(String query) {
        return queryManyRelationships(query, emptyParams);
    }
}
