package vault;

import android.app.KeyguardManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pass vault on this phone: pass-vault.bin under the lock-bound key ixvoro.pass-vault,
 * pass-meta.bin and pass-pending.bin under the local key ixvoro.pass-local (AndroidKeyStore).
 * Callers lock on this class; its own methods take the same lock.
 */
public final class SecureStore {

    private SecureStore() {
    }

    /** Encrypts and writes the vault, then its metadata (at, items). */
    public static synchronized void save(Context context, JSONObject vault) throws VaultLockedException, Exception {
        throw new UnsupportedOperationException("[pass]");
    }

    /** The vault's items. */
    public static Collection<?> items(JSONObject vault) {
        List<Object> items = new ArrayList<>();
        JSONArray array = vault.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) items.add(array.opt(i));
        }
        return items;
    }

    /** A vault file; kept out of backups, as the keys do not survive them. */
    public static File file(Context context, String name) {
        return new File(context.getNoBackupFilesDir(), name);
    }

    /** The local key ixvoro.pass-local (not bound to the device lock), made on first use. */
    public static synchronized Key key() throws GeneralSecurityException, IOException {
        throw new UnsupportedOperationException("[pass]");
    }

    public static String decrypt(Key key, byte[] data) throws GeneralSecurityException {
        throw new UnsupportedOperationException("[pass]");
    }

    public static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    public static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    /** The changes made on this phone that the page has not taken yet; empty when unreadable. */
    public static synchronized JSONArray pendingChanges(Context context) {
        File pending = file(context, "pass-pending.bin");
        if (!pending.exists()) return new JSONArray();
        try {
            return new JSONArray(decrypt(key(), readBytes(pending)));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Removes the pending changes whose id is in ids. */
    public static synchronized void clearPending(Context context, Set<String> ids) throws Exception {
        throw new UnsupportedOperationException("[pass]");
    }
}
