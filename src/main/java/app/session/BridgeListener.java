package app.session;

import android.webkit.WebView;

import androidx.activity.n_2;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.wallet.WalletPlugin;

import com.getcapacitor.k0_2;
import com.getcapacitor.plugin.SystemBars;

/**
 * The mode picks which callback acts: mode 0 acts only in b, and mode 1 only in a.
 */
public final class BridgeListener extends k0_2 {
  public final int mode;
  public final Object owner;

  public BridgeListener(int mode, Object owner) { super(); this.mode = mode; this.owner = owner; }

  @Override
  public void b(WebView view) {
    if (mode != 0) return;
    MainActivity activity = (MainActivity) owner;
    CallControlButton controller = activity.session;
    controller.executor.execute(
        new n_2(7, controller));
    if (activity.walletEnabled) WalletPlugin.present(activity, false);
    String next = activity.pendingUrl;
    // The pending URL waits until the current page is an app URL. It is cleared before loading so
    // it loads once.
    if (next != null && MainActivity.isAppUrl(view.getUrl())) {
      activity.pendingUrl = null;
      view.loadUrl(next);
    }
  }

  @Override
  public void a() {
    if (mode != 1) return;
    SystemBars statusBar = (SystemBars) owner;

    // The script reports whether the last viewport meta tag has viewport-fit=cover, and false when
    // there is none. ValueReceiver mode 2 gets the result.
    statusBar.bridge.k.evaluateJavascript(
      "function capacitorSystemBarsCheckMetaViewport() {\n    const meta = document.querySelectorAll(\"meta[name=viewport]\");\n    if (meta.length == 0) {\n        return false;\n    }\n    // get the last found meta viewport tag\n    const metaContent = meta[meta.length - 1].content;\n    return metaContent.includes(\"viewport-fit=cover\");\n}\ncapacitorSystemBarsCheckMetaViewport();\n",
      new ValueReceiver(2, this));
  }
}
