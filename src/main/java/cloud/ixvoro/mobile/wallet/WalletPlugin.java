/*
 * The plugin registers a callback on the shared ImportQueue that emits an empty "imports" event,
 * and JavaScript then calls takeImports to drain the queued files and skipped count. All access to
 * ImportQueue's static fields holds the ImportQueue.class lock. handleOnDestroy unregisters the
 * callback. present switches window brightness and keep-on and must run on the UI thread.
 */
package cloud.ixvoro.mobile.wallet;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import guard.PluginGuard;

import imports.ImportQueue;
import imports.ImportedFile;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Capacitor plugin named "IxvoroWallet". It reports files waiting in ImportQueue to JavaScript
 * and turns the screen's full-brightness, keep-on mode for showing a code on or off.
 */
@CapacitorPlugin(name = "IxvoroWallet")
public class WalletPlugin extends Plugin {

    /**
     * The listener is set before the pending check, so a file queued before registration is caught
     * by the check and one queued after it fires the listener; a duplicate event is harmless
     * because takeImports drains everything.
     */
    @Override
    public void load() {
        synchronized (ImportQueue.class) {
            ImportQueue.listener = () -> notifyImports();
        }
        boolean hasPending;
        synchronized (ImportQueue.class) {
            hasPending = !ImportQueue.pending.isEmpty() || ImportQueue.skipped > 0;
        }
        // flush anything queued while no plugin instance was listening
        if (hasPending) {
            notifyImports();
        }
    }

    @Override
    public void handleOnDestroy() {
        synchronized (ImportQueue.class) {
            ImportQueue.listener = null;
        }
    }

    private void notifyImports() {
        // Passing true keeps the event until a JavaScript listener is attached, so it is not lost
        // during startup.
        notifyListeners("imports", new JSObject(), true);
    }

    /**
     * Resolving only after the window change means the JavaScript promise settles once the screen
     * state is applied.
     */
    private void presentAndResolve(boolean on, PluginCall call) {
        present(getActivity(), on);
        call.resolve();
    }

    public static void present(Activity activity, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // -1 hands brightness back to the system setting; setAttributes is skipped when the value
        // is unchanged.
        float target = on ? 1f : -1f;
        if (params.screenBrightness != target) {
            params.screenBrightness = target;
            window.setAttributes(params);
        }
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @PluginMethod
    public void takeImports(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;

        ArrayList<ImportedFile> files;
        int skipped;
        // Copying and resetting under one lock means that, as long as writers hold the same lock,
        // each file lands in exactly one batch.
        synchronized (ImportQueue.class) {
            files = new ArrayList<>(ImportQueue.pending);
            skipped = ImportQueue.skipped;
            ImportQueue.pending.clear();
            ImportQueue.skipped = 0;
        }

        JSONArray array = new JSArray();
        for (ImportedFile f : files) {
            JSObject o = new JSObject();
            o.put("name", f.name);
            o.put("type", f.type);
            o.put("data", f.data);
            array.put(o);
        }

        JSObject result = new JSObject();
        result.put("files", array);
        // With two files queued and one skipped the result has two files and skipped 1; an
        // immediate second call returns no files and skipped 0.
        result.put("skipped", skipped);
        call.resolve(result);
    }

    @PluginMethod
    public void presentCode(PluginCall call) {
        if (!PluginGuard.allows(this, call)) return;

        // A missing "on" defaults to false, and equals guards against a null Boolean.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // window attributes and flags must be changed on the UI thread;
        // the plugin method runs on a worker thread
        getActivity().runOnUiThread(
            () -> presentAndResolve(on, call)
        );
    }

}
