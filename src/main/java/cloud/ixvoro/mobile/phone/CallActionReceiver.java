package cloud.ixvoro.mobile.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The call notifications' buttons: decline, hang up and call back. */
public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("[phone]");
    }
}
