/*
 * Runs several authentication methods in list order on the same connection and returns as soon as
 * one completes without an exception. A partial success moves on to the next method without being
 * recorded, and any other exception is remembered while the loop continues.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Parameters;

import java.util.Arrays;
import java.util.List;

public class ComponentClientAuthentication implements ClientAuthentication {

    private final List<ClientAuthentication> authentications;

    public ComponentClientAuthentication(List<ClientAuthentication> authentications) {
        Parameters.assertNotNull(authentications);
        this.authentications = authentications;
    }
    
    /**
     * Wraps the varargs array as a fixed-size list backed by it.
     */
    public ComponentClientAuthentication(ClientAuthentication ... authentications) {
        this(Arrays.asList(authentications));
    }

    @Override
    public void applyTo(TransportConnection connection, String serviceName) throws Exception {
        Exception error = null;
        for (ClientAuthentication authentication : authentications) {
            try {
                authentication.applyTo(connection, serviceName);
                return;
            } catch (PartialSuccessException e) {
                // Partial success: go on with the next method.
            } catch (Exception e) {
                // Each failure overwrites the previous one, so the exception thrown after the loop
                // is the last non-partial one.
                error = e;
            }
        }

        throw error;
    }

    public List<ClientAuthentication> authentications() {
        return authentications;
    }

    @Override
    public String toString() {
        return "ComponentClientAuthentication {" +
                "authentications=" + authentications +
                '}';
    }
}
