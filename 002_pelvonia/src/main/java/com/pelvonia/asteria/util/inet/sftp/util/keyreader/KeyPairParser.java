/*
 * Restores a public/private key pair from the bytes of a key file through a fixed sequence of
 * hooks that each format subclass fills in. restoreKeyPair extracts a format-specific KeyPairData
 * holder. Only when isEncrypted says so does it build a decryption cipher and let decrypt replace
 * the holder's payload. parseKeyPair then turns the holder into a KeyPair. The holder is the only
 * state passed between hooks, and decrypt changes it in place.
 */
package com.pelvonia.asteria.util.inet.sftp.util.keyreader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public abstract class KeyPairParser {
    /**
     * Transformations with no padding, so doFinal returns every decrypted byte and its input must
     * be a whole number of cipher blocks.
     */
    protected static final String CIPHER_DES3_CBC_NOPADDING = "DESede/CBC/NoPadding";
    protected static final String CIPHER_AES_CBC_NOPADDING = "AES/CBC/NoPadding";

    protected static final String KEY_TYPE_DES3 = "DESede";
    protected static final String KEY_TYPE_AES = "AES";

    interface KeyPairData {
    }

    /**
     * Pairs the JCE transformation passed to Cipher.getInstance with the key algorithm and key
     * length in bytes that getDecryptionKey must produce.
     */
    protected static class AlgorithmInfo {
        protected final String _jceCipherName;
        protected final String _keyAlgorithm;
        protected final int _keySize;

        protected AlgorithmInfo(String jceCipherName, String keyAlgorithm, int keySize) {
            _jceCipherName = jceCipherName;
            _keyAlgorithm = keyAlgorithm;
            _keySize = keySize;
        }
    }

    protected static final String NO_ENCRYPTION = "none";

    /**
     * Both arguments must be non-null, otherwise NullPointerException; an empty passphrase still
     * passes. IOException and GeneralSecurityException from decryption or parsing become
     * FormatException with the same message. Anything thrown by extractKeyPairData escapes
     * unwrapped because that call sits outside the try.
     */
    public KeyPair restoreKeyPair(byte[] keyfileData, String passphrase) throws FormatException {
        if (keyfileData != null && passphrase != null) {
            KeyPairData keyPairData = extractKeyPairData(keyfileData);

            try {
                if (isEncrypted(keyPairData)) {
                    decrypt(createCipher(passphrase, keyPairData), keyPairData);
                }

                return parseKeyPair(keyPairData);
            }
            catch (IOException e) {
                throw new FormatException(e.getMessage());
            }
            catch (GeneralSecurityException e) {
                throw new FormatException(e.getMessage());
            }
        }
        else {
            throw new NullPointerException("Null reference is not allowed.");
        }
    }

    /**
     * The steps run in a fixed order. Algorithm info comes first because it names both the
     * transformation and the key to derive, and the IV comes last because its length is the block
     * size of the created cipher. Any failure, including a runtime exception from a hook, is
     * rethrown as FormatException.
     */
    protected Cipher createCipher(String passphrase, KeyPairData keyPairData) throws FormatException {
        try {
            AlgorithmInfo info = getDecryptionAlgorithmInfo(keyPairData);
            Cipher cipher = Cipher.getInstance(info._jceCipherName);
            Key key = getDecryptionKey(info._keyAlgorithm, info._keySize, passphrase, keyPairData);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    new IvParameterSpec(getDecryptionIv(cipher.getBlockSize(), keyPairData)));
            return cipher;
        }
        catch (Exception e) {
            throw new FormatException(e.getMessage());
        }
    }

    protected abstract KeyPairData extractKeyPairData(byte[] keyfileData);

    protected abstract boolean isEncrypted(KeyPairData keyPairData);

    protected abstract AlgorithmInfo getDecryptionAlgorithmInfo(KeyPairData keyPairData);

    protected abstract Key getDecryptionKey(String keyAlgorithm, int keySize, String passphrase, KeyPairData keyPairData);

    protected abstract byte[] getDecryptionIv(int blocksize, KeyPairData keyPairInfo);

    protected abstract void decrypt(Cipher cipher, KeyPairData keyPairData) throws GeneralSecurityException, IOException;

    protected abstract KeyPair parseKeyPair(KeyPairData keyPairData) throws FormatException, IOException, GeneralSecurityException;

    /**
     * Both specs go through one KeyFactory for transAlg, so the public and private halves must
     * describe the same algorithm.
     */
    protected KeyPair createKeyPair(String transAlg, KeySpec publicKeySpec, KeySpec privateKeySpec) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance(transAlg);
        PublicKey pubKey = factory.generatePublic(publicKeySpec);
        PrivateKey prvKey = factory.generatePrivate(privateKeySpec);
        return new KeyPair(pubKey, prvKey);
    }

}
