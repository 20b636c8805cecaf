package cloud.ixvoro.mobile.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.Call;
import android.telecom.TelecomManager;

import cloud.ixvoro.mobile.AppHost;

import host.ContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues anna = new ContentValues();
        anna.put(Phone.CONTACT_ID, 7);
        anna.put(Phone.DISPLAY_NAME, "Anna Berg");
        anna.put(Phone.NUMBER, "+1 555-0100");
        app.getContentResolver().insert(Phone.CONTENT_URI, anna);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        CallManager.calls.clear();
        CallManager.listeners.clear();
        CallManager.audioState = null;
    }

    @Test
    public void aRingingCallRingsByNotificationWhoseButtonsDeclineAndHangUp() throws Exception {
        Telecom telecom = new Telecom();
        telecom.add(Telecom.call("1", Call.STATE_RINGING, "+15550100"));

        Notification ringing = shadowOf(notifications).getNotification("call", 1);
        assertEquals("calls_incoming", ringing.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("calls_incoming").getImportance());
        assertEquals("Anna Berg", ringing.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getName());
        assertEquals(CallActivity.class.getName(), shadowOf(ringing.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // a ringing call does not open the call screen by itself
        assertNull(shadowOf(app).getNextStartedActivity());

        ringing.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        AppHost.idle(0);
        assertTrue(telecom.requests.toString(), telecom.asked("rejectCall 1 false null"));

        telecom.update(Telecom.call("1", Call.STATE_ACTIVE, "+15550100").setConnectTimeMillis(System.currentTimeMillis()));
        Notification ongoing = shadowOf(notifications).getNotification("call", 1);
        assertEquals("calls_ongoing", ongoing.getChannelId());
        assertEquals("Anna Berg", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ongoing call", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        ongoing.actions[0].actionIntent.send();
        AppHost.idle(0);
        assertTrue(telecom.asked("disconnectCall 1"));

        telecom.update(Telecom.call("1", Call.STATE_DISCONNECTED, "+15550100"));
        assertNull(shadowOf(notifications).getNotification("call", 1));
        assertTrue(CallManager.calls.isEmpty());
    }

    @Test
    public void aDialingCallOpensTheCallScreenAndAWithheldOneIsPrivate() throws Exception {
        Telecom telecom = new Telecom();
        telecom.add(Telecom.call("1", Call.STATE_DIALING, "").setHandlePresentation(TelecomManager.PRESENTATION_RESTRICTED));

        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification dialing = shadowOf(notifications).getNotification("call", 1);
        assertEquals("Private number", dialing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Calling…", dialing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void telecomsMissedCallsBroadcastShowsTheCallerAndCallBackDials() throws Exception {
        missed(1, "+15550100");
        Notification one = shadowOf(notifications).getNotification("missed", 2);
        assertEquals("Missed call", one.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Anna Berg", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Call back", one.actions[0].title.toString());

        one.actions[0].actionIntent.send();
        AppHost.idle(0);
        assertEquals(Uri.parse("tel:%2B15550100"), shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall().address);
        assertNull(shadowOf(notifications).getNotification("missed", 2));

        missed(3, null);
        Notification many = shadowOf(notifications).getNotification("missed", 2);
        assertEquals("3 missed calls", many.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(many.actions);
        missed(0, null);
        assertNull(shadowOf(notifications).getNotification("missed", 2));
    }

    private void missed(int count, String number) {
        app.sendBroadcast(new Intent(TelecomManager.ACTION_SHOW_MISSED_CALLS_NOTIFICATION).setPackage(app.getPackageName())
                .putExtra(TelecomManager.EXTRA_NOTIFICATION_COUNT, count)
                .putExtra(TelecomManager.EXTRA_NOTIFICATION_PHONE_NUMBER, number));
        AppHost.idle(0);
    }
}
