/*
 * Restores a key pair from raw key-file content by trying a fixed list of parsers, one per
 * supported key-file format, and returning the first result. Byte-array, stream and file inputs
 * all funnel into the byte-array method. convertEd25519Key separately turns a BouncyCastle Ed25519
 * key pair into the net.i2p EdDSA key classes.
 */
package com.pelvonia.asteria.util.inet.sftp.util;

import com.pelvonia.asteria.util.inet.sftp.util.keyreader.FormatException;
import com.pelvonia.asteria.util.inet.sftp.util.keyreader.KeyPairParser;
import com.pelvonia.asteria.util.inet.sftp.util.keyreader.KeyPairParserOpenSshPem;
import com.pelvonia.asteria.util.inet.sftp.util.keyreader.KeyPairParserOpenSshV1;
import com.pelvonia.asteria.util.inet.sftp.util.keyreader.KeyPairParserPkcs8;
import com.pelvonia.asteria.util.inet.sftp.util.keyreader.KeyPairParserPutty;
import com.pelvonia.asteria.util.inet.sftp.util.keyreader.KeyPairParserSshCom;
import com.pelvonia.asteria.util.inet.sftp.util.keyreader.KeyPairParserVandyke;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSASecurityProvider;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.bouncycastle.jcajce.provider.asymmetric.edec.BCEdDSAPrivateKey;

public class KeyPairAssembler {

    /**
     * Chunk size used when draining a stream; it affects only how many reads are made.
     */
    private static final int BUFFER_SIZE = 128;

    private final List<KeyPairParser> _formats;

    public KeyPairAssembler() {
        super();
        // Order matters: parsers are tried in this sequence, and the first one that succeeds
        // decides the result.
        _formats = new ArrayList<>();
        _formats.add(new KeyPairParserOpenSshPem());
        _formats.add(new KeyPairParserOpenSshV1());
        _formats.add(new KeyPairParserPutty());
        _formats.add(new KeyPairParserSshCom());
        _formats.add(new KeyPairParserPkcs8());
        _formats.add(new KeyPairParserVandyke());
    }

    public KeyPair restoreKeyPair(byte[] data, String passphrase) throws FormatException {
        if (data == null || passphrase == null) {
            throw new NullPointerException("Null reference is not allowed.");
        }
        // Only the latest failure is kept, so the thrown exception comes from the last parser that
        // failed. Any other exception is wrapped in a FormatException using its message, or its
        // toString when the message is null.
        FormatException error = null;
        for (Iterator<KeyPairParser> i = _formats.iterator(); i.hasNext();) {
            KeyPairParser format = i.next();
            try {
                return format.restoreKeyPair(data, passphrase);
            } catch (FormatException e) {
                error = e;
            } catch (Exception e) {
                error = new FormatException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        }
        // The generic message applies only when no parser ran at all.
        throw error != null ? error : new FormatException("cannot restore key pair");
    }

    public KeyPair restoreKeyPair(InputStream in, String passphrase) throws FormatException, IOException {
        if (in == null || passphrase == null) {
            throw new NullPointerException("Null reference is not allowed.");
        }
        // The whole stream is read into memory before parsing, and it is left open for the caller
        // to close.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFER_SIZE];
        for (int read = in.read(buf); read != -1; read = in.read(buf)) {
            out.write(buf, 0, read);
        }
        return restoreKeyPair(out.toByteArray(), passphrase);
    }

    public KeyPair restoreKeyPair(File file, String passphrase) throws IOException {
        // try-with-resources closes the file even when parsing fails.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return restoreKeyPair(in, passphrase);
        }
    }

    public KeyPair convertEd25519Key(KeyPair edKeyPair) throws GeneralSecurityException  {
        // Any other key pair is returned unchanged.
        if (edKeyPair.getPrivate() instanceof BCEdDSAPrivateKey) {
            BCEdDSAPrivateKey ecPrivKey = (BCEdDSAPrivateKey) edKeyPair.getPrivate();
            Provider edDsaProv = new EdDSASecurityProvider();
            // Registers the EdDSA provider process-wide on every call. Security.addProvider leaves
            // the provider list unchanged when a provider of that name is already installed.
            Security.addProvider(edDsaProv);
            KeyFactory factorytmp = KeyFactory.getInstance("EdDsa",edDsaProv.getName());
            // The private key is carried over through its PKCS#8 encoding. The public key is
            // rebuilt from the new private key's A value and parameters rather than taken from the
            // input pair.
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(ecPrivKey.getEncoded());
            EdDSAPrivateKey newprivkey = (EdDSAPrivateKey)factorytmp.generatePrivate(spec);
            EdDSAPublicKeySpec pubKey = new EdDSAPublicKeySpec(newprivkey.getA(), newprivkey.getParams());
            PublicKey newpubkey = factorytmp.generatePublic(pubKey);
            return new KeyPair(newpubkey, newprivkey);
        }
        return edKeyPair;
    }

}
