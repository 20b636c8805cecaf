package cloud.ixvoro.mobile;

import app.session.CallableTask;
import app.session.SessionManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

/**
 * Refreshes the app's session on demand and reports whether the user is signed in.
 */
@CapacitorPlugin(name = "IxvoroSession")
public class SessionPlugin extends Plugin {

    /**
     * Runs one session sync for the call on the calling thread.
     */
    public static void syncSession(MainActivity activity, PluginCall call) {
        // Blocks the calling thread for up to 4 seconds plus the session read, so do not call it
        // on the main thread.
        runSync(activity, call);
    }

    private static void runSync(MainActivity activity, PluginCall call) {
        JSObject result = new JSObject();
        try {
            SessionManager session = activity.session;
            // The 4-second limit bounds how long the call stays unanswered.
            session.executor.submit(new CallableTask(0, session)).get(4, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A failed or slow sync falls back to the last-known session below.
        }
        boolean signedIn;
        try {
            // A read that throws is reported as signed out. The call is always resolved and never
            // rejected.
            signedIn = activity.session.getSession(false) != null;
        } catch (Exception e) {
            signedIn = false;
        }
        result.put("signedIn", signedIn);
        call.resolve(result);
    }

    @PluginMethod
    public void sync(PluginCall call) {
        MainActivity activity = (MainActivity) getActivity();
        // Runs on its own thread so the plugin call thread is not held by the sync wait.
        new Thread(() -> syncSession(activity, call), "acme-session").start();
    }
}
