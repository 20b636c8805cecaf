/*
 * Runs one pass of the automatic update check under WorkManager. It reads the "enabled" setting
 * that StorePlugin writes and ends the pass early when the setting is off. Otherwise it calls
 * StoreUtils.check and maps each kind of failure to a WorkManager result.
 */
package cloud.ixvoro.mobile.store;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import installs.StoreUtils;

import java.io.IOException;

import org.json.JSONException;

/** Background pass of the automatic update check. */
public final class StoreUpdates$Run extends Worker {

    public StoreUpdates$Run(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs =
            context.getSharedPreferences("ixvoro_store_updates", Context.MODE_PRIVATE);
        // The default of true matches the plugin, so a setting that was never written lets the
        // check run.
        boolean enabled = prefs.getBoolean("enabled", true);
        if (!enabled) return Result.success();
        // getRunAttemptCount starts at 0. On IOException, the runs at counts 0, 1 and 2 ask for a
        // retry; at count 3 the failure is reported as success.
        try {
            StoreUtils.check(context);
            return Result.success();
        } catch (IOException e) {
            // Network failures are retried, up to three attempts.
            return getRunAttemptCount() < 3 ? Result.retry() : Result.success();
        } catch (JSONException e) {
            return Result.success(); // a malformed answer is not retried
        } catch (RuntimeException e) {
            // Any other runtime failure also ends as success, so it is never retried.
            return Result.success();
        }
    }
}
