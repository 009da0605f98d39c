/*
 * Carries one response string from a transfer and hands itself to the listener's responseReceived
 * method.
 */
package com.elrorio.filetransfer;

public class FileTransferResponseEvent extends FileTransferEvent {
    private final String response;

    public FileTransferResponseEvent(FileTransfer source, String response) {
        super(source);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public void accept(FileTransferListener listener) {
        listener.responseReceived(this);
    }

    @Override
    public String toString() {
        return "FileTransferResponseEvent {" +
                "response='" + response + '\'' +
                '}';
    }
}
