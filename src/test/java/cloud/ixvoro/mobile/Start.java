package cloud.ixvoro.mobile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import host.DeviceOwner;
import host.SharingApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start (an example doing the page's part and no more): boots MainActivity under Robolectric, then reads plugin
 * calls as the page's JavaScript sends them, one JSON line each ({"pluginId", "methodName", "options"}), on standard
 * input, hands each to the bridge, and prints each answer and each event the plugins send, one JSON line each.
 * Lines {"storage": {...}} before the first call put values in the page's Capacitor storage before the app starts; a
 * line {"launch": {...}} is the intent MainActivity starts with (before the first call) or receives (after it).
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
        AppHost.live = true;
        if (Boolean.getBoolean("debug")) org.robolectric.shadows.ShadowLog.stream = System.err;
        ActivityController<MainActivity> activity = null;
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
            // the intent Android starts MainActivity with, or, once it runs, the new intent it receives
            if (call.has("launch")) {
                Intent launch = intent(call.getJSONObject("launch"));
                if (activity == null) {
                    activity = boot(launch);
                } else {
                    activity.newIntent(launch);
                    AppHost.idle(0);
                    System.err.println("new intent: " + launch + "; page " + activity.get().bridge.getWebView().getUrl());
                }
                continue;
            }
            if (activity == null) activity = boot(null);
            AppHost.call(activity.get(), call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
        }
        if (activity == null) boot(null);
        // events that come after the last answer
        AppHost.idle(1000);
    }

    /** Starts MainActivity from the launcher, or with the given intent. */
    private static ActivityController<MainActivity> boot(Intent launch) {
        ActivityController<MainActivity> activity = launch == null ? AppHost.start() : AppHost.start(launch);
        // the phone's owner agrees to the roles, permissions and installs the app asks for
        DeviceOwner.grants = true;
        System.err.println("started: " + activity.get().getClass().getName() + " with page "
                + activity.get().bridge.getWebView().getUrl() + "; reading plugin calls from standard input");
        return activity;
    }

    /**
     * An intent as another app or the system sends it, from {"action", "data", "type", "extras": {name: text},
     * "files": [path]}: the files of this machine go as the sending app's content URIs (host.SharingApp), readable by
     * the app, as one EXTRA_STREAM for SEND, a list for SEND_MULTIPLE, else as the data. Android hands it to the
     * activity or alias whose filter takes it; one that no filter takes goes to MainActivity, as a notification's does.
     */
    private static Intent intent(JSONObject launch) throws JSONException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(launch.optString("action", null));
        ArrayList<Uri> files = new ArrayList<>();
        JSONArray paths = launch.optJSONArray("files");
        for (int i = 0; paths != null && i < paths.length(); i++) files.add(SharingApp.share(new File(paths.getString(i))));
        String data = launch.optString("data", null);
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && !files.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        } else if (!files.isEmpty()) {
            data = files.get(0).toString();
        }
        intent.setDataAndType(data == null ? null : Uri.parse(data), launch.optString("type", null));
        if (!files.isEmpty()) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        JSONObject extras = launch.optJSONObject("extras");
        for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, extras.getString(key));
        }
        ResolveInfo target = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
        return intent.setClassName(app, target == null ? MainActivity.class.getName() : target.activityInfo.name);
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
