package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService;
import com.elrorio.util.Parameters;

import java.net.InetAddress;
import java.security.PublicKey;

/**
 * Host key fingerprint-based verification service.
 */
public class HostKeyFingerprintVerifier implements HostKeyVerificationService {

	private final SshHostKeys knownKeys;

	/**
	 * Constructs instance of the verifier for the specified SSH host keys.
	 *
	 * @param knownKeys known SSH host keys
	 */
	public HostKeyFingerprintVerifier(SshHostKeys knownKeys) {
		Parameters.assertNotNull(knownKeys);
		this.knownKeys = knownKeys;
	}

	public SshHostKeys getKnownKeys() {
		return knownKeys;
	}

	@Override
	public void assertKeyValid(InetAddress host, PublicKey key) throws OperationException {
		try {
			if (!knownKeys.contains(host, key)) {
				throw new InvalidHostKeyException(host, key);
			}
		} catch (Exception e) {
			throw OperationException.wrap(e);
		}
	}

	@Override
	public String toString() {
		return "HostKeyFingerprintVerifier {knownKeys=" + knownKeys + '}';
	}
}
