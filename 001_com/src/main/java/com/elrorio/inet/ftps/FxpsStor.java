package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

/**
 * Runs the STOR side of an FXP transfer on the destination server: issues "STOR filename" and waits for
 * the transfer's final reply. A failure is reported to the Fxps listeners.
 */
class FxpsStor extends Thread {

    private final Fxps fxp;
    private final Ftps source;
    private final Ftps destination;
    private final String filename;

    FxpsStor(Fxps fxp, Ftps source, Ftps destination, String filename) {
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
