/*
 * Produces a value for a Callable chosen by mode: either a session sync, or the current web-view
 * URL read through a plugin's bridge. The owner is passed as Object so one class can serve several
 * call sites, and the cast in each branch must match the mode.
 */
package app.session;

import android.util.Log;

import cloud.ixvoro.mobile.store.StorePlugin;

import com.getcapacitor.Plugin;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/**
 * The mode picks the branch. Modes 0 to 2 are listed, and any other mode returns null.
 */
public final class CallableTask implements Callable {
  public final int mode;
  public final Object owner;

  public CallableTask(int mode, Object owner) { this.mode = mode; this.owner = owner; }

  @Override
  public final Object call() throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    switch (mode) {
      case 0: {
        SessionManager session = (SessionManager) owner;
        try {
          return session.sync();
        } catch (Exception e) {
          Log.w("AppSession", "sync failed: " + e.getClass().getSimpleName());
          throw e;
        }
      }
      // Modes 1 and 2 read the same URL and differ only in the owner type they cast to. WebView
      // methods must run on the thread the WebView belongs to, so these modes need to run there.
      case 1: return ((Plugin) owner).getBridge().getWebView().getUrl();
      case 2: return ((StorePlugin) owner).getBridge().getWebView().getUrl();
    }
    return null;
  }
}
