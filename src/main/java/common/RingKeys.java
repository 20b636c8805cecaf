package common;

/** The key that names one ring: its source and its call id, joined. */
public abstract class RingKeys {

    public static String keyOf(String source, String callId) {
        // A line break cannot occur in either part, so two different pairs never give one key.
        return source + "\n" + callId;
    }
}
