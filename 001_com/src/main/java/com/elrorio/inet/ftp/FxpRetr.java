package com.elrorio.inet.ftp;

/**
 * Runs the RETR side of an FXP transfer on the source server: issues "RETR filename" and waits for
 * the transfer's final reply. A failure is reported to the Fxp listeners.
 */
class FxpRetr extends Thread {

    private final Fxp fxp;
    private final Ftp source;
    private final Ftp destination;
    private final String filename;

    FxpRetr(Fxp fxp, Ftp source, Ftp destination, String filename) {
        this.fxp = fxp;
        this.source = source;
        this.destination = destination;
        this.filename = filename;
    }

    public void run() {
        try {
            source.issueCommand("RETR " + filename);
            source.readResponse();
        } catch (FtpException e) {
            fxp.fireFxpFailed(source, destination, filename, e);
        }
    }
}
