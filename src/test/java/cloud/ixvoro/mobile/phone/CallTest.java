/*
 * Drives the phone's call flow under Robolectric: host.Telecom raises incoming calls (number or
 * null for withheld, then a SIM slot) and records every request the app makes, and each test ends
 * by comparing that record with the expected list. setUp grants phone and contact permissions,
 * mounts contacts and call-log providers under their real authorities, gives the app the dialer
 * role and adds the contact Anna Berg. tearDown clears CallManager's static calls, listeners and
 * audio state so no call carries over to the next test. Most events are followed by
 * AppHost.idle(0) so that posted work, such as notifications and screen updates, has run before
 * anything is asserted.
 */
package cloud.ixvoro.mobile.phone;

import static android.app.Notification.EXTRA_SUB_TEXT;
import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cloud.ixvoro.mobile.AppHost;

import host.Telecom;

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

/** CallService as the phone's Telecom binds it, its notifications, CallActivity as they open it, and the call-action
 *  receiver, with this app as the default dialer. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE);
        // Registered under the real ContactsContract and CallLog authorities so the app's lookups
        // reach these providers.
        Robolectric.setupContentProvider(host.ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(host.CallLogProvider.class, CallLog.AUTHORITY);
        Telecom.install(app);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
        // Anna's stored number "+1 555-0100" is expected to match the dialled form "+15550100",
        // since calls from that number show her name.
        PhonePluginTest.contact(7, "Anna Berg", "+1 555-0100", 2);
    }

    @After
    public void tearDown() {
        CallManager.calls.clear();
        CallManager.listeners.clear();
        CallManager.audioState = null;
    }

    /**
     * Returns null once the notification with that tag and id is cancelled, which the tests use to
     * check removal.
     */
    private Notification posted(String tag, int id) {
        return shadowOf(notifications).getNotification(tag, id);
    }

    private static String text(Notification notification, String... keys) {
        StringBuilder text = new StringBuilder();
        // Joins the extras with single spaces, e.g. title "Anna Berg" and text "Calling…" give
        // "Anna Berg Calling…"; a missing key appends "null".
        for (String key : keys) text.append(text.length() > 0 ? " " : "").append(notification.extras.getCharSequence(key));
        return text.toString();
    }

    private static String person(Notification ringing) {
        return ringing.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getName().toString();
    }

    /**
     * A cell's clickable view is its first child; idling afterwards lets the click's effects run.
     */
    private static void tap(View cell) {
        ((ViewGroup) cell).getChildAt(0).performClick();
        AppHost.idle(0);
    }

    @Test
    public void aRingingCallRingsByNotificationWhoseButtonsAndScreenAnswerDeclineAndHangUp() throws Exception {
        // a withheld number, declined from the notification
        Telecom.incoming(null, 1);
        AppHost.idle(0);
        // Ringing and ongoing calls both use tag "call" and id 1, so answering replaces the
        // notification instead of adding a second one.
        Notification ringing = posted("call", 1);
        assertEquals("calls_incoming", ringing.getChannelId());
        // the app rings with that channel's ringtone, so its in-call service tells Telecom not to
        assertTrue(app.getPackageManager().queryIntentServices(new Intent(InCallService.SERVICE_INTERFACE).setPackage(
                app.getPackageName()), PackageManager.GET_META_DATA).get(0).serviceInfo.metaData
                .getBoolean(TelecomManager.METADATA_IN_CALL_SERVICE_RINGING));
        assertEquals("Private number", person(ringing));
        // A ringing call opens no screen by itself; CallActivity starts only through the
        // notification's full-screen intent.
        assertNull(shadowOf(app).getNextStartedActivity());
        ringing.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        AppHost.idle(0);
        assertNull(posted("call", 1));

        // Anna rings: the screen the full-screen intent opens replies with a text
        Telecom.incoming("+15550100", 1);
        AppHost.idle(0);
        ringing = posted("call", 1);
        assertEquals("Anna Berg", person(ringing));
        // Builds the screen from the intent saved in the full-screen PendingIntent, as the system
        // would launch it.
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class,
                shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup();
        CallActivity screen = controller.get();
        assertEquals("Incoming call", screen.statusView.getText().toString());
        // The first incoming action replies by text: it opens an smsto URI with the + encoded as
        // %2B and, as the final record shows, rejects call 2.
        tap(screen.incomingActions.getChildAt(0));
        assertEquals("smsto:%2B15550100", shadowOf(app).getNextStartedActivity().getDataString());

        // she rings again: answered by the notification's answer intent, hung up from the ongoing notification
        Telecom.incoming("+15550100", 1);
        AppHost.idle(0);
        // The answer intent is delivered to the open screen as a new intent, not as a fresh
        // activity.
        controller.newIntent(shadowOf(posted("call", 1).extras.getParcelable(Notification.EXTRA_ANSWER_INTENT,
                PendingIntent.class)).getSavedIntent());
        AppHost.idle(0);
        Notification ongoing = posted("call", 1);
        // A single string checks the channel, title, text, the "SIM 1" subtext taken from the
        // call's slot, and that a chronometer is shown.
        assertEquals("calls_ongoing Anna Berg Ongoing call SIM 1 true", ongoing.getChannelId() + " "
                + text(ongoing, EXTRA_TITLE, EXTRA_TEXT, EXTRA_SUB_TEXT) + " " + ongoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        ongoing.actions[0].actionIntent.send();
        AppHost.idle(0);
        assertNull(posted("call", 1));
        assertTrue(CallManager.calls.isEmpty());
        // After the hang-up the screen stays open showing "Call ended".
        assertEquals("Call ended", screen.statusView.getText().toString());

        // a call placed while "Call ended" shows brings the controls back; the screen closes after the next end
        PhoneDialer.dialNumber(-1, app, "+15550100");
        AppHost.idle(0);
        assertTrue(screen.endCallButton.isEnabled() && screen.inCallControls.getAlpha() == 1f);
        tap(screen.endCallButton);
        // 1200 ms is long enough for the delayed close that follows the second end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(screen.isFinishing());
        // Calls are numbered in the order they arrive or are placed: 1 withheld and declined, 2
        // Anna answered by text, 3 answered then hung up, 4 dialled then ended.
        assertEquals(List.of("rejectCall 1 false null", "rejectCall 2 false null", "answerCall 3 0", "disconnectCall 3",
                "disconnectCall 4"), Telecom.requests);
    }

    @Test
    public void theOngoingScreensButtonsDriveTheCalls() throws Exception {
        PhoneDialer.dialNumber(-1, app, "+15550100");
        AppHost.idle(0);
        assertEquals("Anna Berg Calling…", text(posted("call", 1), EXTRA_TITLE, EXTRA_TEXT));
        // Dialling starts CallActivity itself, so the screen is built from that started intent.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Telecom.answerAfter)); // the far end answers

        screen.muteButton.iconFrame.performClick();
        AppHost.idle(0);
        assertTrue(screen.muteButton.active);
        // Speaker toggles the audio route to 8 (speaker) and back to 1 (earpiece), as the record
        // shows.
        screen.speakerButton.iconFrame.performClick();
        AppHost.idle(0);
        assertTrue(screen.speakerButton.active);
        screen.speakerButton.iconFrame.performClick();
        AppHost.idle(0);
        assertFalse(screen.speakerButton.active);

        // While held the button reads "Resume"; the second click unholds call 1.
        screen.holdButton.iconFrame.performClick();
        AppHost.idle(0);
        assertEquals("Resume", screen.holdButton.label.getText().toString());
        screen.holdButton.iconFrame.performClick();
        AppHost.idle(0);
        // Adding a call only opens the system dialer and sends nothing to Telecom.
        screen.addCallButton.iconFrame.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        screen.keypadButton.iconFrame.performClick();
        // The fifth cell of the keypad's first child is the 5 key; touch down starts its DTMF tone
        // on call 1 and touch up stops it.
        View five = ((ViewGroup) screen.dialpadContainer.getChildAt(0)).getChildAt(4);
        long now = SystemClock.uptimeMillis();
        five.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        five.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("5", screen.digitsView.getText().toString());
        screen.hideButton.performClick();
        assertEquals(View.GONE, screen.dialpadContainer.getVisibility());

        // a call on the other SIM, answered on the screen, puts Anna on hold; the two calls swap
        Telecom.incoming("+15550199", 2);
        AppHost.idle(0);
        // Unlike the reply action at index 0, the action at index 2 answers, giving "answerCall 2
        // 0".
        tap(screen.incomingActions.getChildAt(2));
        assertEquals("Anna Berg is on hold", screen.heldBannerView.getText().toString());
        assertEquals("Swap", screen.swapButton.label.getText().toString());
        screen.swapButton.iconFrame.performClick();
        AppHost.idle(0);
        // This caller is no contact, so the banner shows the formatted number.
        assertEquals(CallerInfo.formatNumber("+15550199") + " is on hold", screen.heldBannerView.getText().toString());
        // a third on Anna's SIM, answered: it can merge with hers; the banner merges them, then all is hung up
        Telecom.incoming("+15550177", 1);
        AppHost.idle(0);
        tap(screen.incomingActions.getChildAt(2));
        // Anna's call and the new one are on the same SIM, so the button offers Merge instead of
        // Swap.
        assertEquals("Merge", screen.swapButton.label.getText().toString());
        // Tapping the held banner merges the calls ("conference 3 1"); the end button then
        // disconnects the merged call, recorded as call 4.
        screen.heldBannerView.performClick();
        AppHost.idle(0);
        tap(screen.endCallButton);
        assertEquals(List.of("mute true", "setAudioRoute 8 null", "setAudioRoute 1 null", "holdCall 1", "unholdCall 1",
                "playDtmfTone 1 5", "stopDtmfTone 1", "answerCall 2 0", "unholdCall 1", "answerCall 3 0", "conference 3 1",
                "disconnectCall 4"), Telecom.requests);
    }

    @Test
    public void missedCallsAreShownWithTheCallerAndCallBackDials() throws Exception {
        Telecom.incoming("+15550100", 1);
        // Letting the call ring for Telecom.ringFor without an answer turns it into a missed call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Telecom.ringFor));
        AppHost.idle(0);
        Notification one = posted("missed", 2);
        assertEquals("Missed call Anna Berg Call back", text(one, EXTRA_TITLE, EXTRA_TEXT) + " " + one.actions[0].title);
        // Call back dials the number through TelecomManager and clears the missed notification.
        one.actions[0].actionIntent.send();
        AppHost.idle(0);
        assertEquals("tel:%2B15550100", shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall().address.toString());
        assertNull(posted("missed", 2));

        Telecom.incoming(null, 2);
        Telecom.incoming("+15550111", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Telecom.ringFor));
        AppHost.idle(0);
        // The count is 3 even though the first missed call's notification was cleared by calling
        // back.
        assertEquals("3 missed calls", text(posted("missed", 2), EXTRA_TITLE));
        // The system's request to cancel missed-call notifications also removes the app's own
        // missed notification.
        app.getSystemService(TelecomManager.class).cancelMissedCallsNotification();
        AppHost.idle(0);
        assertNull(posted("missed", 2));
    }
}
