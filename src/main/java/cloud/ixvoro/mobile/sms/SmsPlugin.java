/*
 * Connects the web page to the phone's SMS and MMS store as a Capacitor plugin. Each page-facing
 * method first passes the PluginGuard check. Many then check read permission or the default-SMS
 * role, and most hand provider work to the shared SmsStatusReceiver.executor, resolving or
 * rejecting from that thread. Static fields (live, foreground, showing) let other classes ask
 * which thread is on screen and trigger debounced "changed" events. Launch intents are captured
 * into a pending object that takeLaunch hands over once. Becoming default runs becomeDefault, then
 * roleDone, then askPermissions, then permissionsDone, which also retries registering the content
 * observer.
 */
package cloud.ixvoro.mobile.sms;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import cloud.ixvoro.mobile.phone.ContentChangeObserver;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PermissionState;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import app.messages.BlockingUnavailableException;
import app.messages.CodedException;
import app.messages.LinkStatus;
import app.messages.MessageProvider;
import app.messages.SmsHelpers;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import guard.PluginGuard;

/* Bridge from the page to the phone's SMS and MMS store: reading and sending
 * messages, the default-SMS-app role, number blocking, auto replies and the
 * link to a homeserver.
 */

@CapacitorPlugin(
    name = "IxvoroSms",
    permissions = {
        @Permission(alias = "sms", strings = {
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
        }),
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS }),
        @Permission(
            alias = "phone",
            strings = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS,
            }
        ),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    }
)
public class SmsPlugin extends Plugin {

    /** The newest loaded instance, so refreshSoon() can reach its page. */
    private static volatile SmsPlugin live;
    // Set true by handleOnResume and by setActive, and false by handleOnPause and handleOnDestroy;
    // isShowing needs it to be true as well as a matching thread id.
    private static volatile boolean foreground;
    // Thread id last reported by setActive; -1 when none was reported or the id did not parse, and
    // number() never yields -1 for a real id.
    private static volatile long showing = -1;

    // Null until observe() registers it, and left null when registration threw SecurityException,
    // so a later observe() call tries again.
    private ContentObserver observer;
    // Main-looper handler: debounced "changed" events are posted here, so they are emitted on the
    // main thread and a pending one can be cancelled.
    private final Handler main = new Handler(Looper.getMainLooper());
    // A single Runnable instance per plugin; removeCallbacks only cancels posts of this same
    // object, which is what makes refreshSoon and ContentChangeObserver debounce.
    private final Runnable changed = this::emitChanged;

    // For ContentChangeObserver, which debounces `changed` on `main` from another package.
    public static Handler mainHandler(SmsPlugin plugin) {
        return plugin.main;
    }

    public static Runnable changedTask(SmsPlugin plugin) {
        return plugin.changed;
    }

    // Every page-facing method calls this first and simply returns when it is false, neither
    // resolving nor rejecting the call here.
    private boolean trusted(PluginCall call) {
        return PluginGuard.allows(this, call);
    }

    @Override
    public void load() {
        // Setting live before anything else lets refreshSoon reach this instance. Reading the
        // activity's starting intent keeps a cold start from a notification or sms: link pending
        // until takeLaunch.
        live = this;
        observe();
        launch = launchOf(getActivity().getIntent());
    }

