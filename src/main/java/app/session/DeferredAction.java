/*
 * Runs one of several small deferred tasks, chosen by an integer kind and applied to a payload
 * whose type depends on that kind. Each run casts the payload to the type its kind expects and
 * does a single action: draining a pending draw callback, redirecting or clearing web state,
 * finishing a ring screen or session, notifying plugins, posting a farewell request, showing the
 * keyboard or recreating an activity. Kind 13 differs: it runs a blocking long-poll loop against
 * the relay that lasts until its service stops running, so it holds its calling thread for that
 * whole time.
 */
package app.session;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.NextDrawExecutor;
import androidx.core.app.ActivityCompat;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.phone.PhonePlugin;
import cloud.ixvoro.mobile.ring.RingActivity;
import cloud.ixvoro.mobile.ring.RingService;
import cloud.ixvoro.mobile.sms.SmsLinkService;
import cloud.ixvoro.mobile.sms.SmsPlugin;

import com.ixvoro.messages.R;

import common.AnswerParser;
import common.RelayEndpoint;
import common.RingKeys;

import model.HttpResponse;

import java.util.concurrent.CompletableFuture;

import messaging.LinkConfig;

import org.json.JSONObject;

import relay.RelaySupport;
import relay.RingEvent;
import relay.RingNotifier;
import relay.WaitAnswer;

public final class DeferredAction implements Runnable {
    /**
     * Kind and payload must match, because each case casts the payload to one fixed type, so a
     * mismatched pair throws ClassCastException when run.
     */
    public final Object payload;
    public final int kind;

