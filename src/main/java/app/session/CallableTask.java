package app.session;

import android.util.Log;

import androidx.work.impl.WorkDatabase;

import cloud.ixvoro.mobile.store.StorePlugin;

import com.getcapacitor.b0_2;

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

import model.Preference;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.json.JSONException;

import scheduling.IdGenerator;

import webmessage.ReplyProxy;

/**
 * The mode picks the branch. Modes 0 to 3 are listed, and any other mode treats owner as an
 * IdGenerator.
 */
public final class CallableTask implements Callable {
  public final int mode;
  public final Object owner;

  public CallableTask(int mode, Object owner) { this.mode = mode; this.owner = owner; }

  @Override
  public final Object call() throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    switch (mode) {
      case 0: {
        CallControlButton session = (CallControlButton) owner;
        try {
          return session.sync();
        } catch (Exception e) {
          // Only the exception class name is logged, and the same exception is rethrown.
          Log.w("AppSession", "sync failed: " + e.getClass().getSimpleName());
          throw e;
        }
      }
      case 1: return ((b0_2) owner).getBridge().k.getUrl();
      case 2: return StorePlugin.bridgeUrl((StorePlugin) owner);
      case 3: {
        JsReplyProxyBoundaryInterface boundaryInterface = (JsReplyProxyBoundaryInterface) owner;
        return new ReplyProxy(boundaryInterface);
      }
    }
    // Hands out the stored alarm id and stores the next one, wrapping to 0 after Integer.MAX_VALUE
    WorkDatabase database = (WorkDatabase) ((IdGenerator) owner).database;
    Long stored = database.l().getLongValue("next_alarm_manager_id");
    // A missing value starts at 0, and the stored long is narrowed to int. For example, stored 41
    // returns 41 and stores 42, while stored Integer.MAX_VALUE returns that value and stores 0.
    int current = stored != null ? (int) stored.longValue() : 0;
    int next = current != Integer.MAX_VALUE ? current + 1 : 0;
    database.l().insertPreference(new Preference("next_alarm_manager_id", (long) next));
    return current;
  }
}
