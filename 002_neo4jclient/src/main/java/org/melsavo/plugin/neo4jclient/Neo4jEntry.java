/*
 * Holds one result row: a map from column name to converted value, plus the nodes and
 * relationships collected from that row. The constructor keeps the given collections as they are,
 * and the getters return those same objects.
 */
package org.melsavo.plugin.neo4jclient;

import java.util.List;
import java.util.Map;

public class Neo4jEntry {

    /**
     * Keys are the result's column names.
     */
    protected Map<String, Object> row ;
    protected List<Neo4jNode> graphNodes;
    protected List<Neo4jRelationship> graphRelationships;

    public Neo4jEntry(Map<String, Object> row, List<Neo4jNode> graphNodes, List<Neo4jRelationship> graphRelationships) {
        this.row = row;
        this.graphNodes = graphNodes;
        this.graphRelationships = graphRelationships;
    }

    public Map<String, Object> getRow() {
        return row;
    }

    public List<Neo4jNode> getGraphNodes() {
        return graphNodes;
    }

    public List<Neo4jRelationship> getGraphRelationships() {
        return graphRelationships;
    }
}
