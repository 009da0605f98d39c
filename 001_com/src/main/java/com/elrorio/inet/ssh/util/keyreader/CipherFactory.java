/*
 * Keeps a registry of named block ciphers, each mapped to a JCE transformation and a key size, and
 * builds Cipher objects from it. Every map key is the upper-cased name, so "aes-128-cbc" and
 * "AES-128-CBC" reach the same Entry. The encipher and decipher paths look up the Entry, ask the
 * given IKeyFactory for a key of the entry's base algorithm and key size and for an IV sized to
 * the cipher's block size, and then initialise the cipher in the requested mode.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Assert;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class CipherFactory {
    /**
     * Created lazily by getGlobalInstance, whose synchronized modifier keeps concurrent first
     * calls from building two instances.
     */
    private static CipherFactory instance;
    /**
     * Maps each upper-cased name to an Entry; the casts on read rely on add and the copy
     * constructor putting nothing else into it.
     */
    private final HashMap entries;


    public static synchronized CipherFactory getGlobalInstance() {
        if (instance == null) {
            instance = new CipherFactory();
        }
        return instance;
    }


    public CipherFactory() {
        entries = new HashMap();
    }


    public CipherFactory(CipherFactory that) {
        Assert.notNull(that);

        entries = new HashMap();
        // Only the mappings are copied, so both factories share the same Entry objects, whose
        // fields are all final.
        entries.putAll(that.entries);
    }


    public void add(String name, String jceName, int keySize) {
        // A duplicate name in any letter case is rejected before the put, and a null name fails
        // earlier in toUpperCase.
        Assert.isTrue(!contains(name), "cipher already added");
        entries.put(name.toUpperCase(), new Entry(name, jceName, keySize));
    }


    public void remove(String name) {
        Assert.isTrue(contains(name), "no such cipher");
        entries.remove(name.toUpperCase());
    }


    public void clear() {
        entries.clear();
    }


    public boolean contains(String name) {
        return entries.containsKey(name.toUpperCase());
    }


    public Cipher createCipher(String name) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return getEntry(name).createCipher();
    }


    public Cipher createEncipher(String name, IKeyFactory keyFactory) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return getEntry(name).createCipher(keyFactory, Cipher.ENCRYPT_MODE);
    }


    public Cipher createDecipher(String name, IKeyFactory keyFactory) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return getEntry(name).createCipher(keyFactory, Cipher.DECRYPT_MODE);
    }


    public String getAlgorithm(String name) {
        return getEntry(name).getAlgorithm();
    }


    public int getKeySize(String name) {
        return getEntry(name).getKeySize();
    }


    /**
     * Every lookup goes through here, so an unregistered name fails the assertion instead of
     * producing a null Entry.
     */
    private Entry getEntry(String name) {
        Assert.isTrue(contains(name), "no such cipher");
        return (Entry) entries.get(name.toUpperCase());
    }


    public static class Entry {
        private static final char SEPARATOR = '/';
        private final String name;
        private final String algorithm;
        private final String jceName;
        private final int keySize;


        public Entry(String name, String fullAlgorithm, int keySize) {
            Assert.isValidString(name);
            Assert.isValidString(fullAlgorithm);
            Assert.greater(keySize, 0, "bad key size");

            this.name = name;
            this.jceName = fullAlgorithm;
            this.keySize = keySize;

            // The base algorithm is the text before the first '/': "DESede/CBC/NoPadding" gives
            // "DESede", while a bare "AES" is kept whole.
            int index = this.jceName.indexOf(SEPARATOR);
            algorithm = index >= 0 ? this.jceName.substring(0, index) : this.jceName;
        }


        public String getName() {
            return name;
        }


        public String getAlgorithm() {
            return algorithm;
        }


        public String getJceName() {
            return jceName;
        }


        public int getKeySize() {
            return keySize;
        }


        public Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
            return Cipher.getInstance(jceName);
        }


        public Cipher createCipher(IKeyFactory keyFactory, int opmode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
            Cipher cipher = Cipher.getInstance(jceName);
            // The key factory gets the base algorithm and the key size. The IV is requested only
            // after getInstance, because its length is the cipher's block size: 8 bytes for DESede
            // and 16 for AES.
            Key key = keyFactory.createKey(algorithm, keySize);
            cipher.init(opmode, key, new IvParameterSpec(keyFactory.createIv(cipher.getBlockSize())));
            return cipher;
        }
    }
}
