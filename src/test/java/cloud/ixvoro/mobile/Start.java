package cloud.ixvoro.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (an example doing the page's part and no more): boots MainActivity under Robolectric, then reads plugin
 * calls as the page's JavaScript sends them, one JSON line each ({"pluginId", "methodName", "options"}), on standard
 * input, hands each to the bridge, and prints each answer and each event the plugins send, one JSON line each.
 * Run it with: mvn -q -B test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost.onScript = Start::print;
        if (Boolean.getBoolean("debug")) org.robolectric.shadows.ShadowLog.stream = System.err;
        MainActivity activity = AppHost.start().get();
        System.err.println("started: " + activity.getClass().getName() + "; reading plugin calls from standard input");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        LinkedBlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String read; (read = in.readLine()) != null; ) lines.add(Optional.of(read));
            } catch (IOException ignored) {
                // the end of the input
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();
        // the main looper runs between the calls too, so events that come later reach the page
        for (Optional<String> next; (next = lines.poll()) == null || next.isPresent(); ) {
            if (next == null) {
                AppHost.idle(10);
                continue;
            }
            String line = next.get();
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            AppHost.call(activity, call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
        }
        // events that come after the last answer
        AppHost.idle(1000);
    }

    private static void print(String script) {
        try {
            JSONObject data = AppHost.fromNative(script);
            if (data != null) {
                System.out.println(data);
            } else if (script.startsWith("window.Capacitor.triggerEvent(")) {
                System.out.println(script);
            }
            System.out.flush();
        } catch (Exception e) {
            System.out.println(script);
        }
    }
}
