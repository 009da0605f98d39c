/*
 * Immutable record of a failed transfer, holding the remote file name, the remote path, the local
 * path and an int mode.
 */
package com.elrorio.inet.ftp;

public class FtpErrorEvent extends FtpEvent
{
	private final String filename;
	private final String path;
	private final String localPath;
	private final int mode;
	
	public FtpErrorEvent(Object source, String filename, String path,
	          String localPath, int mode)
	{
		super(source);
		
		this.filename = filename;
		this.path = path;
		this.localPath = localPath;
		this.mode = mode;
	}
	
	public String getFilename()
	{
		return filename;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getLocalPath()
	{
		return localPath;
	}
	
	/**
	 * The int field is widened to long on return.
	 */
	public long getMode()
	{
		return mode;
	}
	
	public void accept(FtpListener listener)
	{
		
	}

	public String toString()
	{
		// Produces comma-separated values, e.g. "FtpErrorEvent: a.txt, /pub, /tmp, 1".
		return String.format("FtpErrorEvent: %s, %s, %s, %d", filename, path, localPath, mode);
	}

}
