package app.messages;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BlockedNumberContract;
import android.provider.BlockedNumberContract.BlockedNumbers;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.sms.SmsPlugin;
import cloud.ixvoro.mobile.sms.SmsStatusReceiver;

import com.capacitorjs.plugins.pushnotifications.a_2;
import com.getcapacitor.JSObject;
import com.ixvoro.messages.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The SMS area's helpers: sending, MMS download and parsing, the message notification and
 *  its channels, number blocking, auto replies and the homeserver link settings. */
public final class FileUtils {

    private FileUtils() {}

    // ---- Sending ----

    /** Sends a text (SMS) or, with files, an MMS to the recipients; gives the thread id. */
    public static long sendSms(Context context, List<String> to, String body, List<?> files, int sub) {
        if (!files.isEmpty()) return sendMms(context, to, body, files, sub);
        Long thread = MessageProvider.getOrCreateThreadId(context, to);
        SmsManager manager = sub >= 0 ? SmsManager.getSmsManagerForSubscriptionId(sub) : SmsManager.getDefault();
        ArrayList<String> parts = manager.divideMessage(body);
        // A text to several recipients goes to each as its own message, filed in their common thread.
        for (String address : to) {
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, address);
            values.put(Telephony.Sms.BODY, body);
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.READ, 1);
            values.put(Telephony.Sms.SEEN, 1);
            // Pending until the delivery reports settle it (SmsStatusReceiver stops tracking a row already at 0).
            values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING);
            if (thread != null) values.put(Telephony.Sms.THREAD_ID, thread);
            if (sub >= 0) values.put(Telephony.Sms.SUBSCRIPTION_ID, sub);
            Uri row = context.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, values);
            if (row == null) throw new IllegalStateException("The message could not be stored");
            ArrayList<PendingIntent> sent = new ArrayList<>();
            ArrayList<PendingIntent> delivered = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                // A text has at most 255 parts, so the row id and the part give each report its own request code.
                int code = (int) (ContentUris.parseId(row) << 8 | i);
                Intent sentReport = new Intent("cloud.ixvoro.mobile.sms.SMS_SENT", null, context, SmsStatusReceiver.class)
                        .putExtra("row", row.toString())
                        .putExtra("last", i == parts.size() - 1);
                Intent deliveryReport = new Intent("cloud.ixvoro.mobile.sms.SMS_DELIVERED", null, context,
                        SmsStatusReceiver.class)
                        .putExtra("row", row.toString())
                        .putExtra("parts", parts.size())
                        .putExtra("part", i);
                // Mutable, so the system's extras (errorCode, pdu, format) reach the receiver.
                sent.add(PendingIntent.getBroadcast(context, code, sentReport,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
                delivered.add(PendingIntent.getBroadcast(context, code, deliveryReport,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            }
            manager.sendMultipartTextMessage(address, null, parts, sent, delivered);
        }
        return thread == null ? -1 : thread;
    }

    /** Sends the files (and the text) as one MMS to the recipients; gives the thread id. */
    private static long sendMms(Context context, List<String> to, String body, List<?> files, int sub) {
        throw new UnsupportedOperationException("[mms]");
    }

    /** The page's attachments as MIME parts. */
    public static ArrayList<MimePart> parseAttachments(JSONArray files) throws CodedException {
        if (files.length() == 0) return new ArrayList<>();
        throw new UnsupportedOperationException("[mms]");
    }

    // ---- MMS ----

    /** Asks the carrier for the MMS at location; the outcome arrives as MMS_DOWNLOADED. */
    public static void downloadMms(Context context, String location, String transaction, String from,
            int sub, long pendingRow) {
        throw new UnsupportedOperationException("[mms]");
    }

    /** Tells the carrier that the MMS of this transaction was retrieved. */
    public static void acknowledgeDownload(int sub, Context context, String transaction) {
        throw new UnsupportedOperationException("[mms]");
    }

    /** Reads an MMS PDU (m-notification-ind or m-retrieve-conf). */
    public static SmsRequest parseRequest(byte[] pdu) {
        throw new UnsupportedOperationException("[mms]");
    }

    /** Transcodes AMR/3GPP audio to AAC in MP4; false when it cannot. */
    public static boolean transcodeToAac(String inPath, String outPath) {
        throw new UnsupportedOperationException("[mms]");
    }

    /** The charset of a MIBenum (the codes of MMS text parts and subjects); UTF-8 for 0, 106
     *  and any code not listed or not supported here. */
    public static Charset charsetOf(int mib) {
        String name;
        if (mib >= 5 && mib <= 12) {
            // 5 is ISO-8859-2 ... 12 is ISO-8859-9.
            name = "ISO-8859-" + (mib - 3);
        } else if (mib >= 2252 && mib <= 2258) {
            // 2252 is windows-1250 ... 2258 is windows-1258.
            name = "windows-" + (mib - 1002);
        } else {
            switch (mib) {
                case 3: name = "US-ASCII"; break;
                case 4: name = "ISO-8859-1"; break;
                case 17: name = "Shift_JIS"; break;
                case 18: name = "EUC-JP"; break;
                case 38: name = "EUC-KR"; break;
                case 39: name = "ISO-2022-JP"; break;
                case 109: name = "ISO-8859-13"; break;
                case 111: name = "ISO-8859-15"; break;
                case 113: name = "GBK"; break;
                case 114: name = "GB18030"; break;
                case 1000: case 1015: name = "UTF-16"; break;
                case 2025: name = "GB2312"; break;
                case 2026: name = "Big5"; break;
                default: return StandardCharsets.UTF_8;
            }
        }
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException unsupported) {
            return StandardCharsets.UTF_8;
        }
    }

    // ---- Notifications ----

    /** Creates the SMS channels that do not exist yet: "sms", "sms_auto" and "sms_link". */
    public static void createNotificationChannels(Context context) {
        // Channels exist from API 26 on.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (a_2.B(nm) == null) {
            nm.createNotificationChannel(a_2.C(context.getString(R.string.sms_channel_messages)));
        }
        if (a_2.D(nm) == null) {
            nm.createNotificationChannel(a_2.b(NotificationManager.IMPORTANCE_LOW, "sms_auto",
                    context.getString(R.string.sms_channel_auto)));
        }
        if (a_2.z(nm) == null) {
            nm.createNotificationChannel(a_2.A(context.getString(R.string.sms_channel_link)));
        }
    }

    /** Posts the new-message notification of a thread (tag "sms", id the thread id). */
    public static void showMmsNotification(int sub, long thread, Context context, String from, String text) {
        // Not while the page shows this thread.
        if (SmsPlugin.isShowing(thread)) return;
        createNotificationChannels(context);
        int id = (int) thread;
        String name = new com.getcapacitor.a_2(context).b(from);
        Intent read = new Intent("cloud.ixvoro.mobile.sms.READ", null, context, SmsStatusReceiver.class)
                .putExtra("ixvoro.sms.thread", thread);
        Intent reply = new Intent("cloud.ixvoro.mobile.sms.REPLY", null, context, SmsStatusReceiver.class)
                .putExtra("ixvoro.sms.thread", thread)
                .putExtra("ixvoro.sms.sim", sub);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "sms")
                .setSmallIcon(R.drawable.ic_sms_notification)
                .setColor(context.getColor(R.color.accent))
                .setContentTitle(name != null ? name : from)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(openThread(context, thread))
                .addAction(new NotificationCompat.Action.Builder(0, context.getString(R.string.sms_mark_read),
                        PendingIntent.getBroadcast(context, id, read,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
                // Mutable, so the typed reply (RemoteInput "reply") reaches the receiver.
                .addAction(new NotificationCompat.Action.Builder(0, context.getString(R.string.sms_reply),
                        PendingIntent.getBroadcast(context, id, reply,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                        .addRemoteInput(new RemoteInput.Builder("reply")
                                .setLabel(context.getString(R.string.sms_reply)).build())
                        .build());
        try {
            NotificationManagerCompat.from(context).notify("sms", id, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /** Opens the thread in the app. */
    private static PendingIntent openThread(Context context, long thread) {
        Intent open = new Intent("cloud.ixvoro.mobile.sms.OPEN", null, context, MainActivity.class)
                .putExtra("ixvoro.sms.thread", String.valueOf(thread))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, (int) thread, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---- Blocking ----

    /** Whether number is on the phone's blocked list; false when that cannot be told. */
    public static boolean isBlocked(Context context, String number) {
        if (number == null || number.isEmpty()) return false;
        try {
            return BlockedNumberContract.isBlocked(context, number);
        } catch (SecurityException | IllegalArgumentException unknown) {
            return false;
        }
    }

    public static boolean isBlockingAvailable(Context context) {
        return BlockedNumberContract.canCurrentUserBlockNumbers(context);
    }

    public static List<String> blockedNumbers(Context context) throws BlockingUnavailableException {
        if (!isBlockingAvailable(context)) throw new BlockingUnavailableException();
        ArrayList<String> numbers = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(BlockedNumbers.CONTENT_URI,
                new String[]{BlockedNumbers.COLUMN_ORIGINAL_NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null) numbers.add(cursor.getString(0));
            }
        }
        return numbers;
    }

    public static void blockNumber(Context context, String number) throws BlockingUnavailableException {
        if (!isBlockingAvailable(context)) throw new BlockingUnavailableException();
        ContentValues values = new ContentValues();
        values.put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number);
        context.getContentResolver().insert(BlockedNumbers.CONTENT_URI, values);
    }

    public static void unblockNumber(Context context, String number) throws BlockingUnavailableException {
        if (!isBlockingAvailable(context)) throw new BlockingUnavailableException();
        BlockedNumberContract.unblock(context, number);
    }

    /** The number with formatting removed ("+1 (555) 010-2000" gives "+15550102000"); null for a
     *  missing or unusable number. */
    public static String normalizeNumber(String number) {
        if (number == null || number.trim().isEmpty()) return null;
        String normalized = PhoneNumberUtils.normalizeNumber(number.trim());
        return normalized == null || normalized.isEmpty() ? null : normalized;
    }

    // ---- Auto replies ----

    private static SharedPreferences autoPrefs(Context context) {
        return context.getSharedPreferences("ixvoro_sms_auto", Context.MODE_PRIVATE);
    }

    /** The auto-reply hook for an incoming message from a number: while auto replies are on, the
     *  message is answered once a day per number, the reply is logged and a notice posted. */
    public static void onMessageReceived(Context context, String from, int sub, long thread) {
        JSONObject settings;
        try {
            settings = new JSONObject(autoPrefs(context).getString("settings", "{}"));
        } catch (JSONException e) {
            return;
        }
        String text = settings.optString("message", "").trim();
        if (!settings.optBoolean("enabled") || text.isEmpty() || from == null) return;
        JSONArray log = autoReplies(context);
        long now = System.currentTimeMillis();
        for (int i = 0; i < log.length(); i++) {
            JSONObject entry = log.optJSONObject(i);
            // Two phones answering each other stop after one reply each.
            if (entry != null && now - entry.optLong("at") < 86400000L
                    && PhoneNumberUtils.compare(from, entry.optString("to"))) return;
        }
        sendSms(context, Collections.singletonList(from), text, Collections.emptyList(), sub);
        JSONArray kept = new JSONArray();
        // The newest 100 replies are kept.
        for (int i = Math.max(0, log.length() - 99); i < log.length(); i++) kept.put(log.opt(i));
        try {
            kept.put(new JSONObject().put("at", now).put("to", from).put("thread", String.valueOf(thread))
                    .put("message", text));
        } catch (JSONException ignored) {
        }
        autoPrefs(context).edit().putString("log", kept.toString()).apply();
        createNotificationChannels(context);
        String name = new com.getcapacitor.a_2(context).b(from);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "sms_auto")
                .setSmallIcon(R.drawable.ic_sms_notification)
                .setColor(context.getColor(R.color.accent))
                .setContentTitle(context.getString(R.string.sms_auto_replied, name != null ? name : from))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(openThread(context, thread));
        try {
            NotificationManagerCompat.from(context).notify("sms_auto", (int) thread, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /** Stores the page's auto-reply settings: {enabled, message}, a message being needed while enabled. */
    public static void saveAutoReplies(Context context, JSObject settings) throws JSONException {
        if (settings.getBoolean("enabled") && settings.optString("message", "").trim().isEmpty()) {
            throw new IllegalArgumentException("message is required");
        }
        autoPrefs(context).edit().putString("settings", settings.toString()).apply();
    }

    /** The log of the auto replies sent, each entry with "at" in ms. */
    public static JSONArray autoReplies(Context context) {
        try {
            return new JSONArray(autoPrefs(context).getString("log", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // ---- Link to a homeserver ----

    /** The link's settings: enabled, homeserver, user, token, device, error. */
    public static SharedPreferences linkPrefs(Context context) {
        return context.getSharedPreferences("ixvoro_sms_link", Context.MODE_PRIVATE);
    }

    public static LinkStatus linkStatus(Context context) {
        SharedPreferences prefs = linkPrefs(context);
        boolean enabled = prefs.getBoolean("enabled", false);
        return new LinkStatus(enabled, enabled && cloud.ixvoro.mobile.sms.SmsLinkService.connected,
                prefs.getString("error", null));
    }

    /** Starts SmsLinkService when the link is enabled and messages can be read. */
    public static void startLink(Context context) {
        if (linkPrefs(context).getBoolean("enabled", false) && MessageProvider.canReadSms(context)) {
            androidx.core.content.ContextCompat.startForegroundService(context,
                    new android.content.Intent(context, cloud.ixvoro.mobile.sms.SmsLinkService.class));
        }
    }

    /** Says bye to the homeserver, turns the link off (keeping the device id) and stops it. */
    public static void disableLink(Context context) {
        SharedPreferences prefs = linkPrefs(context);
        String device = prefs.getString("device", null);
        if (prefs.getString("token", null) != null) {
            messaging.LinkConfig config = new messaging.LinkConfig(prefs.getString("homeserver", ""),
                    prefs.getString("user", ""), prefs.getString("token", ""), device);
            // The request blocks, so it leaves the caller's thread.
            new Thread(new androidx.activity.n_2(14, config), "sms-link-bye").start();
        }
        SharedPreferences.Editor editor = prefs.edit().clear();
        if (device != null) editor.putString("device", device);
        editor.apply();
        context.stopService(new android.content.Intent(context, cloud.ixvoro.mobile.sms.SmsLinkService.class));
    }
}
