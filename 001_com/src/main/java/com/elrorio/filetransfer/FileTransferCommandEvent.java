/*
 * Event carrying the command text a FileTransfer sent; accept dispatches it to the listener's
 * commandSent method.
 */
package com.elrorio.filetransfer;

public class FileTransferCommandEvent extends FileTransferEvent {

    private final String command;


    public FileTransferCommandEvent(FileTransfer source, String command) {
        super(source);
        this.command = command;
    }

    public String getCommand() { return command; }

    public void accept(FileTransferListener listener) { listener.commandSent(this); }

    @Override
    public String toString() {
        return "FileTransferCommandEvent {" +
                "command='" + command + '\'' +
                '}';
    }

}
