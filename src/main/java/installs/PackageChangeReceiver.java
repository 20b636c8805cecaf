package installs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cloud.ixvoro.mobile.store.StorePlugin;

/** Tells the page, through the store plugin, of apps added, replaced or removed. */
public final class PackageChangeReceiver extends BroadcastReceiver {

    private final StorePlugin plugin;

    public PackageChangeReceiver(StorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("[store]");
    }
}
