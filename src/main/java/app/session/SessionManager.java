package app.session;

import android.content.Context;

import cloud.ixvoro.mobile.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the WebView's SSO session (the cookies of https://sso.company.example/realms/main/) in a
 * stored CookieSnapshot and in step with the WebView: capture, adopt, inject, switch and sign out
 * (SessionStep). Every step runs on the single-thread executor, never on the UI thread.
 */
public final class SessionManager {

    /** The current activity's manager, for WebSessionProvider; null until MainActivity starts. */
    public static volatile SessionManager instance;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final MainActivity activity;

    public SessionManager(MainActivity activity) {
        this.activity = activity;
    }

    /** Compares the WebView's SSO cookies with the stored snapshot and takes the step that implies. */
    public Object sync() {
        throw new UnsupportedOperationException("[shell]");
    }

    /** After each page load: captures what the page changed, and ends a pending step. */
    public void finish(boolean loaded) {
        throw new UnsupportedOperationException("[shell]");
    }

    /** At onPause: flushes the cookies and stores the current session for other apps. */
    public void onBackground() {
        throw new UnsupportedOperationException("[shell]");
    }

    /** The signed-in session, or null. */
    public Object getSession(boolean live) {
        throw new UnsupportedOperationException("[shell]");
    }

    /** Brings the stored snapshot up to date with the WebView's cookies; any thread. */
    public void refresh(boolean force) {
        throw new UnsupportedOperationException("[shell]");
    }

    /** The stored snapshot (an expired one too), or null. */
    public static CookieSnapshot loadSnapshot(Context context) {
        throw new UnsupportedOperationException("[shell]");
    }

    /** The record WebSessionProvider hands to same-signature apps. */
    public static String serialize(CookieSnapshot snapshot) {
        throw new UnsupportedOperationException("[shell]");
    }
}
