/*
 * Checks edge cases of the query helpers on an in-memory client: queries with no rows, rows
 * holding no node or relationship, and how numbers are converted. JUnit makes a new instance for
 * each test method, so each test gets a fresh, empty client from the field.
 */
package org.melsavo.plugin.neo4jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class Neo4jClientHelpersTest {

    private final Neo4jClient client = Neo4jClientFactory.createMemoryClient();

    @Test
    public void noRowsGiveNullOrAnEmptyList() {
        // The empty database has no Nothing nodes, so this query yields no rows.
        String noRows = "MATCH (n:Nothing) RETURN n";
        assertNull(client.queryOneScalar(noRows));
        assertNull(client.queryOneMap(noRows));
        assertNull(client.queryOneNode(noRows));
        assertNull(client.queryOneRelationship(noRows));
        assertTrue(client.queryManyScalars(noRows).isEmpty());
        assertTrue(client.queryManyMaps(noRows).isEmpty());
        assertTrue(client.queryManyNodes(noRows).isEmpty());
        assertTrue(client.queryManyRelationships(noRows).isEmpty());
    }

    @Test
    public void aRowWithoutANodeOrRelationshipThrows() {
        // RETURN 1 gives a row whose only value is a number, so the node and relationship helpers
        // have nothing to convert and throw. The messages of the single-row helpers are checked.
        String noGraph = "RETURN 1";
        assertEquals("No nodes were found in the returned result",
                assertThrows(RuntimeException.class, () -> client.queryOneNode(noGraph)).getMessage());
        assertThrows(RuntimeException.class, () -> client.queryManyNodes(noGraph));
        assertEquals("No relationships were found in the returned result",
                assertThrows(RuntimeException.class, () -> client.queryOneRelationship(noGraph)).getMessage());
        assertThrows(RuntimeException.class, () -> client.queryManyRelationships(noGraph));
    }

    @Test
    public void wholeNumbersComeBackAsLong() {
        // An Integer and an int[] go in as params; reading the node back shows 5 as a Long and the
        // array as a Long[], as the cast requires.
        Neo4jNode node = client.queryOneNode("CREATE (n:Numbers {one: $one, many: $many}) RETURN n",
                Map.of("one", 5, "many", new int[] {1, 2}));
        assertEquals(5L, node.getValues().get("one"));
        assertArrayEquals(new Long[] {1L, 2L}, (Long[]) node.getValues().get("many"));
    }
}
