package relay;

import common.RingKeys;

/** One ring the relay reports: where it comes from and which call it is. */
public final class RingEvent {

    // The room the call is in; the relay cancel names it as room_id.
    public final String source;
    public final String callId;
    // Who rings, as the relay names them; empty when it does not.
    public final String caller;
    // True when the ring is over (the caller hung up or it was answered elsewhere).
    public final boolean ended;

    public RingEvent(String source, String callId, String caller, boolean ended) {
        this.source = source;
        this.callId = callId;
        this.caller = caller;
        this.ended = ended;
    }

    /** The same key the ring screen is known by, see RingKeys.keyOf. */
    public String key() {
        return RingKeys.keyOf(source, callId);
    }
}
