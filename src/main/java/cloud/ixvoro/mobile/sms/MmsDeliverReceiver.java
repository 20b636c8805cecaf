package cloud.ixvoro.mobile.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;

import cloud.ixvoro.mobile.phone.SmsTaskRunnable;

/** Takes the MMS notifications the system delivers to the default SMS app (WAP_PUSH_DELIVER of
 *  application/vnd.wap.mms-message) and hands them to SmsTaskRunnable's MMS path on the SMS executor. */
public class MmsDeliverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int sub = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1);
        SmsStatusReceiver.executor.execute(new SmsTaskRunnable(intent.getByteArrayExtra("data"),
                context.getApplicationContext(), sub, goAsync(), 1));
    }
}
