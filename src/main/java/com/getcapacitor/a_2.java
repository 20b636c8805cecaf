package com.getcapacitor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;

import java.util.HashMap;

/** Holder shared by two callers: saved-state attach/restore/save and a cached contact-name
 *  lookup. */
public final class a_2 {

    /**
     * The fields change meaning by constructor. For saved state they hold owner, controller and
     * attached. For contacts they hold context, name cache and permission granted.
     */
    public Object b;
    public Object c;
    public boolean a;

    public a_2(SavedStateRegistryOwner owner) {
        b = owner;
        c = SavedStateRegistryController.create(owner);
    }

    public void c() {
        // Attaching is only allowed while the owner's lifecycle is still INITIALIZED. A second
        // attach throws.
        ((SavedStateRegistryController) c).performAttach();
        a = true;
    }

    public void d(Bundle stateBundle) {
        if (!a) {
            // Restore attaches first if needed. It is allowed only before STARTED, and only once.
            c();
        }
        ((SavedStateRegistryController) c).performRestore(stateBundle);
    }

    public void e(Bundle outBundle) {
        ((SavedStateRegistryController) c).performSave(outBundle);
    }

    public a_2(Context context) {
        c = new HashMap<String, String>();
        b = context;
        // The permission is checked once. A grant made after construction is not seen by this
        // instance.
        a = ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == 0;
    }

    public String b(String normalized) {
        HashMap<String, String> nameCache = (HashMap<String, String>) c;
        // Without the contacts permission, or for empty input, the method returns null without
        // querying or caching.
        if (!a || normalized == null || normalized.isEmpty()) return null;
        if (nameCache.containsKey(normalized)) {
            return (String) nameCache.get(normalized);
        }
        String name = null;
        Cursor cursor = null;
        try {
            // Uri.encode escapes characters such as '+' or '#' so the number stays one path
            // segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalized));
            cursor = ((Context) b).getContentResolver().query(uri, new String[] { "display_name" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Misses and failed queries are cached as null too, so an unknown number is queried only
        // once per instance.
        nameCache.put(normalized, name);
        return name;
    }
}
