package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.util.Assert;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PuTTY key file (version 2): "PuTTY-User-Key-File-2: type" and "Encryption:" headers, then the
 * public and private blobs in base64, each introduced by its line count. An "aes256-cbc" private
 * blob is decrypted with a key derived from the passphrase by SHA-1.
 */
public abstract class PuttyFormat implements KeyPairFormat {

    private static final String FILE_HEADER = "PuTTY-User-Key-File-2:";
    private static final String ENCRYPTION_HEADER = "Encryption:";
    private static final String PUBLIC_LINES_HEADER = "Public-Lines:";
    private static final String PRIVATE_LINES_HEADER = "Private-Lines:";
    private static final String AES256_CBC = "aes256-cbc";

    public KeyPair restoreKeyPair(byte[] data, String passphrase) throws FormatException {
        Assert.notNull(data);
        Assert.notNull(passphrase);
        try {
            BufferedReader reader = new BufferedReader(new StringReader(new String(data, StandardCharsets.US_ASCII)));
            String type = header(reader.readLine(), FILE_HEADER);
            if (!getKeyType().equals(type)) {
                throw new FormatException("Unsupported key type: " + type);
            }
            String encryption = header(reader.readLine(), ENCRYPTION_HEADER);
            reader.readLine(); // Comment
            byte[] publicBlob = readBlob(reader, PUBLIC_LINES_HEADER);
            byte[] privateBlob = readBlob(reader, PRIVATE_LINES_HEADER);
            if (AES256_CBC.equals(encryption)) {
                privateBlob = decrypt(privateBlob, passphrase);
            } else if (!"none".equals(encryption)) {
                throw new FormatException("Unsupported encryption: " + encryption);
            }
            return restoreKeyPair(new DataInputStream(new ByteArrayInputStream(publicBlob)),
                                  new DataInputStream(new ByteArrayInputStream(privateBlob))).toKeyPair();
        } catch (FormatException e) {
            throw e;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new FormatException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }

    /**
     * The key type name of the file header, e.g. "ssh-rsa".
     */
    protected abstract String getKeyType();

    protected abstract KeyPairSpec restoreKeyPair(DataInputStream publicBlob, DataInputStream privateBlob) throws IOException;

    protected static String readString(DataInputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.US_ASCII);
    }

    protected static BigInteger readMpint(DataInputStream in) throws IOException {
        return new BigInteger(1, readBytes(in));
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("File corrupted or bad passphrase.");
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static String header(String line, String name) throws FormatException {
        if (line == null || !line.startsWith(name)) {
            throw new FormatException("Bad format.");
        }
        return line.substring(name.length()).trim();
    }

    private static byte[] readBlob(BufferedReader reader, String name) throws IOException {
        int lines = Integer.parseInt(header(reader.readLine(), name));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            String line = reader.readLine();
            if (line == null) {
                throw new FormatException("Bad format.");
            }
            text.append(line.trim());
        }
        return Base64.getDecoder().decode(text.toString());
    }

    /**
     * The AES key is SHA-1 of (0,0,0,0 + passphrase) followed by SHA-1 of (0,0,0,1 + passphrase),
     * cut to 32 bytes; the IV is zero.
     */
    private static byte[] decrypt(byte[] data, String passphrase) throws GeneralSecurityException {
        byte[] secret = passphrase.getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[32];
        for (int i = 0; i < 2; i++) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(new byte[]{0, 0, 0, (byte) i});
            sha1.update(secret);
            byte[] digest = sha1.digest();
            System.arraycopy(digest, 0, key, i * 20, Math.min(20, 32 - i * 20));
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    public boolean equals(Object obj) {
        return obj != null && getClass().equals(obj.getClass());
    }

    public int hashCode() {
        return getClass().hashCode();
    }
}
