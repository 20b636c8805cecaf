/*
 * Runs a handed-off runnable at the activity's next draw by listening to the decor view's draw
 * pass. The listener stops once fully-drawn has been reported or the ten-second watch window has
 * passed. viewCreated registers the listener. execute stores the runnable and forces a redraw, and
 * onDraw runs it and clears it. Removal is posted through run instead of being done inside onDraw.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import app.session.DeferredAction;

import java.util.Objects;
import java.util.concurrent.Executor;

public final class NextDrawExecutor implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    // uptime after which the draw listener removes itself
    public final long endWatchUptime;
    /**
     * Only the latest runnable is kept, so a second execute before a draw replaces the first.
     */
    public Runnable currentRunnable;
    public boolean onDrawScheduled;
    public final ComponentActivity activity;

    public NextDrawExecutor(ComponentActivity activity) {
        this.activity = activity;
        // The watch window ends 10000 ms after construction.
        this.endWatchUptime = SystemClock.uptimeMillis() + 10000;
    }

    public final void viewCreated(View view) {
        // Registers at most once until onDrawScheduled is cleared again.
        if (this.onDrawScheduled) {
            return;
        }
        this.onDrawScheduled = true;
        view.getViewTreeObserver().addOnDrawListener(this);
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        this.currentRunnable = runnable;
        View decorView = this.activity.getWindow().getDecorView();
        if (this.onDrawScheduled) {
            // invalidate only works on the main thread, so other threads use postInvalidate.
            if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        // Without a registered listener, the runnable runs on the next animation frame through
        // DeferredAction kind 0.
        decorView.postOnAnimation(new DeferredAction(0, this));
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        Runnable runnable = this.currentRunnable;
        if (runnable != null) {
            runnable.run();
            // Cleared after running so that later draws do not run the same runnable again.
            this.currentRunnable = null;
            if (this.activity.getFullyDrawnReporter().isFullyDrawnReported()) {
                this.onDrawScheduled = false;
                // The removal is posted so it happens after this draw dispatch, not from within
                // the listener's own onDraw.
                this.activity.getWindow().getDecorView().post(this);
            }
        } else if (SystemClock.uptimeMillis() > this.endWatchUptime) {
            this.onDrawScheduled = false;
            this.activity.getWindow().getDecorView().post(this);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
