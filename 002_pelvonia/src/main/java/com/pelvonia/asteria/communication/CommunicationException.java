/*
 * Checked exception that carries only a message, thrown when a session id or its user cannot be
 * resolved.
 */
package com.pelvonia.asteria.communication;

public class CommunicationException extends Exception {
    private static final long serialVersionUID = 8108214909458467218L;

    public CommunicationException(String msg) {
        super(msg);
    }
}
