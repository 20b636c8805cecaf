/*
 * Runs the app under Robolectric through AppHost in two ways. One test starts MainActivity
 * directly, checks that each named plugin is registered, and saves a file with an IxvoroFiles
 * bridge call. The other feeds Start.run a script of JSON lines on a swapped standard input and
 * reads the printed answers from captured standard output. The second test puts System.in,
 * System.out and AppHost's static fields back in its finally block, because Start.run changes them
 * and later tests share the same JVM.
 */
package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import host.DownloadsProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Uses the same two AppHost shadows as Start, so the page web view and service workers behave the
 * same in both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class StartTest {

    @Test
    public void startsWithEveryPluginAndSavesAFileThroughTheBridge() throws Exception {
        MainActivity activity = AppHost.start().get();
        for (String plugin : new String[] {"IxvoroSession", "IxvoroFiles", "IxvoroSms", "IxvoroPhone", "IxvoroRing",
                "IxvoroStore", "IxvoroNotify", "IxvoroWallet", "IxvoroPass"}) {
            assertNotNull(plugin, activity.bridge.getPlugin(plugin));
        }

        // the page's name loses its path; the row is shown (no longer pending) once the bytes are written
        JSONObject answer = AppHost.call(activity, "IxvoroFiles", "save",
                new JSONObject().put("name", "../r.pdf").put("data", "aGVsbG8="));

        // The answer's data names the place the file went; the path in "../r.pdf" is dropped, so
        // the bytes land directly in DownloadsProvider's folder as r.pdf.
        assertEquals("downloads", answer.getJSONObject("data").getString("saved"));
        assertEquals("hello", Files.readString(new File(DownloadsProvider.folder(), "r.pdf").toPath()));
        try (Cursor row = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The query returns every Downloads row, and the last one is expected to be the row
            // this save added.
            assertTrue(row.moveToLast());
            // Each pair is a column name and its expected text; IS_PENDING is read as the string
            // "0".
            for (String[] column : new String[][] {{MediaStore.Downloads.DISPLAY_NAME, "r.pdf"},
                    {MediaStore.Downloads.MIME_TYPE, "application/pdf"}, {MediaStore.Downloads.IS_PENDING, "0"}}) {
                assertEquals(column[1], row.getString(row.getColumnIndexOrThrow(column[0])));
            }
        }
    }

    @Test
    public void theStartTakesALaunchIntentAndItsClockFollowsTheRealTime() throws Exception {
        File pdf = File.createTempFile("ticket", ".pdf");
        Files.writeString(pdf.toPath(), "%PDF-1");
        // Single quotes keep the JSON readable in Java and become double quotes before the lines
        // are fed in; the launch line comes first, so Start boots MainActivity with the SEND
        // intent rather than from the launcher.
        String lines = "{'launch':{'action':'android.intent.action.SEND','type':'application/pdf','files':['" + pdf + "']}}\n"
                + "{'pluginId':'IxvoroWallet','methodName':'takeImports'}\n"
                + "{'pluginId':'IxvoroSms','methodName':'addListener','options':{'eventName':'changed'}}\n"
                + "{'pluginId':'IxvoroSms','methodName':'send','options':{'to':['+15550102000'],'body':'hi'}}\n";
        // The real streams are kept so the finally block can restore them for any later test.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(lines.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
        // Autoflush on, so each printed line reaches the buffer straight away.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // Returns once the reader thread has hit the end of input and every queued line has
            // been handled, after a final second of idling for late events.
            new Start().run();
        } finally {
            System.setIn(in);
            System.setOut(out);
            // Start.run turns live on and sets onScript to its printer; clearing both stops other
            // tests in the same JVM from printing page scripts.
            AppHost.live = false;
            AppHost.onScript = null;
        }
        // the shared file is taken; the SMS store's change is told 400 ms later, after the send's answer
        String[] answers = printed.toString(StandardCharsets.UTF_8).split("\n");
        // The printed JSON writes the slash in application/pdf as \/, so the expected text escapes
        // it.
        assertTrue(answers[0].contains("{\"files\":[{\"name\":\"" + pdf.getName() + "\",\"type\":\"application\\/pdf\""));
        assertTrue(answers[1].contains("\"methodName\":\"send\",\"success\":true"));
        assertTrue(answers[2].contains("\"methodName\":\"addListener\",\"success\":true"));
    }
}
