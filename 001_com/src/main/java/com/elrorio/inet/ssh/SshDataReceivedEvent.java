/*
 * Event carrying one character received from an Ssh source. accept passes it to the listener's
 * dataReceived callback.
 */
package com.elrorio.inet.ssh;

public class SshDataReceivedEvent extends SshEvent {
    private char dataChar;

    public SshDataReceivedEvent(Ssh src, char dataChar) {
        super(src);
        this.dataChar = dataChar;
    }

    public String getData() {
        return Character.toString(dataChar);
    }

    public char getDataChar() {
        return dataChar;
    }

    public void accept(SshListener ssh) {
        ssh.dataReceived(this);
    }

}
