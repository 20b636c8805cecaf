package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;

/**
 * Stand-in for the system call log provider, which Robolectric lacks: the calls table in an in-memory SQLite
 * database, queried, changed and deleted with the selection the app sends, the {@code limit} query parameter as
 * the LIMIT, and observers told of each change. Registered by the start and the tests under the authority
 * "call_log"; the device's telephony stack adds calls with insert.
 */
public final class CallLogProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER"
                + " DEFAULT 1, name TEXT, date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, subscription_id TEXT,"
                + " new INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0, features INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        Cursor cursor = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), Calls.CONTENT_URI);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(Calls.CONTENT_URI, db.insert("calls", null, values));
        changed();
        return row;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("calls", values, selection, selectionArgs);
        if (count > 0) changed();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("calls", selection, selectionArgs);
        if (count > 0) changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return Calls.CONTENT_TYPE;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
    }
}
