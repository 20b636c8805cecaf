package relay;

import android.content.Context;

import common.RetryHandler;

import model.HttpResponse;

/** Talks to the ring relay: where it is, one request to it, and the state of the link. */
public abstract class RelaySupport {

    /** The stored relay endpoint, or null when none is stored. */
    public static RetryHandler loadEndpoint(Context context) {
        throw new UnsupportedOperationException("[ring]");
    }

    /**
     * One request to the relay at {@code path}. Never throws: a transport error comes back with a
     * negative status and its message as the body.
     */
    public static HttpResponse request(RetryHandler endpoint, String method, String path, String body,
            int timeoutMs, boolean wait) {
        throw new UnsupportedOperationException("[ring]");
    }

    /** Keeps the link state (ok, or the reason it failed) and tells a live ring plugin. */
    public static void reportStatus(Context context, boolean ok, String reason) {
        throw new UnsupportedOperationException("[ring]");
    }
}
