package cloud.ixvoro.mobile.notify;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import alerts.NotifyStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Notify-Plugin fuer die JS-Seite; die Zustellung selbst liegt in NotifyWorker.
 *
 *   status       -> { enabled }
 *   refresh()    -> stoesst einen Sync an (20-s-Drossel in NotifyWorker.enqueue)
 *   openSettings -> oeffnet die Benachrichtigungs-Einstellungen der App
 */
@CapacitorPlugin(name = "IxvoroNotify")
public class NotifyPlugin extends Plugin {

	@PluginMethod
	public void refresh(PluginCall call) {
		// Resolves at once, even when the 20 s throttle in enqueue skips the request. The caller
		// cannot tell whether a sync was queued.
		NotifyWorker.enqueue(getContext());
		call.resolve();
	}

	@PluginMethod
	public void status(PluginCall call) {
		JSObject response = new JSObject();
		response.put("enabled", NotifyStore.isEnabled(getContext()));
		call.resolve(response);
	}

	@PluginMethod
	public void openSettings(PluginCall call) {
		Intent intent;
		// APP_NOTIFICATION_SETTINGS gibt es erst ab API 26; darunter die App-Detailseite.
		if (Build.VERSION.SDK_INT >= 26) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
					.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + getContext().getPackageName()));
		}
		try {
			// A missing settings screen or activity surfaces as a runtime exception. It becomes an
			// UNAVAILABLE rejection instead of a crash.
			getActivity().startActivity(intent);
			call.resolve();
		} catch (RuntimeException notStarted) {
			call.reject("Cannot open the settings", "UNAVAILABLE", (Exception) null);
		}
	}
}
