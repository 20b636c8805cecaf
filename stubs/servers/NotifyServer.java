package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the notification server (R.string.notify_url; the debug build points at port 18081 here). It keeps
 * each device's pull key, events, withdrawals and read marks, and serves what NotifyWorker asks for:
 * GET /api/devices/{id}/notifications[?since=&shown=] (Authorization: Device key) answers one page
 * {"items":[{"id","title","body","url"}],"eventIds":[...],"cursor":n,"hasMore":b}: the open events after the cursor
 * (without since: none, only the current cursor), and those of the shown ids that were withdrawn or read;
 * POST /api/devices/{id}/notifications/{event}/read records a read receipt. Unknown device 404, wrong key 401.
 * What it serves is put in through the methods below (device, post, withdraw) or, as the backend does, over HTTP:
 * PUT /api/devices/{id} {"key"} and POST /api/devices/{id}/notifications {"id","title","body","url"}. The start
 * installs it empty; each app request is logged (tag NotifyServer).
 */
public final class NotifyServer {

    private static NotifyServer current;

    /** Every request the app made ("GET /api/...?query"), in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** While not 0, every app request is answered with this status (an overloaded or failing server). */
    public volatile int outage;
    public volatile int pageSize = 20;

    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private final Map<String, Set<Long>> withdrawn = new HashMap<>();
    private final Map<String, Set<Long>> read = new HashMap<>();
    private long sequence;

    private NotifyServer() {
    }

    /** Starts the server on its port once, and empties it. */
    public static synchronized NotifyServer install() {
        if (current == null) {
            try {
                HttpsServer server = Loopback.start(18081);
                NotifyServer notify = new NotifyServer();
                server.createContext("/api/devices/", notify::handle);
                current = notify;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        synchronized (current) {
            current.requests.clear();
            current.keys.clear();
            current.events.clear();
            current.withdrawn.clear();
            current.read.clear();
            current.outage = 0;
            current.pageSize = 20;
        }
        return current;
    }

    public synchronized void device(String id, String key) {
        keys.put(id, key);
        events.put(id, new ArrayList<>());
        withdrawn.put(id, new HashSet<>());
        read.put(id, new HashSet<>());
    }

    public synchronized void post(String device, long id, String title, String body, String url) throws Exception {
        events.get(device).add(new JSONObject(Map.of("id", id, "title", title, "body", body))
                .put("url", url == null ? JSONObject.NULL : url).put("seq", ++sequence));
    }

    public synchronized void withdraw(String device, long id) {
        withdrawn.get(device).add(id);
    }

    public synchronized Set<Long> reads(String device) {
        return new HashSet<>(read.get(device));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            api(exchange);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void api(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        // the backend's side: a device's key, an event
        if (path.length == 4 && "PUT".equals(method) || path.length == 5 && "POST".equals(method)) {
            JSONObject body = new JSONObject(Loopback.body(exchange));
            if (path.length == 4) device(path[3], body.getString("key"));
            else post(path[3], body.getLong("id"), body.getString("title"), body.optString("body"), body.optString("url", null));
            Loopback.json(exchange, 204, "");
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String request = method + " " + exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query);
        requests.add(request);
        Loopback.body(exchange);
        int status = outage;
        String answer = "";
        synchronized (this) {
            String key = path.length > 4 ? keys.get(path[3]) : null;
            if (status != 0) {
                // as set
            } else if (key == null || !"notifications".equals(path[4])) {
                status = 404;
            } else if (!("Device " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.length == 5 && "GET".equals(exchange.getRequestMethod())) {
                status = 200;
                answer = page(path[3], query).toString();
            } else if (path.length == 7 && "read".equals(path[6]) && "POST".equals(exchange.getRequestMethod())) {
                read.get(path[3]).add(Long.parseLong(path[5]));
                status = 204;
            } else {
                status = 404;
            }
        }
        android.util.Log.i("NotifyServer", request + " -> " + status);
        Loopback.json(exchange, status, answer);
    }

    private JSONObject page(String device, String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        JSONArray items = new JSONArray();
        long cursor = sequence;
        boolean more = false;
        if (params.containsKey("since")) {
            long since = Long.parseLong(params.get("since"));
            for (JSONObject event : events.get(device)) {
                long id = event.getLong("id");
                if (event.getLong("seq") <= since || withdrawn.get(device).contains(id) || read.get(device).contains(id)) continue;
                if (items.length() == pageSize) {
                    more = true;
                    break;
                }
                JSONObject item = new JSONObject(event.toString());
                item.remove("seq");
                items.put(item);
                cursor = event.getLong("seq");
            }
            if (!more) cursor = sequence;
        }
        JSONArray gone = new JSONArray();
        for (String id : params.getOrDefault("shown", "").split(",")) {
            if (!id.isEmpty() && (withdrawn.get(device).contains(Long.parseLong(id)) || read.get(device).contains(Long.parseLong(id)))) {
                gone.put(Long.parseLong(id));
            }
        }
        return new JSONObject().put("items", items).put("eventIds", gone).put("cursor", cursor).put("hasMore", more);
    }
}
