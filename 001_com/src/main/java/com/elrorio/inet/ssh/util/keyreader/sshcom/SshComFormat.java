/*
 * Reads an SSH.com private key file into a KeyPair. The armored text loses its start, stop and
 * header lines and is base64-decoded. The body must then pass the magic number and key type
 * checks, and is decrypted with a passphrase-derived 3DES key when its cipher asks for it. Finally
 * the subclass parses the integers. Subclasses supply only the type prefix and the integer layout,
 * while the shared readers here check each length word against the bytes left.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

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
 * SSH Communications Security key file: "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----", header
 * lines, and a base64 body holding the magic number, the key type, the cipher ("none" or
 * "3des-cbc") and the key data. Integers in the key data carry their length in bits.
 */
public abstract class SshComFormat implements KeyPairFormat {

    private static final String START_LINE = "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----";
    private static final String STOP_LINE = "---- END SSH2 ENCRYPTED PRIVATE KEY ----";
    /**
     * The first int of the decoded body must equal this value, or the file is rejected as a bad
     * format.
     */
    private static final int MAGIC = 0x3f6ff9eb;

    public KeyPair restoreKeyPair(byte[] data, String passphrase) throws FormatException {
        Assert.notNull(data);
        Assert.notNull(passphrase);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBody(new String(data, StandardCharsets.US_ASCII))));
            if (in.readInt() != MAGIC) {
                throw new FormatException("Bad format.");
            }
            in.readInt(); // total length
            String keyType = readString(in);
            // A prefix match lets one subclass accept every type name of its family, such as
            // "if-modn{sign{rsa...}}" for the prefix "if-modn".
            if (!keyType.startsWith(getKeyTypePrefix())) {
                throw new FormatException("Unsupported key type: " + keyType);
            }
            String cipher = readString(in);
            byte[] keyData = readBytes(in);
            if ("3des-cbc".equals(cipher)) {
                keyData = decrypt(keyData, passphrase);
            } else if (!"none".equals(cipher)) {
                throw new FormatException("Unsupported cipher: " + cipher);
            }
            DataInputStream keyIn = new DataInputStream(new ByteArrayInputStream(keyData));
            // The key data begins with its own length; after decryption with a wrong passphrase
            // this word is typically meaningless, so a negative value or one past the bytes left
            // is reported as corruption or a bad passphrase.
            int length = keyIn.readInt();
            if (length < 0 || length > keyIn.available()) {
                throw new FormatException("File corrupted or bad passphrase.");
            }
            return restoreKeyPair(keyIn).toKeyPair();
        } catch (FormatException e) {
            throw e;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new FormatException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }

    /**
     * The start of the key type name, e.g. "if-modn" for RSA.
     */
    protected abstract String getKeyTypePrefix();

    protected abstract KeyPairSpec restoreKeyPair(DataInputStream keyData) throws IOException;

    /**
     * An integer stored as its length in bits followed by its bytes.
     */
    protected static BigInteger readBitsMpint(DataInputStream in) throws IOException {
        // The byte count rounds the bit count up: 1024 bits give (1024 + 7) / 8 = 128 bytes, 1 bit
        // gives 1 byte, and 0 bits give no bytes and so the value zero.
        int bits = in.readInt();
        int length = (bits + 7) / 8;
        if (bits < 0 || length > in.available()) {
            throw new IOException("File corrupted or bad passphrase.");
        }
        byte[] data = new byte[length];
        in.readFully(data);
        // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a set top bit does not
        // make the value negative.
        return new BigInteger(1, data);
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.US_ASCII);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // Checking the length word against the bytes left rejects a negative or oversized count
        // before the array is allocated.
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("Bad format.");
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /**
     * Header lines ("name: value", continued by a trailing backslash) are skipped; the rest up to
     * the stop line is the base64 body.
     */
    private static byte[] readBody(String text) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(text));
        String line = reader.readLine();
        if (line == null || !line.trim().equals(START_LINE)) {
            throw new FormatException("Bad format.");
        }
        StringBuilder body = new StringBuilder();
        boolean continued = false;
        for (line = reader.readLine(); line != null && !line.trim().equals(STOP_LINE); line = reader.readLine()) {
            // A line is a header if it continues one ending in a backslash, or if it holds a colon
            // while no body text has been collected; once the body has started, a colon no longer
            // marks a header.
            boolean header = continued || (body.length() == 0 && line.indexOf(':') >= 0);
            continued = header && line.endsWith("\\");
            if (!header) {
                body.append(line.trim());
            }
        }
        if (line == null) {
            throw new FormatException("Bad format.");
        }
        // Lines are joined with no separator; invalid base64 throws IllegalArgumentException,
        // which restoreKeyPair turns into a FormatException.
        return Base64.getDecoder().decode(body.toString());
    }

    /**
     * The 3DES key is MD5(passphrase) followed by MD5(passphrase + MD5(passphrase)), cut to 24
     * bytes; the IV is zero.
     */
    private static byte[] decrypt(byte[] data, String passphrase) throws GeneralSecurityException {
        byte[] secret = passphrase.getBytes(StandardCharsets.UTF_8);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // digest() also resets the MD5 state, so the second hash starts fresh over the passphrase
        // followed by the first hash.
        byte[] first = md5.digest(secret);
        md5.update(secret);
        md5.update(first);
        byte[] second = md5.digest();
        byte[] key = new byte[24];
        System.arraycopy(first, 0, key, 0, 16);
        System.arraycopy(second, 0, key, 16, 8);
        // Without padding the data length must be a multiple of the 8-byte block, or doFinal
        // throws and the caller reports it as a FormatException.
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /**
     * Formats compare by class alone, so any two instances of the same subclass are equal and
     * share a hash code.
     */
    public boolean equals(Object obj) {
        return obj != null && getClass().equals(obj.getClass());
    }

    public int hashCode() {
        return getClass().hashCode();
    }
}
