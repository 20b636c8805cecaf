package cloud.ixvoro.mobile.phone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telecom.Call;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/** The call notifications' buttons: decline, hang up and call back; and Telecom's request to show missed calls. */
public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        Call call = CallManager.getForegroundCall();
        switch (action) {
            case "cloud.ixvoro.mobile.phone.DECLINE":
                if (call != null && CallManager.getCallState(call) == Call.STATE_RINGING) call.reject(false, null);
                return;
            case "cloud.ixvoro.mobile.phone.HANG_UP":
                if (call != null) call.disconnect();
                return;
            case "cloud.ixvoro.mobile.phone.CALL_BACK":
                // Action taps do not cancel the notification by themselves.
                NotificationManagerCompat.from(context).cancel("missed", 2);
                if (intent.getData() != null && ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        PhoneDialer.dialNumber(-1, context, intent.getData().getSchemeSpecificPart());
                    } catch (RuntimeException ignored) {
                    }
                }
                return;
            case TelecomManager.ACTION_SHOW_MISSED_CALLS_NOTIFICATION:
                // Sent by Telecom to the default dialer; a count of 0 clears the notification.
                PhoneHelper.notifyMissedCalls(intent.getIntExtra(TelecomManager.EXTRA_NOTIFICATION_COUNT, 0), context,
                        intent.getStringExtra(TelecomManager.EXTRA_NOTIFICATION_PHONE_NUMBER));
                return;
        }
    }
}
