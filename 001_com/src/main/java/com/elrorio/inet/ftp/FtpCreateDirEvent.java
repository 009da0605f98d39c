/*
 * Event for a created directory, holding the directory name and the remote path; accept calls the
 * listener's createDir unless the listener is null.
 */
package com.elrorio.inet.ftp;

public class FtpCreateDirEvent extends FtpEvent
{
	private String dir, path;
	
	public FtpCreateDirEvent(Object source, String dir, String path)
	{
		super(source);
		
		this.dir = dir;
		this.path = path;
	}
	
	public void accept(FtpListener listener)
	{
		if (listener != null)
		{
			listener.createDir(this);
		}
	}
	
	public String getDirectory()
	{
		return dir;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String toString()
	{
		return "Created directory " + dir + " from remote directory path " + path;
	}
}
