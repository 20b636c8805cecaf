package cloud.ixvoro.mobile.phone;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static android.telecom.Call.STATE_ACTIVE;
import static android.telecom.Call.STATE_DISCONNECTED;
import static android.telecom.CallAudioState.ROUTE_EARPIECE;
import static android.telecom.CallAudioState.ROUTE_SPEAKER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cloud.ixvoro.mobile.AppHost;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** CallService as Telecom binds it, its notifications, CallActivity as they open it, and the call-action receiver. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.CALL_PHONE);
        Robolectric.setupContentProvider(host.ContactsProvider.class, ContactsContract.AUTHORITY);
        PhonePluginTest.contact(7, "Anna Berg", "+1 555-0100", 2);
    }

    @After
    public void tearDown() {
        CallManager.calls.clear();
        CallManager.listeners.clear();
        CallManager.audioState = null;
    }

    private Notification posted(String tag, int id) {
        return shadowOf(notifications).getNotification(tag, id);
    }

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private static void tap(View cell) {
        ((ViewGroup) cell).getChildAt(0).performClick();
    }

    @Test
    public void aRingingCallRingsByNotificationWhoseButtonsAndScreenAnswerDeclineAndHangUp() throws Exception {
        Telecom telecom = new Telecom();
        telecom.add(Telecom.call("1", Call.STATE_RINGING, "+15550100"));
        Notification ringing = posted("call", 1);
        assertEquals("calls_incoming", ringing.getChannelId());
        assertEquals("Anna Berg", ringing.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getName());
        assertNull(shadowOf(app).getNextStartedActivity());
        ringing.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();

        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class,
                shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup();
        CallActivity screen = controller.get();
        assertEquals("Incoming call", screen.statusView.getText().toString());
        controller.newIntent(shadowOf(ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class))
                .getSavedIntent());
        tap(screen.incomingActions.getChildAt(2));
        tap(screen.incomingActions.getChildAt(1));
        tap(screen.incomingActions.getChildAt(0));
        AppHost.idle(0);
        assertEquals(List.of("rejectCall 1 false null", "answerCall 1 0", "answerCall 1 0", "rejectCall 1 false null",
                "rejectCall 1 false null"), telecom.requests);
        assertEquals("smsto:%2B15550100", shadowOf(app).getNextStartedActivity().getDataString());

        telecom.update(Telecom.call("1", STATE_ACTIVE, "+15550100").setConnectTimeMillis(System.currentTimeMillis()));
        Notification ongoing = posted("call", 1);
        assertEquals("calls_ongoing Anna Berg Ongoing call true", ongoing.getChannelId() + " " + text(ongoing, EXTRA_TITLE)
                + " " + text(ongoing, EXTRA_TEXT) + " " + ongoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        ongoing.actions[0].actionIntent.send();
        AppHost.idle(0);
        assertTrue(telecom.requests.contains("disconnectCall 1"));
        telecom.update(Telecom.call("1", STATE_DISCONNECTED, "+15550100"));
        assertNull(posted("call", 1));
        assertTrue(CallManager.calls.isEmpty());
        assertEquals("Call ended", screen.statusView.getText().toString());
        telecom.add(Telecom.call("2", Call.STATE_DIALING, "+15550100")); // a call added then brings the controls back
        assertTrue(screen.endCallButton.isEnabled() && screen.inCallControls.getAlpha() == 1f);
        telecom.update(Telecom.call("2", STATE_DISCONNECTED, "+15550100"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theOngoingScreensButtonsDriveTheCalls() throws Exception {
        Telecom telecom = new Telecom();
        telecom.add(Telecom.call("1", Call.STATE_DIALING, "").setHandlePresentation(TelecomManager.PRESENTATION_RESTRICTED));
        assertEquals("Private number Calling…", text(posted("call", 1), EXTRA_TITLE) + " " + text(posted("call", 1), EXTRA_TEXT));
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        telecom.update(Telecom.call("1", STATE_ACTIVE, "+15550100").setCapabilities(Call.Details.CAPABILITY_HOLD));

        int routes = ROUTE_EARPIECE | ROUTE_SPEAKER | android.telecom.CallAudioState.ROUTE_BLUETOOTH;
        screen.muteButton.iconFrame.performClick();
        telecom.audio(true, ROUTE_EARPIECE, routes);
        assertTrue(screen.muteButton.active);
        screen.speakerButton.iconFrame.performClick();
        telecom.audio(true, ROUTE_SPEAKER, routes);
        assertTrue(screen.speakerButton.active);
        screen.speakerButton.iconFrame.performClick();

        screen.holdButton.iconFrame.performClick();
        telecom.update(Telecom.call("1", Call.STATE_HOLDING, "+15550100").setCapabilities(Call.Details.CAPABILITY_HOLD));
        assertEquals("Resume", screen.holdButton.label.getText().toString());
        screen.holdButton.iconFrame.performClick();
        screen.addCallButton.iconFrame.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        screen.keypadButton.iconFrame.performClick();
        View five = ((ViewGroup) screen.dialpadContainer.getChildAt(0)).getChildAt(4);
        long now = SystemClock.uptimeMillis();
        five.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        five.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("5", screen.detailView.getText().toString());
        screen.hideButton.performClick();
        assertEquals(View.GONE, screen.dialpadContainer.getVisibility());

        telecom.update(Telecom.call("1", STATE_ACTIVE, "+15550100"));
        telecom.add(Telecom.call("2", Call.STATE_HOLDING, "+15550199"));
        assertEquals(androidx.biometric.u_2.c("+15550199") + " is on hold", screen.heldBannerView.getText().toString());
        screen.swapButton.iconFrame.performClick();
        telecom.update(Telecom.call("1", STATE_ACTIVE, "+15550100").setConferenceableCallIds(List.of("2")));
        assertEquals("Merge", screen.swapButton.label.getText().toString());
        screen.heldBannerView.performClick();
        tap(screen.endCallButton);
        assertEquals(List.of("mute true", "setAudioRoute 8 null", "setAudioRoute 2 null", "holdCall 1", "unholdCall 1",
                "playDtmfTone 1 5", "stopDtmfTone 1", "unholdCall 2", "conference 1 2", "disconnectCall 1"), telecom.requests);
    }

    @Test
    public void telecomsMissedCallsBroadcastShowsTheCallerAndCallBackDials() throws Exception {
        missed(1, "+15550100");
        Notification one = posted("missed", 2);
        assertEquals("Missed call Anna Berg Call back", text(one, EXTRA_TITLE) + " " + text(one, EXTRA_TEXT) + " " + one.actions[0].title);
        one.actions[0].actionIntent.send();
        AppHost.idle(0);
        assertEquals("tel:%2B15550100", shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall().address.toString());
        assertNull(posted("missed", 2));

        missed(3, null);
        assertEquals("3 missed calls", text(posted("missed", 2), EXTRA_TITLE));
        missed(0, null);
        assertNull(posted("missed", 2));
    }

    private void missed(int count, String number) {
        app.sendBroadcast(new Intent(TelecomManager.ACTION_SHOW_MISSED_CALLS_NOTIFICATION).setPackage(app.getPackageName())
                .putExtra(TelecomManager.EXTRA_NOTIFICATION_COUNT, count)
                .putExtra(TelecomManager.EXTRA_NOTIFICATION_PHONE_NUMBER, number));
        AppHost.idle(0);
    }
}
