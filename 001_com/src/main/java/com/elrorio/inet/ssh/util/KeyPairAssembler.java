package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.Pkcs8KeyPairFormat;
import com.elrorio.util.Assert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Deserializes a key from SSH implementation formatted string or stream.
 */
public class KeyPairAssembler {

    private static final int BUFFER_SIZE = 128;
    private final List formats = new ArrayList();

    public KeyPairAssembler() {
        addFormat(new com.elrorio.inet.ssh.util.keyreader.openssh.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.openssh.DSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.putty.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.putty.DSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.sshcom.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.sshcom.DSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.vandyke.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.vandyke.DSAFormat());
        addFormat(new Pkcs8KeyPairFormat());
    }

    /**
     * Tests whether the format has been added.
     *
     * @param format to be tested
     * @return <code>true</code> if the format is contained, <code>false</code> otherwise
     */
    public boolean containsFormat(KeyPairFormat format) {
        Assert.notNull(format);
        return formats.contains(format);
    }

    /**
     * Adds a deserialization format.
     * <p>
     * The same format must not be added twice and an exception will occur if the format is present.
     *
     * @param format to be added
     */
    public void addFormat(KeyPairFormat format) {
        Assert.isTrue(!containsFormat(format), "format already added");
        formats.add(format);
    }

    /**
     * Removes a deserialization format.
     *
     * @param format to be removed
     */
    public void removeFormat(KeyPairFormat format) {
        formats.remove(format);
    }

    /**
     * Instantiates key pair from serialized data using provided passphrase.
     *
     * @param data       containing serialized key pair
     * @param passphrase passphrase to be used in deserialization
     * @return key pair
     * @throws FormatException thrown to indicate error during deserialization
     */
    public KeyPair restoreKeyPair(byte[] data, String passphrase) throws FormatException {
        Assert.notNull(data);
        Assert.notNull(passphrase);

        FormatException error = null;
        for (Iterator i = formats.iterator(); i.hasNext(); ) {
            KeyPairFormat format = (KeyPairFormat) i.next();
            try {
                return format.restoreKeyPair(data, passphrase);
            } catch (FormatException e) {
                error = e;
            } catch (Exception e) {
                error = new FormatException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        }
        throw error != null ? error : new FormatException("cannot restore key pair");
    }

    /**
     * Instantiates key pair from serialized data using provided passphrase.
     *
     * @param in         containing serialized key pair
     * @param passphrase passphrase to be used in deserialization
     * @return key pair
     * @throws IOException     thrown if IO error occurs
     * @throws FormatException thrown to indicate error during deserialization
     */
    public KeyPair restoreKeyPair(InputStream in, String passphrase) throws FormatException, IOException {
        Assert.notNull(in);
        Assert.notNull(passphrase);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFER_SIZE];
        for (int read = in.read(buf); read != -1; read = in.read(buf)) {
            out.write(buf, 0, read);
        }
        return restoreKeyPair(out.toByteArray(), passphrase);
    }

    /**
     * Instantiates key pair from serialized data using provided passphrase.
     *
     * @param file       containing serialized key pair
     * @param passphrase passphrase to be used in deserialization
     * @return key pair
     * @throws IOException     thrown if IO error occurs
     * @throws FormatException thrown to indicate error during deserialization
     */
    public KeyPair restoreKeyPair(File file, String passphrase) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return restoreKeyPair(in, passphrase);
        }
    }

    public KeyPair restoreKeyPair(String key, String passphrase) throws FormatException {
        try {
            return restoreKeyPair(key.getBytes(StandardCharsets.UTF_8), passphrase);
        } catch (FormatException e) {
            throw e;
        }
    }
}
