package app.session;

import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import cloud.ixvoro.mobile.FilesPlugin;

import com.getcapacitor.c0_2;
import com.getcapacitor.e0_2;
import com.getcapacitor.f0_2;
import com.getcapacitor.plugin.SystemBars;
import com.getcapacitor.r_2;

import compat.CompatActivity;
import config.Configuration;
import installer.Installer;
import installer.Job;
import logging.ErrorLog;
import model.RetryHandler;
import model.WorkId;
import relay.RelayClient;
import scheduling.Scheduler;
import scheduling.Schedulers;
import splash.InsetsTask;
import splash.ShowListener;
import splash.Splash;
import splash.SplashConfig;
import splash.SplashSettings;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Each constructor fixes the mode and which slot each argument lands in. Modes 0 to 5 are handled
 * in the switch, and any other mode shows the splash.
 */
public final class ActionTask implements Runnable {
  public final int mode;
  public final Object owner;
  public final Object name;
  public final Object value;
  public final Object extra;

  /**
   * Mode 1 puts the method name in name and the plugin in value.
   */
  public ActionTask(
      com.getcapacitor.e_2 bridge, e0_2 plugin, String methodName, c0_2 savedCall) {
          mode = 1;
          owner = bridge;
    value = plugin;
    name = methodName;
    extra = savedCall;
  }

  public ActionTask(Object owner, Object name, Object value, Object extra, int mode) {
          this.mode = mode;
          this.owner = owner;
    this.name = name;
    this.value = value;
    this.extra = extra;
  }

  /**
   * Mode 4 puts the URL in name, the digest in value and the job in extra.
   */
  public ActionTask(Installer installer, Job job, String apkUrl, String sha256) {
          mode = 4;
          owner = installer;
    extra = job;
    name = apkUrl;
    value = sha256;
  }

