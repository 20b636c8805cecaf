/*
 * Builds one call-screen control as a vertical group: a 72dp circular tap target that holds a
 * centred 30dp icon, with a one-line caption 8dp below it. Taps on the circle go through
 * GuardedClickListener, which reads `enabled` at click time before it runs the action. `active`
 * chooses between two palettes, and only updateStyle applies them. The caller adds `container` to
 * its own layout and calls updateStyle after each change to `active`.
 */
package cloud.ixvoro.mobile.phone;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/// A round call-screen action button: circular icon surface with a caption
/// beneath.
public final class CallActionButton {

    public final CallActivity activity;

    public final LinearLayout container;
    public final FrameLayout iconFrame;
    public final ImageView icon;
    public final TextView label;
    /**
     * Changing `active` changes nothing on screen until updateStyle runs.
     */
    public boolean active;
    /**
     * Read only when a click arrives. updateStyle ignores it, so a disabled button looks the same
     * as an enabled one.
     */
    public boolean enabled = true;

    public CallActionButton(
        final CallActivity activity,
        final int iconRes,
        final int labelRes,
        final Runnable action
    ) {
        this.activity = activity;

        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        iconFrame = new FrameLayout(activity);
        icon = new ImageView(activity);
        icon.setImageResource(iconRes);

        // A 30dp icon centred in the 72dp frame leaves (72 − 30) / 2 = 21dp of circle on each
        // side.
        iconFrame.addView(
            icon,
            new FrameLayout.LayoutParams(
                activity.dpToPx(30.0f),
                activity.dpToPx(30.0f),
                Gravity.CENTER
            )
        );
        container.addView(
            iconFrame,
            new LinearLayout.LayoutParams(
                activity.dpToPx(72.0f),
                activity.dpToPx(72.0f)
            )
        );

        label = activity.createTextView(12.5f, 0xE6FFFFFF, false);
        label.setText(labelRes);
        label.setMaxLines(1);



        final LinearLayout.LayoutParams labelParams = CallActivity.createWrapParams();
        labelParams.topMargin = activity.dpToPx(8.0f);
        container.addView(label, labelParams);

        /// Clicks do nothing while the button is disabled.
        iconFrame.setOnClickListener(new GuardedClickListener(this, action));
        // The frame takes the caption text as its content description because the frame, not the
        // label, receives clicks.
        iconFrame.setContentDescription(activity.getString(labelRes));

        // Gives the new button the inactive look, since `active` starts false: a translucent
        // circle with a white icon.
        updateStyle();
    }

    /**
     * Active: a solid white circle with a dark icon. Inactive: white at alpha 0x26 (38/255,
     * about 15%) with a white icon.
     */
    public final void updateStyle() {
        // Creates a new drawable on every call instead of recolouring the old one.
        final GradientDrawable background = CallActivity.createCircleDrawable(
            active ? 0xFFFFFFFF : 0x26FFFFFF
        );

        iconFrame.setBackground(background);
        final ColorStateList tint = ColorStateList.valueOf(
            active ? 0xFF0B1410 : 0xFFFFFFFF
        );

        icon.setImageTintList(tint);
    }
}
