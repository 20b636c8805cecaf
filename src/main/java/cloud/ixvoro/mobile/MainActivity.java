/*
 * Hosts a Capacitor bridge WebView as the app's single activity, and connects feature plugins,
 * notification polling, wallet file intake and in-app links to it. onCreate registers plugin
 * classes, chosen by boolean resources, into bridgeState. initBridge then builds the Bridge from
 * that list, after which onCreate sets up the WebView settings, the document-start bridge script,
 * back handling and the first intent. Each lifecycle callback forwards to the bridge and returns
 * early when bridge is null, which happens when the WebView layout could not be inflated. New
 * intents go first to the bridge and its plugins, then to handleIntent, which either stages shared
 * files for the wallet or handles a notification event and an app link.
 */
package cloud.ixvoro.mobile;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import alerts.NotifyStore;

import app.bridge.BridgeState;
import app.session.BridgeListener;
import app.session.CallableTask;
import app.session.SessionManager;
import app.util.UrlUtils;
import app.wallet.FileProviderFilter;
import app.wallet.WalletInbox;

import cloud.ixvoro.mobile.notify.NotifyPlugin;
import cloud.ixvoro.mobile.notify.NotifyWorker;
import cloud.ixvoro.mobile.pass.PassPlugin;
import cloud.ixvoro.mobile.phone.PhonePlugin;
import cloud.ixvoro.mobile.ring.RingPlugin;
import cloud.ixvoro.mobile.sms.SmsPlugin;
import cloud.ixvoro.mobile.store.StorePlugin;
import cloud.ixvoro.mobile.wallet.WalletPlugin;

import com.ixvoro.messages.R;
import com.getcapacitor.Bridge;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.PluginManager;

