package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Executor that runs the submitted runnable on the next draw of the activity's decor view.
 */
public final class o_2 implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    // uptime after which the draw listener removes itself
    public final long b;
    public Runnable c;
    public boolean d;
    public final ComponentActivity e;

    public o_2(ComponentActivity activity) {
        this.e = activity;
        this.b = SystemClock.uptimeMillis() + 10000;
    }

    public final void a(View view) {
        // Registers at most once until d is cleared again.
        if (this.d) {
            return;
        }
        this.d = true;
        view.getViewTreeObserver().addOnDrawListener(this);
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        // Only the latest runnable is kept. A second execute() before a draw replaces the first.
        this.c = runnable;
        View decorView = this.e.getWindow().getDecorView();
        if (this.d) {
            // invalidate() must be called on the main thread; other threads use postInvalidate().
            if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        // Without a registered listener, the runnable runs on the next animation frame through n_2
        // kind 0.
        decorView.postOnAnimation(new n_2(0, this));
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        Runnable runnable = this.c;
        if (runnable != null) {
            runnable.run();
            this.c = null;
            FullyDrawnReporter reporter = this.e.getFullyDrawnReporter();
            boolean reported = reporter.isFullyDrawnReported();
            if (reported) {
                this.d = false;
                // Removal is posted, because ViewTreeObserver does not allow removing an
                // OnDrawListener while onDraw is being dispatched.
                this.e.getWindow().getDecorView().post(this);
            }
        } else if (SystemClock.uptimeMillis() > this.b) {
            this.d = false;
            this.e.getWindow().getDecorView().post(this);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.e.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
