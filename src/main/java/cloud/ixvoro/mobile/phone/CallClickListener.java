/*
 * The click behaviour depends on `code`. For 0, `payload` must be a Runnable, which runs after a
 * haptic tick. For any other code, `payload` must be the CallActivity, whose dial pad is hidden
 * and whose typed digits are cleared before the screen re-renders. A payload of the wrong type
 * fails with a ClassCastException.
 */
package cloud.ixvoro.mobile.phone;

import android.view.HapticFeedbackConstants;
import android.view.View;

public final class CallClickListener implements View.OnClickListener {

    public final int code;
    public final Object payload;

    public CallClickListener(final int code, final Object payload) {
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void onClick(final View v) {
        final CallActivity activity;
        switch (code) {
            case 0:
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                ((Runnable) payload).run();
                return;
            default:
                activity = (CallActivity) payload;
                activity.dialpadVisible = false;
                activity.digitsView.setText("");
                activity.updateCallState();
        }
    }
}
