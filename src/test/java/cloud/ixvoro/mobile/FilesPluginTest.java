package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.MimeTypeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FilesPluginTest {

    @Test
    public void namesAreStrippedOfPathsAndReservedCharacters() {
        assertEquals("a.txt", FilesPlugin.safeName("../a.txt"));
        assertEquals("ab.pdf", FilesPlugin.safeName("a\\b:*?.pdf"));
        assertEquals("northwind-file", FilesPlugin.safeName(null));
        assertEquals("northwind-file", FilesPlugin.safeName(" ... "));
        String longName = "x".repeat(200) + ".pdf";
        assertEquals(120, FilesPlugin.safeName(longName).length());
        assertTrue(FilesPlugin.safeName(longName).endsWith(".pdf"));
    }

    @Test
    public void mimeComesFromTheExtensionWithABinaryFallback() {
        Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        assertEquals("application/pdf", FilesPlugin.mime("Report.PDF"));
        assertEquals("application/octet-stream", FilesPlugin.mime("notes"));
        assertEquals("application/octet-stream", FilesPlugin.mime("file.unknownext"));
    }
}
