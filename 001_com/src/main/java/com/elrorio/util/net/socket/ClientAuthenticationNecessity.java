/*
 * Maps three client-certificate policies onto an SSLSocket. REQUIRED fails the handshake without a
 * client certificate, DESIRED asks for one but continues without it, and NOT_REQUIRED changes
 * nothing.
 */
package com.elrorio.util.net.socket;

import javax.net.ssl.SSLSocket;

public enum ClientAuthenticationNecessity {
    NOT_REQUIRED {
        public void applyTo(SSLSocket ssl) {
            // do not want client authentication
        }
    },
    REQUIRED {
        public void applyTo(SSLSocket ssl) {
            ssl.setNeedClientAuth(true);
        }
    },
    DESIRED {
        public void applyTo(SSLSocket ssl) {
            ssl.setWantClientAuth(true);
        }
    };

    public abstract void applyTo(SSLSocket ssl);
}
