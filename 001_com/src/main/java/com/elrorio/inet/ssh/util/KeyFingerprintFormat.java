/*
 * Turns a public key into a fingerprint by writing it with SshPublicKeyCodec, hashing those bytes
 * with MD5 and joining the hex bytes with colons.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.crypto.MD5;
import com.elrorio.util.HexFormat;
import com.elrorio.util.keystore.SshPublicKeyCodec;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;

public class KeyFingerprintFormat {

	private KeyFingerprintFormat() {
		// intentionally empty
	}

	private static final SshPublicKeyCodec KEY_WRITER = new SshPublicKeyCodec(null);

	public static String format(PublicKey key) {
		try {
			ByteArrayOutputStream keyData = new ByteArrayOutputStream();
			KEY_WRITER.write(key, keyData);
			byte[] hashed = MD5.defaultHash().compute(keyData.toByteArray());
			return HexFormat.formatData(hashed, ":");
		} catch (Exception e) {
			// Any failure, from writing or hashing alike, is reported as an unsupported key type,
			// without the original cause.
			throw new IllegalArgumentException("Unsupported key type.");
		}
	}
}
