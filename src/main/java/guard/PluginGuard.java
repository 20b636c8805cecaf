package guard;

import android.net.Uri;

import app.session.CallableTask;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.ixvoro.messages.R;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The page-trust check every plugin runs first: only localhost or the home URL's host may call. */
public final class PluginGuard {

    private PluginGuard() {
    }

    /** Rejects the call unless the WebView shows localhost or the home URL's host. */
    public static boolean allows(Plugin plugin, PluginCall call) {
        String host = null;
        try {
            // The WebView's URL may only be read on the UI thread.
            FutureTask<String> task = new FutureTask<>(new CallableTask(1, plugin));
            // When this already runs on the UI thread, runOnUiThread runs the task at once, so the
            // get below does not wait on itself.
            plugin.getActivity().runOnUiThread(task);
            // A timeout, an interruption or a failing getUrl leaves host null, which means the
            // call is rejected.
            host = hostOf(task.get(2L, TimeUnit.SECONDS));
        } catch (Exception ignored) {
            // Unknown page: treated as untrusted below
        }
        // Only the host is compared. Scheme and port are not checked, and a subdomain of the home
        // host does not match.
        if (host != null && (host.equals("localhost")
                || host.equals(hostOf(plugin.getContext().getString(R.string.home_url))))) {
            return true;
        }
        // Rejection happens here, so a caller only has to return when this gives false.
        call.reject("Not available on this page", "FORBIDDEN");
        return false;
    }

    private static String hostOf(String url) {
        if (url == null) return null;
        return Uri.parse(url).getHost();
    }
}
