package cloud.ixvoro.mobile.phone;

import android.telephony.SubscriptionManager;

import com.getcapacitor.JSObject;

/** Signals "sims" listeners when the active subscriptions change. */
public final class SimsChangedListener extends SubscriptionManager.OnSubscriptionsChangedListener {

    public final PhonePlugin plugin;

    public SimsChangedListener(PhonePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onSubscriptionsChanged() {
        // The event carries no data; it only signals that the subscriptions changed.
        JSObject data = new JSObject();
        plugin.notifyListeners("sims", data);
    }
}
