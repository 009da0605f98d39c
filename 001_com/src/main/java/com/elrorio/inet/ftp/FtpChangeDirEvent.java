/*
 * Event carrying the new remote directory; accept passes it to the listener's changeDir and does
 * nothing for a null listener.
 */
package com.elrorio.inet.ftp;

public class FtpChangeDirEvent extends FtpEvent
{
	private String dir;

	public FtpChangeDirEvent(Object source, String dir)
	{
		super(source);
		
		this.dir = dir;
	}
	
	public void accept(FtpListener listener)
	{
		if (listener != null)
		{
			listener.changeDir(this);
		}
	}
	
	public String getDirectory()
	{
		return dir;
	}
	
	public String toString()
	{
		return "Changed directory path to " + dir;
	}
}
