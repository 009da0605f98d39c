/*
 * Event for a deleted directory, holding the directory name and the remote path; accept calls the
 * listener's deleteDir unless the listener is null.
 */
package com.elrorio.inet.ftp;

public class FtpDeleteDirEvent extends FtpEvent
{
	private String dir, path;
	
	public FtpDeleteDirEvent(Object source, String dir, String path)
	{
		super(source);
		
		this.dir = dir;
		this.path = path;
	}
	
	public void accept(FtpListener listener)
	{
		if (listener != null)
		{
			listener.deleteDir(this);
		}
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getDirectory()
	{
		return dir;
	}
	
	public String toString()
	{
		return "Deleted directory " + dir + " from remote directory path of " + path;
	}
}
