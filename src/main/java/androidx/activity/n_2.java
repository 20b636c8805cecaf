package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.k0_2;
import androidx.fragment.app.v0_2;
import androidx.lifecycle.e0_2;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.phone.PhonePlugin;
import cloud.ixvoro.mobile.ring.RingActivity;
import cloud.ixvoro.mobile.ring.RingService;
import cloud.ixvoro.mobile.sms.SmsLinkService;
import cloud.ixvoro.mobile.sms.SmsPlugin;

import com.capacitorjs.plugins.keyboard.KeyboardPlugin;
import com.ixvoro.messages.R;

import common.AnswerParser;
import common.RepoHolder;
import common.RetryHandler;
import common.RingKeys;

import execution.TaskExecutor;

import fonts.FontEntry;

import graphics.TypefaceFactory;

import http.HttpResult;

import io.FileMapper;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;

import app.messages.JsonPayload;

import messaging.IntentTask;
import messaging.LinkConfig;
import messaging.PreferenceQueue;
import messaging.TaggedWrapper;

import metadata.MetadataReader;

import org.apache.cordova.SplashScreenPlugin;
import org.json.JSONObject;

import recreate.ActivityRecreator;
import recreate.RecreationCallbacks;

import relay.RelaySupport;
import relay.RingEvent;
import relay.RingNotifier;
import relay.WaitAnswer;

import scheduling.TaskScheduler;

import session.CallControlButton;
import app.session.ValueReceiver;

import tasks.PairTask;
import tasks.ResultCallback;

import tracing.TraceSupport;

import typeface.TypefaceSupport;

/**
 * Runs one of several unrelated deferred actions, chosen by kind; payload must have the type that
 * kind casts to, or run() throws ClassCastException. Unknown kinds do nothing.
 */
public final class n_2 implements Runnable {
    public final Object payload;
    public final int kind;

    public n_2(int i, Object object) {
        this.kind = i;
        this.payload = object;
    }

