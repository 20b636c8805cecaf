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

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.TestWorkerBuilder;

import alerts.NotifyStore;
import cloud.ixvoro.mobile.notify.NotifyWorker;

import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import servers.NotifyServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class NotifyTest {

    static final String DEVICE = "0f8fad5b-d9cb-469f-a165-70867728950e";
    static final String KEY = "pk_3b1f0c9e5d7a4e2b8c6f1a0d9e8b7c6a";

    /** The page stores its device id and pull key with the Preferences plugin. */
    static void credentials(MainActivity activity, String key) throws Exception {
        AppHost.call(activity, "Preferences", "set", new JSONObject().put("key", "ixvoro.deviceId").put("value", DEVICE));
        AppHost.call(activity, "Preferences", "set", new JSONObject().put("key", "ixvoro.pullKey").put("value", key));
    }

    /** Runs a worker as WorkManager does. */
    static ListenableWorker.Result run(MainActivity activity, Class<? extends Worker> worker, long event) {
        return TestWorkerBuilder.from(activity, worker, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putLong("event", event).build()).build().doWork();
    }

    static ShadowNotificationManager notifications(MainActivity activity) {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    static List<WorkInfo> work(MainActivity activity, String name) throws Exception {
        return WorkManager.getInstance(activity).getWorkInfosForUniqueWork(name).get();
    }

    @Test
    public void workerShowsNewEventsWithdrawsOthersAndATapMarksOneRead() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        NotifyServer server = NotifyServer.install();
        server.device(DEVICE, KEY);
        server.post(DEVICE, 40, "Old", "seen before", null);
        credentials(activity, KEY);
        assertEquals(1, work(activity, "ixvoro-notify").size());
        assertEquals(1, work(activity, "ixvoro-notify-now").size());
        controller.pause();

        // the first poll takes the cursor only
        assertEquals(ListenableWorker.Result.success(), run(activity, NotifyWorker.class, 0));
        assertTrue(notifications(activity).getAllNotifications().isEmpty());
        server.post(DEVICE, 41, "Invoice 41", "paid", "https://app.acme.example/invoices/41");
        server.post(DEVICE, 42, "Invoice 42", "due", null);
        server.pageSize = 1;
        assertEquals(ListenableWorker.Result.success(), run(activity, NotifyWorker.class, 0));
        Notification shown = notifications(activity).getNotification("ixvoro-event", 41);
        assertNotNull(notifications(activity).getNotification("ixvoro-event", 42));
        assertEquals(List.of(42L, 41L), NotifyStore.shownIds(activity));
        assertEquals(List.of("GET /api/devices/" + DEVICE + "/notifications", "GET /api/devices/" + DEVICE
                + "/notifications?since=1&shown=", "GET /api/devices/" + DEVICE + "/notifications?since=2&shown=41"),
                server.requests);

        server.withdraw(DEVICE, 42);
        assertEquals(ListenableWorker.Result.success(), run(activity, NotifyWorker.class, 0));
        assertNull(notifications(activity).getNotification("ixvoro-event", 42));
        assertEquals(List.of(41L), NotifyStore.shownIds(activity));

        // a tap opens the app on the event's page, takes the notification away and reports it read, once
        controller.resume();
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        controller.newIntent(new Intent(tap));
        controller.newIntent(new Intent(tap));
        AppHost.idle(0);
        assertEquals("https://app.acme.example/invoices/41", activity.bridge.getWebView().getUrl());
        assertNull(notifications(activity).getNotification("ixvoro-event", 41));
        assertTrue(NotifyStore.shownIds(activity).isEmpty());
        assertEquals(1, work(activity, "ixvoro-read-41").size());
        assertEquals(ListenableWorker.Result.success(), run(activity, NotifyWorker.ReadWorker.class, 41));
        assertEquals(java.util.Set.of(41L), server.reads(DEVICE));
    }

    @Test
    public void workersGiveUpRetryOrSucceedByTheServersAnswer() throws Exception {
        MainActivity activity = AppHost.start().get();
        NotifyServer server = NotifyServer.install();
        assertEquals(ListenableWorker.Result.success(), run(activity, NotifyWorker.class, 0));
        assertTrue(server.requests.isEmpty());

        credentials(activity, KEY);
        assertEquals(ListenableWorker.Result.success(), run(activity, NotifyWorker.class, 0));
        assertEquals(ListenableWorker.Result.success(), run(activity, NotifyWorker.ReadWorker.class, 41));
        server.device(DEVICE, "another_key_of_this_device_0123456789");
        assertEquals(ListenableWorker.Result.success(), run(activity, NotifyWorker.class, 0));
        assertEquals(3, server.requests.size());
        server.device(DEVICE, KEY);
        server.outage = 429;
        assertEquals(ListenableWorker.Result.retry(), run(activity, NotifyWorker.class, 0));
        assertEquals(ListenableWorker.Result.retry(), run(activity, NotifyWorker.ReadWorker.class, 41));
        server.outage = 503;
        assertEquals(ListenableWorker.Result.retry(), run(activity, NotifyWorker.class, 0));
        assertEquals(ListenableWorker.Result.retry(), run(activity, NotifyWorker.ReadWorker.class, 41));
        assertTrue(server.reads(DEVICE).isEmpty());
        assertFalse(activity.getSharedPreferences("ixvoro_notify", 0).contains("cursor"));
    }

    @Test
    public void pluginReportsRefreshesAndOpensTheSettings() throws Exception {
        MainActivity activity = AppHost.start().get();
        assertTrue(AppHost.call(activity, "IxvoroNotify", "status", null).getJSONObject("data").getBoolean("enabled"));
        notifications(activity).setNotificationsEnabled(false);
        assertFalse(AppHost.call(activity, "IxvoroNotify", "status", null).getJSONObject("data").getBoolean("enabled"));

        assertTrue(AppHost.call(activity, "IxvoroNotify", "openSettings", null).getBoolean("success"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // 20 s after the last one, a refresh queues a new poll
        List<WorkInfo> queued = work(activity, "ixvoro-notify-now");
        activity.getSharedPreferences("ixvoro_notify", 0).edit().putLong("queued", System.currentTimeMillis() - 21_000).commit();
        assertTrue(AppHost.call(activity, "IxvoroNotify", "refresh", null).getBoolean("success"));
        assertFalse(queued.get(0).getId().equals(work(activity, "ixvoro-notify-now").get(0).getId()));
    }
}
