/*
 * The code is set at construction, and CallManager state is read only when the task runs, so a
 * posted task sees current values.
 */
package cloud.ixvoro.mobile.phone;

import android.telecom.CallAudioState;
import android.telecom.InCallService;

/// Small stateless runnables: case 0 runs CallActivity.mergeConference,
/// 1 toggles mute, 2 refreshes every registered call screen.
public final class CallTaskRunnable implements Runnable {

    public final int code;

    public CallTaskRunnable(final CallActivity activity) {
        code = 0;
    }

    public CallTaskRunnable(final int task) {
        code = task;
    }

    @Override
    public final void run() {
        switch (code) {

            case 0:
                CallActivity.mergeConference();
                return;

            case 1:
                final CallAudioState audioState = CallManager.audioState;
                // Toggles mute: a muted call is unmuted, while an unmuted call, or one with no
                // reported audio state yet, is muted.
                final boolean mute = (audioState == null) || !audioState.isMuted();
                final InCallService service = CallManager.inCallService;
                if (service != null) service.setMuted(mute);
                return;

            case 2:
                for (final CallUpdateListener listener : CallManager.listeners) {
                    ((CallActivity) listener).updateCallState();
                }
                return;

            default:
                // Unknown codes do nothing.
                return;

        }
    }
}
