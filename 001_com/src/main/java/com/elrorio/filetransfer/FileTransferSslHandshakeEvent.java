package com.elrorio.filetransfer;

import com.elrorio.util.Parameters;

import java.security.Principal;
import java.security.cert.Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

/**
 * Wraps a completed SSL handshake as a transfer event. Session, cipher, certificate and principal
 * lookups are passed through to the wrapped HandshakeCompletedEvent. The event hands itself to the
 * listener's sslHandshakeCompleted method.
 */
public class FileTransferSslHandshakeEvent extends FileTransferEvent {
    private final HandshakeCompletedEvent baseEvent;

    public FileTransferSslHandshakeEvent(FileTransfer source, HandshakeCompletedEvent baseEvent) {
        super(source);
        // Required because every getter reads through baseEvent.
        Parameters.assertNotNull(baseEvent);
        this.baseEvent = baseEvent;
    }

    public SSLSession getSession() {
        return baseEvent.getSession();
    }

    public String getCipherSuite() {
        return baseEvent.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
        return baseEvent.getLocalCertificates();
    }

    /**
     * Returns null instead of throwing when the peer is not verified; callers must check for null.
     */
    public Certificate[] getPeerCertificates() {
        try {
            return baseEvent.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    /**
     * Uses the javax.security.cert X509Certificate type that HandshakeCompletedEvent returns here.
     * An unverified peer gives null.
     */
    public X509Certificate[] getPeerCertificateChain() {
        try {
            return baseEvent.getPeerCertificateChain();
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    public Principal getPeerPrincipal() {
        try {
            // An unverified peer gives null rather than an exception.
            return baseEvent.getPeerPrincipal();
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    public Principal getLocalPrincipal() {
        return baseEvent.getLocalPrincipal();
    }

    public void accept(FileTransferListener listener) {
        listener.sslHandshakeCompleted(this);
    }

    @Override
    public String toString() {
        return "FileTransferSslHandshakeEvent {" +
                "baseEvent=" + baseEvent +
                '}';
    }
}
