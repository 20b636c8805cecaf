/*
 * Handles the broadcasts that follow SMS and MMS activity: the mark-read and inline-reply
 * notification actions, the sent and delivery reports for SMS, the sent and downloaded results for
 * MMS, and the cleanup after a download acknowledgement. onReceive reads the broadcast result
 * code, calls goAsync, and queues an SmsTaskRunnable on one shared single-thread executor.
 * handleAction chooses a branch by the intent action string and reads that branch's extras; most
 * branches then update a message row through the content resolver. Delivery reports for multi-part
 * messages are gathered across broadcasts in the "ixvoro_sms_delivery" preferences file. Each
 * part's report is folded into one overall status for the row.
 */
package cloud.ixvoro.mobile.sms;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.phone.SmsTaskRunnable;

import com.ixvoro.messages.R;

import app.messages.MessageProvider;
import app.messages.MimePart;
import app.messages.MmsPdu;
import app.messages.SmsHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmsStatusReceiver extends BroadcastReceiver {

    /**
     * One worker thread, so tasks queued by onReceive run one at a time, in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * A null action becomes the empty string, which matches no case, so nothing is done. The "row"
     * extra holds the message row's content URI. The sent, delivered and MMS-sent branches stop
     * early when it is missing.
     */
    public static void handleAction(Context context, Intent intent, int resultCode) {
        String action = intent.getAction() != null ? intent.getAction() : "";
        String uriStr = intent.getStringExtra("row");
        switch (action) {

            case "cloud.ixvoro.mobile.sms.READ": {
                // A thread id of -1 means the extra was absent. Any negative id ends the action
                // without touching the provider.
                long thread = intent.getLongExtra("ixvoro.sms.thread", -1L);
                if (thread < 0) return;
                MessageProvider.markThreadRead(context, thread);
                // Notifications here use the tag "sms" and the thread id cast to int as their id.
                // The reply branch posts its failure notice under the same pair.
                NotificationManagerCompat.from(context).cancel("sms", (int) thread);
                break;
            }

            case "cloud.ixvoro.mobile.sms.REPLY": {
                CharSequence typed = null;
                Bundle input = RemoteInput.getResultsFromIntent(intent);
                // The typed text is read from the RemoteInput results under the key "reply". With
                // no results bundle, the reply counts as empty.
                if (input != null) typed = input.getCharSequence("reply");
                long thread = intent.getLongExtra("ixvoro.sms.thread", -1L);
                // A blank or whitespace-only reply, or a missing thread, returns before anything
                // is sent, and the notification stays as it was.
                if (typed == null || typed.toString().trim().isEmpty() || thread < 0) return;
                String text = typed.toString();
                try {
                    java.util.ArrayList<String> addrs =
                            MessageProvider.getThreadAddresses(context, thread);
                    // A thread with no addresses is turned into an exception, so it takes the same
                    // failure path as a send error.
                    if (addrs.isEmpty()) throw new IllegalStateException("no recipient for thread " + thread);
                    SmsHelpers.sendSms(context, addrs, text, java.util.Collections.emptyList(),
                            intent.getIntExtra("ixvoro.sms.sim", -1));
                } catch (Exception failure) {
                    // Every failure ends here. It posts a "reply failed" notification under the
                    // thread's tag and id, so it replaces the thread's existing notification when
                    // one is showing.
                    NotificationManagerCompat n = NotificationManagerCompat.from(context);
                    if (thread >= 0 && n.areNotificationsEnabled()) {
                        SmsHelpers.createNotificationChannels(context);
                        int id = (int) thread;
                        // The open intent carries the thread id as a string and the unsent text in
                        // "ixvoro.sms.body", so the activity receives both.
                        Intent open = new Intent("cloud.ixvoro.mobile.sms.OPEN", null, context, MainActivity.class)
                                .putExtra("ixvoro.sms.thread", String.valueOf(thread))
                                .putExtra("ixvoro.sms.body", text)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "sms");
                        b.setSmallIcon(R.drawable.ic_sms_notification);
                        b.setColor(context.getColor(R.color.accent));
                        b.setContentTitle(context.getString(R.string.sms_reply_failed));
                        b.setContentText(text);
                        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                        style.bigText(text);
                        b.setStyle(style);
                        b.setCategory(NotificationCompat.CATEGORY_ERROR);
                        b.setShowWhen(true);
                        b.setAutoCancel(true);
                        // The request code is the thread id XORed with 0x20000000; for example,
                        // thread 5 gives 0x20000005. Threads whose ids differ in their low 32 bits
                        // therefore get separate request codes, so FLAG_UPDATE_CURRENT does not
                        // replace one thread's extras with another's.
                        b.setContentIntent(PendingIntent.getActivity(context, 0x20000000 ^ id, open,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        try {
                            // If posting is refused with a SecurityException, the failure is
                            // dropped without further notice.
                            n.notify("sms", id, b.build());
                        } catch (SecurityException ignored) { }
                    }
                    // Returning here skips marking the thread read, so a failed reply leaves the
                    // thread unread.
                    return;
                }
                MessageProvider.markThreadRead(context, thread);
                NotificationManagerCompat.from(context).cancel("sms", (int) thread);
                break;
            }

            case "cloud.ixvoro.mobile.sms.SMS_SENT": {
                if (uriStr == null) return;
                if (resultCode != Activity.RESULT_OK) {
                    // The modem's "errorCode" extra is preferred, with the broadcast result code
                    // as the fallback. Either value is stored with the failed type.
                    int code = intent.getIntExtra("errorCode", resultCode);
                    MessageProvider.updateMessageStatus(context, Uri.parse(uriStr), Telephony.Sms.MESSAGE_TYPE_FAILED,
                            code);
                } else if (intent.getBooleanExtra("last", true)) {
                    // A row an earlier part marked failed stays failed.
                    try (Cursor failed = context.getContentResolver().query(Uri.parse(uriStr), null, "type = ?",
                            new String[] {"5"}, null)) {
                        // The break leaves the switch after the cursor closes, so a row already of
                        // failed type (5) is never promoted to sent.
                        if (failed != null && failed.moveToFirst()) break;
                    }
                    MessageProvider.updateMessageStatus(context, Uri.parse(uriStr), Telephony.Sms.MESSAGE_TYPE_SENT, 0);
                }
                break;
            }

            case "cloud.ixvoro.mobile.sms.SMS_DELIVERED": {
                if (uriStr == null) return;
                Uri row = Uri.parse(uriStr);
                byte[] pdu = intent.getByteArrayExtra("pdu");
                String format = intent.getStringExtra("format");
                if (pdu == null) return;
                // "format" tells createFromPdu whether the report is a 3GPP or a 3GPP2 PDU. A null
                // result ends the action.
                SmsMessage delivered = SmsMessage.createFromPdu(pdu, format);
                if (delivered == null) return;
                int raw = delivered.getStatus();
                // 0 = complete, 32 = pending, 64 = failed
                int status;
                if ("3gpp2".equals(format)) {
                    // For 3GPP2, only the top byte of the raw status is looked at. For example,
                    // 0x03000000 gives 3, which means failed; any value other than 0 or 3 counts
                    // as pending.
                    switch ((raw >>> 24) & 0xFF) {
                        case 0: status = Telephony.Sms.STATUS_COMPLETE; break;
                        case 3: status = Telephony.Sms.STATUS_FAILED; break;
                        default: status = Telephony.Sms.STATUS_PENDING; break;
                    }
                } else if (raw < 0) {
                    status = Telephony.Sms.STATUS_PENDING;
                } else {
                    status = raw >= 64 ? Telephony.Sms.STATUS_FAILED
                            : raw >= 32 ? Telephony.Sms.STATUS_PENDING : Telephony.Sms.STATUS_COMPLETE;
                }
                // A message is treated as having at least one part. A part index outside
                // 0..parts-1 drops the report.
                int parts = Math.max(1, intent.getIntExtra("parts", 1));
                int index = intent.getIntExtra("part", 0);
                if (index < 0 || index >= parts) return;
                if (parts > 1) {
                    SharedPreferences prefs = context.getSharedPreferences("ixvoro_sms_delivery", Context.MODE_PRIVATE);
                    String key = row.toString();
                    // Stored as "<created>|<status>,<status>,..." with one status per part
                    String saved = prefs.getString(key, null);
                    // With no saved record, the row's current status decides what happens. A query
                    // error counts as unknown (-1), so tracking starts anyway.
                    if (saved == null) {
                        int current = -1;
                        try (Cursor cursor = context.getContentResolver()
                                .query(row, new String[]{"status"}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                                current = cursor.getInt(0);
                            }
                        } catch (Exception ignored) {
                            current = -1;
                        }
                        // Already settled, nothing left to track
                        if (current == Telephony.Sms.STATUS_COMPLETE || current == Telephony.Sms.STATUS_FAILED) return;
                    }
                    int[] slots = new int[Math.max(parts, 1)];
                    // A value of -1 marks a part whose report has not arrived yet.
                    Arrays.fill(slots, -1);
                    int separator = saved != null ? saved.indexOf('|') : -1;
                    if (separator >= 0) {
                        String[] stored = saved.substring(separator + 1).split(",", -1);
                        // Saved statuses are reused only if their count matches this report's part
                        // count. Otherwise every part starts again as unreported.
                        if (stored.length == slots.length) {
                            for (int i = 0; i < stored.length; i++) {
                                try { slots[i] = Integer.parseInt(stored[i].trim()); }
                                catch (NumberFormatException ignored) { slots[i] = -1; }
                            }
                        }
                    }
                    slots[index] = status;
                    long created = System.currentTimeMillis();
                    SharedPreferences.Editor edit = prefs.edit();
                    // Drop entries older than 14 days
                    for (Map.Entry<String, ?> pending : prefs.getAll().entrySet()) {
                        long stamp = 0;
                        String value = String.valueOf(pending.getValue());
                        int bar = value.indexOf('|');
                        if (bar > 0) {
                            try { stamp = Long.parseLong(value.substring(0, bar)); }
                            catch (NumberFormatException ignored) {}
                        }
                        if (created - stamp > 14L * 24 * 60 * 60 * 1000) edit.remove(pending.getKey());
                    }
                    // The record is finished only when every part is complete or failed. It is
                    // then deleted rather than rewritten.
                    boolean terminal = true;
                    for (int s : slots) {
                        if (s != Telephony.Sms.STATUS_COMPLETE && s != Telephony.Sms.STATUS_FAILED) { terminal = false; break; }
                    }
                    if (terminal) {
                        edit.remove(key);
                    } else {
                        // An existing entry keeps its first stamp, so the 14-day age is measured
                        // from the first report. A new entry is stamped with the current time.
                        if (saved != null) {
                            long stamp = 0;
                            int bar = saved.indexOf('|');
                            if (bar > 0) {
                                try { stamp = Long.parseLong(saved.substring(0, bar)); }
                                catch (NumberFormatException ignored) {}
                            }
                            created = stamp;
                        }
                        // For example, a 3-part message whose second part completed first is saved
                        // as "<created>|-1,0,-1".
                        StringBuilder joined = new StringBuilder().append(created).append('|');
                        for (int i = 0; i < slots.length; i++) {
                            joined.append(i > 0 ? "," : "").append(slots[i]);
                        }
                        edit.putString(key, joined.toString());
                    }
                    edit.apply();
                    // Any failed part makes the whole row failed. Otherwise every part must be
                    // complete, so [0,-1,0] gives pending and [0,64,-1] gives failed.
                    boolean allComplete = true;
                    boolean anyFailed = false;
                    for (int s : slots) {
                        if (s == Telephony.Sms.STATUS_FAILED) { anyFailed = true; break; }
                        if (s != Telephony.Sms.STATUS_COMPLETE) allComplete = false;
                    }
                    status = anyFailed ? Telephony.Sms.STATUS_FAILED
                            : allComplete ? Telephony.Sms.STATUS_COMPLETE : Telephony.Sms.STATUS_PENDING;
                }
                ContentValues values = new ContentValues();
                values.put("status", Integer.valueOf(status));
                // A single-part report skips the tracking above and writes its own status
                // directly.
                context.getContentResolver().update(row, values, null, null);
                SmsPlugin.refreshSoon();
                break;
            }

            case "cloud.ixvoro.mobile.sms.MMS_SENT": {
                String fileName = intent.getStringExtra("file");
                // The temporary PDU file is deleted before the row check, so it is removed even
                // when no row was given.
                if (fileName != null) new java.io.File(fileName).delete();
                if (uriStr == null) return;
                // Any result other than RESULT_OK moves the row to the failed box.
                int box = resultCode == Activity.RESULT_OK ? Telephony.Mms.MESSAGE_BOX_SENT
                        : Telephony.Mms.MESSAGE_BOX_FAILED;
                ContentValues values = new ContentValues();
                values.put("msg_box", Integer.valueOf(box));
                context.getContentResolver().update(Uri.parse(uriStr), values, null, null);
                break;
            }

            case "cloud.ixvoro.mobile.sms.MMS_DOWNLOADED": {
                java.io.File payload = new java.io.File(intent.getStringExtra("file"));
                String location = intent.getStringExtra("location");
                String notifyTransaction = intent.getStringExtra("transaction");
                String notifyFrom = intent.getStringExtra("from");
                int subId = intent.getIntExtra("sub", -1);
                long pendingRowId = intent.getLongExtra("pending", -1L);
                MmsPdu message = null;
                try {
                    // The payload is parsed only after a successful, non-empty download. Otherwise
                    // message stays null and the fallback below is used.
                    if (resultCode == Activity.RESULT_OK && payload.length() > 0) {
                        message = SmsHelpers.parsePdu(readFileBytes(payload));
                    }
                } catch (Exception downloadFailed) {
                    // Setting payload to null after deleting it stops the finally block from
                    // deleting it a second time. Either way, the file is gone once this block
                    // ends.
                    payload.delete();
                    payload = null;
                } finally {
                    if (payload != null) payload.delete();
                }
                // The sender comes from the parsed PDU's From field. When there is none, the
                // "from" extra is used.
                String sender = (message != null && message.from != null) ? message.from : notifyFrom;
                // For a blocked sender, the placeholder row is removed and a parsed message of
                // type 132 is still acknowledged. No message is stored and no notification is
                // shown.
                if (SmsHelpers.isBlocked(context, sender)) {
                    if (pendingRowId >= 0) {
                        context.getContentResolver().delete(Uri.parse("content://mms/" + pendingRowId), null, null);
                    }
                    if (message != null && message.type == 132) {
                        SmsHelpers.acknowledgeDownload(subId, context,
                                notifyTransaction != null ? notifyTransaction : message.transactionId);
                    }
                    break;
                }
                if (message != null) {
                    if (message.type == 132) {
                        // The thread is found from the sender plus the To and Cc lists. A null
                        // thread id is stored as 0.
                        Long thread = MessageProvider.getOrCreateThreadId(context,
                                MessageProvider.collectRecipients(context, sender,
                                        message.to, message.cc));
                        long threadId = thread == null ? 0 : thread;
                        // The date is in seconds. A PDU timestamp of 0 or less is replaced by the
                        // current time divided by 1000.
                        long date = message.timestamp > 0
                                ? message.timestamp : System.currentTimeMillis() / 1000;
                        Uri stored = MessageProvider.insertMmsMessage(context, Telephony.Mms.MESSAGE_BOX_INBOX,
                                132, threadId, sender, message.to, message.cc,
                                message.subject, message.parts, date,
                                notifyTransaction != null ? notifyTransaction : message.transactionId,
                                message.messageId, location, subId);
                        // The placeholder row is deleted only after the full message has been
                        // inserted.
                        if (pendingRowId >= 0) {
                            context.getContentResolver().delete(Uri.parse("content://mms/" + pendingRowId), null, null);
                        }
                        // The acknowledgement is sent even when the insert returned null. Only the
                        // notification below depends on the stored URI.
                        SmsHelpers.acknowledgeDownload(subId, context,
                                notifyTransaction != null ? notifyTransaction : message.transactionId);
                        if (stored != null) {
                            StringBuilder notice = new StringBuilder();
                            boolean hasImage = false;
                            // The notification text joins the plain-text parts with single spaces.
                            // If any part is an image, a fixed prefix is added; with no text at
                            // all, a photo or generic MMS string is used instead.
                            for (MimePart part : message.parts) {
                                if (part.contentType.equals("text/plain")) {
                                    notice.append(notice.length() > 0 ? " " : "").append(new String(
                                            part.data, SmsHelpers.charsetOf(part.charset)));
                                }
                                if (part.contentType.startsWith("image/")) hasImage = true;
                            }
                            SmsHelpers.showMessageNotification(subId, threadId, context, sender,
                                    notice.length() > 0
                                            ? (hasImage ? "\uD83D\uDCF7 " : "") + notice
                                            : context.getString(hasImage ? R.string.sms_photo : R.string.sms_mms));
                        }
                        return;
                    }
                }
                // This fallback runs when nothing of type 132 was parsed. It does nothing if a
                // placeholder row already exists, or if this app is not the default SMS app.
                if (pendingRowId >= 0 || !MessageProvider.isDefaultSmsApp(context)) return;
                Long thread = MessageProvider.getOrCreateThreadId(context,
                        MessageProvider.collectRecipients(context, notifyFrom,
                                Collections.emptyList(), Collections.emptyList()));
                // A type-130 notification row is stored with no subject and no parts, keeping the
                // location and transaction so the download can be identified.
                MessageProvider.insertMmsMessage(context, Telephony.Mms.MESSAGE_BOX_INBOX,
                        130 /* m-notification-ind */, thread == null ? 0 : thread,
                        notifyFrom, Collections.emptyList(), Collections.emptyList(),
                        null, Collections.emptyList(), System.currentTimeMillis() / 1000,
                        notifyTransaction, null, location, subId);
                // The failure notification is shown only when a thread id was found. The row
                // itself is inserted either way.
                if (thread != null) {
                    SmsHelpers.showMessageNotification(subId, thread, context, notifyFrom,
                            context.getString(R.string.sms_mms_failed));
                }
                break;
            }

            case "cloud.ixvoro.mobile.sms.ACK_SENT": {
                String fileName = intent.getStringExtra("file");
                // The temporary file is deleted once the acknowledgement has been sent. Without a
                // "file" extra, nothing is done.
                if (fileName != null) new java.io.File(fileName).delete();
                break;
            }
        }
    }

    public static byte[] readFileBytes(java.io.File file) throws java.io.IOException {
        // The buffer is sized from the file's length at the moment of the call, so an empty file
        // yields an empty array.
        byte[] buffer = new byte[(int) file.length()];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            int offset = 0;
            while (offset < buffer.length) {
                int read = in.read(buffer, offset, buffer.length - offset);
                // A read that returns 0 or end of stream stops the loop. A file that shrank
                // meanwhile is returned trimmed to the bytes actually read.
                if (read <= 0) break;
                offset += read;
            }
            return offset == buffer.length ? buffer : java.util.Arrays.copyOf(buffer, offset);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The application context is passed on, because the work runs after onReceive has
        // returned.
        Context app = context.getApplicationContext();
        // The result code is read here, before goAsync. The value is then handed to the queued
        // task.
        int resultCode = getResultCode();
        // goAsync keeps the broadcast alive after onReceive returns, until the PendingResult
        // passed to the task is finished.
        PendingResult pending = goAsync();
        executor.execute(new SmsTaskRunnable(this, app, intent, resultCode, pending));
    }
}
