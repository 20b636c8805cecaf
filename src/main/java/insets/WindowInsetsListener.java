package insets;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps an edge-to-edge screen clear of the system bars and the cutout: the top block is padded
 * by the top inset, the bottom block by the bottom inset, each plus a margin.
 */
public final class WindowInsetsListener implements OnApplyWindowInsetsListener {

    public final Activity activity;
    public final View content;
    public final View bottom;

    public WindowInsetsListener(Activity activity, View content, View bottom) {
        this.activity = activity;
        this.content = content;
        this.bottom = bottom;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        float density = activity.getResources().getDisplayMetrics().density;
        content.setPadding(bars.left, bars.top + Math.round(24 * density), bars.right, 0);
        bottom.setPadding(bars.left, 0, bars.right, bars.bottom + Math.round(32 * density));
        return insets;
    }
}
