/*
 * Robolectric tests of the IxvoroSms link. setLink checks a homeserver session and needs both
 * READ_SMS and the default-SMS role. Once both are in place it runs SmsLinkService, which connects
 * to the Homeserver test server and sends it hello and bye lines naming the user and the device.
 * Before each test the link is marked disconnected, the server's heard list is cleared and
 * messages are made unreadable. Status is read through linkStatus, and until polls it in 20 ms
 * idle steps for up to 15 s.
 */
package cloud.ixvoro.mobile.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.os.Looper;

import app.messages.SmsHelpers;

import cloud.ixvoro.mobile.AppHost;
import cloud.ixvoro.mobile.MainActivity;

import host.Carrier;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.Homeserver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class SmsLinkTest {

    // The accepted homeserver: https on Homeserver.PORT; the rejected sessions below differ from
    // it in scheme or host.
    private static final String HS = "https://hs.relay.example:" + Homeserver.PORT;
    private static final String USER = "@me:relay.example";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName service = new ComponentName(app, SmsLinkService.class);
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Homeserver.heard.clear();
        // a new process: no link is up yet
        SmsLinkService.connected = false;
        activity = AppHost.start().get();
        // messages are not readable until a test says so
        shadowOf(app.getSystemService(RoleManager.class)).removeHeldRole(RoleManager.ROLE_SMS);
        // Done after start, so each test decides for itself when messages become readable.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
    }

    @Test
    public void setLinkRejectsABadSessionAndUnreadableMessages() throws Exception {
        // In order: plain http, another host, a host that only ends in relay.example, an empty
        // user and an empty token. Each must give BAD_REQUEST, and the session is printed if one
        // does not.
        for (JSONObject bad : new JSONObject[] {
                session("http://hs.relay.example:18084", USER, "hs-token"),
                session("https://hs.other.example", USER, "hs-token"),
                session("https://evilrelay.example", USER, "hs-token"),
                session(HS, "", "hs-token"),
                session(HS, USER, "")}) {
            assertEquals(bad.toString(), "BAD_REQUEST", call("setLink", bad).getJSONObject("error").getString("code"));
        }
        // a good session while messages cannot be read: the permission alone, then the role alone
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // READ_SMS without the role is refused with PERMISSION.
        assertEquals("PERMISSION", call("setLink", session(HS, USER, "hs-token")).getJSONObject("error").getString("code"));
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        smsRole();
        // The role without READ_SMS is refused as well.
        assertEquals("PERMISSION", call("setLink", session(HS, USER, "hs-token")).getJSONObject("error").getString("code"));

        // Even after 300 ms no service has started and the link stays disabled.
        AppHost.idle(300);
        assertFalse(AppHost.services.containsKey(service));
        assertFalse(status().getBoolean("enabled"));
    }

    @Test
    public void setLinkEnablesAndConnectsAndSaysHelloOnEachChangeOfTheStore() throws Exception {
        readable();
        // A trailing slash on the homeserver URL is accepted.
        JSONObject set = call("setLink", session(HS + "/", USER, "hs-token")).getJSONObject("data");
        assertTrue(set.getBoolean("enabled"));
        // The hello line names the user and the device id kept in the link preferences.
        String hello = "hello " + USER + " " + SmsHelpers.linkPrefs(app).getString("device", null);

        until(() -> status().getBoolean("connected"));
        assertTrue(status().getBoolean("enabled"));
        assertTrue(status().isNull("error"));
        // Connecting sends exactly one hello.
        assertEquals(1, Homeserver.heard.stream().filter(hello::equals).count());
        SmsLinkService running = (SmsLinkService) AppHost.services.get(service).get();
        // The running service shows its foreground notification on channel sms_link.
        assertEquals("sms_link", shadowOf(running).getLastForegroundNotification().getChannelId());

        // a text comes in and changes the store: one more hello after the 800 ms quiet time
        Carrier.deliver(app, "+15550102000", "hi", 1);
        AppHost.idle(0);
        // Waiting on an empty task on SmsStatusReceiver.executor, then idling one second of main
        // looper, covers the 800 ms quiet time before the next hello.
        SmsStatusReceiver.executor.submit(() -> { }).get();
        AppHost.idle(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until(() -> Homeserver.heard.stream().filter(hello::equals).count() >= 2);
    }

    @Test
    public void aRefusedTokenShowsItsErrorUntilANewTokenConnects() throws Exception {
        readable();
        // The server refuses this token with a 401, which shows in error while enabled stays true.
        call("setLink", session(HS, USER, "stolen-token"));
        until(() -> !status().isNull("error"));
        JSONObject status = status();
        assertTrue(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("connected"));
        assertTrue(status.getString("error"), status.getString("error").contains("401"));
        AppHost.idle(0);
        // On a refused token the service ends and the device id never reaches the server.
        assertFalse("the service ends on a refused token", AppHost.services.containsKey(service));
        String device = SmsHelpers.linkPrefs(app).getString("device", null);
        assertTrue(Homeserver.heard.stream().noneMatch(heard -> heard.endsWith(device)));

        // the right token clears the error and connects
        call("setLink", session(HS, USER, "hs-token"));
        until(() -> status().getBoolean("connected"));
        assertTrue(status().isNull("error"));
    }

    @Test
    public void setLinkDisabledSaysByeAndTurnsTheLinkOffKeepingTheDevice() throws Exception {
        readable();
        call("setLink", session(HS, USER, "hs-token"));
        until(() -> status().getBoolean("connected"));
        String device = SmsHelpers.linkPrefs(app).getString("device", null);
        assertTrue(Homeserver.linked.contains(device));

        // Turning the link off needs only enabled:false.
        JSONObject off = call("setLink", new JSONObject().put("enabled", false)).getJSONObject("data");
        assertFalse(off.getBoolean("enabled"));
        assertFalse(off.getBoolean("connected"));
        // Switching off sends bye and unlinks the device on the server, but the device id stays in
        // the link preferences for the next link.
        until(() -> Homeserver.heard.contains("bye " + USER + " " + device));
        assertFalse(Homeserver.linked.contains(device));
        assertFalse(AppHost.services.containsKey(service));
        assertEquals(device, SmsHelpers.linkPrefs(app).getString("device", null));
    }

    private static JSONObject session(String homeserver, String user, String token) throws Exception {
        return new JSONObject().put("enabled", true).put("homeserver", homeserver).put("userId", user)
                .put("accessToken", token);
    }

    // Messages are readable as the code checks it: READ_SMS granted and the default-SMS role held.
    private void readable() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        smsRole();
    }

    private void smsRole() {
        RoleManager roles = app.getSystemService(RoleManager.class);
        // The role is made available as well as held.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return AppHost.call(activity, "IxvoroSms", method, options);
    }

    private JSONObject status() throws Exception {
        // linkStatus takes no options, so null is passed as they are.
        return call("linkStatus", null).getJSONObject("data");
    }

    private static void until(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            AppHost.idle(20);
        }
    }
}
