package cloud.ixvoro.mobile.ring;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import relay.RelaySupport;

/** The page's side of the relay rings. MainActivity registers it when R.bool.ixvoro_ring is set. */
@CapacitorPlugin(name = "IxvoroRing")
public class RingPlugin extends Plugin {

    // The plugin of the live page, told of the relay link state by RelaySupport.reportStatus.
    public static volatile RingPlugin live;

    // The link state the page was last told of.
    private String told;

    @Override
    public void load() {
        live = this;
        startRinging();
    }

    @Override
    protected void handleOnResume() {
        startRinging();
    }

    @Override
    protected void handleOnDestroy() {
        if (live == this) {
            live = null;
        }
    }

    /**
     * Tells the page of a changed link state as a "status" event ({ok, reason}); the loop reports
     * after every wait. It is kept for a page that listens later.
     */
    public void report(boolean ok, String reason) {
        String status = ok ? "ok" : reason;
        if (status.equals(told)) {
            return;
        }
        told = status;
        notifyListeners("status", new JSObject().put("ok", ok).put("reason", reason), true);
    }

    // The app is in the foreground here, where a foreground service may be started.
    private void startRinging() {
        if (RelaySupport.loadEndpoint(getContext()) != null) {
            ContextCompat.startForegroundService(getContext(), new Intent(getContext(), RingService.class));
        }
    }
}
