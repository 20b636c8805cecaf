package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import com.ixvoro.messages.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void resourcesOfAppAndLibrariesLoad() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.ixvoro.messages", app.getPackageName());
        assertEquals("Ixvoro", app.getString(R.string.app_name));
        app.setTheme(R.style.AppTheme_NoActionBar);
        assertNotNull(LayoutInflater.from(app).inflate(R.layout.capacitor_bridge_layout_main, null).findViewById(R.id.webview));
    }
}
