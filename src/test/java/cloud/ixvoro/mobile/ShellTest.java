package cloud.ixvoro.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class ShellTest {

    static final String OPEN_URL = "cloud.ixvoro.mobile.OPEN_URL";

    @Test
    public void sharedFilesAreStagedAnnouncedAndTakenOnce() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        Uri ticket = Uri.parse("content://com.example.files/ticket.pdf");
        Uri empty = Uri.parse("content://com.example.files/empty.pdf");
        shadowOf(activity.getContentResolver()).registerInputStream(ticket, new ByteArrayInputStream("%PDF-1".getBytes(UTF_8)));
        shadowOf(activity.getContentResolver()).registerInputStream(empty, new ByteArrayInputStream(new byte[0]));
        ArrayList<Uri> streams = new ArrayList<>(List.of(ticket, empty,
                Uri.parse("content://com.ixvoro.messages.fileprovider/exports/own.pdf")));
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));

        // the page hears of them when it listens, then takes them
        assertTrue(AppHost.call(activity, "IxvoroWallet", "addListener", new JSONObject().put("eventName", "imports"))
                .getBoolean("success"));
        JSONObject taken = AppHost.call(activity, "IxvoroWallet", "takeImports", null).getJSONObject("data");
        JSONArray files = taken.getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals("ticket.pdf", files.getJSONObject(0).getString("name"));
        assertEquals("application/pdf", files.getJSONObject(0).getString("type"));
        assertEquals("%PDF-1", new String(Base64.getDecoder().decode(files.getJSONObject(0).getString("data")), UTF_8));
        assertEquals(1, taken.getInt("skipped"));
        taken = AppHost.call(activity, "IxvoroWallet", "takeImports", null).getJSONObject("data");
        assertEquals(0, taken.getJSONArray("files").length());
        assertEquals(0, taken.getInt("skipped"));

        // a page of another host may not take them
        activity.bridge.getWebView().loadUrl("https://pages.example/");
        JSONObject refused = AppHost.call(activity, "IxvoroWallet", "takeImports", null);
        assertFalse(refused.getBoolean("success"));
        assertEquals("FORBIDDEN", refused.getJSONObject("error").getString("code"));
    }

    @Test
    public void presentCodeLightsTheScreenUntilTheNextPage() throws Exception {
        MainActivity activity = AppHost.start().get();
        AppHost.call(activity, "IxvoroWallet", "presentCode", new JSONObject().put("on", true));
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(1f, window.screenBrightness, 0);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.bridge.getWebView().loadUrl("https://app.acme.example/wallet");
        AppHost.idle(0);
        window = activity.getWindow().getAttributes();
        assertEquals(-1f, window.screenBrightness, 0);
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void appLinksOpenNowOrAfterTheNextAppPage() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        WebView webView = controller.get().bridge.getWebView();
        controller.newIntent(new Intent().putExtra(OPEN_URL, "https://pages.example/phish"));
        assertEquals("https://app.acme.example/", webView.getUrl());
        controller.newIntent(new Intent().putExtra(OPEN_URL, " https://app.acme.example/chat/7 "));
        assertEquals("https://app.acme.example/chat/7", webView.getUrl());

        // while the sign-in page shows, the link waits for the app page after it
        webView.loadUrl("https://sso.company.example/realms/main/login");
        controller.newIntent(new Intent().putExtra(OPEN_URL, "https://app.acme.example/chat/8"));
        AppHost.idle(0);
        assertEquals("https://sso.company.example/realms/main/login", webView.getUrl());
        webView.loadUrl("https://app.acme.example/");
        AppHost.idle(0);
        assertEquals("https://app.acme.example/chat/8", webView.getUrl());
        assertNull(controller.get().pendingUrl);
    }

    @Test
    public void savingWithoutDataIsRefused() throws Exception {
        JSONObject answer = AppHost.call(AppHost.start().get(), "IxvoroFiles", "save", new JSONObject().put("name", "a.txt"));
        assertFalse(answer.getBoolean("success"));
    }

    @Test
    public void backGoesBackInThePageElseSendsTheAppBack() {
        MainActivity activity = AppHost.start().get();
        shadowOf(activity.bridge.getWebView()).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.bridge.getWebView()).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(activity.bridge.getWebView()).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
