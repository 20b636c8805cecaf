/*
 * Mode 0 completes the owner future with the Boolean the web view hands back; any other mode drops
 * the value.
 */
package app.session;

import android.webkit.ValueCallback;

import java.util.concurrent.CompletableFuture;

public final class ValueReceiver implements ValueCallback {
  public final int mode;
  public final Object owner;

  public ValueReceiver(int mode, Object owner) { this.mode = mode; this.owner = owner; }

  @Override
  public final void onReceiveValue(Object value) {
    switch (mode) {
      case 0: { ((CompletableFuture) owner).complete((Boolean) value); return; }
    }
  }
}
