/*
 * Bridges JS calls to a native password vault kept through SecureStore. store checks the vault
 * shape and the screen lock, then save runs trySave on a new thread. If the key reports locked,
 * trySave moves to the UI thread, where unlockAndSave shows the prompt and on success calls save
 * again with mayUnlock false, so one store call never prompts twice. clear and status hold the
 * SecureStore class lock while they touch the vault files. pending and clearPending read and trim
 * queued changes, and openSettings and unlock drive system screens.
 */
package cloud.ixvoro.mobile.pass;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.credentials.CredentialManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.autofill.AutofillManager;

import androidx.biometric.BiometricManager;

import auth.UnlockPrompt;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import vault.CredentialService;
import vault.SecureStore;
import vault.VaultLockedException;

/**
 * Nativer Passwort-Tresor.
 *
 *   status -> { platform, biometry, deviceSecure, stored, syncedAt, items, pending,
 *               autofill { supported, enabled }, passkeys { supported, enabled } }
 *   store { vault } -> { items }
 *   pending -> { changes: [...] }
 *   clearPending { ids } -> {}
 *   unlock { reason }
 *   clear -> {}
 *   openSettings -> { opened }
 */
@CapacitorPlugin(name = "IxvoroPass")
public class PassPlugin extends Plugin {

    /**
     * Log tag for the warning trySave writes when saving fails.
     */
    private static final String TAG = "SamplecorpPass";

    /**
     * Fordert die Geraete-Entsperrung an und speichert danach erneut, diesmal ohne weiteren
     * Entsperr-Versuch.
     */
    private void unlockAndSave(PluginCall call, JSONObject vault) {
        // A null prompt text is passed. On success, save starts a fresh thread with mayUnlock
        // false, so a second locked result rejects instead of prompting again.
        UnlockPrompt.show(this.getActivity(), null, unlocked -> {
            if (unlocked) {
                this.save(call, vault, false);
            } else {
                call.reject("locked", "cancelled", (Exception) null);
            }
        });
    }

    /**
     * Speichert den Tresor; ist der Schluessel gesperrt und ein Versuch erlaubt, wird auf dem
     * UI-Thread entsperrt und erneut gespeichert.
     */
    private void trySave(JSONObject vault, PluginCall call, boolean mayUnlock) {
        try {
            // On success, the resolved count is whatever SecureStore.items reports for this same
            // vault object.
            SecureStore.save(this.getContext(), vault);
            JSObject response = new JSObject();
            response.put("items", SecureStore.items(vault).size());
            call.resolve(response);
        } catch (VaultLockedException locked) {
            // Each store call gets only one unlock round; the repeat from unlockAndSave arrives
            // here with false.
            if (!mayUnlock) {
                call.reject("locked", "cancelled", (Exception) null);
                return;
            }
            // trySave runs on the store thread, so the prompt has to be posted to the UI thread.
            // The call stays open until unlockAndSave resolves or rejects it.
            this.getActivity().runOnUiThread(() -> this.unlockAndSave(call, vault));
        } catch (Exception speicherFehler) {
            // Nur den Klassennamen loggen, nicht den Meldungstext.
            Log.w(TAG, "vault not stored: " + speicherFehler.getClass().getSimpleName());
            // The JS side gets a fixed message and code, and no exception is attached.
            call.reject("vault not stored", "unavailable", (Exception) null);
        }
    }

    private void callUnlock(String prompt, PluginCall call) {
        Activity activity = this.getActivity();
        // Unlike store, unlock never rejects. It resolves with ok false when the prompt reports
        // not unlocked.
        UnlockPrompt.show(activity, prompt, unlocked -> {
            JSObject result = new JSObject();
            result.put("ok", unlocked);
            call.resolve(result);
        });
    }

    /** Ist der Passkey-Anbieter dieser App im System aktiviert (erst ab API 34 abfragbar)? */
    private static boolean providerEnabled(Context context) {
        // CredentialManager and its provider check only exist from API 34, so older devices report
        // false without touching them.
        if (Build.VERSION.SDK_INT < 34) {
            return false;
        }
        try {
            CredentialManager credentialManager = context.getSystemService(CredentialManager.class);
            // Asks whether this app's CredentialService component is an enabled provider. A
            // missing system service or a thrown exception both give false.
            return credentialManager != null
                    && credentialManager.isEnabledCredentialProviderService(new ComponentName(context, CredentialService.class));
        } catch (Exception ignored) {
            return false; // kein Provider-Dienst erreichbar
        }
    }

