package relay;

import android.content.Context;

import java.util.List;

/** Shows new rings and withdraws ended ones. */
public abstract class RingNotifier {

    public static void notifyRings(Context context, List<RingEvent> rings) {
        throw new UnsupportedOperationException("[ring]");
    }
}
