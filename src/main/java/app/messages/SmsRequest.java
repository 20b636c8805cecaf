package app.messages;

import java.util.ArrayList;

/** The headers and body of an MMS PDU (m-notification-ind or m-retrieve-conf), as
 *  FileUtils.parseRequest reads them. The field names are the ones the callers use; the
 *  comments say what each holds. */
public final class SmsRequest {

    // X-Mms-Message-Type: 130 m-notification-ind, 132 m-retrieve-conf.
    public int type;
    // X-Mms-Content-Location: where the message is downloaded from.
    public String body;
    // From: the sender's address.
    public String subject;
    // Transaction-Id.
    public String address;
    // Subject text, or null.
    public String sender;
    // To: the recipients' addresses.
    public ArrayList<String> parts = new ArrayList<>();
    // Cc: the copied addresses.
    public ArrayList<String> attachments = new ArrayList<>();
    // The body parts.
    public ArrayList<MimePart> recipients = new ArrayList<>();
    // Message-ID.
    public String serviceCenter;
    // Date, in seconds; 0 when absent.
    public long timestamp;
}
