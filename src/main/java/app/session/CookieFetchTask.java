/*
 * Mode 0 reads the cookie header stored for the SSO realm URL; any other mode flushes stored
 * cookies to disk and returns null.
 */
package app.session;

import android.webkit.CookieManager;

import java.util.concurrent.Callable;

public final class CookieFetchTask implements Callable {
  public final int mode;

  public CookieFetchTask(int mode) { this.mode = mode; }

  @Override
  public final Object call() {
    CookieManager cookies = CookieManager.getInstance();
    if (mode == 0) return cookies.getCookie("https://sso.company.example/realms/main/");
    cookies.flush();
    return null;
  }
}