    public DeferredAction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The pending runnable is cleared only after it returns, so a runnable that throws
                // stays pending.
                NextDrawExecutor drawExecutor = (NextDrawExecutor) this.payload;
                Runnable runnable = drawExecutor.currentRunnable;
                if (runnable != null) {
                    runnable.run();
                    drawExecutor.currentRunnable = null;
                }
                break;
            case 6:
                MainActivity mainActivity = (MainActivity) this.payload;
                WebView webView = mainActivity.bridge.getWebView();
                String url = webView.getUrl();
                // A null URL or a URL without a host skips the redirect, so only pages on hosts
                // ending in the given suffix are sent back to the home URL.
                String host = url == null ? null : Uri.parse(url).getHost();
                if (host != null && host.endsWith(".acme.example")) {
                    webView.loadUrl(mainActivity.getString(R.string.home_url));
                    break;
                }
                break;
            case 7:
                ((SessionManager) this.payload).finish(true);
                break;
            case 8:
                CompletableFuture future = (CompletableFuture) this.payload;
                // Cookie removal reports its result through a callback, and the future is handed
                // to that callback object rather than completed here.
                CookieManager.getInstance().removeAllCookies(new ValueReceiver(0, future));
                break;
            case 11:
                ((PhonePlugin) this.payload).changed.run();
                break;
            case 12:
                String eventKey = ((RingEvent) this.payload).key();
                RingActivity ringActivity = RingActivity.current.get();
                // The ring screen closes only while it is still open and its source and call id
                // map to the event's key, so an event for a different call leaves the current
                // screen alone.
                if (ringActivity != null && !ringActivity.isFinishing()
                        && eventKey.equals(RingKeys.keyOf(ringActivity.source, ringActivity.callId))) {
                    ringActivity.finish();
                    break;
                }
                break;
            case 13:
                // long-polls the relay for rings while the service keeps running
                RingService ringService = (RingService) this.payload;
                // since holds the cursor from the last good answer and becomes the since query,
                // and null sends a bare wait; lastAttempt starts at 0, so the first pass never
                // pauses before requesting.
                Long since = null;
                long lastAttempt = 0;
                long backoff = 0;
                while (ringService.running) {
                    RelayEndpoint endpoint = RelaySupport.loadEndpoint(ringService);
                    if (endpoint == null) {
                        break;
                    }
                    long now = System.currentTimeMillis();
                    // Requests less than a second apart are spaced by a pause of 1000, and if
                    // pause returns false the loop ends without requesting.
                    if (now - lastAttempt < 1000 && !ringService.pause(1000L)) {
                        break;
                    }
                    HttpResponse result = RelaySupport.request(endpoint, "GET",
                            "wait" + (since == null ? "" : "?since=" + since), null, 150000, true);
                    // A stop during the long request discards its result.
                    if (!ringService.running) {
                        break;
                    }
                    int code = result.status;
                    // Refused credentials end polling for good and report "expired" instead of
                    // retrying.
                    if (code == 401 || code == 403) {
                        Log.w("AcmeRing", "ring key refused: HTTP " + result.status);
                        RelaySupport.reportStatus(ringService, false, "expired");
                        break;
                    }
                    if (code == 200) {
                        try {
                            // A parse failure falls through to the network-failure path below,
                            // with the same status report and backoff.
                            WaitAnswer answer = AnswerParser.parse(result.body);
                            since = answer.cursor;
                            backoff = 0;
                            RelaySupport.reportStatus(ringService, true, null);
                            if (!answer.rings.isEmpty()) {
                                // Only a non-empty batch takes a partial wake lock, acquired with
                                // a 10000 timeout and released in finally whether notification
                                // returns or throws.
                                PowerManager powerManager = ringService.getSystemService(PowerManager.class);
                                PowerManager.WakeLock wakeLock = powerManager == null ? null
                                        : powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acme:ring");
                                if (wakeLock != null) {
                                    wakeLock.acquire(10000L);
                                }
                                try {
                                    RingNotifier.notifyRings(ringService, answer.rings);
                                } finally {
                                    if (wakeLock != null && wakeLock.isHeld()) {
                                        wakeLock.release();
                                    }
                                }
                            }
                            lastAttempt = now;
                            continue;
                        } catch (Exception error) {
                            Log.w("AcmeRing", "bad answer from the relay: " + error);
                        }
                    } else {
                        StringBuilder message = new StringBuilder("ring wait failed: ");
                        // A negative status carries its error text in the body, which is logged in
                        // place of an HTTP code.
                        message.append(result.status < 0 ? result.body : "HTTP " + result.status);
                        Log.w("AcmeRing", message.toString());
                    }
                    RelaySupport.reportStatus(ringService, false, "network");
                    // Backoff doubles from 2000 up to a cap: 2000, 4000, 8000, 16000, 32000, then
                    // min(64000, 60000) = 60000, and it stays there until a 200 resets it to 0.
                    backoff = backoff <= 0 ? 2000L : Math.min(backoff * 2, 60000L);
                    if (!ringService.pause(backoff)) {
                        break;
                    }
                    // After a failure the cursor is dropped, so the next request is a bare wait.
                    since = null;
                    lastAttempt = now;
                }
                // The loop ends with running still set when no endpoint was found, the key was
                // refused or a pause returned false, and the service then stops itself; if running
                // was cleared elsewhere, no stop call is made here.
                if (ringService.running) {
                    ringService.stopSelf();
                    break;
                }
                break;
            case 14:
                LinkConfig linkConfig = (LinkConfig) this.payload;
                JSONObject body = new JSONObject();
                try {
                    // If put throws, the exception is swallowed and an empty object is still
                    // posted.
                    body.put("device", linkConfig.deviceId);
                } catch (Exception ignored) {
                }
                SmsLinkService.sendRequest("POST", "phone/bye", linkConfig, body.toString());
                break;
            case 15:
                SmsPlugin.changedTask((SmsPlugin) this.payload).run();
                break;
            case 17:
                View view = (View) this.payload;
                ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
                break;
            case 21:
                // recreates the activity
                ActivityCompat.recreate((Activity) this.payload);
                break;
            // Kinds with no case, such as 1 through 5, do nothing.
            default:
                break;
        }
    }
}
