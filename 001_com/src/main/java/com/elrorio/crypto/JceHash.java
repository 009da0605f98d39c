/*
 * Adapts a java.security MessageDigest to the Hash interface. Its factories look the algorithm up
 * by name, optionally from a named or given provider. Every call forwards to the wrapped digest,
 * whose digest() also resets it, so compute leaves the instance ready for new input, just as the
 * hand-written hashes do.
 */
package com.elrorio.crypto;

import com.elrorio.util.Parameters;

import java.security.MessageDigest;
import java.security.Provider;

public class JceHash implements Hash {

    public static JceHash hashFor(String hashName,
				  String provider) throws Exception {
	MessageDigest digest;

	// A null provider falls back to the default provider search. An unknown algorithm or provider
	// name makes getInstance throw.
	digest = (provider != null ? MessageDigest.getInstance(hashName, provider) : MessageDigest.getInstance(hashName));

	return new JceHash(digest);
    }

    public static JceHash hashFor(String hashName,
				  Provider provider) throws Exception {
	MessageDigest digest;

	digest = (provider != null ? MessageDigest.getInstance(hashName, provider) : MessageDigest.getInstance(hashName));

	return new JceHash(digest);
    }

    private final MessageDigest base;

    public JceHash(MessageDigest base) {
	Parameters.assertNotNull(base);
	this.base = base;
    }

    public int getLength() {
	return base.getDigestLength();
    }

    public Hash reset() {
	base.reset();

	return this;
    }

    public Hash update(byte data) {
	base.update(data);

	return this;
    }

    public Hash update(byte[] data) {
	base.update(data);

	return this;
    }

    public Hash update(byte[] data, int offset, int length) {
	base.update(data, offset, length);

	return this;
    }

    public byte[] compute() {
	return base.digest();
    }

    public byte[] compute(byte[] data) {
	// digest(data) feeds data and then finishes, which is the same as update followed by compute.
	return base.digest(data);
    }

    public byte[] compute(byte[] data, int offset, int length) {
	update(data, offset, length);

	return base.digest();
    }

    public String toString() {
	return "JceHash {base=" + base.getAlgorithm() + '}';
    }

}
