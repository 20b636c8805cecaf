package cloud.ixvoro.mobile.phone;

import com.getcapacitor.c0_2;

/// Runnables the plugin posts, selected by `code`; each hands the plugin
/// and the call to one PhonePlugin method.
public final class PhonePluginRunnable implements Runnable {

    public final PhonePlugin plugin;
    public final c0_2 call;
    public final int code;

    public PhonePluginRunnable(
        final int task,
        final PhonePlugin plugin,
        final c0_2 call
    ) {
        this.plugin = plugin;
        this.call = call;
        code = task;
    }

    @Override
    public final void run() {
        // Codes 0 to 3 each pick one plugin method. Code 4 and any unknown code run the status
        // call, so a mistyped code never throws here.
        switch (code) {
            case 0:
                PhonePlugin.invokeRoleDone(plugin, call);
                return;

            case 1:
                PhonePlugin.invokeMarkCallsSeen(plugin, call);
                return;

            case 2:
                PhonePlugin.invokeSims(plugin, call);
                return;

            case 3:
                PhonePlugin.invokePermissionsDone(plugin, call);
                return;

            case 4:
            default:
                PhonePlugin.invokeStatus(plugin, call);
                break;
        }
    }
}
