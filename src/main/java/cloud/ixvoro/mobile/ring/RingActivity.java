package cloud.ixvoro.mobile.ring;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.ActionTask;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.phone.LockScreenFlags;

import com.ixvoro.messages.R;

import common.RelayEndpoint;
import common.RingKeys;

import java.lang.ref.WeakReference;

import relay.RelaySupport;
import relay.RingNotifier;

/** The ring screen, shown over the lock screen for one relay ring. */
public class RingActivity extends Activity {

    // Never null: DeferredAction kind 12, which closes this screen when its ring ends, reads current.get() without a check.
    public static WeakReference<RingActivity> current = new WeakReference<>(null);

    // The ring this screen shows, see RingKeys.keyOf.
    public String source;
    public String callId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Over the lock screen, waking the display.
        if (Build.VERSION.SDK_INT >= 27) {
            LockScreenFlags.showWhenLocked(this);
            LockScreenFlags.turnScreenOn(this);
        }
        source = getIntent().getStringExtra("source");
        callId = getIntent().getStringExtra("callId");
        current = new WeakReference<>(this);

        String caller = getIntent().getStringExtra("caller");
        TextView name = new TextView(this);
        name.setText(caller == null || caller.isEmpty() ? getString(R.string.call_incoming) : caller);
        name.setTextSize(28);
        name.setGravity(Gravity.CENTER);
        Button decline = new Button(this);
        decline.setId(R.id.ring_decline);
        decline.setText(R.string.call_decline);
        decline.setOnClickListener(v -> {
            stopRinging();
            // The relay tells the caller; the room is the ring's source.
            RelayEndpoint endpoint = RelaySupport.loadEndpoint(this);
            if (endpoint != null) {
                new Thread(new ActionTask(source, callId, "declined", endpoint), "ring-cancel").start();
            }
            finish();
        });
        Button answer = new Button(this);
        answer.setId(R.id.ring_answer);
        answer.setText(R.string.call_answer);
        answer.setOnClickListener(v -> {
            stopRinging();
            // The app's page takes the call: the home page, told which room and call.
            String url = Uri.parse(getString(R.string.home_url)).buildUpon()
                    .appendQueryParameter("room", source).appendQueryParameter("call", callId).toString();
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("cloud.ixvoro.mobile.OPEN_URL", url));
            finish();
        });
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.addView(name);
        screen.addView(decline);
        screen.addView(answer);
        setContentView(screen);
    }

    @Override
    protected void onDestroy() {
        if (current.get() == this) {
            current = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    // The ring notification goes once the call is taken or declined here.
    private void stopRinging() {
        getSystemService(NotificationManager.class).cancel(RingKeys.keyOf(source, callId), RingNotifier.INCOMING);
    }
}
