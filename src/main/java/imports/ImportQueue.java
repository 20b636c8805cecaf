package imports;

import java.util.ArrayList;
import java.util.List;

/**
 * Files shared into the wallet that the page has not taken yet, and how many could not be read.
 * Every access holds the lock of ImportQueue.class.
 */
public final class ImportQueue {

    /** Run after files were staged; set by the wallet plugin while it is loaded. */
    public static Runnable listener;
    public static List<ImportedFile> pending = new ArrayList<>();
    public static int skipped;

    private ImportQueue() {
    }
}
