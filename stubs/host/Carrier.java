package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * For MMS it is also the phone's MMS service and the carrier's MMSC: deliverMms() puts a message from a number into
 * the MMSC and brings in its notification as WAP_PUSH_DELIVER; a download writes the message the MMSC holds at that
 * location into the file the app hands over (or fails as an HTTP error where it holds none); a send reads the PDU
 * the app hands over with the platform's MMS parser, records it, and reports it sent (or failed when it cannot be
 * read).
 */
@Implements(SmsManager.class)
public class Carrier extends ShadowSmsManager {

    /** Whether sends are reported; tests that play the reports themselves turn it off. */
    public static boolean reports = true;

    @RealObject
    private SmsManager real;

    /** The MMSC: the messages (m-retrieve-conf PDUs) waiting to be downloaded, by location. */
    public static final Map<String, byte[]> mmsc = new ConcurrentHashMap<>();
    /** Every MMS PDU the phone sent (m-send-req, m-acknowledge-ind), as the platform's parser read it. */
    public static final List<GenericPdu> mmsSent = new CopyOnWriteArrayList<>();

    @Resetter
    public static void reset() {
        ShadowSmsManager.reset();
        reports = true;
        mmsc.clear();
        mmsSent.clear();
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

    @Implementation
    @Override
    protected void downloadMultimediaMessage(Context context, String location, Uri file, Bundle overrides,
                                             PendingIntent downloaded) {
        super.downloadMultimediaMessage(context, location, file, overrides, downloaded);
        if (!reports) return;
        byte[] message = mmsc.get(location);
        int result = message == null ? SmsManager.MMS_ERROR_HTTP_FAILURE : Activity.RESULT_OK;
        if (message != null) {
            try (OutputStream out = context.getContentResolver().openOutputStream(file)) {
                out.write(message);
            } catch (IOException e) {
                result = SmsManager.MMS_ERROR_IO_ERROR;
            }
        }
        report(downloaded, context, result);
    }

    @Implementation
    @Override
    protected void sendMultimediaMessage(Context context, Uri file, String location, Bundle overrides,
                                         PendingIntent sent) {
        super.sendMultimediaMessage(context, file, location, overrides, sent);
        if (!reports) return;
        GenericPdu pdu = null;
        try (InputStream in = context.getContentResolver().openInputStream(file)) {
            pdu = new PduParser(in.readAllBytes(), true).parse();
        } catch (IOException | RuntimeException unreadable) {
        }
        if (pdu != null) mmsSent.add(pdu);
        report(sent, context, pdu != null ? Activity.RESULT_OK : SmsManager.MMS_ERROR_UNSPECIFIED);
    }

    private static void report(PendingIntent intent, Context context, int result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                intent.send(context, result, null);
            } catch (PendingIntent.CanceledException ignored) {
            }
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
        // a fresh phone: nothing waits at the MMSC and nothing was sent (the sandbox keeps statics between tests)
        reset();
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

    /**
     * Brings an MMS from a number in on a subscription: the MMSC keeps the message (an m-retrieve-conf to this phone:
     * its subject, if any, in ISO-8859-1, a SMIL layout, then the parts) and the phone gets its m-notification-ind as
     * WAP_PUSH_DELIVER to the default SMS app. Gives the message's location at the MMSC.
     */
    public static String deliverMms(Context context, String from, String subject, int sub, PduPart... parts)
            throws Exception {
        String id = "m" + (mmsc.size() + 1) + "-" + System.nanoTime();
        String location = "http://mmsc.carrier.example/" + id;
        RetrieveConf message = new RetrieveConf();
        message.setTransactionId(id.getBytes(StandardCharsets.US_ASCII));
        message.setMessageId(id.getBytes(StandardCharsets.US_ASCII));
        message.setDate(System.currentTimeMillis() / 1000);
        message.setFrom(new EncodedStringValue(from));
        message.addTo(new EncodedStringValue("+15550100001"));
        if (subject != null) {
            message.setSubject(new EncodedStringValue(4, subject.getBytes(StandardCharsets.ISO_8859_1)));
        }
        message.setContentType("application/vnd.wap.multipart.related".getBytes(StandardCharsets.US_ASCII));
        PduBody body = new PduBody();
        body.addPart(part("application/smil", "smil.xml", "<smil><body><par/></body></smil>".getBytes()));
        for (PduPart part : parts) body.addPart(part);
        message.setBody(body);
        byte[] retrieved = new PduComposer(context, message).make();
        mmsc.put(location, retrieved);

        // m-notification-ind (OMA-MMS-ENC 6.2), which the platform's composer does not make
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {(byte) 0x8C, (byte) 0x82, (byte) 0x98}); // m-notification-ind, Transaction-ID
        pdu.write((id + "\0").getBytes(StandardCharsets.US_ASCII));
        pdu.write(new byte[] {(byte) 0x8D, (byte) 0x92, (byte) 0x89}); // MMS 1.2, From
        byte[] sender = (from + "/TYPE=PLMN\0").getBytes(StandardCharsets.US_ASCII);
        pdu.write(sender.length + 1);
        pdu.write(0x80); // address present
        pdu.write(sender);
        pdu.write(new byte[] {(byte) 0x8A, (byte) 0x80, (byte) 0x8E, 4}); // class personal, size (4 octets)
        pdu.write(java.nio.ByteBuffer.allocate(4).putInt(retrieved.length).array());
        pdu.write(new byte[] {(byte) 0x88, 5, (byte) 0x81, 3, 0x03, (byte) 0xF4, (byte) 0x80}); // expires in 3 days
        pdu.write(0x83); // Content-Location
        pdu.write((location + "\0").getBytes(StandardCharsets.US_ASCII));
        // The system's push has the type application/vnd.wap.mms-message; Robolectric registers manifest receivers by
        // their actions alone, so a typed intent would match none.
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setPackage(context.getPackageName())
                .putExtra("data", pdu.toByteArray())
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, sub));
        return location;
    }

    /** A part of an MMS to deliver. */
    public static PduPart part(String type, String name, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes(StandardCharsets.US_ASCII));
        part.setName(name.getBytes(StandardCharsets.US_ASCII));
        part.setContentLocation(name.getBytes(StandardCharsets.US_ASCII));
        part.setContentId(("<" + name + ">").getBytes(StandardCharsets.US_ASCII));
        if (type.startsWith("text/")) part.setCharset(106);
        part.setData(data);
        return part;
    }
}
