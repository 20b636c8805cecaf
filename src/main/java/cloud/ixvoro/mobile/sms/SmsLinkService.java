package cloud.ixvoro.mobile.sms;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import messaging.LinkConfig;

/** Keeps the link to the homeserver set by IxvoroSms.setLink: watches the SMS store and tells
 *  the homeserver about this device. */
public class SmsLinkService extends Service {

    // Read by n_2 kind 14 before it says bye; it carries no state.
    public static int zero = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Posted on mainHandler, 800 ms after the last change of the store (ContentChangeObserver
    // kind 1).
    public final Runnable linkLoop = () -> {
        throw new UnsupportedOperationException("[link]");
    };

    /** Sends one request to the session's homeserver and gives the HTTP status. Blocking: call it
     *  off the main thread. */
    public static int sendRequest(String method, String path, LinkConfig config, String body) {
        throw new UnsupportedOperationException("[link]");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
