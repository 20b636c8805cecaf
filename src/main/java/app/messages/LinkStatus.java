package app.messages;

/** The state of the link to a homeserver, as IxvoroSms.linkStatus reports it. */
public final class LinkStatus {

    public final boolean enabled;
    public final boolean connected;
    // The last error the homeserver gave, or null.
    public final String error;

    public LinkStatus(boolean enabled, boolean connected, String error) {
        this.enabled = enabled;
        this.connected = connected;
        this.error = error;
    }
}
