package org.melsavo.plugin.neo4jclient;

import java.util.List;

/**
 * The result of a query: its column names and one entry per row. Lists are stored by reference,
 * not copied.
 */
public class Neo4jResult {

    protected List<String> columns;
    protected List<Neo4jEntry> data;

    public Neo4jResult(List<String> columns, List<Neo4jEntry> data) {
        this.columns = columns;
        this.data = data;
    }

    public List<String> getColumns() {
        return columns;
    }

    /**
     * Returns the stored list itself, so changes to it change this result.
     */
    public List<Neo4jEntry> getData() {
        return data;
    }
}