  /**
   * Mode 3 puts the reason in owner, not in extra.
   */
  public ActionTask(String roomId, String callId, String reason, RetryHandler client) {
          mode = 3;
          name = roomId;
    value = callId;
    owner = reason;
    extra = client;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        FilesPlugin.runSave((FilesPlugin) owner, (String) name, (String) value, (c0_2) extra);
        return;
      case 1:
        {
          com.getcapacitor.e_2 bridge = (com.getcapacitor.e_2) owner;
          e0_2 plugin = (e0_2) value;
          String methodName = (String) name;
          c0_2 savedCall = (c0_2) extra;
          try {
            plugin.a(savedCall, methodName);
            // Calls kept alive stay registered on the bridge under their callback id
            if (savedCall.f) {
              bridge.w.put(savedCall.c, savedCall);
            }
          } catch (f0_2 | r_2 e) {
            ErrorLog.error("Unable to execute plugin method", e);
          } catch (Exception e) {
            ErrorLog.error("Serious error executing plugin", e);
            throw new RuntimeException(e);
          }
          return;
        }
      case 2:
        SystemBars.d((SystemBars) owner, (String) name, (String) value, (c0_2) extra);
        return;
      case 3:
        {
          String roomId = (String) name;
          String callId = (String) value;
          String reason = (String) owner;
          RetryHandler client = (RetryHandler) extra;
          try
          {
            // A non-200 status or any exception is only logged, and this method makes no second
            // attempt.
            int status = RelayClient.request(client, "POST", "cancel",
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
          // Locale.ROOT keeps the lowercasing the same whatever the device locale is.
          String sha256 = ((String) value).toLowerCase(Locale.ROOT);
          // There is one file per job under cache/store, named by the job id.
          java.io.File apk = new java.io.File(
              new java.io.File(installer.context.getCacheDir(), "store"), job.id + ".apk");
          try {
            try {
              installer.download(job, apkUrl, sha256, apk);
              // This method checks cancellation only once the download returns, not again before
              // verify or install.
              if (job.cancelled) {
                installer.finish(job, "cancelled", null);
              } else {
                job.status = "verifying";
                installer.notifyChanged(job);
                // A null result means the file passed, and anything else is the failure message.
                String err = installer.verify(job.id, apk);
                if (err != null) {
                  installer.finish(job, "failed", err);
                } else {
                  job.status = "installing";
                  installer.notifyChanged(job);
                  installer.install(job, apk);
                }
              }
            } catch (Exception e) {
              // A cancelled job finishes with no message. Otherwise it uses the exception message,
              // or "download" when there is none.
              installer.finish(job, job.cancelled ? "cancelled" : "failed",
                  job.cancelled ? null : (e.getMessage() != null ? e.getMessage() : "download"));
            }
          } finally {
            // The file is deleted on every path, including after install returns.
            apk.delete();
          }
          return;
        }
      case 5:
        {
          List<Scheduler> itemSchedulers = (List<Scheduler>) owner;
          WorkId enqueueRequest = (WorkId) name;
          Configuration configuration = (Configuration) value;
          androidx.work.impl.WorkDatabase workDatabase =
            (androidx.work.impl.WorkDatabase) extra;
          // Every scheduler cancels the id before any scheduling starts.
          Iterator it = itemSchedulers.iterator();
          while (it.hasNext()) {
            ((Scheduler) it.next())
              .cancel(enqueueRequest.id);
          }
          Schedulers.schedule(configuration, workDatabase, itemSchedulers);
          return;
        }
    }

    // With any other mode, this shows the splash view and then the optional overlay.
    Splash splashView = (Splash) owner;
    CompatActivity activity = (CompatActivity) name;
    SplashConfig config = (SplashConfig) value;
    ShowListener showLoaderTask = (ShowListener) extra;

    SplashSettings options = splashView.settings;

    WindowManager.LayoutParams rootViewLayout = new WindowManager.LayoutParams();
    rootViewLayout.gravity = Gravity.CENTER;

    // The splash window copies the activity window's flags.
    int layoutFlags = activity.getWindow().getAttributes().flags;
    rootViewLayout.flags = layoutFlags;
    // A translucent format lets the alpha fade show what lies beneath.
    rootViewLayout.format = PixelFormat.TRANSLUCENT;

    try {
      splashView.windowManager.addView(splashView.view, rootViewLayout);
    } catch (IllegalStateException | IllegalArgumentException exception) {
      ErrorLog.error("Could not add splash view");

      // If the splash view is not attached, nothing below runs: no system UI change, no fade and
      // no overlay.
      return;
    }

    // Immersive wins over fullScreen. From API R the change goes through InsetsTask on the UI
    // thread, and older versions set legacy visibility flags.
    if (options.immersive) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        activity.runOnUiThread(new InsetsTask(splashView, activity, 0));
      } else {
        splashView.view.setSystemUiVisibility(5894);
      }
    } else if (options.fullScreen) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        activity.runOnUiThread(new InsetsTask(splashView, activity, 1));
      } else {
        splashView.view.setSystemUiVisibility(4);
      }
    }

    // The view starts fully transparent so it fades from 0 to 1 over fadeInDuration, and
    // showLoaderTask gets the animation events.
    splashView.view.setAlpha(0.0f);
    splashView.view
        .animate()
        .alpha(1.0f)
        .setInterpolator(new LinearInterpolator())
        .setDuration(config.fadeInDuration)
        .setListener(showLoaderTask)
        .start();
    splashView.view.setVisibility(View.VISIBLE);

    // Without an overlay, only the splash view is shown.
    if (splashView.overlay == null) return;

    splashView.overlay.setVisibility(View.INVISIBLE);

    // Making sure a parent is not set
    if (splashView.overlay.getParent() != null) {
      splashView.windowManager.removeView(splashView.overlay);
    }

    // The overlay reuses the same params, resized to its content.
    rootViewLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    rootViewLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;

    // Attaching to the root
    splashView.windowManager.addView(splashView.overlay, rootViewLayout);

    // The overlay is attached even when showOverlay is false, but then it stays invisible.
    if (options.showOverlay) {
      splashView.overlay.setAlpha(0.0F);
      splashView.overlay
          .animate()
          .alpha(1.0F)
          .setInterpolator(new LinearInterpolator())
          .setDuration(config.fadeInDuration)
          .start();

      splashView.overlay.setVisibility(View.VISIBLE);
    }
  }

}
