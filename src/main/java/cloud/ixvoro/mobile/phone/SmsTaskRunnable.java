package cloud.ixvoro.mobile.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;

import cloud.ixvoro.mobile.sms.SmsPlugin;
import cloud.ixvoro.mobile.sms.SmsRespondService;
import cloud.ixvoro.mobile.sms.SmsStatusReceiver;

import java.util.Collections;
import java.util.List;

import app.messages.SmsHelpers;
import app.messages.MessageProvider;
import app.messages.MmsPdu;

/// Background work selected by `kind`: incoming MMS notifications,
/// incoming SMS, quick-reply sends and status reports.
@SuppressWarnings({"rawtypes", "unchecked"})
public final class SmsTaskRunnable implements Runnable {

    // Branch chooser: 1 an MMS notification, 2 an incoming SMS, 3 a quick reply, and 4 a status
    // report. Any other value does nothing.
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    // Kind 3 passes this to stopSelf as the start id. Kind 4 passes it as the broadcast result
    // code. The other kinds pass it on unchanged (the subscription id).
    public final int count;

    // `result` is the PendingResult from goAsync. The branch finishes it whether handling succeeds
    // or fails.
    public SmsTaskRunnable(final SmsStatusReceiver receiver, final Context context, final Intent intent, final int resultCode, final BroadcastReceiver.PendingResult result) {
        this.kind = 4;
        this.primary = context;
        this.secondary = intent;
        this.count = resultCode;
        this.tertiary = result;
    }

    // Quick-reply send. `tag` is the service start id, so stopSelf(tag) stops the service only
    // when no later start has arrived since.
    public SmsTaskRunnable(
        final SmsRespondService
        service,
        final List recipients,
        final String body,
        final int tag
    ) {
        this.kind = 3;
        this.primary = service;
        this.tertiary = recipients;
        this.secondary = body;
        this.count = tag;
    }

    public SmsTaskRunnable(final Object a, final Object b, final int c, final Object d, final int kind) {
        this.kind = kind;
        this.primary = a;
        this.secondary = b;
        this.count = c;
        this.tertiary = d;
    }

    @Override
    public final void run() {
        final int kind = this.kind;

        final int n = this.count;

        final Object t = this.tertiary;

        final Object s = this.secondary;

        final Object p = this.primary;
        switch (kind) {

            case 4:
                // Handling errors are swallowed. finish() in finally must always run, or the
                // broadcast stays open until the system times it out.
                try {
                    SmsStatusReceiver.handleAction(
                        (Context) p, (Intent) s, n
                    );
                } catch (final Exception ignored) {
                } finally {
                    ((BroadcastReceiver.PendingResult) t).finish();
                }

                return;

            case 3:
                // Send errors are swallowed, and stopSelf still runs afterwards, so a failed send
                // never keeps the service alive.
                try {
                    SmsHelpers.sendSms(
                        ((SmsRespondService) p).getApplicationContext(),
                        (List) t, (String) s, Collections.EMPTY_LIST, -1
                    );
                } catch (final Exception ignored) {
                } finally {
                    ((SmsRespondService) p).stopSelf(n);
                }

                return;

            case 1:
                try {
                    final MmsPdu mInfo = SmsHelpers.parsePdu((byte[]) p);
                    // Hands on only a type-130 request with a non-null body whose subject passes
                    // isBlocked and whose address has no MMS transaction yet. Anything else is
                    // dropped, and the broadcast is still finished.
                    if (mInfo.type == 130) {
                        if (mInfo.contentLocation != null) {

                            final String groupJson = mInfo.from;
                            if (!SmsHelpers.isBlocked((Context) s, groupJson)) {
                                final String mUrl = mInfo.transactionId;
                                if (!MessageProvider.hasRetrievedMms((Context) s, mUrl)) {
                                    SmsHelpers.downloadMms(
                                        (Context) s, mInfo.contentLocation, mInfo.transactionId,
                                        mInfo.from, n, -1L
                                    );
                                }
                            }
                        }
                    }
                } catch (final Exception ignored) {
                } finally {
                    ((BroadcastReceiver.PendingResult) t).finish();
                }

                return;

            case 2:
                try {
                    // A long SMS arrives as several parts. They are joined in array order, and
                    // null parts and null bodies are skipped.
                    final StringBuilder body = new StringBuilder();
                    for (final SmsMessage part : (SmsMessage[]) p) {
                        if ((part != null) &&
                        (part.getDisplayMessageBody() != null)) {
                            body.append(part.getDisplayMessageBody());
                        }
                    }

                    // The sender and timestamp come from the first part. An empty array or a null
                    // first part throws here and ends in the catch.
                    String number = ((SmsMessage[]) p)[0].getDisplayOriginatingAddress();
                    if (SmsHelpers.isBlocked((Context) s, number)) {
                        // A blocked sender returns before anything is stored, and finally still
                        // finishes the broadcast.
                        return;
                    }

                    final long stamp = ((SmsMessage[]) p)[0].getTimestampMillis();
                    final Uri uri = MessageProvider.insertInboxSms(
                        n, stamp, (Context) s, number, body.toString()
                    );

                    // A thread id of -1 marks a failed insert.
                    final long threadId = (uri == null) ? -1L
                                        : MessageProvider.getThreadIdForUri(
                                            (Context) s, uri
                                        );

                    // The notification and the received hook both need a stored message.
                    // refreshSoon below runs even when the insert failed.
                    if (uri != null) {
                        SmsHelpers.showMessageNotification(
                            n, threadId, (Context) s, number, body.toString()
                        );
                    }

                    if (uri != null) {
                        SmsHelpers.onMessageReceived(
                            (Context) s, number, n, threadId
                        );
                    }

                    SmsPlugin.refreshSoon();
                } catch (final Exception ignored) {
                } finally {
                    ((BroadcastReceiver.PendingResult) t).finish();
                }

                return;

        }
    }
}
