/*
 * Creates the shared CertificateLogger in a static block; a LogException there is printed and
 * leaves instance null.
 */
package com.pelvonia.asteria.security.cert;

import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;

public class CertificateLogger extends Logger
{
	static
	{
		try
		{
			instance = new CertificateLogger();
		}
		catch (LogException e)
		{
			e.printStackTrace();
		}
	}
	public static CertificateLogger instance;	
	
	
	public CertificateLogger() throws LogException{
		super("com.pelvonia.asteria.config", "ascert");
	}
}
