package common;

/**
 * The ring relay endpoint: the relay's base URL and the key it checks. The retry and backoff
 * around it live in the ring loop (DeferredAction kind 13); this only says where to ask.
 */
public final class RelayEndpoint {

    public final String baseUrl;
    public final String key;

    public RelayEndpoint(String baseUrl, String key) {
        this.baseUrl = baseUrl;
        this.key = key;
    }
}
