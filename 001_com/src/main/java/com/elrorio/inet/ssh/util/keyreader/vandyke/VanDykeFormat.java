/*
 * Parses a text-armored private key: it checks the begin and end lines, collects leading "name:
 * value" header lines into a map, base64-decodes the remaining lines, and reads the decoded fields
 * with DataReader into a Record. Subclasses supply the algorithm name and turn the Record into a
 * KeyPairSpec, which restoreKeyPair then converts to a KeyPair. Encrypted records are rejected
 * rather than decrypted.
 */
package com.elrorio.inet.ssh.util.keyreader.vandyke;

import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.inet.util.Base64;
import com.elrorio.util.Assert;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class VanDykeFormat implements KeyPairFormat {

    private static final String START_LINE      = "---- BEGIN VAN DYKE SSH2 PRIVATE KEY ----";
    private static final String STOP_LINE       = "---- END VAN DYKE SSH2 PRIVATE KEY ----";
    private static final String KEY_SEPARATOR   = ":";

    private final Base64 base64Coder = new Base64();

    /**
     * Parse errors surface as IllegalArgumentException from restoreRecord; only I/O and
     * key-construction errors become FormatException. The passphrase must be non-null although it
     * is not used.
     */
    public KeyPair restoreKeyPair(byte[] data, String passphrase) throws FormatException {
        Assert.notNull(data);
        Assert.notNull(passphrase);

        Record record = restoreRecord(data);
        try {
            if (record.isEncrypted()) {
                throw new FormatException("cannot restore ecrypted keys");
            }
            return restoreKeyPair(record).toKeyPair();
        } catch (IOException e) {
            throw new FormatException(e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new FormatException(e.getMessage());
        }
    }

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;
    protected abstract String getAlgorithm();

    private Record restoreRecord(byte[] data) {
        Assert.notNull(data);

        // Any failure while parsing, including a truncated or malformed field, is collapsed into a
        // single IllegalArgumentException without its cause.
        try {
            String[] recordLines = restoreRecordData(new String(data, StandardCharsets.US_ASCII));

            Map comments = new HashMap();
            // Header lines come first, so the returned index is the first base64 line, and every
            // later line is joined into the body.
            int i = restoreComments(recordLines, comments);
            StringBuffer buf = new StringBuffer();
            for (; i < recordLines.length; i++) {
                buf.append(recordLines[i]);
            }
            byte[] recordData = base64Coder.decode(buf.toString().toCharArray());

            DataReader reader = new DataReader(new ByteArrayInputStream(recordData));
            // The leading int is read only to move past it; its value is not checked.
            reader.readInt();
            // Fields must be read in this exact order, because each read consumes the next
            // length-prefixed field.
            byte[] publicKeyData = reader.readStringAsByteArray();
            String encryprionAlgorithm = reader.readString();
            byte[] privateKeyData = reader.readStringAsByteArray();
            byte[] mac = reader.readStringAsByteArray();

            return new Record(getAlgorithm(), encryprionAlgorithm, comments, publicKeyData, privateKeyData, mac);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad format");
        }
    }

    private String[] restoreRecordData(String data) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(data));
        String startLine = reader.readLine();
        // Only a prefix match is needed, so text after the marker on the same line is accepted.
        Assert.isTrue(startLine != null && startLine.startsWith(START_LINE), "Bad format.");

        List lines = new ArrayList();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        // The last line read must be the end marker, so any line after it fails the format check.
        String stopLine = (String) lines.remove(lines.size() - 1);
        Assert.isTrue(stopLine.startsWith(STOP_LINE), "bad format");

        return (String[]) lines.toArray(new String[lines.size()]);
    }

    private int restoreComments(String[] data, Map comments) {
        int i = 0;
        int index = data[i].indexOf(KEY_SEPARATOR);
        // Stops at the first line without a colon. For example, "Comment: my key" stores "Comment"
        // mapped to "my key", and "Subject:" stores an empty value.
        for (; i < data.length && index >= 0; i++, index = data[i].indexOf(KEY_SEPARATOR)) {
            String name = data[i].substring(0, index).trim();
            String value = index < data[i].length() - 1 ? data[i].substring(index + 1).trim() : "";
            comments.put(name, value);
        }
        return i;
    }

    /**
     * Instances hold no per-key state, so two formats are equal exactly when they are the same
     * class.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        return getClass().equals(obj.getClass());
    }
}
