/*
 * Carries one control-connection command line to listeners; accept hands it to commandSent.
 */
package com.elrorio.inet.ftp;

public class FtpCommandEvent extends FtpEvent {

    private final String command;

    public FtpCommandEvent(Object source, String command) {
        super(source);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    /**
     * A null listener is skipped rather than causing a NullPointerException.
     */
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.commandSent(this);
        }
    }

    public String toString() {
        return "FtpCommandEvent {" + "command=" + command + "}";
    }
}
