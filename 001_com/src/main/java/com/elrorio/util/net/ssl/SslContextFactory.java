/*
 * Builds TLSv1.2 SSLContext objects from a private key and chain, trusted certificates, key stores
 * or ready-made managers. The contextFor and defaultContext paths take provider, key store and
 * random source from CryptoServicesProvider. When FIPS mode is required, they run every factory
 * and context init inside applyFipsMode, and their overloads without a flag use the current
 * thread's FIPS setting. The systemContext paths use the platform default provider, an in-memory
 * JKS store and a new SecureRandom, with FIPS off. The class also reports supported protocols and
 * sorted suites, and can place one socket's session in another's resume cache.
 */
package com.elrorio.util.net.ssl;

import com.elrorio.util.ArrayTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.crypto.CryptoServicesProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslContextFactory {

    /**
     * This is the common end point of the contextFor and defaultContext paths and of
     * systemContext. A null provider falls back to the platform's highest-priority TLSv1.2
     * implementation. The managers and random are captured by the anonymous Callable, which is why
     * they are declared final.
     */
    public static SSLContext contextFor(Provider jsseProvider,
            final KeyManager[] keyManagers,
            final TrustManager[] trustManagers,
            final SecureRandom secureRandom,
            boolean fipsModeRequired) throws Exception {
        final SSLContext context = jsseProvider != null
                ? SSLContext.getInstance("TLSv1.2", jsseProvider)
                : SSLContext.getInstance("TLSv1.2");
        if (!fipsModeRequired) {
            context.init(keyManagers, trustManagers, secureRandom);
        } else {
            CryptoServicesProvider.applyFipsMode(new Callable<Void>() {
                public Void call() throws Exception {
                    context.init(keyManagers, trustManagers, secureRandom);
                    return null;
                }

            });
        }
        return context;
    }

    /**
     * Puts the key and the trusted certificates into one fresh store, then builds both key and
     * trust managers from that same store. keyCertificates must be a non-empty chain and
     * trustedCertificates must be non-null, or filling the store fails.
     */
    public static SSLContext contextFor(PrivateKey key,
            Certificate[] keyCertificates,
            Certificate[] trustedCertificates,
            boolean fipsModeRequired) throws Exception {
        Provider jsseProvider = CryptoServicesProvider.jsseProvider(fipsModeRequired);
        KeyStore keyStore = CryptoServicesProvider.keyStoreFor(fipsModeRequired);
        // The key goes in under the alias key, and the trusted certificates follow as
        // certificate0, certificate1 and so on, so the two kinds of entry never collide.
        addKey(keyStore, key, keyCertificates);
        addTrustedCertificates(keyStore, trustedCertificates);
        KeyManager[] keyManagers = keyManagersFor(jsseProvider, keyStore, fipsModeRequired);
        TrustManager[] trustManagers = trustManagersFor(jsseProvider, keyStore, fipsModeRequired);
        SecureRandom secureRandom = CryptoServicesProvider.secureRandom(fipsModeRequired);
        return contextFor(jsseProvider, keyManagers, trustManagers, secureRandom, fipsModeRequired);
    }

    public static SSLContext contextFor(PrivateKey key, Certificate[] keyCertificates, Certificate[] trustedCertificates) throws Exception {
        return contextFor(key, keyCertificates, trustedCertificates, CryptoServicesProvider.currentThreadFipsModeEnabled());
    }

    public static SSLContext contextFor(PrivateKey key,
            Certificate[] keyCertificates,
            TrustManager trustManager,
            boolean fipsModeRequired) throws Exception {
        Provider jsseProvider = CryptoServicesProvider.jsseProvider(fipsModeRequired);
        KeyStore keyStore = CryptoServicesProvider.keyStoreFor(fipsModeRequired);
        addKey(keyStore, key, keyCertificates);
        KeyManager[] keyManagers = keyManagersFor(jsseProvider, keyStore, fipsModeRequired);
        // Only this one manager decides trust; no store-based trust managers are added.
        TrustManager[] trustManagers = new TrustManager[] {trustManager};
        SecureRandom secureRandom = CryptoServicesProvider.secureRandom(fipsModeRequired);
        return contextFor(jsseProvider, keyManagers, trustManagers, secureRandom, fipsModeRequired);
    }

    public static SSLContext contextFor(PrivateKey key, Certificate[] keyCertificates, TrustManager trustManager) throws Exception {
        return contextFor(key, keyCertificates, trustManager, CryptoServicesProvider.currentThreadFipsModeEnabled());
    }

    public static SSLContext contextFor(PrivateKey key, Certificate[] keyCertificates, boolean fipsModeRequired) throws Exception {
        // A null key store makes the trust manager factory load the platform default trust store.
        // Only the first manager it returns is passed on.
        TrustManager[] defaultTrustManagers = trustManagersFor(CryptoServicesProvider.jsseProvider(fipsModeRequired), null, fipsModeRequired);
        return contextFor(key, keyCertificates, defaultTrustManagers[0], fipsModeRequired);
    }

    public static SSLContext contextFor(PrivateKey key, Certificate[] keyCertificates) throws Exception {
        return contextFor(key, keyCertificates, CryptoServicesProvider.currentThreadFipsModeEnabled());
    }

    public static SSLContext contextFor(Certificate[] trustedCertificates, boolean fipsModeRequired) throws Exception {
        Provider jsseProvider = CryptoServicesProvider.jsseProvider(fipsModeRequired);
        KeyStore keyStore = CryptoServicesProvider.keyStoreFor(fipsModeRequired);
        addTrustedCertificates(keyStore, trustedCertificates);
        TrustManager[] trustManagers = trustManagersFor(jsseProvider, keyStore, fipsModeRequired);
        SecureRandom secureRandom = CryptoServicesProvider.secureRandom(fipsModeRequired);
        // Null key managers leave the choice to SSLContext.init's own handling of null; only trust
        // is configured here.
        return contextFor(jsseProvider, null, trustManagers, secureRandom, fipsModeRequired);
    }

    public static SSLContext contextFor(Certificate[] trustedCertificates) throws Exception {
        return contextFor(trustedCertificates, CryptoServicesProvider.currentThreadFipsModeEnabled());
    }

    /**
     * Takes the first key entry in keyStore's alias order, read with keyPassword, and every
     * certificate entry of trustedStore; key entries in trustedStore are ignored. keyPassword is
     * only used once a key entry is reached, and that entry must hold a private key for the cast
     * to pass.
     */
    public static SSLContext contextFor(KeyStore keyStore,
            String keyPassword,
            KeyStore trustedStore,
            boolean fipsModeRequired) throws Exception {
        PrivateKey key = null;
        Certificate[] keyCertificates = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                key = (PrivateKey)keyStore.getKey(alias, keyPassword.toCharArray());
                keyCertificates = keyStore.getCertificateChain(alias);
                // The break keeps the first match, so in a store with several keys the one picked
                // depends on the store's enumeration order.
                break;
            }
        }
        // These values are still null when keyStore has no key entry, or when the matching entry
        // has no certificate chain.
        Parameters.assertNotNull(key);
        Parameters.assertNotNull(keyCertificates);

        List<Certificate> trustedCertificates = new LinkedList<Certificate>();
        aliases = trustedStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (trustedStore.isCertificateEntry(alias)) {
                Certificate certificate = trustedStore.getCertificate(alias);
                trustedCertificates.add(certificate);
            }
        }
        // Example: a trustedStore holding two certificate entries and one key entry yields a
        // two-element array, stored as certificate0 and certificate1.
        return contextFor(key, keyCertificates, trustedCertificates.toArray(new Certificate[trustedCertificates.size()]), fipsModeRequired);
    }

    public static SSLContext contextFor(KeyStore keyStore, String keyPassword, KeyStore trustedStore) throws Exception {
        return contextFor(keyStore, keyPassword, trustedStore, CryptoServicesProvider.currentThreadFipsModeEnabled());
    }

    /**
     * Uses the same key lookup as the overload above, but trust comes from the platform default
     * trust store through contextFor(key, keyCertificates, fipsModeRequired).
     */
    public static SSLContext contextFor(KeyStore keyStore, String keyPassword, boolean fipsModeRequired) throws Exception {
        PrivateKey key = null;
        Certificate[] keyCertificates = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                key = (PrivateKey)keyStore.getKey(alias, keyPassword.toCharArray());
                keyCertificates = keyStore.getCertificateChain(alias);
                break;
            }
        }
        Parameters.assertNotNull(key);
        Parameters.assertNotNull(keyCertificates);
        return contextFor(key, keyCertificates, fipsModeRequired);
    }

    public static SSLContext contextFor(KeyStore keyStore, String keyPassword) throws Exception {
        return contextFor(keyStore, keyPassword, CryptoServicesProvider.currentThreadFipsModeEnabled());
    }

    /**
     * Has no key material of its own and uses the platform default trust store, all through the
     * FIPS-aware provider and random.
     */
    public static SSLContext defaultContext(boolean fipsModeRequired) throws Exception {
        final Provider jsseProvider = CryptoServicesProvider.jsseProvider(fipsModeRequired);
        final TrustManager[] trustManagers = trustManagersFor(jsseProvider, null, fipsModeRequired);
        final SecureRandom secureRandom = CryptoServicesProvider.secureRandom(fipsModeRequired);
        return contextFor(jsseProvider, null, trustManagers, secureRandom, fipsModeRequired);
    }

    public static SSLContext defaultContext() throws Exception {
        return defaultContext(CryptoServicesProvider.currentThreadFipsModeEnabled());
    }

    /**
     * Uses the platform default TLSv1.2 provider with no FIPS handling and a fresh SecureRandom on
     * each call. Null manager arrays are handled by SSLContext.init itself.
     */
    public static SSLContext systemContextFor(KeyManager[] keyManagers, TrustManager[] trustManagers) throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keyManagers, trustManagers, new SecureRandom());
        return context;
    }

    /**
     * Uses the same lookups as the FIPS-aware key store overload, but the result goes through the
     * JKS-based systemContextFor.
     */
    public static SSLContext systemContextFor(KeyStore keyStore, String keyPassword, KeyStore trustedStore) throws Exception {
        PrivateKey key = null;
        Certificate[] keyCertificates = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                key = (PrivateKey)keyStore.getKey(alias, keyPassword.toCharArray());
                keyCertificates = keyStore.getCertificateChain(alias);
                break;
            }
        }
        Parameters.assertNotNull(key);
        Parameters.assertNotNull(keyCertificates);
        List<Certificate> trustedCertificates = new LinkedList<Certificate>();
        aliases = trustedStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (trustedStore.isCertificateEntry(alias)) {
                Certificate certificate = trustedStore.getCertificate(alias);
                trustedCertificates.add(certificate);
            }
        }
        return systemContextFor(key, keyCertificates, trustedCertificates.toArray(new Certificate[trustedCertificates.size()]));
    }

    /**
     * Trust here comes from the platform default trust store, through systemContextFor(key,
     * keyCertificates).
     */
    public static SSLContext systemContextFor(KeyStore keyStore, String keyPassword) throws Exception {
        PrivateKey key = null;
        Certificate[] keyCertificates = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                key = (PrivateKey)keyStore.getKey(alias, keyPassword.toCharArray());
                keyCertificates = keyStore.getCertificateChain(alias);
                break;
            }
        }
        Parameters.assertNotNull(key);
        Parameters.assertNotNull(keyCertificates);
        return systemContextFor(key, keyCertificates);
    }

    public static SSLContext systemContextFor(PrivateKey key,
            Certificate[] keyCertificates,
            Certificate[] trustedCertificates) throws Exception {
        // load(null, null) initialises an empty store. Without it, setKeyEntry throws
        // KeyStoreException because the store is uninitialised.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        addKey(keyStore, key, keyCertificates);
        addTrustedCertificates(keyStore, trustedCertificates);
        // A null provider and false select the default factory algorithms and skip applyFipsMode.
        KeyManager[] keyManagers = keyManagersFor(null, keyStore, false);
        TrustManager[] trustManagers = trustManagersFor(null, keyStore, false);
        return systemContextFor(keyManagers, trustManagers);
    }

    public static SSLContext systemContextFor(PrivateKey key, Certificate[] keyCertificates, TrustManager trustManager) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        addKey(keyStore, key, keyCertificates);
        KeyManager[] keyManagers = keyManagersFor(null, keyStore, false);
        TrustManager[] trustManagers = new TrustManager[] {trustManager};
        return systemContextFor(keyManagers, trustManagers);
    }

    public static SSLContext systemContextFor(PrivateKey key, Certificate[] keyCertificates) throws Exception {
        // The null store means the default platform trust store, and only its first trust manager
        // is used.
        return systemContextFor(key, keyCertificates, trustManagersFor(null, null, false)[0]);
    }

    /**
     * This goes through contextFor with a null provider and FIPS off, which in the code shown does
     * the same as systemContextFor with these trust managers.
     */
    public static SSLContext systemContext() throws Exception {
        TrustManager[] trustManagers = trustManagersFor(null, null, false);
        SecureRandom secureRandom = new SecureRandom();
        return contextFor(null, null, trustManagers, secureRandom, false);
    }

    /**
     * Builds a throwaway default context only to ask what it supports. Any failure yields an empty
     * array, which callers must treat as unknown. If an empty array is passed to
     * SslSocketConnectionProtector as its protocols, the socket keeps its defaults.
     */
    public static String[] supportedProtocols(boolean fipsModeRequired) {
        try {
            SSLContext context = defaultContext(fipsModeRequired);
            return context.getSupportedSSLParameters().getProtocols();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static String[] supportedProtocols() {
        return supportedProtocols(CryptoServicesProvider.currentThreadFipsModeEnabled());
    }

    public static String[] supportedCipherSuites(boolean fipsModeRequired) {
        try {
            SSLContext context = defaultContext(fipsModeRequired);
            String[] suites = context.getSupportedSSLParameters().getCipherSuites();
            // The suites are sorted so that forward-secrecy key exchange comes first.
            // UseCipherSuitesOrder in SslSocketConnectionProtector then makes a server prefer this
            // order.
            return ArrayTools.sort(suites, new PerfectForwardSecrecyCipherSuiteComparator());
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static String[] supportedCipherSuites() {
        return supportedCipherSuites(CryptoServicesProvider.currentThreadFipsModeEnabled());
    }

    // Registers the source socket's session in the JSSE host/port session cache
    // under the destination's address, so the destination can resume it.
    public static SSLSocket reuseSession(SSLSocket source, SSLSocket destination) throws Exception {
        // The destination must already be connected, because an unconnected socket has no remote
        // address here and the call fails. The host part is the numeric address, not a host name.
        String host = ((InetSocketAddress)destination.getRemoteSocketAddress()).getAddress().getHostAddress();
        // Lower case keeps the hex letters of IPv6 addresses in one form in the key.
        String cacheKey = (host + ":" + destination.getPort()).toLowerCase();

        SSLSession session = source.getSession();
        SSLSessionContext sessionContext = session.getSessionContext();
        // sessionHostPortCache is a private field of the runtime session context class, so it is
        // reached by reflection. On a runtime without that field or its put(Object, Object)
        // method, this throws NoSuchFieldException or NoSuchMethodException. setAccessible can
        // also be refused by module access rules.
        Field cacheField = sessionContext.getClass().getDeclaredField("sessionHostPortCache");
        cacheField.setAccessible(true);
        Object cache = cacheField.get(sessionContext);
        Class<?> cacheClass = cache.getClass();
        Method putMethod = cacheClass.getDeclaredMethod("put", Object.class, Object.class);
        putMethod.setAccessible(true);
        // This replaces any entry already held under this key. For resumption to use it, it has to
        // run before the destination starts its handshake.
        putMethod.invoke(cache, cacheKey, session);

        // Returns the destination unchanged so the call can be chained.
        return destination;
    }

    /**
     * Builds key managers from the store. The empty password matches the one addKey sets on the
     * entry; changing one without the other stops the factory from recovering the key.
     */
    private static KeyManager[] keyManagersFor(Provider jsseProvider,
            final KeyStore keyStore,
            boolean fipsModeRequired) throws Exception {
        final KeyManagerFactory managerFactory = jsseProvider != null
                ? KeyManagerFactory.getInstance("X509", jsseProvider)
                : KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        if (!fipsModeRequired) {
            managerFactory.init(keyStore, new char[0]);
        } else {
            CryptoServicesProvider.applyFipsMode(new Callable<Void>() {
                public Void call() throws Exception {
                    managerFactory.init(keyStore, new char[0]);
                    return null;
                }
            });
        }
        return managerFactory.getKeyManagers();
    }

    /**
     * Builds trust managers. A null store makes the factory use the platform default trust store,
     * which the default-trust overloads rely on.
     */
    private static TrustManager[] trustManagersFor(Provider jsseProvider,
            final KeyStore keyStore,
            boolean fipsModeRequired) throws Exception {
        final TrustManagerFactory managerFactory = jsseProvider != null
                ? TrustManagerFactory.getInstance("X509", jsseProvider)
                : TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (!fipsModeRequired) {
            managerFactory.init(keyStore);
        } else {
            CryptoServicesProvider.applyFipsMode(new Callable<Void>() {
                public Void call() throws Exception {
                    managerFactory.init(keyStore);
                    return null;
                }
            });
        }
        return managerFactory.getTrustManagers();
    }

    /**
     * Uses a fixed alias and an empty password. A second call on the same store would replace the
     * entry, but every caller here uses a fresh store. For a private key, a null or empty chain
     * makes setKeyEntry throw IllegalArgumentException.
     */
    private static void addKey(KeyStore keyStore, PrivateKey key, final Certificate... certificates) throws KeyStoreException {
        keyStore.setKeyEntry("key", key, new char[0], certificates);
    }

    /**
     * Aliases count up from certificate0, so three certificates land as certificate0 to
     * certificate2. An empty array adds nothing, and a null array throws NullPointerException in
     * the loop.
     */
    private static void addTrustedCertificates(KeyStore keyStore, final Certificate... certificates) throws KeyStoreException {
        int i = 0;
        for (final Certificate certificate : certificates) {
            keyStore.setCertificateEntry("certificate" + i++, certificate);
        }
    }

    /**
     * The class has only static methods and no instances.
     */
    private SslContextFactory() { }

}
