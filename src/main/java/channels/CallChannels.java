/*
 * Looks up and builds the three call notification channels by fixed id, so a caller can check
 * whether a channel exists and create it only when the lookup returns null. The apply methods
 * change a channel object in place; they set badge, lock-screen visibility and ringtone, and the
 * caller passes the channel to NotificationManager.createNotificationChannel afterwards.
 */
package channels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.provider.Settings;

/** Lookups and factories for the call notification channels (API 26+). */
public abstract class CallChannels {

    // Each lookup id must match its factory's, or the lookup keeps returning null.
    public static NotificationChannel getIncomingChannel(NotificationManager nm) {
        // Returns null until a channel with this id has been created.
        return nm.getNotificationChannel("calls_incoming");
    }

    public static NotificationChannel getOngoingChannel(NotificationManager nm) {
        return nm.getNotificationChannel("calls_ongoing");
    }

    public static NotificationChannel getMissedChannel(NotificationManager nm) {
        return nm.getNotificationChannel("calls_missed");
    }

    /**
     * High importance lets the incoming-call notification make sound and pop up on screen.
     */
    public static NotificationChannel newIncomingChannel(String name) {
        return new NotificationChannel("calls_incoming", name, NotificationManager.IMPORTANCE_HIGH);
    }

    // Low: an ongoing call's notification makes no sound.
    public static NotificationChannel newOngoingChannel(String name) {
        return new NotificationChannel("calls_ongoing", name, NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Default importance: a missed call makes sound but does not pop up.
     */
    public static NotificationChannel newMissedChannel(String name) {
        return new NotificationChannel("calls_missed", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Hides the app-icon badge for notifications on this channel.
     */
    public static void applyCallDefaults(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * Public visibility shows the full content on a secure lock screen.
     */
    public static void applyCallVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /**
     * Plays the default ringtone, tagged with ringtone usage so the ringer volume applies.
     */
    public static void applyRingtone(NotificationChannel channel) {
        channel.setSound(Settings.System.DEFAULT_RINGTONE_URI, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    }
}
