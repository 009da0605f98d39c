package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

/**
 * Runs the RETR side of an FXP transfer on the source server: issues "RETR filename" and waits for
 * the transfer's final reply. A failure is reported to the Fxps listeners.
 */
class FxpsRetr extends Thread {

    private final Fxps fxp;
    private final Ftps source;
    private final Ftps destination;
    private final String filename;

    FxpsRetr(Fxps fxp, Ftps source, Ftps destination, String filename) {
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
