/*
 * Event for a deleted file, holding the file name and the remote path; accept calls the listener's
 * deleteFile unless the listener is null.
 */
package com.elrorio.inet.ftp;

public class FtpDeleteFileEvent extends FtpEvent
{
	private String file, path;
	
	public FtpDeleteFileEvent(Object source, String file, String path)
	{
		super(source);
		
		this.file = file;
		this.path = path;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void accept(FtpListener listener)
	{
		if (listener != null)
		{
			listener.deleteFile(this);
		}
	}
	
	public String getFile()
	{
		return file;
	}
	
	public String toString()
	{
		return "Deleted file " + file + " from remote directory path of " + path;
	}
}
