/*
 * Adapts an FtpBaseImplementation to ClientProtocolInterpreter by forwarding outgoing commands to
 * it and collecting each reply from it.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Assert;

final class FtpProtocolInterpreter implements ClientProtocolInterpreter {
    private FtpBaseImplementation implementation;

    FtpProtocolInterpreter(FtpBaseImplementation implementation) {
        Assert.notNull(implementation);
        this.implementation = implementation;
    }

    public FtpBaseImplementation getImplementation() {
        return this.implementation;
    }

    public void sendCommand(String command) throws FtpException {
        this.implementation.sendCommand(command);
    }

    /**
     * Calls readResponse first so that getResponse returns the reply that has just been read.
     */
    public String receiveReply() throws FtpException {
        this.implementation.readResponse();
        return this.implementation.getResponse();
    }
}
