/*
 * Event reporting that a FileTransfer disconnected from the stored hostname; accept dispatches it
 * to the listener's disconnected method.
 */
package com.elrorio.filetransfer;

public class FileTransferDisconnectedEvent extends FileTransferEvent {

    private final String hostname;


    public FileTransferDisconnectedEvent(FileTransfer source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() { return hostname; }

    public void accept(FileTransferListener listener) { listener.disconnected(this); }

    @Override
    public String toString() {
        return "FileTransferDisconnectedEvent {" +
                "hostname='" + hostname + '\'' +
                '}';
    }

}
