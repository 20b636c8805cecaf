package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the SMS link's homeserver (what SmsLinkService talks to): an HTTPS server on loopback port 18084,
 * reached as https://hs.relay.example:18084. It knows its accounts (user and access token), takes
 * POST /phone/hello {"user", "device"} and POST /phone/bye {"device"} with "Authorization: Bearer <token>", keeps
 * the linked devices and records (and logs, tag Homeserver) what it heard; an unknown token gets 401, a hello for
 * another user 403.
 */
public final class Homeserver {

    public static final int PORT = 18084;
    /** The accounts: user → access token. */
    public static final Map<String, String> accounts = new ConcurrentHashMap<>(Map.of("@me:relay.example", "hs-token"));
    /** What it heard, in order: "hello <user> <device>", "bye <user> <device>". */
    public static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /** The devices linked now. */
    public static final Set<String> linked = ConcurrentHashMap.newKeySet();

    private static HttpsServer server;

    private Homeserver() {
    }

    public static synchronized void install() {
        if (server != null) return;
        server = Loopback.start(PORT);
        server.createContext("/phone/", Homeserver::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String user = null;
        for (Map.Entry<String, String> account : accounts.entrySet()) {
            if (("Bearer " + account.getValue()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                user = account.getKey();
            }
        }
        if (user == null) {
            Loopback.json(exchange, 401, "{\"errcode\":\"M_UNKNOWN_TOKEN\",\"error\":\"Unknown access token\"}");
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(Loopback.body(exchange));
        } catch (Exception e) {
            Loopback.json(exchange, 400, "{\"errcode\":\"M_NOT_JSON\"}");
            return;
        }
        String device = body.optString("device");
        switch (exchange.getRequestURI().getPath()) {
            case "/phone/hello":
                if (!user.equals(body.optString("user"))) {
                    Loopback.json(exchange, 403, "{\"errcode\":\"M_FORBIDDEN\"}");
                    return;
                }
                linked.add(device);
                heard.add("hello " + user + " " + device);
                break;
            case "/phone/bye":
                linked.remove(device);
                heard.add("bye " + user + " " + device);
                break;
            default:
                Loopback.json(exchange, 404, "{\"errcode\":\"M_UNRECOGNIZED\"}");
                return;
        }
        android.util.Log.i("Homeserver", heard.get(heard.size() - 1));
        Loopback.json(exchange, 200, "{}");
    }
}
