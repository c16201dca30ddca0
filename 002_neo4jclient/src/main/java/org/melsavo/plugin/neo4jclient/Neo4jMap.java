package org.melsavo.plugin.neo4jclient;

import java.util.Map;

/**
 * A property map, as held by nodes and relationships. The map is stored by reference, not copied.
 */
public class Neo4jMap {

    protected Map<String, Object> values;

    public Neo4jMap(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Returns the held map itself, so changes made through it show in this object.
     */
    public Map<String, Object> getValues() {
        return values;
    }
}
