/*
 * Reads and writes the Android SMS and MMS provider and turns its rows into Capacitor JSObject and
 * JSArray values. getConversations joins thread rows with canonical addresses, unread counts and
 * per-thread subscriptions, which it first gathers into HashMaps. getThreadMessages pages one
 * thread by merging SMS and MMS rows on a shared millisecond timeline. Attachments are fetched
 * later by part id through loadAttachmentDataUrl, which downsizes images and transcodes AMR or
 * 3GPP audio through a cache directory. The writing helpers insert inbox SMS and full MMS rows
 * with their address and part rows, and update send status.
 */
package app.messages;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import cloud.ixvoro.mobile.phone.MultiComparator;
import cloud.ixvoro.mobile.sms.SmsStatusReceiver;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no state between calls; each method opens its own cursors
 * and closes them through try-with-resources.
 */
public abstract class MessageProvider {

    /**
     * Thread list with date, recipient ids, snippet and counts; getConversations queries it sorted
     * by date, and getThreadAddresses scans it whole.
     */
    public static final Uri conversationsUri = Uri.parse("content://mms-sms/conversations?simple=true");
    /**
     * Maps the numeric ids in a thread's recipient list to phone numbers or other addresses.
     */
    public static final Uri canonicalAddressesUri = Uri.parse("content://mms-sms/canonical-addresses");
    /**
     * Part rows of every MMS; each use filters them by MSG_ID or _ID.
     */
    public static final Uri mmsPartUri = Uri.parse("content://mms/part");
    // ---- Plumbing ----

