package app.session;

import android.webkit.ValueCallback;

import com.getcapacitor.c0_2;
import com.getcapacitor.plugin.CapacitorCookies;
import com.getcapacitor.plugin.SystemBars;

import java.util.concurrent.CompletableFuture;

public final class ValueReceiver implements ValueCallback {
  public final int mode;
  public final Object owner;

  public ValueReceiver(int mode, Object owner) { this.mode = mode; this.owner = owner; }

  @Override
  public final void onReceiveValue(Object args) {
    switch (mode) {
      // The callback value must already be a Boolean.
      case 0: { ((CompletableFuture) owner).complete((Boolean) args); return; }
      case 1: { CapacitorCookies.b((c0_2) owner, (String) args); return; }
    }
    BridgeListener listener = (BridgeListener) owner;
    String result = (String) args;
    SystemBars nativeExt = (SystemBars) listener.owner;
    // evaluateJavascript returns JSON-encoded text, so a true result arrives as the string "true".
    SystemBars.h(nativeExt, result.equals("true"));
    // Insets are requested again after the flag changes.
    nativeExt.bridge.k.requestApplyInsets();
  }
}
