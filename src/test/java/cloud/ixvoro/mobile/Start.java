package cloud.ixvoro.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import host.DeviceOwner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start (an example doing the page's part and no more): boots MainActivity under Robolectric, then reads plugin
 * calls as the page's JavaScript sends them, one JSON line each ({"pluginId", "methodName", "options"}), on standard
 * input, hands each to the bridge, and prints each answer and each event the plugins send, one JSON line each.
 * Lines {"storage": {...}} before the first call put values in the page's Capacitor storage before the app starts.
 * Run it with: bash tools/start.sh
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
        MainActivity activity = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> in.lines().forEach(lines::add));
        reader.start();
        while (reader.isAlive() || !lines.isEmpty()) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            // while the page waits, the app runs on (its services, threads and events)
            if (line == null) {
                if (activity != null) AppHost.idle(0);
                continue;
            }
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            // what the page kept in its Capacitor storage in an earlier run
            if (activity == null && call.has("storage")) {
                store(call.getJSONObject("storage"));
                continue;
            }
            if (activity == null) activity = boot();
            AppHost.call(activity, call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
        }
        if (activity == null) boot();
        // events that come after the last answer
        AppHost.idle(1000);
    }

    private static MainActivity boot() {
        MainActivity activity = AppHost.start().get();
        // the phone's owner agrees to the roles and permissions the app asks for
        DeviceOwner.grants = true;
        System.err.println("started: " + activity.getClass().getName() + "; reading plugin calls from standard input");
        return activity;
    }

    private static void store(JSONObject values) {
        SharedPreferences.Editor storage = RuntimeEnvironment.getApplication()
                .getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            storage.putString(key, values.optString(key));
        }
        storage.commit();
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