    /**
     * This form always builds the kind 3 task, which calls a(null) on the controller.
     */
    public n_2(androidx.fragment.app.m_2 controller, v0_2 operation) {
        this.kind = 3;
        this.payload = controller;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                o_2 drawSyncExecutor = (o_2) this.payload;
                // Runs the pending runnable at most once, then clears it so a later draw does not
                // repeat it.
                Runnable runnable = drawSyncExecutor.c;
                if (runnable != null) {
                    runnable.run();
                    drawSyncExecutor.c = null;
                }
                break;
            case 1:
                s_2.b((s_2) this.payload);
                break;
            case 2:
                androidx.emoji2.text.s_2 loader = (androidx.emoji2.text.s_2) this.payload;
                Object lock = loader.d;
                // If loader.h is already null under the lock, the fetch is skipped and loader.b()
                // is not called.
                synchronized (lock) {
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    FontEntry font = loader.c();
                    int status = font.resultCode;
                    if (status == 2) {
                        synchronized (lock) {
                        }
                    }
                    // Any nonzero status is turned into an exception, so it reaches the onFailed
                    // path below, like an I/O failure.
                    if (status != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                    }
                    RepoHolder repo;
                    try {
                        int traceLevel = TraceSupport.level;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.a;
                        FontEntry[] fonts = {font};
                        TypefaceSupport typefaceImpl = TypefaceFactory.impl;
                        Trace.beginSection(RelaySupport.sectionName("TypefaceCompat.createFromFontInfo"));
                        Typeface typeface;
                        try {
                            typeface = TypefaceFactory.impl.createTypeface(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer = FileMapper.map(loader.a, font.uri);
                        // A null buffer or typeface counts as failure too, so onLoaded never
                        // receives a partial result.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new RepoHolder(typeface, MetadataReader.read(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the same lock, because it may have been
                    // cleared while the font was loading.
                    synchronized (loader.d) {
                        TypefaceSupport loadCallback = loader.h;
                        if (loadCallback != null) {
                            loadCallback.onLoaded(repo);
                        }
                    }
                    loader.b();
                    return;
                } catch (Throwable th) {
                    synchronized (loader.d) {
                        TypefaceSupport failCallback = loader.h;
                        if (failCallback != null) {
                            failCallback.onFailed(th);
                        }
                    }
                    // loader.b() runs on both the success and the failure path, after the
                    // callback.
                    loader.b();
                    return;
                }
            case 3:
                androidx.fragment.app.m_2 controller = (androidx.fragment.app.m_2) this.payload;
                controller.a(null);
                break;
            case 4:
                Iterator it6 = ((k0_2) this.payload).n.iterator();
                if (it6.hasNext()) {
                    it6.next();
                    throw new ClassCastException();
                }
                break;
            case 5:
                e0_2 lifecycleOwner = (e0_2) this.payload;
                androidx.lifecycle.u_2 registry = lifecycleOwner.g;
                // ON_STOP is sent only when the flag set by the pause branch is true, which keeps
                // this path from stopping before it pauses.
                if (lifecycleOwner.c == 0) {
                    lifecycleOwner.d = true;
                    registry.d(androidx.lifecycle.m_2.ON_PAUSE);
                }
                if (lifecycleOwner.b == 0 && lifecycleOwner.d) {
                    registry.d(androidx.lifecycle.m_2.ON_STOP);
                    lifecycleOwner.e = true;
                    break;
                }
                break;
            case 6:
                MainActivity mainActivity = (MainActivity) this.payload;
                WebView webView = mainActivity.bridge.webView;
                String url = webView.getUrl();
                String host = url == null ? null : Uri.parse(url).getHost();
                // A null URL or host leaves the page alone. The leading dot means only subdomains
                // match, not the bare suffix.
                if (host != null && host.endsWith(".acme.example")) {
                    webView.loadUrl(mainActivity.getString(R.string.home_url));
                    break;
                }
                break;
            case 7:
                ((CallControlButton) this.payload).finish(true);
                break;
            case 8:
                CompletableFuture future = (CompletableFuture) this.payload;
                CookieManager.getInstance().removeAllCookies(new ValueReceiver(0, future));
                break;
            case 9:
                PreferenceQueue preferenceQueue = (PreferenceQueue) this.payload;
                // The whole queue is written while holding its lock, so entries cannot change
                // halfway through. commit() writes synchronously.
                synchronized (((ArrayDeque) preferenceQueue.queue)) {
                    SharedPreferences.Editor edit = ((SharedPreferences) preferenceQueue.preferences).edit();
                    String str = (String) preferenceQueue.key;
                    StringBuilder sb = new StringBuilder();
                    Iterator entries = ((ArrayDeque) preferenceQueue.queue).iterator();
                    while (entries.hasNext()) {
                        sb.append((String) entries.next());
                        // Each entry is followed by the separator, so the stored string ends with
                        // one. ["a","b"] with "," gives "a,b,", and an empty queue gives "".
                        sb.append((String) preferenceQueue.separator);
                    }
                    edit.putString(str, sb.toString()).commit();
                }
                break;
            case 10:
                IntentTask intentTask = (IntentTask) this.payload;
                Log.w("FirebaseMessaging",
                        "Service took too long to process intent: " + intentTask.intent.getAction() + " finishing.");
                // Completes with null even though the intent was not fully processed, so anything
                // waiting on it is released.
                intentTask.completion.complete(null);
                break;
            case 11:
                PhonePlugin.runDeferred((PhonePlugin) this.payload);
                break;
            case 12:
                String eventKey = ((RingEvent) this.payload).key();
                RingActivity ringActivity = (RingActivity) RingActivity.current.get();
                // Closes the ring screen only if it is still open and shows the same call that
                // this event refers to.
                if (ringActivity != null && !ringActivity.isFinishing()
                        && eventKey.equals(RingKeys.keyOf(ringActivity.source, ringActivity.callId))) {
                    ringActivity.finish();
                    break;
                }
                break;
            case 13:
                // long-polls the relay for rings while the service keeps running
                RingService ringService = (RingService) this.payload;
                Long since = null;
                long lastAttempt = 0;
                long backoff = 0;
                while (ringService.running) {
                    // Without an endpoint the loop ends, and the service stops itself below.
                    RetryHandler endpoint = RelaySupport.loadEndpoint(ringService);
                    if (endpoint == null) {
                        break;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // Keeps requests at least one second apart. A false result from pause() means
                    // the loop should end.
                    if (currentTimeMillis - lastAttempt < 1000 && !ringService.pause(1000L)) {
                        break;
                    }
                    HttpResult result = RelaySupport.request(endpoint, "GET",
                            "wait" + (since == null ? "" : "?since=" + since), null, 150000, true);
                    // The request can block for a long time, so the service may have been stopped
                    // while it was running.
                    if (!ringService.running) {
                        break;
                    }
                    int code = result.code;
                    // A refused key is not retried. The status is reported as expired, and the
                    // service stops.
                    if (code == 401 || code == 403) {
                        Log.w("AcmeRing", "ring key refused: HTTP " + result.code);
                        RelaySupport.reportStatus(ringService, false, "expired");
                        break;
                    }
                    if (code == 200) {
                        try {
                            WaitAnswer answer = AnswerParser.parse(result.body);
                            // The cursor is kept for the next wait, and a good answer resets the
                            // backoff.
                            since = answer.cursor;
                            backoff = 0;
                            RelaySupport.reportStatus(ringService, true, null);
                            if (!answer.rings.isEmpty()) {
                                PowerManager powerManager = ringService.getSystemService(PowerManager.class);
                                PowerManager.WakeLock wakeLock = powerManager == null ? null
                                        : powerManager.newWakeLock(1, "acme:ring");
                                if (wakeLock != null) {
                                    wakeLock.acquire(10000L);
                                }
                                try {
                                    RingNotifier.notifyRings(ringService, answer.rings);
                                } finally {
                                    // The timeout may already have released the lock, so it is
                                    // released only while still held.
                                    if (wakeLock != null && wakeLock.isHeld()) {
                                        wakeLock.release();
                                    }
                                }
                            }
                            lastAttempt = currentTimeMillis;
                            // Success skips the backoff. lastAttempt still enforces the one-second
                            // spacing before the next wait.
                            continue;
                        } catch (Exception error) {
                            // An answer that cannot be parsed is treated like a network failure.
                            Log.w("AcmeRing", "bad answer from the relay: " + error);
                        }
                    } else {
                        StringBuilder sb2 = new StringBuilder("ring wait failed: ");
                        // A negative code carries its error text in the body instead of an HTTP
                        // status.
                        sb2.append(result.code < 0 ? result.body : "HTTP " + result.code);
                        Log.w("AcmeRing", sb2.toString());
                    }
                    RelaySupport.reportStatus(ringService, false, "network");
                    // The delay doubles after each failure and is capped: 2s, 4s, 8s, 16s, 32s,
                    // 60s, 60s, and so on.
                    backoff = backoff <= 0 ? 2000L : Math.min(backoff * 2, 60000L);
                    if (!ringService.pause(backoff)) {
                        break;
                    }
                    // After a failure the next wait starts without a cursor.
                    since = null;
                    lastAttempt = currentTimeMillis;
                }
                // Reaching here while still running means the loop gave up on its own, so the
                // service stops itself.
                if (ringService.running) {
                    ringService.stopSelf();
                    break;
                }
                break;
            case 14:
                LinkConfig linkConfig = (LinkConfig) this.payload;
                int zero = SmsLinkService.zero;
                JSONObject jsonPayload = new JsonPayload();
                String device = (String) linkConfig.deviceId;
                try {
                    jsonPayload.put("device", device);
                } catch (Exception ignored) {
                }
                SmsLinkService.sendRequest("POST", "phone/bye", linkConfig, jsonPayload.toString());
                break;
            case 15:
                SmsPlugin.runDeferred((SmsPlugin) this.payload);
                break;
            case 16:
                RepoHolder holder = (RepoHolder) this.payload;
                TaskExecutor executor = (TaskExecutor) holder.executor;
                TaggedWrapper task = new TaggedWrapper(10, holder);
                ((TaskScheduler) executor).schedule(task);
                break;
            case 17:
                View view = (View) this.payload;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                break;
            case 18:
                ((SplashScreenPlugin) this.payload).g = false;
                break;
            case 19:
                KeyboardPlugin.d((KeyboardPlugin) this.payload);
                break;
            case 20:
                ResultCallback callback = (ResultCallback) this.payload;
                // A null callback is skipped.
                if (callback != null) {
                    callback.onResult(null);
                    break;
                }
                break;
            case 21:
                // recreates the activity; before API 28 through the relaunch hooks when they are available
                Activity activity = (Activity) this.payload;
                // A finishing activity is not recreated.
                if (!activity.isFinishing()) {
                    Handler handler = ActivityRecreator.mainHandler;
                    Method method = ActivityRecreator.relaunchMethod;
                    if (Build.VERSION.SDK_INT >= 28) {
                        activity.recreate();
                        break;
                    } else if ((Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) && method == null) {
                        activity.recreate();
                        break;
                    } else if (ActivityRecreator.stopMethod != null || ActivityRecreator.legacyStopMethod != null) {
                        try {
                            // Any reflection failure below falls back to plain recreate().
                            Object token = ActivityRecreator.tokenField.get(activity);
                            if (token != null) {
                                Object target = ActivityRecreator.targetField.get(activity);
                                if (target != null) {
                                    Application application = activity.getApplication();
                                    RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    // Callbacks are registered before the relaunch. Both tasks are
                                    // posted, so they run on the main handler only after this call
                                    // returns.
                                    handler.post(new PairTask(21, callbacks, token));
                                    try {
                                        if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
                                            Boolean bool = Boolean.FALSE;
                                            // method cannot be null here, because API 26 and 27
                                            // with a null method returned earlier.
                                            method.invoke(target, token, null, null, 0, bool, null, null, bool, bool);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        // Posted in finally, so the second task is queued even if
                                        // invoke throws.
                                        handler.post(new PairTask(22, application, callbacks));
                                    }
                                } else {
                                    activity.recreate();
                                }
                            } else {
                                activity.recreate();
                            }
                        } catch (Throwable failure) {
                            activity.recreate();
                        }
                    } else {
                        activity.recreate();
                    }
                }
                break;
            default:
                break;
        }
    }
}
