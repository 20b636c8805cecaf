package messaging;

/** A homeserver session as stored by IxvoroSms.setLink (prefs homeserver, user, token, device). */
public final class LinkConfig {

    // https://host[/path] without a trailing slash.
    public final String homeserver;
    public final String user;
    public final String token;
    public final String deviceId;

    public LinkConfig(String homeserver, String user, String token, String deviceId) {
        this.homeserver = homeserver;
        this.user = user;
        this.token = token;
        this.deviceId = deviceId;
    }
}
