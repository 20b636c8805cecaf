/*
 * Runs the IxvoroSms plugin end to end: threads and messages read from the telephony providers,
 * texts sent through SmsManager with their sent and delivery reports, incoming texts handed over
 * by host.Carrier, notifications with read and reply actions, role and permission requests,
 * blocking and auto-replies. sms() makes a call and returns its answer, while post() sends a
 * bridge message whose answer comes later under its callbackId and is read with AppHost.answer.
 * settle() and until() advance the main looper and SmsStatusReceiver.executor so broadcasts and
 * background steps finish before the asserts. Unless notDefault() takes the role away, the plugin
 * reads and sends without asking for anything first.
 */
package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.SmsManager;

import cloud.ixvoro.mobile.sms.SmsRespondService;
import cloud.ixvoro.mobile.sms.SmsStatusReceiver;

import com.getcapacitor.MessageHandler;

import host.Carrier;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

/** IxvoroSms through MainActivity's bridge, with the stand-in telephony providers and carrier. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class SmsTest {

    // The number in E.164 form; tests also pass formatted forms such as +1 (555) 010-2000, which
    // the plugin matches to this one.
    static final String ANA = "+15550102000";
    final Application app = RuntimeEnvironment.getApplication();
    // Replaced by the smsto: launch test, which starts its own activity.
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        controller = AppHost.start();
        activity = controller.get();
    }

    // Options come as alternating name and value, so sms("messages", "threadId", t, "limit", 1)
    // sends {"threadId":t,"limit":1}. An odd count throws ArrayIndexOutOfBoundsException, and a
    // name that is not a String throws ClassCastException.
    JSONObject sms(String method, Object... options) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1]);
        return AppHost.call(activity, "IxvoroSms", method, o);
    }

    // Asserts success and returns data, or an empty object when the answer has none, as for
    // markRead.
    static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    // Asserts failure and returns code:message; a missing code leaves a leading colon, as in
    // ":Nothing to send".
    static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        JSONObject error = answer.getJSONObject("error");
        return error.optString("code", "") + ":" + error.getString("message");
    }

    /** Posts a call as the page does without waiting for its answer, which will carry the id. */
    void post(String id, String method, JSONObject options) throws Exception {
        // The same envelope the page's bridge posts; the reply is kept under callbackId for
        // AppHost.answer.
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "IxvoroSms")
                .put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(activity.bridge.getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        // Gives the bridge 10 ms to dispatch the message.
        AppHost.idle(10);
    }

    /** Asks to hear an event as the page's addListener does. */
    void listen(String event) throws Exception {
        // The event name doubles as the callback id, so AppHost.answer(event) reads what that
        // listener was last sent.
        post(event, "addListener", new JSONObject().put("eventName", event));
    }

    /** Lets the system deliver what is due and the SMS executor finish what it was given. */
    static void settle() throws Exception {
        // Three rounds, since a broadcast can queue executor work that posts to the main thread
        // again, and so on.
        for (int i = 0; i < 3; i++) {
            AppHost.idle(10);
            SmsStatusReceiver.executor.submit(() -> { }).get();
        }
    }

    /** Another app is the default SMS app (the shadow forgets an available role that nobody holds). */
    RoleManager notDefault() {
        // The shadow drops the role when nobody holds it, so it is added back as available,
        // leaving it held by no app.
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).removeHeldRole(RoleManager.ROLE_SMS);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        return roles;
    }

    /** What the carrier was given on SIM 1 (incoming texts come on it) or on the default SIM. */
    static ShadowSmsManager carrier(boolean sim1) {
        // Incoming texts in these tests come on subscription 1, so replies to them go out through
        // its SmsManager; sends from the page go through the default one.
        return shadowOf(sim1 ? SmsManager.getSmsManagerForSubscriptionId(1) : SmsManager.getDefault());
    }

    long threadOf(String number) {
        // Creates the thread if the number has none yet.
        return Telephony.Threads.getOrCreateThreadId(app, number);
    }

    // Polls with a 10 s deadline; each round idles the bridge and moves the main looper clock 100
    // ms so delayed tasks also fire.
    static void until(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            AppHost.idle(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    Uri insert(String uri, Object... values) {
        ContentValues row = new ContentValues();
        // Every value is stored as its String.valueOf text.
        for (int i = 0; i < values.length; i += 2) row.put((String) values[i], String.valueOf(values[i + 1]));
        return app.getContentResolver().insert(Uri.parse(uri), row);
    }

    String column(Uri row, String column) {
        try (Cursor c = app.getContentResolver().query(row, new String[] {column}, null, null, null)) {
            // Null when the row is gone.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    Notification notification(String tag, long thread) {
        // Notifications are posted under a tag and the thread id as the int notification id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, (int) thread);
    }

    @Test
    public void listsThreadsAndPagesThroughMessagesThenMarksThemRead() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // A contact saved under a formatted number, matched to ANA for the name.
        insert(Phone.CONTENT_URI.toString(), Phone.DISPLAY_NAME, "Ana", Phone.NUMBER, "+1 555-010-2000");
        // Two unread texts one second apart in the same thread; the thread id is read back from
        // the first row.
        Uri first = insert("content://sms/inbox", "address", ANA, "body", "first", "date", 1700000000000L);
        insert("content://sms/inbox", "address", ANA, "body", "second", "date", 1700000001000L);
        String thread = column(first, "thread_id");

        JSONObject t = data(sms("threads")).getJSONArray("threads").getJSONObject(0);
        assertEquals(thread, t.getString("id"));
        assertEquals(ANA, t.getJSONArray("addresses").getString(0));
        assertEquals("Ana", t.getJSONArray("names").getString(0));
        assertEquals("second", t.getString("snippet"));
        assertEquals(1700000001000L, t.getLong("date"));
        assertEquals(2, t.getInt("unread"));
        // A differently formatted number resolves to the same thread.
        assertEquals(thread, data(sms("thread", "to", new JSONArray().put("+1 (555) 010-2000"))).getString("threadId"));

        // the newest page, then the page before it: "before" is a whole number of ms as the page sends it
        JSONObject page = data(sms("messages", "threadId", thread, "limit", 1));
        assertTrue(page.getBoolean("more"));
        JSONObject newest = page.getJSONArray("messages").getJSONObject(0);
        assertEquals("second", newest.getString("body"));
        assertEquals("received", newest.getString("status"));
        assertEquals("Ana", newest.getString("name"));
        page = data(sms("messages", "threadId", thread, "before", newest.getLong("date")));
        assertFalse(page.getBoolean("more"));
        assertEquals("first", page.getJSONArray("messages").getJSONObject(0).getString("body"));
        // The error has no code, so substring(1) drops the leading colon.
        assertEquals("threadId is required", error(sms("messages")).substring(1));

        data(sms("markRead", "threadId", thread));
        assertEquals(0, data(sms("threads")).getJSONArray("threads").getJSONObject(0).getInt("unread"));
        // markRead also sets seen on the rows, read back as "1".
        assertEquals("1", column(first, "seen"));
    }

    @Test
    public void sendsATextThatTheReportsMarkDeliveredAndTellsThePage() throws Exception {
        listen("changed");
        String thread = data(sms("send", "to", new JSONArray().put(ANA), "body", "hello")).getString("threadId");

        // A sent text is own and reaches delivered once the carrier's reports arrive.
        until(() -> {
            JSONObject m = data(sms("messages", "threadId", thread)).getJSONArray("messages").getJSONObject(0);
            return m.getString("status").equals("delivered") && m.getBoolean("own");
        });
        // An extra 500 ms of main-looper time lets the changed event reach the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(AppHost.answer("changed"));
        assertEquals("hello", data(sms("threads")).getJSONArray("threads").getJSONObject(0).getString("snippet"));
    }

    @Test
    public void refusesToSendNothingOrAsAnotherApp() throws Exception {
        // A blank body fails before the role check.
        assertEquals(":Nothing to send", error(sms("send", "to", new JSONArray().put(ANA), "body", " ")));
        // Without the role, sending and requestAccess answer NOT_DEFAULT, reading answers
        // PERMISSION, and status reports isDefault false.
        notDefault();
        assertEquals("NOT_DEFAULT:Not the phone's SMS app",
                error(sms("send", "to", new JSONArray().put(ANA), "body", "hi")));
        assertEquals("NOT_DEFAULT:Not the phone's SMS app", error(sms("requestAccess")));
        assertEquals("PERMISSION:SMS permission missing", error(sms("threads")));
        assertFalse(data(sms("status")).getBoolean("isDefault"));
    }

    @Test
    public void becomesTheDefaultSmsAppWhenTheUserAgreesThenAsksForTheOtherPermissions() throws Exception {
        RoleManager roles = notDefault();
        // becomeDefault is posted and not awaited, since its answer comes only after the role and
        // permission steps.
        post("role", "becomeDefault", new JSONObject());
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, asked.intent.getAction());
        // The test grants the role, then returns RESULT_OK for the role request.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest permissions = shadowOf(activity).getLastRequestedPermission();
        // All requested permissions are granted; the int array of zeros is PERMISSION_GRANTED for
        // each.
        shadowOf(app).grantPermissions(permissions.requestedPermissions);
        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
                new int[permissions.requestedPermissions.length]);
        until(() -> AppHost.answer("role") != null);

        // The delayed answer is the status: default app, able to read, and with contacts.
        JSONObject status = data(AppHost.answer("role"));
        assertTrue(status.getBoolean("isDefault") && status.getBoolean("canRead") && status.getBoolean("contacts"));
        assertTrue(data(sms("requestAccess")).getBoolean("notifications"));
        // With the SMS role not available at all, becomeDefault answers UNAVAILABLE.
        shadowOf(notDefault()).removeAvailableRole(RoleManager.ROLE_SMS);
        assertEquals("UNAVAILABLE:This device has no SMS app role", error(sms("becomeDefault")));
    }

    @Test
    public void anSmsUriOrANotificationOpensTheAppAtItsThread() throws Exception {
        // a cold start by an smsto: link, whose recipients and text the page takes once it has loaded
        controller = AppHost.start(new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + ANA + ";+15550103000?body=hi")));
        activity = controller.get();
        JSONObject launch = data(sms("takeLaunch"));
        assertEquals("[\"" + ANA + "\",\"+15550103000\"]", launch.getJSONArray("to").toString());
        assertEquals("hi", launch.getString("body"));
        // takeLaunch hands the launch over once; the second call gets an empty object.
        assertEquals(0, data(sms("takeLaunch")).length());

        listen("open");
        Carrier.deliver(app, ANA, "are you there?", 1);
        settle();
        long thread = threadOf(ANA);
        // Replays the intent inside the incoming text's notification as a new intent to the
        // running activity.
        controller.newIntent(shadowOf(notification("sms", thread).contentIntent).getSavedIntent());
        settle();
        // The page hears an open event with the thread id, and takeLaunch returns the same object.
        JSONObject open = data(AppHost.answer("open"));
        assertEquals(String.valueOf(thread), open.getString("threadId"));
        assertEquals(open.toString(), data(sms("takeLaunch")).toString());
    }

    @Test
    public void anIncomingTextIsStoredAndNotifiedAndItsNotificationMarksReadAndReplies() throws Exception {
        Carrier.deliver(app, ANA, "are you there?", 1);
        settle();
        long thread = threadOf(ANA);
        JSONObject in = data(sms("messages", "threadId", String.valueOf(thread))).getJSONArray("messages")
                .getJSONObject(0);
        assertEquals("are you there?", in.getString("body"));
        // The text keeps the subscription it came on (1) and is stored unread.
        assertEquals(1, in.getInt("sim"));
        assertFalse(in.getBoolean("read"));
        Notification shown = notification("sms", thread);
        assertEquals(ANA, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("are you there?", shown.extras.getString(Notification.EXTRA_TEXT));

        // actions[1] takes a typed reply; actions[0] marks the thread read, as used further down.
        Notification.Action reply = shown.actions[1];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("reply", "yes");
        // The reply text is put under the remote-input key "reply", as the notification's input
        // expects.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(app, 0, typed);
        settle();
        // The reply goes to the sender through SIM 1, the one the text came on.
        assertEquals(ANA, carrier(true).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("[yes]", carrier(true).getLastSentMultipartTextMessageParams().getParts().toString());
        // Replying removes the notification and marks the thread read.
        assertNull(notification("sms", thread));
        assertEquals(0, data(sms("threads")).getJSONArray("threads").getJSONObject(0).getInt("unread"));

        Carrier.deliver(app, ANA, "thanks", 1);
        settle();
        notification("sms", thread).actions[0].actionIntent.send();
        settle();
        assertNull(notification("sms", thread));
        assertEquals(0, data(sms("threads")).getJSONArray("threads").getJSONObject(0).getInt("unread"));
    }

    @Test
    public void aReplyThatCannotBeSentIsNotifiedWithItsDraft() throws Exception {
        Bundle results = new Bundle();
        results.putCharSequence("reply", "late");
        // A reply for thread 99, which has no texts here and so nobody to send to.
        Intent reply = new Intent("cloud.ixvoro.mobile.sms.REPLY", null, app, SmsStatusReceiver.class)
                .putExtra("ixvoro.sms.thread", 99L);
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("reply").build()}, reply, results);
        app.sendBroadcast(reply);
        settle();
        Notification failed = notification("sms", 99);
        // The failure notification has the error category, and its content intent carries the
        // typed text under ixvoro.sms.body so nothing is lost.
        assertEquals(app.getString(com.ixvoro.messages.R.string.sms_reply_failed), failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_ERROR, failed.category);
        assertEquals("late", shadowOf(failed.contentIntent).getSavedIntent().getStringExtra("ixvoro.sms.body"));
    }

    @Test
    public void aLongTextWithAFailedPartStaysFailedAndOneSentWholeIsDeliveredWhenEveryPartIs() throws Exception {
        // Carrier.reports is turned off, and the test sends each part's report intents itself.
        Carrier.reports = false;
        // 200 characters are more than one SMS holds, so SmsManager splits them into two parts.
        String text = "x".repeat(200);
        String thread = data(sms("send", "to", new JSONArray().put(ANA), "body", text)).getString("threadId");
        ShadowSmsManager.TextMultipartParams sent = carrier(false).getLastSentMultipartTextMessageParams();
        assertEquals(2, sent.getParts().size());
        // the first part fails, then the last is sent
        sent.getSentIntents().get(0)
                .send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, new Intent().putExtra("errorCode", 42));
        sent.getSentIntents().get(1).send(app, Activity.RESULT_OK, null);
        settle();
        JSONObject failed = data(sms("messages", "threadId", thread)).getJSONArray("messages").getJSONObject(0);
        assertEquals("failed", failed.getString("status"));
        assertEquals("42", column(Uri.parse("content://sms/" + failed.getString("id").substring(1)), "error_code"));

        data(sms("send", "to", new JSONArray().put(ANA), "body", text));
        sent = carrier(false).getLastSentMultipartTextMessageParams();
        // A status report PDU with status 0 for the delivery broadcasts, in the 3gpp format.
        Intent received = new Intent().putExtra("pdu", Carrier.statusReport(ANA, 0)).putExtra("format", "3gpp");
        for (PendingIntent part : sent.getSentIntents()) part.send(app, Activity.RESULT_OK, null);
        // With both parts sent, the message is sent after the first part's delivery report and
        // delivered only after the second.
        for (int part = 0; part < 2; part++) {
            sent.getDeliveryIntents().get(part).send(app, Activity.RESULT_OK, received);
            settle();
            assertEquals(part == 0 ? "sent" : "delivered", data(sms("messages", "threadId", thread))
                    .getJSONArray("messages").getJSONObject(0).getString("status"));
        }
    }

    @Test
    public void answersRespondViaMessageWithoutTheApp() throws Exception {
        // Respond-via-message with text sends it through the default SmsManager and stops with its
        // start id, 7.
        ServiceController<SmsRespondService> service = Robolectric.buildService(SmsRespondService.class,
                new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:" + ANA))
                        .putExtra(Intent.EXTRA_TEXT, "Can't talk now")).create().startCommand(0, 7);
        settle();
        assertEquals(ANA, carrier(false).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(7, shadowOf(service.get()).getStopSelfId());

        // Without text nothing is sent, and the service still stops with start id 8.
        service.withIntent(new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:" + ANA)))
                .startCommand(0, 8);
        assertEquals(8, shadowOf(service.get()).getStopSelfId());
    }

    @Test
    public void blocksNumbersAndDropsTheirTexts() throws Exception {
        assertTrue(data(sms("canBlock")).getBoolean("available"));
        // A formatted number is blocked in its E.164 form, and texts from it are dropped without
        // creating a thread.
        data(sms("block", "number", "+1 (555) 010-2000"));
        assertEquals("[\"" + ANA + "\"]", data(sms("blocked")).getJSONArray("numbers").toString());
        Carrier.deliver(app, ANA, "spam", 1);
        settle();
        assertEquals(0, data(sms("threads")).getJSONArray("threads").length());
        data(sms("unblock", "number", ANA));
        assertEquals(0, data(sms("blocked")).getJSONArray("numbers").length());
        // A blank number is refused with BAD_REQUEST.
        assertEquals("BAD_REQUEST:number is required", error(sms("block", "number", " ")));
    }

    @Test
    public void autoRepliesAndLogsTheReplyButNotifiesNothingWhileThePageShowsTheThread() throws Exception {
        // Turning the auto-reply on without a message is refused.
        assertEquals("BAD_REQUEST:message is required", error(sms("setAutoReply", "enabled", true)));
        data(sms("setAutoReply", "enabled", true, "message", "Driving"));
        // The page marks ANA's thread as shown, so the incoming text posts no sms notification.
        data(sms("setActive", "threadId", String.valueOf(threadOf(ANA))));
        Carrier.deliver(app, ANA, "where are you?", 1);
        settle();
        // The auto-reply goes out on SIM 1 and is announced under the sms_auto tag.
        assertEquals("[Driving]", carrier(true).getLastSentMultipartTextMessageParams().getParts().toString());
        assertNull(notification("sms", threadOf(ANA)));
        assertNotNull(notification("sms_auto", threadOf(ANA)));
        // since filters the reply log by time: 0 lists the one reply, and a time after it lists
        // none.
        JSONArray replies = data(sms("autoReplies", "since", 0)).getJSONArray("replies");
        assertEquals(1, replies.length());
        assertEquals(ANA, replies.getJSONObject(0).getString("to"));
        assertEquals(0, data(sms("autoReplies", "since", System.currentTimeMillis() + 1)).getJSONArray("replies")
                .length());
    }
}
