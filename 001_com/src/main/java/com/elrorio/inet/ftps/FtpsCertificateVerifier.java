package com.elrorio.inet.ftps;

import javax.net.ssl.SSLSession;

/**
 * Decides whether the server's TLS certificate is accepted. verify is called with the session of
 * a new TLS connection while authorized() is false; authentication proceeds only once authorized()
 * returns true.
 */
public interface FtpsCertificateVerifier {

    /**
     * Whether the server's certificate has been accepted.
     */
    boolean authorized();

    /**
     * Examines the peer certificates of the session and records whether they are accepted.
     */
    void verify(SSLSession session);
}
