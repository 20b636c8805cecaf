/*
 * Runs one of three deferred jobs picked by an integer mode: replaying a saved plugin call through
 * the bridge, posting a call cancellation to a relay, or downloading, verifying and installing a
 * package. Each constructor packs its typed arguments into four shared Object slots. run() casts
 * those slots back using the same layout, so a slot's meaning depends on the mode. The generic
 * five-argument constructor lets a caller choose the mode and the slot layout directly.
 */
package app.session;

import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import installs.Installer;
import installs.Job;
import common.RelayEndpoint;
import relay.RelaySupport;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Each constructor fixes the mode and which slot each argument lands in. Modes 1, 3 and 4 are
 * handled in the switch, and any other mode does nothing.
 */
public final class ActionTask implements Runnable {
  /**
   * Set only by the constructors, so the branch run() takes never changes after construction.
   */
  public final int mode;
  public final Object owner;
  public final Object name;
  public final Object value;
  public final Object extra;

  public ActionTask(
      Bridge bridge, PluginHandle plugin, String methodName, PluginCall savedCall) {
          mode = 1;
          owner = bridge;
    value = plugin;
    name = methodName;
    extra = savedCall;
  }

  /**
   * The caller must put each argument in the slot that run() casts for the given mode, otherwise
   * run() throws ClassCastException.
   */
  public ActionTask(Object owner, Object name, Object value, Object extra, int mode) {
          this.mode = mode;
          this.owner = owner;
    this.name = name;
    this.value = value;
    this.extra = extra;
  }

  public ActionTask(Installer installer, Job job, String apkUrl, String sha256) {
          mode = 4;
          owner = installer;
    extra = job;
    name = apkUrl;
    value = sha256;
  }

  public ActionTask(String roomId, String callId, String reason, RelayEndpoint client) {
          mode = 3;
          name = roomId;
    value = callId;
    owner = reason;
    extra = client;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 1:
        {
          Bridge bridge = (Bridge) owner;
          PluginHandle plugin = (PluginHandle) value;
          String methodName = (String) name;
          PluginCall savedCall = (PluginCall) extra;
          // Bridge.callPluginMethod runs the method on the plugin thread, keeps a call kept alive
          // registered under its callback id and logs a failure.
          bridge.callPluginMethod(plugin.getId(), methodName, savedCall);
          return;
        }
      case 3:
        {
          String roomId = (String) name;
          String callId = (String) value;
          String reason = (String) owner;
          RelayEndpoint client = (RelayEndpoint) extra;
          try
          {
            // Sends a JSON body with room_id, call_id and reason, with a 15000 timeout argument;
            // only the response status is used. A non-200 status or any exception is logged and
            // never rethrown.
            int status = RelaySupport.request(client, "POST", "cancel",
              new JSONObject()
                .put("room_id", roomId).put("call_id", callId)
                .put("reason", reason).toString(), 15000, false).status;
            if (status != 200) {
              Log.w("AppRing", "cancel not relayed: HTTP " + status);
            }
          }
          catch (Exception e) { Log.w("AppRing", "cancel not relayed: " + e); }
          return;
        }
      case 4:
        {
          Installer installer = (Installer) owner;
          Job job = (Job) extra;
          String apkUrl = (String) name;
          // Lowercasing with Locale.ROOT makes the digest case-normalized regardless of the device
          // locale.
          String sha256 = ((String) value).toLowerCase(Locale.ROOT);
          // The file is cache/store/<job id>.apk, so each job writes its own file.
          java.io.File apk = new java.io.File(
              new java.io.File(installer.context.getCacheDir(), "store"), job.id + ".apk");
          try {
            try {
              installer.download(job, apkUrl, sha256, apk);
              // Cancellation is checked once the download returns, so a cancelled job is finished
              // as cancelled without being verified.
              if (job.cancelled) {
                installer.finish(job, "cancelled", null);
              } else {
                // Each new state is published before the step it names starts.
                job.state = "verifying";
                installer.publish(job);
                String err = installer.verify(job.id, apk);
                // verify returns null on success and an error message otherwise.
                if (err != null) {
                  installer.finish(job, "failed", err);
                } else {
                  job.state = "installing";
                  installer.publish(job);
                  installer.install(job, apk);
                }
              }
            } catch (Exception e) {
              // Any exception ends the job: as cancelled with no message if the job was cancelled,
              // otherwise as failed with the exception message, or "download" when the message is
              // null.
              installer.finish(job, job.cancelled ? "cancelled" : "failed",
                  job.cancelled ? null : (e.getMessage() != null ? e.getMessage() : "download"));
            }
          } finally {
            // Deletes the file on every exit path, including after install and after failure.
            apk.delete();
          }
          return;
        }
    }
  }

}
