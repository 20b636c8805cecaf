/*
 * Posts an ongoing incoming-call notification with a full-screen intent for each ring that has not
 * ended. For each ended ring, it withdraws that notification and, if it was still showing, posts a
 * missed-call notification in its place. Both channels are created before the loop, and only when
 * they are missing. Every notification is tagged with the ring's key and uses INCOMING or MISSED
 * as its id, so different rings never replace one another.
 */
package relay;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.session.DeferredAction;

import channels.AppChannels;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.ring.RingActivity;

import com.ixvoro.messages.R;

import java.util.List;

/** Shows new rings and withdraws ended ones. */
public abstract class RingNotifier {

    // The notification ids; each ring's notifications are tagged with its key.
    public static final int INCOMING = 1;
    public static final int MISSED = 2;

    public static void notifyRings(Context context, List<RingEvent> rings) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // An existing channel is left untouched, so the user's own changes to its settings persist
        // across calls.
        if (AppChannels.getRingIncomingChannel(nm) == null) {
            NotificationChannel incoming = AppChannels.newRingIncomingChannel(context.getString(R.string.ring_channel_incoming));
            AppChannels.applyRingDefaults(incoming);
            // The ringtone usage makes the channel's sound play as a phone ringtone rather than as
            // an ordinary notification sound.
            AppChannels.applyRingtone(incoming, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            nm.createNotificationChannel(incoming);
        }
        if (AppChannels.getRingMissedChannel(nm) == null) {
            nm.createNotificationChannel(AppChannels.newRingMissedChannel(context.getString(R.string.ring_channel_missed)));
        }
        for (RingEvent ring : rings) {
            String key = ring.key();
            // Keys may contain line breaks; replacing them keeps each log entry on one line.
            Log.i("AcmeRing", "ring " + key.replace('\n', '/') + (ring.ended ? " ended" : ""));
            if (!ring.ended) {
                Intent screen = new Intent(context, RingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("source", ring.source).putExtra("callId", ring.callId)
                        .putExtra("caller", ring.caller);
                // Intents that differ only in their extras would resolve to one PendingIntent. The
                // key's hash as request code keeps each ring's intent separate, so
                // FLAG_UPDATE_CURRENT does not overwrite another ring's callId.
                PendingIntent show = PendingIntent.getActivity(context, key.hashCode(), screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                nm.notify(key, INCOMING, new NotificationCompat.Builder(context, "ring_incoming")
                        .setSmallIcon(R.drawable.ic_call_notification)
                        .setContentTitle(ring.caller.isEmpty() ? context.getString(R.string.call_incoming) : ring.caller)
                        .setContentText(context.getString(R.string.call_incoming))
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setOngoing(true)
                        .setContentIntent(show)
                        .setFullScreenIntent(show, true)
                        .build());
                // Skips the ended-ring handling below.
                continue;
            }
            // A ring that ends while it still rings here was missed; one answered or declined
            // here no longer has its notification.
            boolean ringing = false;
            // This scan must run before the cancel on the next line, because once the notification
            // is cancelled it is no longer listed as active.
            for (StatusBarNotification shown : nm.getActiveNotifications()) {
                ringing |= shown.getId() == INCOMING && key.equals(shown.getTag());
            }
            nm.cancel(key, INCOMING);
            // The action is posted to the main looper, so it runs on the main thread after this
            // method returns rather than inline.
            new Handler(Looper.getMainLooper()).post(new DeferredAction(12, ring));
            if (ringing) {
                // Every missed notification shares request code 0 and carries no extras, so all of
                // them reuse one PendingIntent that opens MainActivity.
                PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE);
                nm.notify(key, MISSED, new NotificationCompat.Builder(context, "ring_missed")
                        .setSmallIcon(R.drawable.ic_call_missed)
                        .setContentTitle(context.getString(R.string.call_missed))
                        .setContentText(ring.caller)
                        .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                        .setAutoCancel(true)
                        .setContentIntent(open)
                        .build());
            }
        }
    }
}
