package relay;

import java.util.List;

/** The relay's answer to one wait: the cursor for the next wait and the rings since the last. */
public final class WaitAnswer {

    public final Long cursor;
    public final List<RingEvent> rings;

    public WaitAnswer(Long cursor, List<RingEvent> rings) {
        this.cursor = cursor;
        this.rings = rings;
    }
}
