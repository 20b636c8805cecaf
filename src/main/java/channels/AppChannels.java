/*
 * Each get method asks the NotificationManager for a channel by a fixed id and returns null when
 * no channel with that id has been created yet, and each new method builds an unregistered channel
 * under the same id with a set importance. A channel only takes effect once passed to
 * NotificationManager.createNotificationChannel, and the apply helpers change a channel object in
 * place, so they belong before that call.
 */
package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.provider.Settings;

// Lookups and factories for the app's SMS and ring notification channels.
public abstract class AppChannels {

    public static NotificationChannel getSmsChannel(NotificationManager nm) {
        return nm.getNotificationChannel("sms");
    }

    public static NotificationChannel newSmsChannel(String name) {
        return new NotificationChannel("sms", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getAutoReplyChannel(NotificationManager nm) {
        return nm.getNotificationChannel("sms_auto");
    }

    /**
     * Takes importance first, unlike the platform constructor's (id, name, importance) order; this
     * is the only builder that can make an "sms_auto" channel to match getAutoReplyChannel.
     */
    public static NotificationChannel newChannel(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannel getRingIncomingChannel(NotificationManager nm) {
        return nm.getNotificationChannel("ring_incoming");
    }

    public static NotificationChannel newRingIncomingChannel(String name) {
        return new NotificationChannel(
            "ring_incoming",
            name,
            NotificationManager.IMPORTANCE_HIGH
        );
    }

    /**
     * Badge, sound and importance are kept by the system once a channel exists, so this only has
     * an effect on a channel not yet created.
     */
    public static void applyRingDefaults(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * Plays the device's default ringtone with the given attributes; like the badge setting, it
     * only holds if applied before creation.
     */
    public static void applyRingtone(NotificationChannel channel, AudioAttributes audioAttributes) {
        channel.setSound(Settings.System.DEFAULT_RINGTONE_URI, audioAttributes);
    }

    public static NotificationChannel getRingMissedChannel(NotificationManager nm) {
        return nm.getNotificationChannel("ring_missed");
    }

    /**
     * Default importance gives sound but no heads-up, unlike the high-importance incoming channel.
     */
    public static NotificationChannel newRingMissedChannel(String name) {
        return new NotificationChannel(
            "ring_missed",
            name,
            NotificationManager.IMPORTANCE_DEFAULT
        );
    }

    public static NotificationChannel getRingWaitingChannel(NotificationManager nm) {
        return nm.getNotificationChannel("ring_waiting");
    }

    public static NotificationChannel newRingWaitingChannel(String name) {
        // Minimum importance keeps this silent and collapsed in the shade.
        return new NotificationChannel(
            "ring_waiting",
            name,
            NotificationManager.IMPORTANCE_MIN
        );
    }

    public static NotificationChannel getLinkChannel(NotificationManager nm) {
        return nm.getNotificationChannel("sms_link");
    }

    public static NotificationChannel newLinkChannel(String name) {
        return new NotificationChannel("sms_link", name, NotificationManager.IMPORTANCE_MIN);
    }
}
