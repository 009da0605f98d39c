/*
 * Wraps input and output streams in JCE cipher streams for a block cipher in CBC mode with PKCS5
 * padding, using the key it is given. Each wrap builds a fresh Cipher through cipherFor, in
 * encrypt mode for protect and decrypt mode for unprotect. Because of this, bytes protected on one
 * side can be unprotected on the other with the same algorithm and key. Any setup failure, such as
 * an unknown algorithm or a bad key length, surfaces as an OperationException.
 */
package com.elrorio.util.io;

import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JceStreamProtectionService implements StreamProtectionService {

    /**
     * The caller's algorithm name fills the placeholder, so "AES" gives the transformation
     * "AES/CBC/PKCS5Padding", and the same name is used for the key spec.
     */
    private static final String ALGORITHM_TEMPLATE = "%s/CBC/PKCS5Padding";

    private final String algorithm;
    private final byte[] key;

    public JceStreamProtectionService(String algorithm, byte[] key) {
        Parameters.assertNotNull(algorithm);
        this.algorithm = algorithm;
        Parameters.assertNotNull(key);
        this.key = key;
    }

    @Override
    public InputStream protect(InputStream base) throws IOException {
        try {
            Cipher cipher = cipherFor(Cipher.ENCRYPT_MODE);
            return new CipherInputStream(base, cipher);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    @Override
    public InputStream unprotect(InputStream base) throws IOException {
        try {
            Cipher cipher = cipherFor(Cipher.DECRYPT_MODE);
            return new CipherInputStream(base, cipher);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    @Override
    public OutputStream protect(OutputStream base) throws IOException {
        try {
            Cipher cipher = cipherFor(Cipher.ENCRYPT_MODE);
            return new CipherOutputStream(base, cipher);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    @Override
    public OutputStream unprotect(OutputStream base) throws IOException {
        try {
            Cipher cipher = cipherFor(Cipher.DECRYPT_MODE);
            return new CipherOutputStream(base, cipher);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    private Cipher cipherFor(int mode) throws Exception {
        String name = String.format(ALGORITHM_TEMPLATE, algorithm);
        Cipher cipher = Cipher.getInstance(name);
        // All-zero IV of one block, identical for both directions.
        byte[] iv = new byte[cipher.getBlockSize()];
        cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        return cipher;
    }
}
