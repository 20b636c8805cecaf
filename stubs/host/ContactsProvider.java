package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider, which Robolectric lacks, as far as the SMS area asks it: phone numbers
 * with their contact's name, added as rows of Phone.CONTENT_URI (display_name, number), and the PhoneLookup query
 * that finds a number's contact by PhoneNumberUtils.compare. Registered by AppHost.start under the authority
 * "com.android.contacts".
 */
public final class ContactsProvider extends ContentProvider {

    private final List<ContentValues> phones = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        phones.add(new ContentValues(values));
        return ContentUris.withAppendedId(Phone.CONTENT_URI, phones.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if (!uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues phone : phones) {
            if (PhoneNumberUtils.compare(phone.getAsString(Phone.NUMBER), uri.getLastPathSegment())) {
                cursor.newRow().add(PhoneLookup.DISPLAY_NAME, phone.getAsString(Phone.DISPLAY_NAME))
                        .add(PhoneLookup.NUMBER, phone.getAsString(Phone.NUMBER));
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
