package org.melsavo.plugin.neo4jclient;

import java.util.Map;

/**
 * A relationship is its property map (held by Neo4jMap) plus id, type and the ids of its start
 * and end nodes.
 */
public class Neo4jRelationship extends Neo4jMap {

    protected long id;
    protected String type;
    protected long startNodeId;
    protected long endNodeId;

    /**
     * startNodeId and endNodeId follow the direction: for (a)-[:KNOWS]->(b), start is a's id and
     * end is b's.
     */
    public Neo4jRelationship(long id, String type, long startNodeId, long endNodeId, Map<String, Object> values) {
        super(values);
        this.id = id;
        this.type = type;
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public long getStartNodeId() {
        return startNodeId;
    }

    public long getEndNodeId() {
        return endNodeId;
    }
}
