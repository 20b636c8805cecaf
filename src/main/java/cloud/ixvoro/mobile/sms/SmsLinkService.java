package cloud.ixvoro.mobile.sms;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Telephony;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import app.messages.SmsHelpers;

import cloud.ixvoro.mobile.phone.ContentChangeObserver;

import com.ixvoro.messages.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import messaging.LinkConfig;

import org.json.JSONObject;

/** Keeps the link to the homeserver set by IxvoroSms.setLink: watches the SMS store and tells
 *  the homeserver about this device. */
public class SmsLinkService extends Service {

    // Whether the homeserver took the last hello; read by SmsHelpers.linkStatus.
    public static volatile boolean connected;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ContentChangeObserver observer;
    // Posted on mainHandler, 800 ms after the last change of the store (ContentChangeObserver
    // kind 1).
    public final Runnable linkLoop = () -> {
        SharedPreferences prefs = SmsHelpers.linkPrefs(this);
        if (!prefs.getBoolean("enabled", false)) {
            stopSelf();
            return;
        }
        LinkConfig config = new LinkConfig(prefs.getString("homeserver", ""), prefs.getString("user", ""),
                prefs.getString("token", ""), prefs.getString("device", ""));
        // The request blocks, so it leaves the main thread.
        new Thread(() -> hello(config), "sms-link").start();
    };

    // Announces this device for the stored user. A refused token is stored as the link's error and
    // ends the service until the page links again.
    private void hello(LinkConfig config) {
        JSONObject body = new JSONObject();
        try {
            body.put("user", config.user).put("device", config.deviceId);
        } catch (Exception ignored) {
        }
        int status = sendRequest("POST", "phone/hello", config, body.toString());
        connected = status / 100 == 2;
        if (connected) {
            SmsHelpers.linkPrefs(this).edit().remove("error").apply();
        } else if (status == 401 || status == 403) {
            SmsHelpers.linkPrefs(this).edit()
                    .putString("error", "The homeserver refused the token (HTTP " + status + ")").apply();
            mainHandler.post(this::stopSelf);
        }
    }

    /** Sends one request to the session's homeserver and gives the HTTP status. Blocking: call it
     *  off the main thread. */
    public static int sendRequest(String method, String path, LinkConfig config, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(config.homeserver + "/" + path).openConnection();
            try {
                connection.setRequestMethod(method);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                connection.setRequestProperty("Authorization", "Bearer " + config.token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // No answer: 0 is no HTTP status.
            return 0;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SmsHelpers.createNotificationChannels(this);
        Notification notification = new NotificationCompat.Builder(this, "sms_link")
                .setSmallIcon(R.drawable.ic_sms_notification)
                .setContentTitle(getString(R.string.sms_channel_link))
                .setOngoing(true)
                .build();
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if (observer == null) {
            observer = new ContentChangeObserver(this, mainHandler, 1);
            getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer);
        }
        // Each start (a new session included) says hello at once.
        mainHandler.removeCallbacks(linkLoop);
        mainHandler.post(linkLoop);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(linkLoop);
        if (observer != null) getContentResolver().unregisterContentObserver(observer);
        connected = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
