package app.messages;

/** One part of an MMS body: a picture, a text, the SMIL layout, ... */
public final class MimePart {

    // Bare and lower-case, without parameters ("text/plain", "image/jpeg", "application/smil").
    public String contentType;
    public byte[] data;
    // The charset of a text part as its MIBenum (106 is UTF-8); see SmsHelpers.charsetOf.
    public int charset;
    // The part's file name, or null.
    public String name;
    // Content-Location, or null.
    public String contentLocation;
    // Content-ID, or null.
    public String contentId;
}
