package org.melsavo.stubs.neo4jserver;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.neo4j.harness.ServerControls;
import org.neo4j.harness.TestServerBuilders;

/**
 * Stand-in for the Neo4j 3.5 server that the remote client talks to: it starts the real server
 * from neo4j-harness on localhost, with auth on, sets the password of the user neo4j, prints the
 * server's URL and waits until the process is stopped. Settings, from the environment:
 * NEO4J_PORT (default 7474) and NEO4J_PASSWORD (default secret).
 */
public class Neo4jServer {

    public static void main(String[] args) throws Exception {
        String port = System.getenv().getOrDefault("NEO4J_PORT", "7474");
        String password = System.getenv().getOrDefault("NEO4J_PASSWORD", "secret");

        ServerControls server = TestServerBuilders.newInProcessBuilder()
                .withConfig("dbms.security.auth_enabled", "true")
                .withConfig("dbms.connector.http.listen_address", "localhost:" + port)
                .newServer();
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));

        // A new server asks for the initial password neo4j:neo4j to be changed before any query.
        URI url = server.httpURI();
        HttpURLConnection connection = (HttpURLConnection) url.resolve("/user/neo4j/password").toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("neo4j:neo4j".getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(("{\"password\": \"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("Setting the password failed with HTTP " + connection.getResponseCode());
        }

        System.out.println("Neo4j server ready at " + url);
        Thread.currentThread().join();
    }
}
