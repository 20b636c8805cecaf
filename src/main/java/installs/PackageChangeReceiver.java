package installs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import cloud.ixvoro.mobile.store.StorePlugin;

/** Tells the page, through the store plugin, of apps added, replaced or removed: "package" events {id, action}. */
public final class PackageChangeReceiver extends BroadcastReceiver {

    private final StorePlugin plugin;

    public PackageChangeReceiver(StorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        // An update comes as ADDED (replacing) and then REPLACED: the page is told once.
        if (data == null || Intent.ACTION_PACKAGE_ADDED.equals(action)
                && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
        JSObject event = new JSObject();
        event.put("id", data.getSchemeSpecificPart());
        event.put("action", Intent.ACTION_PACKAGE_ADDED.equals(action) ? "added"
            : Intent.ACTION_PACKAGE_REPLACED.equals(action) ? "replaced" : "removed");
        plugin.emit("package", event);
    }
}
