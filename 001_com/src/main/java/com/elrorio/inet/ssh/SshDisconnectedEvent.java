package com.elrorio.inet.ssh;

/**
 * The shell session of the source {@link Ssh} was closed.
 */
public class SshDisconnectedEvent extends SshEvent {

    public SshDisconnectedEvent(Ssh source) {
        super(source);
    }

    public void accept(SshListener listener) {
        listener.disconnected(this);
    }
}
