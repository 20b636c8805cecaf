/*
 * Bridges Android's telecom in-call callbacks to the static state in CallManager and keeps one
 * call notification in step with the foreground call. onCreate and onCallAdded store this service
 * in CallManager.inCallService, and onDestroy clears that field only if it still points here.
 * Added calls join CallManager.calls with the shared callback, and removed calls are unregistered
 * and dropped; both paths rebuild the notification. updateNotification picks an incoming or
 * ongoing layout from the foreground call's state, and every path through it posts a
 * CallTaskRunnable(2) to the main handler.
 */
package cloud.ixvoro.mobile.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import com.ixvoro.messages.R;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

/**
 * Receives call state updates from Android's telecom framework.
 * Manages the single persistent call notification and starts the call
 * UI activity when a call that is not ringing arrives.
 */
public class CallService extends InCallService {

    public static final int NOTIFICATION_ID = 0;

    /**
     * One callback instance serves every call, so the same object must be passed to
     * unregisterCallback in onCallRemoved.
     */
    public final CallStateCallback callCallback = new CallStateCallback(this);

    @Override
    public final void onCreate() {
        super.onCreate();
        CallManager.inCallService = this;
    }

    @Override
    public final void onDestroy() {
        // An older instance being destroyed must not clear a reference that a newer service has
        // already taken over.
        if (CallManager.inCallService == this) {
            CallManager.inCallService = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onCallAudioStateChanged(CallAudioState audioState) {
        // The audio state is stored before the task is posted, so the task on the main handler
        // sees the new value.
        CallManager.audioState = audioState;
        CallManager.mainHandler.post(new CallTaskRunnable(2));
    }

    @Override
    public final void onCallAdded(Call call) {
        CallManager.inCallService = this;
        CallManager.calls.add(call);
        call.registerCallback(callCallback);
        // This runs after the call is in the list because updateNotification reads the foreground
        // call from CallManager.
        updateNotification();

        // Launch the full-screen call UI unless the call is still ringing.
        if (CallManager.getCallState(call) != Call.STATE_RINGING) {
            startActivity(new Intent(this, CallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public final void onCallRemoved(Call call) {
        // The call is unregistered and removed before the rebuild, so it can no longer be chosen
        // as foreground; once no call remains, the notification is cancelled.
        call.unregisterCallback(callCallback);
        CallManager.calls.remove(call);
        updateNotification();
    }

    public final void updateNotification() {
        NotificationManagerCompat notifier = NotificationManagerCompat.from(this);
        Call foreground = CallManager.getForegroundCall();
        // -1 matches none of the telecom states tested below, and the null check catches that case
        // first anyway.
        int state = foreground == null ? -1 : CallManager.getCallState(foreground);

        if (foreground == null || state == Call.STATE_DISCONNECTED || state == Call.STATE_DISCONNECTING) {
            // The tag "call" and id 1 are the same pair that notify uses below, so this removes
            // that notification.
            notifier.cancel("call", 1);
            CallManager.mainHandler.post(new CallTaskRunnable(2));
            return;
        }

        // The channels must exist before the builders below refer to "calls_incoming" or
        // "calls_ongoing".
        PhoneHelper.createNotificationChannels(this);

        CallerInfo callInfo = CallerInfo.of(this, foreground);
        String label = callInfo.displayName(this);
        boolean incoming = state == Call.STATE_RINGING;

        Person caller = new Person.Builder()
                .setName(label)
                .setIcon(null)
                .setImportant(true).build();

        Intent callUiIntent = new Intent(this, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The content and answer PendingIntents both target CallActivity, and their different
        // request codes and actions keep FLAG_UPDATE_CURRENT from merging them.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(this, 1, callUiIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder;

        if (incoming) {
            PendingIntent answerIntent = PendingIntent.getActivity(this, 2,
                    new Intent("cloud.ixvoro.mobile.phone.ANSWER", null, this, CallActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent declineIntent = PendingIntent.getBroadcast(this, 1719824104,
                    new Intent("cloud.ixvoro.mobile.phone.DECLINE", null, this, CallActionReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder = new NotificationCompat.Builder(this, "calls_incoming");
            // Decline goes through a broadcast receiver, while answer opens CallActivity with the
            // ANSWER action.
            builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, answerIntent));
            builder.setFullScreenIntent(fullScreenIntent, true);
            builder.setPriority(Notification.PRIORITY_MAX);
        } else {
            builder = new NotificationCompat.Builder(this, "calls_ongoing");
            builder.setContentTitle(callInfo.displayName(this));
            builder.setPriority(Notification.PRIORITY_DEFAULT);

            PendingIntent hangUpIntent = PendingIntent.getBroadcast(this, 870386074,
                    new Intent("cloud.ixvoro.mobile.phone.HANG_UP", null, this, CallActionReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.ic_call_end, getString(R.string.call_hang_up), hangUpIntent);

            // Show a live, self-updating timer once the call is connected.
            long connectTime = foreground.getDetails().getConnectTimeMillis();
            // If a call is ACTIVE but its connect time is still 0, the else branch runs and shows
            // the calling text, because only HOLDING selects the on-hold string.
            if (state == Call.STATE_ACTIVE && connectTime > 0) {
                builder.setWhen(connectTime);
                builder.setShowWhen(true);
                builder.setUsesChronometer(true);
                builder.setContentText(getString(R.string.call_ongoing));
            } else {
                builder.setContentText(getString(
                        state == Call.STATE_HOLDING ? R.string.call_on_hold : R.string.call_calling));
            }
        }

        builder.setSmallIcon(R.drawable.ic_call_notification);
        builder.setColor(getColor(R.color.accent));
        builder.setCategory("call");
        // Ongoing keeps the user from swiping the notification away, and only-alert-once stops
        // each state-change rebuild from alerting again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setContentIntent(fullScreenIntent);
        builder.addPerson(caller);

        String subText = callInfo.simLabel;
        if (subText != null) {
            builder.setSubText(subText);
        }

        // Notification permission may be missing
        try {
            // If the SecurityException occurs, no notification appears, but the posted task below
            // still runs.
            notifier.notify("call", 1, builder.build());
        } catch (SecurityException e) {}

        CallManager.mainHandler.post(new CallTaskRunnable(2));
    }
}
