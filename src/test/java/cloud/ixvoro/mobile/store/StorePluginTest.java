/*
 * Robolectric tests that drive the IxvoroStore plugin the way the page does. Each call goes
 * through AppHost into MainActivity's bridge, and answers and events are read back from the
 * scripts AppHost collected for the page. start() resets the installer singleton, the confirmation
 * switch and the collected scripts, gives the test its own WorkManager, starts the activity and
 * subscribes to the state and package events before any test body runs. Background work is waited
 * for with until(), which polls a condition on the events between AppHost.idle() steps. Downloads
 * come from StoreServer's folder of APK files, and install() builds requests whose hash and size
 * match those files.
 */
package cloud.ixvoro.mobile.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import cloud.ixvoro.mobile.AppHost;
import cloud.ixvoro.mobile.MainActivity;

import com.getcapacitor.MessageHandler;
import com.ixvoro.messages.R;

import host.SystemInstaller;

import installs.Installer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import servers.StoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class StorePluginTest {

    // The package id used in most requests, and also the file name prefix that apk() and install()
    // use, so every request's URL points at this app's APK whatever id it asks for.
    private static final String NOTES = "com.acme.notes";

    private Application app;
    private ShadowPackageManager packages;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // a new app process: a new installer, and a page that has seen nothing yet
        ReflectionHelpers.setStaticField(Installer.class, "instance", null);
        // Installs go through without a confirmation step; the confirmation test sets this back to
        // true.
        SystemInstaller.askUser = false;
        AppHost.scripts.clear();
        app = RuntimeEnvironment.getApplication();
        // this test's own WorkManager, whose driver plays the system meeting the work's constraints
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        packages = shadowOf(app.getPackageManager());
        controller = AppHost.start();
        activity = controller.get();
        // Listeners are added before any test call, so the page receives the state and package
        // events that states(), last() and event() read.
        call("addListener", new JSONObject().put("eventName", "state"));
        call("addListener", new JSONObject().put("eventName", "package"));
    }

    @Test
    public void installDownloadsVerifiesAndInstallsTheApp() throws Exception {
        // install answers success at once and the job runs in the background, so the result is
        // read from the state events once "installed" appears.
        assertTrue(call("install", install(NOTES, 1)).getBoolean("success"));
        until(() -> states(NOTES).contains("installed"));

        assertEquals(List.of("queued", "downloading", "verifying", "installing", "installed"), states(NOTES));
        // The last state event reports the whole file as both done and total bytes.
        assertEquals(apk(1).length, last(NOTES).getLong("done"));
        assertEquals(apk(1).length, last(NOTES).getLong("total"));
        // event() returns the first event that has an action key; "added" marks a package that was
        // not on the device before.
        assertEquals("added", event("action").getString("action"));
        JSONObject listed = data("packages", new JSONObject().put("ids", new JSONArray().put(NOTES)))
            .getJSONArray("packages").getJSONObject(0);
        assertEquals(1, listed.getLong("versionCode"));
        assertEquals("Notes", listed.getString("label"));
        assertTrue(listed.getBoolean("mine"));
        // A finished job no longer appears in the jobs list.
        assertEquals(0, data("jobs", null).getJSONArray("jobs").length());
    }

    @Test
    public void installRejectsBadRequestsAndFailsOnAWrongFile() throws Exception {
        // Each request breaks one field: an id with no dot, a plain http URL on another host, a
        // two-digit hash and a negative size; each answer must be INVALID.
        for (JSONObject bad : new JSONObject[] {install("notes", 1), install(NOTES, 1).put("url", "http://x.example/a.apk"),
                install(NOTES, 1).put("sha256", "00"), install(NOTES, 1).put("size", -1)}) {
            assertEquals("INVALID", error(call("install", bad)));
        }
        // one id twice: the failed first job left the map, so the second is taken
        String other = "com.acme.other";
        // c[0] is the error the job must end with and c[1], when set, replaces the request's hash;
        // the second case keeps the right hash, but the file served is NOTES's APK (install()
        // always points there), whose package is not the requested id.
        for (String[] c : new String[][] {{"sha256", "0000000000000000000000000000000000000000000000000000000000000000"},
                {"package", null}}) {
            JSONObject request = install(other, 1);
            if (c[1] != null) request.put("sha256", c[1]);
            assertTrue(call("install", request).getBoolean("success"));
            until(() -> states(other).contains("failed"));
            assertEquals(c[0], last(other).getString("error"));
            // Without clearing, the next round's until() would find the first round's "failed" at
            // once.
            AppHost.scripts.clear();
        }
    }

    @Test
    public void aConfirmationStartsAtOnceInFrontAndWhilePausedOnResumeAndTheJobIsBusyMeanwhile() throws Exception {
        SystemInstaller.askUser = true;
        call("install", install(NOTES, 1));
        // Five events: the usual four plus a second "installing", sent as the confirmation starts.
        until(() -> states(NOTES).size() == 5);
        // in front: the confirmation started as the job was told again it is installing
        SystemInstaller.confirm(shadowOf(app).getNextStartedActivity());
        until(() -> states(NOTES).contains("installed"));
        // Cleared so the paused round's states are counted from zero.
        AppHost.scripts.clear();

        // With the activity paused the app is in the background, where the confirmation must wait.
        controller.pause();
        call("install", install(NOTES, 2));
        until(() -> states(NOTES).size() == 5);

        // The job still reports "installing" a second time although no confirmation has been
        // started yet.
        assertEquals(List.of("queued", "downloading", "verifying", "installing", "installing"), states(NOTES));
        // While the first job for this id is unfinished, another install of the same id is refused
        // as BUSY.
        assertEquals("BUSY", error(call("install", install(NOTES, 2))));
        assertEquals("installing", data("jobs", null).getJSONArray("jobs").getJSONObject(0).getString("state"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Resuming starts the held confirmation; it carries FLAG_ACTIVITY_NEW_TASK.
        controller.resume();
        Intent confirmation = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirmation.getAction());
        assertTrue((confirmation.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        SystemInstaller.confirm(confirmation);
        until(() -> states(NOTES).contains("installed"));
    }

    @Test
    public void cancelStopsADownloadAndAQueuedJob() throws Exception {
        // the store sends this one a byte at a time: it is cancelled in the download loop, with bytes read
        JSONObject slow = install("com.acme.slow", 1);
        call("install", slow.put("url", slow.getString("url") + "?slow"));
        call("install", install(NOTES, 1));
        // The regex matches a done value starting with 1 to 9, so the slow download has read at
        // least one byte; NOTES is still queued behind it.
        until(() -> data("jobs", null).getJSONArray("jobs").toString().matches(".*\"done\":[1-9].*"));
        // NOTES is cancelled first, while it is still queued, so it never reaches "downloading".
        call("cancel", new JSONObject().put("id", NOTES));
        call("cancel", new JSONObject().put("id", "com.acme.slow"));
        until(() -> states(NOTES).contains("cancelled"));
        // The slow job stops in the download loop and never reaches "verifying".
        assertEquals(List.of("queued", "downloading", "cancelled"), states("com.acme.slow"));
        assertEquals(List.of("queued", "cancelled"), states(NOTES));
    }

    @Test
    public void uninstallRemovesAnInstalledAppOnly() throws Exception {
        // Flags 0: an app the user installed, not a system app.
        packages.installPackage(info(NOTES, 0));
        // The app's own id and an id that is not installed are both refused.
        assertEquals("INVALID", error(call("uninstall", new JSONObject().put("id", app.getPackageName()))));
        assertEquals("INVALID", error(call("uninstall", new JSONObject().put("id", "com.acme.absent"))));

        assertTrue(call("uninstall", new JSONObject().put("id", NOTES)).getBoolean("success"));
        until(() -> states(NOTES).contains("uninstalled"));
        assertEquals(List.of("uninstalling", "uninstalled"), states(NOTES));
        assertEquals("removed", event("action").getString("action"));
        // After the uninstall a query for its id lists nothing.
        assertEquals(0, data("packages", new JSONObject().put("ids", new JSONArray().put(NOTES)))
            .getJSONArray("packages").length());
    }

    @Test
    public void deviceAndPackagesDescribeTheDeviceAndItsApps() throws Exception {
        // com.android.vending makes Play a known store; the two other packages are a plain system
        // app and an updated system app.
        packages.installPackage(info("com.android.vending", 0));
        packages.installPackage(info("com.acme.system", ApplicationInfo.FLAG_SYSTEM));
        packages.installPackage(info("com.acme.updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP));
        packages.setCanRequestPackageInstalls(true);

        JSONObject device = data("device", null);
        assertEquals("[\"play\"]", device.getJSONArray("stores").toString());
        assertTrue(device.getBoolean("canInstall"));
        assertEquals(35, device.getInt("sdk"));
        assertEquals(app.getPackageName(), device.getString("self"));
        // Listing without ids leaves out plain system apps but keeps updated system apps and user
        // apps.
        String all = data("packages", null).getJSONArray("packages").toString();
        assertTrue(all.contains("\"com.acme.updated\"") && all.contains("\"com.android.vending\""));
        assertFalse(all.contains("com.acme.system"));
        // With explicit ids a system app is listed, while a malformed id and an absent one are
        // dropped without an error.
        JSONArray some = data("packages", new JSONObject().put("ids",
            new JSONArray().put("no id").put("com.acme.absent").put("com.acme.system"))).getJSONArray("packages");
        assertEquals(1, some.length());
        assertEquals("com.acme.system", some.getJSONObject(0).getString("id"));
    }

    @Test
    public void allowInstallsOpensTheSettingsCardAndReadsThePermissionAgain() throws Exception {
        // post rather than call: the answer only comes after the settings screen returns.
        String callback = post("allowInstalls", null);
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        packages.setCanRequestPackageInstalls(true);
        // The result is RESULT_CANCELED, yet the answer reports canInstall true: it follows the
        // permission read again, not the result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // answer() gives null until the plugin resolves the posted call.
        until(() -> AppHost.answer(callback) != null);
        assertTrue(AppHost.answer(callback).getJSONObject("data").getBoolean("canInstall"));
    }

    @Test
    public void openAndHandoffStartTheAppOrTheStore() throws Exception {
        ComponentName main = new ComponentName(NOTES, NOTES + ".Main");
        packages.installPackage(info(NOTES, 0));
        // A launcher activity is declared so that opening NOTES resolves to its main component.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        packages.installPackage(info("com.android.vending", 0));

        assertTrue(call("open", new JSONObject().put("id", NOTES)).getBoolean("success"));
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals("UNAVAILABLE", error(call("open", new JSONObject().put("id", "com.acme.absent"))));
        assertTrue(call("handoff", new JSONObject().put("id", NOTES).put("via", "play")).getBoolean("success"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        // A Play handoff opens the market details URI for the id, aimed at the Play package.
        assertEquals("market://details?id=" + NOTES, market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
        // No F-Droid app is installed yet, so that handoff is UNAVAILABLE.
        assertEquals("UNAVAILABLE", error(call("handoff", new JSONObject().put("id", NOTES).put("via", "fdroid"))));
        // the key's app that is installed opens, whichever of its apps it is
        packages.installPackage(info("org.fdroid.basic", 0));
        assertTrue(call("handoff", new JSONObject().put("id", NOTES).put("via", "fdroid")).getBoolean("success"));
        assertEquals("org.fdroid.basic", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void checkUpdatesUpdatesTheAppsThisAppInstalled() throws Exception {
        packages.installPackage(info(NOTES, 0));
        // Play is recorded as the installer, so the check must not touch the app and only records
        // lastCheck.
        packages.setInstallSourceInfo(NOTES, "com.android.vending", "com.android.vending");
        assertTrue(call("checkUpdates", null).getBoolean("success"));
        runCheck();
        assertTrue(data("autoUpdate", null).getLong("lastCheck") > 0);
        assertTrue(states(NOTES).isEmpty());

        // Now this app is the installer, so the next check updates NOTES.
        packages.setInstallSourceInfo(NOTES, app.getPackageName(), app.getPackageName());
        // A previous list is seeded so the test shows it is replaced, not extended: afterwards it
        // holds only NOTES.
        app.getSharedPreferences("ixvoro_store_updates", 0).edit().putString("last_installed", "[\"com.acme.old\"]").apply();
        call("checkUpdates", null);
        runCheck();
        until(() -> states(NOTES).contains("installed"));
        assertEquals(List.of("queued", "downloading", "verifying", "installing", "installed"), states(NOTES));
        // "replaced" because the package was already on the device.
        assertEquals("replaced", event("action").getString("action"));
        JSONObject state = data("autoUpdate", null);
        assertEquals("[\"" + NOTES + "\"]", state.getJSONArray("lastInstalled").toString());
        assertTrue(state.getLong("lastInstalledAt") > 0);
        // The update installed version 2 of the APK.
        assertEquals(2, Installer.versionCode(app.getPackageManager().getPackageInfo(NOTES, 0)));
        // The update notification's text names the installed app by its title.
        assertEquals("Notes", shadowOf(notification()).getContentText().toString());
    }

    @Test
    public void setAutoUpdateArmsOrWithdrawsTheChecks() throws Exception {
        // start() already enqueued the periodic update work.
        assertEquals(WorkInfo.State.ENQUEUED, periodic()); // the start armed it
        // setAutoUpdate without an enabled value is INVALID.
        assertEquals("INVALID", error(call("setAutoUpdate", null)));
        // A notification is posted under the same tag and id the store uses, to show that
        // disabling removes it.
        NotificationManagerCompat.from(app).notify("store_updates", 1,
            new NotificationCompat.Builder(app, "store_updates").setSmallIcon(android.R.drawable.stat_sys_download_done).build());

        assertFalse(data("setAutoUpdate", new JSONObject().put("enabled", false)).getBoolean("enabled"));
        assertNull(notification());
        assertEquals(WorkInfo.State.CANCELLED, periodic());
        assertFalse(data("autoUpdate", null).getBoolean("enabled"));
        assertTrue(data("setAutoUpdate", new JSONObject().put("enabled", true)).getBoolean("enabled"));
        assertEquals(WorkInfo.State.ENQUEUED, periodic());
    }

    @Test
    public void everyCallIsForbiddenOnAnotherPage() throws Exception {
        // The page moves to another origin, after which the plugin must refuse every method.
        activity.bridge.getWebView().loadUrl("https://elsewhere.example/");
        for (String method : new String[] {"device", "packages", "allowInstalls", "install", "cancel", "uninstall", "open",
                "handoff", "checkUpdates", "autoUpdate", "setAutoUpdate", "jobs"}) {
            // The options carry every field the methods read, so each FORBIDDEN comes from the
            // page check rather than from a missing argument.
            assertEquals(method, "FORBIDDEN", error(call(method, install(NOTES, 1).put("enabled", true))));
        }
    }

    // ---- the page's side and the store's files

    private JSONObject call(String method, JSONObject options) throws Exception {
        return AppHost.call(activity, "IxvoroStore", method, options);
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        JSONObject answer = call(method, options);
        // On failure the whole answer becomes the assertion message.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        // Only the error code is compared, not its message.
        return answer.getJSONObject("error").getString("code");
    }

    /** Posts a call without waiting for its answer; returns its callback id. */
    private String post(String method, JSONObject options) throws Exception {
        // The callback id depends on the method alone, so two pending posts of one method would
        // share it.
        String callback = "post-" + method;
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callback)
            .put("pluginId", "IxvoroStore").put("methodName", method).put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(activity.bridge.getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        return callback;
    }

    /** The data of every event the page got, oldest first. */
    private static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // The loop runs over a copy, so scripts added by background work while it runs do not
        // disturb it.
        for (String script : new ArrayList<>(AppHost.scripts)) {
            JSONObject data = AppHost.fromNative(script);
            // Only scripts that fromNative parses and that are addListener callbacks count as
            // events; plain call answers are skipped.
            if (data != null && "addListener".equals(data.optString("methodName"))) events.add(data.getJSONObject("data"));
        }
        return events;
    }

    // State events for the id, oldest first; events of other ids or without a state are ignored.
    private static List<String> states(String id) throws Exception {
        List<String> states = new ArrayList<>();
        for (JSONObject event : events()) {
            if (event.has("state") && id.equals(event.getString("id"))) states.add(event.getString("state"));
        }
        return states;
    }

    private static JSONObject last(String id) throws Exception {
        JSONObject last = null;
        // The newest state event for the id, or null if it has none.
        for (JSONObject event : events()) if (id.equals(event.optString("id")) && event.has("state")) last = event;
        return last;
    }

    private static JSONObject event(String key) throws Exception {
        // The first event with the key, unlike last(), which keeps the newest.
        for (JSONObject event : events()) if (event.has(key)) return event;
        return null;
    }

    private static void until(Callable<Boolean> done) throws Exception {
        // Gives up after 60 seconds; the failure message lists every event seen so far, to show
        // where the job stopped.
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + events());
            AppHost.idle(10);
        }
    }

    private static byte[] apk(int version) throws Exception {
        // StoreServer's folder holds one file per version, named "<id>-<version>.apk".
        return Files.readAllBytes(new File(StoreServer.folder(), NOTES + "-" + version + ".apk").toPath());
    }

    private JSONObject install(String id, int version) throws Exception {
        StringBuilder sha256 = new StringBuilder();
        // Lowercase hex, two digits per byte, 64 characters for the whole digest.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk(version))) sha256.append(String.format("%02x", b));
        // The URL always names NOTES's file, whatever id is requested.
        return new JSONObject().put("id", id).put("title", "Notes").put("sha256", sha256.toString()).put("size", apk(version).length)
            .put("url", app.getString(R.string.store_url) + "/apps/" + NOTES + "-" + version + ".apk");
    }

    // Only the package name and the flags are set; the flags decide whether the app counts as a
    // system or an updated system app.
    private static PackageInfo info(String id, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = id;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = id;
        info.applicationInfo.flags = flags;
        return info;
    }

    private android.app.Notification notification() {
        // The store's notification is looked up by tag "store_updates" and id 1.
        return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification("store_updates", 1);
    }

    /** The system runs the requested check: its constraints are met. */
    private void runCheck() throws Exception {
        // Only enqueued runs of the unique check work are started; the test driver runs them
        // synchronously, so SUCCEEDED can be asserted right after.
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("ixvoro-store-check").get()) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
                assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());
            }
        }
    }

    private WorkInfo.State periodic() throws Exception {
        // The unique periodic work has a single entry, and its state shows whether the checks are
        // armed.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("ixvoro-store-updates").get().get(0).getState();
    }
}
