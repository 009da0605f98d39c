/*
 * Wraps either an FTP or an SFTP session behind the common Client interface and runs it as a
 * pooled connection with the open, close, init, reset, term and test steps. The constructor picks
 * the client by the entry's protocol and applies proxy settings once. open re-applies passive
 * mode, timeout and encoding, then connects, and registers a cleaner action that disconnects the
 * client. init opens the session if needed and records the starting directory. reset later probes
 * the session, reconnects when the probe fails, and returns to that directory. term closes the
 * session and detaches the debug listener.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.inet.ftp.Ftp;
import com.pelvonia.asteria.util.inet.ftp.FtpAdapter;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.ftp.FtpFile;
import com.pelvonia.asteria.util.inet.ftp.FtpListener;
import com.pelvonia.asteria.util.inet.sftp.Sftp;
import com.pelvonia.asteria.util.inet.sftp.SftpException;
import com.pelvonia.asteria.util.inet.sftp.SftpFile;
import com.pelvonia.asteria.util.inet.sftp.util.SshParameters;
import com.pelvonia.asteria.util.network.ProxyManager;
import com.pelvonia.asteria.util.resource.ResourceCleaner;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FTPConnection extends AbstractConnection
{
	/**
	 * 
	 * 파일 전송 프로토콜 관련 JavaVM 시스템 프로퍼티 명세.
	 * 
	 */
	private static final String
	PROP_PROXY					= "asteria.ftp.proxy",
	PROP_PROXY_TYPE				= "asteria.ftp.proxy.type",
	PROP_PROXY_HOST				= "asteria.ftp.proxy.host",
	PROP_PROXY_PORT				= "asteria.ftp.proxy.port",
	PROP_PROXY_USER				= "asteria.ftp.proxy.user",
	PROP_PROXY_PASSWORD			= "asteria.ftp.proxy.password";
	
	/**
	 * Same value as the literal fallback port that setProxyInfo uses when a proxy entry has port
	 * 0.
	 */
	private static final int DEFAULT_PORT = 8080;
	
	/**
	 * Serializable snapshot of one remote directory entry, built from either an FtpFile or an
	 * SftpFile. Entries built from FtpFile keep the date and time as strings and set _lastModified
	 * to -1. Entries built from SftpFile keep a numeric modification time and leave the date and
	 * time strings null.
	 */
	public static class File
	implements Serializable
	{
		private static final long serialVersionUID = -3474473463454873834L;
		
		private String
		_filename,
		_lastModifiedDate,
		_lastModifiedTime;
		
		private long
		_length,
		_lastModified;
		
		private boolean
		_isDirectory;
		
		public File(){}
		
		/**
		 * Copies all six fields. The String fields are shared, which is harmless because strings
		 * are immutable.
		 */
		public File(File file)
		{
			_filename			= file._filename;
			_length				= file._length;
			_lastModified		= file._lastModified;
			_lastModifiedDate	= file._lastModifiedDate;
			_lastModifiedTime	= file._lastModifiedTime;
			_isDirectory		= file._isDirectory;
		}
		
		public File(FtpFile ftpFile)
		{
			_filename			= ftpFile.getFilename();
			_length				= ftpFile.getFilesize();
			// FTP listings give no numeric timestamp, so -1 marks it as absent; the date and time
			// strings carry it instead.
			_lastModified		= -1L;
			_lastModifiedDate	= ftpFile.getDate();
			_lastModifiedTime	= ftpFile.getTime();
			_isDirectory		= ftpFile.isDirectory();
		}
		
		/**
		 * The date and time strings stay null here. getModificationTime can throw SftpException,
		 * so building a listing can fail on any single entry.
		 */
		public File(SftpFile sftpFile)
		throws SftpException
		{
			_filename			= sftpFile.getFilename();
			_length				= sftpFile.getFilesize();
			_lastModified		= sftpFile.getModificationTime();
			_isDirectory		= sftpFile.isDirectory();
		}
		
		public String getFilename()
		{
			return _filename;
		}
		
		public long getLength()
		{
			return _length;
		}
		
		public long getLastModified()
		{
			return _lastModified;
		}
		
		public String getLastModifiedDate()
		{
			return _lastModifiedDate;
		}
		
		public String getLastModifiedTime()
		{
			return _lastModifiedTime;
		}
		
		public boolean isDirectory()
		{
			return _isDirectory;
		}
		
		public void setFileName(String filename)
		{
			_filename = filename;
		}
		
		public void setLength(long length)
		{
			_length = length;
		}
		
		public void setLastModified(long lastModified)
		{
			_lastModified = lastModified;
		}
		
		public void setLastModifiedDate(String lastModifiedDate)
		{
			_lastModifiedDate = lastModifiedDate;
		}
		
		public void setLastModifiedTime(String lastModifiedTime)
		{
			_lastModifiedTime = lastModifiedTime;
		}
		
		public void setIsDirectory(boolean isDirectory)
		{
			_isDirectory = isDirectory;
		}
		
		/**
		 * Compares all six fields. The date and time strings are compared null-safely, but
		 * _filename is dereferenced directly, so it must be non-null on this side. An FTP-built
		 * entry and an SFTP-built entry for the same file differ, because _lastModified is -1 on
		 * one side only.
		 */
		public boolean equals(Object o)
		{
			if(o == null) {return false;}
			if(!(o instanceof File)) {return false;}
			if(o == this) {return true;}
			File e = (File)o;
			if(				!_filename.equals(e._filename)
			||				_lastModified		!= e._lastModified
			|| (_lastModifiedDate == null && e._lastModifiedDate != null)
			|| (_lastModifiedDate != null &&  !_lastModifiedDate.equals(e._lastModifiedDate))
			|| (_lastModifiedTime == null && e._lastModifiedTime != null)
			|| (_lastModifiedTime != null &&  !_lastModifiedTime.equals(e._lastModifiedTime))
			||				_isDirectory		!= e._isDirectory
			||				_length				!= e._length
			) {return false;}
			return true;
		}
		
		/**
		 * Uses only the filename, which is consistent with equals because equal entries always
		 * share a filename. It requires _filename to be non-null.
		 */
		public int hashCode()
		{
			return _filename.hashCode();
		}
		
		public String toString()
		{
			return _filename;
		}
	}
	
	/**
	 * Operations shared by both protocols. Every throwing method declares both protocol
	 * exceptions, so callers handle one signature whichever client is in use. SFTPClient turns
	 * several FTP-only calls into no-ops or placeholder results.
	 */
	public static interface Client
	{
		public void setPassive(boolean passive);
		public void setTimeout(int timeout);
		public void setWireEncoding(String encoding);
		public void connect()							throws SftpException, FtpException;
		public void disconnect();
		public boolean isConnected();
		public void addFtpListener(FtpListener listener);
		public void removeFtpListener(FtpListener listener);
		public String noop()							throws SftpException, FtpException;
		public String getDir()							throws SftpException, FtpException;
		public List<File> getDirListing()				throws SftpException, FtpException;
		public List<File> getDirListing(String filter)	throws SftpException, FtpException;
		public String getDirListingAsString()			throws SftpException, FtpException;
		public String getDirListingAsString(String filter) throws SftpException, FtpException;
		public List<String> getNameListing()			throws SftpException, FtpException;
		public List<String> getNameListing(String filter) throws SftpException, FtpException;
		public long getFilesize(String remoteFile)		throws SftpException, FtpException;
		public Date getFileTimestamp(String remoteFile)	throws SftpException, FtpException;
		public int getResponseCode();
		public void makeDir(String dir)					throws SftpException, FtpException;
		public void deleteDir(String dir)				throws SftpException, FtpException;
		public void deleteDir(String dir, boolean recurse) throws SftpException, FtpException;
		public void setDir(String dir)					throws SftpException, FtpException;
		public java.io.File getLocalDir();
		public void setLocalDir(java.io.File dir);
		public void setAscii()							throws SftpException, FtpException;
		public void setBinary()							throws SftpException, FtpException;
		public void issueCommandCheck(String command)	throws SftpException, FtpException;
		public void deleteFile(String remoteFile)		throws SftpException, FtpException;
		public void renameFile(String remoteFile, String newFile) throws SftpException, FtpException;
		public void download(String remoteFile)			throws SftpException, FtpException;
		public void download(String localFile, String remoteFile) throws SftpException, FtpException;
		public void upload(byte[] data, String remoteFile) throws SftpException, FtpException;
		public void upload(byte[] data, String remoteFile, boolean append) throws SftpException, FtpException;
		public void upload(InputStream inputstream, String remoteFile) throws SftpException, FtpException;
		public void upload(InputStream inputstream, String remoteFile, boolean append) throws SftpException, FtpException;
		public void upload(java.io.File localFile, String remoteFile) throws SftpException, FtpException;
		public void upload(java.io.File localFile, String remoteFile, boolean append) throws SftpException, FtpException;
		public void upload(String localFile)			throws SftpException, FtpException;
		public void upload(String localFile, String remoteFile) throws SftpException, FtpException;
		public void upload(String localFile, String remoteFile, boolean append) throws SftpException, FtpException;
		public String getSystemType() throws FtpException, SftpException;
		public void setProxyType(String type);
		public void setProxyHost(String host, int port);
		public void setProxyAuthentication(String user, String password);
		public void cancel();
	}
	
	/**
	 * Passes each call straight to one Ftp instance. It adds behaviour only in the listing
	 * conversion and in cancel.
	 */
	public static class FTPClient
	implements
	Client
	{
		private Ftp ftp;
		
		public FTPClient(String hostname, String username, String password, int port)
		{
			ftp = new Ftp(hostname, username, password, port);
		}
		
		@Override
		public void setPassive(boolean passive)
		{
			ftp.setPassive(passive);
		}
		
		@Override
		public void setTimeout(int timeout)
		{
			ftp.setTimeout(timeout);
		}
		
		@Override
		public void setWireEncoding(String encoding)
		{
			ftp.setWireEncoding(encoding);
		}
		
		@Override
		public void connect() 
		throws SftpException, FtpException
		{
			ftp.connect();
		}
		
		@Override
		public void disconnect()
		{
			ftp.disconnect();
		}
		
		@Override
		public boolean isConnected()
		{
			return ftp.isConnected();
		}
		
		@Override
		public void addFtpListener(FtpListener listener)
		{
			ftp.addFtpListener(listener);
		}
		
		@Override
		public void removeFtpListener(FtpListener listener)
		{
			ftp.removeFtpListener(listener);
		}
		
		@Override
		public String noop()
		throws SftpException, FtpException
		{
			return ftp.noop();
		}
		
		@Override
		public String getDir() 
		throws SftpException, FtpException
		{
			return ftp.getDir();
		}
		
		/**
		 * Wraps each FtpFile in a File and keeps the listing order. An empty listing yields an
		 * empty list.
		 */
		private List<File> ftpFileEnumToList(List<FtpFile> files)
		{
			List<File> list = new ArrayList<>();
			for(FtpFile f : files)
			{
				list.add(new File(f));
			}
			return list;
		}
		
		@Override
		public List<File> getDirListing()
		throws SftpException, FtpException
		{
			return ftpFileEnumToList(ftp.getDirListing());
		}
		
		@Override
		public List<File> getDirListing(String filter) 
		throws SftpException, FtpException
		{
			// The filter is passed to Ftp unchanged, so its syntax is whatever Ftp accepts. This
			// differs from the SFTP client, which matches names locally.
			return ftpFileEnumToList(ftp.getDirListing(filter));
		}
		
		@Override
		public String getDirListingAsString()
		throws SftpException, FtpException
		{
			return ftp.getDirListingAsString();
		}
		
		@Override
		public String getDirListingAsString(String filter)
		throws SftpException, FtpException
		{
			return ftp.getDirListingAsString(filter);
		}
		
		@Override
		public List<String> getNameListing() 
		throws SftpException, FtpException
		{
			return ftp.getNameListing();
		}
		
		@Override
		public List<String> getNameListing(String filter) 
		throws SftpException, FtpException
		{
			return ftp.getNameListing(filter);
		}
		
		@Override
		public long getFilesize(String remoteFile)
		throws SftpException, FtpException
		{
			return ftp.getFilesize(remoteFile);
		}
		
		@Override
		public Date getFileTimestamp(String remoteFile)
		throws SftpException, FtpException
		{
			return ftp.getFileTimestamp(remoteFile);
		}
		
		@Override
		public int getResponseCode()
		{
			return ftp.getResponseCode();
		}
		
		@Override
		public void makeDir(String dir) 
		throws SftpException, FtpException
		
		{
			ftp.makeDir(dir);
		}
		
		@Override
		public void deleteDir(String dir)
		throws SftpException, FtpException
		{
			ftp.deleteDir(dir);
		}
		
		@Override
		public void deleteDir(String dir, boolean recurse)
		throws SftpException, FtpException
		{
			ftp.deleteDir(dir, recurse);
		}
		
		@Override
		public void setDir(String dir)
		throws SftpException, FtpException
		{
			ftp.setDir(dir);
		}
		
		@Override
		public java.io.File getLocalDir()
		{
			return ftp.getLocalDir();
		}
		
		@Override
		public void setLocalDir(java.io.File dir)
		{
			ftp.setLocalDir(dir);
		}
		
		@Override
		public void setAscii() 
		throws SftpException, FtpException
		{
			ftp.setAscii();
		}
		
		@Override
		public void setBinary()
		throws SftpException, FtpException
		{
			ftp.setBinary();
		}
		
		@Override
		public  void issueCommandCheck(String command)
		throws SftpException, FtpException
		{
			ftp.issueCommandCheck(command);
		}
		
		@Override
		public void deleteFile(String remoteFile) 
		throws SftpException, FtpException
		{
			ftp.deleteFile(remoteFile);
		}
		
		@Override
		public void renameFile(String remoteFile, String newFile)
		throws SftpException, FtpException
		{
			ftp.renameFile(remoteFile, newFile);
		}
		
		@Override
		public void download(String remoteFile)
		throws SftpException, FtpException
		{
			ftp.download(remoteFile);
		}
		
		@Override
		public void download(String localFile, String remoteFile) 
		throws SftpException, FtpException
		{
			ftp.download(localFile, remoteFile);
		}
		
		@Override
		public void upload(byte[] data, String remoteFile)
		throws SftpException, FtpException
		{
			ftp.upload(data, remoteFile);
		}
		
		@Override
		public  void upload(byte[] data, String remoteFile, boolean append)
		throws SftpException, FtpException
		{
			ftp.upload(data, remoteFile, append);
		}
		
		@Override
		public void upload(String localFile)
		throws SftpException, FtpException
		{
			ftp.upload(localFile);
		}
		
		@Override
		public void upload(String localFile, String remoteFile) 
		throws SftpException, FtpException
		{
			ftp.upload(localFile, remoteFile);
		}
		
		@Override
		public void upload(String localFile, String remoteFile, boolean append)
		throws SftpException, FtpException
		{
			ftp.upload(localFile, remoteFile, append);
		}
		
		@Override
		public void upload(InputStream inputstream, String remoteFile) 
		throws SftpException, FtpException
		{
			ftp.upload(inputstream, remoteFile);
		}
		
		@Override
		public void upload(InputStream inputstream, String remoteFile, boolean append)
		throws SftpException, FtpException
		{
			ftp.upload(inputstream, remoteFile, append);
		}
		
		@Override
		public void upload(java.io.File localFile, String remoteFile) 
		throws SftpException, FtpException
		{
			ftp.upload(localFile, remoteFile);
		}
		
		@Override
		public void upload(java.io.File localFile, String remoteFile, boolean append) 
		throws SftpException, FtpException
		{
			ftp.upload(localFile, remoteFile, append);
		}
		
		@Override
		public String getSystemType()
		throws FtpException, SftpException
		{
			return ftp.getSystemType();
		}
		
		@Override
		public void setProxyType(String type)
		{
			ftp.setProxyType(type);
		}
		
		@Override
		public void setProxyHost(String host, int port)
		{
			ftp.setProxyHost(host, port);
		}
		
		@Override
		public void setProxyAuthentication(String user, String password)
		{
			ftp.setProxyAuthentication(user, password);
		}
		
		/**
		 * Interrupts the transfer, waits one second for it to stop, and always resets in finally,
		 * even when the sleep is interrupted. The InterruptedException is swallowed, so cancel
		 * never throws.
		 */
		@Override
		public void cancel()
		{
			try
			{
				ftp.interrupt();
				Thread.sleep(1000L); // 아주 살짝 기다려 본다.
			}
			catch(InterruptedException x){}
			finally
			{
				ftp.reset();
			}
		}
	}
	
	/**
	 * Passes calls to one Sftp built from SshParameters. FTP-only features become no-ops (passive
	 * mode, wire encoding, listeners) or placeholders (-1 response code, null system type).
	 * issueCommandCheck throws instead. Filtered directory listings are matched locally.
	 */
	public static class SFTPClient
	implements
	Client
	{
		private Sftp sftp;
		
		public SFTPClient(String hostname, String username, String password, int port)
		{
			// Chains with null key arguments, so authentication is by password only.
			this(hostname, username, password, port, null, null);
		}
		
		public SFTPClient(String hostname, String username, String password, int port, int timeout)
		{
			this(hostname, username, password, port, null, null, timeout);
		}
		
		public SFTPClient(String hostname, String username, String password, int port,
				String keyfileName, String keyfailePassphrase)
		{
			SshParameters sshParam = getSshParameters(hostname, username, password, port, keyfileName, keyfailePassphrase);
			sftp = new Sftp(sshParam);
		}
		
		public SFTPClient(String hostname, String username, String password, int port,
				String keyfileName, String keyfilePassphrase, int timeout)
		{
			// The timeout is stored in the parameters before the Sftp is built, so it is in place
			// for the first connect.
			SshParameters sshParam = getSshParameters(hostname, username, password, port, keyfileName, keyfilePassphrase);
			sshParam.setTimeout(timeout);
			sftp = new Sftp(sshParam);
		}
		
		/**
		 * Chooses one of three credential forms. If StringUtil.isEmpty reports the key file name
		 * empty, only the password is used. With a key file but an empty passphrase, the key is
		 * used without a passphrase. With both, the key and its passphrase are passed along with
		 * the password.
		 */
		private SshParameters getSshParameters(String hostname, String username, String password, int port,
				String keyfileName, String keyfilePassphrase)
		{
			if(StringUtil.isEmpty(keyfileName))
			{
				return new SshParameters(hostname, port, username, password);
			}
			else
			{
				java.io.File keyfile = new java.io.File(keyfileName);
				
				if(StringUtil.isEmpty(keyfilePassphrase))
				{
					return new SshParameters(hostname, port, username, password, keyfile);
				}
				else
				{
					return new SshParameters(hostname, port, username, password, keyfile, keyfilePassphrase);
				}
			}
		}
		
		@Override
		public void setPassive(boolean passive)
		{
			// Do nothing
		}
		
		@Override
		public void setTimeout(int timeout)
		{
			// Writes into the parameters object held by the Sftp. open calls this before connect,
			// so the entry's timeout is set by the time the session is opened.
			sftp.getParameters().setTimeout(timeout);
		}
		
		@Override
		public void setWireEncoding(String encoding)
		{
			// Do nothing
		}
		
		@Override
		public void connect()
		throws SftpException, FtpException
		{
			sftp.connect();
		}
		
		@Override
		public void disconnect()
		{
			sftp.disconnect();
		}
		
		@Override
		public boolean isConnected()
		{
			return sftp.isConnected();
		}
		
		@Override
		public void addFtpListener(FtpListener listener)
		{
			// Do nothing
		}
		
		@Override
		public void removeFtpListener(FtpListener listener)
		{
			// Do nothing
		}
		
		/**
		 * reset in the enclosing connection relies on this call throwing to detect a broken
		 * session and reconnect.
		 */
		@Override
		public String noop()
		throws SftpException, FtpException
		{
			// FTP의 경우 Dummy command 수행.  SFTP의 경우 Current Dir 확보.
			return sftp.getDir();
		}
		
		@Override
		public String getDir()
		throws SftpException, FtpException
		{
			return sftp.getDir();
		}
		
		private List<File> ftpFileEnumToList(List<SftpFile> files)
		throws SftpException
		{
			return ftpFileEnumToList(files, null);
		}
		
		/**
		 * The filter is an exact, case-sensitive filename comparison, not a wildcard: filter
		 * "a.txt" keeps only an entry named exactly a.txt. A null filter keeps every entry.
		 */
		private List<File> ftpFileEnumToList(List<SftpFile> files, String filter)
		throws SftpException
		{
			List<File> list = new ArrayList<File>();
			
			for(SftpFile f : files)
			{
				if(filter == null || filter.equals(f.getFilename()))
				{
					list.add(new File(f));
				}
			}
			
			return list;
		}
		
		@Override
		public List<File> getDirListing() 
		throws SftpException, FtpException
		{
			return ftpFileEnumToList(sftp.getDirListing());
		}
		
		@Override
		public List<File> getDirListing(String filter) 
		throws SftpException, FtpException
		{
			// Fetches the whole listing, then filters it locally by exact name.
			return ftpFileEnumToList(sftp.getDirListing(), filter);
		}
		
		@Override
		public String getDirListingAsString()
		throws SftpException, FtpException
		{
			return sftp.getDirListingAsString();
		}
		
		/**
		 * One CRLF-terminated line per matching entry, using each SftpFile's own string form. The
		 * last line also ends in CRLF, and no match yields an empty string.
		 */
		@Override
		public String getDirListingAsString(String filter) 
		throws SftpException, FtpException
		{
			String lineSeparator = "\r\n";
			StringBuffer buf = new StringBuffer();
			
			for(SftpFile f : sftp.getDirListing())
			{
				if(filter == null || filter.equals(f.getFilename()))
				{
					buf.append(f).append(lineSeparator);	
				}
			}
			
			return buf.toString();
		}
		
		/**
		 * The argument reaches the same exact-name comparison, so it is compared literally:
		 * "*.txt" matches only an entry whose name is literally *.txt.
		 */
		public List<File> getDirListingRegex(String regex) 
		throws SftpException, FtpException
		{
			return getDirListing(regex);
		}
		
		@Override
		public List<String> getNameListing()
		throws SftpException, FtpException
		{
			return sftp.getNameListing();
		}
		
		@Override
		public List<String> getNameListing(String filter) 
		throws SftpException, FtpException
		{
			// Unlike getDirListing(filter), the filter is passed to Sftp unchanged.
			return sftp.getNameListing(filter);
		}
		
		@Override
		public long getFilesize(String remoteFile)
		throws SftpException, FtpException
		{
			return sftp.getFilesize(remoteFile);
		}
		
		@Override
		public Date getFileTimestamp(String remoteFile)
		throws SftpException, FtpException
		{
			return sftp.getFileTimestamp(remoteFile);
		}
		
		@Override
		public int getResponseCode()
		{
			// SFTP has no FTP reply codes, so -1 is always returned.
			return -1;
		}
		
		@Override
		public void makeDir(String dir)
		throws SftpException, FtpException
		{
			// Checks existence first, so asking for a directory that already exists is not an
			// error.
			if(!sftp.exists(dir))
			{
				sftp.makeDir(dir);	
			}
		}
		
		@Override
		public void deleteDir(String dir)
		throws SftpException, FtpException
		{
			sftp.deleteDir(dir);
		}
		
		@Override
		public void deleteDir(String dir, boolean recurse) 
		throws SftpException, FtpException
		{
			sftp.deleteDir(dir, recurse);
		}
		
		@Override
		public  void setDir(String dir) 
		throws SftpException, FtpException
		{
			sftp.setDir(dir);
		}
		
		@Override
		public java.io.File getLocalDir()
		{
			return sftp.getLocalDir();
		}
		
		@Override
		public void setLocalDir(java.io.File dir)
		{
			sftp.setLocalDir(dir);
		}
		
		@Override
		public void setAscii()
		throws SftpException, FtpException
		{
			sftp.setAscii();
		}
		
		@Override
		public void setBinary()
		throws SftpException, FtpException
		{
			sftp.setBinary();
		}
		
		@Override
		public  void issueCommandCheck(String command)
		throws SftpException, FtpException
		{
			// Throws an unchecked exception rather than either declared type, so callers that
			// catch only FtpException and SftpException will not catch it.
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void deleteFile(String remoteFile)
		throws SftpException, FtpException
		{
			sftp.deleteFile(remoteFile);
		}
		
		@Override
		public void renameFile(String remoteFile, String newFile) 
		throws SftpException, FtpException
		{
			sftp.renameFile(remoteFile, newFile);
		}
		
		@Override
		public  void download(String remoteFile)
		throws SftpException, FtpException
		{
			sftp.download(remoteFile);
		}
		
		@Override
		public  void download(String localFile, String remoteFile)
		throws SftpException, FtpException
		{
			sftp.download(localFile, remoteFile);
		}
		
		@Override
		public void upload(byte[] data, String remoteFile)
		throws SftpException, FtpException
		{
			sftp.upload(data, remoteFile);
		}
		
		@Override
		public  void upload(byte[] data, String remoteFile, boolean append) 
		throws SftpException, FtpException
		{
			sftp.upload(data, remoteFile, append);
		}
		
		@Override
		public void upload(String localFile)
		throws SftpException, FtpException
		{
			sftp.upload(localFile);
		}
		
		@Override
		public void upload(String localFile, String remoteFile)
		throws SftpException, FtpException
		{
			sftp.upload(localFile, remoteFile);
		}
		
		@Override
		public void upload(String localFile, String remoteFile, boolean append)
		throws SftpException, FtpException
		{
			sftp.upload(localFile, remoteFile, append);
		}
		
		@Override
		public void upload(InputStream inputstream, String remoteFile)
		throws SftpException, FtpException
		{
			sftp.upload(inputstream, remoteFile);
		}
		
		@Override
		public void upload(InputStream inputstream, String remoteFile, boolean append)
		throws SftpException, FtpException
		{
			sftp.upload(inputstream, remoteFile, append);
		}
		
		@Override
		public void upload(java.io.File localFile, String remoteFile) 
		throws SftpException, FtpException
		{
			// A regular file is uploaded to remoteFile. Anything else, a directory or a path that
			// does not exist, goes to uploadDir, and remoteFile is not used in that branch. The
			// three-argument overload makes no such split.
			if(localFile.isFile()) 
			{
				sftp.upload(localFile, remoteFile);
			}
			else
			{
				sftp.uploadDir(localFile);
			}
		}
		
		@Override
		public void upload(java.io.File localFile, String remoteFile, boolean append) 
		throws SftpException, FtpException
		{
			sftp.upload(localFile, remoteFile, append);
		}
		
		@Override
		public String getSystemType() 
		throws SftpException, FtpException
		{
			// No system type is available over SFTP, so callers must accept null.
			return null;
		}
		
		@Override
		public void setProxyType(String type) 
		{
			sftp.setProxyType(type);
		}
		
		@Override
		public void setProxyHost(String host, int port)
		{
			sftp.setProxyHost(host, port);
		}
		
		@Override
		public void setProxyAuthentication(String user, String password)
		{
			sftp.setProxyAuthentication(user, password);
		}
		
		@Override
		public void cancel()
		{
			// Same sequence as the FTP client: interrupt, wait one second, then always reset,
			// swallowing the interruption.
			try
			{
				sftp.interrupt();
				Thread.sleep(1000L); // 아주 살짝 기다려 본다.
			}
			catch(InterruptedException x)
			{
			}
			finally
			{
				sftp.reset();
			}
		}
	}
	
	/**
	 * Non-null only between a successful open and the next close. close uses it to run the
	 * disconnect action exactly once.
	 */
	private Cleaner.Cleanable _cleanable = null;
	/**
	 * Set only when debug output is enabled in init, and cleared in term.
	 */
	private MyListener listener;
	/**
	 * Directory reported right after init. reset returns here before each reuse; it stays null if
	 * reading it failed.
	 */
	private String homeDir;
	/**
	 * Chosen once in the constructor and never reassigned. Every lifecycle method works on this
	 * one client.
	 */
	private Client ftp;
	
	
	/**
	 * The entry must be an FTPConnectionEntry, or the cast throws ClassCastException. The protocol
	 * is matched ignoring case against "ftp" and "sftp", and any other value throws
	 * IllegalArgumentException. Proxy settings come from ProxyManager and are applied only here,
	 * not on later reconnects. The SFTP timeout is narrowed to int.
	 */
	public FTPConnection(ConnectionEntry entry)
	{
		super(entry);
		FTPConnectionEntry entry2 = (FTPConnectionEntry)entry;
		String protocol = entry2.getProtocol();
		if(protocol.equalsIgnoreCase("ftp"))
		{
			ftp = new FTPClient(entry2.getHostName(), entry2.getUserName(), entry2.getPassword(), entry2.getPort());
			if(entry2.isUseProxy()) 
			{
				setProxyInfo(ftp, ProxyManager.getFtpProxy());
			}
		}
		else if(protocol.equalsIgnoreCase("sftp"))
		{
			ftp = new SFTPClient(entry2.getHostName(), entry2.getUserName(), entry2.getPassword(), entry2.getPort(), entry2.getKeyfileName(), entry2.getKeyfilePassphrase(), (int)entry2.getTimeout());
			if(entry2.isUseProxy())
			{
				setProxyInfo(ftp, ProxyManager.getSftpProxy());
			}
		}
		else
		{
			throw new IllegalArgumentException("uknown protocol, " + protocol);
		}
	}
	
	@Override
	public void open()
	throws ConnectionException
	{
		// Settings are applied before every connect, so a reconnect through reset picks up the
		// entry's current passive mode, timeout and encoding.
		FTPConnectionEntry entry = (FTPConnectionEntry) this.getEntry();
				
		try
		{
			ftp.setPassive(entry.isPassiveMode());
			ftp.setTimeout((int)entry.getTimeout());
			ftp.setWireEncoding(entry.getFileNameEncoding());
			ftp.connect();
			// Registered only after connect succeeds, so a failed connect leaves nothing for close
			// to run.
			_cleanable = ResourceCleaner.getCleaner().register(this, createCloseAction(ftp));
		}
		catch(FtpException x)
		{
			throw new ConnectionException(x);
		}
		catch(SftpException s){
			throw new ConnectionException(s);
		}
	}

	@Override
	public void close()
	throws ConnectionException
	{
		// Cleanable.clean runs the disconnect at most once and deregisters it. Nulling the field
		// makes repeated close calls, or a close before open, do nothing.
		if(_cleanable != null) {
			_cleanable.clean();
			_cleanable = null;
		}
	}

	@Override
	public boolean isAlive()
	{
		// Reports only the client's own connection flag and sends nothing to the server. reset
		// adds the noop probe for that.
		return ftp.isConnected();
	}
	
	/**
	 * Returns the connection's own client, so callers share this session, its current directory
	 * and its transfer mode.
	 */
	public Client getFTPClient()
	{
		return ftp;
	}
	
	@Override
	public void init(ConnectionContext context)
	throws ConnectionException
	{
		// The listener is attached before open, so the FTP login exchange is also logged.
		// SFTPClient ignores listeners.
		if(context.isDebugInfoEnabled())
		{
			listener = new MyListener(context);
			ftp.addFtpListener(listener);
		}
		
		if(!isAlive())
		{
			open();
		}
		
		try
		{
			// A failure here is swallowed and leaves homeDir unchanged, so a null homeDir makes
			// reset skip the directory restore.
			homeDir = ftp.getDir();
			context.info("Got home directory " + homeDir);
		}
		catch(FtpException | SftpException ignored)
		{
		}
	}
	
	@Override
	public void term(ConnectionContext context)
	throws ConnectionException
	{
		try
		{
			// close runs only when the client reports it is connected. The listener is removed in
			// finally, so it is detached even if close throws.
			if(isAlive())
			{
				close();
			}
		}
		finally
		{
			if(listener != null)
			{
				ftp.removeFtpListener(listener);
				listener = null;
			}
		}
	}
	
	@Override
	public void commit(ConnectionContext context)
	throws ConnectionException
	{
		// exist nothing to do.
	}
	
	@Override
	public void rollback(ConnectionContext context)
	throws ConnectionException
	{
		// exist nothing to do.
	}
	
	@Override
	public void reset(ConnectionContext context)
	throws ConnectionException
	{
		// A session that reports as disconnected is reopened straight away. A connected one is
		// probed with noop, and any protocol failure during the probe also leads to reconnect.
		// ConnectionException from reconnect propagates to the caller.
		if(!isAlive())
		{
			reconnect();
		}
		else
		{
			try
			{
				ftp.noop();
			}
			catch(FtpException f)
			{
				reconnect();
			}
			catch(SftpException s)
			{
				reconnect();
			}
		}
		
		// Returns to the recorded start directory so each reuse begins in the same place. After an
		// FTP failure the client reconnects without retrying setDir. After an SFTP failure it
		// reconnects and re-reads homeDir from the new session.
		if(homeDir != null)
		{
			try
			{
				ftp.setDir(homeDir);
			}
			catch(FtpException f)
			{
				reconnect();
			}
			catch(SftpException s){
				reconnect();
				try {
					homeDir = ftp.getDir();
				} catch (SftpException | FtpException ignored) {
				}
			}
		}
	}
	
	private void reconnect()
	throws ConnectionException
	{
		// Errors from close are ignored so that open is always attempted. Errors from open
		// propagate.
		try
		{
			close();
		}
		catch(ConnectionException ignored)
		{}
		
		open();
	}
	
	/**
	 * Forwards each FTP command and reply to the context's debug output, prefixed "SEND: " or
	 * "RECV: ". Only the FTP client delivers these events.
	 */
	public static class MyListener 
	extends 
	FtpAdapter
	{
		ConnectionContext context;
		
		public MyListener(ConnectionContext context)
		{
			this.context = context;
		}
		
		@Override
		public void commandSent(String command)
		{
			context.debugInfo("SEND: " + command);
		}
		
		@Override
		public  void responseReceived(String response)
		{
			context.debugInfo("RECV: " + response);
		}
	}
	
	@Override
	public TestResult test()
	{
		// Remembers whether the session was already open. If not, it opens one, then reports the
		// current directory as FTP_DIR. Every protocol or connection failure becomes a failing
		// TestResult instead of an exception. The finally block closes only a session this call
		// opened: a connection that was closed before stays closed afterwards, and one that was
		// already open stays open.
		boolean bActive = isAlive();
		
		try
		{
			if(!bActive)
			{
				open();
			}
			
			TestResult ret = new TestResult(true);
			ret.addParam(TestParam.FTP_DIR, ftp.getDir());
			return ret;
		}
		catch(FtpException f)
		{
			return new TestResult(f);
		}
		catch(SftpException s){
			return new TestResult(s);
		}
		catch(ConnectionException x)
		{
			return new TestResult(x);
		}
		finally
		{
			if(isAlive() && !bActive)
			{
				try
				{
					close();
				}
				catch(ConnectionException ignored)
				{
				}
			}
		}
	}
	
	
	/**
	 * Applies only the parts of the proxy entry that are non-null. A host with port 0 is set with
	 * port 8080, and a host with port 2121 keeps 2121. Authentication depends only on the user
	 * being present, so the password is passed as is, even when it is null.
	 */
	public static void setProxyInfo(Client client, ProxyManager.ProxyInfo info)
	{
		String proxyType = info.proxyProxyType;
		
		if(proxyType != null)
		{
			client.setProxyType(proxyType);
		}
		
		String host 	= info.proxyHost;
		int    port     = info.proxyPort;
			
		if(host != null)		
		{
			client.setProxyHost(host, (port == 0) ? 8080 : port); 
		}
			
		String user   	= info.proxyUser;
		String password	= info.proxyPassword;
			
		if(user != null)		
		{
			client.setProxyAuthentication(user, password);
		}
	}
	
	/**
	 * Static, so the lambda captures only the client and never the connection. A Cleaner action
	 * that referenced the connection would keep it reachable, and the action would then never run
	 * automatically.
	 */
	private static Runnable createCloseAction(Client ftp) {
		return () -> ftp.disconnect();
	}
}
