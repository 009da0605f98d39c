/*
 * Reads a PEM-style private key block whose BEGIN and END lines name the subclass's algorithm, and
 * collects its Proc-Type and DEK-Info values and its base64 body into a Record. When the record
 * reports encryption, it is decrypted with a key derived from the passphrase and the DEK-Info IV.
 * Subclasses supply the algorithm name used in the marker lines and turn the plain Record into a
 * KeyPairSpec. Layout errors surface as IllegalArgumentException, while IO and security errors
 * after parsing become FormatException.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.inet.util.Base64;
import com.elrorio.util.Assert;
import com.elrorio.util.StringTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

public abstract class OpenSSHFormat implements KeyPairFormat {
    private static final String START_LINE_PREFIX = "-----BEGIN ";
    private static final String STOP_LINE_PREFIX = "-----END ";
    private static final String LINE_SUFFIX = " PRIVATE KEY-----";
    private static final String KEY_SEPARATOR = ":";
    private static final String PROC_TYPE_FIELD = "Proc-Type:";
    private static final String DEK_INFO_FIELD = "DEK-Info:";
    private static final String DATA_SEPARATOR = ",";

    private final Base64 base64Coder;
    private final CipherFactory cipherFactory;


    protected OpenSSHFormat() {
        base64Coder = new Base64();
        // Each format keeps its own factory, registered under the DEK-Info algorithm names. The
        // sizes are key lengths in bytes, since KeyFactory cuts its derived buffer to that many
        // bytes.
        cipherFactory = new CipherFactory();
        cipherFactory.add("DES-EDE3-CBC", "DESede/CBC/NoPadding", 24);
        cipherFactory.add("AES-128-CBC", "AES/CBC/NoPadding", 16);
    }


    public KeyPair restoreKeyPair(byte[] data, String passphrase) throws FormatException {
        Assert.notNull(data);
        Assert.notNull(passphrase);

        Record record = restoreRecord(data);
        try {
            if (record.isEncrypted()) {
                // The same IV seeds the key derivation and, through createIv, the cipher's own IV.
                KeyFactory keyFactory = new KeyFactory(passphrase, record.getIv());
                record = record.decrypt(cipherFactory, keyFactory);
            }
            return restoreKeyPair(record).toKeyPair();
        } catch (IOException e) {
            throw new FormatException(e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new FormatException(e.getMessage());
        }
    }


    protected abstract String getAlgorithm();


    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;


    private Record restoreRecord(byte[] data) {
        try {
            String[] recordLines = restoreRecordData(new String(data, StandardCharsets.US_ASCII));
            String[] procTypeParts = StringTools.split(getFieldValue(PROC_TYPE_FIELD, recordLines), DATA_SEPARATOR, false);
            // With fewer than two comma-separated parts, the type is left empty.
            String procType = procTypeParts.length >= 2 ? procTypeParts[0] : "";
            // DEK-Info is read as algorithm then hex IV: "AES-128-CBC,0A1B" gives the algorithm
            // "AES-128-CBC" and the IV bytes 0x0A and 0x1B. Otherwise the record gets "none" and
            // an empty IV.
            String[] dekInfoParts = StringTools.split(getFieldValue(DEK_INFO_FIELD, recordLines), DATA_SEPARATOR, false);
            String encryprionAlgorithm = dekInfoParts.length >= 2 ? dekInfoParts[0] : "none";
            byte[] iv = dekInfoParts.length >= 2 ? createIv(dekInfoParts[1].trim()) : new byte[0];
            byte[] keyData = restoreKeyPairData(recordLines);
            return new Record(getAlgorithm(), procType, encryprionAlgorithm, iv, keyData);
        } catch (Exception e) {
            // Any exception above, from a missing marker to bad hex, is reported only as "bad
            // format".
            throw new IllegalArgumentException("bad format");
        }
    }


    private String[] restoreRecordData(String data) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(data));

        String startLine = reader.readLine();
        Assert.isTrue(startLine != null && startLine.startsWith(START_LINE_PREFIX + getAlgorithm() + LINE_SUFFIX), "Bad format.");

        List lines = new ArrayList();

        String line = reader.readLine();
        while (line != null) {
            lines.add(line);
            line = reader.readLine();
        }

        // The last line read must be the END marker, so a blank line after it also fails. A file
        // holding only the BEGIN line makes this remove throw.
        String stopLine = (String) lines.remove(lines.size() - 1);
        Assert.isTrue(stopLine.startsWith(STOP_LINE_PREFIX + getAlgorithm() + LINE_SUFFIX), "bad format");

        return (String[]) lines.toArray(new String[lines.size()]);
    }


    private String getFieldValue(String name, String[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i].startsWith(name)) {
                return data[i].substring(name.length()).trim();
            }
        }
        return "";
    }


    private byte[] createIv(String hexString) {
        // Each two hex digits make one byte. With an odd-length string, the last substring runs
        // past the end and throws.
        byte[] iv = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            iv[i / 2] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
        }
        return iv;
    }


    private byte[] restoreKeyPairData(String[] data) {
        StringBuffer buf = new StringBuffer();

        int i = 0;
        // Header lines are recognised by a colon, which the base64 alphabet lacks. The blank line
        // after the headers ends this loop and adds nothing to the body.
        while (i < data.length && data[i].indexOf(KEY_SEPARATOR) >= 0) {
            i++;
        }

        while (i < data.length) {
            buf.append(data[i++]);
        }

        return base64Coder.decode(buf.toString().toCharArray());
    }


    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Equality depends on the concrete class alone; no fields are compared.
        return (this.getClass().equals(obj.getClass()));
    }

}
