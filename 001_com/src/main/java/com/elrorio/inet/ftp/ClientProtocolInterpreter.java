package com.elrorio.inet.ftp;

/**
 * The client side of the FTP control connection: sends one command line and reads one complete
 * reply (all lines of a multi-line reply).
 */
public interface ClientProtocolInterpreter {

    void sendCommand(String command) throws FtpException;

    String receiveReply() throws FtpException;
}
