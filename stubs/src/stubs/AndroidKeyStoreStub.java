/*
 * Registers an in-memory JCA provider under the Android Keystore's name; its store and both
 * generators share the static KEYS and CERTS maps, so a key made by a generator is read back
 * through the store by alias.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Android Keystore, a device feature the Robolectric host lacks: a JCA provider
 * named "AndroidKeyStore" with a KeyStore, an EC P-256 KeyPairGenerator and an AES KeyGenerator that
 * take a KeyGenParameterSpec. Keys are kept in memory; there are no user-authentication prompts.
 */
public final class AndroidKeyStoreStub extends Provider {
    static final Map<String, Key> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());
    static final Map<String, Certificate> CERTS = Collections.synchronizedMap(new HashMap<>());

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", EcGen.class.getName());
        put("KeyGenerator.AES", AesGen.class.getName());
    }

    /** Registers the provider, once for each class loader (each Robolectric sandbox has its own). */
    public static synchronized void install() {
        Provider p = Security.getProvider("AndroidKeyStore");
        if (p != null && p.getClass() == AndroidKeyStoreStub.class) return;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());
    }

    /** The certificate that carries a generated key pair's public half. */
    static final class PubCert extends Certificate {
        final PublicKey pub;
        PubCert(PublicKey pub) { super("X.509"); this.pub = pub; }
        /**
         * Gives the bare public-key encoding rather than a DER X.509 certificate as Android's
         * Keystore returns, and both verify methods accept any key without checking a signature.
         */
        @Override public byte[] getEncoded() { return pub.getEncoded(); }
        @Override public void verify(PublicKey key) {}
        @Override public void verify(PublicKey key, String sigProvider) {}
        @Override public String toString() { return "stand-in certificate for " + pub; }
        @Override public PublicKey getPublicKey() { return pub; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = CERTS.get(alias);
            return c == null ? null : new Certificate[]{c};
        }
        @Override public Certificate engineGetCertificate(String alias) { return CERTS.get(alias); }
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
            if (chain != null && chain.length > 0) CERTS.put(alias, chain[0]);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { CERTS.put(alias, cert); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); CERTS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) {}
        @Override public void engineLoad(java.io.InputStream stream, char[] password) {}
    }

    public static final class EcGen extends KeyPairGeneratorSpi {
        private String alias;
        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("give a KeyGenParameterSpec"); }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
                // Always P-256, whatever key size the KeyGenParameterSpec names, where Android's
                // Keystore honors the spec's size.
                g.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair kp = g.generateKeyPair();
                KEYS.put(alias, kp.getPrivate());
                CERTS.put(alias, new PubCert(kp.getPublic()));
                return kp;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class AesGen extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("give a KeyGenParameterSpec"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) bits = spec.getKeySize();
        }
        @Override protected void engineInit(int keysize, SecureRandom random) { bits = keysize; }
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[bits / 8];
            new SecureRandom().nextBytes(raw);
            SecretKey k = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, k);
            return k;
        }
    }
}
