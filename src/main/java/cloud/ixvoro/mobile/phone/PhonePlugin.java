/*
 * Connects the web layer to Android telephony as the Capacitor plugin IxvoroPhone. It reports role
 * and permission status, asks for the default dialer role and then the runtime permissions, reads
 * and edits the call log, lists contacts and SIMs, stores SIM nicknames and places calls. Every
 * plugin method first checks PluginGuard.allows, and many then pass provider work to one static
 * single-thread executor that resolves the call. Becoming the default dialer runs through roleDone
 * into askPermissions and permissionsDone, which registers the call-log observer and SIM listener
 * and answers with the status object. Launch intents are parsed by launchOf into a pending launch
 * that takeLaunch hands out once.
 */
package cloud.ixvoro.mobile.phone;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import guard.PluginGuard;
import model.ContactMatch;

// Capacitor plugin for the phone app: the call log, contacts, SIMs, the default dialer role
// and placing calls. Provider reads run on a single background thread.
@CapacitorPlugin(
    name = "IxvoroPhone",
    permissions = {
        @Permission(
            alias = "calls",
            strings = {
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG,
            }
        ),
        @Permission(alias = "contacts", strings = {Manifest.permission.READ_CONTACTS}),
        @Permission(
            alias = "phone",
            strings = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS}
        ),
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
    }
)
public class PhonePlugin extends Plugin {

    // Provider queries run one at a time, off the bridge thread.
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    // Call-log changes can arrive in bursts; they are folded into one `changed` event.
    final Handler main = new Handler(Looper.getMainLooper());
    // Built once in the constructor so the same instance is both posted and removed.
    // removeCallbacks matches by identity, and that is what lets a burst of changes collapse into
    // a single event.
    public final Runnable changed;
    // Stays null until observe registers it. It also stays null if the call-log permission is
    // missing or registration throws SecurityException, so a later observe call tries again.
    private ContentObserver observer;
    // Set only by observe, and only while the phone-state permission is held. It is reset to null
    // if adding it to SubscriptionManager throws.
    private SubscriptionManager.OnSubscriptionsChangedListener simsListener;

    // The last launch request, kept until takeLaunch picks it up.
    private JSObject launch;

    // Compared with a VIEW intent's type in launchOf to decide that the call list should open.
    static final String MIME_CALLS = "vnd.android.cursor.dir/calls";

    // The `changed` payload is empty, so listeners have to query again to see what changed.
    public PhonePlugin() {
        changed = () -> notifyListeners("changed", new JSObject());
    }

