/*
 * Base for FTP requests: subclasses report validity and execute against a
 * ClientProtocolInterpreter, using these helpers to check state and reject negative replies.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Assert;

public abstract class AbstractRequest
{

    public abstract boolean isValid();

    public abstract void execute(ClientProtocolInterpreter clientProtocolInterpreter) throws FtpException;

    /**
     * Replies beginning with 4 or 5 are FTP negative completion codes and become an FtpException
     * carrying the reply text.
     */
    protected void assertIsPositive(String reply) throws FtpException
    {
        if(reply.startsWith("4") || reply.startsWith("5"))
        {
            throw new FtpException(reply);
        }
    }

    protected void assertIsValid()
    {
        Assert.isValidState(isValid(), "invalid request");
    }
    
}
