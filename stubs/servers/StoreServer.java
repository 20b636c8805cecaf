package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the store server (R.string.store_url; the debug build's https://store.acme.example:18082). It serves the
 * APK files of stubs/servers/store, listed in its file "apps" (file, id, versionCode, title), under /apps/{file} (with
 * ?slow a byte every 200 ms), and answers GET /updates with the newest version of each app there, with the file's own
 * SHA-256 and size: [{id, url, sha256, size, title, versionCode}].
 */
public final class StoreServer {

    public static final int PORT = 18082;

    private static HttpsServer server;

    private StoreServer() {
    }

    /** The folder of the APK files and their list. */
    public static File folder() {
        return new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "store");
    }

    public static synchronized void start() {
        if (server != null) return;
        server = Loopback.start(PORT);
        server.createContext("/apps/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/apps/".length());
            if (!apps().containsKey(name)) {
                Loopback.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            byte[] apk = Files.readAllBytes(new File(folder(), name).toPath());
            if (!"slow".equals(exchange.getRequestURI().getQuery())) {
                Loopback.send(exchange, 200, "application/vnd.android.package-archive", apk);
                return;
            }
            // ?slow: as from a slow line (the whole file takes minutes)
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (byte b : apk) {
                    out.write(b);
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.createContext("/updates", StoreServer::updates);
    }

    private static void updates(HttpExchange exchange) throws IOException {
        Map<String, String[]> newest = new LinkedHashMap<>();
        for (String[] app : apps().values()) {
            String[] seen = newest.get(app[1]);
            if (seen == null || Long.parseLong(seen[2]) < Long.parseLong(app[2])) newest.put(app[1], app);
        }
        JSONArray answer = new JSONArray();
        try {
            for (String[] app : newest.values()) {
                byte[] apk = Files.readAllBytes(new File(folder(), app[0]).toPath());
                StringBuilder sha256 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", b));
                answer.put(new JSONObject()
                    .put("id", app[1])
                    .put("url", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/apps/" + app[0])
                    .put("sha256", sha256.toString())
                    .put("size", apk.length)
                    .put("title", app[3])
                    .put("versionCode", Long.parseLong(app[2])));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        Loopback.json(exchange, 200, answer.toString());
    }

    /** The lines of the file "apps" by file name: {file, id, versionCode, title}. */
    private static Map<String, String[]> apps() throws IOException {
        Map<String, String[]> apps = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(new File(folder(), "apps").toPath());
        for (String line : lines) {
            if (!line.startsWith("#") && !line.isBlank()) apps.put(line.split("\t")[0], line.split("\t"));
        }
        return apps;
    }
}