    /**
     * mayUnlock is passed on to trySave. It only decides whether a locked key may lead
     * to one unlock prompt.
     */
    private void save(PluginCall call, JSONObject vault, boolean mayUnlock) {
        // Speichern laeuft in einem eigenen Thread.
        new Thread(() -> this.trySave(vault, call, mayUnlock), "samplecorp-pass-store").start();
    }

    /** Loescht Tresor, Metadaten, ausstehende Aenderungen und die Schluessel. */
    @PluginMethod
    public void clear(PluginCall call) {
        Context context = this.getContext();
        // Holding the same class lock that status takes keeps its reads from seeing files deleted
        // halfway through.
        synchronized (SecureStore.class) {
            SecureStore.file(context, "pass-vault.bin").delete();
            SecureStore.file(context, "pass-meta.bin").delete();
            SecureStore.file(context, "pass-pending.bin").delete();
            try {
                // Each key is deleted in its own try, so a failure on the first does not skip the
                // second. The results of File.delete are ignored, so clear resolves even when
                // nothing existed.
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry("ixvoro.pass-vault");
            } catch (Exception ignored) { /* Schluessel war nie da */ }
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry("ixvoro.pass-local");
            } catch (Exception ignored) { /* Schluessel war nie da */ }
        }
        call.resolve();
    }

    /** Entfernt die bestaetigten ausstehenden Aenderungen (ids). */
    @PluginMethod
    public void clearPending(PluginCall call) {
        // A missing ids array gives an empty set. optString turns each entry into a string, so
        // numeric ids are matched as text.
        JSONArray arr = call.getArray("ids", null);
        Set<String> ids = new HashSet<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                ids.add(arr.optString(i));
            }
        }
        try {
            SecureStore.clearPending(this.getContext(), ids);
            call.resolve();
        } catch (Exception ignored) {
            call.reject("pending changes not cleared", "unavailable", (Exception) null);
        }
    }

    /**
     * Oeffnet ab API 34 die Einstellungen der Passkey-Anbieter, ab API 26 die Auswahl des
     * Autofill-Dienstes.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        Context context = this.getContext();
        try {
            // Order of choice: API 34 and up opens the credential provider page, with a
            // PendingIntent as fallback. API 26 to 33 opens the autofill service picker. Below 26
            // the call is rejected.
            if (Build.VERSION.SDK_INT >= 34) {
                try {
                    this.getActivity().startActivity(new Intent("android.settings.CREDENTIAL_PROVIDER", Uri.parse("package:" + context.getPackageName())));
                } catch (Exception notStarted) {
                    // Rueckfall: dieselbe Seite ueber ein PendingIntent starten.
                    Intent intent = new Intent("android.settings.CREDENTIAL_PROVIDER");
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    // If send also throws, the outer catch rejects the call with "settings
                    // unavailable".
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    pendingIntent.send();
                }
            } else {
                if (Build.VERSION.SDK_INT >= 26) {
                    this.getActivity().startActivity(new Intent("android.settings.REQUEST_SET_AUTOFILL_SERVICE", Uri.parse("package:" + context.getPackageName())));
                } else {
                    call.reject("autofill needs Android 8", "unavailable", (Exception) null);
                    return;
                }
            }
            // opened only means a start or send returned without an exception, not that the user
            // changed anything.
            JSObject response = new JSObject();
            response.put("opened", true);
            call.resolve(response);
        } catch (Exception failed) {
            call.reject("settings unavailable", "unavailable", (Exception) null);
        }
    }

    /** Liefert die ausstehenden Aenderungen. */
    @PluginMethod
    public void pending(PluginCall call) {
        // Entries that are not JSON objects are dropped. For example, [obj, "x", obj] yields 2
        // changes, while status counts all 3 through length().
        JSArray compacted = new JSArray();
        JSONArray pending = SecureStore.pendingChanges(this.getContext());
        for (int i = 0; i < pending.length(); i++) {
            if (pending.optJSONObject(i) != null) {
                compacted.put(pending.optJSONObject(i));
            }
        }
        JSObject response = new JSObject();
        response.put("changes", compacted);
        call.resolve(response);
    }

    /** Liefert den Zustand von Tresor, Biometrie, Autofill und Passkeys. */
    @PluginMethod
    public void status(PluginCall call) {
        Context context = this.getContext();
        JSONObject meta;
        // Meta is decrypted only when both files exist. Unreadable meta becomes an empty object,
        // which leads to syncedAt null and items 0 below.
        synchronized (SecureStore.class) {
            if (SecureStore.file(context, "pass-meta.bin").exists() && SecureStore.file(context, "pass-vault.bin").exists()) {
                try {
                    meta = new JSONObject(SecureStore.decrypt(SecureStore.key(), SecureStore.readBytes(SecureStore.file(context, "pass-meta.bin"))));
                } catch (Exception ignored) {
                    meta = new JSONObject(); // Metadaten nicht lesbar
                }
            } else {
                meta = new JSONObject();
            }
        }
        boolean stored;
        // stored is read under the lock again, separately from the meta read above.
        synchronized (SecureStore.class) {
            stored = SecureStore.file(context, "pass-vault.bin").exists();
        }
        JSObject response = new JSObject();
        response.put("platform", "android");
        int canAuthenticate = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        String biometry;
        // Only BIOMETRIC_STRONG counts, so devices with weaker sensors report an empty string.
        if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
            biometry = ""; // keine starke Biometrie nutzbar
        } else {
            PackageManager packageManager = context.getPackageManager();
            boolean fingerPrint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
            // FEATURE_FACE is queried only from API 29; below that hasFace is false.
            boolean hasFace = Build.VERSION.SDK_INT >= 29 && packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
            // Nur Fingerabdruck -> "fingerprint", nur Gesicht -> "face", beides oder keins -> "biometrics".
            biometry = fingerPrint && !hasFace ? "fingerprint" : hasFace && !fingerPrint ? "face" : "biometrics";
        }
        response.put("biometry", biometry);
        response.put("deviceSecure", SecureStore.isDeviceSecure(context));
        response.put("stored", stored);
        // syncedAt is JSON null unless the vault is stored and meta has "at". items falls back to
        // 0 when meta lacks the key.
        response.put("syncedAt", stored && meta.has("at") ? meta.optString("at") : JSONObject.NULL);
        response.put("items", stored ? meta.optInt("items") : 0);
        response.put("pending", SecureStore.pendingChanges(context).length());
        JSObject autofill = new JSObject();
        boolean autofillSupported;
        boolean autofillEnabled;
        if (Build.VERSION.SDK_INT >= 26) {
            AutofillManager autofillManager = context.getSystemService(AutofillManager.class);
            // hasEnabledAutofillServices is only asked when autofill is supported, which also
            // keeps it away from a null manager.
            autofillSupported = autofillManager != null && autofillManager.isAutofillSupported();
            autofillEnabled = autofillSupported && autofillManager.hasEnabledAutofillServices();
        } else {
            // Autofill gibt es erst ab API 26.
            autofillSupported = false;
            autofillEnabled = false;
        }
        autofill.put("supported", autofillSupported);
        autofill.put("enabled", autofillEnabled);
        response.put("autofill", autofill);
        JSObject passkeys = new JSObject();
        // supported depends only on the API level. enabled also needs providerEnabled to confirm
        // this app's provider.
        passkeys.put("supported", Build.VERSION.SDK_INT >= 34);
        passkeys.put("enabled", Build.VERSION.SDK_INT >= 34 && providerEnabled(context));
        response.put("passkeys", passkeys);
        call.resolve(response);
    }

    /** Speichert den Tresor verschluesselt; setzt eine Bildschirmsperre voraus. */
    @PluginMethod
    public void store(PluginCall call) {
        JSONObject vault = call.getObject("vault", null);
        // Accepts only a vault whose v is exactly 1 and whose items is an array. A missing v reads
        // as 0 and is rejected.
        if (vault == null || vault.optInt("v") != 1 || vault.optJSONArray("items") == null) {
            call.reject("invalid vault", "invalid", (Exception) null);
            return;
        }
        // Checked before any thread starts, so a device without a screen lock never reaches
        // SecureStore.save.
        if (!SecureStore.isDeviceSecure(this.getContext())) {
            // Ohne Bildschirmsperre wird nicht gespeichert.
            call.reject("no screen lock on this phone", "unavailable", (Exception) null);
            return;
        }
        // true allows exactly one unlock round if the key turns out to be locked.
        save(call, vault, true);
    }

    /** Fragt die Geraete-Entsperrung ab. */
    @PluginMethod
    public void unlock(PluginCall call) {
        String prompt = call.getString("reason", null);
        // Die Abfrage startet auf dem UI-Thread.
        this.getActivity().runOnUiThread(() -> this.callUnlock(prompt, call));
    }
}
