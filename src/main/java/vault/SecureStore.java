package vault;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import cloud.ixvoro.mobile.phone.InsetsApiHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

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
        byte[] sealed;
        try {
            sealed = encrypt(key("ixvoro.pass-vault", true), vault.toString());
        } catch (UserNotAuthenticatedException locked) {
            throw new VaultLockedException(locked);
        }
        write(file(context, "pass-vault.bin"), sealed);
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        at.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject meta = new JSONObject().put("at", at.format(new Date())).put("items", items(vault).size());
        write(file(context, "pass-meta.bin"), encrypt(key(), meta.toString()));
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
        return key("ixvoro.pass-local", false);
    }

    /** An AES-GCM key of the AndroidKeyStore, made on first use; a lock-bound one needs the user authenticated. */
    private static Key key(String alias, boolean lockBound) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey(alias, null);
        if (key != null) return key;
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        if (lockBound) {
            spec.setUserAuthenticationRequired(true);
            if (Build.VERSION.SDK_INT >= 30) {
                InsetsApiHelper.setAuthValidity(spec);
            } else {
                spec.setUserAuthenticationValidityDurationSeconds(300);
            }
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(spec.build());
        return generator.generateKey();
    }

    /** iv(12) + ciphertext + tag(16); the key store picks the iv. */
    private static byte[] encrypt(Key key, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] data = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        return data;
    }

    public static String decrypt(Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    /** Replaces the file at once (a new file, then renamed over the old one). */
    private static void write(File file, byte[] data) throws IOException {
        File next = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(next)) {
            out.write(data);
            out.getFD().sync();
        }
        if (!next.renameTo(file)) throw new IOException("not renamed: " + file.getName());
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
        File pending = file(context, "pass-pending.bin");
        if (!pending.exists()) return;
        JSONArray changes = new JSONArray(decrypt(key(), readBytes(pending)));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.optJSONObject(i);
            if (change == null || !ids.contains(change.optString("id"))) kept.put(changes.get(i));
        }
        write(pending, encrypt(key(), kept.toString()));
    }
}
