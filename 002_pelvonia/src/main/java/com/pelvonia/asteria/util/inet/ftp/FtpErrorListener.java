package com.pelvonia.asteria.util.inet.ftp;

/**
 * An {@link FtpListener} that is also notified of FTP errors.
 */
public interface FtpErrorListener extends FtpListener
{
	/**
	 * The FTP client has encountered an error.
	 *
	 * @param filename
	 *			the name of the file initiated when the error occurred.
	 * @param path
	 *			the path of the file initiated when the error occurred.
	 * @param localFilePath
	 *			the local path and filename of the file that the transfer is
	 *			saving to or reading from.
	 * @param transferType
	 *			the transfer type, either {@link #UPLOAD} or {@link #DOWNLOAD}.
	 */
	void error( String filename , String path , String localFilePath , int transferType );
}
