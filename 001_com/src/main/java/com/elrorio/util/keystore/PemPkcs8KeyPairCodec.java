package com.elrorio.util.keystore;

import com.elrorio.util.IOTools;
import com.elrorio.util.crypto.CryptoServicesProvider;
import com.elrorio.util.io.DataCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Provider;
import java.util.Base64;

/**
 * A PKCS#8 private key in PEM armour ("-----BEGIN PRIVATE KEY-----"); see
 * {@link Pkcs8KeyPairCodec}.
 */
public class PemPkcs8KeyPairCodec implements DataCodec<KeyPair> {

    private static final String START_LINE = "-----BEGIN PRIVATE KEY-----";
    private static final String STOP_LINE = "-----END PRIVATE KEY-----";

    public static KeyPair readValue(InputStream in, Provider provider) throws IOException {
        String text = new String(IOTools.readFully(in), StandardCharsets.US_ASCII);
        int start = text.indexOf(START_LINE);
        int stop = text.indexOf(STOP_LINE);
        if (start < 0 || stop < start) {
            throw new IOException("Bad format.");
        }
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(text.substring(start + START_LINE.length(), stop));
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad format.", e);
        }
        return Pkcs8KeyPairCodec.readValue(new ByteArrayInputStream(data), provider);
    }

    public static void writeValue(KeyPair value, OutputStream out) throws IOException {
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        Pkcs8KeyPairCodec.writeValue(value, der);
        String body = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der.toByteArray());
        out.write((START_LINE + "\n" + body + "\n" + STOP_LINE + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    public static PemPkcs8KeyPairCodec defaultCodec() {
        return new PemPkcs8KeyPairCodec(null);
    }

    public static PemPkcs8KeyPairCodec bcCodec() {
        return new PemPkcs8KeyPairCodec(CryptoServicesProvider.instance());
    }

    private final Provider provider;

    public PemPkcs8KeyPairCodec(Provider provider) {
        this.provider = provider;
    }

    @Override
    public KeyPair read(InputStream in) throws IOException {
        return readValue(in, provider);
    }

    @Override
    public void write(KeyPair value, OutputStream out) throws IOException {
        writeValue(value, out);
    }
}
