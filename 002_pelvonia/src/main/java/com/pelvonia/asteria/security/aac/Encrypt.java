package com.pelvonia.asteria.security.aac;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short secrets (passwords) under a key derived from a keyword: AES in
 * CBC mode with a random IV, the IV and cipher text together written as Base64 text.
 */
public class Encrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    private final SecretKeySpec _key;

    private final SecureRandom _random = new SecureRandom();

    public Encrypt(char[] keyword) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(new String(keyword).getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, key, 0, key.length);
        _key = new SecretKeySpec(key, "AES");
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        _random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, _key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        if (data == null || data.length < IV_LENGTH) {
            throw new GeneralSecurityException("Invalid encrypted data");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, _key, new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /**
     * Encrypts the UTF-8 bytes of the text and returns them as Base64.
     */
    public String encryptEncode(String text) throws GeneralSecurityException {
        return Base64.encode(encrypt(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Reverses encryptEncode.
     */
    public String decryptDecode(String text) throws GeneralSecurityException {
        return new String(decrypt(Base64.decode(text)), StandardCharsets.UTF_8);
    }

    /**
     * Base64 text coding (RFC 4648, no line breaks).
     */
    public static class Base64 {

        private Base64() {
        }

        public static String encode(byte[] data) {
            return java.util.Base64.getEncoder().encodeToString(data);
        }

        public static byte[] decode(String text) {
            return java.util.Base64.getMimeDecoder().decode(text);
        }
    }
}
