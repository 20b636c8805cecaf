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

import app.messages.MessageProvider;
import app.messages.MmsPdu;
import app.messages.SmsHelpers;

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
    public final int idOrCode;

    // `result` is the PendingResult from goAsync. The branch finishes it whether handling succeeds
    // or fails.
    public SmsTaskRunnable(final SmsStatusReceiver receiver, final Context context, final Intent intent, final int resultCode, final BroadcastReceiver.PendingResult result) {
        this.kind = 4;
        this.primary = context;
        this.secondary = intent;
        this.idOrCode = resultCode;
        this.tertiary = result;
    }

    // Quick-reply send. `startId` is the service start id, so stopSelf(startId) stops the service
    // only when no later start has arrived since.
    public SmsTaskRunnable(
        final SmsRespondService
        service,
        final List recipients,
        final String body,
        final int startId
    ) {
        this.kind = 3;
        this.primary = service;
        this.tertiary = recipients;
        this.secondary = body;
        this.idOrCode = startId;
    }

    public SmsTaskRunnable(final Object message, final Object context, final int subscriptionId, final Object pendingResult, final int kind) {
        this.kind = kind;
        this.primary = message;
        this.secondary = context;
        this.idOrCode = subscriptionId;
        this.tertiary = pendingResult;
    }

    @Override
    public final void run() {
        switch (kind) {

            case 4:
                // Handling errors are swallowed. finish() in finally must always run, or the
                // broadcast stays open until the system times it out.
                try {
                    SmsStatusReceiver.handleAction(
                        (Context) primary, (Intent) secondary, idOrCode
                    );
                } catch (final Exception ignored) {
                } finally {
                    ((BroadcastReceiver.PendingResult) tertiary).finish();
                }

                return;

            case 3:
                // Send errors are swallowed, and stopSelf still runs afterwards, so a failed send
                // never keeps the service alive.
                try {
                    SmsHelpers.sendSms(
                        ((SmsRespondService) primary).getApplicationContext(),
                        (List) tertiary, (String) secondary, Collections.EMPTY_LIST, -1
                    );
                } catch (final Exception ignored) {
                } finally {
                    ((SmsRespondService) primary).stopSelf(idOrCode);
                }

                return;

            case 1:
                try {
                    final MmsPdu request = SmsHelpers.parsePdu((byte[]) primary);
                    // Hands on only a type-130 request with a content location whose sender passes
                    // isBlocked and whose transaction id has no MMS yet. Anything else is
                    // dropped, and the broadcast is still finished.
                    if (request.type == 130) {
                        if (request.contentLocation != null) {

                            final String sender = request.from;
                            if (!SmsHelpers.isBlocked((Context) secondary, sender)) {
                                final String transactionId = request.transactionId;
                                if (!MessageProvider.hasRetrievedMms((Context) secondary, transactionId)) {
                                    SmsHelpers.downloadMms(
                                        (Context) secondary, request.contentLocation, request.transactionId,
                                        request.from, idOrCode, -1L
                                    );
                                }
                            }
                        }
                    }
                } catch (final Exception ignored) {
                } finally {
                    ((BroadcastReceiver.PendingResult) tertiary).finish();
                }

                return;

            case 2:
                try {
                    // A long SMS arrives as several parts. They are joined in array order, and
                    // null parts and null bodies are skipped.
                    final StringBuilder body = new StringBuilder();
                    for (final SmsMessage part : (SmsMessage[]) primary) {
                        if ((part != null) &&
                        (part.getDisplayMessageBody() != null)) {
                            body.append(part.getDisplayMessageBody());
                        }
                    }

                    // The sender and timestamp come from the first part. An empty array or a null
                    // first part throws here and ends in the catch.
                    String number = ((SmsMessage[]) primary)[0].getDisplayOriginatingAddress();
                    if (SmsHelpers.isBlocked((Context) secondary, number)) {
                        // A blocked sender returns before anything is stored, and finally still
                        // finishes the broadcast.
                        return;
                    }

                    final long stamp = ((SmsMessage[]) primary)[0].getTimestampMillis();
                    final Uri uri = MessageProvider.insertInboxSms(
                        idOrCode, stamp, (Context) secondary, number, body.toString()
                    );

                    // A thread id of -1 marks a failed insert.
                    final long threadId = (uri == null) ? -1L
                                        : MessageProvider.getThreadIdForUri(
                                            (Context) secondary, uri
                                        );

                    // The notification and the received hook both need a stored message.
                    // refreshSoon below runs even when the insert failed.
                    if (uri != null) {
                        SmsHelpers.showMessageNotification(
                            idOrCode, threadId, (Context) secondary, number, body.toString()
                        );
                    }

                    if (uri != null) {
                        SmsHelpers.onMessageReceived(
                            (Context) secondary, number, idOrCode, threadId
                        );
                    }

                    SmsPlugin.refreshSoon();
                } catch (final Exception ignored) {
                } finally {
                    ((BroadcastReceiver.PendingResult) tertiary).finish();
                }

                return;

        }
    }
}
