package com.elrorio.inet.ftp;

/**
 * An {@link FtpListener} that is also told when a file of a multi-file transfer fails.
 */
public interface FtpErrorListener extends FtpListener {

    void error(FtpErrorEvent event);
}
