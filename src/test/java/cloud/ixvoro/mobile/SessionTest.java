/*
 * Tests the IxvoroSession plugin and WebSessionProvider: how the SSO cookies held by the WebView's
 * CookieManager are captured into a stored CookieSnapshot, brought back after the cookies vanish,
 * replaced by a same-signature peer's record, and handed to peers. signIn writes the cookies a
 * login leaves, sync calls the plugin and reads signedIn, and drain waits for work queued on the
 * session executor. peer installs another package whose Peer provider returns the static record.
 * Snapshots carry a sequence number that counts up with each capture or sign-out; an adopted peer
 * record brings its own sequence with it.
 */
package cloud.ixvoro.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import app.session.CookieSnapshot;
import app.session.SessionManager;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class SessionTest {

    // The SSO origin the session cookies are set on.
    static final String SSO = "https://sso.company.example/realms/main/";
    // The page the WebView is sent to after a session is restored, adopted or ended.
    static final String HOME = "https://app.acme.example/";
    static final String INBOX = "https://app.acme.example/inbox";
    /** When the SSO sessions of the tests end (the token's exp, in seconds). */
    static final long EXP = System.currentTimeMillis() / 1000 + 3600;

    /** Another app's WebSessionProvider, answering with its record. */
    public static class Peer extends ContentProvider {
        /**
         * Volatile because the test sets it on its own thread while the app may query the provider
         * from another.
         */
        static volatile String record;

        /**
         * Ignores the method and arguments and always answers with the current record, which may
         * be null.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putString("record", record);
            return answer;
        }

        /**
         * The remaining provider operations are not used and return empty values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    // Builds the two SSO cookies in insertion order: KEYCLOAK_IDENTITY, a three-part token whose
    // middle part is the unpadded Base64url JSON {sid, exp}, and KEYCLOAK_SESSION as main/u/<sid>;
    // for sid s1 the latter is main/u/s1.
    static LinkedHashMap<String, String> cookies(String sid) {
        String claims = "{\"sid\":\"" + sid + "\",\"exp\":" + EXP + "}";
        LinkedHashMap<String, String> cookies = new LinkedHashMap<>();
        cookies.put("KEYCLOAK_IDENTITY", "eyJhbGciOiJSUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(UTF_8)) + ".c2ln");
        cookies.put("KEYCLOAK_SESSION", "main/u/" + sid);
        return cookies;
    }

    /** The SSO login as the page's redirects leave it in the WebView. */
    static void signIn(String sid) {
        // Each cookie is set as Secure on the SSO origin, one setCookie call per name.
        cookies(sid).forEach((name, value) -> CookieManager.getInstance().setCookie(SSO, name + "=" + value + "; Secure"));
    }

    static String sso() {
        return CookieManager.getInstance().getCookie(SSO);
    }

    static boolean sync(MainActivity activity) throws Exception {
        // sync takes no options; the answer's data.signedIn says whether a session is in place
        // afterwards.
        return AppHost.call(activity, "IxvoroSession", "sync", null).getJSONObject("data").getBoolean("signedIn");
    }

    /** Waits for the session steps queued so far, running their UI-thread parts meanwhile. */
    static void drain(MainActivity activity) {
        // Runs due main-thread tasks first so they can queue their executor steps. Then an empty
        // marker task is submitted, and the main looper is idled in 10 ms steps until the marker
        // is done, so steps that post back to the main thread are run rather than blocking the
        // wait.
        AppHost.idle(0);
        Future<?> done = activity.session.executor.submit(() -> { });
        while (!done.isDone()) AppHost.idle(10);
    }

    /** Installs another app with the given signature whose WebSessionProvider is Peer; this app signs with "a1". */
    static void peer(MainActivity activity, String pkg, String signature) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Gives this app the signature a1, so a peer signed a1 counts as same-signature and any
        // other does not.
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature("a1")};
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[] {new Signature(signature)};
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = pkg;
        provider.name = Peer.class.getName();
        // Each peer's authority is <package>.websession.
        provider.authority = pkg + ".websession";
        provider.exported = true;
        pm.installPackage(info);
        provider.applicationInfo = info.applicationInfo;
        pm.addOrUpdateProvider(provider);
        // Registers the provider under SessionManager.ACTION, the intent the session code finds
        // peers by.
        pm.addIntentFilterForProvider(new ComponentName(pkg, provider.name), new IntentFilter(SessionManager.ACTION));
        // Creates the Peer instance behind the authority so resolver calls reach it.
        Robolectric.setupContentProvider(Peer.class, provider.authority);
    }

    @Test
    public void capturesRestoresAndSignsOutItsOwnSession() throws Exception {
        MainActivity activity = AppHost.start().get();
        assertFalse(sync(activity));

        signIn("s1");
        assertTrue(sync(activity));
        CookieSnapshot stored = SessionManager.loadSnapshot(activity);
        // The first capture gets sequence 1.
        assertEquals(1, stored.sequence);
        assertEquals("s1", stored.session);
        // The raw preference value must not contain the session cookie text, so the snapshot is
        // not stored readable.
        assertFalse(activity.getSharedPreferences("ixvoro_session", 0).getString("snapshot", "").contains("main/u/s1"));

        // the process ended and the WebView's session cookies with it: the snapshot brings them back
        activity.bridge.getWebView().loadUrl(INBOX);
        drain(activity);
        CookieManager.getInstance().removeAllCookie();
        assertTrue(sync(activity));
        assertTrue(sso().contains("KEYCLOAK_SESSION=main/u/s1"));
        assertEquals(HOME, activity.bridge.getWebView().getUrl());

        // the page signed out: after its load the snapshot is a tombstone, which nothing injects
        CookieManager.getInstance().removeAllCookie();
        activity.bridge.getWebView().loadUrl(INBOX);
        drain(activity);
        stored = SessionManager.loadSnapshot(activity);
        assertTrue(stored.expired);
        assertEquals(2, stored.sequence);
        assertFalse(sync(activity));
        assertNull(sso());
    }

    @Test
    public void aColdStartRestoresTheStoredSessionHoweverLongTheLaunchHoldsTheMainThread() throws Exception {
        MainActivity earlier = AppHost.start().get();
        signIn("s1");
        assertTrue(sync(earlier));
        // the process ended, and the WebView's session cookies with it; the next launch keeps the main thread 2.6 s
        CookieManager.getInstance().removeAllCookie();
        // Only onCreate runs here; the sleep holds the main thread 2.6 s before the rest of the
        // lifecycle, and the restore must still happen afterwards.
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();
        Thread.sleep(2600);
        MainActivity activity = launch.start().resume().visible().get();
        drain(activity);
        assertTrue(sso().contains("KEYCLOAK_SESSION=main/u/s1"));
        assertFalse(SessionManager.loadSnapshot(activity).expired);
    }

    @Test
    public void adoptsSwitchesAndSignsOutAfterTheNewestSameSignaturePeer() throws Exception {
        MainActivity activity = AppHost.start().get();
        // EXP in milliseconds, used as the snapshot's expiry time.
        long hour = EXP * 1000;
        // A peer record with sequence 5 for session p1, not expired.
        Peer.record = SessionManager.serialize(new CookieSnapshot(5, "p1", null, hour, false, cookies("p1")));
        peer(activity, "com.other.app", "b2");
        // The peer is signed b2, not a1, so its record is ignored and nothing is signed in.
        assertFalse(sync(activity));

        // a same-signature app signed in: this app adopts its session
        peer(activity, "com.ixvoro.peer", "a1");
        activity.bridge.getWebView().loadUrl(INBOX);
        assertTrue(sync(activity));
        assertTrue(sso().contains("KEYCLOAK_SESSION=main/u/p1"));
        assertEquals(5, SessionManager.loadSnapshot(activity).sequence);
        assertEquals(HOME, activity.bridge.getWebView().getUrl());

        // it signed in as someone else: every cookie goes, the new session comes in
        CookieManager.getInstance().setCookie("https://news.example/", "seen=1");
        Peer.record = SessionManager.serialize(new CookieSnapshot(6, "p2", null, hour, false, cookies("p2")));
        assertTrue(sync(activity));
        assertTrue(sso().contains("KEYCLOAK_SESSION=main/u/p2"));
        assertNull(CookieManager.getInstance().getCookie("https://news.example/"));

        // it signed out: so does this app
        Peer.record = SessionManager.serialize(new CookieSnapshot(7, "p2", null, 0, true, null));
        activity.bridge.getWebView().loadUrl(INBOX);
        assertFalse(sync(activity));
        assertNull(sso());
        assertEquals(HOME, activity.bridge.getWebView().getUrl());
        assertTrue(SessionManager.loadSnapshot(activity).expired);
    }

    @Test
    public void providerHandsTheCurrentRecordToSameSignatureAppsHoldingThePermission() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        peer(activity, "com.ixvoro.peer", "a1");
        peer(activity, "com.other.app", "b2");

        // going to the background stores the session for other apps
        signIn("s1");
        // Pausing the activity captures the session, so the provider has a record for peers.
        controller.pause();
        drain(activity);
        assertEquals("s1", SessionManager.loadSnapshot(activity).session);

        WebSessionProvider provider;
        try (ContentProviderClient client = activity.getContentResolver()
                .acquireContentProviderClient("com.ixvoro.messages.websession")) {
            // The local provider instance is needed to set its calling package through the shadow;
            // the client is closed right after.
            provider = (WebSessionProvider) client.getLocalContentProvider();
        }
        Uri uri = Uri.parse("content://com.ixvoro.messages.websession");
        shadowOf(provider).setCallingPackage("com.ixvoro.peer");
        shadowOf(activity.getApplication()).grantPermissions("com.ixvoro.permission.WEB_SESSION");
        // a call comes on a binder thread; the record is brought up to date first
        signIn("s2");
        // The call runs on another thread, as a binder call would, while the main looper is idled
        // until it returns.
        Future<Bundle> answer = Executors.newSingleThreadExecutor()
                .submit(() -> activity.getContentResolver().call(uri, "get", null, null));
        while (!answer.isDone()) AppHost.idle(10);
        CookieSnapshot record = SessionManager.parse(answer.get().getString("record"));
        assertEquals("s2", record.session);
        assertEquals(2, record.sequence);
        assertEquals(cookies("s2").get("KEYCLOAK_SESSION"), record.cookies.get("KEYCLOAK_SESSION"));

        // Only get is served; other methods throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> activity.getContentResolver().call(uri, "put", null, null));
        shadowOf(provider).setCallingPackage("com.other.app");
        // A caller signed differently is refused, and so is a same-signature caller without the
        // permission.
        assertThrows(SecurityException.class, () -> activity.getContentResolver().call(uri, "get", null, null));
        shadowOf(provider).setCallingPackage("com.ixvoro.peer");
        shadowOf(activity.getApplication()).denyPermissions("com.ixvoro.permission.WEB_SESSION");
        assertThrows(SecurityException.class, () -> activity.getContentResolver().call(uri, "get", null, null));
    }
}
