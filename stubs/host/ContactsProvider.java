package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Stand-in for the system contacts provider, which Robolectric lacks, reduced to the phone numbers: one row per
 * number (contact id, display name, number, type, label, starred, photo) in an in-memory SQLite database.
 * data/phones lists them, data/phones/filter/q keeps the names or numbers that contain q, phone_lookup/n finds
 * the contact behind a number (compared without formatting). Registered by the start and the tests under the
 * authority "com.android.contacts"; contacts are added with insert on data/phones.
 */
public final class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                + " data1 TEXT, data2 INTEGER, data3 TEXT, starred INTEGER DEFAULT 0, photo_thumb_uri TEXT,"
                + " normalized TEXT)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("phone_lookup")) {
            return db.query("phones", projection, "normalized = ?",
                    new String[] {PhoneNumberUtils.normalizeNumber(path.get(1))}, null, null, null);
        }
        if (path.size() == 4) {
            String like = "%" + path.get(3) + "%";
            return db.query("phones", projection, "display_name LIKE ? OR data1 LIKE ?", new String[] {like, like},
                    null, null, sortOrder);
        }
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("normalized", PhoneNumberUtils.normalizeNumber(values.getAsString(Phone.NUMBER)));
        return ContentUris.withAppendedId(Phone.CONTENT_URI, db.insert("phones", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }
}
