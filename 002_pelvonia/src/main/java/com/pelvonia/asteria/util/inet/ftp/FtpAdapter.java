package com.pelvonia.asteria.util.inet.ftp;

import java.util.List;

/**
 * This class is provided as a convenience to other user classes since it
 * provides a barebones implementation of the {@link FtpListener} interface.
 * The user need only override the one or more methods of interest and the
 * remaining methods are inherited here.
 */
public class FtpAdapter implements FtpListener
{
	/**
	 * Every callback does nothing, so a subclass sees only the events it overrides.
	 */
	@Override
	public void connected( final String hostname )
	{
	}
	
	@Override
	public void disconnected( final String hostname )
	{
	}
	
	@Override
	public void upload( final String filename , final String path , final String localPath , final long size , final long time )
	{
	}
	
	@Override
	public void download( final String filename , final String path , final String localPath , final long size , final long time )
	{
	}
	
	/**
	 * Called repeatedly during a transfer; leaving it empty costs nothing per chunk.
	 */
	@Override
	public void progress( final String filename , final String path , final String localFilePath , final int mode , final long bytes , final long readBytes , final long totalBytes )
	{
	}
	
	@Override
	public void listing( final List<FtpFile> listing )
	{
	}
	
	@Override
	public void nameListing( final List<String> listing )
	{
	}
	
	/**
	 * This class does not implement FtpErrorListener, so a subclass wanting error callbacks must
	 * add that interface.
	 */
	@Override
	public void commandSent( final String command )
	{
	}
	
	@Override
	public void responseReceived( final String response )
	{
	}
	
	@Override
	public void connectionLost( final String hostname )
	{
	}
	
	@Override
	public void deleteDir( final String dir , final String path )
	{
	}
	
	@Override
	public void deleteFile( final String file , final String path )
	{
	}
	
	@Override
	public void renameFile( final String oldName , final String newName , final String path )
	{
	}
	
	@Override
	public void createDir( final String dir , final String path )
	{
	}
	
	@Override
	public void changeDir( final String dir )
	{
	}
}
