package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * What the stand-in servers share: an HTTPS server on this machine's loopback, with the certificate of
 * stubs/servers/loopback.p12 (its names: localhost, *.acme.example, *.relay.example). The run's settings
 * (-Djdk.net.hosts.file=stubs/servers/hosts, -Djavax.net.ssl.trustStore=stubs/servers/loopback.p12) make the app
 * reach these servers under their real names and trust them.
 */
public final class Loopback {

    private Loopback() {
    }

    /**
     * Starts an HTTPS server on the loopback port; each stand-in adds its own handlers. A server an earlier test
     * sandbox left on that port is stopped first (the JVM's properties are the one place all sandboxes share).
     */
    public static HttpsServer start(int port) {
        String key = "loopback.server." + port;
        Object earlier = System.getProperties().get(key);
        if (earlier instanceof HttpServer) ((HttpServer) earlier).stop(0);
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            char[] password = "loopback".toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            // one thread per exchange, so that a held long-poll does not hold up the others
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.getProperties().put(key, server);
            return server;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server on port " + port + " not started", e);
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void json(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
