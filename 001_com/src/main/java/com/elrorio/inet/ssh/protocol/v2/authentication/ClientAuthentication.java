/*
 * Defines one authentication step run over a transport connection for a named service: applyTo
 * returns normally on success, and the nested exceptions separate partial success, where more
 * methods are needed, from rejected credentials.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;

public interface ClientAuthentication {
    
    public void applyTo(TransportConnection connection, String serviceName) throws Exception;

    public class PartialSuccessException extends Exception {
        private static final long serialVersionUID = -7082299889016575025L;

        public PartialSuccessException() {
            super("Partial authentication success.");
        }
    }

    public class InvalidCredentialsException extends Exception {
        private static final long serialVersionUID = -5286313697452543134L;

        public InvalidCredentialsException() {
            super("Invalid credentials.");
        }
    }
}
