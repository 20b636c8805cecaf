/*
 * Covers MainActivity's shell behaviour around the WebView: shared PDFs staged for the wallet, the
 * presentCode screen state, OPEN_URL links, a refused save, back handling and the notice shown
 * when no WebView can be built. Tests launch the activity through AppHost and Robolectric
 * controllers, wait for WalletInbox.executor by running an empty task on it, and read the results
 * through plugin calls.
 */
package cloud.ixvoro.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.webkit.WebView;

import app.wallet.WalletInbox;

import com.ixvoro.messages.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class ShellTest {

    // The intent extra holding a link to open in the WebView.
    static final String OPEN_URL = "cloud.ixvoro.mobile.OPEN_URL";

    @Test
    public void sharedFilesAreStagedAnnouncedAndTakenOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ticket is served by a supplier, giving a new stream each time it is opened;
        // empty.pdf has zero bytes.
        Uri ticket = Uri.parse("content://com.example.files/ticket.pdf");
        Uri empty = Uri.parse("content://com.example.files/empty.pdf");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(ticket, () -> new ByteArrayInputStream("%PDF-1".getBytes(UTF_8)));
        shadowOf(app.getContentResolver()).registerInputStream(empty, new ByteArrayInputStream(new byte[0]));
        // a file of 72 MiB and one byte: over what the wallet takes
        Uri big = Uri.parse("content://com.example.files/big.pdf");
        // Produces 72 MiB plus one zero bytes without holding them: read() counts down one at a
        // time, and the bulk read returns min(length, left), then -1 once left is 0. With left = 5
        // and length 8192 it returns 5, then -1.
        shadowOf(app.getContentResolver()).registerInputStream(big, new InputStream() {
            long left = 72L * 1024 * 1024 + 1;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read(byte[] into, int at, int length) {
                int n = (int) Math.min(length, left);
                left -= n;
                return n > 0 ? n : -1;
            }
        });
        // Android starts the app for a share of a PDF through the wallet's alias; it is staged once
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, ticket)
                .setPackage(app.getPackageName());
        // Resolves which manifest activity, the wallet's alias, takes a PDF share, and the launch
        // is targeted at that alias.
        ActivityInfo alias = app.getPackageManager().resolveActivity(share, 0).activityInfo;
        ActivityController<MainActivity> controller = AppHost.start(share.setClassName(app, alias.name));
        MainActivity activity = controller.get();
        // A second share of three streams, none of which should be imported.
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(List.of(empty, big, Uri.parse("content://com.ixvoro.messages.fileprovider/exports/own.pdf")))));
        // get() blocks until an empty task on the wallet executor has run, after the staging
        // queued before it.
        CompletableFuture.runAsync(() -> { }, WalletInbox.executor).get();

        // the page hears of them when it listens, then takes them
        assertTrue(AppHost.call(activity, "IxvoroWallet", "addListener", new JSONObject().put("eventName", "imports"))
                .getBoolean("success"));
        // Only the ticket is imported, with its name, type and bytes in Base64, and 2 entries are
        // counted as skipped.
        assertEquals("{\"files\":[{\"name\":\"ticket.pdf\",\"type\":\"application\\/pdf\",\"data\":\"JVBERi0x\"}],\"skipped\":2}",
                AppHost.call(activity, "IxvoroWallet", "takeImports", null).getJSONObject("data").toString());

        // the same share reopened from the recent apps is not staged again
        activity = Robolectric.buildActivity(MainActivity.class, share.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup().get();
        AppHost.idle(0);
        CompletableFuture.runAsync(() -> { }, WalletInbox.executor).get();
        assertEquals("{\"files\":[],\"skipped\":0}",
                AppHost.call(activity, "IxvoroWallet", "takeImports", null).getJSONObject("data").toString());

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
        // presentCode on sets full brightness (1) and keeps the screen on.
        assertEquals(1f, window.screenBrightness, 0);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.bridge.getWebView().loadUrl("https://app.acme.example/wallet");
        AppHost.idle(0);
        window = activity.getWindow().getAttributes();
        // The next page load restores the default brightness (-1) and clears the keep-on flag.
        assertEquals(-1f, window.screenBrightness, 0);
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void appLinksOpenNowOrAfterTheNextAppPage() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        WebView webView = controller.get().bridge.getWebView();
        // A link to another host is ignored and the WebView stays on the app's home.
        controller.newIntent(new Intent().putExtra(OPEN_URL, "https://pages.example/phish"));
        assertEquals("https://app.acme.example/", webView.getUrl());
        // Surrounding spaces are trimmed, and an app link opens straight away.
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
        // A save with a name but no data is refused with this message.
        assertEquals("no file or file too large", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void backGoesBackInThePageElseSendsTheAppBack() {
        MainActivity activity = AppHost.start().get();
        // With history, back goes back once in the WebView and leaves the task in front.
        shadowOf(activity.bridge.getWebView()).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.bridge.getWebView()).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Without history, back moves the task to the background but does not finish the activity.
        shadowOf(activity.bridge.getWebView()).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    /** A device whose WebView cannot be made, as when no WebView package is installed. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context, AttributeSet attrs) {
            // Every WebView construction throws, as when the WebView package is absent.
            throw new AndroidRuntimeException("No WebView");
        }
    }

    @Test
    @Config(shadows = MissingWebView.class)
    public void withoutAWebViewTheAppShowsItsNotice() {
        MainActivity activity = AppHost.start().get();
        // The bridge is left null, and the layout's text notice is shown instead.
        assertNull(activity.bridge);
        assertNotNull(activity.findViewById(R.id.textView));
    }
}
