/*
 * Keeps a registry of named JCE cipher entries and builds an Encryption for each direction. Each
 * entry records a JCE transformation, an optional provider, and the IV and key lengths to request.
 * To build an Encryption, the entry asks the KeyFactory for an IV of blockLength bytes and a key
 * of keyLength bytes for that direction, and maps the mode to a Cipher mode. It then creates the
 * cipher through JceEncryption, and for arcfour128 and arcfour256 it discards the first 1536
 * keystream bytes. Registration order sets the order of encryptions(), and an unknown name causes
 * IllegalArgumentException.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.Parameters;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class JceEncryptionFactory implements EncryptionFactory {

    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    public JceEncryptionFactory(Entry... entries) {
        set(entries);
    }

    /**
     * A later entry with the same name replaces the earlier one but keeps the first one's position
     * in the order.
     */
    public JceEncryptionFactory set(Entry... entries) {
        for (Entry entry : entries)
            this.entries.put(entry.name, entry);

        return this;
    }

    public List<String> encryptions() {
        return new ArrayList<String>(entries.keySet());
    }

    /**
     * An unknown name throws IllegalArgumentException before any key material is requested.
     */
    public Encryption clientToServerEncryptionFor(String name, KeyFactory keyFactory, Mode mode)
        throws OperationException
    {
        Entry entry = entryFor(name);

        return entry.clientToServer(keyFactory, mode);
    }

    public Encryption serverToClientEncryptionFor(String name, KeyFactory keyFactory, Mode mode)
        throws OperationException
    {
        Entry entry = entryFor(name);

        return entry.serverToClient(keyFactory, mode);
    }

    @Override
    public String toString() {
        return "JceEncryptionFactory {" +
            "entries=" + entries +
            '}';
    }

    private Entry entryFor(String name) {
        Entry entry = entries.get(name);
        if (entry == null)
            throw new IllegalArgumentException("Unsupported algorithm: " + name);

        return entry;
    }

    public static class Entry {

        public final String name;
        public final String algorithm;
        /**
         * This field is an Object so it can hold either a provider name or a Provider.
         * encryptionFor dispatches on its runtime type and treats null, or any other type, as no
         * provider.
         */
        public final Object provider;
        public final int blockLength;
        public final int keyLength;

        public static Entry entryFor(String name, String algorithm, String provider, int blockLength, int keyLength) {
            return new Entry(name, algorithm, provider, blockLength, keyLength);
        }

        public static Entry entryFor(String name, String algorithm, Provider provider, int blockLength, int keyLength) {
            return new Entry(name, algorithm, provider, blockLength, keyLength);
        }

        /**
         * The none entry returns Encryption.NULL for both directions and never consults the
         * KeyFactory.
         */
        public static final Entry NONE = new Entry("none", "", null, 8, 1) {
            public Encryption clientToServer(KeyFactory keyFactory, Mode mode) {
                return Encryption.NULL;
            }

            public Encryption serverToClient(KeyFactory keyFactory, Mode mode) {
                return Encryption.NULL;
            }
        };

        protected Entry(String name, String algorithm, Object provider, int blockLength, int keyLength) {
            Parameters.assertNotNull(name);
            this.name = name;

            Parameters.assertNotNull(algorithm);
            this.algorithm = algorithm;

            this.provider = provider;

            // blockLength may be 0 because it is the IV length asked of the KeyFactory, and
            // JceEncryption initialises without an IV when that array is empty. keyLength must be
            // at least 1.
            Parameters.assertGreaterOrEqual(blockLength, 0, "Bad block length.");
            this.blockLength = blockLength;

            Parameters.assertGreater(keyLength, 0, "Bad key length.");
            this.keyLength = keyLength;
        }

        public Encryption clientToServer(KeyFactory keyFactory, Mode mode) throws OperationException {
            try {
                byte[] ivData = keyFactory.ivClientToServer(blockLength);
                byte[] keyData = keyFactory.encryptionKeyClientToServer(keyLength);
                // Mode.ENCRYPTION maps to ENCRYPT_MODE, and every other mode maps to DECRYPT_MODE.
                int cipherMode = mode == Mode.ENCRYPTION ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

                Encryption encryption = encryptionFor(keyData, ivData, cipherMode);

                // The adjustment runs after init, so the discarded bytes come from the start of
                // the new keystream.
                adjust(encryption);

                return encryption;
            } catch (Exception e) {
                throw new OperationException(e);
            }
        }

        public Encryption serverToClient(KeyFactory keyFactory, Mode mode) throws OperationException {
            try {
                byte[] ivData = keyFactory.ivServerToClient(blockLength);
                byte[] keyData = keyFactory.encryptionKeyServerToClient(keyLength);
                int cipherMode = mode == Mode.ENCRYPTION ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

                Encryption encryption = encryptionFor(keyData, ivData, cipherMode);

                adjust(encryption);

                return encryption;
            } catch (Exception e) {
                throw new OperationException(e);
            }
        }

        @Override
        public String toString() {
            return "Entry {" +
                "name='" + name + '\'' +
                ", algorithm='" + algorithm + '\'' +
                ", provider='" + provider + '\'' +
                ", blockLength=" + blockLength +
                ", keyLength=" + keyLength +
                '}';
        }

        /**
         * A String provider selects the provider by name, and a Provider instance is used
         * directly. Otherwise the explicit (String) null cast picks the name overload and means
         * the default providers.
         */
        private Encryption encryptionFor(byte[] keyData, byte[] ivData, int mode) throws Exception {
            return provider instanceof String ?
                JceEncryption.encryptionFor(algorithm, (String) provider, keyData, ivData, mode) :
                provider instanceof Provider ?
                    JceEncryption.encryptionFor(algorithm, (Provider) provider, keyData, ivData, mode) :
                    JceEncryption.encryptionFor(algorithm, (String) null, keyData, ivData, mode);
        }

        private void adjust(Encryption encryption) throws Exception {
            // The match is on the entry name, not on the JCE algorithm, so an RC4 entry registered
            // under another name is not adjusted.
            if ("arcfour128".equals(name) || "arcfour256".equals(name))
                adjustRC4(encryption);
        }

        private void adjustRC4(Encryption encryption) throws Exception {
            byte[] buffer = new byte[1536]; // skips the first 1536 bytes of the keystream

            // Running 1536 zero bytes through the cipher in place advances it past that part of
            // the keystream, and the output is discarded. With RC4, encryption and decryption
            // advance the keystream the same way, so both ends stay in step.
            encryption.apply(buffer, 0, buffer.length, buffer, 0);
        }

    }

}
