/*
 * Writes every cookie in a snapshot back into the web view's cookie store for the SSO realm path,
 * then flushes them so they persist.
 */
package app.session;

import android.webkit.CookieManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public final class CookieRestoreTask implements Callable {
  public final CookieSnapshot snapshot;
  public final long maxAge;

  public CookieRestoreTask(CookieSnapshot snapshot, long maxAge) {
    this.snapshot = snapshot;
    this.maxAge = maxAge;
  }

  @Override
  public final Object call() {
    CookieManager manager = CookieManager.getInstance();
    for (Map.Entry entry : (Set<Map.Entry>) snapshot.cookies.entrySet()) {
      // Each cookie gets the given Max-Age, Secure and SameSite=None, and only the identity cookie
      // is also marked HttpOnly. An expired snapshot holds no cookies, so nothing is set.
      manager.setCookie("https://sso.company.example/realms/main/", entry.getKey() + "=" +
        entry.getValue() + "; Path=/realms/main/; Max-Age=" +
        maxAge + "; Secure; SameSite=None" + (
          "KEYCLOAK_IDENTITY".equals(entry.getKey()) ? "; HttpOnly" : ""));
    }

    manager.flush();
    return null;
  }
}
