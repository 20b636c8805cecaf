package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ring relay (HTTPS on loopback port 18083, reached as https://relay.acme.example:18083). It holds the
 * rings callers put in (ring, end, or a caller's POST /ring with {room_id, call_id, caller, ended}), each one step of a
 * cursor; every step of a ring carries the caller its first step gave. GET /wait answers at once with the cursor and the last step of each ring, ended ones too; GET /wait?since=n
 * holds the request until there are steps after n (at most HOLD_MS) and answers with them. It accepts only
 * "Authorization: Bearer <key>" (401 otherwise), records each POST /cancel body in cancels and ends that ring.
 */
public final class RingRelay {

    public static final int PORT = 18083;
    private static final long HOLD_MS = 20_000;

    /** The key the relay accepts. */
    public static final String KEY = "ring-key";
    /** The bodies of the cancels the app sent, in order. */
    public static final List<JSONObject> cancels = Collections.synchronizedList(new ArrayList<>());

    // every step callers made; the cursor is their count
    private static final List<JSONObject> steps = new ArrayList<>();
    private static HttpsServer server;

    private RingRelay() {
    }

    public static synchronized void start() {
        if (server != null) return;
        server = Loopback.start(PORT);
        server.createContext("/wait", json(RingRelay::waitFor));
        server.createContext("/cancel", json(RingRelay::cancel));
        server.createContext("/ring", json(RingRelay::caller));
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    // a body that is not JSON gets 400
    private static HttpHandler json(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                Loopback.json(exchange, 400, "{\"error\":\"bad request\"}");
            }
        };
    }

    /** A caller rings the callee in a room. */
    public static void ring(String roomId, String callId, String caller) throws Exception {
        put(new JSONObject().put("room_id", roomId).put("call_id", callId).put("caller", caller).put("ended", false));
    }

    /** The caller hangs up (or the call was taken elsewhere). */
    public static void end(String roomId, String callId) throws Exception {
        put(new JSONObject().put("room_id", roomId).put("call_id", callId).put("ended", true));
    }

    private static void put(JSONObject step) throws Exception {
        synchronized (steps) {
            // every step of a ring carries its caller, as the ring's first step gave it
            for (JSONObject earlier : steps) {
                if (step.optString("caller").isEmpty() && earlier.optString("room_id").equals(step.optString("room_id"))
                        && earlier.optString("call_id").equals(step.optString("call_id"))) {
                    step.put("caller", earlier.opt("caller"));
                }
            }
            steps.add(step);
            steps.notifyAll();
        }
    }

    private static boolean refused(HttpExchange exchange) throws Exception {
        if (("Bearer " + KEY).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return false;
        Loopback.json(exchange, 401, "{\"error\":\"bad key\"}");
        return true;
    }

    private static void waitFor(HttpExchange exchange) throws Exception {
        if (refused(exchange)) return;
        String query = exchange.getRequestURI().getQuery();
        JSONArray rings = new JSONArray();
        int cursor;
        synchronized (steps) {
            if (query == null || !query.startsWith("since=")) {
                Map<String, JSONObject> last = new LinkedHashMap<>();
                for (JSONObject step : steps) last.put(step.optString("room_id") + "\n" + step.optString("call_id"), step);
                for (JSONObject step : last.values()) rings.put(step);
            } else {
                int since = Integer.parseInt(query.substring("since=".length()));
                long deadline = System.currentTimeMillis() + HOLD_MS;
                long left;
                while (steps.size() <= since && (left = deadline - System.currentTimeMillis()) > 0) {
                    try {
                        steps.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                for (int i = Math.max(since, 0); i < steps.size(); i++) rings.put(steps.get(i));
            }
            cursor = steps.size();
        }
        Loopback.json(exchange, 200, new JSONObject().put("cursor", cursor).put("rings", rings).toString());
    }

    private static void cancel(HttpExchange exchange) throws Exception {
        if (refused(exchange)) return;
        JSONObject cancel = new JSONObject(Loopback.body(exchange));
        cancels.add(cancel);
        end(cancel.getString("room_id"), cancel.getString("call_id"));
        Loopback.json(exchange, 200, "{}");
    }

    private static void caller(HttpExchange exchange) throws Exception {
        put(new JSONObject(Loopback.body(exchange)));
        Loopback.json(exchange, 200, "{}");
    }
}
