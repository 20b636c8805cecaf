package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the system media store's Downloads collection, which Robolectric lacks: rows live in memory, each
 * file is written to the public Downloads folder of the host's external storage. Registered by the start and the tests
 * under the authority "media".
 */
public final class DownloadsProvider extends ContentProvider {

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    public static File folder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        // Values are kept just as given, while the media store fills in columns such as the
        // relative path and makes the display name unique.
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        fileOf(row).delete();
        return 1;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        File file = fileOf(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // The stub always returns these four columns and every row, whatever the projection,
        // selection or sort order, whereas the media store applies them.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.IS_PENDING});
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            ContentValues values = row.getValue();
            cursor.addRow(new Object[] {row.getKey(), values.getAsString(MediaStore.Downloads.DISPLAY_NAME),
                    values.getAsString(MediaStore.Downloads.MIME_TYPE), values.getAsInteger(MediaStore.Downloads.IS_PENDING)});
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.Downloads.MIME_TYPE);
    }

    private static File fileOf(ContentValues row) {
        return new File(folder(), row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    }
}
