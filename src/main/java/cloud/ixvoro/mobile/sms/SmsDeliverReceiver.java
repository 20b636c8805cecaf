package cloud.ixvoro.mobile.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

import cloud.ixvoro.mobile.phone.SmsTaskRunnable;

/** Takes the texts the system delivers to the default SMS app (SMS_DELIVER) and hands them to
 *  SmsTaskRunnable's receive path on the SMS executor. */
public class SmsDeliverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int sub = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1);
        SmsStatusReceiver.executor.execute(new SmsTaskRunnable(Telephony.Sms.Intents.getMessagesFromIntent(intent),
                context.getApplicationContext(), sub, goAsync(), 2));
    }
}
