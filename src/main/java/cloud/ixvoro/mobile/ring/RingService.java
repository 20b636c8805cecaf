package cloud.ixvoro.mobile.ring;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.session.DeferredAction;

import channels.AppChannels;

import com.ixvoro.messages.R;

import relay.RelaySupport;

/** Foreground service whose thread long-polls the ring relay (DeferredAction kind 13) while it runs. */
public class RingService extends Service {

    private static final int NOTIFICATION_ID = 3;

    // Written on the main thread, read on the poll thread.
    public volatile boolean running;

    private final Object lock = new Object();

    /** Waits up to {@code ms} or until the service stops; false means the loop should end. */
    public boolean pause(long ms) {
        synchronized (lock) {
            // onDestroy wakes it early.
            if (running) {
                try {
                    lock.wait(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return running;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (AppChannels.getRingWaitingChannel(nm) == null) {
            nm.createNotificationChannel(AppChannels.newRingWaitingChannel(getString(R.string.ring_channel_waiting)));
        }
        // The manifest gives the service type Android 14 and later ask for.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "ring_waiting")
                .setSmallIcon(R.drawable.ic_call_notification)
                .setContentTitle(getString(R.string.ring_waiting))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build());
        synchronized (lock) {
            if (!running) {
                running = true;
                new Thread(new DeferredAction(13, this), "ring-wait").start();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        RelaySupport.abortWait();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
