/*
 * Maps a phone number to a contact's display name through the contacts provider's phone-lookup
 * filter. Each answer, including a miss, is remembered for the life of this instance. The
 * permission is checked once, at construction.
 */
package app.messages;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

/** A cached contact-name lookup by phone number. */
public final class ContactNames {

    public Context context;
    public HashMap<String, String> nameCache;
    // Whether the contacts permission was granted.
    public boolean granted;

    public ContactNames(Context context) {
        nameCache = new HashMap<String, String>();
        this.context = context;
        granted = ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS")
                == PackageManager.PERMISSION_GRANTED;
    }

    public String lookup(String normalized) {
        if (!granted || normalized == null || normalized.isEmpty()) return null;
        // containsKey, not get, so a cached null for a number with no contact is returned without
        // querying again.
        if (nameCache.containsKey(normalized)) {
            return nameCache.get(normalized);
        }
        String name = null;
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalized));
            cursor = context.getContentResolver().query(uri, new String[] { "display_name" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row's name is used.
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A query that threw or matched nothing is also cached as null, so this instance never
        // retries that number.
        nameCache.put(normalized, name);
        return name;
    }
}
