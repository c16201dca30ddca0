/*
 * A graph node: its numeric id and label set, with the property map handed to the Neo4jMap
 * superclass constructor.
 */
package org.melsavo.plugin.neo4jclient;

import java.util.Map;
import java.util.Set;

public class Neo4jNode extends Neo4jMap {

    protected long id;
    protected Set<String> labels;

    public Neo4jNode(long id, Set<String> labels, Map<String, Object> values) {
        super(values);
        this.id = id;
        this.labels = labels;
    }

    public long getId() {
        return id;
    }

    public Set<String> getLabels() {
        return labels;
    }
}
