/*
 * Wraps a javax.crypto Cipher as an Encryption. The static encryptionFor methods look up a cipher
 * by transformation name, either from the default providers or from a named or given provider.
 * They then build a SecretKeySpec from the raw key bytes, initialise the cipher with or without an
 * IV, and wrap it. Any failure during lookup or init is rethrown as OperationException. After
 * that, apply feeds data through cipher.update, so the cipher's state carries on from one call to
 * the next.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.Parameters;

import java.security.Key;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JceEncryption implements Encryption {

    /**
     * A null provider name selects the default provider search order.
     */
    public static Encryption encryptionFor(String name, String provider, byte[] keyData, byte[] ivData, int mode) throws OperationException {
        try {
            Cipher cipher = provider != null ? Cipher.getInstance(name, provider) : Cipher.getInstance(name);

            return encryptionFor(cipher, keyData, ivData, mode);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    public static Encryption encryptionFor(String name, Provider provider, byte[] keyData, byte[] ivData, int mode) throws OperationException {
        try {
            Cipher cipher = provider != null ? Cipher.getInstance(name, provider) : Cipher.getInstance(name);

            return encryptionFor(cipher, keyData, ivData, mode);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    private static Encryption encryptionFor(
        Cipher cipher,
        byte[] keyData,
        byte[] ivData,
        int mode) throws Exception
    {
        Key key = keyFor(cipher.getAlgorithm(), keyData);

        // An empty IV array means the cipher is initialised without parameters, as a stream cipher
        // such as RC4 expects.
        if (ivData.length > 0) {
            AlgorithmParameterSpec iv = new IvParameterSpec(ivData);

            cipher.init(mode, key, iv);
        }
        else
            cipher.init(mode, key);

        return new JceEncryption(cipher);
    }

    private static Key keyFor(String algorithm, byte[] keyData) {
        // The key algorithm is the transformation up to the first slash. For example,
        // "AES/CTR/NoPadding" gives "AES", while a name with no slash, or one that starts with a
        // slash, is used whole.
        int separatorPosition = algorithm.indexOf('/');
        if (separatorPosition > 0) algorithm = algorithm.substring(0, separatorPosition);

        return new SecretKeySpec(keyData, algorithm);
    }

    private final Cipher cipher;

    public JceEncryption(Cipher cipher) {
        Parameters.assertNotNull(cipher);

        this.cipher = cipher;
    }

    /**
     * Cipher.getBlockSize returns 0 for a cipher that isn't a block cipher.
     */
    public int blockLength() {
        return cipher.getBlockSize();
    }

    public void apply(byte[] data, int offset, int length, byte[] buffer, int bufferOffset) throws OperationException {
        try {
            // This calls update rather than doFinal, so the cipher state continues across packets.
            // The input and output arrays may be the same, and adjustRC4 relies on that.
            cipher.update(data, offset, length, buffer, bufferOffset);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    @Override
    public String toString() {
        return "JceEncryption {" +
            "cipher=" + cipher.getAlgorithm() +
            '}';
    }

}
