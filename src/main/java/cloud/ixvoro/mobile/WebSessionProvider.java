/*
 * Serves the stored web session record to other apps through ContentProvider.call, the only entry
 * point that does anything; the row-based methods return null or 0. A "get" call is accepted only
 * from a caller signed with the same certificate as this app and granted the web session
 * permission; any other caller gets a SecurityException. When the activity has published its
 * SessionManager, the session is refreshed first, and then the saved snapshot is serialized under
 * "record". The returned bundle is empty when there is no snapshot or serialization fails.
 */
package cloud.ixvoro.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.session.CookieSnapshot;
import app.session.SessionManager;

/**
 * Hands the current web session record to callers that share this app's signature and hold
 * the web session permission.
 */
public final class WebSessionProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        // Any method other than get, and any call before the provider has a context, is rejected.
        if (context == null || !"get".equals(method)) throw new IllegalArgumentException("Unsupported method");
        String callerPackage = getCallingPackage();
        if (
            callerPackage == null ||
            context.getPackageManager().checkSignatures(context.getPackageName(), callerPackage) != PackageManager.SIGNATURE_MATCH ||
            context.checkCallingPermission("com.ixvoro.permission.WEB_SESSION") != PackageManager.PERMISSION_GRANTED
        ) {
            throw new SecurityException("Acme app required");
        }

        Bundle bundle = new Bundle();
        SessionManager manager = SessionManager.instance;
        // Without a published SessionManager, the snapshot is returned as last saved, with no
        // refresh.
        if (manager != null) manager.refresh(false);
        CookieSnapshot snapshot = SessionManager.loadSnapshot(context);
        if (snapshot != null) {
            try {
                bundle.putString("record", SessionManager.serialize(snapshot));
            } catch (Exception ignored) {
                // Without a record the caller sees no session.
            }
        }
        return bundle;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
