package app.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import cloud.ixvoro.mobile.MainActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the WebView's SSO session (the cookies of https://sso.company.example/realms/main/) in a
 * stored CookieSnapshot and in step with the WebView: capture, adopt, inject, switch and sign out
 * (SessionStep). Every step runs on the single-thread executor, never on the UI thread. The
 * snapshot is kept AES-GCM encrypted under an AndroidKeyStore key; same-signature apps publish
 * theirs through their WebSessionProvider, found by the action WEB_SESSION, and the highest
 * sequence wins.
 */
public final class SessionManager {

  /** The current activity's manager, for WebSessionProvider; null until MainActivity starts. */
  public static volatile SessionManager instance;

  /** The intent action the WebSessionProvider of every same-signature app answers to. */
  public static final String ACTION = "com.ixvoro.action.WEB_SESSION";

  private static final String PREFS = "ixvoro_session";
  private static final String ALIAS = "ixvoro.session";

  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final MainActivity activity;

  public SessionManager(MainActivity activity) {
    this.activity = activity;
  }

  /** Compares the WebView's SSO cookies with the stored snapshot and takes the step that implies. */
  public SessionStep sync() throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    long now = System.currentTimeMillis();
    CookieSnapshot stored = loadSnapshot(activity);
    CookieSnapshot peer = newestPeer();
    CookieSnapshot live = live();
    boolean adopted = peer != null && (stored == null || peer.sequence > stored.sequence);
    if (adopted) {
      store(activity, peer);
      stored = peer;
      if (peer.expired && live.isValidAt(now)) {
        wipe();
        onUi(new CookieFetchTask(1));
        reload();
        return SessionStep.SIGN_OUT;
      }
      if (peer.isValidAt(now) && live.isValidAt(now) && !peer.session.equals(live.session)) {
        wipe();
        inject(peer, now);
        return SessionStep.SWITCH;
      }
    }
    // Cookies the WebView lost (session cookies end with the process) come back from the
    // snapshot; otherwise whatever the page changed is captured.
    if (!live.isValidAt(now) && stored != null && stored.isValidAt(now)) {
      inject(stored, now);
      return SessionStep.INJECT;
    }
    SessionStep step = capture(false);
    return adopted && step == SessionStep.NONE ? SessionStep.ADOPT : step;
  }

  /** After each page load: captures what the page changed; a session the page lost is a sign-out. */
  public void finish(boolean loaded) {
    try {
      capture(loaded);
    } catch (Exception e) {
      Log.w("AppSession", "capture failed: " + e.getClass().getSimpleName());
    }
  }

  /** At onPause: flushes the cookies and stores the current session for other apps. */
  public void onBackground() {
    try {
      onUi(new CookieFetchTask(1));
      capture(false);
    } catch (Exception e) {
      Log.w("AppSession", "capture failed: " + e.getClass().getSimpleName());
    }
  }

  /** The signed-in session, or null; live first captures the WebView's cookies. */
  public String getSession(boolean live) {
    if (live) refresh(false);
    CookieSnapshot snapshot = loadSnapshot(activity);
    return snapshot != null && snapshot.isValidAt(System.currentTimeMillis()) ? snapshot.session : null;
  }

  /** Brings the stored snapshot up to date with the WebView's cookies; any thread, at most 3 s. */
  public void refresh(boolean loaded) {
    try {
      executor.submit(() -> capture(loaded)).get(3, TimeUnit.SECONDS);
    } catch (Exception e) {
      Log.w("AppSession", "refresh failed: " + e.getClass().getSimpleName());
    }
  }

  /** The stored snapshot (an expired one too), or null. */
  public static CookieSnapshot loadSnapshot(Context context) {
    String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("snapshot", null);
    if (saved == null) return null;
    try {
      String[] parts = saved.split(":");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      return parse(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    } catch (Exception e) {
      Log.w("AppSession", "snapshot unreadable: " + e.getClass().getSimpleName());
      return null;
    }
  }

  /** The record WebSessionProvider hands to same-signature apps. */
  public static String serialize(CookieSnapshot snapshot) {
    try {
      return new JSONObject().put("sequence", snapshot.sequence).put("session", snapshot.session)
        .put("cookie", snapshot.cookie).put("expiry", snapshot.expiry).put("expired", snapshot.expired)
        .put("cookies", new JSONObject(snapshot.cookies)).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A record as serialize writes it. */
  public static CookieSnapshot parse(String record) throws JSONException {
    JSONObject o = new JSONObject(record);
    LinkedHashMap<String, String> cookies = new LinkedHashMap<>();
    JSONObject map = o.optJSONObject("cookies");
    for (Iterator<String> names = map == null ? null : map.keys(); names != null && names.hasNext(); ) {
      String name = names.next();
      cookies.put(name, map.getString(name));
    }
    return new CookieSnapshot(o.getLong("sequence"), o.isNull("session") ? null : o.getString("session"),
      o.optString("cookie", null), o.getLong("expiry"), o.getBoolean("expired"), cookies);
  }

  /**
   * Stores the WebView's session when it is new (another session, a later expiry, or none
   * stored); when loaded and the WebView lost the stored session, stores a tombstone instead so
   * other apps sign out too.
   */
  private SessionStep capture(boolean loaded) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    long now = System.currentTimeMillis();
    CookieSnapshot stored = loadSnapshot(activity);
    CookieSnapshot live = live();
    long next = stored == null ? 1 : stored.sequence + 1;
    if (live.isValidAt(now)) {
      if (stored != null && stored.isValidAt(now) && live.session.equals(stored.session)
        && live.expiry <= stored.expiry) return SessionStep.NONE;
      store(activity, new CookieSnapshot(next, live.session, live.cookie, live.expiry, false,
        new LinkedHashMap<>(live.cookies)));
      return SessionStep.CAPTURE;
    }
    if (loaded && stored != null && stored.isValidAt(now)) {
      store(activity, new CookieSnapshot(next, stored.session, null, now, true, null));
      return SessionStep.SIGN_OUT;
    }
    return SessionStep.NONE;
  }

  /**
   * The WebView's SSO cookies as a snapshot: the session (sid) and expiry (exp) come from the
   * KEYCLOAK_IDENTITY token, since CookieManager does not give cookie expiries.
   */
  private CookieSnapshot live() throws InterruptedException, ExecutionException, TimeoutException, JSONException {
    String header = (String) onUi(new CookieFetchTask(0));
    LinkedHashMap<String, String> cookies = new LinkedHashMap<>();
    for (String part : header == null ? new String[0] : header.split(";")) {
      int eq = part.indexOf('=');
      if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
    }
    String session = null;
    long expiry = 0;
    String[] token = cookies.containsKey("KEYCLOAK_IDENTITY") ? cookies.get("KEYCLOAK_IDENTITY").split("\\.") : new String[0];
    if (token.length == 3) {
      JSONObject claims = new JSONObject(new String(
        Base64.decode(token[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
      session = claims.has("sid") ? claims.getString("sid") : claims.optString("session_state", null);
      expiry = claims.optLong("exp") * 1000;
    }
    return new CookieSnapshot(0, session, header, expiry, false, cookies);
  }

  /** The record with the highest sequence among the same-signature apps that answer ACTION. */
  private CookieSnapshot newestPeer() {
    PackageManager pm = activity.getPackageManager();
    CookieSnapshot newest = null;
    for (ResolveInfo resolved : pm.queryIntentContentProviders(new Intent(ACTION), 0)) {
      ProviderInfo provider = resolved.providerInfo;
      if (provider == null || provider.packageName.equals(activity.getPackageName())
        || pm.checkSignatures(activity.getPackageName(), provider.packageName) != PackageManager.SIGNATURE_MATCH) continue;
      try {
        Bundle answer = activity.getContentResolver().call(Uri.parse("content://" + provider.authority), "get", null, null);
        String record = answer == null ? null : answer.getString("record");
        CookieSnapshot snapshot = record == null ? null : parse(record);
        if (snapshot != null && (newest == null || snapshot.sequence > newest.sequence)) newest = snapshot;
      } catch (Exception e) {
        // An app that refuses or fails is left out.
        Log.w("AppSession", "no record from " + provider.packageName + ": " + e.getClass().getSimpleName());
      }
    }
    return newest;
  }

  /** Sets the snapshot's cookies for as long as it is valid, then reloads the app page. */
  private void inject(CookieSnapshot snapshot, long now) throws InterruptedException, ExecutionException, TimeoutException {
    onUi(new CookieRestoreTask(snapshot, (snapshot.expiry - now) / 1000));
    reload();
  }

  /** Removes every cookie (on the UI thread, which CookieManager needs). */
  private void wipe() throws InterruptedException, ExecutionException, TimeoutException {
    CompletableFuture<Boolean> done = new CompletableFuture<>();
    activity.runOnUiThread(new DeferredAction(8, done));
    done.get();
  }

  private void reload() {
    activity.runOnUiThread(new DeferredAction(6, activity));
  }

  /**
   * Runs a task on the UI thread and waits for it however long that thread is busy (creating the
   * activity holds it at launch): a step that gave up would take the WebView for signed out.
   */
  private Object onUi(Callable<?> task) throws InterruptedException, ExecutionException, TimeoutException {
    FutureTask<Object> future = new FutureTask<>((Callable<Object>) task);
    activity.runOnUiThread(future);
    return future.get();
  }

  private static void store(Context context, CookieSnapshot snapshot) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] sealed = cipher.doFinal(serialize(snapshot).getBytes(StandardCharsets.UTF_8));
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    prefs.edit().putString("snapshot", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
      + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
  }

  /** The snapshot key, made on first use; it needs no user authentication. */
  private static SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    Key key = store.getKey(ALIAS, null);
    if (key != null) return (SecretKey) key;
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return generator.generateKey();
  }
}
