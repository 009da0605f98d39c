/*
 * FtpException subtype signalling a lost connection, with or without a wrapped cause.
 */
package com.elrorio.inet.ftp;

public class FtpConnectionLostException extends FtpException
{

    public FtpConnectionLostException(String msg)
    {
        super(msg);
    }

    public FtpConnectionLostException(String msg, Exception exception)
    {
        super(msg, exception);
    }

}
