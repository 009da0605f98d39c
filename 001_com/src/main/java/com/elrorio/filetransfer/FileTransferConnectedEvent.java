/*
 * Event reporting that a FileTransfer connected to the stored hostname; accept dispatches it to
 * the listener's connected method.
 */
package com.elrorio.filetransfer;

public class FileTransferConnectedEvent extends FileTransferEvent {

    private final String hostname;


    public FileTransferConnectedEvent(FileTransfer source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() { return hostname; }

    public void accept(FileTransferListener listener) { listener.connected(this); }

    @Override
    public String toString() {
        return "FileTransferConnectedEvent {" +
                "hostname='" + hostname + '\'' +
                '}';
    }

}
