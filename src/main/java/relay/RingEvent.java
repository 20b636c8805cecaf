package relay;

import common.RingKeys;

/** One ring the relay reports: where it comes from and which call it is. */
public final class RingEvent {

    public final String source;
    public final String callId;

    public RingEvent(String source, String callId) {
        this.source = source;
        this.callId = callId;
    }

    /** The same key the ring screen is known by, see RingKeys.keyOf. */
    public String key() {
        return RingKeys.keyOf(source, callId);
    }
}
