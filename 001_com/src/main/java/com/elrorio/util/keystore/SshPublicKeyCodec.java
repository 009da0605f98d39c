/*
 * Reads or writes an SSH public key of either RSA or DSA type by handing the bytes to DataTools
 * together with one codec of each kind. Reading drains the whole input stream into memory first,
 * so anything after the key is consumed too.
 */
package com.elrorio.util.keystore;

import com.elrorio.util.IOTools;
import com.elrorio.util.crypto.CryptoServicesProvider;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.DataTools;
import com.elrorio.util.io.MemorySource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.PublicKey;

public class SshPublicKeyCodec implements DataCodec<PublicKey> {

    public static PublicKey readValue(final InputStream in, final Provider provider) throws IOException {
        final byte[] data = IOTools.readFully(in);
        // Both codecs receive the same provider for building the key.
        return DataTools.read(new MemorySource(data), new SshRsaPublicKeyCodec(provider), new SshDsaPublicKeyCodec(provider));
    }

    public static void writeValue(final PublicKey value, final OutputStream out) throws IOException {
        // The encoding is built in a memory buffer and copied to out in one write, so out gets
        // nothing if encoding throws. Default codecs are enough here because writing never uses a
        // provider.
        final MemorySource source = new MemorySource();
        DataTools.write(value, source, SshRsaPublicKeyCodec.defaultCodec(), SshDsaPublicKeyCodec.defaultCodec());
        out.write(source.buffer());
    }
    
    public static SshPublicKeyCodec defaultCodec() {
        return new SshPublicKeyCodec(null);
    }
    
    public static SshPublicKeyCodec bcCodec() {
        return new SshPublicKeyCodec(CryptoServicesProvider.instance());
    }

    private final Provider provider;
    
    public SshPublicKeyCodec(final Provider provider) {
        this.provider = provider;
    }

    @Override
    public PublicKey read(final InputStream in) throws IOException {
        return readValue(in, provider);
    }

    @Override
    public void write(final PublicKey value, final OutputStream out) throws IOException {
        writeValue(value, out);
    }
}
