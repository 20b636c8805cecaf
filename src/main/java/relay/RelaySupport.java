package relay;

import android.content.Context;
import android.content.SharedPreferences;

import cloud.ixvoro.mobile.ring.RingPlugin;

import common.RelayEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import model.HttpResponse;

/** Talks to the ring relay: where it is, one request to it, and the state of the link. */
public abstract class RelaySupport {

    // The wait in progress, so that stopping the ring service can end it at once.
    private static volatile HttpURLConnection waiting;

    /**
     * The stored relay endpoint, or null when none is stored. The page keeps it in its Capacitor
     * storage, as it keeps the notification credentials NotifyWorker reads.
     */
    public static RelayEndpoint loadEndpoint(Context context) {
        SharedPreferences storage = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        String url = storage.getString("ixvoro.ringUrl", null);
        String key = storage.getString("ixvoro.ringKey", null);
        if (url == null || url.isEmpty() || key == null || key.isEmpty()) {
            return null;
        }
        return new RelayEndpoint(url, key);
    }

    /**
     * One request to the relay at {@code path}. Never throws: a transport error comes back with a
     * negative status and its message as the body. {@code wait} marks the long-poll, which
     * abortWait ends.
     */
    public static HttpResponse request(RelayEndpoint endpoint, String method, String path, String body,
            int timeoutMs, boolean wait) {
        HttpURLConnection connection = null;
        try {
            String base = endpoint.baseUrl.endsWith("/") ? endpoint.baseUrl : endpoint.baseUrl + "/";
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            if (wait) {
                waiting = connection;
            }
            connection.setRequestMethod(method);
            connection.setConnectTimeout(Math.min(timeoutMs, 15_000));
            connection.setReadTimeout(timeoutMs);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Bearer " + endpoint.key);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while (in != null && (read = in.read(chunk)) > 0) {
                    text.write(chunk, 0, read);
                }
            }
            return new HttpResponse(text.toString(StandardCharsets.UTF_8.name()), status);
        } catch (Exception e) {
            return new HttpResponse(String.valueOf(e), -1);
        } finally {
            if (connection != null) {
                if (waiting == connection) {
                    waiting = null;
                }
                connection.disconnect();
            }
        }
    }

    /** Ends the wait in progress, if any; it then comes back as a transport error. */
    public static void abortWait() {
        HttpURLConnection connection = waiting;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** Keeps the link state (ok, or the reason it failed) and tells a live ring plugin. */
    public static void reportStatus(Context context, boolean ok, String reason) {
        context.getSharedPreferences("ixvoro_ring", Context.MODE_PRIVATE).edit()
                .putString("status", ok ? "ok" : reason).apply();
        RingPlugin plugin = RingPlugin.live;
        if (plugin != null) {
            plugin.report(ok, reason);
        }
    }
}
