/*
 * Exercises the IxvoroPass plugin of MainActivity under Robolectric, sending each method through
 * AppHost.call and checking the JSON answer, the files SecureStore places and the aliases in the
 * AndroidKeyStore. Biometric prompts are answered by the Runnable that owner() installs on
 * DeviceOwner.onPrompt, and each prompt's title is appended to prompts so tests can count them.
 * writePending builds the pending-changes file directly, so pending, clearPending and status can
 * be checked without the code that normally writes it. Calls within a test build on each other: a
 * store unlocks the vault key, and later calls in that test see that state.
 */
package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricPrompt;

import host.AndroidKeyStore;
import host.DeviceOwner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;

import vault.SecureStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.NoServiceWorkers.class})
public class PassTest {

    // A fresh activity for each test, set in start().
    private MainActivity activity;
    // JUnit 4 makes a new instance per test method, so this list starts empty in every test.
    private final List<String> prompts = new java.util.ArrayList<>();

    @Before
    public void start() {
        activity = AppHost.start().get();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        // Options may be null, as status and pending send. The answer is the whole reply: success
        // plus either data or error.
        return AppHost.call(activity, "IxvoroPass", method, options);
    }

    // Builds {"vault":{"v":1,"items":[...]}}; for items = 2 the items are {id i0, password
    // secret0} and {id i1, password secret1}. Version 1 is what store accepts, while v 2 is
    // refused as invalid below.
    private static JSONObject vault(int items) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; i < items; i++) array.put(new JSONObject().put("id", "i" + i).put("password", "secret" + i));
        return new JSONObject().put("vault", new JSONObject().put("v", 1).put("items", array));
    }

    /** The owner answers each prompt with the given act, after noting its title. */
    private void owner(Runnable act) {
        // Replaces any earlier handler, so a test can change how later prompts are answered, as
        // the locked-key test does between its two stores.
        DeviceOwner.onPrompt = () -> {
            // The title is read before the act runs, while this prompt is still the current one.
            prompts.add(String.valueOf(ShadowBiometricPrompt.getCurrentPrompt().getTitle()));
            act.run();
        };
    }

    private File file(String name) {
        // Resolves the path through SecureStore, so the test and the plugin look at the same file.
        return SecureStore.file(activity, name);
    }

    /** Writes pass-pending.bin as its writer would: the changes under the local key, iv first. */
    private void writePending(Object... changes) throws Exception {
        // GCM under SecureStore.key(); the cipher picks a fresh IV at init, which getIV returns.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, SecureStore.key());
        byte[] iv = cipher.getIV();
        // Any values are accepted and serialised as one JSON array, including non-objects such as
        // a plain string, which lets a test check that the reader drops them.
        byte[] sealed = cipher.doFinal(new JSONArray(Arrays.asList(changes)).toString().getBytes(StandardCharsets.UTF_8));
        // The file is the IV followed by the ciphertext with its tag; with an n-byte IV the
        // ciphertext starts at offset n.
        byte[] data = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        Files.write(file("pass-pending.bin").toPath(), data);
    }

    @Test
    public void storeUnlocksTheVaultKeyWithOnePromptAndSavesTheVaultEncrypted() throws Exception {
        owner(DeviceOwner::authenticate);
        JSONObject options = vault(2);

        JSONObject answer = call("store", options);

        // The answer text is the failure message, so a failing run shows what the plugin replied.
        assertEquals(answer.toString(), 2, answer.getJSONObject("data").getInt("items"));
        assertEquals(List.of("Unlock the password vault"), prompts);
        // Decrypting pass-vault.bin with the key under alias ixvoro.pass-vault must give back
        // exactly the vault JSON that was sent.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        byte[] sealed = SecureStore.readBytes(file("pass-vault.bin"));
        assertEquals(options.getJSONObject("vault").toString(),
                SecureStore.decrypt(keyStore.getKey("ixvoro.pass-vault", null), sealed));
        // within the key's validity the next store needs no prompt
        assertTrue(call("store", vault(3)).getBoolean("success"));
        // Still one prompt after the second store, since the key was already unlocked.
        assertEquals(1, prompts.size());
    }

    @Test
    public void storeRejectsLockedWhenThePromptIsCancelledOrTheKeyStaysLocked() throws Exception {
        // The first store's prompt ends with a user-cancel error.
        owner(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"));
        JSONObject cancelled = call("store", vault(1));
        // the prompt passes, but the key store did not take it as an unlock: no second prompt
        owner(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        JSONObject stillLocked = call("store", vault(1));

        // A cancelled prompt and a key that stays locked give the same reply, code cancelled and
        // message locked.
        for (JSONObject answer : new JSONObject[] {cancelled, stillLocked}) {
            assertFalse(answer.getBoolean("success"));
            assertEquals("cancelled", answer.getJSONObject("error").getString("code"));
            assertEquals("locked", answer.getJSONObject("error").getString("message"));
        }
        // One prompt per store, with no retry after the key stays locked.
        assertEquals(2, prompts.size());
        assertFalse(file("pass-vault.bin").exists());
    }

    @Test
    public void storeRefusesAnInvalidVaultAndAPhoneWithoutAScreenLock() throws Exception {
        owner(DeviceOwner::authenticate);
        // A vault without items and a vault of version 2 are both invalid.
        JSONObject noItems = call("store", new JSONObject().put("vault", new JSONObject().put("v", 1)));
        JSONObject otherVersion = call("store", new JSONObject().put("vault", new JSONObject().put("v", 2)
                .put("items", new JSONArray())));
        // With no secure lock screen, store answers unavailable.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        JSONObject noLock = call("store", vault(1));

        assertEquals("invalid", noItems.getJSONObject("error").getString("code"));
        assertEquals("invalid", otherVersion.getJSONObject("error").getString("code"));
        assertEquals("unavailable", noLock.getJSONObject("error").getString("code"));
        assertEquals("no screen lock on this phone", noLock.getJSONObject("error").getString("message"));
        // None of the three calls prompted, so the vault is checked and the screen lock tested
        // before any prompt is shown.
        assertTrue(prompts.isEmpty());
        assertFalse(file("pass-vault.bin").exists());
    }

    @Test
    public void statusReportsEveryFieldAndReadsTheVaultsMetadataWithoutAnUnlock() throws Exception {
        // Declaring the fingerprint feature is what makes status report biometry as fingerprint.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        JSONObject empty = call("status", null).getJSONObject("data");
        // The key store is unlocked directly, with no prompt, for the store, and locked again
        // before status, so status must read the item count and sync time without an unlock.
        AndroidKeyStore.unlock();
        call("store", vault(3));
        writePending(new JSONObject().put("id", "a"), new JSONObject().put("id", "b"));
        AndroidKeyStore.lock();

        JSONObject status = call("status", null).getJSONObject("data");

        assertFalse(empty.getBoolean("stored"));
        assertTrue(empty.isNull("syncedAt"));
        assertEquals(0, empty.getInt("items"));
        assertEquals(0, empty.getInt("pending"));
        assertEquals("android", status.getString("platform"));
        assertEquals("fingerprint", status.getString("biometry"));
        assertTrue(status.getBoolean("deviceSecure"));
        assertTrue(status.getBoolean("stored"));
        // syncedAt must look like an ISO-8601 UTC time: four-digit year, month, day, T, and a
        // trailing Z.
        assertTrue(status.getString("syncedAt"), status.getString("syncedAt").matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
        assertEquals(3, status.getInt("items"));
        assertEquals(2, status.getInt("pending"));
        assertEquals("{\"supported\":false,\"enabled\":false}", status.getJSONObject("autofill").toString());
        assertEquals("{\"supported\":true,\"enabled\":false}", status.getJSONObject("passkeys").toString());
        // the passkeys provider the status asks about is the one the framework binds
        List<ResolveInfo> providers = activity.getPackageManager().queryIntentServices(
                new Intent("android.service.credentials.CredentialProviderService"), PackageManager.GET_META_DATA);
        // The manifest service behind the credential-provider intent must be
        // vault.CredentialService, guarded by the bind permission and carrying the provider
        // metadata.
        assertEquals("vault.CredentialService", providers.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_CREDENTIAL_PROVIDER_SERVICE", providers.get(0).serviceInfo.permission);
        assertTrue(providers.get(0).serviceInfo.metaData.containsKey("android.credentials.provider"));
    }

    @Test
    public void pendingListsTheChangesAndClearPendingRemovesTheTakenOnes() throws Exception {
        // Three entries, the last a plain string rather than a change object.
        writePending(new JSONObject().put("id", "a").put("url", "https://a.example"),
                new JSONObject().put("id", "b"), "not a change");

        JSONArray before = call("pending", null).getJSONObject("data").getJSONArray("changes");
        JSONObject cleared = call("clearPending", new JSONObject().put("ids", new JSONArray().put("a")));
        JSONArray after = call("pending", null).getJSONObject("data").getJSONArray("changes");

        // The string entry is dropped; JSONObject escapes "/" as "\/" in its output.
        assertEquals("[{\"id\":\"a\",\"url\":\"https:\\/\\/a.example\"},{\"id\":\"b\"}]", before.toString());
        assertTrue(cleared.getBoolean("success"));
        // Only the change with id a was removed.
        assertEquals("[{\"id\":\"b\"}]", after.toString());
        assertEquals(2, call("status", null).getJSONObject("data").getInt("pending"));

        // an unreadable file lists nothing and is not cleared
        Files.write(file("pass-pending.bin").toPath(), new byte[40]);
        assertEquals(0, call("pending", null).getJSONObject("data").getJSONArray("changes").length());
        cleared = call("clearPending", new JSONObject().put("ids", new JSONArray().put("a")));
        // clearPending reports unavailable and does not rewrite the unreadable file.
        assertEquals("unavailable", cleared.getJSONObject("error").getString("code"));
    }

    @Test
    public void unlockAnswersWhetherTheOwnerUnlocked() throws Exception {
        owner(DeviceOwner::authenticate);
        // The given reason becomes the prompt title; with null options the default vault title is
        // used.
        JSONObject unlocked = call("unlock", new JSONObject().put("reason", "Show your passwords"));
        owner(ShadowBiometricPrompt::cancelCurrentSession);
        JSONObject cancelled = call("unlock", null);

        assertTrue(unlocked.getJSONObject("data").getBoolean("ok"));
        // A cancelled prompt answers ok false in data, not an error.
        assertFalse(cancelled.getJSONObject("data").getBoolean("ok"));
        assertEquals(List.of("Show your passwords", "Unlock the password vault"), prompts);
    }

    @Test
    public void clearDeletesTheVaultFilesAndKeys() throws Exception {
        call("store", vault(1));
        writePending(new JSONObject().put("id", "a"));

        assertTrue(call("clear", null).getBoolean("success"));

        for (String name : new String[] {"pass-vault.bin", "pass-meta.bin", "pass-pending.bin"}) {
            assertFalse(name, file(name).exists());
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Both aliases, the vault key and the local key, are deleted.
        assertFalse(keyStore.containsAlias("ixvoro.pass-vault") || keyStore.containsAlias("ixvoro.pass-local"));
        // After clear, status reports no stored vault.
        assertFalse(call("status", null).getJSONObject("data").getBoolean("stored"));
    }

    @Test
    public void openSettingsOpensTheCredentialProviderSettings() throws Exception {
        JSONObject answer = call("openSettings", null);

        assertTrue(answer.getJSONObject("data").getBoolean("opened"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The settings intent carries the app's own package as package:<name> data.
        assertEquals("android.settings.CREDENTIAL_PROVIDER", started.getAction());
        assertEquals("package:com.ixvoro.messages", started.getDataString());
    }
}
