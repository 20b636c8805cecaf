/*
 * A security provider registered as AndroidKeyStore whose key store, key generator and GCM cipher
 * share one key map, the one held by the provider registered under that name. Generator puts each
 * new key there under the spec's alias, Store reads and deletes from it, and Gcm checks the static
 * unlock time at each init before doing software AES-GCM. Store takes the map when it is created
 * and Generator when it makes a key, so install() must come first; a key store object made before
 * a later install() keeps the old map.
 */
package host;

import android.app.KeyguardManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.UserNotAuthenticatedException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider under that name holding AES keys
 * made with KeyGenParameterSpec, and doing AES-GCM with them in software. Like the device, it makes a key that requires
 * user authentication only while the lock screen is secure (Robolectric's KeyguardManager), and such a key stays locked
 * (UserNotAuthenticatedException) until {@link #unlock()} says the user authenticated, then for the key's validity.
 * The start and the tests register it with {@link #install()}.
 */
public final class AndroidKeyStore extends Provider {

    private static volatile long unlockedAt = Long.MIN_VALUE;

    private final Map<String, StoredKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/GCM/NoPadding", Gcm.class.getName());
    }

    /** Registers a new, empty key store first among the providers, in place of an earlier one. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new AndroidKeyStore(), 1);
        unlockedAt = Long.MIN_VALUE;
    }

    /** The user just authenticated (unlock screen, biometric or device credential). */
    public static void unlock() {
        unlockedAt = System.currentTimeMillis();
    }

    /** The user's last authentication no longer counts (the keys' validity lapsed). */
    public static void lock() {
        unlockedAt = Long.MIN_VALUE;
    }

    private static AndroidKeyStore current() {
        return (AndroidKeyStore) Security.getProvider("AndroidKeyStore");
    }

    /** A key that never leaves the store: its material is not encoded, only this provider's cipher uses it. */
    static final class StoredKey implements SecretKey {
        final byte[] material;
        final boolean userAuthentication;
        final int validitySeconds;

        StoredKey(byte[] material, boolean userAuthentication, int validitySeconds) {
            this.material = material;
            this.userAuthentication = userAuthentication;
            this.validitySeconds = validitySeconds;
        }

        @Override
        public String getAlgorithm() {
            return "AES";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    public static final class Store extends KeyStoreSpi {
        private final Map<String, StoredKey> keys = current().keys;

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made with KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made with KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(java.io.OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(java.io.InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec.isUserAuthenticationRequired() && !RuntimeEnvironment.getApplication()
                    .getSystemService(KeyguardManager.class).isDeviceSecure()) {
                throw new IllegalStateException(
                        "Secure lock screen must be enabled to create keys requiring user authentication");
            }
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(material);
            StoredKey key = new StoredKey(material, spec.isUserAuthenticationRequired(),
                    spec.getUserAuthenticationValidityDurationSeconds());
            current().keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Gcm extends CipherSpi {
        private Cipher cipher;

        private void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof StoredKey)) throw new InvalidKeyException("not a key of this store");
            StoredKey stored = (StoredKey) key;
            // A key with a validity is usable for that long after the user authenticated; one without, after any
            // authentication.
            if (stored.userAuthentication && (unlockedAt == Long.MIN_VALUE || stored.validitySeconds > 0
                    && System.currentTimeMillis() - unlockedAt > stored.validitySeconds * 1000L)) {
                throw new UserNotAuthenticatedException();
            }
            try {
                cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Parameters go through unchecked: the device store by default refuses a
            // caller-provided IV when encrypting with GCM, while here any IV is taken.
            cipher.init(mode, new SecretKeySpec(stored.material, "AES"), params, random);
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                init(mode, key, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            init(mode, key, params, random);
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                init(mode, key, params == null ? null
                        : params.getParameterSpec(javax.crypto.spec.GCMParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        protected void engineUpdateAAD(byte[] src, int offset, int len) {
            cipher.updateAAD(src, offset, len);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