    // Collects the aliases not yet granted among calls, contacts and phone, plus notifications on
    // API 33 and later. Whether or not anything is asked, the caller ends up with the status
    // object from permissionsDone, not a per-permission answer.
    private void askPermissions(PluginCall call) {
        List<String> needed = new ArrayList<>();
        for (String alias : new String[] { "calls", "contacts", "phone" }) {
            if (getPermissionState(alias) != PermissionState.GRANTED) needed.add(alias);
        }
        // Notifications need a runtime permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
            needed.add("notifications");
        }
        // When everything is already granted no system dialog appears. permissionsDone still runs
        // so the observers get registered and status is returned.
        if (needed.isEmpty()) {
            permissionsDone(call);
            return;
        }
        // All missing groups are requested together; the answer comes back in permissionsDone.
        requestPermissionForAliases(needed.toArray(new String[0]), call, "permissionsDone");
    }

    // Runs after the permission dialog whatever the user chose. observe registers only what the
    // new grants allow, and the status built on the worker thread reports the outcome.
    @PermissionCallback
    private void permissionsDone(PluginCall call) {
        observe();
        WORK.execute(() -> call.resolve(status()));
    }

    // Receives the result of the role request started in becomeDefault. The ActivityResult is
    // ignored and role ownership is read again through isDefault. Without the role the call
    // resolves with status. With it, permissions are asked next, so one becomeDefault call can
    // show two system dialogs in a row.
    @ActivityCallback
    private void roleDone(PluginCall call, ActivityResult result) {
        // With no call object there is nothing to answer, so the result is dropped.
        if (call == null) return;
        if (!isDefault()) {
            WORK.execute(() -> call.resolve(status()));
            return;
        }
        askPermissions(call);
    }

    // Builds status on the worker thread, because it includes the missed-call count read through
    // PhoneHelper.
    @PluginMethod
    public void status(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;
        WORK.execute(() -> call.resolve(status()));
    }

    // Permissions are requested only once the app already holds the dialer role; otherwise the
    // call is rejected with NOT_DEFAULT. becomeDefault is the method that requests the role first.
    @PluginMethod
    public void requestAccess(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;
        if (!isDefault()) {
            call.reject("Not the phone app", "NOT_DEFAULT");
            return;
        }
        askPermissions(call);
    }

    // Goes straight to permissions when the role is already held. On API 29 and later the request
    // uses RoleManager and rejects with UNAVAILABLE when the device has no dialer role. Older
    // versions send the TelecomManager change-default-dialer intent carrying this package name.
    @PluginMethod
    public void becomeDefault(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;
        if (isDefault()) {
            askPermissions(call);
            return;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager roles = getContext().getSystemService(RoleManager.class);
            if (!roles.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                call.reject("This device has no phone app role", "UNAVAILABLE");
                return;
            }
            intent = roles.createRequestRoleIntent(RoleManager.ROLE_DIALER);
        } else {
            intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(
                TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                getContext().getPackageName()
            );
        }
        // The callback is named by string, so it has to stay equal to the roleDone method name for
        // the result to arrive there.
        startActivityForResult(call, intent, "roleDone");
    }

    // Three clear-downs run in order on the worker thread: call-log rows, the system missed-call
    // notification, then the app's own notification. The first two catch their own exceptions, so
    // a failure in one still lets the rest run and the call resolve.
    @PluginMethod
    public void markCallsSeen(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;
        WORK.execute(
            () -> {
                Context context = getContext();
                try {
                    // Both flags are cleared so the matching rows no longer count as new or as
                    // unread.
                    ContentValues values = new ContentValues();
                    values.put(CallLog.Calls.NEW, 0);
                    values.put(CallLog.Calls.IS_READ, 1);
                    // Only new missed calls are marked as seen.
                    context
                        .getContentResolver()
                        .update(
                            CallLog.Calls.CONTENT_URI,
                            values,
                            CallLog.Calls.NEW + "=1 AND " + CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE,
                            null
                        );
                } catch (Exception ignored) {}
                // cancelMissedCallsNotification can throw SecurityException when the app lacks the
                // needed privilege. It is wrapped separately so the cancel of the app's own
                // notification below still runs.
                try {
                    TelecomManager manager = context.getSystemService(TelecomManager.class);
                    if (manager != null) manager.cancelMissedCallsNotification();
                } catch (Exception ignored) {}
                // Our own missed-call notification goes as well.
                NotificationManagerCompat.from(context).cancel("missed", 2);
                call.resolve();
            }
        );
    }

    // Builds the SIM list from PhoneHelper.getSims on the worker thread. carrier falls back to an
    // empty string, while number and custom become JSON null. The web side can therefore tell an
    // unknown value from a blank one.
    @PluginMethod
    public void sims(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;
        WORK.execute(
            () -> {
                JSObject result = new JSObject();
                Context context = getContext();
                JSONArray sims = new JSArray();
                for (SimInfo sim : PhoneHelper.getSims(context)) {
                    JSObject entry = new JSObject();
                    entry.put("id", sim.subscriptionId);
                    entry.put("slot", sim.slot);
                    // Masking with 0xFFFFFF drops the alpha byte so the colour prints as six hex
                    // digits. For example, 0xFF2196F3 gives #2196F3 and 0xFF00000A gives #00000A.
                    entry.put("color", String.format("#%06X", sim.color & 0xFFFFFF));
                    entry.put("carrier", sim.carrier != null ? sim.carrier : "");
                    entry.put("number", sim.number != null ? sim.number : JSONObject.NULL);
                    entry.put("name", sim.name);
                    entry.put("custom", sim.custom != null ? sim.custom : JSONObject.NULL);
                    sims.put(entry);
                }
                result.put("sims", sims);
                call.resolve(result);
            }
        );
    }

    // Stores or clears a nickname for one subscription id in the ixvoro_phone preferences under
    // the key sim.<id>.name. A blank name removes the key; otherwise the trimmed name is kept.
    // Nothing checks that the id belongs to a present SIM.
    @PluginMethod
    public void renameSim(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;
        // A null default lets a missing id be told apart from a real id of 0.
        Integer id = call.getInt("id", null);
        if (id == null) {
            call.reject("id is required");
            return;
        }
        Context context = getContext();
        int sub = id;
        String name = call.getString("name", "");
        SharedPreferences.Editor prefs = context
            .getSharedPreferences("ixvoro_phone", Context.MODE_PRIVATE)
            .edit();
        // A null name is treated like an empty one, which clears the nickname.
        String trimmed = name != null ? name.trim() : "";
        if (trimmed.isEmpty()) {
            prefs.remove("sim." + sub + ".name");
        } else {
            // The cap applies after trimming, so surrounding spaces don't count. A 30-character
            // name keeps its first 24 characters.
            if (trimmed.length() > 24) trimmed = trimmed.substring(0, 24);
            prefs.putString("sim." + sub + ".name", trimmed);
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.apply();
        // Every listener is told that the SIM names changed.
        notifyListeners("sims", new JSObject());
        call.resolve();
    }

    // Hands out the pending launch at most once: the field is cleared after reading, so a second
    // call gets an empty object. The field is filled by load from the starting intent and by
    // handleOnNewIntent.
    @PluginMethod
    public void takeLaunch(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;
        JSObject result = launch != null ? launch : new JSObject();
        launch = null;
        call.resolve(result);
    }

    // Rejects with PERMISSION when the call log can't be read. Otherwise rows come newest first,
    // each with a contact name and a SIM subscription id, and per-load caches keep repeated
    // numbers and accounts from repeating lookups. An exception partway through ends the loop, and
    // the rows already collected are still returned.
    @PluginMethod
    public void calls(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;
        if (!PhoneHelper.hasCallLogPermission(getContext())) {
            call.reject("Call log permission missing", "PERMISSION");
            return;
        }
        // The limit defaults to 300 and is clamped to 1..1000. For example, 5000 becomes 1000 and
        // 0 becomes 1.
        int limit = Math.max(1, Math.min(1000, call.getInt("limit", 300)));
        WORK.execute(
            // The query is capped at the requested number of rows.
            () -> {
                JSObject result = new JSObject();
                Context context = getContext();
                JSONArray out = new JSArray();
                // Checked again when the task runs. If access is gone by then, an empty calls list
                // is resolved instead of a rejection.
                if (PhoneHelper.hasCallLogPermission(context)) {
                    // A number often repeats in the log, so contact matches are remembered,
                    // misses included, for the length of the load.
                    Map<String, String> names = new HashMap<>();
                    // Keyed by phone account id, with a null id stored under the empty string.
                    // Each account is therefore mapped to a subscription id once per load.
                    Map<String, Integer> slots = new HashMap<>();
                    // "limit" is the call-log provider's query-parameter key for a row limit.
                    Uri uri = CallLog.Calls.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("limit", String.valueOf(limit))
                        .build();
                    try (
                        Cursor cursor = context
                            .getContentResolver()
                            .query(
                                uri,
                                new String[] {
                                    CallLog.Calls._ID,
                                    CallLog.Calls.NUMBER,
                                    CallLog.Calls.CACHED_NAME,
                                    CallLog.Calls.DATE,
                                    CallLog.Calls.DURATION,
                                    CallLog.Calls.TYPE,
                                    CallLog.Calls.PHONE_ACCOUNT_ID,
                                    CallLog.Calls.NEW,
                                    CallLog.Calls.FEATURES,
                                    CallLog.Calls.NUMBER_PRESENTATION,
                                },
                                null,
                                null,
                                CallLog.Calls.DATE + " DESC"
                            )
                    ) {
                        while (cursor != null && cursor.moveToNext()) {
                            // A null number becomes the empty string so it can serve as a cache
                            // key.
                            String number = cursor.getString(1) == null ? "" : cursor.getString(1);
                            String accountId = cursor.getString(6);
                            String slotKey = accountId == null ? "" : accountId;
                            Integer sub = slots.get(slotKey);
                            if (sub == null) {
                                sub = PhoneHelper.getSubscriptionIdForId(context, accountId);
                                slots.put(slotKey, sub);
                            }
                            String resolved = null;
                            if (number != null) {
                                // containsKey is used rather than a null check on get. Misses are
                                // cached as null values and must not trigger a second lookup.
                                if (names.containsKey(number)) {
                                    resolved = names.get(number);
                                } else {
                                    ContactMatch hit = PhoneHelper.lookupContact(context, number);
                                    names.put(number, hit == null ? null : hit.name);
                                    if (hit != null) resolved = hit.name;
                                }
                            }
                            // Without a contact match, the name cached in the call log is used.
                            if (resolved == null) resolved = cursor.getString(2);
                            JSObject entry = new JSObject();
                            // The row id is sent as a string of digits, the form deleteCalls
                            // accepts back.
                            entry.put("id", String.valueOf(cursor.getLong(0)));
                            // The number is only shown when its presentation is allowed.
                            entry.put(
                                "number",
                                cursor.getInt(9) == CallLog.Calls.PRESENTATION_ALLOWED
                                    ? number
                                    : ""
                            );
                            // An empty name, whether from a contact or the log's cache, is
                            // reported as JSON null, the same as no name.
                            entry.put(
                                "name",
                                resolved == null || resolved.isEmpty() ? JSONObject.NULL : resolved
                            );
                            entry.put("date", cursor.getLong(3));
                            entry.put("duration", cursor.getLong(4));
                            // Types direction does not list come out as incoming.
                            entry.put("type", direction(cursor.getInt(5)));
                            entry.put("sub", sub);
                            entry.put("isNew", cursor.getInt(7) != 0);
                            // FEATURES is a bit field and only the video bit is tested, so other
                            // feature bits set alongside it don't change the result.
                            entry.put("video", (cursor.getInt(8) & CallLog.Calls.FEATURES_VIDEO) != 0);
                            out.put(entry);
                        }
                    } catch (Exception ignored) {}
                }
                result.put("calls", out);
                call.resolve(result);
            }
        );
    }

    // Maps call-log TYPE codes to the strings sent to the web side. INCOMING_TYPE and any value
    // not listed give "incoming", so an unknown type never reaches the web side as a bare number.
    private static String direction(int type) {
        switch (type) {
            case CallLog.Calls.MISSED_TYPE:
                return "missed";
            case CallLog.Calls.OUTGOING_TYPE:
                return "outgoing";
            case CallLog.Calls.REJECTED_TYPE:
                return "rejected";
            case CallLog.Calls.BLOCKED_TYPE:
                return "blocked";
            case CallLog.Calls.VOICEMAIL_TYPE:
                return "voicemail";
            default:
                return "incoming";
        }
    }

    // Filtering runs on the calling thread and deletion on the worker thread. For example, ["12",
    // "x", "7"] deletes rows 12 and 7. The deleted count is what the provider reports, so it can
    // be lower than the number of ids sent. An empty list, a fully filtered list or a failing
    // delete resolves with 0.
    @PluginMethod
    public void deleteCalls(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;
        // Only numeric ids are kept, and they are passed as selection arguments.
        List<String> ids = new ArrayList<>();
        JSONArray input = call.getArray("ids", new JSArray());
        for (int i = 0; i < input.length(); i++) {
            // optString turns numeric elements into text, so ids sent as JSON integers such as 12
            // pass the digit test too.
            String id = input.optString(i, "");
            if (id.matches("[0-9]+")) ids.add(input.optString(i));
        }
        WORK.execute(
            () -> {
                JSObject result = new JSObject();
                Context context = getContext();
                int count = 0;
                if (!ids.isEmpty()) {
                    // One placeholder is added per id, so three ids give _id IN (?,?,?).
                    StringBuilder where = new StringBuilder(CallLog.Calls._ID + " IN (");
                    for (int i = 0; i < ids.size(); i++) where
                        .append(i == 0 ? "?" : ",?");
                    where.append(')');
                    try {
                        count = context
                            .getContentResolver()
                            .delete(
                                CallLog.Calls.CONTENT_URI,
                                where.toString(),
                                ids.toArray(new String[0])
                            );
                    } catch (Exception ignored) {}
                }
                result.put("deleted", count);
                call.resolve(result);
            }
        );
    }

    // query defaults to empty, and limit defaults to 500, clamped to 1..2000. The limit counts
    // contacts, not numbers. Without READ_CONTACTS the list is empty rather than rejected.
    @PluginMethod
    public void contacts(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;
        String query = call.getString("query", "");
        int limit = Math.max(1, Math.min(2000, call.getInt("limit", 500)));
        WORK.execute(
            () -> {
                JSObject result = new JSObject();
                Context context = getContext();
                JSONArray out = new JSArray();
                if (
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    String needle = query == null ? "" : query.trim();
                    // An empty query lists every phone entry; otherwise the provider's filter is used.
                    Uri uri = needle.isEmpty()
                        ? Phone.CONTENT_URI
                        : Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(needle));
                    // One person, possibly several numbers: a contact with a home and a mobile
                    // number is one row to the user even though the provider returns two.
                    Map<Long, JSObject> byId = new LinkedHashMap<>();
                    try (
                        Cursor cursor = context
                            .getContentResolver()
                            .query(
                                uri,
                                new String[] {
                                    Phone.CONTACT_ID,
                                    Phone.DISPLAY_NAME,
                                    Phone.NUMBER,
                                    Phone.TYPE,
                                    Phone.LABEL,
                                    Phone.STARRED,
                                },
                                null,
                                null,
                                Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
                            )
                    ) {
                        while (cursor != null && cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            JSObject entry = byId.get(id);
                            if (entry == null) {
                                // Once limit contacts are held, rows for new contacts are skipped
                                // but the loop goes on. Later rows for contacts already held can
                                // still add numbers.
                                if (byId.size() >= limit) continue;
                                entry = new JSObject();
                                entry.put("id", String.valueOf(id));
                                // Name and starred come from the first row seen for the contact;
                                // later rows only add numbers.
                                entry.put("name", cursor.getString(1) == null ? "" : cursor.getString(1));
                                entry.put("starred", cursor.getInt(5) != 0);
                                entry.put("phones", new JSArray());
                                byId.put(id, entry);
                            }
                            String number = cursor.getString(2);
                            // A row without a number has still created the contact entry above, so
                            // a contact can end up with an empty phones list.
                            if (number == null) continue;
                            JSONArray phones = (JSONArray) entry.opt("phones");
                            // The same number can be listed more than once for one contact.
                            boolean duplicate = false;
                            for (int i = 0, n = phones.length(); i < n; i++) {
                                JSObject seen = (JSObject) phones.opt(i);
                                if (seen == null) continue;
                                String seenNumber = seen.optString("number");
                                // Numbers are compared after stripping everything except digits
                                // and '+'. For example, "+1 555-0100" and "+15550100" count as the
                                // same, and the form seen first is the one kept.
                                if ((seenNumber == null ? "" : seenNumber.replaceAll("[^0-9+]", "")).equals(number.replaceAll("[^0-9+]", "")))
                                    {
                                    duplicate = true;
                                    break;
                                }
                            }
                            if (duplicate) continue;
                            JSObject phone = new JSObject();
                            phone.put("number", number);
                            phone.put(
                                "label",
                                Phone.getTypeLabel(
                                    context.getResources(),
                                    cursor.getInt(3),
                                    cursor.getString(4)
                                ).toString()
                            );
                            phones.put(phone);
                        }
                    } catch (Exception ignored) {}
                    // After an exception, byId keeps whatever was collected, and those contacts
                    // are still returned.
                    for (JSObject entry : byId.values()) out.put(entry);
                }
                result.put("contacts", out);
                call.resolve(result);
            }
        );
    }

    // ------------------------------------------------------------------------ status

    private JSObject status() {
        // Each field is checked afresh on every call. notifications counts as granted below API
        // 33, and missed comes from PhoneHelper. Callers run this on the worker thread.
        JSObject result = new JSObject();
        Context context = getContext();
        result.put("isDefault", isDefault());
        // Below API 29 there is no RoleManager, so the role counts as available and the telephony
        // feature check alone decides.
        boolean roleAvailable =
            Build.VERSION.SDK_INT < 29 ||
            context.getSystemService(RoleManager.class).isRoleAvailable(RoleManager.ROLE_DIALER);
        result.put("roleAvailable", roleAvailable && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        result.put("canCall", ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
        result.put("callLog", PhoneHelper.hasCallLogPermission(context));
        result.put("contacts", getPermissionState("contacts") == PermissionState.GRANTED);
        result.put("simAccess", PhoneHelper.hasPhoneStatePermission(context));
        result.put("notifications", Build.VERSION.SDK_INT < 33 || getPermissionState("notifications") == PermissionState.GRANTED);
        result.put("missed", PhoneHelper.getNewMissedCallCount(context));
        return result;
    }

    private boolean isDefault() {
        return PhoneHelper.isDefaultDialer(getContext());
    }

    // ------------------------------------------------------------------------ dialing

    @PluginMethod
    public void placeCall(PluginCall call) {
        // Places a call through PhoneDialer with the trimmed number; sim defaults to -1 when not
        // given. Success means dialNumber returned without throwing. Its exception message becomes
        // the rejection text with code CALL, or "Call failed" when the message is null. Without
        // CALL_PHONE the call is rejected with PERMISSION.
        if (!PluginGuard.allows(this, call)) return;
        String number = call.getString("number", "").trim();
        if (number.isEmpty()) {
            call.reject("number is required");
            return;
        }
        if (
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            int sub = call.getInt("sim", -1);
            try {
                PhoneDialer.dialNumber(sub, getContext(), number);
                call.resolve();
            } catch (Exception ex) {
                call.reject(ex.getMessage() != null ? ex.getMessage() : "Call failed", "CALL");
            }
            return;
        }
        call.reject("Phone permission missing", "PERMISSION");
    }

    // ------------------------------------------------------------------------ launches

    // A new launch request is kept for takeLaunch and announced to listeners.
    @Override
    public void handleOnNewIntent(Intent intent) {
        // An intent that launchOf doesn't recognise leaves the pending launch as it was.
        JSObject next = launchOf(intent);
        if (next == null) return;
        // Overwrites any launch not yet taken, so only the latest one survives.
        launch = next;
        notifyListeners("open", next);
    }

    // Recognises two launch shapes. The SHOW_CALLS action, or a VIEW of the calls MIME type, gives
    // {calls: true}. DIAL, or a VIEW with a tel: URI, gives {dial: number}. Anything else,
    // including a null intent or action, gives null. The calls check runs first, so a VIEW with
    // the calls type wins even when it carries a tel: URI.
    public static JSObject launchOf(Intent intent) {
        if (intent == null || intent.getAction() == null) return null;
        String action = intent.getAction();
        Uri data = intent.getData();
        JSObject out = new JSObject();
        if (
            "cloud.ixvoro.mobile.phone.SHOW_CALLS".equals(action) ||
            (Intent.ACTION_VIEW.equals(action) && MIME_CALLS.equals(intent.getType()))
        ) {
            out.put("calls", true);
            return out;
        }
        // The scheme is lower-cased so that TEL: and tel: match alike.
        String scheme = data != null && data.getScheme() != null
            ? data.getScheme().toLowerCase(Locale.ROOT)
            : "";
        if (
            Intent.ACTION_DIAL.equals(action) ||
            (Intent.ACTION_VIEW.equals(action) && scheme.equals("tel"))
        ) {
            // The part after "tel:" is returned decoded, so tel:+1%20555 gives "+1 555". A DIAL
            // intent without a tel URI gives an empty dial string.
            out.put(
                "dial",
                scheme.equals("tel") && data.getSchemeSpecificPart() != null
                    ? data.getSchemeSpecificPart()
                    : ""
            );
            return out;
        }
        return null;
    }

    // ------------------------------------------------------------------------ observer

    @Override
    public void load() {
        // Registers whatever the already-held permissions allow, then records the launch that
        // started the activity so takeLaunch can return it.
        observe();
        // Sets launch to null when the starting intent is not a recognised launch.
        launch = launchOf(getActivity().getIntent());
    }

    // Registers at most once each the call-log content observer and the SIM change listener, each
    // only while its permission is held. Because it runs from load and again after the permission
    // dialog, grants made later are picked up. A failed registration resets its field to null, so
    // a later call can try again.
    private void observe() {
        if (observer == null && PhoneHelper.hasCallLogPermission(getContext())) {
            observer =
                new ContentObserver(main) {
                    @Override
                    public void onChange(boolean self) {
                        // A burst of changes becomes one delayed `changed` event.
                        main.removeCallbacks(changed);
                        // Each change restarts the timer. For example, changes at 0, 200 and 400
                        // ms give a single event at 900 ms.
                        main.postDelayed(changed, 500L);
                    }
                };
            try {
                // true also reports changes to child URIs, such as single call rows.
                getContext()
                    .getContentResolver()
                    .registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer);
            } catch (SecurityException ignored) {
                observer = null;
            }
        }
        if (simsListener == null && PhoneHelper.hasPhoneStatePermission(getContext())) {
            SubscriptionManager manager = getContext().getSystemService(
                SubscriptionManager.class
            );
            if (manager != null) {
                simsListener =
                    new SubscriptionManager.OnSubscriptionsChangedListener() {
                        @Override
                        public void onSubscriptionsChanged() {
                            // The event carries no data; listeners read the SIM list again.
                            notifyListeners("sims", new JSObject());
                        }
                    };
                try {
                    manager.addOnSubscriptionsChangedListener(simsListener);
                } catch (Exception ignored) {
                    simsListener = null;
                }
            }
        }
    }

    // Undoes what observe registered, each part only if it was set up. The listener is removed
    // only when a SubscriptionManager can be obtained.
    @Override
    public void handleOnDestroy() {
        if (observer != null) getContext().getContentResolver().unregisterContentObserver(observer);
        SubscriptionManager manager = getContext().getSystemService(SubscriptionManager.class);
        if (simsListener != null && manager != null) manager.removeOnSubscriptionsChangedListener(
            simsListener
        );
    }
}
