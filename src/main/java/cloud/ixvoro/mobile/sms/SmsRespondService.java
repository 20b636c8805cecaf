/*
 * Handles respond-via-message requests in the background: it reads the text and the recipients
 * from the intent, stops itself at once when either is missing, and otherwise passes both, with
 * the start id, to an SmsTaskRunnable on the shared executor.
 */
package cloud.ixvoro.mobile.sms;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import cloud.ixvoro.mobile.phone.SmsTaskRunnable;

import java.util.Collections;
import java.util.List;

/** Answers respond-via-message requests without UI: queues the text for the
 *  recipients named in the intent's URI. */
public class SmsRespondService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        Uri data = intent == null ? null : intent.getData();
        // Recipients come from the URI the same way as for launch intents, with an empty list when
        // there is none.
        List<String> recipients = data == null ? Collections.<String>emptyList() : SmsPlugin.recipientsOf(data);

        if (text == null || text.trim().isEmpty() || recipients.isEmpty()) {
            // Stopping with this startId ends only this request when others are still running.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        SmsStatusReceiver.executor.execute(new SmsTaskRunnable(this, recipients, text, startId));
        // Not sticky: a killed service is not restarted to repeat the request.
        return START_NOT_STICKY;
    }

}
