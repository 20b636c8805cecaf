package cloud.ixvoro.mobile.phone;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;

import java.util.concurrent.CopyOnWriteArrayList;

/// Process-wide call state shared by the in-call service and the call
/// screen: the live [android.telecom.Call] set, the registered listeners,
/// the in-call service and its audio state.
public abstract class CallManager {

    /**
     * May hold calls that have a parent. The lookups below skip those and consider only top-level
     * calls.
     */
    public static final CopyOnWriteArrayList<Call> calls = new CopyOnWriteArrayList<>();
    /// Handler on the main looper.
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /// Registered call screens, refreshed on call changes.
    public static final CopyOnWriteArrayList<CallUpdateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Null until the first report. Readers treat null as an unknown route and unknown mute state.
     */
    public static volatile CallAudioState audioState;

    public static volatile CallService inCallService;

    /// A held top-level call other than `excluded`, or null.
    public static Call findOtherHeldCall(final Call excluded) {
        // When several calls are held, the first one in list order is returned.
        for (final Call other : calls) {
            if ((other != excluded) && (other.getParent() == null) &&
            (getCallState(other) == Call.STATE_HOLDING)) {
                return other;
            }
        }
        return null;
    }

    /// The top-level call to show: ringing first, then active, then new,
    /// dialing or connecting, then held, then disconnecting, anything else last.
    public static Call getForegroundCall() {
        Call foreground = null;
        // The lowest rank wins, and on a tie the earlier call in list order is kept. For example,
        // one held call and one ringing call give the ringing one (rank 0 against 3).
        int bestRank = Integer.MAX_VALUE;
        for (final Call call : calls) {
            if (call.getParent() != null) {
                continue;
            }

            final int rank;
            switch (getCallState(call)) {

                case Call.STATE_RINGING: rank = 0; break;

                case Call.STATE_DIALING: rank = 2; break;

                case Call.STATE_CONNECTING: rank = 2; break;

                case Call.STATE_ACTIVE: rank = 1; break;

                case Call.STATE_HOLDING: rank = 3; break;

                case Call.STATE_DISCONNECTING: rank = 4; break;

                case Call.STATE_PULLING_CALL: rank = 2; break;

                case Call.STATE_SELECT_PHONE_ACCOUNT: rank = 2; break;

                case Call.STATE_NEW: rank = 2; break;

                case Call.STATE_DISCONNECTED: rank = 5; break;

                // Disconnected calls and unknown states share the last rank, so they are shown
                // only when nothing else remains.
                default: rank = 5; break;
            }

            if (rank < bestRank) {
                bestRank = rank;
                foreground = call;
            }
        }

        // Null when the list is empty or holds only calls with a parent.
        return foreground;
    }

    /// The OS call state — `Call.getState()` is deprecated from API 31,
    /// where the state is read from the call details instead.
    @SuppressWarnings("deprecation")
    public static int getCallState(final Call call) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? call.getDetails().getState() : call.getState();
    }
}
