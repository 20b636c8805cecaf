package cloud.ixvoro.mobile.ring;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/** Foreground service whose thread long-polls the ring relay (n_2 kind 13) while it runs. */
public class RingService extends Service {

    // Written on the main thread, read on the poll thread.
    public volatile boolean running;

    private final Object lock = new Object();

    /** Waits up to {@code ms} or until the service stops; false means the loop should end. */
    public boolean pause(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        synchronized (lock) {
            long left;
            while (running && (left = end - SystemClock.uptimeMillis()) > 0) {
                try {
                    lock.wait(left);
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
        throw new UnsupportedOperationException("[ring]");
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
