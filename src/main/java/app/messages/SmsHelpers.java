package app.messages;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.provider.BlockedNumberContract;
import android.provider.BlockedNumberContract.BlockedNumbers;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.session.DeferredAction;

import channels.AppChannels;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.sms.SmsLinkService;
import cloud.ixvoro.mobile.sms.SmsPlugin;
import cloud.ixvoro.mobile.sms.SmsStatusReceiver;

import com.getcapacitor.JSObject;
import com.ixvoro.messages.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import messaging.LinkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The SMS area's helpers: sending, MMS download and parsing, the message notification and
 *  its channels, number blocking, auto replies and the homeserver link settings. */
public final class SmsHelpers {

    private SmsHelpers() {}

    // ---- Sending ----

    /** Sends a text (SMS) or, with files, an MMS to the recipients; gives the thread id. */
    public static long sendSms(Context context, List<String> to, String body, List<?> files, int sub) {
        if (!files.isEmpty()) return sendMms(context, to, body, files, sub);
        Long thread = MessageProvider.getOrCreateThreadId(context, to);
        SmsManager manager = sub >= 0 ? SmsManager.getSmsManagerForSubscriptionId(sub) : SmsManager.getDefault();
        ArrayList<String> parts = manager.divideMessage(body);
        // A text to several recipients goes to each as its own message, filed in their common thread.
        for (String address : to) {
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, address);
            values.put(Telephony.Sms.BODY, body);
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.READ, 1);
            values.put(Telephony.Sms.SEEN, 1);
            // Pending until the delivery reports settle it (SmsStatusReceiver stops tracking a row already at 0).
            values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING);
            if (thread != null) values.put(Telephony.Sms.THREAD_ID, thread);
            if (sub >= 0) values.put(Telephony.Sms.SUBSCRIPTION_ID, sub);
            Uri row = context.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, values);
            if (row == null) throw new IllegalStateException("The message could not be stored");
            ArrayList<PendingIntent> sent = new ArrayList<>();
            ArrayList<PendingIntent> delivered = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                // A text has at most 255 parts, so the row id and the part give each report its own request code.
                int code = (int) (ContentUris.parseId(row) << 8 | i);
                Intent sentReport = new Intent("cloud.ixvoro.mobile.sms.SMS_SENT", null, context, SmsStatusReceiver.class)
                        .putExtra("row", row.toString())
                        .putExtra("last", i == parts.size() - 1);
                Intent deliveryReport = new Intent("cloud.ixvoro.mobile.sms.SMS_DELIVERED", null, context,
                        SmsStatusReceiver.class)
                        .putExtra("row", row.toString())
                        .putExtra("parts", parts.size())
                        .putExtra("part", i);
                // Mutable, so the system's extras (errorCode, pdu, format) reach the receiver.
                sent.add(PendingIntent.getBroadcast(context, code, sentReport,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
                delivered.add(PendingIntent.getBroadcast(context, code, deliveryReport,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            }
            manager.sendMultipartTextMessage(address, null, parts, sent, delivered);
        }
        return thread == null ? -1 : thread;
    }

    /** Sends the files (and the text) as one MMS to the recipients; gives the thread id. */
    private static long sendMms(Context context, List<String> to, String body, List<?> files, int sub) {
        ArrayList<MimePart> parts = new ArrayList<>();
        if (!body.trim().isEmpty()) {
            MimePart text = new MimePart();
            text.contentType = "text/plain";
            text.charset = 106;
            text.name = "text.txt";
            text.data = body.getBytes(StandardCharsets.UTF_8);
            parts.add(text);
        }
        for (Object file : files) parts.add((MimePart) file);
        String transaction = "T" + Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(sequence++);
        File file = mmsFile(context, "send", sendRequest(transaction, to, parts));
        Long thread = MessageProvider.getOrCreateThreadId(context, to);
        // From is left to the carrier (the insert-address-token).
        Uri row = MessageProvider.insertMmsMessage(context, Telephony.Mms.MESSAGE_BOX_OUTBOX, 128,
                thread == null ? 0 : thread, null, to, Collections.emptyList(), null, parts,
                System.currentTimeMillis() / 1000, transaction, null, null, sub);
        if (row == null) {
            file.delete();
            throw new IllegalStateException("The message could not be stored");
        }
        Intent sent = new Intent("cloud.ixvoro.mobile.sms.MMS_SENT", null, context, SmsStatusReceiver.class)
                .putExtra("row", row.toString())
                .putExtra("file", file.getPath());
        manager(sub).sendMultimediaMessage(context, mmsUri(context, file), null, null, report(context, file, sent));
        return thread == null ? -1 : thread;
    }

    /** The page's attachments ({type, name?, data: base64} each) as MIME parts. */
    public static ArrayList<MimePart> parseAttachments(JSONArray files) throws CodedException {
        if (files.length() == 0) return new ArrayList<>();
        ArrayList<MimePart> parts = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            MimePart part = new MimePart();
            try {
                part.contentType = file.getString("type").split(";")[0].trim().toLowerCase(Locale.ROOT);
                part.data = android.util.Base64.decode(file.getString("data"), android.util.Base64.DEFAULT);
            } catch (JSONException | NullPointerException | IllegalArgumentException bad) {
                part.data = null;
            }
            if (part.data == null || part.data.length == 0 || !part.contentType.matches("[a-z0-9.+-]+/[a-z0-9.+-]+")) {
                throw new CodedException("Attachment " + (i + 1) + " needs a type and base64 data", "BAD_REQUEST");
            }
            part.name = file.optString("name", null);
            parts.add(part);
        }
        return parts;
    }

    // ---- MMS ----

    /** Asks the carrier for the MMS at location; the outcome arrives as MMS_DOWNLOADED. */
    public static void downloadMms(Context context, String location, String transaction, String from,
            int sub, long pendingRow) {
        File file = mmsFile(context, "download", new byte[0]);
        Intent downloaded = new Intent("cloud.ixvoro.mobile.sms.MMS_DOWNLOADED", null, context,
                SmsStatusReceiver.class)
                .putExtra("file", file.getPath())
                .putExtra("location", location)
                .putExtra("transaction", transaction)
                .putExtra("from", from)
                .putExtra("sub", sub)
                .putExtra("pending", pendingRow);
        manager(sub).downloadMultimediaMessage(context, location, mmsUri(context, file), null,
                report(context, file, downloaded));
    }

    /** Tells the carrier that the MMS of this transaction was retrieved (m-acknowledge-ind). */
    public static void acknowledgeDownload(int sub, Context context, String transaction) {
        if (transaction == null) return;
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x8C);
        pdu.write(0x85); // X-Mms-Message-Type: m-acknowledge-ind
        pdu.write(0x98);
        text(pdu, transaction);
        pdu.write(0x8D);
        pdu.write(0x92); // X-Mms-MMS-Version: 1.2
        File file = mmsFile(context, "ack", pdu.toByteArray());
        Intent sent = new Intent("cloud.ixvoro.mobile.sms.ACK_SENT", null, context, SmsStatusReceiver.class)
                .putExtra("file", file.getPath());
        manager(sub).sendMultimediaMessage(context, mmsUri(context, file), null, null, report(context, file, sent));
    }

    // Makes each transaction id of this process distinct.
    private static int sequence;

    private static SmsManager manager(int sub) {
        return sub >= 0 ? SmsManager.getSmsManagerForSubscriptionId(sub) : SmsManager.getDefault();
    }

    /** A new file in the cache's mms folder, holding data, that the phone process gets as mmsUri. */
    private static File mmsFile(Context context, String prefix, byte[] data) {
        File dir = new File(context.getCacheDir(), "mms");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No folder for MMS files");
            File file = File.createTempFile(prefix, ".pdu", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file's URI in the app's FileProvider; the system grants the phone process access to it when it is
     *  handed to SmsManager (reading for a send, writing for a download). */
    private static Uri mmsUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** The broadcast to SmsStatusReceiver that reports on a file's send or download; its own request code. */
    private static PendingIntent report(Context context, File file, Intent intent) {
        return PendingIntent.getBroadcast(context, file.getName().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // The WSP well-known media types (WAP-230 table 40) that MMS messages use; others are written as text.
    private static final List<String> MEDIA = Arrays.asList(new String[0x34]);

    static {
        MEDIA.set(0x03, "text/plain");
        MEDIA.set(0x07, "text/x-vcard");
        MEDIA.set(0x0C, "multipart/mixed");
        MEDIA.set(0x1D, "image/gif");
        MEDIA.set(0x1E, "image/jpeg");
        MEDIA.set(0x20, "image/png");
        MEDIA.set(0x21, "image/vnd.wap.wbmp");
        MEDIA.set(0x23, "application/vnd.wap.multipart.mixed");
        MEDIA.set(0x33, "application/vnd.wap.multipart.related");
    }

    /** A Text-string: the bytes (led by a quote when the first has the high bit) and a 0. */
    private static void text(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0 && (bytes[0] & 0x80) != 0) out.write(0x7F);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    /** A uintvar: 7 bits an octet, the highest first, each octet but the last with its high bit set. */
    private static void uintvar(ByteArrayOutputStream out, long value) {
        for (int shift = (63 - Long.numberOfLeadingZeros(value | 1)) / 7 * 7; shift > 0; shift -= 7) {
            out.write((int) (value >>> shift) & 0x7F | 0x80);
        }
        out.write((int) value & 0x7F);
    }

    /** An m-send-req PDU (OMA-MMS-ENC): the recipients and the parts as a multipart/mixed body. */
    private static byte[] sendRequest(String transaction, List<String> to, List<MimePart> parts) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x8C);
        pdu.write(0x80); // X-Mms-Message-Type: m-send-req
        pdu.write(0x98);
        text(pdu, transaction);
        pdu.write(0x8D);
        pdu.write(0x92); // X-Mms-MMS-Version: 1.2
        pdu.write(0x89);
        pdu.write(1);
        pdu.write(0x81); // From: the insert-address-token
        for (String address : to) {
            pdu.write(0x97); // To
            text(pdu, address.contains("@") ? address : PhoneNumberUtils.stripSeparators(address) + "/TYPE=PLMN");
        }
        pdu.write(0x84);
        pdu.write(0x80 | MEDIA.indexOf("application/vnd.wap.multipart.mixed")); // Content-Type, then the body
        uintvar(pdu, parts.size());
        for (MimePart part : parts) {
            ByteArrayOutputStream type = new ByteArrayOutputStream();
            int known = MEDIA.indexOf(part.contentType);
            if (known >= 0) type.write(0x80 | known);
            else text(type, part.contentType);
            if (part.charset > 0 && part.charset < 0x80) {
                type.write(0x81); // Charset
                type.write(0x80 | part.charset);
            }
            if (part.name != null) {
                type.write(0x85); // Name
                text(type, part.name);
            }
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            // Content-type-value in its general form: its length, then the media type and its parameters
            if (type.size() < 31) headers.write(type.size());
            else {
                headers.write(31);
                uintvar(headers, type.size());
            }
            headers.write(type.toByteArray(), 0, type.size());
            String location = part.contentLocation != null ? part.contentLocation : part.name;
            if (location != null) {
                headers.write(0x8E); // Content-Location
                text(headers, location);
            }
            uintvar(pdu, headers.size());
            uintvar(pdu, part.data.length);
            pdu.write(headers.toByteArray(), 0, headers.size());
            pdu.write(part.data, 0, part.data.length);
        }
        return pdu.toByteArray();
    }

    /** Reads an MMS PDU (m-notification-ind or m-retrieve-conf). */
    public static MmsPdu parsePdu(byte[] pdu) {
        PduReader in = new PduReader(pdu);
        MmsPdu message = new MmsPdu();
        // The Content-Type header is the last; the body follows it.
        MimePart whole = new MimePart();
        while (whole.contentType == null && in.pos < pdu.length) {
            int field = in.octet();
            switch (field) {
                case 0x8C: message.type = in.octet(); break;
                case 0x83: message.contentLocation = in.text(); break;
                case 0x98: message.transactionId = in.text(); break;
                case 0x8B: message.messageId = in.text(); break;
                case 0x85: message.timestamp = in.integer(); break;
                case 0x96: message.subject = in.encoded(); break;
                case 0x97: message.to.add(address(in.encoded())); break;
                case 0x82: message.cc.add(address(in.encoded())); break;
                case 0x89: {
                    // From: its length, then the address-present token and the address, or the insert-address token
                    int end = in.valueLength();
                    end += in.pos;
                    if (in.octet() == 0x80) message.from = address(in.encoded());
                    in.pos = end;
                    break;
                }
                case 0x84: whole.contentType = in.contentType(whole); break;
                default:
                    in.skipHeader(field);
            }
        }
        if (whole.contentType == null) return message;
        if (!whole.contentType.startsWith("application/vnd.wap.multipart.")
                && !whole.contentType.startsWith("multipart/")) {
            whole.data = Arrays.copyOfRange(pdu, in.pos, pdu.length);
            message.parts.add(whole);
            return message;
        }
        for (long count = in.uintvar(); count > 0; count--) {
            int headers = (int) in.uintvar();
            int length = (int) in.uintvar();
            int end = in.pos + headers;
            MimePart part = new MimePart();
            part.contentType = in.contentType(part);
            while (in.pos < end) {
                int field = in.octet();
                if (field == 0x8E) part.contentLocation = in.text(); // Content-Location
                else if (field == 0xC0) part.contentId = in.text(); // Content-ID
                else in.skipHeader(field);
            }
            part.data = Arrays.copyOfRange(pdu, end, end + length);
            in.pos = end + length;
            message.parts.add(part);
        }
        return message;
    }

    /** An MMS address without its type ("+15550102000/TYPE=PLMN" gives "+15550102000"). */
    private static String address(String value) {
        int type = value.indexOf("/TYPE=");
        return type < 0 ? value : value.substring(0, type);
    }

    /** Reads the WSP-encoded values of an MMS PDU (OMA-MMS-ENC 7, WAP-230 8.4). */
    private static final class PduReader {

        final byte[] b;
        int pos;

        PduReader(byte[] b) {
            this.b = b;
        }

        int octet() {
            return b[pos++] & 0xFF;
        }

        long uintvar() {
            long value = 0;
            int octet;
            do {
                octet = octet();
                value = value << 7 | octet & 0x7F;
            } while ((octet & 0x80) != 0);
            return value;
        }

        /** A Value-length: a short length, or 31 and a uintvar. */
        int valueLength() {
            int octet = octet();
            return octet < 31 ? octet : (int) uintvar();
        }

        /** A Text-string (or Quoted-string) without its quote and its end. */
        byte[] textBytes() {
            if ((b[pos] & 0xFF) == 0x7F || b[pos] == '"') pos++;
            int start = pos;
            while (b[pos] != 0) pos++;
            return Arrays.copyOfRange(b, start, pos++);
        }

        String text() {
            return new String(textBytes(), StandardCharsets.UTF_8);
        }

        /** A Short-integer or a Long-integer. */
        long integer() {
            int octet = octet();
            if (octet >= 0x80) return octet & 0x7F;
            long value = 0;
            for (int i = 0; i < octet; i++) value = value << 8 | octet();
            return value;
        }

        /** An Encoded-string-value: a Text-string, or its length, a charset (MIBenum) and the text. */
        String encoded() {
            int first = b[pos] & 0xFF;
            if (first >= 32 || first == 0) return text();
            int end = valueLength();
            end += pos;
            Charset charset = charsetOf((int) integer());
            String value = new String(textBytes(), charset);
            pos = end;
            return value;
        }

        /** Skips a value: a length and that many octets, a text, or one octet. */
        void skip() {
            int first = b[pos] & 0xFF;
            if (first < 32) {
                int length = valueLength();
                pos += length;
            } else if (first < 0x80) {
                textBytes();
            } else {
                pos++;
            }
        }

        /** Skips a header whose first octet was read: a well-known one's value, or an application header's
         *  name and value. */
        void skipHeader(int field) {
            if (field < 0x80) {
                pos--;
                textBytes();
            }
            skip();
        }

        /** A Content-type-value: the bare, lower-case media type; a part's charset and name go into part. */
        String contentType(MimePart part) {
            int first = b[pos] & 0xFF;
            if (first >= 32) return media();
            int end = valueLength();
            end += pos;
            String type = media();
            while (pos < end) {
                int parameter = octet();
                if (parameter < 0x80) {
                    // an untyped parameter: its name and its value
                    pos--;
                    textBytes();
                    skip();
                } else if (parameter == 0x81) {
                    part.charset = (int) integer(); // Charset
                } else if (parameter == 0x85 || parameter == 0x86 || parameter == 0x97 || parameter == 0x98) {
                    part.name = text(); // Name, Filename
                } else {
                    skip();
                }
            }
            pos = end;
            return type;
        }

        /** A media type: well-known (a short or long integer) or a text. */
        String media() {
            int first = b[pos] & 0xFF;
            if (first >= 32 && first < 0x80) return text().toLowerCase(Locale.ROOT);
            long code = integer();
            String known = code < MEDIA.size() ? MEDIA.get((int) code) : null;
            return known != null ? known : "application/octet-stream";
        }
    }

    /** Transcodes AMR/3GPP audio to AAC in MP4 with the platform's codecs; false (or an exception) when it cannot. */
    public static boolean transcodeToAac(String inPath, String outPath) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(inPath);
            MediaFormat input = null;
            for (int i = 0; i < extractor.getTrackCount() && input == null; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    input = format;
                }
            }
            if (input == null) return false;
            int rate = input.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = input.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            decoder.configure(input, null, null, 0);
            decoder.start();
            MediaFormat output = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            output.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            output.setInteger(MediaFormat.KEY_BIT_RATE, 32000 * channels);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean read = false;
            boolean decoded = false;
            boolean encoded = false;
            int track = -1;
            long fed = 0;
            // the decoder's output buffer being fed to the encoder, and whether it is the last
            int pcmIndex = -1;
            ByteBuffer pcm = null;
            boolean pcmLast = false;
            while (!encoded) {
                if (!read) {
                    int index = decoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        read = size < 0;
                        decoder.queueInputBuffer(index, 0, Math.max(size, 0), read ? 0 : extractor.getSampleTime(),
                                read ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                if (!decoded && pcmIndex < 0) {
                    pcmIndex = decoder.dequeueOutputBuffer(info, 10000);
                    if (pcmIndex >= 0) {
                        pcm = decoder.getOutputBuffer(pcmIndex);
                        pcm.position(info.offset).limit(info.offset + info.size);
                        pcmLast = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    }
                }
                if (pcmIndex >= 0) {
                    int index = encoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(index);
                        int size = Math.min(buffer.remaining(), pcm.remaining());
                        ByteBuffer chunk = pcm.duplicate();
                        chunk.limit(pcm.position() + size);
                        buffer.put(chunk);
                        pcm.position(pcm.position() + size);
                        // 16-bit PCM: the time of the chunk's first sample
                        long time = fed / (2L * channels) * 1000000L / rate;
                        fed += size;
                        boolean last = pcmLast && !pcm.hasRemaining();
                        encoder.queueInputBuffer(index, 0, size, time, last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!pcm.hasRemaining()) {
                            decoder.releaseOutputBuffer(pcmIndex, false);
                            pcmIndex = -1;
                            decoded = last;
                        }
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, encoder.getOutputBuffer(index), info);
                    }
                    encoded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(index, false);
                }
            }
            if (track < 0) return false;
            muxer.stop();
            return true;
        } finally {
            extractor.release();
            if (decoder != null) decoder.release();
            if (encoder != null) encoder.release();
            if (muxer != null) muxer.release();
        }
    }

    /** The charset of a MIBenum (the codes of MMS text parts and subjects); UTF-8 for 0, 106
     *  and any code not listed or not supported here. */
    public static Charset charsetOf(int mib) {
        String name;
        if (mib >= 5 && mib <= 12) {
            // 5 is ISO-8859-2 ... 12 is ISO-8859-9.
            name = "ISO-8859-" + (mib - 3);
        } else if (mib >= 2252 && mib <= 2258) {
            // 2252 is windows-1250 ... 2258 is windows-1258.
            name = "windows-" + (mib - 1002);
        } else {
            switch (mib) {
                case 3: name = "US-ASCII"; break;
                case 4: name = "ISO-8859-1"; break;
                case 17: name = "Shift_JIS"; break;
                case 18: name = "EUC-JP"; break;
                case 38: name = "EUC-KR"; break;
                case 39: name = "ISO-2022-JP"; break;
                case 109: name = "ISO-8859-13"; break;
                case 111: name = "ISO-8859-15"; break;
                case 113: name = "GBK"; break;
                case 114: name = "GB18030"; break;
                case 1000: case 1015: name = "UTF-16"; break;
                case 2025: name = "GB2312"; break;
                case 2026: name = "Big5"; break;
                default: return StandardCharsets.UTF_8;
            }
        }
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException unsupported) {
            return StandardCharsets.UTF_8;
        }
    }

    // ---- Notifications ----

    /** Creates the SMS channels that do not exist yet: "sms", "sms_auto" and "sms_link". */
    public static void createNotificationChannels(Context context) {
        // Channels exist from API 26 on.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (AppChannels.getSmsChannel(nm) == null) {
            nm.createNotificationChannel(AppChannels.newSmsChannel(context.getString(R.string.sms_channel_messages)));
        }
        if (AppChannels.getAutoReplyChannel(nm) == null) {
            nm.createNotificationChannel(AppChannels.newChannel(NotificationManager.IMPORTANCE_LOW, "sms_auto",
                    context.getString(R.string.sms_channel_auto)));
        }
        if (AppChannels.getLinkChannel(nm) == null) {
            nm.createNotificationChannel(AppChannels.newLinkChannel(context.getString(R.string.sms_channel_link)));
        }
    }

    /** Posts the new-message notification of a thread (tag "sms", id the thread id). */
    public static void showMessageNotification(int sub, long thread, Context context, String from, String text) {
        // Not while the page shows this thread.
        if (SmsPlugin.isShowing(thread)) return;
        createNotificationChannels(context);
        int id = (int) thread;
        String name = new ContactNames(context).lookup(from);
        Intent read = new Intent("cloud.ixvoro.mobile.sms.READ", null, context, SmsStatusReceiver.class)
                .putExtra("ixvoro.sms.thread", thread);
        Intent reply = new Intent("cloud.ixvoro.mobile.sms.REPLY", null, context, SmsStatusReceiver.class)
                .putExtra("ixvoro.sms.thread", thread)
                .putExtra("ixvoro.sms.sim", sub);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "sms")
                .setSmallIcon(R.drawable.ic_sms_notification)
                .setColor(context.getColor(R.color.accent))
                .setContentTitle(name != null ? name : from)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(openThread(context, thread))
                .addAction(new NotificationCompat.Action.Builder(0, context.getString(R.string.sms_mark_read),
                        PendingIntent.getBroadcast(context, id, read,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
                // Mutable, so the typed reply (RemoteInput "reply") reaches the receiver.
                .addAction(new NotificationCompat.Action.Builder(0, context.getString(R.string.sms_reply),
                        PendingIntent.getBroadcast(context, id, reply,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                        .addRemoteInput(new RemoteInput.Builder("reply")
                                .setLabel(context.getString(R.string.sms_reply)).build())
                        .build());
        try {
            NotificationManagerCompat.from(context).notify("sms", id, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /** Opens the thread in the app. */
    private static PendingIntent openThread(Context context, long thread) {
        Intent open = new Intent("cloud.ixvoro.mobile.sms.OPEN", null, context, MainActivity.class)
                .putExtra("ixvoro.sms.thread", String.valueOf(thread))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, (int) thread, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---- Blocking ----

    /** Whether number is on the phone's blocked list; false when that cannot be told. */
    public static boolean isBlocked(Context context, String number) {
        if (number == null || number.isEmpty()) return false;
        try {
            return BlockedNumberContract.isBlocked(context, number);
        } catch (SecurityException | IllegalArgumentException unknown) {
            return false;
        }
    }

    public static boolean isBlockingAvailable(Context context) {
        return BlockedNumberContract.canCurrentUserBlockNumbers(context);
    }

    public static List<String> blockedNumbers(Context context) throws BlockingUnavailableException {
        if (!isBlockingAvailable(context)) throw new BlockingUnavailableException();
        ArrayList<String> numbers = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(BlockedNumbers.CONTENT_URI,
                new String[]{BlockedNumbers.COLUMN_ORIGINAL_NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null) numbers.add(cursor.getString(0));
            }
        }
        return numbers;
    }

    public static void blockNumber(Context context, String number) throws BlockingUnavailableException {
        if (!isBlockingAvailable(context)) throw new BlockingUnavailableException();
        ContentValues values = new ContentValues();
        values.put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number);
        context.getContentResolver().insert(BlockedNumbers.CONTENT_URI, values);
    }

    public static void unblockNumber(Context context, String number) throws BlockingUnavailableException {
        if (!isBlockingAvailable(context)) throw new BlockingUnavailableException();
        BlockedNumberContract.unblock(context, number);
    }

    /** The number with formatting removed ("+1 (555) 010-2000" gives "+15550102000"); null for a
     *  missing or unusable number. */
    public static String normalizeNumber(String number) {
        if (number == null || number.trim().isEmpty()) return null;
        String normalized = PhoneNumberUtils.normalizeNumber(number.trim());
        return normalized == null || normalized.isEmpty() ? null : normalized;
    }

    // ---- Auto replies ----

    private static SharedPreferences autoPrefs(Context context) {
        return context.getSharedPreferences("ixvoro_sms_auto", Context.MODE_PRIVATE);
    }

    /** The auto-reply hook for an incoming message from a number: while auto replies are on, the
     *  message is answered, the reply is logged and a notice posted. */
    public static void onMessageReceived(Context context, String from, int sub, long thread) {
        JSONObject settings;
        try {
            settings = new JSONObject(autoPrefs(context).getString("settings", "{}"));
        } catch (JSONException e) {
            return;
        }
        String text = settings.optString("message", "").trim();
        if (!settings.optBoolean("enabled") || text.isEmpty() || from == null) return;
        sendSms(context, Collections.singletonList(from), text, Collections.emptyList(), sub);
        JSONArray log = autoReplies(context);
        try {
            log.put(new JSONObject().put("at", System.currentTimeMillis()).put("to", from)
                    .put("thread", String.valueOf(thread)).put("message", text));
        } catch (JSONException ignored) {
        }
        autoPrefs(context).edit().putString("log", log.toString()).apply();
        createNotificationChannels(context);
        String name = new ContactNames(context).lookup(from);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "sms_auto")
                .setSmallIcon(R.drawable.ic_sms_notification)
                .setColor(context.getColor(R.color.accent))
                .setContentTitle(context.getString(R.string.sms_auto_replied, name != null ? name : from))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(openThread(context, thread));
        try {
            NotificationManagerCompat.from(context).notify("sms_auto", (int) thread, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /** Stores the page's auto-reply settings: {enabled, message}, a message being needed while enabled. */
    public static void saveAutoReplies(Context context, JSObject settings) throws JSONException {
        if (settings.optBoolean("enabled") && settings.optString("message", "").trim().isEmpty()) {
            throw new IllegalArgumentException("message is required");
        }
        autoPrefs(context).edit().putString("settings", settings.toString()).apply();
    }

    /** The log of the auto replies sent, each entry with "at" in ms. */
    public static JSONArray autoReplies(Context context) {
        try {
            return new JSONArray(autoPrefs(context).getString("log", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // ---- Link to a homeserver ----

    /** The link's settings: enabled, homeserver, user, token, device, error. */
    public static SharedPreferences linkPrefs(Context context) {
        return context.getSharedPreferences("ixvoro_sms_link", Context.MODE_PRIVATE);
    }

    public static LinkStatus linkStatus(Context context) {
        SharedPreferences prefs = linkPrefs(context);
        boolean enabled = prefs.getBoolean("enabled", false);
        return new LinkStatus(enabled, enabled && SmsLinkService.connected,
                prefs.getString("error", null));
    }

    /** Starts SmsLinkService when the link is enabled and messages can be read. */
    public static void startLink(Context context) {
        if (linkPrefs(context).getBoolean("enabled", false) && MessageProvider.canReadSms(context)) {
            // A new session is not connected until the homeserver takes its hello.
            SmsLinkService.connected = false;
            ContextCompat.startForegroundService(context, new Intent(context, SmsLinkService.class));
        }
    }

    /** Says bye to the homeserver, turns the link off (keeping the device id) and stops it. */
    public static void disableLink(Context context) {
        SharedPreferences prefs = linkPrefs(context);
        String device = prefs.getString("device", null);
        if (prefs.getString("token", null) != null) {
            LinkConfig config = new LinkConfig(prefs.getString("homeserver", ""),
                    prefs.getString("user", ""), prefs.getString("token", ""), device);
            // The request blocks, so it leaves the caller's thread.
            new Thread(new DeferredAction(14, config), "sms-link-bye").start();
        }
        SharedPreferences.Editor editor = prefs.edit().clear();
        if (device != null) editor.putString("device", device);
        editor.apply();
        context.stopService(new Intent(context, SmsLinkService.class));
    }
}
