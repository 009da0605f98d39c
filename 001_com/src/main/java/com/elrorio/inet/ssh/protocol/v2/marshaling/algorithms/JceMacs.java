/*
 * Defines a fixed table of SSH MAC entries and registers chosen groups of them on a JceMacFactory.
 * Each entry pairs a wire name with a JCE algorithm name, a digest length and a key length. Every
 * init overload walks its entries in order and calls update on each. update builds a new factory
 * entry bound to the given provider and passes it to factory.set. The same factory is returned, so
 * calls can be chained. The groups (required, recommended, optional and the client sets) differ
 * only in which entries they pass and in what order.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.crypto.CryptoServicesProvider;

import java.security.Provider;

public class JceMacs {

    /**
     * The two numbers after the provider are the digest length and the key length in bytes; for
     * full HMAC-SHA1 both are 20.
     */
    public static final Entry HMAC_SHA1         = new Entry("hmac-sha1", "HmacSha1",
        CryptoServicesProvider.instance(), 20, 20);

    /**
     * Each -96 variant keeps the full key length of its hash but has a digest length of 12 bytes,
     * which is 96 bits.
     */
    public static final Entry HMAC_SHA1_96      = new Entry("hmac-sha1-96", "HmacSha1",
        CryptoServicesProvider.instance(), 12, 20);

    public static final Entry HMAC_MD5          = new Entry("hmac-md5", "HmacMD5",
        CryptoServicesProvider.instance(), 16, 16);

    public static final Entry HMAC_MD5_96       = new Entry("hmac-md5-96", "HmacMD5",
        CryptoServicesProvider.instance(), 12, 16);

    public static final Entry HMAC_SHA2_256     = new Entry("hmac-sha2-256", "HMACSHA256",
        CryptoServicesProvider.instance(), 32, 32);

    public static final Entry HMAC_SHA2_256_96  = new Entry("hmac-sha2-256-96", "HMACSHA256",
        CryptoServicesProvider.instance(), 12, 32);

    public static final Entry HMAC_SHA2_512     = new Entry("hmac-sha2-512", "HMACSHA512",
        CryptoServicesProvider.instance(), 64, 64);

    public static final Entry HMAC_SHA2_512_96  = new Entry("hmac-sha2-512-96", "HMACSHA512",
        CryptoServicesProvider.instance(), 12, 64);

    public static final Entry[] ALL             = {
        HMAC_SHA1, HMAC_SHA1_96, HMAC_MD5, HMAC_MD5_96,
        HMAC_SHA2_256, HMAC_SHA2_256_96, HMAC_SHA2_512, HMAC_SHA2_512_96
    };

    /**
     * Holds the same entries as ALL without the two MD5 ones.
     */
    public static final Entry[] FIPS            = {
        HMAC_SHA1, HMAC_SHA1_96, HMAC_SHA2_256, HMAC_SHA2_256_96, HMAC_SHA2_512, HMAC_SHA2_512_96
    };

    public static JceMacFactory init(JceMacFactory factory, Entry... entries) {
        return init(factory, CryptoServicesProvider.instance(), entries);
    }

    /**
     * Entries are applied in argument order; with no entries the factory is returned unchanged.
     */
    public static JceMacFactory init(JceMacFactory factory, String provider, Entry... entries) {
        for (Entry entry : entries) {
            entry.update(factory, provider);
        }
        return factory;
    }

    public static JceMacFactory init(JceMacFactory factory, Provider provider, Entry... entries) {
        for (Entry entry : entries) {
            entry.update(factory, provider);
        }
        return factory;
    }

    public static JceMacFactory initRequired(JceMacFactory factory) {
        return initRequired(factory, CryptoServicesProvider.instance());
    }

    public static JceMacFactory initRequired(JceMacFactory factory, String provider) {
        return init(factory, provider, HMAC_SHA1);
    }

    public static JceMacFactory initRequired(JceMacFactory factory, Provider provider) {
        return init(factory, provider, HMAC_SHA1);
    }

    public static JceMacFactory initRecommended(JceMacFactory factory) {
        return initRecommended(factory, CryptoServicesProvider.instance());
    }
    public static JceMacFactory initRecommended(JceMacFactory factory, String provider) {
        return init(factory, provider, HMAC_SHA2_256, HMAC_SHA1_96);
    }

    public static JceMacFactory initRecommended(JceMacFactory factory, Provider provider) {
        return init(factory, provider, HMAC_SHA2_256, HMAC_SHA1_96);
    }

    public static JceMacFactory initOptional(JceMacFactory factory) {
        return initOptional(factory, CryptoServicesProvider.instance());
    }

    public static JceMacFactory initOptional(JceMacFactory factory, String provider) {
        return init(factory, provider, HMAC_SHA2_256_96, HMAC_SHA2_512, HMAC_SHA2_512_96, HMAC_MD5, HMAC_MD5_96);
    }

    public static JceMacFactory initOptional(JceMacFactory factory, Provider provider) {
        return init(factory, provider, HMAC_SHA2_256_96, HMAC_SHA2_512, HMAC_SHA2_512_96, HMAC_MD5, HMAC_MD5_96);
    }

    public static JceMacFactory initAll(JceMacFactory factory) {
        // Registers the required, then the recommended, then the optional entries on the same
        // factory. All three use the default provider, so set receives HMAC_SHA1 first and
        // HMAC_MD5_96 last.
        return initOptional(initRecommended(initRequired(factory)));
    }

    public static JceMacFactory initAllClient(JceMacFactory factory) {
        return initAllClient(factory, CryptoServicesProvider.instance());
    }

    public static JceMacFactory initAllClient(JceMacFactory factory, String provider) {
        // Passes all eight entries in its own order, then also sets JceMacFactory.Entry.NONE on
        // the returned factory, which no other group here does.
        return init(factory, provider, HMAC_MD5, HMAC_SHA2_256_96, HMAC_SHA2_256, HMAC_SHA2_512_96,
            HMAC_SHA2_512, HMAC_SHA1_96, HMAC_SHA1, HMAC_MD5_96).set(JceMacFactory.Entry.NONE);
    }

    public static JceMacFactory initAllClient(JceMacFactory factory, Provider provider) {
        return init(factory, provider, HMAC_MD5, HMAC_SHA2_256_96, HMAC_SHA2_256, HMAC_SHA2_512_96,
            HMAC_SHA2_512, HMAC_SHA1_96, HMAC_SHA1, HMAC_MD5_96).set(JceMacFactory.Entry.NONE);
    }

    public static JceMacFactory initFipsClient(JceMacFactory factory) {
        // Exists only in a default-provider form; it registers the six FIPS entries, with the
        // SHA-2 ones ahead of the SHA-1 ones.
        return init(factory, CryptoServicesProvider.instance(), HMAC_SHA2_256, HMAC_SHA2_256_96, HMAC_SHA2_512,
            HMAC_SHA2_512_96, HMAC_SHA1, HMAC_SHA1_96);
    }

    /**
     * update does not use this entry's own provider. Each call rebuilds a JceMacFactory.Entry from
     * the name, algorithm and both lengths, using the provider passed to update.
     */
    public static class Entry extends JceMacFactory.Entry {

        public Entry(String name, String algorithm, Object provider, int digestLength, int keyLength) {
            super(name, algorithm, provider, digestLength, keyLength);
        }

        public JceMacFactory update(JceMacFactory factory, String provider) {
            JceMacFactory.Entry entry = JceMacFactory.Entry.entryFor(name, algorithm, provider, digestLength, keyLength);
            return factory.set(entry);
        }

        public JceMacFactory update(JceMacFactory factory, Provider provider) {
            JceMacFactory.Entry entry = JceMacFactory.Entry.entryFor(name, algorithm, provider, digestLength, keyLength);
            return factory.set(entry);
        }
    }

    /**
     * The private constructor blocks instances, since the class holds only static members.
     */
    private JceMacs() { }
}