    public static boolean isDefaultSmsApp(Context context) {
        // On Android 10 and later the SMS role is checked first; when RoleManager is missing or
        // the role is unavailable, the check falls back to comparing the default SMS package with
        // this app's package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                return roleManager.isRoleHeld(RoleManager.ROLE_SMS);
            }
        }
        String defaultPackage = Telephony.Sms.getDefaultSmsPackage(context);
        return context.getPackageName().equals(defaultPackage);
    }

    public static boolean canReadSms(Context context) {
        // Both conditions must hold, so holding the SMS role without the READ_SMS grant still
        // yields false.
        return isDefaultSmsApp(context) &&
               ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public static Long getOrCreateThreadId(Context context, List<String> recipients) {
        try {
            // The list is copied into a HashSet, so duplicate recipients collapse before the
            // provider finds or creates the thread; any exception yields null instead of
            // propagating.
            return Telephony.Threads.getOrCreateThreadId(context, new HashSet<>(recipients));
        } catch (Exception e) {
            return null;
        }
    }

    public static long getThreadIdForUri(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{
            Telephony.Sms.THREAD_ID
        }, null, null, null)) {
            // Returns the thread id of the first row the uri returns; -1 stands for no row, a null
            // cursor or a failed query, so callers must check for it.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    public static void markThreadRead(Context context, long threadId) {
        // Both READ and SEEN are set to 1, so the message counts as neither unread nor new.
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        String[] args = {String.valueOf(threadId)};
        try {
            // The WHERE clause touches only rows still unread or unseen, so rows already marked
            // are not rewritten; SMS and MMS live in separate tables and need separate updates,
            // and a failure in either update is ignored.
            context.getContentResolver()
                    .update(Telephony.Sms.CONTENT_URI, values, "thread_id=? AND (read=0 OR seen=0)", args);
            context.getContentResolver()
                    .update(Telephony.Mms.CONTENT_URI, values, "thread_id=? AND (read=0 OR seen=0)", args);
        } catch (Exception ignored) {
        }
    }

    // ---- Reading ----

    public static JSArray getConversations(Context context) {
        // Builds the thread list in four passes: canonical ids to addresses, unread counts per
        // thread, subscriptions per thread, and then one walk over the thread rows, newest first,
        // that combines them. Each lookup map is filled before the thread cursor is read, so each
        // thread costs only map lookups plus one contact-name lookup per address.
        ContentResolver cr = context.getContentResolver();

        // Canonical address id -> phone number
        HashMap<Long, String> addressById = new HashMap<>();
        // Unlike the subscription pass, this query has no catch, so a missing _id or address
        // column throws out of getConversations.
        try (
            Cursor c = cr.query(canonicalAddressesUri, null, null, null, null)) {
            int idIdx = (c == null) ? -1 : c.getColumnIndexOrThrow(Telephony.CanonicalAddressesColumns._ID);
            int addressIdx = (c == null) ? -1 : c.getColumnIndexOrThrow(Telephony.CanonicalAddressesColumns.ADDRESS);
            while (c != null && c.moveToNext()) {
                addressById.put(c.getLong(idIdx), c.getString(addressIdx));
            }
        }

        // Thread id -> unread count (over all messages regardless of subscription)
        HashMap<Long, Integer> unreadByThread = new HashMap<>();
        // Only incoming messages count: SMS with read=0 and the inbox type, and MMS with read=0 in
        // the inbox box. Both are summed into one map, so a thread's unread value covers both
        // tables.
        countUnreadByThread(cr, Telephony.Sms.CONTENT_URI, Telephony.Sms.READ + "=0 AND " + Telephony.Sms.TYPE + "=" + Telephony.Sms.MESSAGE_TYPE_INBOX, unreadByThread);
        countUnreadByThread(cr, Telephony.Mms.CONTENT_URI, Telephony.Mms.READ + "=0 AND " + Telephony.Mms.MESSAGE_BOX + "=" + Telephony.Mms.MESSAGE_BOX_INBOX, unreadByThread);

        // Thread id -> every subscription that contributed a message to the thread (SMS
        // and MMS), plus the subscription of its most recent message.
        HashMap<Long, Set<Integer>> subsByThread = new HashMap<>();
        HashMap<Long, long[]> latestByThread = new HashMap<>();
        // The multipliers put SMS dates (already in milliseconds) and MMS dates (in seconds) on
        // one scale, so the latest message across both tables wins. For example, an MMS stored at
        // 5 s compares as 5000 ms and beats an SMS at 4200 ms.
        collectThreadSubscriptions(cr, Telephony.Sms.CONTENT_URI, 1, subsByThread, latestByThread);
        collectThreadSubscriptions(cr, Telephony.Mms.CONTENT_URI, 1000, subsByThread, latestByThread);

        // One ContactNames instance is reused for every address in the list.
        ContactNames addressResolver = new ContactNames(context);
        JSArray result = new JSArray();
        String[] projection = {
            Telephony.Threads._ID,
            Telephony.Threads.DATE,
            Telephony.Threads.RECIPIENT_IDS,
            Telephony.Threads.SNIPPET,
            Telephony.Threads.SNIPPET_CHARSET,
            Telephony.Threads.HAS_ATTACHMENT,
            Telephony.Threads.MESSAGE_COUNT
        };

        // Rows arrive newest first, and the returned array keeps that order.
        try (Cursor cursor = cr.query(conversationsUri, projection, null, null, Telephony.Threads.DATE + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Skip threads with no messages.
                if (cursor.getInt(6) == 0) {
                    continue;
                }

                long threadId = cursor.getLong(0);

                JSONArray addresses = new JSArray();
                JSONArray names = new JSArray();
                String recipientIds = cursor.getString(2);
                if (recipientIds != null) {
                    // RECIPIENT_IDS is a space-separated list of canonical ids; trimming and
                    // splitting on runs of spaces avoids empty tokens from doubled spaces, and the
                    // isEmpty check catches an all-blank value.
                    for (String idStr : recipientIds.trim().split(" +")) {
                        if (idStr.isEmpty()) {
                            continue;
                        }
                        long canonicalId;
                        try {
                            canonicalId = Long.parseLong(idStr);
                        } catch (NumberFormatException e) {
                            // An unparsable id is looked up as -1 instead of aborting the whole
                            // recipient list.
                            canonicalId = -1;
                        }
                        String number = addressById.get(canonicalId);
                        // Ids without a canonical address are skipped for both arrays together, so
                        // addresses and names stay parallel: names[i] belongs to addresses[i], or
                        // is JSON null when no contact is found.
                        if (number != null) {
                            addresses.put(number);
                            Object name = addressResolver.lookup(number);
                            names.put(name != null ? name : JSONObject.NULL);
                        }
                    }
                }

                JSObject thread = new JSObject();
                thread.put("id", String.valueOf(threadId));
                thread.put("addresses", addresses);
                thread.put("names", names);
                // The snippet carries its own charset code, so it goes through decodeSmsText the
                // same way an MMS subject does.
                thread.put("snippet", decodeSmsText(cursor.getString(3), cursor.getInt(4)));
                thread.put("date", cursor.getLong(1));
                // Threads with no unread inbox message are absent from the map and report 0.
                thread.put("unread", unreadByThread.containsKey(threadId) ? unreadByThread.get(threadId) : 0);
                thread.put("attachment", cursor.getInt(5) != 0);
                // The sims array lists the subscription of the newest message first, then every
                // other subscription in the order the provider returned them, with no repeats. For
                // example, if the rows come back as sub 1 then sub 2 and sub 2 holds the newest
                // message, the result is [2, 1].
                JSONArray sims = new JSArray();
                long[] latest = latestByThread.get(threadId);
                if (latest != null) {
                    sims.put((int) latest[1]);
                }
                Set<Integer> threadSubs = subsByThread.get(threadId);
                if (threadSubs != null) {
                    for (Integer sub : threadSubs) {
                        // The latest entry stores its sub in a long array, so it is cast back to
                        // int before comparing it with the unboxed set entry.
                        if (latest == null || sub != (int) latest[1]) {
                            sims.put(sub);
                        }
                    }
                }
                thread.put("sims", sims);
                result.put(thread);
            }
        }

        return result;
    }

    /**
     * Adds one per matching row to that row's thread count. The map is shared across calls, so SMS
     * and MMS counts accumulate, and a query failure propagates to the caller.
     */
    public static void countUnreadByThread(ContentResolver cr, Uri uri, String selection,
            HashMap<Long, Integer> unreadByThread) {
        try (Cursor cursor = cr.query(uri, new String[]{"thread_id"}, selection, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                Integer count = unreadByThread.get(threadId);
                unreadByThread.put(threadId, count == null ? 1 : count + 1);
            }
        }
    }

    // dateMultiplier brings the table's date column to milliseconds (MMS dates are seconds).
    public static void collectThreadSubscriptions(ContentResolver cr, Uri uri, int dateMultiplier,
            HashMap<Long, Set<Integer>> subsByThread, HashMap<Long, long[]> latestByThread) {
        // Rows with a negative sub_id are excluded, so messages with no known subscription add
        // nothing to either map, and such a thread reports an empty sims array.
        try (Cursor cursor = cr.query(uri, new String[]{"thread_id", "sub_id", "date"}, "sub_id>=0", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                int sub = cursor.getInt(1);
                long date = cursor.getLong(2) * dateMultiplier;
                Set<Integer> subs = subsByThread.get(threadId);
                if (subs == null) {
                    subs = new LinkedHashSet<>();
                    subsByThread.put(threadId, subs);
                }
                subs.add(sub);
                long[] latest = latestByThread.get(threadId);
                // Because the comparison is strictly greater, the first row seen wins when two
                // messages share a date, so ties resolve by provider order.
                if (latest == null || date > latest[0]) {
                    latestByThread.put(threadId, new long[]{date, sub});
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns one page of a thread as messages plus a more flag: at most limit messages older than
     * beforeDate, newest first. Each table is read up to limit+1 rows, the two partial lists are
     * merged and sorted, and the result is cut back to limit, so a page can mix SMS and MMS in any
     * ratio. Passing the oldest date of a page as beforeDate selects only rows older than it.
     */
    public static JSObject getThreadMessages(Context context, long threadId, long beforeDate, int limit) {
        ContentResolver cr = context.getContentResolver();

        // SMS and MMS are collected into one list, then sorted and limited together.
        ArrayList<JSObject> messages = new ArrayList<>();

        String threadIdStr = String.valueOf(threadId);
        // beforeDate > 0 = only messages older than that date (ms); otherwise the latest page.
        // SMS date and MMS (date*1000) share one ms timeline, so a single bound works for both tables.
        boolean hasDateBound = beforeDate > 0;

        // ---- SMS ----
        String smsSelection = Telephony.Sms.THREAD_ID + "=? AND "
                + Telephony.Sms.TYPE + "<>" + Telephony.Sms.MESSAGE_TYPE_DRAFT
                + (hasDateBound ? (" AND " + Telephony.Sms.DATE + "<?") : "");
        // The arguments match the placeholders in order: the thread id, then the date bound only
        // when the selection includes it.
        String[] smsArgs = hasDateBound
                ? new String[]{threadIdStr, String.valueOf(beforeDate)}
                : new String[]{threadIdStr};
        boolean smsMore = false;
        int smsCount = 0;
        try (Cursor cursor = cr.query(Telephony.Sms.CONTENT_URI, new String[]{
                Telephony.Sms._ID,
                Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE,
                Telephony.Sms.TYPE,
                Telephony.Sms.READ,
                Telephony.Sms.SUBSCRIPTION_ID,
                Telephony.Sms.STATUS
            }, smsSelection, smsArgs, Telephony.Sms.DATE + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // The counter passes limit only on row limit+1, which sets smsMore and is not
                // added, so this table contributes at most limit rows. With limit 0, the first row
                // already sets smsMore.
                if (smsCount++ >= limit) {
                    smsMore = true;
                    break;
                }
                JSObject msg = new JSObject();
                msg.put("id", "s" + cursor.getLong(0));
                int type = cursor.getInt(4);
                // Anything outside the inbox type, such as sent, outbox, queued or failed, counts
                // as the user's own message.
                msg.put("own", type != Telephony.Sms.MESSAGE_TYPE_INBOX);
                // Delivery status only matters for sent messages: a completed report means
                // "delivered", anything else (including STATUS_NONE, -1) stays "sent".
                int smsStatus = cursor.isNull(7) ? Telephony.TextBasedSmsColumns.STATUS_NONE : cursor.getInt(7);
                String status;
                switch (type) {
                    case Telephony.Sms.MESSAGE_TYPE_INBOX:
                        status = "received";
                        break;
                    case Telephony.Sms.MESSAGE_TYPE_SENT:
                        status = (smsStatus >= Telephony.TextBasedSmsColumns.STATUS_COMPLETE
                                && smsStatus < Telephony.TextBasedSmsColumns.STATUS_PENDING)
                                ? "delivered" : "sent";
                        break;
                    case Telephony.Sms.MESSAGE_TYPE_FAILED:
                        status = "failed";
                        break;
                    // Remaining types, such as outbox and queued, report sending.
                    default:
                        status = "sending";
                }
                msg.put("status", status);
                msg.put("address", cursor.getString(1));
                msg.put("body", cursor.getString(2) == null ? "" : cursor.getString(2));
                msg.put("date", cursor.getLong(3));
                msg.put("read", cursor.getInt(5) != 0);
                // A null SUBSCRIPTION_ID becomes -1, so the sim field is always a number.
                msg.put("sim", cursor.isNull(6) ? -1 : cursor.getInt(6));
                // SMS carries no parts, but the empty array gives every message the same shape as
                // an MMS.
                msg.put("attachments", new JSArray());
                messages.add(msg);
            }
        }

        // ---- MMS ----
        String mmsSelection = Telephony.Mms.THREAD_ID + "=? AND "
                + Telephony.Mms.MESSAGE_BOX + "<>" + Telephony.Mms.MESSAGE_BOX_DRAFTS
                + (hasDateBound ? (" AND " + Telephony.Mms.DATE + "<?") : "");
        // MMS date is seconds; beforeDate is ms, so compare against the ms bound / 1000, rounded
        // up, so an MMS earlier in the bound's second is kept.
        String[] mmsArgs = hasDateBound
                ? new String[]{threadIdStr, String.valueOf((beforeDate + 999) / 1000)}
                : new String[]{threadIdStr};
        // Worked example of the MMS bound: beforeDate 1500 ms gives (1500+999)/1000 = 2, so date<2
        // keeps an MMS stored at 1 s (1000 ms) and excludes one at 2 s. The mmsMore flag mirrors
        // smsMore for this table.
        boolean mmsMore = false;
        int mmsCount = 0;
        try (Cursor cursor = cr.query(Telephony.Mms.CONTENT_URI, new String[]{
                Telephony.Mms._ID,
                Telephony.Mms.DATE,
                Telephony.Mms.MESSAGE_BOX,
                Telephony.Mms.READ,
                Telephony.Mms.MESSAGE_TYPE,
                Telephony.Mms.SUBJECT,
                Telephony.Mms.SUBJECT_CHARSET,
                Telephony.Mms.SUBSCRIPTION_ID
            }, mmsSelection, mmsArgs, Telephony.Mms.DATE + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // This is the same limit+1 probe as in the SMS loop; the MMS read stops
                // independently of how many SMS rows were kept.
                if (mmsCount++ >= limit) {
                    mmsMore = true;
                    break;
                }
                long mmsId = cursor.getLong(0);
                int box = cursor.getInt(2);

                JSObject msg = new JSObject();
                msg.put("id", "m" + mmsId);
                // As with SMS, anything outside the inbox box counts as the user's own message.
                msg.put("own", box != Telephony.Mms.MESSAGE_BOX_INBOX);
                int messageType = cursor.getInt(4);
                String mmsStatus;
                // 130 = m-notification-ind: not downloaded yet
                if (messageType == 130) {
                    mmsStatus = "pending";
                } else switch (box) {
                    case Telephony.Mms.MESSAGE_BOX_INBOX:
                        mmsStatus = "received";
                        break;
                    case Telephony.Mms.MESSAGE_BOX_SENT:
                        mmsStatus = "sent";
                        break;
                    case Telephony.Mms.MESSAGE_BOX_FAILED:
                        mmsStatus = "failed";
                        break;
                    default:
                        mmsStatus = "sending";
                }
                msg.put("status", mmsStatus);
                // The sender is looked up only for incoming MMS, at one extra query per message;
                // own messages get a null address and so receive no contact name later.
                msg.put("address", box == Telephony.Mms.MESSAGE_BOX_INBOX
                        ? getMmsFromAddress(cr, mmsId) : null);
                // Seconds are scaled to milliseconds so the merged sort compares MMS and SMS dates
                // directly.
                msg.put("date", cursor.getLong(1) * 1000);
                msg.put("read", cursor.getInt(3) != 0);
                msg.put("sim", cursor.isNull(7) ? -1 : cursor.getInt(7));

                // The body is the decoded subject followed by each plain-text part, joined by
                // newlines. For example, subject Hi and one text part Yo give Hi, a newline, then
                // Yo.
                StringBuilder body = new StringBuilder();
                String subject = decodeSmsText(cursor.getString(5), cursor.getInt(6));
                if (!subject.isEmpty()) {
                    body.append(subject);
                }

                JSArray attachments = new JSArray();
                // Parts are read in SEQ order, so text and attachments keep their order within the
                // message.
                try (Cursor parts = cr.query(mmsPartUri, new String[]{
                        Telephony.Mms.Part._ID,
                        Telephony.Mms.Part.CONTENT_TYPE,
                        Telephony.Mms.Part.TEXT,
                        Telephony.Mms.Part.NAME,
                        Telephony.Mms.Part.CONTENT_LOCATION
                    }, Telephony.Mms.Part.MSG_ID + "=?", new String[]{String.valueOf(mmsId)}, Telephony.Mms.Part.SEQ)) {
                    while (parts != null && parts.moveToNext()) {
                        // A null content type becomes empty and lands in the attachment branch
                        // with an empty type; lowercasing with Locale.ROOT keeps the comparisons
                        // independent of the device locale.
                        String contentType = parts.getString(1) == null ? "" : parts.getString(1).toLowerCase(Locale.ROOT);
                        // The SMIL layout part becomes neither body text nor an attachment.
                        if (contentType.equals("application/smil")) {
                            continue;
                        }
                        // startsWith also accepts text/plain with parameters, such as a charset
                        // suffix.
                        if (contentType.startsWith("text/plain")) {
                            String text = parts.getString(2);
                            if (text == null) {
                                // Text not stored inline is read from the part stream, capped at 1
                                // MB and decoded as UTF-8; an oversized or unreadable part adds
                                // nothing to the body.
                                byte[] partData = readPartBytes(cr, parts.getLong(0), 1024 * 1024);
                                text = partData == null ? null : new String(partData, StandardCharsets.UTF_8);
                            }
                            if (text != null && !text.isEmpty()) {
                                body.append(body.length() > 0 ? "\n" : "").append(text);
                            }
                        } else {
                            JSObject attachment = new JSObject();
                            attachment.put("id", String.valueOf(parts.getLong(0)));
                            attachment.put("type", contentType);
                            // The display name falls back to the content location when the part
                            // has no NAME.
                            attachment.put("name", parts.getString(3) != null ? parts.getString(3)
                                    : parts.getString(4));
                            attachments.put(attachment);
                        }
                    }
                }
                msg.put("body", body.toString());
                msg.put("attachments", attachments);
                messages.add(msg);
            }
        }

        // Merge newest-first across both tables, apply the limit, then add contact names
        // to incoming messages.
        messages.sort(new MultiComparator(3));
        boolean more = smsMore || mmsMore;
        // Example: limit 20 with 15 SMS and 10 MMS older than the bound gives 25 merged entries,
        // which are cut to 20 with more set to true, even though neither table alone overflowed.
        if (messages.size() > limit) {
            messages = new ArrayList<>(messages.subList(0, limit));
            more = true;
        }
        JSArray messagesArray = new JSArray();
        for (JSObject message : messages) {
            messagesArray.put(message);
        }
        // Names are resolved only after the cut, so no lookups are spent on messages that were
        // dropped.
        ContactNames addressResolver = new ContactNames(context);
        for (int i = 0; i < messagesArray.length(); i++) {
            JSObject message = (JSObject) messagesArray.opt(i);
            String address = message.optString("address", null);
            // Only incoming messages that have an address get a name field; own messages never
            // carry the key.
            if (address != null && !message.optBoolean("own")) {
                Object name = addressResolver.lookup(address);
                message.put("name", name != null ? name : JSONObject.NULL);
            }
        }

        JSObject result = new JSObject();
        result.put("messages", messagesArray);
        result.put("more", more);
        return result;
    }

    /**
     * Reads a part's stream into memory in 16 KB chunks. The size check runs after each chunk, so
     * up to maxBytes plus one chunk may be read before it gives up. Null covers a missing stream,
     * an oversized part and any read error alike, so callers cannot tell these cases apart.
     */
    public static byte[] readPartBytes(ContentResolver cr, long partId, int maxBytes) {
        // Returns null when the part is larger than maxBytes.
        try (InputStream in = cr.openInputStream(Uri.parse("content://mms/part/" + partId))) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            // A read returning 0 or -1 ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                if (out.size() > maxBytes) {
                    return null;
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first From address row of the MMS, or null when there is none; query errors are
     * not caught and propagate to the caller.
     */
    public static String getMmsFromAddress(ContentResolver cr, long mmsId) {
        // Address type 137 = From
        try (
            Cursor cursor = cr.query(Uri.parse("content://mms/" + mmsId + "/addr"), new String[]{
                Telephony.Mms.Addr.ADDRESS
            }, Telephony.Mms.Addr.TYPE + "=137", null, null)) {
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
        }
    }

    public static JSObject getMmsNotificationInfo(Context context, long mmsId) {
        // Reads what is needed to fetch a notification's content: content location, transaction
        // id, subscription (-1 when null) and sender. Null means no MMS row has this id; query
        // failures propagate.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/" + mmsId),
                new String[]{
                    Telephony.Mms.CONTENT_LOCATION,
                    Telephony.Mms.TRANSACTION_ID,
                    Telephony.Mms.SUBSCRIPTION_ID
                }, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            JSObject info = new JSObject();
            info.put("location", cursor.getString(0));
            info.put("transaction", cursor.getString(1));
            info.put("sub", cursor.isNull(2) ? -1 : cursor.getInt(2));
            info.put("from", getMmsFromAddress(context.getContentResolver(), mmsId));
            return info;
        }
    }

    /**
     * Reports whether a retrieved MMS with this transaction id is already stored, by looking for
     * any row that matches it with message type 132. A null id answers false without a query, and
     * so does any query error.
     */
    public static boolean hasRetrievedMms(Context context, String transactionId) {
        if (transactionId == null) {
            return false;
        }
        try {
            // m_type 132 = m-retrieve-conf
            String selection = transactionId != null ? "tr_id=? AND m_type=132" : "ct_l=?";
            try (Cursor cursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI,
                    new String[]{Telephony.Mms._ID}, selection, new String[]{transactionId}, null)) {
                return cursor != null && cursor.moveToFirst();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds the thread by scanning every conversation row, since the query has no selection, then
     * resolves each recipient id with its own canonical-address query. An unknown thread gives an
     * empty list, and blank addresses are dropped, so the list can be shorter than the recipient
     * ids.
     */
    public static ArrayList<String> getThreadAddresses(Context context, long threadId) {
        ArrayList<String> addresses = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        String recipientIds = null;
        try (Cursor cursor = cr.query(conversationsUri,
                new String[]{Telephony.Threads._ID, Telephony.Threads.RECIPIENT_IDS}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getLong(0) == threadId) {
                    recipientIds = cursor.getString(1);
                    break;
                }
            }
        }
        if (recipientIds != null) {
            for (String idStr : recipientIds.trim().split(" +")) {
                if (idStr.isEmpty()) {
                    continue;
                }
                try (Cursor address = cr.query(canonicalAddressesUri, null, "_id=?", new String[]{idStr}, null)) {
                    if (address != null && address.moveToFirst()) {
                        String number = address.getString(address.getColumnIndexOrThrow("address"));
                        if (number != null && !number.trim().isEmpty()) {
                            addresses.add(number);
                        }
                    }
                }
            }
        }
        return addresses;
    }

    /**
     * Null text becomes an empty string, so callers can append it or call isEmpty without a null
     * test.
     */
    public static String decodeSmsText(String text, int charset) {
        if (text == null) {
            return "";
        }
        // 0 / 106 (UTF-8) / 3 (US-ASCII) need no re-decoding
        if (charset != 0 && charset != 106 && charset != 3) {
            try {
                // The stored chars are turned back into one byte each through ISO-8859-1, then
                // decoded with the charset SmsHelpers.charsetOf maps the code to. Any
                // failure returns the text unchanged.
                return new String(text.getBytes("ISO-8859-1"), SmsHelpers.charsetOf(charset));
            } catch (Exception e) {
                return text;
            }
        }
        return text;
    }

    /**
     * Produces a data: URL for one MMS part; a part with no row or content type, or larger than 8
     * MB, gives null. Still images other than GIF are downsampled and re-encoded as JPEG at
     * quality 85, and AMR and 3GPP audio is transcoded to m4a through a cache. Everything else,
     * including an image or audio that fails conversion, is returned base64-encoded under its
     * lowercased original type.
     */
    public static String loadAttachmentDataUrl(Context context, long partId) {
        ContentResolver cr = context.getContentResolver();
        String contentType;
        try (Cursor info = cr.query(mmsPartUri, new String[]{Telephony.Mms.Part.CONTENT_TYPE}, Telephony.Mms.Part._ID + "=?", new String[]{String.valueOf(partId)}, null)) {
            contentType = (info != null && info.moveToFirst()) ? info.getString(0) : null;
        }
        if (contentType == null) {
            return null;
        }
        byte[] data = readPartBytes(cr, partId, 8 * 1024 * 1024);
        if (data == null) {
            return null;
        }

        String normalizedContentType = contentType.toLowerCase(Locale.ROOT);
        if (normalizedContentType.startsWith("image/") && !normalizedContentType.equals("image/gif")) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first decode reads only the dimensions, so no pixel memory is used before the
            // sample size is chosen.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            int sampleSize = 1;
            int maxDim = Math.max(opts.outWidth, opts.outHeight);
            // Doubles the power-of-two sample size while half the decoded longest side is still at
            // least 1600 px. Example: 4000 px gives 4000/2 = 2000, so the size becomes 2; then
            // 4000/4 = 1000 stops the loop, and the image decodes at about 2000 px. A side under
            // 3200 px stays at size 1, and so does a failed bounds decode, whose dimensions are
            // negative.
            while (maxDim / (sampleSize * 2) >= 1600) {
                sampleSize *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            // A null bitmap means the bytes could not be decoded as an image, so control falls
            // through to the plain data URL.
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                // The bitmap is recycled right after compression because only the JPEG bytes are
                // needed from then on.
                bitmap.recycle();
                return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            }
        }

        // AMR / 3GPP audio is transcoded to AAC (m4a) for the data URL; the result is
        // cached on disk.
        if (normalizedContentType.equals("audio/amr") || normalizedContentType.equals("audio/amr-wb")
                || normalizedContentType.equals("audio/x-amr") || normalizedContentType.equals("audio/3gpp")
                || normalizedContentType.equals("audio/3gpp2")) {
            // Transcoded audio is cached per part id, so a later request for the same part reads
            // the m4a file instead of transcoding again.
            File aacDir = new File(context.getCacheDir(), "mms-aac");
            File cached = new File(aacDir, String.valueOf(partId) + ".m4a");
            byte[] aacData = null;
            File amrTemp = null;
            File aacTemp = null;
            try {
                if (cached.isFile()) {
                    aacData = SmsStatusReceiver.readFileBytes(cached);
                } else if (aacDir.isDirectory() || aacDir.mkdirs()) {
                    amrTemp = File.createTempFile("amr-", ".amr", aacDir);
                    aacTemp = File.createTempFile("aac-", ".m4a", aacDir);
                    try (FileOutputStream out = new FileOutputStream(amrTemp)) {
                        out.write(data);
                    }
                    // The source bytes go to a temp file first because transcodeToAac works on
                    // file paths; an output of zero bytes counts as a failure.
                    if (SmsHelpers.transcodeToAac(amrTemp.getPath(), aacTemp.getPath())) {
                        byte[] transcoded = SmsStatusReceiver.readFileBytes(aacTemp);
                        if (transcoded.length > 0) {
                            // The finished file is moved into the cache; when the rename fails,
                            // any file left at the cache path is deleted so a later call does not
                            // read it, and the bytes already read are still returned.
                            if (!aacTemp.renameTo(cached)) {
                                cached.delete();
                            }
                            aacData = transcoded;
                        }
                    }
                }
            } catch (Exception | LinkageError ignored) {
                // Transcoding failed: fall back to the original data.
            } finally {
                // Temp files are removed on every path; after a successful rename, the delete on
                // aacTemp finds nothing at its old path.
                if (amrTemp != null) amrTemp.delete();
                if (aacTemp != null) aacTemp.delete();
            }
            // aacData stays null on any failure, so control falls through to the original audio
            // bytes and type.
            if (aacData != null) {
                return "data:audio/mp4;base64," + Base64.encodeToString(aacData, Base64.NO_WRAP);
            }
        }

        return "data:" + normalizedContentType + ";base64," + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Lists the numbers of the active subscriptions. Without READ_PHONE_STATE, or after a
     * SecurityException, the list is empty. Android 13 and later ask SubscriptionManager for each
     * number, earlier versions read it from SubscriptionInfo, and empty numbers are skipped.
     */
    public static ArrayList<String> getOwnPhoneNumbers(Context context) {
        ArrayList<String> numbers = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return numbers;
        }
        try {
            SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> subs = (sm == null) ? null : sm.getActiveSubscriptionInfoList();
            if (subs != null) {
                for (SubscriptionInfo info : subs) {
                    String number = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            ? sm.getPhoneNumber(info.getSubscriptionId())
                            : info.getNumber();
                    if (number != null && !number.isEmpty()) {
                        numbers.add(number);
                    }
                }
            }
        } catch (SecurityException ignored) {
        }
        return numbers;
    }

    /**
     * Builds a recipient list with the peer first. The To and Cc addresses are added only when
     * they hold more than one address in total, and the user's own numbers are filtered out with
     * PhoneNumberUtils.compare. The LinkedHashSet drops exact duplicates and keeps first-seen
     * order; neither to nor cc may be null.
     */
    public static ArrayList<String> collectRecipients(Context context, String peer, List<String> to, List<String> cc) {
        ArrayList<String> own = getOwnPhoneNumbers(context);
        Set<String> recipients = new LinkedHashSet<>();
        if (peer != null) {
            recipients.add(peer);
        }
        List<String> all = new ArrayList<>(to);
        all.addAll(cc);
        // Example: peer B with to [A, own number] gives [B, A]; with to [A] alone, only [B] is
        // returned, because a single To or Cc address is ignored.
        if (all.size() > 1) {
            for (String address : all) {
                boolean isOwn = false;
                for (String mine : own) {
                    if (PhoneNumberUtils.compare(address, mine)) {
                        isOwn = true;
                        break;
                    }
                }
                if (!isOwn) {
                    recipients.add(address);
                }
            }
        }
        return new ArrayList<>(recipients);
    }

    // ---- Writing ----

    public static void updateMessageStatus(Context context, Uri uri, int status, int resultCode) {
        // The status argument is written into the TYPE column, so it takes message type values
        // such as sent or failed, not delivery-report codes. A resultCode of 0 leaves ERROR_CODE
        // untouched, and errors from the update propagate.
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.TYPE, status);
        if (resultCode != 0) {
            values.put(Telephony.TextBasedSmsColumns.ERROR_CODE, resultCode);
        }
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Stores a received SMS as unread and unseen. DATE is the local receive time while DATE_SENT
     * keeps the given send timestamp, and a negative subId leaves the subscription column unset.
     */
    public static Uri insertInboxSms(int subId, long dateSent, Context context, String address, String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.DATE_SENT, dateSent);
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        if (subId >= 0) {
            values.put(Telephony.Sms.SUBSCRIPTION_ID, subId);
        }
        return context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    /**
     * Adds one address row under the given MMS addr uri, tagged with charset 106 (UTF-8).
     */
    public static void insertAddress(ContentResolver cr, Uri addrUri, String address, int type) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.Addr.ADDRESS, address);
        values.put(Telephony.Mms.Addr.TYPE, type);
        values.put(Telephony.Mms.Addr.CHARSET, 106);
        cr.insert(addrUri, values);
    }

    /**
     * Writes an MMS in three steps that must stay in this order: the message row, then its address
     * rows, then its part rows, because the last two build their uris from the new row's id. Null
     * is returned only when the message row insert yields no uri; the results of the address and
     * part inserts are not checked.
     */
    public static Uri insertMmsMessage(Context context, int box, int messageType,
            long threadId, String from, List<String> to, List<String> cc, String subject,
            List<MimePart> parts, long timestamp, String transactionId, String messageId,
            String contentLocation, int subId) {
        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.THREAD_ID, threadId);
        values.put(Telephony.Mms.MESSAGE_BOX, box);
        values.put(Telephony.Mms.DATE, timestamp);
        // Only incoming messages get DATE_SENT, and only they start unread and unseen; every other
        // box is stored as read and seen.
        if (box == Telephony.Mms.MESSAGE_BOX_INBOX) {
            values.put(Telephony.Mms.DATE_SENT, timestamp);
        }
        values.put(Telephony.Mms.READ, box == Telephony.Mms.MESSAGE_BOX_INBOX ? 0 : 1);
        values.put(Telephony.Mms.SEEN, box == Telephony.Mms.MESSAGE_BOX_INBOX ? 0 : 1);
        values.put(Telephony.Mms.MESSAGE_TYPE, messageType);
        values.put(Telephony.Mms.MMS_VERSION, 0x12);
        values.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
        values.put(Telephony.Mms.MESSAGE_CLASS, "personal");
        if (subject != null && !subject.isEmpty()) {
            values.put(Telephony.Mms.SUBJECT, subject);
            values.put(Telephony.Mms.SUBJECT_CHARSET, 106);
        }
        if (transactionId != null) {
            values.put(Telephony.Mms.TRANSACTION_ID, transactionId);
        }
        if (messageId != null) {
            values.put(Telephony.Mms.MESSAGE_ID, messageId);
        }
        if (contentLocation != null) {
            values.put(Telephony.Mms.CONTENT_LOCATION, contentLocation);
        }
        if (subId >= 0) {
            values.put(Telephony.Mms.SUBSCRIPTION_ID, subId);
        }

        // Inbox and sent each have their own uri; any other box value is inserted through the
        // outbox uri.
        Uri baseUri = (box == Telephony.Mms.MESSAGE_BOX_INBOX) ? Telephony.Mms.Inbox.CONTENT_URI
                : (box == Telephony.Mms.MESSAGE_BOX_SENT) ? Telephony.Mms.Sent.CONTENT_URI
                : Telephony.Mms.Outbox.CONTENT_URI;
        Uri messageUri = cr.insert(baseUri, values);
        if (messageUri == null) {
            return null;
        }
        String mmsId = messageUri.getLastPathSegment();

        // Address types: 137 = From, 151 = To, 130 = Cc
        Uri addrUri = Uri.parse("content://mms/" + mmsId + "/addr");
        // A null sender is stored as the fixed token string instead, so a From row is always
        // written.
        insertAddress(cr, addrUri, from != null ? from : "insert-address-token", 137);
        for (String address : to) {
            insertAddress(cr, addrUri, address, 151);
        }
        for (String address : cc) {
            insertAddress(cr, addrUri, address, 130);
        }

        Uri partUri = Uri.parse("content://mms/" + mmsId + "/part");
        int seq = 0;
        for (MimePart part : parts) {
            boolean isSmil = part.contentType.equals("application/smil");
            ContentValues partValues = new ContentValues();
            partValues.put(Telephony.Mms.Part.MSG_ID, mmsId);
            // SMIL gets SEQ -1 and does not advance the counter, so the remaining parts are
            // numbered 0, 1, 2 in list order, which is the order getThreadMessages reads them back
            // in.
            partValues.put(Telephony.Mms.Part.SEQ, isSmil ? -1 : seq++);
            partValues.put(Telephony.Mms.Part.CONTENT_TYPE, part.contentType);
            if (part.name != null) partValues.put(Telephony.Mms.Part.NAME, part.name);
            if (part.contentLocation != null) partValues.put(Telephony.Mms.Part.CONTENT_LOCATION, part.contentLocation);
            if (part.contentId != null) partValues.put(Telephony.Mms.Part.CONTENT_ID, part.contentId);
            // Only an exact "text/plain" or SMIL is stored inline in the TEXT column. It is
            // decoded with the charset SmsHelpers.charsetOf gives for part.charset and tagged
            // 106. Every other type, including text/plain with parameters, is written as bytes
            // into the part stream.
            boolean storeAsText = part.contentType.equals("text/plain") || isSmil;
            if (storeAsText) {
                partValues.put(Telephony.Mms.Part.CHARSET, 106);
                partValues.put(Telephony.Mms.Part.TEXT,
                        new String(part.data, SmsHelpers.charsetOf(part.charset)));
            }
            // Non-text bytes are written only after the part row exists, through the uri its
            // insert returned; a null uri or a failed write leaves the part without data.
            Uri newPart = cr.insert(partUri, partValues);
            if (!storeAsText && newPart != null) {
                try (OutputStream out = cr.openOutputStream(newPart)) {
                    if (out != null) out.write(part.data);
                } catch (Exception ignored) {
                }
            }
        }

        return messageUri;
    }

}
