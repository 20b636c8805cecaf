package cloud.ixvoro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.MessageHandler;

import host.AndroidKeyStore;
import host.DeviceOwner;
import host.DownloadsProvider;
import servers.Homeserver;
import servers.RingRelay;
import servers.NotifyServer;
import host.Online;
import servers.StoreServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as Android starts it (the launcher intent, MainActivity's real lifecycle) with the
 * stand-ins of stubs/ installed, and plays the page's part of the Capacitor bridge: it posts plugin calls to the
 * WebView's JavaScript interface and collects every script the bridge runs in the page (answers and events).
 * Used by the start (Start) and the tests; the shadows must be in the caller's @Config.
 */
public final class AppHost {

    /** Every script the bridge ran in the page, in order. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    /** Told of each script as it runs. */
    public static volatile Consumer<String> onScript;

    /** Whether the host plays the system as the start needs it: the main looper's clock follows the real time that
     *  passes, the activities the app starts are started, and its notifications are told on standard error. The tests
     *  move the clock and look at the activities and notifications themselves. */
    public static volatile boolean live;
    private static long clockAt;
    private static final AtomicInteger callbackIds = new AtomicInteger();
    /** The app's activities the system started for it (live only), by class, and MainActivity. */
    private static final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
    private static ActivityController<MainActivity> main;
    /** The notifications shown (live only), by tag/id. */
    private static final Map<String, String> notifications = new HashMap<>();
    /** The services running now, as the system keeps them (see idle). */
    public static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    private AppHost() {
    }

    /** Installs the stand-ins, starts MainActivity from the launcher and lets its page finish loading. */
    public static ActivityController<MainActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same, with the intent Android starts MainActivity with (a share, a link, a notification's tap, ...). */
    public static ActivityController<MainActivity> start(Intent launch) {
        services.clear();
        activities.clear();
        notifications.clear();
        scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);
        AndroidKeyStore.install();
        DeviceOwner.install();
        Robolectric.setupContentProvider(host.CallLogProvider.class, android.provider.CallLog.AUTHORITY);
        Robolectric.setupContentProvider(host.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        Homeserver.install();
        RingRelay.start();
        NotifyServer.install();
        Robolectric.buildContentProvider(host.TelephonyProvider.class).create("sms;mms;mms-sms");
        Robolectric.setupContentProvider(host.BlockedNumberProvider.class, "com.android.blockednumber");
        host.Carrier.install(RuntimeEnvironment.getApplication());
        host.Telecom.install(RuntimeEnvironment.getApplication());
        StoreServer.start();
        Robolectric.setupContentProvider(host.SharingApp.class, host.SharingApp.AUTHORITY);
        // as Android does when it starts the app's process: the providers the manifest declares are created first
        Application app = RuntimeEnvironment.getApplication();
        Online.install(app);
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }

        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle(0);
        return main;
    }

    /** Sends one plugin call as the page's JavaScript does and waits for its answer (the fromNative JSON). */
    public static JSONObject call(MainActivity activity, String pluginId, String methodName, JSONObject options)
            throws Exception {
        String callbackId = String.valueOf(callbackIds.incrementAndGet());
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options);
        WebView webView = activity.bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // addListener is kept for the plugin's events: it is answered at once only by an event kept for it
        boolean listener = "addListener".equals(methodName);
        long deadline = System.currentTimeMillis() + (listener ? 1000 : 20000);
        while (System.currentTimeMillis() < deadline) {
            idle(10);
            JSONObject answer = answer(callbackId);
            if (answer != null) return answer;
        }
        if (listener) return null;
        throw new AssertionError("no answer to " + pluginId + "." + methodName);
    }

    /** The answer or event the bridge sent for a callback id, the newest first; null if none. */
    public static JSONObject answer(String callbackId) throws Exception {
        synchronized (scripts) {
            for (int i = scripts.size() - 1; i >= 0; i--) {
                JSONObject data = fromNative(scripts.get(i));
                if (data != null && callbackId.equals(data.optString("callbackId"))) return data;
            }
        }
        return null;
    }

    /** The JSON a `window.Capacitor.fromNative(...)` script carries, or null for any other script. */
    public static JSONObject fromNative(String script) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) return null;
        return new JSONObject(script.substring(prefix.length(), script.lastIndexOf(')')));
    }

    /** Runs what is due on the main thread, after letting other threads work for the given time. With
     *  {@link #live} (the start) the main looper's clock first moves on by the real time passed since the last idle. */
    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long now = System.nanoTime() / 1_000_000;
        if (live && clockAt > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockAt));
        clockAt = now;
        shadowOf(Looper.getMainLooper()).idle();
        DeviceOwner.look();
        runServices();
        if (live) {
            runActivities();
            showNotifications();
        }
    }

    /** Tells on standard error each notification the app posts, changes or takes away, as the phone shows them. */
    private static void showNotifications() {
        Map<String, String> now = new HashMap<>();
        for (StatusBarNotification posted : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            String key = (posted.getTag() + "/" + posted.getId()).replace("\n", "\\n");
            now.put(key, posted.getNotification().getChannelId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
            if (!now.get(key).equals(notifications.get(key))) System.err.println("notification " + key + " " + now.get(key));
        }
        for (String key : notifications.keySet()) if (!now.containsKey(key)) System.err.println("notification " + key + " gone");
        notifications.clear();
        notifications.putAll(now);
    }

    /** Plays the system's part for the activities the app starts: its own are started (MainActivity, a single task,
     *  gets the intent as a new one) and destroyed once finished; any other app's screen is only logged. */
    private static void runActivities() {
        Application app = RuntimeEnvironment.getApplication();
        activities.values().removeIf(screen -> screen.get().isFinishing() && screen.pause().stop().destroy() != null);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
                android.util.Log.i("AppHost", "the system shows " + intent);
                continue;
            }
            String name = target.activityInfo.targetActivity != null ? target.activityInfo.targetActivity : target.activityInfo.name;
            ActivityController<? extends Activity> screen = name.equals(MainActivity.class.getName()) ? main : activities.get(name);
            try {
                if (screen != null) screen.newIntent(intent);
                else activities.put(name, Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Plays the system's part for services: starts each one the app started (creating it once) and destroys each one
     *  the app stopped or that stopped itself. */
    private static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                try {
                    service = Robolectric.buildService(
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView as Robolectric plays it, recording every script the bridge runs. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            Consumer<String> listener = onScript;
            if (listener != null) listener.accept(script);
        }

        /** Every page the app loads, the launch page too, finishes loading as on a device. */
        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            performSuccessfulPageLoadClientCallbacks();
        }

        /** Pages load whole here, so a finished load is at 100 (Capacitor tells its listeners only then). */
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** Robolectric has no WebView provider, so the service-worker controller does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
