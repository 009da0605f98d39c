/*
 * Immutable record of a finished download, holding the remote name and path, the local path, the
 * size and the elapsed time; accept hands it to the listener's download method.
 */
package com.elrorio.inet.ftp;

public class FtpDownloadEvent extends FtpEvent
{
	private final String filename;
	private final String path;
	private final String localPath;
	private final long size;
	private final long time;
	
	public FtpDownloadEvent(Object source, String filename, String path, 
							String localPath, long size, long time)
	{
		super(source);
		
		this.filename = filename;
		this.path = path;
		this.localPath = localPath;
		this.size = size;
		this.time = time;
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
	
	public long getSize()
	{
		return size;
	}
	
	public long getTime()
	{
		return time;
	}
	
	public void accept(FtpListener listener)
	{
		if (listener != null)
		{
			listener.download(this);
		}
	}
	
	/**
	 * The text labels size as bytes and time as milliseconds, e.g. "Downloaded file a.txt ,2048
	 * bytes in 15 ms. from remote directory path /pub".
	 */
	public String toString()
	{
		return "Downloaded file " + filename + " ," + size + " bytes in " + 
				time + " ms. from remote directory path " + path;
	}
}
