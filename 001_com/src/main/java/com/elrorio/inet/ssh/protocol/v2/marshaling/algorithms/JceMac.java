/*
 * Computes and checks SSH packet MACs with a javax.crypto.Mac. The static macFor methods look up
 * the algorithm (from the default provider when provider is null), key it with the given bytes and
 * wrap it. apply feeds the sequence number and then the packet slice into the Mac and writes a
 * digest that may be truncated, and assertMacValid recomputes it through apply and compares. Each
 * instance reuses two buffers, so calls on one instance must not overlap.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.ArrayTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayOutputStream;

import java.io.OutputStream;
import java.security.Key;
import java.security.Provider;

import javax.crypto.spec.SecretKeySpec;

public class JceMac implements Mac {
    
    private final javax.crypto.Mac base;
    private final int digestLength;
    private final byte[] baseBuffer;
    private final ByteArrayOutputStream macBuffer;
    
    /**
     * Any failure, such as an unknown algorithm or provider or a rejected key, is rethrown as
     * OperationException.
     */
    public static Mac macFor(String algorithm, String provider, byte[] keyData, int digestLength) throws OperationException {
        try {
            javax.crypto.Mac mac = provider == null ? 
                javax.crypto.Mac.getInstance(algorithm) :
                javax.crypto.Mac.getInstance(algorithm, provider);
            return macFor(mac, keyData, digestLength);            
        } catch(Exception e) {
            throw new OperationException(e);
        }
    }
    
    public static Mac macFor(String algorithm, Provider provider, byte[] keyData, int digestLength) throws OperationException {
        try {
            javax.crypto.Mac mac = provider == null ? 
                javax.crypto.Mac.getInstance(algorithm) :
                javax.crypto.Mac.getInstance(algorithm, provider);
            return macFor(mac, keyData, digestLength);            
        } catch(Exception e) {
            throw new OperationException(e);
        }
    }
    
    private static Mac macFor(javax.crypto.Mac mac, byte[] keyData, int digestLength) throws Exception {
        // The key is labelled with the Mac's own algorithm name so init accepts it; the Mac is
        // initialised once here and then reused for every packet.
        Key key = new SecretKeySpec(keyData, mac.getAlgorithm());
        mac.init(key);
        return new JceMac(mac, digestLength);
    }

    public JceMac(javax.crypto.Mac base, int digestLength) {
        Parameters.assertNotNull(base);
        this.base = base;
        // digestLength may be shorter than the full MAC length, e.g. a 20-byte result truncated to
        // 12 bytes, but it may not be longer.
        Parameters.assertGreaterOrEqual(this.base.getMacLength(), digestLength, "Bad digest length.");
        this.digestLength = digestLength;
        this.baseBuffer = new byte[this.base.getMacLength()];
        this.macBuffer = new ByteArrayOutputStream(this.digestLength);
    }

    public int digestLength() {
        return digestLength;
    }

    public void apply(byte[] sequenceNumber, byte[] data, int offset, int length, OutputStream out) throws OperationException {
        try {
            base.update(sequenceNumber);
            base.update(data, offset, length);
            // doFinal resets the Mac, so the next packet starts fresh; only the first digestLength
            // bytes are written, e.g. 12 of 20.
            base.doFinal(baseBuffer, 0);
            out.write(baseBuffer, 0, digestLength);
        } catch(Exception e) {
            throw new OperationException(e);
        }
    }

    public void assertMacValid(byte[] sequenceNumber, byte[] data, int offset, int length, byte[] mac) throws OperationException {
        // Reset so that earlier digests don't accumulate ahead of the new one.
        macBuffer.reset();
        apply(sequenceNumber, data, offset, length, macBuffer);
        // Only digestLength bytes are compared. A mismatch throws InvalidMacException, while
        // failures in computing the MAC surface as OperationException from apply.
        if(!ArrayTools.equals(macBuffer.buffer(), mac, digestLength))
            throw new InvalidMacException();
    }

    public String toString() {
        return "JceMac {base=" + base.getAlgorithm() + ", digestLength=" + digestLength + '}';
    }
    
}