import installs.StoreUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    /**
     * Static and volatile so that code on other threads reads the latest foreground state;
     * onResume sets it true and onPause sets it false.
     */
    public static volatile boolean resumed;

    public static boolean isAppUrl(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && url.startsWith("https://") && host.endsWith(".acme.example");
    }

    public SessionManager session;
    /**
     * Net count of onStart over onStop calls; when onStop brings it to zero, the bridge is told
     * the app is no longer active.
     */
    public int startCount = 0;
    /**
     * Lets onResume skip the session sync on the first resume, because onCreate has already
     * started one.
     */
    public boolean resumedBefore;
    public boolean notifyEnabled;
    public boolean walletEnabled;
    /**
     * An app link that arrived before any app page had loaded; handleIntent stores it here instead
     * of loading it.
     */
    public String pendingUrl;

    public Bridge bridge;

    public final BridgeState bridgeState = new BridgeState(this);
    /**
     * Plugin classes that initBridge appends after the registered classes and the classes listed
     * in the app's assets.
     */
    public final ArrayList<Class<?>> extraPlugins = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no bridge, the no-WebView layout is showing and no plugin exists, so the result
        // returns without reaching super.
        if (bridge == null) return;

        boolean handled = false;

        PluginHandle handle = bridge.getPluginWithRequestCode(requestCode);
        if (handle == null || handle.getInstance() == null) {
            Logger.info(
                "Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " + requestCode
            );
            handled = bridge.cordovaInterface.onActivityResult(requestCode, resultCode, data);
        }
        // Capacitor 8 hands a plugin's own request code to it only from inside its package, so
        // such a result goes on to the activity result registry, where plugins register.

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (bridge == null) return;

        bridge.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before initBridge calls super.onCreate, as the splash screen library requires.
        SplashScreen.installSplashScreen(this);
        session = new SessionManager(this);
        // Starts a session sync on the session executor at once, so it runs alongside bridge setup
        // instead of delaying it.
        Future<?> future = session.executor.submit(new CallableTask(0, session));
        // Waits for the session sync away from the main thread.
        new Thread(() -> {
            try {
                future.get();
            } catch (Exception ignored) {
            }
        }, "acme-session").start();

        // All plugins must be registered before initBridge builds the bridge from bridgeState's
        // class list.
        registerPlugin(SessionPlugin.class);
        registerPlugin(FilesPlugin.class);
        // Which optional plugins exist is decided purely by boolean resources, each checked here
        // once.
        if (getResources().getBoolean(R.bool.ixvoro_sms)) registerPlugin(SmsPlugin.class);
        if (getResources().getBoolean(R.bool.ixvoro_phone)) registerPlugin(PhonePlugin.class);
        if (getResources().getBoolean(R.bool.ixvoro_ring)) registerPlugin(RingPlugin.class);
        if (getResources().getBoolean(R.bool.ixvoro_store)) registerPlugin(StorePlugin.class);
        // Kept in fields because onPause, onResume and handleIntent consult these flags again.
        notifyEnabled = getResources().getBoolean(R.bool.ixvoro_notify);
        if (notifyEnabled) registerPlugin(NotifyPlugin.class);
        walletEnabled = getResources().getBoolean(R.bool.ixvoro_wallet);
        if (walletEnabled) registerPlugin(WalletPlugin.class);
        if (getResources().getBoolean(R.bool.ixvoro_vault)) registerPlugin(PassPlugin.class);

        initBridge(savedInstanceState);

        if (notifyEnabled) {
            NotifyStore.init(this);
            // Polls every 15 minutes, which is WorkManager's minimum period, under NotifyWorker's
            // constraints. The unique name with UPDATE means each launch updates the existing
            // schedule instead of adding a second one.
            PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(NotifyWorker.defaultConstraints())
                .build();
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "ixvoro-notify",
                ExistingPeriodicWorkPolicy.UPDATE,
                work
            );
        }

        if (getResources().getBoolean(R.bool.ixvoro_store)) {
            StoreUtils.init(this);
        }

        // Without a WebView the no-WebView layout stays, and nothing below has a page to act on.
        if (bridge == null) return;
        WebSettings settings = bridge.getWebView().getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setTextZoom(100);

        // Injects Capacitor's bridge script at document start into the configured origins.
        String[] bridgeOrigins = getResources().getStringArray(R.array.ixvoro_bridge_origins);
        if (bridgeOrigins.length > 0
            && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // getJSInjector is not public on Bridge, so it is called reflectively. Any
                // failure, such as the method being absent, is caught below and only logged, and
                // the page then runs without the injected script.
                java.lang.reflect.Method getJsInjector = Bridge.class.getDeclaredMethod("getJSInjector");
                getJsInjector.setAccessible(true);
                Object jsInjector = getJsInjector.invoke(bridge);
                if (jsInjector != null) {
                    java.lang.reflect.Method getJs = jsInjector.getClass().getMethod("getScriptString");
                    getJs.setAccessible(true);
                    // Registering the script for this origin set makes it run before page scripts
                    // in each matching frame.
                    WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), (String) getJs.invoke(jsInjector), new HashSet<>(Arrays.asList(bridgeOrigins)));
                }
            } catch (Exception e) {
                Log.w("AcmeBridge", "Capacitor bridge not injected into " + Arrays.toString(bridgeOrigins), e);
            }
        }

        // Back walks the WebView history; at the start of that history, the task moves to the
        // background instead of the activity finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = bridge.getWebView();
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });

        // Published statically so that WebSessionProvider can refresh this session from outside
        // the activity.
        SessionManager.instance = session;
        bridge.addWebViewListener(new BridgeListener(0, this));

        // Only a fresh launch handles the intent here. A recreated activity has already handled
        // it, and a launch from recents would replay an old notification tap or link.
        if (savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            handleIntent(getIntent());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bridge == null) return;

        // Also quits the bridge thread with quitSafely, which lets messages already queued on it
        // finish before it stops.
        bridge.onDestroy();
        Logger.info("App destroyed");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (bridge == null) return;

        WebView webView = bridge.getWebView();
        // Once the window goes away, the WebView is destroyed and must not be used afterward.
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Let the bridge and its plugins see the intent before it is handled here.
        dispatchNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        session.executor.execute(session::onBackground);
        resumed = false;
        // Notification work is queued on every pause and resume, so a check follows each change of
        // foreground state.
        if (notifyEnabled) NotifyWorker.enqueue(this);
        pauseBridge();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (bridge == null) return;

        boolean handled = false;

        PluginHandle handle = bridge.getPluginWithRequestCode(requestCode);
        if (handle == null) {
            Logger.info(
                "Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " + requestCode
            );
            try {
                handled = bridge.cordovaInterface.handlePermissionResult(requestCode, permissions, grantResults);
            } catch (JSONException ex) {
                Logger.info("Error on Cordova plugin permissions request " + ex.getMessage());
            }
        }
        // As in onActivityResult, a plugin's own request code goes on to the activity's registry.

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (bridge == null) return;

        bridge.onRestart();
        Logger.info("App restarted");
    }

    @Override
    public void onResume() {
        resumeBridge();
        resumed = true;
        if (notifyEnabled) NotifyWorker.enqueue(this);
        // The first resume follows onCreate, which has already started a session sync.
        if (!resumedBefore) {
            resumedBefore = true;
            return;
        }
        // Each later resume starts a fresh sync, waited on away from the main thread, as in
        // onCreate.
        Future<?> future = session.executor.submit(new CallableTask(0, session));
        new Thread(() -> {
            try {
                future.get();
            } catch (Exception ignored) {
            }
        }, "acme-session").start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridge == null) return;

        // Stores the last plugin call under the four keys that Bridge.Builder reads back in
        // initBridge. Nothing is saved unless the plugin returns a state bundle.
        bridge.saveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        startCount++;

        if (bridge == null) return;

        bridge.onStart();
        Logger.info("App started");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bridge == null) return;
        // For example, two starts and then one stop leave 1, so nothing is reported; the second
        // stop reaches 0 and reports the app inactive.
        startCount = Math.max(0, startCount - 1);
        if (startCount == 0) {
            bridge.getApp().fireStatusChange(false);
        }

        bridge.onStop();
        Logger.info("App stopped");
    }

    public void initBridge(Bundle savedInstanceState) {
        // The activity's super.onCreate runs here, after onCreate has registered plugins, which is
        // why onCreate never calls it directly.
        super.onCreate(savedInstanceState);

        bridgeState.setSavedState(savedInstanceState);
        ArrayList<Class<?>> pluginClasses = bridgeState.getPluginClasses();

        // The theme is set on both the application and the activity before setContentView, so the
        // inflated layout uses it.
        getApplication().setTheme(R.style.AppTheme_NoActionBar);
        setTheme(R.style.AppTheme_NoActionBar);
        try {
            // Inflating this layout creates the WebView. When that fails, bridge stays null and
            // every lifecycle method skips its bridge work.
            setContentView(R.layout.capacitor_bridge_layout_main);
        } catch (Exception ex) {
            // Fall back to the no-WebView layout when the WebView cannot be created.
            setContentView(R.layout.no_webview);
            return;
        }

        PluginManager loader = new PluginManager(getAssets());
        try {
            // Plugins declared in the app's assets are added after the registered ones; a loading
            // error is logged, and the bridge is still built from the list gathered so far.
            for (Class<? extends Plugin> pluginClass : loader.loadPluginClasses()) {
                pluginClasses.add(pluginClass);
            }
        } catch (PluginLoadException ex) {
            Logger.error("Error loading plugins.", ex);
        }

        Logger.info("Starting BridgeActivity");

        for (Class<?> plugin : this.extraPlugins) {
            pluginClasses.add(plugin);
        }

        MainActivity activity = bridgeState.getActivity();
        // Bridge.Builder sets up Cordova (config.xml preferences, the launching intent's extras
        // among them, its web view and plugin manager) and restores the plugin call that was
        // pending when the instance state was saved.
        Bridge newBridge = new Bridge.Builder(activity)
            .setInstanceState(bridgeState.getSavedState())
            .addPlugins((List) pluginClasses)
            .addPluginInstances(bridgeState.getPluginInstances())
            .addWebViewListeners(bridgeState.getWebViewListeners())
            .create();

        // Assigned before dispatchNewIntent, so plugins receive the intent. onCreate handles it
        // after that, once.
        this.bridge = newBridge;
        newBridge.getConfig().getBoolean("KeepRunning", true);
        dispatchNewIntent(getIntent());
    }

    public void dispatchNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without a bridge, only the activity itself sees the intent.
        if (bridge != null) {
            bridge.onNewIntent(intent);
        }
    }

    public void pauseBridge() {
        super.onPause();
        if (bridge == null) return;
        bridge.onPause();
        Logger.info("App paused");
    }

    public void resumeBridge() {
        // super.onResume runs first; the bridge's App listeners then hear that the app is active
        // before the bridge resumes its plugins.
        super.onResume();
        if (bridge == null) return;
        bridge.getApp().fireStatusChange(true);
        bridge.onResume();
        Logger.info("App resumed");
    }

    public void handleIntent(Intent intent) {
        if (intent == null) return;
        // Files shared into the wallet are staged in the background; such an intent is handled here alone.
        if (walletEnabled) {
            // Collects content URIs from a view, a single share or a multiple share. A viewed URI
            // with any other scheme is ignored, and null entries in a multiple share are skipped.
            ArrayList<Uri> uris = new ArrayList<>();
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri data = intent.getData();
                if (data != null && "content".equals(data.getScheme())) uris.add(data);
            } else if (Intent.ACTION_SEND.equals(action)) {
                // API 33 added the typed getParcelableExtra; older devices use the untyped call.
                Uri stream = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) uris.add(stream);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> streams;
                if (Build.VERSION.SDK_INT >= 33) {
                    streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
                } else {
                    streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }
                if (streams != null) {
                    for (Uri s : streams) {
                        if (s != null) uris.add(s);
                    }
                }
            }
            // Drop streams served by this app's own FileProvider.
            final String ownAuthority = getPackageName() + ".fileprovider";
            uris.removeIf(new FileProviderFilter(ownAuthority));
            // When no URI remains, the intent falls through to event and link handling like any
            // other intent.
            if (!uris.isEmpty()) {
                String type = intent.getType();
                ContentResolver cr = getApplicationContext().getContentResolver();
                // Staging runs on the wallet executor with the application's ContentResolver, so
                // the work is not tied to this activity instance.
                WalletInbox.executor.execute(() -> WalletInbox.stage(uris, cr, type));
                // Load home when an app page other than home is open.
                WebView webView = bridge.getWebView();
                String currentHost = webView.getUrl() == null ? null : Uri.parse(webView.getUrl()).getHost();
                // Loads home only while an app page is showing whose host differs from home's
                // host; a non-app page or home itself is left as it is.
                if (isAppUrl(webView.getUrl()) && !Uri.parse(getString(R.string.home_url)).getHost().equals(currentHost)) {
                    webView.loadUrl(getString(R.string.home_url));
                }
                return;
            }
        }
        // Both extras are removed once read, so another pass over the same Intent object finds
        // neither the event nor the link.
        long eventId = intent.getLongExtra("cloud.ixvoro.mobile.EVENT", 0L);
        String open = UrlUtils.sanitize(intent.getStringExtra("cloud.ixvoro.mobile.OPEN_URL"));
        intent.removeExtra("cloud.ixvoro.mobile.EVENT");
        intent.removeExtra("cloud.ixvoro.mobile.OPEN_URL");

        // An event id of 0 or less means no event. The notification id is the event id reduced
        // modulo Integer.MAX_VALUE to fit an int; for example, 2147483650 gives 3. cancel finds
        // the notification only if it was posted under the same tag and id.
        if (eventId > 0) {
            // A tapped event notification: clear it, mark the event read and report that in the background.
            NotificationManagerCompat.from(this).cancel(
                "ixvoro-event",
                (int) (eventId % Integer.MAX_VALUE)
            );
            // The local record happens at once, while the worker's report waits for NotifyWorker's
            // constraints.
            NotifyStore.record(this, Collections.emptyList(), Collections.singleton(eventId));
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(NotifyWorker.ReadWorker.class)
                .setConstraints(NotifyWorker.defaultConstraints())
                .setInputData(new Data.Builder().putLong("event", eventId).build())
                .build();
            // The work is unique per event with KEEP, so tapping the same event again while its
            // report is still pending queues it only once.
            WorkManager.getInstance(this).enqueueUniqueWork(
                "ixvoro-read-" + eventId,
                ExistingWorkPolicy.KEEP,
                work
            );
        }

        // A sanitized link that is missing or is not an app URL is dropped here.
        if (open == null || !isAppUrl(open)) return;

        // Only steer a loaded app page; otherwise keep the link until one has loaded.
        WebView webView = bridge.getWebView();
        if (isAppUrl(webView.getUrl())) {
            webView.loadUrl(open);
        } else {
            pendingUrl = open;
        }
    }

    /**
     * Adds a custom plugin to the bridge.
     * Must be called before the bridge is initialized.
     * @param plugin The plugin class to add.
     */
    public void registerPlugin(Class<?> plugin) {
        bridgeState.getPluginClasses().add(plugin);
    }
}
