/*
 * Runs one call-screen operation chosen by a numeric code, reading shared state from CallManager
 * when it runs. Codes 0 to 7 cycle the audio route, open MainActivity to dial, hold or unhold,
 * reject and text the caller, reject, close the screen, answer, and hang up. Any other code shows
 * the dial pad. Every call-based case acts on CallManager.getForegroundCall and does nothing when
 * that returns null.
 */
package cloud.ixvoro.mobile.phone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.VideoProfile;

import cloud.ixvoro.mobile.MainActivity;

/// Runnables posted by the call screen's buttons.
/// One class, a per-button `action` code, the activity captured in a field.
public final class CallActionRunnable implements Runnable {

    /**
     * Fixed at construction, and any value outside 0–7 falls to the dial-pad branch.
     */
    public final int action;
    public final CallActivity activity;

    public CallActionRunnable(final CallActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final Call call;
        switch (action) {

            case 0:
                final CallAudioState audioState = CallManager.audioState;
                // Until an audio state has been reported there is no route to cycle, so the tap
                // does nothing.
                if (audioState == null) {
                    return;
                }

                final int mask = audioState.getSupportedRouteMask();
                final int current = audioState.getRoute();

                // Cycle: speaker -> Bluetooth (when available) -> wired headset or earpiece -> speaker.
                final int handset = ((mask & CallAudioState.ROUTE_WIRED_HEADSET) != 0)
                                  ? CallAudioState.ROUTE_WIRED_HEADSET
                                  : CallAudioState.ROUTE_EARPIECE;

                final int route;

                // With Bluetooth supported, speaker goes to Bluetooth, Bluetooth goes to the
                // handset, and earpiece or headset goes to speaker. Without Bluetooth, from
                // earpiece the result is speaker, and from speaker it is the wired headset if the
                // mask has one, otherwise the earpiece.
                if ((mask & CallAudioState.ROUTE_BLUETOOTH) != 0) {
                    if (current == CallAudioState.ROUTE_SPEAKER) route = CallAudioState.ROUTE_BLUETOOTH;
                    else {
                        if (current == CallAudioState.ROUTE_BLUETOOTH) route = handset;
                        else {
                            route = CallAudioState.ROUTE_SPEAKER;
                        }
                    }
                } else {
                    route = (current == CallAudioState.ROUTE_SPEAKER) ? handset
                        : CallAudioState.ROUTE_SPEAKER;
                }

                final InCallService service = CallManager.inCallService;
                // If the service is gone, the chosen route is dropped without error.
                if (service != null) service.setAudioRoute(route);
                return;

            case 1:
                // ACTION_DIAL is sent explicitly to MainActivity. NEW_TASK is added so it can
                // start as a new task.
                activity.startActivity(new Intent(Intent.ACTION_DIAL, null, activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;

            case 2:
                call = CallManager.getForegroundCall();
                if (call != null) {
                    final int state = CallManager.getCallState(call);
                    // A held call is resumed, and a call in any other state is asked to hold.
                    if (state == Call.STATE_HOLDING) {
                        call.unhold();
                    } else {
                        call.hold();
                    }
                }
                return;

            case 3:
                call = CallManager.getForegroundCall();
                if (call != null) {

                    final Uri handle = call.getDetails ().getHandle();

                    // Rejects without a telecom reply message, then opens MainActivity with an
                    // smsto: address. That happens only when the call has a handle whose number is
                    // non-empty.
                    call.reject(false, null);
                    if (handle != null) {
                        final String number = handle.getSchemeSpecificPart();
                        if (!number.isEmpty()) {
                            activity.startActivity(new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("smsto", number, null), activity, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                }
                return;

            case 4:

                call = CallManager.getForegroundCall();

                if (call != null) call.reject(false, null);

                return;

            case 5:

                // Closes the screen and removes its task from recents, and the call itself is left
                // alone.
                activity.finishAndRemoveTask();

                return;

            case 6:

                call = CallManager.getForegroundCall();

                if (call != null) {
                    // Only a ringing call is answered, and the answer is voice only.
                    if (CallManager.getCallState(call) == Call.STATE_RINGING) {
                        call.answer(VideoProfile.STATE_AUDIO_ONLY);
                    }
                }

                return;

            case 7:

                call = CallManager.getForegroundCall();

                if (call != null) call.disconnect();

                return;

            default:

                // Sets the flag first, then re-renders so the screen can show the dial pad.
                activity.dialpadVisible = true;
                activity.updateCallState();

        }
    }
}
