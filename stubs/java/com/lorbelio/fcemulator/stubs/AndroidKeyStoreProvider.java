/*
 * Serves KeyStore and AES KeyGenerator lookups under the name AndroidKeyStore from a static map of
 * raw AES key bytes shared by every instance. Unlike Android's keystore, the key bytes stay
 * readable in this process, and they last only as long as the JVM unless install(Path) also
 * mirrors them into a tab-separated text file.
 */
package com.lorbelio.fcemulator.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A host stand-in for Android's "AndroidKeyStore" JCA provider, for the tests and the host start
 * under Robolectric (which has none); it is NOT the Android keystore and gives no hardware
 * protection. It offers what the app uses (ServerConfig.secretKey/clear, Cps2KeyStore):
 * {@code KeyStore.getInstance("AndroidKeyStore")} with load(null), getEntry(alias, null) as a
 * SecretKeyEntry, getKey, containsAlias, deleteEntry, aliases, size; and
 * {@code KeyGenerator.getInstance("AES", "AndroidKeyStore")} initialised with a
 * KeyGenParameterSpec (read through its public getters, so any class loader's copy works), whose
 * generateKey() stores the new key under the spec's alias. Keys are AES keys the host's
 * "AES/GCM/NoPadding" cipher accepts. They live in memory, or also in a file when installed with
 * {@link #install(Path)}, so a restarted host start can still decrypt what it stored.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final long serialVersionUID = 1L;

    /**
     * Android keeps keystore entries across process restarts. Here they live only in this map,
     * unless a file was given to install(Path).
     */
    private static final Map<String, StoredKey> KEYS = new LinkedHashMap<>();
    private static Path storeFile;

    private static final class StoredKey {
        final byte[] material;
        final long created;

        StoredKey(byte[] material, long created) {
            this.material = material;
            this.created = created;
        }

        SecretKey key() {
            // Keys come back as plain SecretKeySpec objects, so getEncoded() returns the key
            // bytes. Android's keystore keys return null there and never expose their material.
            return new SecretKeySpec(material, "AES");
        }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Host stand-in for the Android keystore (tests only)");
        putService(new Service(this, "KeyStore", NAME, KeyStoreEngine.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new KeyStoreEngine();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AesGenerator();
            }
        });
    }

    /** Adds the provider (at the end of the list, so it takes over no other lookup); idempotent. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** As {@link #install()}, keeping keys in {@code file} as well (read now, written on change). */
    public static synchronized void install(Path file) throws IOException {
        synchronized (KEYS) {
            storeFile = file;
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String[] fields = line.split("\t");
                    if (fields.length == 3) {
                        KEYS.put(new String(Base64.getDecoder().decode(fields[0]), StandardCharsets.UTF_8),
                                new StoredKey(Base64.getDecoder().decode(fields[1]), Long.parseLong(fields[2])));
                    }
                }
            }
        }
        install();
    }

    /** Forgets every key (memory and file), e.g. between tests. */
    public static void forgetKeys() {
        synchronized (KEYS) {
            KEYS.clear();
            persist();
        }
    }

    private static void persist() {
        if (storeFile == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, StoredKey> entry : KEYS.entrySet()) {
            text.append(Base64.getEncoder().encodeToString(entry.getKey().getBytes(StandardCharsets.UTF_8)))
                    .append('\t').append(Base64.getEncoder().encodeToString(entry.getValue().material))
                    .append('\t').append(entry.getValue().created).append('\n');
        }
        try {
            Path parent = storeFile.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            PortableLibraryServer.writeAtomically(storeFile, text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new IllegalStateException("cannot write the key file " + storeFile, error);
        }
    }

    /** The KeyStore side: secret-key entries only, no certificates, no store(). */
    static final class KeyStoreEngine extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            synchronized (KEYS) {
                StoredKey stored = KEYS.get(alias);
                return stored == null ? null : stored.key();
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            synchronized (KEYS) {
                StoredKey stored = KEYS.get(alias);
                return stored == null ? null : new KeyStore.SecretKeyEntry(stored.key());
            }
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
            return engineContainsAlias(alias) && entryClass.isAssignableFrom(KeyStore.SecretKeyEntry.class);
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
            synchronized (KEYS) {
                StoredKey stored = KEYS.get(alias);
                return stored == null ? null : new Date(stored.created);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey) || !"AES".equalsIgnoreCase(key.getAlgorithm()) || key.getEncoded() == null) {
                throw new KeyStoreException("only AES secret keys are kept");
            }
            synchronized (KEYS) {
                KEYS.put(alias, new StoredKey(key.getEncoded().clone(), System.currentTimeMillis()));
                persist();
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("protected key blobs are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificates are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (KEYS) {
                if (KEYS.remove(alias) != null) {
                    persist();
                }
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (KEYS) {
                return KEYS.containsKey(alias);
            }
        }

        @Override
        public int engineSize() {
            synchronized (KEYS) {
                return KEYS.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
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
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android keystore cannot be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            // Android's keystore is loaded with null; the entries are already in place.
            if (stream != null) {
                throw new IOException("the Android keystore is loaded with null");
            }
        }
    }

    /** The KeyGenerator side: AES keys described by a KeyGenParameterSpec. */
    static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (spec == null || !spec.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
                throw new InvalidAlgorithmParameterException("expected a KeyGenParameterSpec");
            }
            String requestedAlias = (String) call(spec, "getKeystoreAlias");
            int requestedBits = (Integer) call(spec, "getKeySize");
            String[] blockModes = (String[]) call(spec, "getBlockModes");
            if (requestedAlias == null || requestedAlias.isEmpty()) {
                throw new InvalidAlgorithmParameterException("the spec has no alias");
            }
            // A size the spec leaves open (-1) is 256 bits.
            int size = requestedBits < 0 ? 256 : requestedBits;
            // When the spec leaves the size open, this stub makes a 256-bit key. Android's
            // keystore AES generator defaults to 128 bits.
            if (size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("AES keys are 128, 192 or 256 bits, not " + size);
            }
            List<String> supported = List.of("GCM", "CBC", "CTR", "ECB");
            for (String mode : blockModes) {
                if (!supported.contains(mode)) {
                    throw new InvalidAlgorithmParameterException("unsupported block mode " + mode);
                }
            }
            this.alias = requestedAlias;
            this.bits = size;
            this.random = random != null ? random : new SecureRandom();
        }

        private static Object call(Object target, String getter) throws InvalidAlgorithmParameterException {
            try {
                Method method = target.getClass().getMethod(getter);
                return method.invoke(target);
            } catch (ReflectiveOperationException error) {
                throw new InvalidAlgorithmParameterException("cannot read " + getter + " of the spec", error);
            }
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("the generator is not initialised");
            }
            // The key is plain random bytes drawn from the given SecureRandom, or a new one when
            // none was given. Android generates the key inside its keystore instead.
            byte[] material = new byte[bits / 8];
            random.nextBytes(material);
            StoredKey stored = new StoredKey(material, System.currentTimeMillis());
            synchronized (KEYS) {
                KEYS.put(alias, stored);
                persist();
            }
            return stored.key();
        }
    }
}
