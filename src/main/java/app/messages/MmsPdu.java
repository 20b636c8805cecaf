package app.messages;

import java.util.ArrayList;

/** The headers and body of an MMS PDU (m-notification-ind or m-retrieve-conf), as
 *  SmsHelpers.parsePdu reads them. */
public final class MmsPdu {

    // X-Mms-Message-Type: 130 m-notification-ind, 132 m-retrieve-conf.
    public int type;
    // X-Mms-Content-Location: where the message is downloaded from.
    public String contentLocation;
    // From: the sender's address.
    public String from;
    // Transaction-Id.
    public String transactionId;
    // Subject text, or null.
    public String subject;
    // To: the recipients' addresses.
    public ArrayList<String> to = new ArrayList<>();
    // Cc: the copied addresses.
    public ArrayList<String> cc = new ArrayList<>();
    // The body parts.
    public ArrayList<MimePart> parts = new ArrayList<>();
    // Message-ID.
    public String messageId;
    // Date, in seconds; 0 when absent.
    public long timestamp;
}
