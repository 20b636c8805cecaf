/*
 * Robolectric tests of the ring path. Once a relay URL and key are stored (through the Preferences
 * plugin or straight into CapacitorStorage), starting or resuming MainActivity runs RingService,
 * which waits on RingRelay for rings. A ring becomes a full-screen call notification that opens
 * RingActivity; its answer button opens the calls page, and its decline button sends a cancel to
 * the relay. When a ring ends, its notification is turned into a missed one. The until helper
 * polls in 20 ms idle steps for up to 15 s of real time.
 */
package cloud.ixvoro.mobile.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cloud.ixvoro.mobile.AppHost;
import cloud.ixvoro.mobile.MainActivity;

import com.ixvoro.messages.R;

import common.RingKeys;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import servers.RingRelay;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class RingTest {

    // The stored relay URL; the network-failure test swaps in another port where nothing listens.
    private static final String RELAY = "https://relay.acme.example:18083";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void ringsStartOnResumeOnceThePageStoresAnEndpointAndStopWhenItIsRemoved() throws Exception {
        ActivityController<MainActivity> page = AppHost.start();
        // No endpoint is stored yet, so no ring service is running.
        assertNull(runningRingService());

        preferences(page, "set", "ixvoro.ringUrl", RELAY);
        preferences(page, "set", "ixvoro.ringKey", RingRelay.KEY);
        // Pausing and resuming makes the activity check the newly stored values and start the
        // service.
        page.pause().resume();
        ServiceController<RingService> service = runningRingService();
        assertNotNull(service);

        // Removing the key is not noticed while a wait is pending. Ending an unrelated call makes
        // the wait return, so the loop rereads the settings and stops itself.
        preferences(page, "remove", "ixvoro.ringKey", null);
        RingRelay.end("room-0", "call-" + System.nanoTime()); // the wait comes back, and the loop looks again
        until(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aRingRingsFullScreenAndItsEndClosesTheScreenAndLeavesItMissed() throws Exception {
        String callId = "call-" + System.nanoTime();
        // Tag shared by this ring's notifications: id 1 for the incoming ring and id 2 for the
        // missed one.
        String key = RingKeys.keyOf("room-1", callId);
        // Stored before AppHost.start, so the service runs from the first start without a resume.
        store(RELAY, RingRelay.KEY);
        AppHost.start();
        ServiceController<RingService> service = runningRingService();
        try {
            RingRelay.ring("room-1", callId, "Ann");
            until(() -> notifications.getActiveNotifications().length > 0 && incoming(key) != null);
            Notification ring = incoming(key);
            assertEquals("ring_incoming", ring.getChannelId());
            assertEquals(Notification.CATEGORY_CALL, ring.category);
            Intent screen = shadowOf(ring.fullScreenIntent).getSavedIntent();
            assertEquals(RingActivity.class.getName(), screen.getComponent().getClassName());
            // The full-screen intent carries source and callId, and the key rebuilt from them must
            // match the notification's key.
            RingActivity activity = Robolectric.buildActivity(RingActivity.class, screen).setup().get();
            assertEquals(key, RingKeys.keyOf(activity.source, activity.callId));

            RingRelay.end("room-1", callId);
            // The end swaps id 1 for id 2; idling once more lets the open ring screen react to the
            // end.
            until(() -> incoming(key) == null && shadowOf(notifications).getNotification(key, 2) != null);
            AppHost.idle(0);

            assertTrue(activity.isFinishing());
            assertEquals("ring_missed", shadowOf(notifications).getNotification(key, 2).getChannelId());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void answerOnTheRingScreenOpensTheCallsPageAndDeclineRelaysTheCancel() throws Exception {
        String callId = "call-" + System.nanoTime();
        String key = RingKeys.keyOf("room-2", callId);
        store(RELAY, RingRelay.KEY);
        AppHost.start();
        ServiceController<RingService> service = runningRingService();
        try {
            // Two rings in one room: one is answered and the other declined, showing that each
            // ring is handled under its own key.
            RingRelay.ring("room-2", "answered", "Ann");
            RingRelay.ring("room-2", callId, "Bo");
            until(() -> incoming(key) != null && incoming(RingKeys.keyOf("room-2", "answered")) != null);
            Robolectric.buildActivity(RingActivity.class, shadowOf(incoming(RingKeys.keyOf("room-2", "answered"))
                    .fullScreenIntent).getSavedIntent()).setup().get().findViewById(R.id.ring_answer).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            // Answering opens MainActivity at home_url, with the room and call passed as query
            // parameters.
            assertEquals(app.getString(R.string.home_url) + "?room=room-2&call=answered",
                    open.getStringExtra("cloud.ixvoro.mobile.OPEN_URL"));

            RingActivity activity = Robolectric.buildActivity(RingActivity.class,
                    shadowOf(incoming(key).fullScreenIntent).getSavedIntent()).setup().get();

            // Declining finishes the screen and removes its notification right away, while the
            // cancel reaches the relay later, so it is polled for.
            activity.findViewById(R.id.ring_decline).performClick();

            assertTrue(activity.isFinishing());
            assertNull(incoming(key));
            until(() -> cancelOf(callId) != null);
            JSONObject cancel = cancelOf(callId);
            assertEquals("room-2", cancel.getString("room_id"));
            assertEquals("declined", cancel.getString("reason"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void aRefusedKeyStopsAsExpiredAndANetworkFailureBacksOff() throws Exception {
        // The relay refuses this key, so the service stops itself and saves 'expired' as its
        // status.
        store(RELAY, "not-the-key");
        ActivityController<MainActivity> page = AppHost.start();
        ServiceController<RingService> refused = runningRingService();
        until(() -> shadowOf(refused.get()).isStoppedBySelf());
        assertEquals("expired", status());
        // addListener for status answers straight away with ok false and the reason expired.
        JSONObject told = AppHost.call(page.get(), "IxvoroRing", "addListener",
                new JSONObject().put("eventName", "status")).getJSONObject("data");
        assertEquals(false, told.getBoolean("ok"));
        assertEquals("expired", told.getString("reason"));

        // nothing listens on this port: the wait fails, and the next one comes after 2 s, not 1 s
        store("https://relay.acme.example:18089", RingRelay.KEY);
        page.pause().resume();
        ServiceController<RingService> unreachable = runningRingService();
        try {
            until(() -> failures() == 1);
            long first = System.currentTimeMillis();
            assertEquals("network", status());
            until(() -> failures() == 2);
            // The 1800 ms threshold leaves slack for polling below the 2 s back-off, and the
            // service keeps running through the failures.
            assertTrue(System.currentTimeMillis() - first >= 1800);
            assertTrue(unreachable.get().running);
        } finally {
            unreachable.destroy();
        }
    }

    // Written where the Preferences plugin keeps its values; commit writes synchronously, so the
    // service reads them at once.
    private void store(String url, String key) {
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
                .putString("ixvoro.ringUrl", url).putString("ixvoro.ringKey", key).commit();
    }

    /** The page keeps its settings with the Preferences plugin. */
    private static void preferences(ActivityController<MainActivity> page, String method, String key, String value)
            throws Exception {
        AppHost.call(page.get(), "Preferences", method, new JSONObject().put("key", key).put("value", value));
    }

    // The status RingService saved in ixvoro_ring, or null if it has saved none.
    private String status() {
        return app.getSharedPreferences("ixvoro_ring", Context.MODE_PRIVATE).getString("status", null);
    }

    /** The RingService the system runs for the app (AppHost starts the services the app asks for); null if none. */
    @SuppressWarnings("unchecked")
    private ServiceController<RingService> runningRingService() {
        AppHost.idle(0);
        // The cast holds because the entry for the RingService component is that service's
        // controller.
        return (ServiceController<RingService>) AppHost.services.get(new ComponentName(app, RingService.class));
    }

    private Notification incoming(String key) {
        return shadowOf(notifications).getNotification(key, 1);
    }

    private static JSONObject cancelOf(String callId) {
        // The search runs while holding the list's monitor and returns the first cancel whose
        // call_id matches, or null.
        synchronized (RingRelay.cancels) {
            return RingRelay.cancels.stream().filter(c -> callId.equals(c.optString("call_id"))).findFirst()
                    .orElse(null);
        }
    }

    private static long failures() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AcmeRing");
        // Counts lines logged under AcmeRing that start with 'ring wait failed', one for each
        // failed wait.
        return logs.stream().filter(l -> l.msg.startsWith("ring wait failed")).collect(Collectors.counting());
    }

    private static void until(BooleanSupplier done) {
        // Each round idles 20 ms and checks again, and the test fails once 15 s have passed.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            AppHost.idle(20);
        }
    }
}
