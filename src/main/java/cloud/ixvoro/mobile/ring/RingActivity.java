package cloud.ixvoro.mobile.ring;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/** The ring screen, shown over the lock screen for one relay ring. */
public class RingActivity extends Activity {

    // Never null: the ring loop reads current.get() without a check.
    public static WeakReference<RingActivity> current = new WeakReference<>(null);

    // The ring this screen shows, see RingKeys.keyOf.
    public String source;
    public String callId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("[ring]");
    }
}
