/*
 * Static helpers around calls: permission and default-dialer checks, the active SIM list with
 * labels and colors, contact lookup by number, the unseen missed-call count and notification, and
 * mapping telecom phone accounts to subscription ids. getSims builds the SIM list that findSimById
 * and getSubscriptionIdForId reuse. hasPhoneStatePermission gates getSims and the subscription
 * lookups, and hasCallLogPermission gates the missed-call count. notifyMissedCalls recreates
 * absent call channels before posting and uses lookupContact for a single caller's name. Errors
 * from the platform are mostly swallowed and come back as null, -1, 0 or an empty list.
 */
package cloud.ixvoro.mobile.phone;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cloud.ixvoro.mobile.MainActivity;

import com.ixvoro.messages.R;

import model.ContactMatch;

/** Static phone helpers and constants. */
public abstract class PhoneHelper {

    // Default SIM colors, indexed by slot.
    public static final int[] simColors = { -14696614, -13665034, -680437, -2084753 };

    /**
     * Only READ_PHONE_STATE is checked here; the SIM list and the subscription lookups all fail
     * soft when it is missing.
     */
    public static boolean hasPhoneStatePermission(android.content.Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCallLogPermission(android.content.Context context) {
        // Needs both the default dialer role and READ_CALL_LOG.
        return isDefaultDialer(context) && ContextCompat.checkSelfPermission(context,
            Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    /** Creates the incoming, ongoing and missed call channels where they are still absent (API 26+). */
    public static void createNotificationChannels(android.content.Context context) {
        // Notification channels exist only from API 26, so older devices return without doing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        var notificationManager = context.getSystemService(android.app.NotificationManager.class);
        // Each channel is checked on its own, so a repeat call skips channels that already exist.
        // Only the incoming channel gets a ringtone, and the missed channel is created without the
        // call defaults.
        if (channels.CallChannels.getIncomingChannel(notificationManager) == null) {
            var channel = channels.CallChannels.newIncomingChannel(
                context.getString(R.string.call_channel_incoming));
            channels.CallChannels.applyCallDefaults(channel);
            channels.CallChannels.applyCallVisibility(channel);
            channels.CallChannels.applyRingtone(channel);
            notificationManager.createNotificationChannel(channel);
        }
        if (channels.CallChannels.getOngoingChannel(notificationManager) == null) {
            var channel = channels.CallChannels.newOngoingChannel(
                context.getString(R.string.call_channel_ongoing));
            channels.CallChannels.applyCallDefaults(channel);
            channels.CallChannels.applyCallVisibility(channel);
            notificationManager.createNotificationChannel(channel);
        }
        if (channels.CallChannels.getMissedChannel(notificationManager) == null) {
            notificationManager.createNotificationChannel(channels.CallChannels.newMissedChannel(
                context.getString(R.string.call_channel_missed)));
        }
    }

    /** The SIM for a subscription id, or null; only looked up when two or more SIMs are active. */
    public static SimInfo findSimById(android.content.Context context, int subscriptionId) {
        // A negative id means no subscription, so the SIM list is not read.
        if (subscriptionId < 0) return null;
        var sims = getSims(context);
        // On a single-SIM device this returns null even when that SIM's id matches.
        if (sims.size() < 2) return null;
        for (var sim : sims) {
            if (sim.subscriptionId == subscriptionId) return sim;
        }
        return null;
    }

    /** True when this app is the default dialer: asked through RoleManager where it answers,
     *  else through telecom's default dialer package. */
    public static boolean isDefaultDialer(android.content.Context context) {
        // RoleManager is asked only on API 29+ and only when the dialer role is available there;
        // otherwise the telecom default-dialer package is compared with this app's package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var roleManager = context.getSystemService(android.app.role.RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(android.app.role.RoleManager.ROLE_DIALER))
                return roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_DIALER);
        }
        var telecomManager = context.getSystemService(android.telecom.TelecomManager.class);
        return telecomManager != null && context.getPackageName()
            .equals(telecomManager.getDefaultDialerPackage());
    }

    /** The active SIMs, ordered by slot. Empty without READ_PHONE_STATE. */
    public static java.util.ArrayList<SimInfo> getSims(android.content.Context context) {
        var sims = new java.util.ArrayList<SimInfo>();
        // Without the permission the empty list comes back, so callers still get a list and not
        // null.
        if (!hasPhoneStatePermission(context)) return sims;
        // Custom SIM names are stored as "sim.<id>.name".
        var prefs = context.getSharedPreferences("ixvoro_phone",
            android.content.Context.MODE_PRIVATE);
        try {
            var manager = context.getSystemService(
                SubscriptionManager.class);
            // A missing manager or a null list also yields the empty list.
            var infos = manager == null ? null : manager.getActiveSubscriptionInfoList();
            if (infos == null) return sims;
            // The list is sorted in place by SIM slot with MultiComparator order 0, so the result
            // follows slot order.
            infos.sort(new MultiComparator(0));
            for (var info : infos) {
                var subscriptionId = info.getSubscriptionId();
                // A negative slot index is clamped to 0, so the color index and the "SIM n" label
                // never go negative; slot 0 gives "SIM 1".
                var slot = Math.max(0, info.getSimSlotIndex());
                var operator = info.getCarrierName() == null ? "" : info.getCarrierName().toString();
                var number = (String) null;
                // This inner catch leaves number null but still adds the SIM. Without it, the
                // outer catch would drop this SIM and every SIM after it.
                try {
                    number = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? manager.getPhoneNumber(subscriptionId) : info.getNumber();
                } catch (SecurityException ignore) {
                }
                // A custom name wins over "SIM n".
                var custom = prefs.getString("sim." + subscriptionId + ".name", null);
                // The SIM's icon tint, else the slot's default color.
                var color = info.getIconTint();
                // The default is used when the tint is 0 or its RGB bits are all zero, whatever
                // its alpha. Example: slot 5 picks simColors[5 % 4], which is simColors[1].
                if (color == 0 || Integer.bitCount(color & 0xFFFFFF) <= 0)
                    color = simColors[slot % simColors.length];
                var label = custom != null ? custom : ("SIM " + (slot + 1));
                // OR-ing 0xFF000000 forces full opacity. An empty number is stored as null, and
                // custom is kept apart from label so callers can tell a user name from "SIM n".
                sims.add(new SimInfo(subscriptionId, slot, color | 0xFF000000,
                    operator, number == null || number.isEmpty() ? null : number,
                    label, custom));
            }
        } catch (SecurityException ignore) {
        }
        return sims;
    }

    /** The saved contact behind a number — name + thumbnail. Null when unlinked or unreadable. */
    public static ContactMatch lookupContact(android.content.Context context, String number) {
        // A contact lookup also needs READ_CONTACTS; without it the result is null, not an
        // exception.
        if (number == null || number.isEmpty()) return null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) return null;
        try {
            // The number is URI-encoded as one path segment, so characters such as '+' or '#'
            // don't break the filter URI.
            var uri = android.net.Uri.withAppendedPath(
                android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                android.net.Uri.encode(number));
            try (var cursor = context.getContentResolver().query(uri,
                    new String[] { android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME,
                        android.provider.ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI },
                    null, null, null)) {
                // Only the first match is used: column 0 is the display name, and column 1 is the
                // thumbnail, parsed to a Uri when present.
                if (cursor != null && cursor.moveToFirst())
                    return new ContactMatch(cursor.getString(0),
                        cursor.getString(1) == null ? null : android.net.Uri.parse(cursor.getString(1)));
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /** Unseen missed calls (call-log {@code new=1}). 0 without the permission. */
    public static int getNewMissedCallCount(android.content.Context context) {
        // Through hasCallLogPermission this needs the default dialer role as well as
        // READ_CALL_LOG.
        if (!hasCallLogPermission(context)) return 0;
        try {
            try (var cursor = context.getContentResolver().query(
                    android.provider.CallLog.Calls.CONTENT_URI,
                    new String[] { android.provider.CallLog.Calls._ID },
                    android.provider.CallLog.Calls.NEW + "=1 AND "
                        + android.provider.CallLog.Calls.TYPE + "="
                        + android.provider.CallLog.Calls.MISSED_TYPE, null, null)) {
                // The count is the number of matching rows. A null cursor counts as 0, and any
                // query error also returns 0.
                return cursor == null ? 0 : cursor.getCount();
            }
        } catch (Exception ignore) {
            return 0;
        }
    }

    /** Shows the missed-calls notification, or clears it when {@code count} is zero or less.
     *  A single call with a known number shows its caller with call-back and message actions. */
    public static void notifyMissedCalls(int count, android.content.Context context, String singleNumber) {
        var nm = NotificationManagerCompat.from(context);
        // The tag "missed" and id 2 must match the notify call below, or the cancel would leave
        // the notification in place.
        if (count <= 0) {
            nm.cancel("missed", 2);
            return;
        }
        createNotificationChannels(context);
        // Request codes 3, 4 and 5 keep the three pending intents apart. FLAG_UPDATE_CURRENT
        // refreshes an existing one with the current number when the notification is posted again.
        var openLog = PendingIntent.getActivity(context, 3,
            new Intent("cloud.ixvoro.mobile.phone.SHOW_CALLS")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setClass(context, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // createNotificationChannels runs first on every post, so absent call channels are
        // recreated before this notification is built.
        var builder = new NotificationCompat.Builder(context, "calls_missed");
        builder.setSmallIcon(R.drawable.ic_call_missed);
        builder.setColor(context.getColor(R.color.accent));
        builder.setCategory("missed_call");
        builder.setAutoCancel(true);
        builder.setContentIntent(openLog);
        builder.setNumber(count);
        // A count of 1 without a number falls to the plural title, formatted with that count of 1.
        if (count == 1 && singleNumber != null && !singleNumber.isEmpty()) {
            // One call: the caller is shown and the actions act on its number.
            var contact = lookupContact(context, singleNumber);
            builder.setContentTitle(
                context.getString(R.string.call_missed));
            builder.setContentText(contact != null
                ? contact.name : CallerInfo.formatNumber(singleNumber));
            // Call back is a broadcast to CallActionReceiver that carries the number as a tel:
            // URI.
            var callBack = PendingIntent.getBroadcast(context, 4,
                new Intent("cloud.ixvoro.mobile.phone.CALL_BACK",
                    android.net.Uri.fromParts("tel", singleNumber, null), context,
                    CallActionReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_call_answer, context.getString(R.string.call_back), callBack);
            // Message opens MainActivity with SENDTO and an smsto: URI for the same number.
            var message = PendingIntent.getActivity(context, 5,
                new Intent("android.intent.action.SENDTO",
                    android.net.Uri.fromParts("smsto", singleNumber, null), context,
                    MainActivity.class).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_sms_reply, context.getString(R.string.call_message), message);
        } else {
            builder.setContentTitle(
                context.getString(R.string.call_missed_many, count));
        }
        // A SecurityException from posting is ignored, so the call leaves no notification instead
        // of crashing.
        try {
            nm.notify("missed", 2, builder.build());
        } catch (SecurityException ignore) {
        }
    }

    /**
     * Returns -1 for a null handle or without READ_PHONE_STATE. On API 30+ TelephonyManager maps
     * the handle directly; when that gives -1, throws or the API is older, the handle's id string
     * goes through getSubscriptionIdForId.
     */
    public static int getSubscriptionIdForHandle(android.content.Context context, PhoneAccountHandle handle) {
        if (handle == null || !hasPhoneStatePermission(context)) return -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                var manager = context.getSystemService(TelephonyManager.class);
                var subscriptionId = manager == null ? -1 : manager.getSubscriptionId(handle);
                if (subscriptionId != -1) return subscriptionId;
            }
        } catch (Exception ignore) {
        }
        return getSubscriptionIdForId(context, handle.getId());
    }

    /** The subscription behind a phone account id, or -1: tried as a call-capable account's id,
     *  then as a subscription id written as text, then as starting with a SIM's ICCID. */
    public static int getSubscriptionIdForId(android.content.Context context, String id) {
        // Empty or null ids, or a missing READ_PHONE_STATE, give -1 before any lookup.
        if (id == null || id.isEmpty() || !hasPhoneStatePermission(context)) return -1;
        try {
            var telecom = context.getSystemService(android.telecom.TelecomManager.class);
            // This first pass runs only on API 30+, where a matching call-capable account can be
            // mapped with getSubscriptionId(handle); an account that maps to -1 is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && telecom != null) {
                var telephony = context.getSystemService(TelephonyManager.class);
                for (var handle : telecom.getCallCapablePhoneAccounts()) {
                    if (!id.equals(handle.getId())) continue;
                    var subscriptionId = telephony.getSubscriptionId(handle);
                    if (subscriptionId != -1) return subscriptionId;
                }
            }
        } catch (Exception ignore) {
        }
        // The second pass treats the id as the subscription id written as text: an id of "3"
        // matches the SIM whose subscription id is 3.
        for (var sim : getSims(context)) {
            if (id.equals(String.valueOf(sim.subscriptionId))) return sim.subscriptionId;
        }
        try {
            var manager = context.getSystemService(
                SubscriptionManager.class);
            var infos = manager == null ? null : manager.getActiveSubscriptionInfoList();
            if (infos != null) for (var info : infos) {
                var iccId = info.getIccId();
                // The third pass uses startsWith, so an id made of a SIM's ICCID followed by extra
                // characters still resolves to that subscription; empty ICCIDs are skipped, since
                // every id would start with one.
                if (iccId != null && !iccId.isEmpty() && id.startsWith(iccId))
                    return info.getSubscriptionId();
            }
        } catch (SecurityException ignore) {
        }
        // -1 means none of the three passes matched.
        return -1;
    }
}
