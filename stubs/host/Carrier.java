package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.io.ByteArrayOutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's SMS service and the carrier's network, as the SmsManager shadow (named in
 * src/test/resources/robolectric.properties). Robolectric's ShadowSmsManager records each send; this adds what the
 * host lacks to send at all (the preferred subscription, no IMS), so SmsManager.divideMessage splits a text as the
 * phone does, and it reports each text sent as the system and the network do: every part's sent report
 * (RESULT_OK), then every part's delivery report, a GSM status report saying the recipient got it. deliver() brings
 * a text in from a number as the system does, as SMS_DELIVER to the default SMS app.
 */
@Implements(SmsManager.class)
public class Carrier extends ShadowSmsManager {

    /** Whether sends are reported; tests that play the reports themselves turn it off. */
    public static boolean reports = true;

    @RealObject
    private SmsManager real;

    @Resetter
    public static void reset() {
        ShadowSmsManager.reset();
        reports = true;
    }

    @Implementation
    protected int getSubscriptionId() {
        int sub = ReflectionHelpers.getField(real, "mSubId");
        return sub == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID ? SmsManager.getDefaultSmsSubscriptionId() : sub;
    }

    @Implementation
    protected boolean isImsSmsSupported() {
        return false;
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String to, String serviceCenter, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        super.sendMultipartTextMessage(to, serviceCenter, parts, sent, delivered);
        if (!reports) return;
        Context context = RuntimeEnvironment.getApplication();
        Intent received = new Intent().putExtra("pdu", statusReport(to, 0)).putExtra("format", "3gpp");
        new Handler(Looper.getMainLooper()).post(() -> {
            report(sent, context, null);
            report(delivered, context, received);
        });
    }

    private static void report(List<PendingIntent> intents, Context context, Intent fillIn) {
        for (PendingIntent intent : intents == null ? List.<PendingIntent>of() : intents) {
            try {
                if (intent != null) intent.send(context, Activity.RESULT_OK, fillIn);
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    /** A GSM SMS-STATUS-REPORT (3GPP TS 23.040 9.2.2.3) for a text to a number, with its TP-Status. */
    public static byte[] statusReport(String to, int status) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre address
        pdu.write(0x06); // SMS-STATUS-REPORT, no more messages
        pdu.write(0); // message reference
        byte[] address = PhoneNumberUtils.numberToCalledPartyBCD(to, PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN);
        // the count of digits, then the type of address and the digits as semi-octets (0xF pads an odd count)
        pdu.write((address.length - 1) * 2 - ((address[address.length - 1] & 0xF0) == 0xF0 ? 1 : 0));
        pdu.write(address, 0, address.length);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        int[] stamp = {now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(),
                now.getSecond(), 0};
        for (int times = 0; times < 2; times++) { // the service centre's time stamp, then the discharge time
            for (int value : stamp) pdu.write((value % 10) << 4 | value / 10);
        }
        pdu.write(status);
        return pdu.toByteArray();
    }

    /** The phone as the start has it: it has the SMS app role, held by this app, whose SMS permissions are granted
     *  (as after the user made it the default SMS app). */
    public static void install(Application app) {
        ShadowRoleManager roles = Shadow.extract(app.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_SMS);
        roles.addHeldRole(RoleManager.ROLE_SMS);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS);
    }

    /** Brings a text from a number in on a subscription, as SMS_DELIVER to the default SMS app. */
    public static void deliver(Context context, String from, String text, int sub) {
        byte[] deliver = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, from, text,
                System.currentTimeMillis()).encodedMessage;
        byte[] pdu = new byte[deliver.length + 1]; // led by a 0: no service centre address
        System.arraycopy(deliver, 0, pdu, 1, deliver.length);
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setPackage(context.getPackageName())
                .putExtra("pdus", new Object[] {pdu})
                .putExtra("format", "3gpp")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, sub));
    }
}
