package cloud.ixvoro.mobile.phone;

import android.view.HapticFeedbackConstants;
import android.view.View;

/// Click handler of a [CallActionButton]: ignored while the button is
/// disabled, otherwise a haptic tick and the button's action.
public final class GuardedClickListener implements View.OnClickListener {

    public final CallActionButton button;
    public final Runnable action;

    public GuardedClickListener(final CallActionButton button, final Runnable action) {
        this.button = button;
        this.action = action;
    }

    @Override
    public final void onClick(final View v) {
        // `enabled` is read at click time, so toggling it takes effect without replacing the
        // listener. A disabled click gives no haptic feedback either.
        if (!button.enabled) {
            return;
        }
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        action.run();
    }
}