    @Override
    public void handleOnDestroy() {
        foreground = false;
        // Clears live only if it still points here, so a newer instance loaded in the meantime
        // stays reachable; removing `changed` drops any pending debounced emit.
        if (live == this) live = null;
        main.removeCallbacks(changed);
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public void handleOnResume() {
        foreground = true;
    }

    @Override
    public void handleOnPause() {
        foreground = false;
    }

    /** Whether the app is in the foreground with this thread open. */
    public static boolean isShowing(long threadId) {
        return foreground && showing == threadId;
    }

    /** What a launch intent asked to open, until takeLaunch() claims it. */
    private JSObject launch;

    @Override
    public void handleOnNewIntent(Intent intent) {
        // Intents that ask to open nothing are ignored, so an older pending launch survives;
        // otherwise the new one replaces it and listeners hear "open" at once.
        JSObject to = launchOf(intent);
        if (to != null) {
            launch = to;
            notifyListeners("open", to);
        }
    }

    /** What an intent asks to open: a thread id with an optional draft body
     *  from an OPEN intent, or the recipients and body of an sms:/mms: URI. */
    private static JSObject launchOf(Intent intent) {
        if (intent == null) return null;
        String thread = intent.getStringExtra("ixvoro.sms.thread");
        // The OPEN path needs both the action and the thread extra; failing either falls through
        // to the sms:/mms: URI handling below.
        if ("cloud.ixvoro.mobile.sms.OPEN".equals(intent.getAction()) && thread != null) {
            JSObject to = new JSObject();
            to.put("threadId", thread);
            String body = intent.getStringExtra("ixvoro.sms.body");
            // A blank draft body is left out rather than sent as an empty string.
            if (body != null && !body.trim().isEmpty()) to.put("body", body);
            return to;
        }
        Uri uri = intent.getData();
        // Lower-casing lets "SMSTO:" match; a missing URI or scheme becomes "", which fails the
        // match below and yields null.
        String scheme = (uri != null && uri.getScheme() != null)
            ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        // String.matches must match the whole scheme, so only these four exact schemes pass.
        if (!scheme.matches("smsto|sms|mmsto|mms")) return null;
        JSObject to = new JSObject();
        JSONArray recipients = new JSArray();
        for (String r : recipientsOf(uri)) recipients.put(r);
        to.put("to", recipients);
        String body = intent.getStringExtra(Intent.EXTRA_TEXT);
        // EXTRA_TEXT wins over the "sms_body" extra when both are present.
        if (body == null) body = intent.getStringExtra("sms_body");
        if (body == null) {
            // Fall back to a body given in the URI's query.
            String tail = uri.getSchemeSpecificPart();
            // For a scheme-specific part like "111?body=hi" the marker sits at index 3, so the
            // body starts at 3 + 6 = 9 and is "hi". Only a query that begins with "body=" right
            // after '?' is found, and everything after the marker up to the end becomes the body.
            int cut = tail == null ? -1 : tail.indexOf("?body=");
            if (cut >= 0) body = tail.substring(cut + 6);
        }
        if (body != null) to.put("body", body);
        return to;
    }

    /** The recipients listed before any query in an sms:/mms: URI. */
    public static List<String> recipientsOf(Uri uri) {
        ArrayList<String> recipients = new ArrayList<>();
        // getSchemeSpecificPart returns the decoded part, so escaped separators arrive already
        // unescaped.
        String part = uri.getSchemeSpecificPart();
        if (part != null) {
            int query = part.indexOf('?');
            // Cuts at the first '?' and splits on commas or semicolons, e.g. "111,
            // 222;;333?body=x" gives ["111", "222", "333"], the empty piece from ";;" being
            // skipped.
            for (String r : (query >= 0 ? part.substring(0, query) : part).split("[,;]")) {
                if (!r.trim().isEmpty()) recipients.add(r.trim());
            }
        }
        return recipients;
    }

    /** Watches the SMS/MMS provider so the page hears of changes. */
    private void observe() {
        // Registers at most once per instance while observer is set.
        if (observer != null) return;
        observer = new ContentChangeObserver(this, main, 2);
        try {
            getContext()
                .getContentResolver()
                .registerContentObserver(Uri.parse("content://mms-sms/"), true, observer);
        } catch (SecurityException e) {
            // Leaving observer null lets permissionsDone retry once permissions may have changed.
            observer = null;
        }
    }

    private void emitChanged() {
        // The event carries no data; listeners must query the store again.
        notifyListeners("changed", new JSObject());
    }

    /** Tells the live page, debounced, that the store changed. */
    public static void refreshSoon() {
        // Reads the volatile field once so the null check and the posts use the same instance.
        SmsPlugin p = live;
        if (p == null) return;
        // Cancelling before reposting gives a trailing debounce: a burst of calls yields one
        // "changed" 400 ms after the last. Handler posting makes this callable from any thread.
        p.main.removeCallbacks(p.changed);
        p.main.postDelayed(p.changed, 400);
    }

    @PluginMethod
    public void status(PluginCall call) {
        if (!trusted(call)) return;
        call.resolve(status());
    }

    @PluginMethod
    public void linkStatus(PluginCall call) {
        if (!trusted(call)) return;
        call.resolve(linkStatus());
    }

    /** Hands over the pending launch once, then clears it. */
    @PluginMethod
    public void takeLaunch(PluginCall call) {
        if (!trusted(call)) return;
        // Always resolves with an object, empty when nothing is pending; clearing afterwards means
        // a second call gets an empty object.
        JSObject to = launch != null ? launch : new JSObject();
        launch = null;
        call.resolve(to);
    }

    private JSObject status() {
        JSObject result = new JSObject();
        result.put("isDefault", MessageProvider.isDefaultSmsApp(getContext()));
        result.put("canRead", MessageProvider.canReadSms(getContext()));
        result.put("contacts", getPermissionState("contacts") == PermissionState.GRANTED);
        result.put(
            "notifications",
            Build.VERSION.SDK_INT < 33 || getPermissionState("notifications") == PermissionState.GRANTED
        );
        result.put(
            "roleAvailable",
            Build.VERSION.SDK_INT < 29
                || getContext().getSystemService(RoleManager.class).isRoleAvailable(RoleManager.ROLE_SMS)
        );
        return result;
    }

    private JSObject linkStatus() {
        LinkStatus link = SmsHelpers.linkStatus(getContext());
        JSObject result = new JSObject();
        result.put("enabled", link.enabled);
        result.put("connected", link.connected);
        result.put("error", link.error == null ? JSONObject.NULL : link.error);
        return result;
    }

    // MARK: - Role

    /** Asks to become the default SMS app, then for the remaining permissions. */
    @PluginMethod
    public void becomeDefault(PluginCall call) {
        if (!trusted(call)) return;

        // Already default: skip the role request and go straight to permissions.
        if (MessageProvider.isDefaultSmsApp(getContext())) {
            askPermissions(call);
            return;
        }

        Intent intent;
        // API 29 and up request the role through RoleManager; older versions use the
        // ACTION_CHANGE_DEFAULT intent carrying this package's name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roles = getContext().getSystemService(RoleManager.class);
            if (!roles.isRoleAvailable(RoleManager.ROLE_SMS)) {
                call.reject("This device has no SMS app role", "UNAVAILABLE");
                return;
            }
            intent = roles.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).putExtra(
                Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                getContext().getPackageName()
            );
        }
        // The result is routed by name to roleDone, so the string must match that method's name.
        startActivityForResult(call, intent, "roleDone");
    }

    @ActivityCallback
    private void roleDone(PluginCall call, ActivityResult result) {
        // Returns when no call is attached to the activity result.
        if (call == null) return;
        // A declined role resolves rather than rejects, so the page reads isDefault false from the
        // status.
        if (!MessageProvider.isDefaultSmsApp(getContext())) {
            call.resolve(status());
            return;
        }
        askPermissions(call);
    }

    /** Asks for the remaining permissions once this is the default SMS app. */
    @PluginMethod
    public void requestAccess(PluginCall call) {
        if (!trusted(call)) return;
        if (!MessageProvider.isDefaultSmsApp(getContext())) {
            call.reject("Not the phone's SMS app", "NOT_DEFAULT");
            return;
        }
        askPermissions(call);
    }

    // Collects only the aliases not yet granted: contacts, phone, and from API 33 notifications;
    // the "sms" alias is not among them.
    private void askPermissions(PluginCall call) {
        ArrayList<String> missing = new ArrayList<>();
        if (getPermissionState("contacts") != PermissionState.GRANTED) missing.add("contacts");
        if (getPermissionState("phone") != PermissionState.GRANTED) missing.add("phone");
        // Notifications need a runtime permission only from API 33 on.
        if (Build.VERSION.SDK_INT >= 33
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            missing.add("notifications");
        }
        if (missing.isEmpty()) {
            // With nothing missing, the callback is invoked directly so the call still resolves.
            permissionsDone(call);
            return;
        }
        // Capacitor routes the outcome to permissionsDone by name; the call resolves with status
        // whatever the user granted.
        requestPermissionForAliases(missing.toArray(new String[0]), call, "permissionsDone");
    }

    @PermissionCallback
    private void permissionsDone(PluginCall call) {
        // Retries the observer registration, which may have failed earlier with SecurityException.
        observe();
        call.resolve(status());
    }

    // MARK: - Store

    private boolean readable(PluginCall call) {
        // Rejects the call itself, so callers only need to return on false.
        if (MessageProvider.canReadSms(getContext())) return true;
        call.reject("SMS permission missing", "PERMISSION");
        return false;
    }

    // Parses a decimal id, e.g. "42" gives 42, while null or "abc" gives -1. Callers treat any
    // negative result as missing, including a parsed "-5".
    private static long number(String value) {
        if (value == null) return -1;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static List<String> strings(JSArray values) {
        ArrayList<String> list = new ArrayList<>();
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                // Each element is read through optString with a "" default and trimmed; blank
                // entries are dropped, so ["", " 111 "] gives ["111"].
                String value = values.optString(i, "").trim();
                if (!value.isEmpty()) list.add(value);
            }
        }
        return list;
    }

    @PluginMethod
    public void threads(PluginCall call) {
        if (!trusted(call)) return;
        if (!readable(call)) return;
        // Runs the provider query off the main thread on the shared executor and resolves from
        // there; any exception becomes a PROVIDER rejection.
        SmsStatusReceiver.executor.execute(() -> {
            try {
                JSObject result = new JSObject();
                result.put("threads", MessageProvider.getConversations(getContext()));
                call.resolve(result);
            } catch (Exception e) {
                call.reject(e.getMessage(), "PROVIDER");
            }
        });
    }

    @PluginMethod
    public void thread(PluginCall call) {
        if (!trusted(call)) return;
        if (!readable(call)) return;
        List<String> numbers = strings(call.getArray("to", null));
        if (numbers.isEmpty()) {
            call.reject("to is required");
            return;
        }
        SmsStatusReceiver.executor.execute(() -> {
            // A null id from the provider is passed to the page as JSON null; otherwise the id is
            // sent as a string.
            Long id = MessageProvider.getOrCreateThreadId(getContext(), numbers);
            JSObject result = new JSObject();
            result.put("threadId", id == null ? JSONObject.NULL : String.valueOf(id));
            call.resolve(result);
        });
    }

    /** A page of one thread's messages before a cursor. */
    @PluginMethod
    public void messages(PluginCall call) {
        if (!trusted(call)) return;
        if (!readable(call)) return;
        long threadId = number(call.getString("threadId", null));
        // A missing "before" defaults to 0, and that value is passed on to getThreadMessages.
        long before = call.getData().optLong("before", 0);
        // Clamps the page size to 1..500 with a default of 80, e.g. 0 becomes 1 and 1000 becomes
        // 500.
        int limit = Math.max(1, Math.min(500, call.getInt("limit", 80)));
        if (threadId < 0) {
            call.reject("threadId is required");
            return;
        }
        SmsStatusReceiver.executor.execute(() -> {
            try {
                call.resolve(
                    MessageProvider.getThreadMessages(getContext(), threadId, before, limit)
                );
            } catch (Exception e) {
                call.reject(e.getMessage(), "PROVIDER");
            }
        });
    }

    @PluginMethod
    public void attachment(PluginCall call) {
        if (!trusted(call)) return;
        if (!readable(call)) return;
        long id = number(call.getString("id", null));
        SmsStatusReceiver.executor.execute(() -> {
            // A missing or unparseable id skips the lookup and is rejected as NOT_FOUND along with
            // an absent attachment.
            String dataUrl = id < 0 ? null : MessageProvider.loadAttachmentDataUrl(getContext(), id);
            if (dataUrl == null) {
                call.reject("Attachment not found", "NOT_FOUND");
                return;
            }
            JSObject result = new JSObject();
            result.put("dataUrl", dataUrl);
            call.resolve(result);
        });
    }

    /** Fetches an MMS that has not been downloaded yet. */
    @PluginMethod
    public void download(PluginCall call) {
        if (!trusted(call)) return;
        String id = call.getString("id", "");
        // Ids are expected as "m" plus a number, e.g. "m42" gives 42; anything else gives -1 and
        // ends as NOT_FOUND.
        long messageId = id.startsWith("m") ? number(id.substring(1)) : -1;
        SmsStatusReceiver.executor.execute(() -> downloadNow(messageId, call));
    }

    private void downloadNow(long messageId, PluginCall call) {
        try {
            JSObject pending = messageId < 0 ? null : MessageProvider.getMmsNotificationInfo(getContext(), messageId);
            // Only a notification record with a content location can be fetched.
            if (pending == null || pending.getString("location") == null) {
                call.reject("Nothing to download", "NOT_FOUND");
                return;
            }
            SmsHelpers.downloadMms(
                getContext(),
                pending.getString("location"),
                pending.getString("transaction"),
                pending.getString("from"),
                pending.getInteger("sub", -1),
                messageId
            );
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), "DOWNLOAD");
        }
    }

    @PluginMethod
    public void markRead(PluginCall call) {
        if (!trusted(call)) return;
        long threadId = number(call.getString("threadId", null));
        SmsStatusReceiver.executor.execute(() -> markThreadReadNow(threadId, call));
    }

    private void markThreadReadNow(long threadId, PluginCall call) {
        // A negative id resolves without changing anything.
        if (threadId >= 0) {
            MessageProvider.markThreadRead(getContext(), threadId);
            // Cancels the notification posted under tag "sms" whose id is the thread id narrowed
            // to int.
            NotificationManagerCompat.from(getContext()).cancel("sms", (int) threadId);
        }
        call.resolve();
    }

    @PluginMethod
    public void send(PluginCall call) {
        if (!trusted(call)) return;
        List<String> numbers = strings(call.getArray("to", null));
        String body = call.getString("body", "");
        ArrayList<?> files;
        try {
            // Attachment parse failures keep their own error code when forwarded to the page.
            files = SmsHelpers.parseAttachments(call.getArray("attachments", new JSArray()));
        } catch (CodedException rejection) {
            call.reject(rejection.getMessage(), rejection.code);
            return;
        }

        // Needs at least one recipient and either a non-blank body or an attachment.
        if (numbers.isEmpty() || (body.trim().isEmpty() && files.isEmpty())) {
            call.reject("Nothing to send");
            return;
        }
        // The default-app check comes after input validation, so empty input is rejected before
        // NOT_DEFAULT is considered.
        if (!MessageProvider.isDefaultSmsApp(getContext())) {
            call.reject("Not the phone's SMS app", "NOT_DEFAULT");
            return;
        }
        // -1 is passed on when the page names no subscription.
        int subscription = call.getInt("subscription", -1);
        SmsStatusReceiver.executor.execute(
            () -> {
                try {
                    long threadId = SmsHelpers.sendSms(
                        getContext(),
                        numbers,
                        body,
                        files,
                        subscription
                    );
                    JSObject result = new JSObject();
                    // A negative thread id from sendSms is returned as JSON null.
                    result.put("threadId", threadId < 0 ? JSONObject.NULL : String.valueOf(threadId));
                    call.resolve(result);
                } catch (Exception e) {
                    // Falls back to a fixed message when the exception has none.
                    call.reject(e.getMessage() == null ? "Not sent" : e.getMessage(), "SEND");
                }
            }
        );
    }

    /** Records which thread the page is showing. */
    @PluginMethod
    public void setActive(PluginCall call) {
        if (!trusted(call)) return;
        // An unparseable or absent id stores -1, which matches no thread; foreground is also set,
        // since the page is reporting what it shows.
        showing = number(call.getString("threadId", null));
        foreground = true;
        call.resolve();
    }

    // MARK: - Privacy filter / Auto reply

    @PluginMethod
    public void setAutoReply(PluginCall call) {
        if (!trusted(call)) return;
        try {
            // The whole call payload is handed over as the settings, and parse or validation
            // errors are rejected as BAD_REQUEST.
            SmsHelpers.saveAutoReplies(getContext(), call.getData());
            call.resolve();
        } catch (IllegalArgumentException | org.json.JSONException e) {
            call.reject(e.getMessage() == null ? "Bad settings" : e.getMessage(), "BAD_REQUEST");
        }
    }

    /** The auto replies sent since a time, by default over the last week. */
    @PluginMethod
    public void autoReplies(PluginCall call) {
        if (!trusted(call)) return;
        long since = call.getData().has("since")
            ? call.getData().optLong("since")
            : System.currentTimeMillis() - 604800000L;
        JSObject result = new JSObject();
        JSONArray all = SmsHelpers.autoReplies(getContext());
        JSONArray recent = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject reply = all.optJSONObject(i);
            // Non-object entries are skipped, and an entry without "at" counts as 0, so it is kept
            // only when since is 0 or less.
            if (reply != null && reply.optLong("at") >= since) recent.put(reply);
        }
        result.put("replies", recent);
        call.resolve(result);
    }

    /** Whether numbers can be blocked on this device. */
    @PluginMethod
    public void canBlock(PluginCall call) {
        if (!trusted(call)) return;
        // The availability check runs on the executor rather than the calling thread.
        SmsStatusReceiver.executor.execute(() -> canBlockNow(call));
    }

    private void canBlockNow(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", SmsHelpers.isBlockingAvailable(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void blocked(PluginCall call) {
        if (!trusted(call)) return;
        SmsStatusReceiver.executor.execute(() -> {
            try {
                JSONArray numbers = new JSArray();
                for (String number : SmsHelpers.blockedNumbers(getContext())) numbers.put(number);
                JSObject result = new JSObject();
                result.put("numbers", numbers);
                call.resolve(result);
            } catch (BlockingUnavailableException e) {
                call.reject(e.getMessage(), "UNAVAILABLE");
            } catch (Exception e) {
                call.reject(e.getMessage(), "PROVIDER");
            }
        });
    }

    @PluginMethod
    public void block(PluginCall call) {
        blocking(call, true);
    }

    @PluginMethod
    public void unblock(PluginCall call) {
        blocking(call, false);
    }

    private void blocking(PluginCall call, boolean block) {
        if (!trusted(call)) return;
        // Normalizing happens before the null check, so any input that normalizeNumber maps to
        // null is rejected as missing.
        String number = SmsHelpers.normalizeNumber(call.getString("number", null));
        if (number == null) {
            call.reject("number is required", "BAD_REQUEST");
            return;
        }
        SmsStatusReceiver.executor.execute(() -> {
            try {
                if (block) {
                    SmsHelpers.blockNumber(getContext(), number);
                } else {
                    SmsHelpers.unblockNumber(getContext(), number);
                }
                call.resolve();
            } catch (BlockingUnavailableException e) {
                call.reject(e.getMessage(), "UNAVAILABLE");
            } catch (Exception e) {
                call.reject(e.getMessage(), "PROVIDER");
            }
        });
    }

    // MARK: - Link

    /** Turns the link off, or saves a session for an allowed homeserver and starts it. */
    @PluginMethod
    public void setLink(PluginCall call) {
        if (!trusted(call)) return;
        // A missing "enabled" counts as false and turns the link off.
        if (!call.getBoolean("enabled", Boolean.FALSE)) {
            SmsHelpers.disableLink(getContext());
            call.resolve(linkStatus());
            return;
        }
        String homeserver = call.getString("homeserver", "");
        String user = call.getString("userId", "");
        String token = call.getString("accessToken", "");
        Uri uri = Uri.parse(homeserver == null ? "" : homeserver);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // Accepts only an https homeserver whose lower-cased host is the fixed domain or a
        // subdomain of it, plus a non-empty user and token. The leading dot means a host that
        // merely ends in the same letters does not match.
        if (!"https".equals(uri.getScheme())
            || !(host.equals("relay.example") || host.endsWith(".relay.example"))
            || user.isEmpty()
            || token.isEmpty()) {
            call.reject("Bad session", "BAD_REQUEST");
            return;
        }
        // Read permission is checked after session validation, so a bad session is BAD_REQUEST
        // even without SMS access.
        if (!readable(call)) return;
        Context context = getContext();
        SharedPreferences prefs = SmsHelpers.linkPrefs(context);
        SharedPreferences.Editor editor = prefs.edit()
            .putBoolean("enabled", true)
            .putString("homeserver", homeserver.replaceAll("/+$", ""))
            .putString("user", user)
            .putString("token", token);
        // A stored link error is cleared only when the token changes; resending the same token
        // keeps it.
        if (!token.equals(prefs.getString("token", null))) editor.remove("error");
        // The device id is created once and kept across later setLink calls.
        if (prefs.getString("device", null) == null) {
            byte[] bytes = new byte[12];
            new SecureRandom().nextBytes(bytes);
            StringBuilder device = new StringBuilder("android-");
            for (int i = 0; i < 12; i++) {
                // Each random byte becomes two lowercase hex digits (a negative byte is formatted
                // as unsigned), so the id is "android-" plus 24 hex characters.
                device.append(String.format(Locale.ROOT, "%02x", bytes[i]));
            }
            editor.putString("device", device.toString());
        }
        // apply updates the in-memory preferences at once and writes to disk later, so startLink
        // already sees the new values.
        editor.apply();
        SmsHelpers.startLink(context);
        call.resolve(linkStatus());
    }
}
