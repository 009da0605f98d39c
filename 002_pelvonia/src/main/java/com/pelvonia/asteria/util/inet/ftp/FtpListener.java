package com.pelvonia.asteria.util.inet.ftp;

import java.util.EventListener;
import java.util.List;

/**
 * Classes implementing this interface can be notified of FTP client events.
 */
public interface FtpListener extends EventListener
{
	/**
	 * A value representing uploads.
	 */
	public int UPLOAD = 0;

	/**
	 * A value representing downloads.
	 */
	public int DOWNLOAD = 1;

	/**
	 * Notification that the client is connected.
	 *
	 * @param hostName
	 *			the name of the host connected to.
	 */
	void connected( String hostName );

	/**
	 * Notification that the client has disconnected.
	 *
	 * @param hostName
	 *			the name of the host that the client disconnected from.
	 */
	void disconnected( String hostName );

	/**
	 * Notification that an upload has completed.
	 *
	 * @param filename
	 *			the name of the file uploaded.
	 * @param file
	 *			the path and filename of the file that the transfer is saving to
	 *			or reading from.
	 * @param localFilePath
	 *			the local path and filename of the file that the transfer is
	 *			saving to or reading from.
	 * @param bytes
	 *			the number of bytes transferred.
	 * @param elapsed
	 *			the time that the transfer took.
	 */
	void upload( String filename , String file , String localFilePath , long bytes , long elapsed );

	/**
	 * Notification that a download has completed.
	 *
	 * @param filename
	 *			the name of the file downloaded.
	 * @param file
	 *			the path and filename of the file that the transfer is saving to
	 *			or reading from.
	 * @param localFilePath
	 *			the local path and filename of the file that the transfer is
	 *			saving to or reading from.
	 * @param bytes
	 *			the number of bytes transferred.
	 * @param elapsed
	 *			the time that the transfer took.
	 */
	void download( String filename , String file , String localFilePath , long bytes , long elapsed );

	/**
	 * Notification that an upload or download is in progress.
	 *
	 * @param filename
	 *			the name of the file being transferred.
	 * @param file
	 *			the path and filename of the file that the transfer is saving to
	 *			or reading from.
	 * @param localFilePath
	 *			the local path and filename of the file that the transfer is
	 *			saving to or reading from.
	 * @param transferType
	 *			the transfer type, either {@link #UPLOAD} or {@link #DOWNLOAD}.
	 * @param transferred
	 *			the number of bytes transferred so far.
	 * @param read
	 *			the number of bytes read so far.
	 * @param total
	 *			the total number of bytes to be transferred.
	 */
	void progress( String filename , String file , String localFilePath , int transferType , long transferred , long read , long total );

	/**
	 * Notification of a file list.
	 *
	 * @param listing
	 *			a List of FtpFile objects as returned by the FTP command
	 *			<code>LIST</code>.
	 */
	void listing( List<FtpFile> listing );

	/**
	 * Notification of a file list. Simply the result of the FTP command
	 * <code>NLST</code>.
	 *
	 * @param listing
	 *			a list of the names returned by the FTP command
	 *			<code>NLST</code>.
	 */
	void nameListing( List<String> listing );

	/**
	 * Notification of an outgoing command.
	 *
	 * @param cmd
	 *			a FTP command sent by the client, also called a request
	 *			command.
	 */
	void commandSent( String cmd );

	/**
	 * Notification of an incoming response.
	 *
	 * @param reply
	 *			a response formatted to FTP.
	 */
	void responseReceived( String reply );

	/**
	 * Notifies the listener that our connection has been lost.
	 *
	 * @param remoteHost
	 *			remote host name or IP address, if known.
	 */
	void connectionLost( String remoteHost );

	/**
	 * Notifies the listener that a directory has been deleted.
	 *
	 * @param dir
	 *			the directory deleted.
	 * @param path
	 *			the associated path.
	 */
	void deleteDir( String dir , String path );

	/**
	 * Notifies the listener that a file has been deleted.
	 *
	 * @param file
	 *			the file deleted.
	 * @param path
	 *			the associated path.
	 */
	void deleteFile( String file , String path );

	/**
	 * Notifies the listener that a file has been renamed.
	 *
	 * @param fromFile
	 *			the former name of the file.
	 * @param toFile
	 *			the new name of the file.
	 * @param path
	 *			the associated path.
	 */
	void renameFile( String fromFile , String toFile , String path );

	/**
	 * Notifies the listener that a directory has been created.
	 *
	 * @param dir
	 *			the new directory.
	 * @param path
	 *			the associated path.
	 */
	void createDir( String dir , String path );

	/**
	 * Notifies the listener that the current directory has changed.
	 *
	 * @param path
	 *			the new current directory.
	 */
	void changeDir( String path );
}
