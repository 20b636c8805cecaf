package app.wallet;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import imports.ImportQueue;
import imports.ImportedFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Reads files shared into the wallet and stages them in ImportQueue for the page. */
public final class WalletInbox {

    /** One file at a time, away from the main thread. */
    public static final Executor executor = Executors.newSingleThreadExecutor();

    /** Larger files are skipped: their base64 text would pass FilesPlugin's 96 MiB limit. */
    static final int MAX_BYTES = 72 * 1024 * 1024;

    private WalletInbox() {
    }

    /** Stages each readable, non-empty file of at most MAX_BYTES; counts the others as skipped. */
    public static void stage(ArrayList<Uri> uris, ContentResolver cr, String mime) {
        for (Uri u : uris) {
            ImportedFile file = null;
            try {
                byte[] bytes = read(cr, u);
                if (bytes != null && bytes.length > 0) {
                    String type = cr.getType(u);
                    if (type == null) type = mime != null ? mime : "application/octet-stream";
                    file = new ImportedFile(name(cr, u), type, Base64.encodeToString(bytes, Base64.NO_WRAP));
                }
            } catch (Exception | OutOfMemoryError e) {
                file = null;
            }
            synchronized (ImportQueue.class) {
                if (file != null) {
                    ImportQueue.pending.add(file);
                } else {
                    ImportQueue.skipped++;
                }
            }
        }
        Runnable listener;
        synchronized (ImportQueue.class) {
            listener = ImportQueue.listener;
        }
        if (listener != null) listener.run();
    }

    /** The bytes, or null when the file is past MAX_BYTES or cannot be opened. */
    private static byte[] read(ContentResolver cr, Uri u) throws Exception {
        try (InputStream in = cr.openInputStream(u)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                if (out.size() + n > MAX_BYTES) return null;
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String name(ContentResolver cr, Uri u) {
        try (Cursor c = cr.query(u, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) {
            // no display name: the last path segment below
        }
        String last = u.getLastPathSegment();
        return last != null ? last : "file";
    }
}
