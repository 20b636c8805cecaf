/*
 * Robolectric tests drive the IxvoroPhone plugin through MainActivity's Capacitor bridge, the way
 * the page calls it. Direct calls go through AppHost.call and come back as either the answer's
 * data or its {message, code} error. Calls whose answer comes later are posted as raw bridge
 * messages and read back later by callback id with AppHost.answer. Each test starts the activity
 * with a chosen set of granted permissions. Between calls it changes the dialer role, permissions
 * and the call-log and contact providers, then checks how status, lists, notifications and error
 * codes follow.
 */
package cloud.ixvoro.mobile.phone;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.app.role.RoleManager.ROLE_DIALER;
import static android.provider.CallLog.Calls.CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cloud.ixvoro.mobile.AppHost;
import cloud.ixvoro.mobile.MainActivity;

import com.getcapacitor.MessageHandler;

import host.Telecom;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelecomManager;

/** IxvoroPhone through MainActivity's bridge, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class PhonePluginTest {

    // The RoleManager shadow is switched between calls so that the plugin sees the dialer role as
    // absent, available or held.
    private final Application app = RuntimeEnvironment.getApplication();
    private final RoleManager roles = app.getSystemService(RoleManager.class);
    // Set by start, or by AppHost.start directly, and every bridge helper reads it, so one of
    // these must run before any call.
    private ActivityController<MainActivity> controller;

    // Permissions are granted before the activity starts, so the plugin sees them from its very
    // first call.
    private void start(String... granted) {
        shadowOf(app).grantPermissions(granted);
        controller = AppHost.start();
    }

    /** The answer's data, or its error ({message, code}). */
    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = AppHost.call(controller.get(), "IxvoroPhone", method, new JSONObject(options));
        // A failed call returns its error object instead of throwing, so a test reads "code" or
        // "message" from the same return value it would read data from.
        return answer.getBoolean("success") ? answer.optJSONObject("data") : answer.getJSONObject("error");
    }

    private String list(String method, String options) throws Exception {
        // Reads the array stored under the method's own name, for example "calls" for calls, and
        // swaps double quotes for single ones so expected JSON can be written inline in Java
        // strings.
        return call(method, options).getJSONArray(method).toString().replace('"', '\'');
    }

    /** Posts a call whose answer comes later (addListener, becomeDefault). */
    private void post(String callbackId, String method, String options) throws Exception {
        ((MessageHandler) shadowOf(controller.get().bridge.getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId",
                        "IxvoroPhone").put("methodName", method).put("options", new JSONObject(options)).toString());
        // Gives the bridge 20 rounds of 25 ms idling, so that an answer needing main-looper work
        // can arrive under callbackId before AppHost.answer looks for it.
        for (int i = 0; i < 20; i++) AppHost.idle(25);
    }

    /** Adds a row to a stand-in provider: column, value, column, value, ... */
    static void insert(Uri uri, Object... row) {
        ContentValues values = new ContentValues();
        // The row is read as key and value pairs, so it must have an even length; every value is
        // stored as a string, so type 3 arrives as "3".
        for (int i = 0; i < row.length; i += 2) values.put((String) row[i], String.valueOf(row[i + 1]));
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    static void contact(int id, String name, String number, int type) {
        // data1 holds the number and data2 the phone type. Rows that repeat a contact_id make one
        // person with several numbers, and in the results type 2 is labelled Mobile and type 1
        // Home.
        insert(Phone.CONTENT_URI, "contact_id", id, "display_name", name, "data1", number, "data2", type);
    }

    @Test
    public void theDialerRoleAndOnePromptGiveAccessAndCallLogChangesAreAnnounced() throws Exception {
        // Nothing is granted and, below, the dialer role is made unavailable, so every status flag
        // is false and missed reads 0 even though a missed row exists.
        start();
        shadowOf(roles).removeAvailableRole(ROLE_DIALER);
        // One row of type 3 is in the call log; it is counted as missed: 1 only once the role and
        // permissions let the plugin read the log.
        insert(CONTENT_URI, "number", "+15550100", "type", 3, "date", 1);
        assertEquals("{'isDefault':false,'roleAvailable':false,'canCall':false,'callLog':false,'contacts':false,"
                + "'simAccess':false,'notifications':false,'missed':0}", call("status", "{}").toString().replace('"', '\''));
        // Without the role held, requestAccess refuses with NOT_DEFAULT, and becomeDefault answers
        // UNAVAILABLE because the role cannot be requested at all.
        assertEquals("NOT_DEFAULT", call("requestAccess", "{}").getString("code"));
        assertEquals("UNAVAILABLE", call("becomeDefault", "{}").getString("code"));

        shadowOf(roles).addAvailableRole(ROLE_DIALER);
        ShadowActivity screen = shadowOf(controller.get());
        post("refused", "becomeDefault", "{}");
        // Cancelling the role request answers the 'refused' callback with isDefault false.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, MainActivity.RESULT_CANCELED, null);
        // Posted after the refusal, so the role request it opens is the next started activity read
        // below.
        post("role", "becomeDefault", "{}");
        assertEquals(false, AppHost.answer("refused").getJSONObject("data").getBoolean("isDefault"));
        Intent request = screen.getNextStartedActivityForResult().intent;
        assertEquals(ROLE_DIALER, request.getStringExtra(Intent.EXTRA_ROLE_NAME));
        // The role is marked held before the OK result comes back, so the plugin finds itself
        // default and goes on to ask for its permissions.
        shadowOf(roles).addHeldRole(ROLE_DIALER);
        screen.receiveResult(request, MainActivity.RESULT_OK, null);
        AppHost.idle(100);
        String[] asked = screen.getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // Every permission the plugin asked for is granted and reported with all results 0, which
        // is PERMISSION_GRANTED, so the pending 'role' call can finish.
        controller.get().onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        // Polls up to 20 rounds of 25 ms and stops as soon as the answer is there.
        for (int i = 0; i < 20 && AppHost.answer("role") == null; i++) AppHost.idle(25);
        // All seven flags are now true, and missed counts the single type-3 row.
        assertEquals("{'isDefault':true,'roleAvailable':true,'canCall':true,'callLog':true,'contacts':true,'simAccess':true,"
                + "'notifications':true,'missed':1}", AppHost.answer("role").getJSONObject("data").toString().replace('"', '\''));

        // With a 'changed' listener registered, a new call-log row followed by 500 ms of
        // main-looper time must produce an event.
        post("changed", "addListener", "{eventName:'changed'}");
        insert(CONTENT_URI, "number", "+15550100", "type", 1, "date", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(AppHost.answer("changed"));
    }

    @Test
    public void theCallLogIsListedDeletedAndMarkedSeenAndContactsAreOnePerPerson() throws Exception {
        // READ_CALL_LOG alone still gives PERMISSION for calls; the dialer role is added next.
        start(READ_CALL_LOG);
        assertEquals("PERMISSION", call("calls", "{}").getString("code"));
        shadowOf(roles).addHeldRole(ROLE_DIALER);
        // Anna (id 2) has three rows, two of them spellings of one number; the list below keeps
        // only the first spelling and also keeps 0700.
        contact(2, "Anna", "+1 555-0111", 2);
        contact(1, "Cleo", "+15550100", 2);
        contact(2, "Anna", "+15550111", 1);
        contact(2, "Anna", "0700", 1);
        // Without READ_CONTACTS the contact list is empty rather than an error.
        assertEquals("[]", list("contacts", "{}"));
        shadowOf(app).grantPermissions(READ_CONTACTS);
        // The stored name 'Old' comes back as Anna, because the number matches her +15550111.
        insert(CONTENT_URI, "number", "+15550111", "type", 1, "date", 3, "name", "Old");
        // In the result this row's number is empty while its cached name stays, and features 1
        // shows as video true.
        insert(CONTENT_URI, "number", "+15550122", "type", 3, "date", 2, "presentation", 2, "features", 1, "name", "Cached");
        // This row has no type and the oldest date; limit:2 leaves it out because calls come
        // newest first (date 3, then 2).
        insert(CONTENT_URI, "number", "+15550133", "date", 1);
        // Posts the missed-call notification that is read back below under tag 'missed' with id 2.
        PhoneHelper.notifyMissedCalls(1, app, "+15550122");

        // Ids are strings, and sub is -1 for rows without a subscription.
        assertEquals("[{'id':'1','number':'+15550111','name':'Anna','date':3,'duration':0,'type':'incoming','sub':-1,"
                + "'isNew':true,'video':false},{'id':'2','number':'','name':'Cached','date':2,'duration':0,"
                + "'type':'missed','sub':-1,'isNew':true,'video':true}]", list("calls", "{limit:2}"));
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        assertNotNull(notifications.getNotification("missed", 2));
        // markCallsSeen brings the missed count to 0 and also removes the missed notification.
        call("markCallsSeen", "{}");
        assertEquals(0, call("status", "{}").getInt("missed"));
        assertNull(notifications.getNotification("missed", 2));
        // Only '1' and the number 3 name existing rows, so deleted is 2; '2x' and the empty id
        // remove nothing, and a numeric id counts like a string one.
        assertEquals(2, call("deleteCalls", "{ids:['1', '2x', 3, '']}").getInt("deleted"));

        // One entry per contact_id, ordered by name (Anna before Cleo).
        assertEquals("[{'id':'2','name':'Anna','starred':false,'phones':[{'number':'+1 555-0111','label':'Mobile'},"
                + "{'number':'0700','label':'Home'}]},{'id':'1','name':'Cleo','starred':false,'phones':[{'number':"
                + "'+15550100','label':'Mobile'}]}]", list("contacts", "{}"));
        // Dora also contains an 'o', so with Cleo ahead of her in name order, limit 1 returns Cleo
        // alone.
        contact(3, "Dora", "0800", 1);
        assertEquals("[{'id':'1','name':'Cleo','starred':false,'phones':[{'number':'+15550100','label':'Mobile'}]}]",
                list("contacts", "{query:'o', limit:1}"));
    }

    @Test
    public void simsAreListedBySlotRenamedAndAnnounced() throws Exception {
        // With READ_PHONE_STATE the two SIMs are listed in slot order with their color, carrier
        // and number, and custom is null while no name is set.
        start(READ_PHONE_STATE);
        assertEquals("[{'id':1,'slot':0,'color':'#1FBF5A','carrier':'North Mobile','number':'+15550100001','name':'SIM 1',"
                + "'custom':null},{'id':2,'slot':1,'color':'#8E24AA','carrier':'South Telecom','number':'+15550100002',"
                + "'name':'SIM 2','custom':null}]", list("sims", "{}"));

        // renameSim without an id fails with a plain message.
        assertEquals("id is required", call("renameSim", "{name:'Work'}").getString("message"));
        post("sims", "addListener", "{eventName:'sims'}");
        // The name is trimmed and cut to 24 characters, leaving 'Work phone with a long n' as both
        // name and custom, and the 'sims' listener fires.
        call("renameSim", "{id:2, name:'  Work phone with a long name '}");
        assertNotNull(AppHost.answer("sims"));
        assertTrue(list("sims", "{}").endsWith("'name':'Work phone with a long n','custom':'Work phone with a long n'}]"));
        // A blank name clears the custom name, and the default 'SIM 2' returns.
        call("renameSim", "{id:2, name:' '}");
        assertTrue(list("sims", "{}").endsWith("'name':'SIM 2','custom':null}]"));

        // a SIM taken out
        AppHost.scripts.clear();
        // AppHost.scripts was emptied just before, so the 'sims' answer found below comes from
        // removing every active subscription.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of());
        AppHost.idle(0);
        assertNotNull(AppHost.answer("sims"));
    }

    @Test
    public void aDialOrCallLogLaunchIsAnnouncedAndHandedOutOnce() throws Exception {
        // the dialer role's filters: a tel: link lands on the Dialer alias of MainActivity
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+1%20555"));
        // Resolves the tel: view through the manifest to find the alias that handles it; its
        // targetActivity must be MainActivity.
        ActivityInfo dialer = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), dialer.targetActivity);
        controller = AppHost.start(view.setClassName(app, dialer.name));
        // The %20 in the link is decoded to a space, and takeLaunch hands the launch over only
        // once, so the second call is empty.
        assertEquals("{\"dial\":\"+1 555\"}", call("takeLaunch", "{}").toString());
        assertEquals("{}", call("takeLaunch", "{}").toString());
        post("open", "addListener", "{eventName:'open'}");
        // A SHOW_CALLS intent on the running activity both fires 'open' and becomes the next
        // takeLaunch result.
        controller.newIntent(new Intent("cloud.ixvoro.mobile.phone.SHOW_CALLS"));
        AppHost.idle(0);
        assertEquals("{\"calls\":true}", AppHost.answer("open").getJSONObject("data").toString());
        assertEquals("{\"calls\":true}", call("takeLaunch", "{}").toString());
    }

    @Test
    public void placeCallDialsNumbersOnTheChosenSimAndHandsOnCodes() throws Exception {
        start(READ_PHONE_STATE, READ_CALL_LOG);
        // Without CALL_PHONE, placeCall fails with PERMISSION and nothing is dialed.
        assertEquals("PERMISSION", call("placeCall", "{number:'+15550100'}").getString("code"));
        shadowOf(app).grantPermissions(CALL_PHONE);
        // With permission granted, a blank number is rejected with a message.
        assertEquals("number is required", call("placeCall", "{number:' '}").getString("message"));
        ShadowTelecomManager placed = shadowOf(app.getSystemService(TelecomManager.class));

        // as the default dialer: the call shows in its in-call service, and is in the call log once the far end hung up
        shadowOf(roles).addHeldRole(ROLE_DIALER);
        // sim:2 picks the second phone account (index 1 of Telecom.sims), and the + is escaped as
        // %2B in the tel: URI.
        call("placeCall", "{number:'+15550100', sim:2}");
        assertEquals("tel:%2B15550100", placed.getLastOutgoingCall().address.toString());
        assertEquals(Telecom.sims.get(1), placed.getLastOutgoingCall().extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        AppHost.idle(0);
        // A notification with tag 'call' and id 1 on channel calls_ongoing marks the in-call
        // service as showing the call.
        assertEquals("calls_ongoing", shadowOf(app.getSystemService(NotificationManager.class)).getNotification("call", 1).getChannelId());
        // Idling for answerAfter plus talkFor lets the far end answer and hang up; the log row
        // then shows duration 10, type outgoing and sub 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Telecom.answerAfter + Telecom.talkFor));
        assertTrue(list("calls", "{}").matches("\\[\\{'id':'1','number':'\\+15550100','name':null,'date':\\d+,'duration':10,"
                + "'type':'outgoing','sub':2,'isNew':true,'video':false}]"));
        shadowOf(roles).removeHeldRole(ROLE_DIALER); // the calls below go to another dialer's screen
        // A *#*#…#*#* number is sent as a dialer special code carrying only the digits inside it,
        // and no call is placed.
        call("placeCall", "{number:'*#*#4636#*#*'}");
        assertEquals(List.of("4636"), shadowOf(app.getSystemService(TelephonyManager.class)).getSentDialerSpecialCodes());
        // Without the role, a USSD code is placed as a call with # escaped as %23.
        call("placeCall", "{number:'*100#'}");
        assertEquals("tel:*100%23", placed.getLastOutgoingCall().address.toString());
        // Once the telecom manager handles MMI codes, *101# is not placed as a call, so only the
        // voicemail call adds to the count of three.
        placed.setHandleMmiValue(true);
        call("placeCall", "{number:'voicemail:'}");
        call("placeCall", "{number:'*101#'}");
        assertEquals(3, placed.getAllOutgoingCalls().size());
        assertEquals("voicemail", placed.getLastOutgoingCall().address.getScheme());
    }
}
