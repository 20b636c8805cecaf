/*
 * Tests IxvoroSms's MMS handling through the page's side of the bridge. Each test starts the app
 * with AppHost and sends plugin calls through sms(). settle() then lets the main thread run, and
 * the test checks four things: the thread's messages, the notification shown for the thread, what
 * the carrier recorded as downloaded or sent, and the files left in the cache's mms folder. An
 * incoming message starts with Carrier.deliverMms, which puts the message on the carrier's mmsc
 * and delivers its push. The app then downloads it, stores it, notifies and acknowledges. start()
 * must run before any call, because sms(), messages() and shown() read activity and thread.
 */
package cloud.ixvoro.mobile;

import static cloud.ixvoro.mobile.SmsTest.ANA;
import static cloud.ixvoro.mobile.SmsTest.carrier;
import static cloud.ixvoro.mobile.SmsTest.data;
import static cloud.ixvoro.mobile.SmsTest.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Base64;

import com.google.android.mms.pdu.AcknowledgeInd;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;
import com.ixvoro.messages.R;

import host.Carrier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** IxvoroSms's MMS: notifications downloaded and stored, attachments, downloads and sends with files, with the
 *  stand-in telephony providers and the carrier's MMSC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class MmsTest {

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    // The thread id for ANA; messages() lists this thread, and shown() looks up the notification
    // under this id.
    long thread;

    @Before
    public void start() {
        // AppHost.start clears what earlier runs recorded and starts MainActivity, whose bridge
        // every plugin call goes through.
        activity = AppHost.start().get();
        // Created through the telephony provider AppHost registers, so the send test can check
        // that the app files its messages under this same id.
        thread = Telephony.Threads.getOrCreateThreadId(app, ANA);
    }

    JSONObject sms(String method, Object... options) throws Exception {
        JSONObject o = new JSONObject();
        // Options come as name/value pairs, so sms("attachment", "id", "999") sends {"id":"999"};
        // an odd count ends in an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1]);
        // Waits up to 20 s for the answer and fails the test with an AssertionError if none comes.
        return AppHost.call(activity, "IxvoroSms", method, o);
    }

    /** A push, its download, the message's store and its acknowledgement each pass the main thread. */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) SmsTest.settle();
    }

    JSONArray messages() throws Exception {
        // The thread id goes as a string; data() takes the answer's data object, whose messages
        // array is returned.
        return data(sms("messages", "threadId", String.valueOf(thread))).getJSONArray("messages");
    }

    String shown() {
        // The app posts a thread's notification under the tag "sms" with the thread id as its int
        // id; null means nothing is shown for the thread.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("sms", (int) thread);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    static PduPart text(String text) {
        // The text goes as UTF-8 bytes in a text/plain part named text.txt.
        return Carrier.part("text/plain", "text.txt", text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap gives a small, valid PNG; PNG is lossless, so the quality of 100
        // is ignored.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The MMS files the app handed the phone process that are still there. */
    int mmsFiles() {
        // list() returns null while the folder doesn't exist, which counts as no files.
        String[] files = new File(app.getCacheDir(), "mms").list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void anIncomingMmsIsDownloadedStoredNotifiedAndAcknowledged() throws Exception {
        // The sender, the subject "Café", SIM 1 and two parts; the returned location is where the
        // carrier keeps the message for download.
        String location = Carrier.deliverMms(app, ANA, "Café", 1, text("look"),
                Carrier.part("image/png", "photo.png", png()));
        settle();
        // The app downloaded from the location the push carried.
        assertEquals(location, carrier(true).getLastDownloadedMultimediaMessageParams().getLocationUrl());
        JSONObject in = messages().getJSONObject(0);
        assertEquals("received", in.getString("status"));
        assertEquals(ANA, in.getString("address"));
        assertEquals(1, in.getInt("sim"));
        // The stored body joins the subject and the text part with a newline.
        assertEquals("Café\nlook", in.getString("body"));
        assertEquals(1, in.getJSONArray("attachments").length()); // the SMIL layout is none
        JSONObject photo = in.getJSONArray("attachments").getJSONObject(0);
        assertEquals("image/png", photo.getString("type"));
        assertEquals("photo.png", photo.getString("name"));
        // The notification shows the text part behind a marker for the picture.
        assertEquals("\uD83D\uDCF7 look", shown());

        AcknowledgeInd ack = (AcknowledgeInd) Carrier.mmsSent.get(0);
        // The acknowledgement's transaction id is the location's last path segment: a location
        // ending in "/t1" gives "t1".
        assertEquals(location.substring(location.lastIndexOf('/') + 1), new String(ack.getTransactionId()));
        // The downloaded file in the cache is deleted once the message is stored.
        assertEquals(0, mmsFiles());
        // The PNG part comes back as a JPEG data URL, so the attachment call re-encodes images.
        assertTrue(data(sms("attachment", "id", photo.getString("id"))).getString("dataUrl")
                .startsWith("data:image/jpeg;base64,"));

        // the carrier's repeated notification of it is not downloaded again
        carrier(true).clearLastDownloadedMultimediaMessageParams();
        // Re-sends the first WAP push broadcast the app received; findFirst().get() throws if none
        // was sent.
        app.sendBroadcast(shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> sent.getAction().equals(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)).findFirst().get());
        settle();
        assertNull(carrier(true).getLastDownloadedMultimediaMessageParams());
        assertEquals(1, messages().length());
    }

    @Test
    public void attachmentGivesOtherFilesAsTheyCameAndRejectsUnknownParts() throws Exception {
        byte[] amr = "#!AMR\n<voice>".getBytes(StandardCharsets.US_ASCII);
        Carrier.deliverMms(app, ANA, null, 1, Carrier.part("audio/amr", "voice.amr", amr));
        settle();
        // Without a subject or text part, the notification falls back to the app's generic MMS
        // string.
        assertEquals(app.getString(R.string.sms_mms), shown());
        String id = messages().getJSONObject(0).getJSONArray("attachments").getJSONObject(0).getString("id");
        // no codec here can make AAC of it, so the recording stays as it came
        assertEquals("data:audio/amr;base64," + Base64.encodeToString(amr, Base64.NO_WRAP),
                data(sms("attachment", "id", id)).getString("dataUrl"));
        // An unknown attachment id gives NOT_FOUND; error() gives the code and message as
        // "CODE:message".
        assertEquals("NOT_FOUND:Attachment not found", error(sms("attachment", "id", "999")));
    }

    @Test
    public void aFailedDownloadLeavesAPendingMessageThatThePageDownloadsLater() throws Exception {
        String location = Carrier.deliverMms(app, ANA, null, 1, text("later"));
        // Taking the bytes off the mmsc makes the download fail; they are kept in held to put back
        // later.
        byte[] held = Carrier.mmsc.remove(location);
        settle();
        JSONObject pending = messages().getJSONObject(0);
        assertEquals("pending", pending.getString("status"));
        // The failed download leaves a pending row and a notification with the failure string.
        assertEquals(app.getString(R.string.sms_mms_failed), shown());

        Carrier.mmsc.put(location, held);
        // The page asks to download the pending row by its id once the bytes are back.
        data(sms("download", "id", pending.getString("id")));
        settle();
        // The download replaces the pending row, so the thread still holds one message.
        assertEquals(1, messages().length());
        assertEquals("later", messages().getJSONObject(0).getString("body"));
        assertEquals("received", messages().getJSONObject(0).getString("status"));
        // A second download of the same id finds no pending row.
        assertEquals("NOT_FOUND:Nothing to download", error(sms("download", "id", pending.getString("id"))));
    }

    @Test
    public void aBlockedSendersMmsIsNotDownloadedAndOneAlreadyPendingIsDroppedAndAcknowledged() throws Exception {
        data(sms("block", "number", ANA));
        carrier(true).clearLastDownloadedMultimediaMessageParams();
        Carrier.deliverMms(app, ANA, null, 1, text("spam"));
        settle();
        // A push from a blocked number starts no download.
        assertNull(carrier(true).getLastDownloadedMultimediaMessageParams());

        data(sms("unblock", "number", ANA));
        String location = Carrier.deliverMms(app, ANA, null, 1, text("spam"));
        // After unblocking, the download is held back so the message stays pending.
        byte[] held = Carrier.mmsc.remove(location);
        settle();
        String pending = messages().getJSONObject(0).getString("id");
        data(sms("block", "number", ANA));
        Carrier.mmsc.put(location, held);
        // The sender is blocked again before the page downloads the pending row.
        data(sms("download", "id", pending));
        settle();
        // The download drops the pending message, yet the carrier still receives an
        // acknowledgement.
        assertEquals(0, messages().length());
        assertTrue(Carrier.mmsSent.get(0) instanceof AcknowledgeInd);
    }

    @Test
    public void sendsTheTextAndFilesAsOneMmsThatTheCarrierReportsSentOrFailed() throws Exception {
        byte[] png = png();
        JSONArray files = new JSONArray().put(new JSONObject().put("type", "image/png").put("name", "photo.png")
                .put("data", Base64.encodeToString(png, Base64.NO_WRAP)));
        // The send answer carries the thread id of the recipients, here ANA's.
        assertEquals(String.valueOf(thread), data(sms("send", "to", new JSONArray().put(ANA), "body", "see",
                "attachments", files)).getString("threadId"));
        settle();
        SendReq sent = (SendReq) Carrier.mmsSent.get(0);
        assertEquals(ANA, sent.getTo()[0].getString());
        // The body goes first as its own part, then each file in order.
        assertEquals(2, sent.getBody().getPartsNum());
        assertEquals("see", new String(sent.getBody().getPart(0).getData(), StandardCharsets.UTF_8));
        assertEquals("image/png", new String(sent.getBody().getPart(1).getContentType()));
        assertArrayEquals(png, sent.getBody().getPart(1).getData());
        JSONObject own = messages().getJSONObject(0);
        assertEquals("sent", own.getString("status"));
        assertEquals("see", own.getString("body"));
        assertEquals("photo.png", own.getJSONArray("attachments").getJSONObject(0).getString("name"));
        // The files handed over for the send are gone from the cache afterwards.
        assertEquals(0, mmsFiles());

        Carrier.reports = false;
        data(sms("send", "to", new JSONArray().put(ANA), "attachments", files));
        // With reports off, the test fires the send's sentIntent itself, with
        // MMS_ERROR_HTTP_FAILURE as the carrier's result.
        carrier(false).getLastSentMultimediaMessageParams().getSentIntent()
                .send(app, SmsManager.MMS_ERROR_HTTP_FAILURE, null);
        settle();
        JSONArray both = messages();
        // Only the second send has an empty body, so the message with the empty body is picked
        // wherever the list puts it: in [see, ""] it is index 1.
        assertEquals("failed", both.getJSONObject(both.getJSONObject(0).getString("body").isEmpty() ? 0 : 1)
                .getString("status"));
        assertEquals(0, mmsFiles());
    }

    @Test
    public void aBadAttachmentIsRejectedWithItsCode() throws Exception {
        // "%%" is not base64; the next case lacks a type. Attachments are numbered from 1 in the
        // message.
        JSONArray files = new JSONArray().put(new JSONObject().put("type", "image/png").put("data", "%%"));
        assertEquals("BAD_REQUEST:Attachment 1 needs a type and base64 data",
                error(sms("send", "to", new JSONArray().put(ANA), "attachments", files)));
        files = new JSONArray().put(new JSONObject().put("data", "aGk="));
        assertEquals("BAD_REQUEST:Attachment 1 needs a type and base64 data",
                error(sms("send", "to", new JSONArray().put(ANA), "attachments", files)));
    }
}
