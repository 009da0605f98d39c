package com.pelvonia.asteria.security.aac;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short secrets (passwords) under a key derived from a keyword: AES in
 * CBC mode, the cipher text written as Base64 text. The IV is derived from the keyword too, so the
 * same text always gives the same cipher text: Password compares secrets in their encoded form.
 */
public class Encrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec _key;

    private final IvParameterSpec _iv;

    public Encrypt(char[] keyword) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(new String(keyword).getBytes(StandardCharsets.UTF_8));
        _key = new SecretKeySpec(hash, 0, 16, "AES");
        _iv = new IvParameterSpec(hash, 16, 16);
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, _key, _iv);
        return cipher.doFinal(data);
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        if (data == null) {
            throw new GeneralSecurityException("Invalid encrypted data");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, _key, _iv);
        return cipher.doFinal(data);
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
