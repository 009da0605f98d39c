package com.elrorio.inet.ftp;

/**
 * Runs the STOR side of an FXP transfer on the destination server: issues "STOR filename" and waits for
 * the transfer's final reply. A failure is reported to the Fxp listeners.
 */
class FxpStor extends Thread {

    private final Fxp fxp;
    private final Ftp source;
    private final Ftp destination;
    private final String filename;

    FxpStor(Fxp fxp, Ftp source, Ftp destination, String filename) {
        this.fxp = fxp;
        this.source = source;
        this.destination = destination;
        this.filename = filename;
    }

    public void run() {
        try {
            destination.issueCommand("STOR " + filename);
            destination.readResponse();
        } catch (FtpException e) {
            fxp.fireFxpFailed(source, destination, filename, e);
        }
    }
}
