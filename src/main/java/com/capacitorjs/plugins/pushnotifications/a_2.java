package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.provider.Settings;

// Lookups and factories for the app's SMS and ring notification channels.
public abstract class a_2 {

    /**
     * Returns null when no channel with this id has been registered yet.
     */
    public static NotificationChannel B(NotificationManager nm) {
        return nm.getNotificationChannel("sms");
    }

    public static NotificationChannel C(String name) {
        // Building a channel does not register it. It takes effect only once passed to
        // NotificationManager.createNotificationChannel.
        NotificationChannel sms = new NotificationChannel("sms", name, NotificationManager.IMPORTANCE_HIGH);
        return sms;
    }

    public static NotificationChannel D(NotificationManager nm) {
        return nm.getNotificationChannel("sms_auto");
    }

    /**
     * Generic factory. Callers choose the id, name and importance.
     */
    public static NotificationChannel b(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Each lookup id must match the id used by its factory, or the lookup keeps returning null
     * after registration.
     */
    public static NotificationChannel c(NotificationManager nm) {
        return nm.getNotificationChannel("ring_incoming");
    }

    public static NotificationChannel e(String name) {
        // Once registered, Android keeps a channel's importance and sound. Changing the values
        // here does not affect users who already have the channel.
        NotificationChannel ring = new NotificationChannel(
            "ring_incoming",
            name,
            NotificationManager.IMPORTANCE_HIGH
        );
        return ring;
    }

    public static void l(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void m(NotificationChannel channel, AudioAttributes audioAttributes) {
        // The sound must be set before the channel is registered to take effect.
        Uri ringtone = Settings.System.DEFAULT_RINGTONE_URI;
        channel.setSound(ringtone, audioAttributes);
    }

    public static NotificationChannel s(NotificationManager nm) {
        return nm.getNotificationChannel("ring_missed");
    }

    public static NotificationChannel t(String name) {
        NotificationChannel ring = new NotificationChannel(
            "ring_missed",
            name,
            NotificationManager.IMPORTANCE_DEFAULT
        );
        return ring;
    }

    public static NotificationChannel x(NotificationManager nm) {
        return nm.getNotificationChannel("ring_waiting");
    }

    public static NotificationChannel y(String name) {
        NotificationChannel ring = new NotificationChannel(
            "ring_waiting",
            name,
            NotificationManager.IMPORTANCE_MIN
        );
        return ring;
    }

    public static NotificationChannel z(NotificationManager nm) {
        return nm.getNotificationChannel("sms_link");
    }

    public static NotificationChannel A(String name) {
        return new NotificationChannel("sms_link", name, NotificationManager.IMPORTANCE_MIN);
    }
}
