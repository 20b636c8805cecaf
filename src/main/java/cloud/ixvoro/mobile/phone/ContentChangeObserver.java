package cloud.ixvoro.mobile.phone;

import android.database.ContentObserver;
import android.os.Handler;

import cloud.ixvoro.mobile.sms.SmsLinkService;
import cloud.ixvoro.mobile.sms.SmsPlugin;

/** A content observer shared by the phone plugin, the SMS link service and the SMS plugin:
 *  each owner debounces its own task on a change.
 *  {@code kind} picks the behaviour, {@code target} is the owner. */
public final class ContentChangeObserver extends ContentObserver {

    public final int kind;
    public final Object target;

    public ContentChangeObserver(Object target, Handler handler, int kind) {
        super(handler);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChange(boolean selfChange) {
        // Any kind other than 0 or 1 is handled as the SMS plugin. The target must match its kind,
        // or the cast throws ClassCastException.
        switch (kind) {
            // Phone plugin: debounce its change task.
            case 0: {
                PhonePlugin plugin = (PhonePlugin) target;
                // Removing the pending task before posting it again restarts the 300 ms wait. A
                // burst of changes therefore runs the task once, 300 ms after the last change.
                plugin.main.removeCallbacks(plugin.changed);
                plugin.main.postDelayed(plugin.changed, 300);
                break;
            }
            // Link service: debounce its link loop.
            case 1: {
                SmsLinkService service = (SmsLinkService) target;
                // Same debounce as above, but with an 800 ms wait.
                service.mainHandler.removeCallbacks(service.linkLoop);
                service.mainHandler.postDelayed(service.linkLoop, 800);
                break;
            }
            // SMS plugin: debounce its change task.
            default: {
                SmsPlugin plugin = (SmsPlugin) target;
                SmsPlugin.mainHandler(plugin).removeCallbacks(
                    SmsPlugin.changedTask(plugin));
                SmsPlugin.mainHandler(plugin).postDelayed(
                    SmsPlugin.changedTask(plugin), 400);
                break;
            }
        }
    }
}
