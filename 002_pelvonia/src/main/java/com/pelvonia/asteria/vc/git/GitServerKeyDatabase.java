package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.vc.VersionControlException;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.sshd.ServerKeyDatabase;

/**
 * A {@link ServerKeyDatabase} that validates the key of the remote Git server
 * against configured fingerprints. Therefore, it is used to prevent
 * man-in-the-middle (MITM) attacks.
 *
 */
public class GitServerKeyDatabase implements ServerKeyDatabase {

	// *** Static fields. ***
	// The Map SHAALIASMAP maps the SHA names without hyphen to the
	// names known to MessageDigest.
	private static final Map<String, String> SHAALIASMAP = new HashMap<>();

	// *** Instance fields. ***
	// Fingerprints per hash algorithm, kept as strings: lower hex for MD5,
	// unpadded base64 for the others.
	private Map<String, List<String>> _hostHashMap = new HashMap<>();

	// Cache the message digest in order not to create them
	// every time a public key is validated with this Database instance.
	private Map<String, MessageDigest> _mdMap = new HashMap<>();

	// Fingerprint format: "<algorithm>:<value>", e.g. "MD5:<hex>",
	// "SHA256:<base64>" or "SHA-256:<base64>".
	// "SHA1" -> "SHA-1", "SHA256" -> "SHA-256",
	// "SHA384" -> "SHA-384", "SHA512" -> "SHA-512"

	static {
		SHAALIASMAP.put("SHA1", "SHA-1");
		SHAALIASMAP.put("SHA256", "SHA-256");
		SHAALIASMAP.put("SHA384", "SHA-384");
		SHAALIASMAP.put("SHA512", "SHA-512");
	}

	public void addFingerprint(String fingerprint) throws VersionControlException {
		try {
			// check the appearance of the ":" character
			int hashAlgoEnd = fingerprint.indexOf(":");

			if (hashAlgoEnd == -1) {
				// A fingerprint without ":" is reported as an unknown algorithm and wrapped below
				// in VersionControlException.
				throw new NoSuchAlgorithmException("");
			}

			// Upper-cased so "sha256:..." and "SHA256:..." both end up under the key "SHA-256".
			String hashAlgo = fingerprint.substring(0, hashAlgoEnd).toUpperCase();

			if (SHAALIASMAP.containsKey(hashAlgo)) {
				hashAlgo = SHAALIASMAP.get(hashAlgo);
			}

			String fingerprintValue = fingerprint.substring(hashAlgoEnd + 1);

			// The digest is created only for the first fingerprint of an algorithm; getInstance
			// throws for names MessageDigest does not know.
			if (!_hostHashMap.containsKey(hashAlgo)) {
				MessageDigest md = MessageDigest.getInstance(hashAlgo);
				_mdMap.put(hashAlgo, md);
			}

			// Only validates the encoding of the value:
			// hex for MD5, base64 otherwise.
			if (hashAlgo.equals("MD5")) {
				// Only the encoding is checked and the decoded bytes are discarded; errors are
				// wrapped below. The value is stored in lower case.
				Hex.decodeHex(fingerprintValue);
				fingerprintValue = fingerprintValue.toLowerCase();
			} else {
				Base64.getDecoder().decode(fingerprintValue.getBytes());
				int paddingIndex = fingerprintValue.indexOf('=');
				if (paddingIndex > -1) {
					fingerprintValue = fingerprintValue.substring(0, paddingIndex);
				}
			}
			List<String> fpList = _hostHashMap.computeIfAbsent(hashAlgo, l -> new ArrayList());
			// Duplicates are kept; matching only needs contains().
			fpList.add(fingerprintValue);
		} catch (IllegalArgumentException | DecoderException | NoSuchAlgorithmException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * @return Just an empty list.
	 */
	public List<PublicKey> lookup(String connectAddress, InetSocketAddress remoteAddress,
			ServerKeyDatabase.Configuration config) {
		// Always a fresh empty list, so every server key is decided by accept.
		return new ArrayList();
	}

	/**
	 * @return true if the fingerprint of the public key matches one of the
	 *         configured fingerprints, otherwise false.
	 */
	public boolean accept(String connectAddress, InetSocketAddress remoteAddress, PublicKey serverKey,
			ServerKeyDatabase.Configuration config, CredentialsProvider provider) {

		// With no fingerprint configured the loop is skipped and every key is rejected.
		if (!_hostHashMap.isEmpty()) {
			// Output the public key in the known_host manner.
			// Meaning, this is the "key" part of the SSH authentication key file
			String sshEncoded = PublicKeyEntry.toString(serverKey);

			// Skip the leading type field, which can be of variable size
			// depending on the key algorithm.
			sshEncoded = sshEncoded.substring(sshEncoded.indexOf(' ') + 1);

			// Decode the base64 text to the PublicKey's SSH BLOB encoding.
			byte[] pkBytes = Encoder.decode(sshEncoded.getBytes(), "base64");

			for (String hashAlgo : _hostHashMap.keySet()) {
				// Fetch the list of fingerprints and the digest
				// of the algorithm
				List<String> hashes = _hostHashMap.get(hashAlgo);
				// Never null here: addFingerprint stores the digest before the first value of its
				// algorithm.
				MessageDigest md = _mdMap.get(hashAlgo);

				// Digest the public key.
				byte[] keyHash = md.digest(pkBytes);

				// Do notation conversion
				String fingerprint;
				if (hashAlgo.equals("MD5")) {
					// encodeHex gives lower-case hex, e.g. a 16-byte MD5 digest gives 32
					// characters.
					fingerprint = new String(Hex.encodeHex(keyHash));
				} else {
					fingerprint = new String(Encoder.encode(keyHash, "base64"));
					// cut off the padding
					int paddingIndex = fingerprint.indexOf('=');
					// A 32-byte SHA-256 digest encodes to 44 characters ending in one "=", and 43
					// remain after the cut.
					if (paddingIndex > -1) {
						fingerprint = fingerprint.substring(0, paddingIndex);
					}
				}

				// The first algorithm with a match accepts the key, so keySet order does not
				// change the result.
				if (hashes.contains(fingerprint)) {
					return true;
				}
			}
		}
		// No fingerprint matched, or none is configured: the key is rejected.
		return false;
	}
}
