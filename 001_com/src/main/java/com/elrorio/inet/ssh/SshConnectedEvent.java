package com.elrorio.inet.ssh;

/**
 * The shell session of the source {@link Ssh} was opened.
 */
public class SshConnectedEvent extends SshEvent {

    public SshConnectedEvent(Ssh source) {
        super(source);
    }

    public void accept(SshListener listener) {
        listener.connected(this);
    }
}
