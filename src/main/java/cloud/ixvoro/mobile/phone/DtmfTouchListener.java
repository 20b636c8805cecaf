package cloud.ixvoro.mobile.phone;

import android.telecom.Call;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/// Dial-pad key touch handling: plays the DTMF tone while the key is held
/// and appends the digit to the call screen.
public final class DtmfTouchListener implements View.OnTouchListener {

    public final CallActivity activity;
    public final String digit;

    public DtmfTouchListener(final CallActivity activity, final String digit) {
        this.activity = activity;
        this.digit = digit;
    }

    @Override
    @SuppressWarnings("ClickableViewAccessibility")
    public boolean onTouch(final View v, final MotionEvent event) {

        final Call call = CallManager.getForegroundCall();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            /// Press: dim the key, haptic tick, start the tone when a call is live.
            v.setAlpha(0.55f);
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            if (call != null) {
                // Only the first character of `digit` is played, and an empty digit throws. No
                // tone is played without a foreground call.
                call.playDtmfTone(digit.charAt(0));
            }
            // The digit is shown even when there is no call to send it to.
            activity.digitsView.append(digit);

        } else if (event.getAction() == MotionEvent.ACTION_UP ||
        event.getAction() == MotionEvent.ACTION_CANCEL) {

            // A cancelled gesture also restores the key and stops the tone, so the tone never
            // outlives the touch.
            v.setAlpha (1.0f);
            if (call != null) {
                call .stopDtmfTone();
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                
                // Only a real release counts as a click. A cancel never fires the click listener.
                v.performClick();
            }
        }

        return true;

    }
}
