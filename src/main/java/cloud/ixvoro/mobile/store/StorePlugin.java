/*
 * Capacitor bridge that lets the web page install, update, uninstall, launch and hand off apps,
 * read device and installed-app details, and manage automatic update checks. Each @PluginMethod
 * first passes the call through trusted() and returns at once when it fails. load() must run
 * first: it creates the shared Installer, whose jobs map (keyed by package id) is read and written
 * by install, uninstall, cancel and jobs. Each job change reaches the page as a "state" event
 * through the installer's listener, and package broadcasts arrive through PackageChangeReceiver,
 * which calls emit. The update settings live in the "ixvoro_store_updates" preferences, which the
 * background worker also reads.
 */
package cloud.ixvoro.mobile.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ixvoro.messages.R;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import guard.PluginGuard;

import installs.Installer;
import installs.Job;
import installs.PackageChangeReceiver;
import installs.StoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Store bridge: installs, updates, uninstalls and opens apps for the page.
 * Every call is answered only for a trusted page (localhost or the home URL's host).
 */
@CapacitorPlugin(name = "IxvoroStore")
public class StorePlugin extends Plugin {

    /**
     * Set in load(); its jobs map holds at most one job per package id, which uninstall enforces
     * with putIfAbsent.
     */
    private Installer installer;
    /**
     * Kept so that handleOnDestroy unregisters the same instance that load registered.
     */
    private BroadcastReceiver packageReceiver;

    // ------------------------------------------------------------------
    // Lifecycle and listeners
    // ------------------------------------------------------------------

    @Override
    public void load() {
        installer = Installer.of(getContext());
        // Forwards every job change to the page as a "state" event; handleOnDestroy clears it so
        // that no events go to a destroyed plugin.
        installer.listener = this::emitState;

        // Follows apps being added, replaced or removed while the plugin lives.
        packageReceiver = new PackageChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // Package broadcasts carry a "package:" data URI, so a filter without this scheme would
        // match none of them.
        filter.addDataScheme("package");
        // Not exported: system package broadcasts still arrive, but other apps cannot send to this
        // receiver.
        ContextCompat.registerReceiver(getContext(), packageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void handleOnResume() {
        // The installer is told the activity is in front again before the held screens are
        // started.
        installer.resume();
        // Starts the confirmation screens that were held back while paused.
        ConcurrentHashMap<String, Intent> pending = installer.pending;
        // Iterates over a copy of the keys and removes each entry before starting it, so a screen
        // is started at most once; a null from remove means the entry was already taken elsewhere.
        for (String id : new ArrayList<>(pending.keySet())) {
            Intent intent = pending.remove(id);
            if (intent == null) continue;
            try {
                installer.context.startActivity(intent);
            } catch (RuntimeException e) {
                Job job = installer.jobs.get(id);
                if (job != null) {
                    installer.finish(job, "failed", "blocked");
                }
            }
        }
    }

    @Override
    public void handleOnPause() {
        // While paused, the installer holds confirmation screens in its pending map;
        // handleOnResume starts them.
        installer.pause();
    }

    @Override
    public void handleOnDestroy() {
        installer.listener = null;
        // The null check covers a plugin whose load() never registered the receiver.
        if (packageReceiver != null) getContext().unregisterReceiver(packageReceiver);
    }

    private void emitState(Job job) {
        notifyListeners("state", json(job));
    }

    /** For the package-change receiver, which is no Plugin. */
    public void emit(String event, JSObject data) {
        // Public so that PackageChangeReceiver, which was built with this plugin, can push its own
        // events to the page.
        notifyListeners(event, data);
    }

    // ------------------------------------------------------------------
    // Origin and URLs
    // ------------------------------------------------------------------

    /** Rejects the call unless the WebView shows localhost or the home URL's host. */
    private boolean trusted(PluginCall call) {
        // In each plugin method, a false result makes this class return without resolving or
        // rejecting; any answer to the page is left to PluginGuard.
        return PluginGuard.allows(this, call);
    }

    /**
     * Linear scan using optString; device() uses it so that a store name shared by several rows is
     * listed only once.
     */
    private static boolean contains(JSArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Device
    // ------------------------------------------------------------------

    @PluginMethod
    public void device(PluginCall call) {
        if (!trusted(call)) return;

        JSObject response = new JSObject();
        response.put("abis", new JSArray(Arrays.asList(Build.SUPPORTED_ABIS)));
        response.put("sdk", Build.VERSION.SDK_INT);

        JSArray stores = new JSArray();
        // Each row is read as {name sent to the page, package id checked for installation};
        // handoff reads the rows the same way. For example, two rows with the same name list that
        // name once if either package is installed.
        for (String[] store : StoreUtils.STORES) {
            if (installed(store[1]) && !contains(stores, store[0])) {
                stores.put(store[0]);
            }
        }
        response.put("stores", stores);
        response.put("canInstall", canInstall());
        response.put("self", getContext().getPackageName());
        call.resolve(response);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not found, which is
     * reported as not installed.
     */
    private boolean installed(String id) {
        try {
            getContext().getPackageManager().getPackageInfo(id, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Installed apps (Manage)
    // ------------------------------------------------------------------

    /**
     * Lists installed packages for the Manage view. Without {@code ids} it
     * returns every app that is not a preinstalled system app (updated system
     * apps included). With {@code ids} it describes up to 2000 of the listed
     * packages, however they were installed.
     */
    @PluginMethod
    public void packages(PluginCall call) {
        if (!trusted(call)) return;

        PackageManager pm = getContext().getPackageManager();
        JSArray out = new JSArray();
        JSArray ids = call.getArray("ids", null);
        try {
            if (ids != null) {
                // The list is capped at the first 2000 entries: with 2500 ids only the first 2000
                // are looked at. Invalid or uninstalled ids are dropped silently, so the result
                // can be shorter than the request and keeps the request's order.
                int max = Math.min(ids.length(), 2000);
                for (int i = 0; i < max; i++) {
                    String id = ids.optString(i);
                    if (!StoreUtils.isValidPackage(id)) continue;
                    try {
                        out.put(describe(pm, pm.getPackageInfo(id, 0)));
                    } catch (PackageManager.NameNotFoundException ignored) {
                        // Not installed: skipped
                    }
                }
            } else {
                for (PackageInfo info : pm.getInstalledPackages(0)) {
                    ApplicationInfo app = info.applicationInfo;
                    if (app == null) continue;
                    boolean system = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    boolean updatedSystem =
                        (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                    // Untouched preinstalled apps are skipped; updated system apps and
                    // user-installed apps are kept.
                    if (system && !updatedSystem) continue;
                    out.put(describe(pm, info));
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure while listing or describing rejects the whole call, and no
            // partial list is returned.
            call.reject("Cannot read the installed apps", "UNAVAILABLE");
            return;
        }
        JSObject response = new JSObject();
        response.put("packages", out);
        call.resolve(response);
    }

    private JSObject describe(PackageManager pm, PackageInfo info) {
        JSObject item = new JSObject();
        item.put("id", info.packageName);
        ApplicationInfo app = info.applicationInfo;
        // Without ApplicationInfo the label falls back to the package id.
        String label = app == null
            ? info.packageName : String.valueOf(pm.getApplicationLabel(app));
        item.put("label", label);
        item.put("versionName", info.versionName);
        item.put("versionCode", Installer.versionCode(info));

        // getInstallSourceInfo is API 30+, the deprecated call before it.
        String installer = null;
        // Any failure leaves installer null, and the package is then reported with no installer.
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                installer = pm.getInstallSourceInfo(info.packageName)
                    .getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(info.packageName);
            }
        } catch (Exception e) {
            // Not resolvable: reported as no installer
        }
        item.put("installer", installer);
        // True only when this app is the recorded installer; a null installer gives false.
        item.put("mine", getContext().getPackageName().equals(installer));
        // The page can offer "open" only for packages that have a launcher intent, the same test
        // that open() uses.
        item.put("launchable", pm.getLaunchIntentForPackage(info.packageName) != null);
        return item;
    }

    // ------------------------------------------------------------------
    // Install permission
    // ------------------------------------------------------------------

    private boolean canInstall() {
        // Before Android 8 there is no per-app install permission to check, so installing counts
        // as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
    }

    /** Result of the system settings card handed to allowInstalls. */
    @ActivityCallback
    private void allowDone(PluginCall call, ActivityResult result) {
        // No call left to answer.
        if (call == null) return;
        // The answer rechecks canInstall() instead of reading the result code, so a user who backs
        // out of settings still gets the current state.
        resolveCan(call);
    }

    private void resolveCan(PluginCall call) {
        JSObject response = new JSObject();
        response.put("canInstall", canInstall());
        call.resolve(response);
    }

    @PluginMethod
    public void allowInstalls(PluginCall call) {
        if (!trusted(call)) return;
        // When installing is already allowed, the call is answered at once without opening
        // settings.
        if (canInstall()) {
            resolveCan(call);
            return;
        }
        // Opens the settings screen for this package only; allowDone receives the result under the
        // callback name given below.
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName()));
        startActivityForResult(call, intent, "allowDone");
    }

    // ------------------------------------------------------------------
    // Jobs
    // ------------------------------------------------------------------

    private static JSObject json(Job job) {
        // The same shape is used for "state" events and for the jobs() list.
        JSObject out = new JSObject();
        out.put("id", job.id);
        out.put("title", job.title);
        out.put("state", job.state);
        out.put("done", job.done);
        out.put("total", job.total);
        out.put("error", job.error);
        return out;
    }

    @PluginMethod
    public void install(PluginCall call) {
        if (!trusted(call)) return;
        String id = call.getString("id", null);
        String url = call.getString("url", null);
        String sha256 = call.getString("sha256", null);
        if (!StoreUtils.isValidPackage(id) || !StoreUtils.isValidUrl(url)
                || sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) {
            call.reject("Invalid install request", "INVALID");
            return;
        }
        // A value held as Long or Integer is used; anything else, a missing size included, counts as
        // 0.
        Object sizeValue = call.getData().opt("size");
        // JSON holds a whole number below 2^31 as an Integer: it is taken as a Long too.
        if (sizeValue instanceof Integer) sizeValue = ((Integer) sizeValue).longValue();
        long size = sizeValue instanceof Long ? (Long) sizeValue : 0L;
        // The accepted range is 0 to 2^31 inclusive: 3000000000 is rejected and 2147483648 passes.
        if (size < 0 || size > 2147483648L) {
            call.reject("Invalid size", "INVALID");
            return;
        }
        // A false result from enqueue is reported as BUSY. Resolving here only says the job was
        // accepted; later progress reaches the page through the listener set in load().
        boolean accepted = installer.enqueue(id, url, sha256, size,
            call.getString("title", null), false);
        if (!accepted) {
            call.reject("Already in progress", "BUSY");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        if (!trusted(call)) return;
        // A missing id defaults to an empty string, which finds no job here.
        Job job = installer.jobs.get(call.getString("id", ""));
        // Only a queued or downloading job is flagged; a job in any other state is left alone. The
        // call resolves either way, so the page cannot tell whether anything was cancelled.
        if (job != null && ("queued".equals(job.state) || "downloading".equals(job.state))) {
            job.cancelled = true;
        }
        call.resolve();
    }

    // ------------------------------------------------------------------
    // Manage: uninstall, launch, store handoff
    // ------------------------------------------------------------------

    @PluginMethod
    public void uninstall(PluginCall call) {
        if (!trusted(call)) return;
        String id = call.getString("id", null);
        // Invalid ids, packages that are not installed, and this app itself are refused.
        if (!StoreUtils.isValidPackage(id) || !installed(id)
                || id.equals(getContext().getPackageName())) {
            call.reject("Invalid app", "INVALID");
            return;
        }
        Job job = new Job(id, null, 0L, false);
        job.state = "uninstalling";
        // putIfAbsent checks and inserts in one step, so any existing job for the id, whether
        // install or uninstall, makes this call BUSY.
        if (installer.jobs.putIfAbsent(id, job) != null) {
            call.reject("Already in progress", "BUSY");
            return;
        }
        // The "uninstalling" state is published before the system request, so the page sees it
        // first.
        installer.publish(job);
        // The outcome comes back through the installer's result sender for this id; the call
        // resolves as soon as the request is handed over.
        installer.context.getPackageManager().getPackageInstaller()
            .uninstall(id, installer.resultSender(id, "uninstall", false));
        call.resolve();
    }

    @PluginMethod
    public void open(PluginCall call) {
        if (!trusted(call)) return;
        String id = call.getString("id", null);
        // Invalid ids never reach the package manager and end in the same rejection as apps that
        // have no launcher.
        Intent intent = StoreUtils.isValidPackage(id)
            ? getContext().getPackageManager().getLaunchIntentForPackage(id) : null;
        if (intent == null) {
            call.reject("Cannot open this app", "UNAVAILABLE");
            return;
        }
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void handoff(PluginCall call) {
        if (!trusted(call)) return;
        String id = call.getString("id", null);
        String via = call.getString("via", "");
        String pkg = null;
        // The first row whose name matches "via" and whose package is installed is chosen.
        for (String[] store : StoreUtils.STORES) {
            if (store[0].equals(via) && installed(store[1])) { pkg = store[1]; break; }
        }
        // An unknown "via", or one with none of its apps installed, leaves pkg null, so the call is rejected.
        if (!StoreUtils.isValidPackage(id) || pkg == null || !installed(pkg)) {
            call.reject("No store app to open this app", "UNAVAILABLE");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + id))
                .setPackage(pkg);
        // If the store app cannot handle the market link, its own launcher intent is started
        // instead; without one the call is rejected.
        try {
            getActivity().startActivity(intent);
        } catch (RuntimeException e) {
            Intent fallback = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
            if (fallback == null) {
                call.reject("Cannot open the store app", "UNAVAILABLE");
                return;
            }
            getActivity().startActivity(fallback);
        }
        call.resolve();
    }

    // ------------------------------------------------------------------
    // Update checks
    // ------------------------------------------------------------------

    /** Starts an update check right away. */
    @PluginMethod
    public void checkUpdates(PluginCall call) {
        if (!trusted(call)) return;
        StoreUtils.requestCheck(getContext());
        call.resolve();
    }

    /** The automatic updates' setting and last outcome, for Manage. */
    private JSObject autoUpdateState() {
        Context context = getContext();
        // The same preferences file is read by StoreUpdates$Run, which uses the same "enabled" key
        // and default.
        SharedPreferences prefs =
                context.getSharedPreferences("ixvoro_store_updates", Context.MODE_PRIVATE);
        JSObject out = new JSObject();
        // Defaults to true, so a setting that was never written counts as enabled.
        out.put("enabled", prefs.getBoolean("enabled", true));
        long lastCheck = prefs.getLong("last_check", 0L);
        long lastInstalledAt = prefs.getLong("last_installed_at", 0L);
        // A stored 0 means "never" and JSObject leaves out null.
        out.put("lastCheck", lastCheck > 0 ? lastCheck : null);
        out.put("lastInstalledAt", lastInstalledAt > 0 ? lastInstalledAt : null);
        JSArray installed = new JSArray();
        try {
            // "last_installed" is kept as a JSON array string; each entry is read with optString.
            JSONArray stored = new JSONArray(prefs.getString("last_installed", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                installed.put(stored.optString(i));
            }
        } catch (JSONException ignored) {
            // A corrupted record reads as an empty list
        }
        out.put("lastInstalled", installed);
        return out;
    }

    @PluginMethod
    public void autoUpdate(PluginCall call) {
        if (!trusted(call)) return;
        call.resolve(autoUpdateState());
    }

    @PluginMethod
    public void setAutoUpdate(PluginCall call) {
        if (!trusted(call)) return;
        // A missing value yields null, which is rejected, so the stored setting never changes by
        // accident.
        Boolean enabled = call.getBoolean("enabled", null);
        if (enabled == null) {
            call.reject("enabled is required", "INVALID");
            return;
        }
        Context context = getContext();
        // apply() updates the in-memory preferences at once, so a check started below already
        // reads the new value.
        context.getSharedPreferences("ixvoro_store_updates", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
        if (enabled) {
            // Arm the schedule and check right away.
            StoreUtils.schedule(context);
            StoreUtils.requestCheck(context);
        } else {
            StoreUtils.cancelSchedule(context);
            // Withdraw an update notification that is still shown.
            NotificationManagerCompat.from(context).cancel("store_updates", 1);
        }
        // Answers with the state as re-read after the change.
        call.resolve(autoUpdateState());
    }

    @PluginMethod
    public void jobs(PluginCall call) {
        if (!trusted(call)) return;
        JSArray out = new JSArray();
        // Copies the values first so that a concurrent change to the map during the loop does not
        // disturb the list.
        for (Job job : new ArrayList<>(installer.jobs.values())) out.put(json(job));
        JSObject response = new JSObject();
        response.put("jobs", out);
        call.resolve(response);
    }

}
