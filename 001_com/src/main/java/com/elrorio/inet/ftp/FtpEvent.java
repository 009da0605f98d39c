/*
 * Base for FTP events; subclasses implement accept to route themselves to a listener.
 */
package com.elrorio.inet.ftp;

import java.util.EventObject;

public abstract class FtpEvent extends EventObject
{
	protected FtpEvent(Object source)
	{
		super(source);
	}
	
	public abstract void accept(FtpListener listener);
}
