package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import host.DownloadsProvider;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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

        JSONObject answer = AppHost.call(activity, "IxvoroFiles", "save",
                new JSONObject().put("name", "a.txt").put("data", "aGVsbG8="));

        assertEquals("downloads", answer.getJSONObject("data").getString("saved"));
        assertEquals("hello", Files.readString(new File(DownloadsProvider.folder(), "a.txt").toPath()));
    }
}
