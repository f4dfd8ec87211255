/*
 * Keeps EC key pairs in one static map shared by the generator and the store, keyed by the alias
 * read reflectively from the generation spec; install empties the map and re-registers the
 * provider as AndroidKeyStore.
 */
package com.aldetix.codexconnect.stubs;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreSpi;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: EC P-256 key pairs held in
 * memory under their aliases, enough for the app's Crypto (generate, contains, key, certificate's
 * public key). Installed by the start and the tests, as the device would provide it; the app never
 * names it.
 */
public final class DeviceKeyStore extends Provider {
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Installs a fresh, empty keystore. */
    public static void install() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("an alias is needed"); }

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            try { alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec); }
            catch (ReflectiveOperationException error) { throw new IllegalArgumentException(error); }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Every pair is P-256 whatever the spec asks, unlike Android, which applies the
                // spec's curve and purposes.
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception error) { throw new IllegalStateException(error); }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair pair = KEYS.get(alias); return pair == null ? null : pair.getPrivate(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate certificate = engineGetCertificate(alias); return certificate == null ? null : new Certificate[]{certificate}; }
        @Override public Certificate engineGetCertificate(String alias) { KeyPair pair = KEYS.get(alias); return pair == null ? null : new Held(pair.getPublic()); }
        /**
         * Gives the time of the call, not when the key was made, as Android does.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) { }
        @Override public void engineLoad(java.io.InputStream stream, char[] password) { }
    }

    /** Carries a key pair's public half, as the keystore's self-signed certificate would. */
    static final class Held extends Certificate {
        final PublicKey key;
        Held(PublicKey key) { super("X.509"); this.key = key; }
        /**
         * Returns the public key's encoding, not the DER certificate an Android certificate gives.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey publicKey) { }
        @Override public void verify(PublicKey publicKey, String provider) { }
        @Override public String toString() { return "device key " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }
}
