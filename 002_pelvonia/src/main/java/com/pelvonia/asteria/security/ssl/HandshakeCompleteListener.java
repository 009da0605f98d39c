/*
 * Logs the subject name of the peer's certificate through SSLLogger when a TLS handshake
 * completes, or notes that the peer was unverified.
 */
package com.pelvonia.asteria.security.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

public class HandshakeCompleteListener implements HandshakeCompletedListener {
	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		try
		{
			// Index 0 holds the peer's own certificate, ahead of any issuing CA certificates.
			X509Certificate cert = (X509Certificate)event.getPeerCertificates()[0];
			SSLLogger.instance.info("Request from " + cert.getSubjectX500Principal().getName());
		}
		catch(SSLPeerUnverifiedException pue)
		{
			SSLLogger.instance.info("Peer unverified");
		}
	}
}
