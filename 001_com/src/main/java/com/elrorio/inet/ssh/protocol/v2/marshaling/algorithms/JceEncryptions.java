/*
 * Registers SSH cipher entries into a JceEncryptionFactory, each entry pairing an SSH algorithm
 * name with a JCE transformation, a block length and a key length. The init methods loop over
 * chosen Entry constants and have each one build a JceEncryptionFactory.Entry bound to the
 * caller's provider, then pass it to factory.set. The provider is a provider name, a Provider
 * object or, by default, CryptoServicesProvider.instance(). The same factory is returned, so calls
 * can be chained. The preset groups (required, recommended, optional, client, FIPS client) are
 * fixed argument lists to init, and initAll nests three of them.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.crypto.CryptoServicesProvider;

import java.security.Provider;

public class JceEncryptions {

    public static JceEncryptionFactory init(JceEncryptionFactory factory, Entry... entries) {
        return init(factory, CryptoServicesProvider.instance(), entries);
    }

    /**
     * Entries are applied in argument order; with no entries the factory comes back as it was
     * passed in.
     */
    public static JceEncryptionFactory init(JceEncryptionFactory factory, String provider, Entry... entries) {
        for (Entry entry : entries)
            entry.update(factory, provider);
        return factory;
    }

    /**
     * Same loop as the by-name form, but a Provider object is passed, so each entry takes its
     * Provider overload of update.
     */
    public static JceEncryptionFactory init(JceEncryptionFactory factory, Provider provider, Entry... entries) {
        for (Entry entry : entries)
            entry.update(factory, provider);
        return factory;
    }

    /**
     * The required group holds only 3des-cbc.
     */
    public static JceEncryptionFactory initRequired(JceEncryptionFactory factory) {
        return initRequired(factory, CryptoServicesProvider.instance());
    }

    public static JceEncryptionFactory initRequired(JceEncryptionFactory factory, String provider) {
        return init(factory, provider, THREE_DES_CBC);
    }

    public static JceEncryptionFactory initRequired(JceEncryptionFactory factory, Provider provider) {
        return init(factory, provider, THREE_DES_CBC);
    }

    /**
     * The recommended group is aes128-cbc, the three AES CTR sizes and 3des-ctr; aes192-cbc and
     * aes256-cbc sit in the optional group instead.
     */
    public static JceEncryptionFactory initRecommended(JceEncryptionFactory factory) {
        return initRecommended(factory, CryptoServicesProvider.instance());
    }

    public static JceEncryptionFactory initRecommended(JceEncryptionFactory factory, String provider) {
        return init(factory, provider, AES128_CBC, AES128_CTR, AES192_CTR, AES256_CTR, THREE_DES_CTR);
    }

    public static JceEncryptionFactory initRecommended(JceEncryptionFactory factory, Provider provider) {
        return init(factory, provider, AES128_CBC, AES128_CTR, AES192_CTR, AES256_CTR, THREE_DES_CTR);
    }

    /**
     * The optional group holds Blowfish, every Twofish variant, the remaining AES CBC sizes,
     * Serpent, IDEA, CAST and the three arcfour variants.
     */
    public static JceEncryptionFactory initOptional(JceEncryptionFactory factory) {
        return initOptional(factory, CryptoServicesProvider.instance());
    }

    public static JceEncryptionFactory initOptional(JceEncryptionFactory factory, String provider) {
        return init(factory, provider,
                BLOWFISH_CBC, BLOWFISH_CTR,
                TWOFISH_CBC, TWOFISH256_CBC, TWOFISH256_CTR, TWOFISH192_CBC, TWOFISH192_CTR, TWOFISH128_CBC, TWOFISH128_CTR,
                AES256_CBC,
                AES192_CBC,
                SERPENT256_CBC, SERPENT256_CTR, SERPENT192_CBC, SERPENT192_CTR, SERPENT128_CBC, SERPENT128_CTR,
                IDEA_CBC, IDEA_CTR,
                CAST_CBC, CAST_CTR,
                ARCFOUR256, ARCFOUR128, ARCFOUR);
    }

    public static JceEncryptionFactory initOptional(JceEncryptionFactory factory, Provider provider) {
        return init(factory, provider,
                BLOWFISH_CBC, BLOWFISH_CTR,
                TWOFISH_CBC, TWOFISH256_CBC, TWOFISH256_CTR, TWOFISH192_CBC, TWOFISH192_CTR, TWOFISH128_CBC, TWOFISH128_CTR,
                AES256_CBC,
                AES192_CBC,
                SERPENT256_CBC, SERPENT256_CTR, SERPENT192_CBC, SERPENT192_CTR, SERPENT128_CBC, SERPENT128_CTR,
                IDEA_CBC, IDEA_CTR,
                CAST_CBC, CAST_CTR,
                ARCFOUR256, ARCFOUR128, ARCFOUR);
    }

    /**
     * The innermost call runs first, so the required group is set, then the recommended group,
     * then the optional group, each with the default provider and all on the same factory.
     */
    public static JceEncryptionFactory initAll(JceEncryptionFactory factory) {
        return initOptional(initRecommended(initRequired(factory)));
    }

    public static JceEncryptionFactory initAllClient(JceEncryptionFactory factory) {
        return initAllClient(factory, CryptoServicesProvider.instance());
    }

    /**
     * CBC ciphers come first, then CTR, then arcfour, and JceEncryptionFactory.Entry.NONE (not
     * JceEncryptions.NONE) is set last, directly and without a provider. No twofish128 entry
     * appears in this client list.
     */
    public static JceEncryptionFactory initAllClient(JceEncryptionFactory factory, String provider) {
        return init(factory, provider,
                BLOWFISH_CBC,
                AES128_CBC, AES192_CBC, AES256_CBC,
                TWOFISH192_CBC, TWOFISH256_CBC, TWOFISH_CBC,
                SERPENT128_CBC, SERPENT192_CBC, SERPENT256_CBC,
                CAST_CBC,
                IDEA_CBC,
                THREE_DES_CBC,

                AES128_CTR, AES192_CTR, AES256_CTR,
                BLOWFISH_CTR,
                TWOFISH192_CTR, TWOFISH256_CTR,
                SERPENT128_CTR, SERPENT192_CTR, SERPENT256_CTR,
                IDEA_CTR,
                CAST_CTR,
                THREE_DES_CTR,

                ARCFOUR128, ARCFOUR256, ARCFOUR
        ).set(JceEncryptionFactory.Entry.NONE);
    }

    /**
     * Uses the same list and order as the by-name client form, so a change to one must be made to
     * the other as well.
     */
    public static JceEncryptionFactory initAllClient(JceEncryptionFactory factory, Provider provider) {
        return init(factory, provider,
                BLOWFISH_CBC,
                AES128_CBC, AES192_CBC, AES256_CBC,
                TWOFISH192_CBC, TWOFISH256_CBC, TWOFISH_CBC,
                SERPENT128_CBC, SERPENT192_CBC, SERPENT256_CBC,
                CAST_CBC,
                IDEA_CBC,
                THREE_DES_CBC,

                AES128_CTR, AES192_CTR, AES256_CTR,
                BLOWFISH_CTR,
                TWOFISH192_CTR, TWOFISH256_CTR,
                SERPENT128_CTR, SERPENT192_CTR, SERPENT256_CTR,
                IDEA_CTR,
                CAST_CTR,
                THREE_DES_CTR,

                ARCFOUR128, ARCFOUR256, ARCFOUR
        ).set(JceEncryptionFactory.Entry.NONE);
    }

    /**
     * The FIPS client group is AES in both modes plus 3DES in both modes, always with the default
     * provider; unlike the other groups it has no overloads that take a provider.
     */
    public static JceEncryptionFactory initFipsClient(JceEncryptionFactory factory) {
        return init(factory, CryptoServicesProvider.instance(),
                AES128_CBC, AES192_CBC, AES256_CBC,
                AES128_CTR, AES192_CTR, AES256_CTR,
                THREE_DES_CBC,
                THREE_DES_CTR);
    }

    /**
     * Both update forms are overridden to set this constant itself instead of building a
     * provider-bound copy, so its provider stays null whatever the caller passes.
     */
    public static final Entry NONE = new Entry("none", "", null, 8, 1) {
        @Override
        public JceEncryptionFactory update(JceEncryptionFactory factory, String provider) {
            return factory.set(NONE);
        }

        @Override
        public JceEncryptionFactory update(JceEncryptionFactory factory, Provider provider) {
            return factory.set(NONE);
        }
    };

    /**
     * The arguments are SSH name, JCE transformation, block length and key length, in bytes: 3des
     * has an 8-byte block and a 24-byte key, three 8-byte DES keys. The provider stored here is
     * not read by update, which uses the caller's provider.
     */
    public static final Entry THREE_DES_CBC = new Entry("3des-cbc", "DESede/CBC/NoPadding", CryptoServicesProvider.instance(), 8, 24);
    public static final Entry THREE_DES_CTR = new Entry("3des-ctr", "DESede/CTR/NoPadding", CryptoServicesProvider.instance(), 8, 24);
    public static final Entry BLOWFISH_CBC = new Entry("blowfish-cbc", "Blowfish/CBC/NoPadding", CryptoServicesProvider.instance(), 8, 16);
    public static final Entry BLOWFISH_CTR = new Entry("blowfish-ctr", "Blowfish/CTR/NoPadding", CryptoServicesProvider.instance(), 8, 16);
    /**
     * Twofish, AES and Serpent use a 16-byte block, and the key length is the bit size in the name
     * divided by 8, e.g. twofish192 gives 192 / 8 = 24.
     */
    public static final Entry TWOFISH128_CBC = new Entry("twofish128-cbc", "Twofish/CBC/NoPadding", CryptoServicesProvider.instance(), 16, 16);
    public static final Entry TWOFISH128_CTR = new Entry("twofish128-ctr", "Twofish/CTR/NoPadding", CryptoServicesProvider.instance(), 16, 16);
    public static final Entry TWOFISH192_CBC = new Entry("twofish192-cbc", "Twofish/CBC/NoPadding", CryptoServicesProvider.instance(), 16, 24);
    public static final Entry TWOFISH192_CTR = new Entry("twofish192-ctr", "Twofish/CTR/NoPadding", CryptoServicesProvider.instance(), 16, 24);
    /**
     * twofish-cbc and twofish256-cbc differ only in SSH name; both map to Twofish/CBC with a
     * 32-byte key.
     */
    public static final Entry TWOFISH_CBC = new Entry("twofish-cbc", "Twofish/CBC/NoPadding", CryptoServicesProvider.instance(), 16, 32);
    public static final Entry TWOFISH256_CBC = new Entry("twofish256-cbc", "Twofish/CBC/NoPadding", CryptoServicesProvider.instance(), 16, 32);
    public static final Entry TWOFISH256_CTR = new Entry("twofish256-ctr", "Twofish/CTR/NoPadding", CryptoServicesProvider.instance(), 16, 32);
    public static final Entry AES128_CBC = new Entry("aes128-cbc", "AES/CBC/NoPadding", CryptoServicesProvider.instance(), 16, 16);
    public static final Entry AES128_CTR = new Entry("aes128-ctr", "AES/CTR/NoPadding", CryptoServicesProvider.instance(), 16, 16);
    public static final Entry AES192_CBC = new Entry("aes192-cbc", "AES/CBC/NoPadding", CryptoServicesProvider.instance(), 16, 24);
    public static final Entry AES192_CTR = new Entry("aes192-ctr", "AES/CTR/NoPadding", CryptoServicesProvider.instance(), 16, 24);
    public static final Entry AES256_CBC = new Entry("aes256-cbc", "AES/CBC/NoPadding", CryptoServicesProvider.instance(), 16, 32);
    public static final Entry AES256_CTR = new Entry("aes256-ctr", "AES/CTR/NoPadding", CryptoServicesProvider.instance(), 16, 32);
    public static final Entry SERPENT128_CBC = new Entry("serpent128-cbc", "SERPENT/CBC/NoPadding", CryptoServicesProvider.instance(), 16, 16);
    public static final Entry SERPENT128_CTR = new Entry("serpent128-ctr", "SERPENT/CTR/NoPadding", CryptoServicesProvider.instance(), 16, 16);
    public static final Entry SERPENT192_CBC = new Entry("serpent192-cbc", "SERPENT/CBC/NoPadding", CryptoServicesProvider.instance(), 16, 24);
    public static final Entry SERPENT192_CTR = new Entry("serpent192-ctr", "SERPENT/CTR/NoPadding", CryptoServicesProvider.instance(), 16, 24);
    public static final Entry SERPENT256_CBC = new Entry("serpent256-cbc", "SERPENT/CBC/NoPadding", CryptoServicesProvider.instance(), 16, 32);
    public static final Entry SERPENT256_CTR = new Entry("serpent256-ctr", "SERPENT/CTR/NoPadding", CryptoServicesProvider.instance(), 16, 32);
    public static final Entry IDEA_CBC = new Entry("idea-cbc", "IDEA/CBC/NoPadding", CryptoServicesProvider.instance(), 8, 16);
    public static final Entry IDEA_CTR = new Entry("idea-ctr", "IDEA/CTR/NoPadding", CryptoServicesProvider.instance(), 8, 16);
    public static final Entry CAST_CBC = new Entry("cast128-cbc", "CAST5/CBC/NoPadding", CryptoServicesProvider.instance(), 8, 16);
    public static final Entry CAST_CTR = new Entry("cast128-ctr", "CAST5/CTR/NoPadding", CryptoServicesProvider.instance(), 8, 16);
    /**
     * ARC4 is a stream cipher, hence block length 0. arcfour and arcfour128 share the
     * transformation and a 16-byte key and differ only in name, while arcfour256 takes 32 bytes.
     */
    public static final Entry ARCFOUR = new Entry("arcfour", "ARC4", CryptoServicesProvider.instance(), 0, 16);
    public static final Entry ARCFOUR128 = new Entry("arcfour128", "ARC4", CryptoServicesProvider.instance(), 0, 16);
    public static final Entry ARCFOUR256 = new Entry("arcfour256", "ARC4", CryptoServicesProvider.instance(), 0, 32);

    /**
     * Lists every cipher constant except NONE, grouped by algorithm and key size.
     */
    public static final Entry[] ALL = new Entry[]{
            THREE_DES_CBC, THREE_DES_CTR,
            BLOWFISH_CBC, BLOWFISH_CTR,
            TWOFISH128_CBC, TWOFISH128_CTR,
            TWOFISH192_CBC, TWOFISH192_CTR,
            TWOFISH_CBC,
            TWOFISH256_CBC, TWOFISH256_CTR,
            AES128_CBC, AES128_CTR,
            AES192_CBC, AES192_CTR,
            AES256_CBC, AES256_CTR,
            SERPENT128_CBC, SERPENT128_CTR,
            SERPENT192_CBC, SERPENT192_CTR,
            SERPENT256_CBC, SERPENT256_CTR,
            IDEA_CBC, IDEA_CTR,
            CAST_CBC, CAST_CTR,
            ARCFOUR, ARCFOUR128, ARCFOUR256
    };

    /**
     * Holds the same eight AES and 3DES entries that initFipsClient applies.
     */
    public static final Entry[] FIPS = new Entry[]{
            THREE_DES_CBC, THREE_DES_CTR,
            AES128_CBC, AES192_CBC, AES256_CBC,
            AES128_CTR, AES192_CTR, AES256_CTR
    };

    /**
     * Static holder; it is never instantiated.
     */
    private JceEncryptions() {
    }

    /**
     * Template that yields a provider-bound JceEncryptionFactory.Entry on demand. The provider
     * given to the constructor is kept by the base class, but update builds its copy with the
     * caller's provider instead.
     */
    public static class Entry extends JceEncryptionFactory.Entry {

        public Entry(String name, String algorithm, Object provider, int blockLength, int keyLength) {
            super(name, algorithm, provider, blockLength, keyLength);
        }

        /**
         * Copies name, transformation and both lengths into a new factory entry with the named
         * provider; the result is whatever factory.set returns.
         */
        public JceEncryptionFactory update(JceEncryptionFactory factory, String provider) {
            JceEncryptionFactory.Entry entry = JceEncryptionFactory.Entry.entryFor(name, algorithm, provider, blockLength, keyLength);
            return factory.set(entry);
        }

        public JceEncryptionFactory update(JceEncryptionFactory factory, Provider provider) {
            JceEncryptionFactory.Entry entry = JceEncryptionFactory.Entry.entryFor(name, algorithm, provider, blockLength, keyLength);
            return factory.set(entry);
        }
    }

}
