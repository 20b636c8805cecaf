package app.messages;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.BlockedNumberContract;
import android.provider.BlockedNumberContract.BlockedNumbers;
import android.telephony.PhoneNumberUtils;

import com.capacitorjs.plugins.pushnotifications.a_2;
import com.getcapacitor.JSObject;
import com.ixvoro.messages.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** The SMS area's helpers: sending, MMS download and parsing, the message notification and
 *  its channels, number blocking, auto replies and the homeserver link settings. */
public final class FileUtils {

    private FileUtils() {}

    // ---- Sending ----

    /** Sends a text (SMS) or, with files, an MMS to the recipients; gives the thread id. */
    public static long sendSms(Context context, List<String> to, String body, List<?> files, int sub) {
        throw new UnsupportedOperationException("[sms]");
    }

    /** The page's attachments as MIME parts. */
    public static ArrayList<MimePart> parseAttachments(JSONArray files) throws CodedException {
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
        throw new UnsupportedOperationException("[sms]");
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

    /** The auto-reply hook for an incoming message from a number. */
    public static void onMessageReceived(Context context, String from, int sub, long thread) {
        throw new UnsupportedOperationException("[sms]");
    }

    /** Stores the page's auto-reply settings. */
    public static void saveAutoReplies(Context context, JSObject settings) throws JSONException {
        throw new UnsupportedOperationException("[sms]");
    }

    /** The log of the auto replies sent, each entry with "at" in ms. */
    public static JSONArray autoReplies(Context context) {
        throw new UnsupportedOperationException("[sms]");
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
