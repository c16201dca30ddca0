/*
 * Runs the shared helper checks and the error reporting against a real Neo4j server in a separate
 * JVM. startServer picks a free port and builds a java command from the launcher's classes and
 * classpath.txt. It passes the port and password through the environment and polls the log until
 * the server prints "ready at". Both tests use url, which is set only once the server is ready,
 * and stopServer ends the process after all tests.
 */
package org.melsavo.plugin.neo4jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the remote client against a real Neo4j 3.5 server, started by the launcher of
 * stubs/neo4j-server in a JVM of its own (its Jersey 1 and the client's Jersey 2 clash in one).
 */
public class RemoteNeo4jClientTest {

    private static final String PASSWORD = "remote-test";
    private static Process server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // This path is relative to the module directory, so the stubs/neo4j-server build must
        // already have produced classes and classpath.txt.
        Path launcher = Path.of("..", "stubs", "neo4j-server", "target");
        int port;
        // Port 0 lets the OS choose a free port, and closing the socket releases it for the
        // server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // The neo4j.opens system property gives JVM options separated by spaces; it must be set,
        // or split throws a NullPointerException.
        command.addAll(Arrays.asList(System.getProperty("neo4j.opens").split(" ")));
        command.addAll(Arrays.asList("-classpath", launcher.resolve("classes") + File.pathSeparator + Files.readString(launcher.resolve("classpath.txt")),
                "org.melsavo.stubs.neo4jserver.Neo4jServer"));
        File log = new File("target/neo4j-server.log");
        // All output goes to the log file, which the loop below reads for the ready line.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
        builder.environment().put("NEO4J_PORT", String.valueOf(port));
        builder.environment().put("NEO4J_PASSWORD", PASSWORD);
        server = builder.start();
        // 180_000 ms is three minutes.
        long deadline = System.currentTimeMillis() + 180_000;
        while (!Files.readString(log.toPath()).contains("ready at")) {
            // Fails as soon as the process has died or the deadline has passed; otherwise the log
            // is read again every 500 ms.
            assertTrue("The Neo4j server did not start, see " + log, server.isAlive() && System.currentTimeMillis() < deadline);
            Thread.sleep(500);
        }
        // Built from the chosen port rather than parsed from the server's printed URL.
        url = "http://localhost:" + port;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor blocks until the process has actually exited, so the server is gone before the
        // class finishes.
        server.destroy();
        server.waitFor();
    }

    @Test
    public void helpersReadScalarsMapsNodesAndRelationshipsFromTheServer() {
        Neo4jClientFactoryTest.assertHelpersReadTheExampleGraph(Neo4jClientFactory.createRemoteClient(url, "neo4j", PASSWORD));
    }

    @Test
    public void serverErrorsComeBackWithTheServersMessage() {
        Neo4jClient wrongPassword = Neo4jClientFactory.createRemoteClient(url, "neo4j", "wrong");
        // The message is the server's own text, so the client passes the server's error through
        // unchanged.
        assertEquals("Invalid username or password.",
                assertThrows(RuntimeException.class, () -> wrongPassword.query("RETURN 1")).getMessage());
        Neo4jClient client = Neo4jClientFactory.createRemoteClient(url, "neo4j", PASSWORD);
        // The missing parenthesis is a syntax error, and the server's message for it begins with
        // "Invalid input".
        assertTrue(assertThrows(RuntimeException.class, () -> client.query("MATCH (n RETURN n")).getMessage().startsWith("Invalid input"));
    }
}
