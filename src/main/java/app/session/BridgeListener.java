/*
 * On each page load in the main activity's web view, this queues a deferred session action and
 * shows the wallet when it is enabled. It also loads a URL that was held back until an app page is
 * showing.
 */
package app.session;

import android.webkit.WebView;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.wallet.WalletPlugin;

import com.getcapacitor.WebViewListener;

/**
 * The page-loaded listener of MainActivity (mode 0): other modes do nothing.
 */
public final class BridgeListener extends WebViewListener {
  public final int mode;
  public final Object owner;

  public BridgeListener(int mode, Object owner) { super(); this.mode = mode; this.owner = owner; }

  @Override
  public void onPageLoaded(WebView view) {
    if (mode != 0) return;
    MainActivity activity = (MainActivity) owner;
    SessionManager session = activity.session;
    session.executor.execute(
        new DeferredAction(7, session));
    if (activity.walletEnabled) WalletPlugin.present(activity, false);
    String next = activity.pendingUrl;
    // The pending URL is cleared before loading so it is loaded once; it keeps waiting while the
    // current page is not an app URL.
    if (next != null && MainActivity.isAppUrl(view.getUrl())) {
      activity.pendingUrl = null;
      view.loadUrl(next);
    }
  }
}
