/*
 * Tests IxvoroNotify: polling a server for a device's events through WorkManager unique work,
 * showing and withdrawing notifications, the read receipt a tap queues, retries on 429 and 503,
 * and the plugin's status and openSettings. start() sets up the test WorkManager before
 * AppHost.start, so the app gets that instance. run() then makes the test driver run a queued work
 * at once and gives its end state. A poll sends requests only after credentials() has stored the
 * device id and pull key through the Preferences plugin. Each test changes what the server knows,
 * its page size and its outages, and checks the requests it recorded.
 */
package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import alerts.NotifyStore;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import servers.NotifyServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class NotifyTest {

    // The device id and pull key the tests register with the server and store in the page's
    // preferences.
    static final String DEVICE = "0f8fad5b-d9cb-469f-a165-70867728950e";
    static final String KEY = "pk_3b1f0c9e5d7a4e2b8c6f1a0d9e8b7c6a";
    /** A run's end as WorkManager records it: done, or queued again after one attempt. */
    static final String DONE = "SUCCEEDED", RETRY = "ENQUEUED after 1";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NotifyServer server;

    @Before
    public void start() {
        // this test's own WorkManager, whose driver plays the system running the work when its network is there
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        controller = AppHost.start();
        activity = controller.get();
        // Keeps the NotifyServer handle that the tests post events to and read requests and read
        // receipts from.
        server = NotifyServer.install();
    }

    /** The page stores its device id and pull key with the Preferences plugin. */
    void credentials(String key) throws Exception {
        AppHost.call(activity, "Preferences", "set", new JSONObject().put("key", "ixvoro.deviceId").put("value", DEVICE));
        AppHost.call(activity, "Preferences", "set", new JSONObject().put("key", "ixvoro.pullKey").put("value", key));
    }

    /** The system runs the queued work of that name; how it ended. */
    String run(String name) throws Exception {
        // Only the first ENQUEUED work of the name is run; fails if there is none.
        WorkManager work = WorkManager.getInstance(activity);
        for (WorkInfo info : work.getWorkInfosForUniqueWork(name).get()) {
            if (info.getState() != WorkInfo.State.ENQUEUED) continue;
            // Meeting all constraints makes the test driver run the work now.
            WorkManagerTestInitHelper.getTestDriver(activity).setAllConstraintsMet(info.getId());
            info = work.getWorkInfoById(info.getId()).get();
            // A work queued again reports its attempt count: a retried one-time work gives RETRY
            // ("ENQUEUED after 1"), and a periodic work that succeeded is queued again at
            // "ENQUEUED after 0".
            return info.getState() == WorkInfo.State.ENQUEUED ? "ENQUEUED after " + info.getRunAttemptCount() : info.getState().name();
        }
        throw new AssertionError("no queued " + name);
    }

    /** The page asks for a poll (20 s after the last one), which the system runs. */
    String refresh() throws Exception {
        // Marks the last poll as queued 21 s ago, more than the 20 s spacing, so refresh queues a
        // new poll.
        activity.getSharedPreferences("ixvoro_notify", 0).edit().putLong("queued", System.currentTimeMillis() - 21_000).commit();
        assertTrue(AppHost.call(activity, "IxvoroNotify", "refresh", null).getBoolean("success"));
        return run("ixvoro-notify-now");
    }

    /** The user taps an event's notification; the read receipt MainActivity queues runs. */
    String read(Intent tap, long event) throws Exception {
        // The tap arrives at MainActivity as a new intent, which queues the work "ixvoro-read-"
        // plus the event id.
        controller.newIntent(new Intent(tap));
        return run("ixvoro-read-" + event);
    }

    ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test
    public void workShowsNewEventsWithdrawsOthersAndATapMarksOneRead() throws Exception {
        server.device(DEVICE, KEY);
        server.post(DEVICE, 40, "Old", "seen before", null);
        credentials(KEY);
        // Event 40 comes before the credentials; the pause lets the periodic poll run as when the
        // app is away.
        controller.pause();

        // the poll the resume queued takes the cursor only; the periodic one shows what came after it, page by page
        assertEquals(DONE, run("ixvoro-notify-now"));
        assertTrue(notifications().getAllNotifications().isEmpty());
        server.post(DEVICE, 41, "Invoice 41", "paid", "https://app.acme.example/invoices/41");
        server.post(DEVICE, 42, "Invoice 42", "due", null);
        // With one event per page, the periodic run needs two requests, which the request list
        // shows.
        server.pageSize = 1;
        assertEquals("ENQUEUED after 0", run("ixvoro-notify"));
        Notification shown = notifications().getNotification("ixvoro-event", 41);
        assertNotNull(notifications().getNotification("ixvoro-event", 42));
        // The shown ids come newest first.
        assertEquals(List.of(42L, 41L), NotifyStore.shownIds(activity));
        // The first request has no cursor. The next ones pass since and the ids already shown, 41
        // after the first page.
        assertEquals(List.of("GET /api/devices/" + DEVICE + "/notifications", "GET /api/devices/" + DEVICE
                + "/notifications?since=1&shown=", "GET /api/devices/" + DEVICE + "/notifications?since=2&shown=41"),
                server.requests);

        server.withdraw(DEVICE, 42);
        assertEquals(DONE, refresh());
        // A withdrawn event's notification is taken away on the next poll, and its id is dropped.
        assertNull(notifications().getNotification("ixvoro-event", 42));
        assertEquals(List.of(41L), NotifyStore.shownIds(activity));

        // a tap opens the app on the event's page, takes the notification away and reports it read, once
        controller.resume();
        // The saved intent is the one inside the notification's PendingIntent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        controller.newIntent(new Intent(tap));
        // The tap arrives twice, here and in read(), yet the unique work keeps one read receipt.
        assertEquals(DONE, read(tap, 41));
        // The tap opens the event's URL in the page.
        assertEquals("https://app.acme.example/invoices/41", activity.bridge.getWebView().getUrl());
        assertNull(notifications().getNotification("ixvoro-event", 41));
        assertTrue(NotifyStore.shownIds(activity).isEmpty());
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("ixvoro-read-41").get().size());
        assertEquals(Set.of(41L), server.reads(DEVICE));
    }

    @Test
    public void workGivesUpRetriesOrSucceedsByTheServersAnswer() throws Exception {
        // Without stored credentials, a poll succeeds without any request.
        assertEquals(DONE, run("ixvoro-notify-now"));
        assertTrue(server.requests.isEmpty());

        // putExtra changes this same intent, so each read below carries only its own event id.
        Intent tap = new Intent(activity, MainActivity.class);
        credentials(KEY);
        assertEquals(DONE, refresh());
        // The server doesn't know the device yet; the read still ends done, and no read is
        // recorded.
        assertEquals(DONE, read(tap.putExtra("cloud.ixvoro.mobile.EVENT", 41L), 41));
        server.device(DEVICE, "another_key_of_this_device_0123456789");
        assertEquals(DONE, refresh());
        // A rejected key makes the poll give up as done; the three requests are the two polls and
        // the read.
        assertEquals(3, server.requests.size());
        server.device(DEVICE, KEY);
        server.outage = 429;
        // 429 and 503 both make the polls and the reads retry.
        assertEquals(RETRY, refresh());
        assertEquals(RETRY, read(tap.putExtra("cloud.ixvoro.mobile.EVENT", 42L), 42));
        server.outage = 503;
        assertEquals(RETRY, refresh());
        assertEquals(RETRY, read(tap.putExtra("cloud.ixvoro.mobile.EVENT", 43L), 43));
        assertTrue(server.reads(DEVICE).isEmpty());
        // No poll got an answer, so no cursor was ever stored.
        assertFalse(activity.getSharedPreferences("ixvoro_notify", 0).contains("cursor"));
    }

    @Test
    public void pluginReportsAndOpensTheSettings() throws Exception {
        assertTrue(AppHost.call(activity, "IxvoroNotify", "status", null).getJSONObject("data").getBoolean("enabled"));
        notifications().setNotificationsEnabled(false);
        // status follows whether the NotificationManager has notifications enabled.
        assertFalse(AppHost.call(activity, "IxvoroNotify", "status", null).getJSONObject("data").getBoolean("enabled"));

        assertTrue(AppHost.call(activity, "IxvoroNotify", "openSettings", null).getBoolean("success"));
        // openSettings starts the app's notification settings with the package as an extra.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
