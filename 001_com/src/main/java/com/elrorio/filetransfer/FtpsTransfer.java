/*
 * Adapts one Ftps client to the FileTransfer interface. Most methods forward to that client and
 * rethrow FtpException as FileTransferException through wrap. Two inner converters are registered
 * on the client in the constructor. They rebuild each FTP or SSL handshake event with this
 * transfer as its source and dispatch it to the listener set through raiseEvent or
 * raiseErrorEvent. Directory listings choose MLSD, the "-a" listing or the plain listing from a
 * flag that only connect sets and from flags the setters change, then turn each FtpFile entry into
 * a FileTransferRemoteFile. Call connect before listing, or MLSD is never chosen.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.ftp.FtpChangeDirEvent;
import com.elrorio.inet.ftp.FtpCommandEvent;
import com.elrorio.inet.ftp.FtpConnectedEvent;
import com.elrorio.inet.ftp.FtpConnectionLostEvent;
import com.elrorio.inet.ftp.FtpCreateDirEvent;
import com.elrorio.inet.ftp.FtpDeleteDirEvent;
import com.elrorio.inet.ftp.FtpDeleteFileEvent;
import com.elrorio.inet.ftp.FtpDisconnectedEvent;
import com.elrorio.inet.ftp.FtpDownloadEvent;
import com.elrorio.inet.ftp.FtpErrorEvent;
import com.elrorio.inet.ftp.FtpErrorListener;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.FtpListingEvent;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpRenameFileEvent;
import com.elrorio.inet.ftp.FtpResponseEvent;
import com.elrorio.inet.ftp.FtpUploadEvent;
import com.elrorio.inet.ftp.MLSDParser;
import com.elrorio.inet.ftps.Ftps;
import com.elrorio.inet.ftps.FtpsCertificateVerifier;
import com.elrorio.util.Parameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * FTPS implementation of FileTransfer.
 */
public class FtpsTransfer implements FileTransfer 
{
	/**
	 * The client that every delegating method calls. getImplementation hands out this same object,
	 * so changes made through it also take effect here.
	 */
	protected final Ftps ftps;
	/**
	 * A CopyOnWriteArraySet, so raiseEvent iterates over a snapshot while other threads add or
	 * remove listeners. Adding the same listener twice keeps one entry.
	 */
	protected final Set<FileTransferListener> listeners;
	/**
	 * Set from the server's feature check on each connect and false until then, so listings before
	 * a connect never take the MLSD path.
	 */
	protected boolean mlsdSupported;
	/**
	 * Caller preference for MLSD in the unfiltered listing. It has an effect only when
	 * mlsdSupported is also true.
	 */
	protected boolean useMLSDListing;
        /**
         * Volatile, so a value written by the synchronized setter is seen by getDirListing, which
         * reads it without a lock. It selects the "-a" listing only when the MLSD path is not
         * taken.
         */
        protected volatile boolean useExtendedDirectoryListing;

	public FtpsTransfer()
	{
		// Uses empty host, user and password with port 21, so these must be set through the
		// setters before connect.
		this("", "", "");
	}
	
	public FtpsTransfer(String host, String user, String pwd)
	{
		this(host, user, pwd, 21);
	}
	
	public FtpsTransfer(String host, String user, String pwd, Integer port)
	{
		// Unboxes the port, so a null Integer throws NullPointerException here.
		this(host, user, pwd, port.intValue());
	}
	
	public FtpsTransfer(String host, String user, String pwd, int port)
	{
		// Uses the process working directory as the local directory and starts with no listeners.
		this(host, port, user, pwd, new File("."), Collections.<FileTransferListener>emptySet());
	}
	
	public FtpsTransfer(String host, String user, String pwd, File localDirectory)
	{
		this(host, 21, user, pwd, localDirectory, Collections.<FileTransferListener>emptySet());
	}

	/**
	 * Every other constructor ends here. The given listener set is copied, so an immutable set
	 * such as Collections.emptySet still lets addFileTransferListener work, and later changes to
	 * the caller's set are not seen.
	 */
	public FtpsTransfer(String host, int port, String user, 
            String password, File localDirectory,
            Set<FileTransferListener> listeners)
	{
		this.ftps = new Ftps(host, user, password, port);
		this.listeners = new CopyOnWriteArraySet<FileTransferListener>(listeners);
		
		// MLSD is preferred by default, but only takes effect once connect has found server
		// support for it.
		useMLSDListing = true;
		ftps.setLocalDir(localDirectory);

		// Registering both converters before any connect means events from the first connection
		// onward reach the listener set.
		ftps.addFtpListener(new FtpEventConverter());
		ftps.setSslHandshakeCompletedListener(new SslHandshakeEventConverter());
	}

	public void addFtpsCertificateVerifier(FtpsCertificateVerifier listener)
	{
		ftps.setFtpsCertificateVerifier(listener);
	}

	/**
	 * Returns this, so calls can be chained, as in new FtpsTransfer(h, u,
	 * p).connect().getDirListing().
	 */
	public FtpsTransfer connect() throws FileTransferException
	{
		try 
		{
			ftps.connect();
			// The feature query needs a live session, so it must follow ftps.connect. Each
			// reconnect refreshes the flag.
			mlsdSupported = ftps.isFeatureSupported("MLSD");

                        return this;
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		}        
    }
	
	/**
	 * Same as connect() except that the login flag goes to Ftps.connect and nothing is returned.
	 * The MLSD flag is refreshed in the same way.
	 */
	public void connect(boolean login) throws FileTransferException
	{
		try 
		{
			ftps.connect(login);
			mlsdSupported = ftps.isFeatureSupported("MLSD");
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		}        
    }
	
	public void setPreserveFileUploadTimestamp(boolean value)
 	{
 		ftps.setPreserveUploadTimestamp(value);
 	}

 	public void setPreserveFileDownloadTimestamp(boolean value)
 	{
 		ftps.setPreserveDownloadTimestamp(value);
 	}

 	@Override
	public void setTimeZone(TimeZone timeZone)
	{
		ftps.setTimezone(timeZone);
        }
        
        public void clearCommandChannel() throws FileTransferException
	{
		try 
		{
			ftps.clearCommandChannel();
		}
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		}
	}
        
        public void setCompression(boolean compression)
	{
            ftps.setCompression(compression);
	}

            public void login() throws FileTransferException
	{
		try 
		{
                    ftps.login();
		}
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		}
	}
	
	/**
	 * Catches every Exception, not only FtpException, so runtime errors from Ftps also reach the
	 * caller wrapped as FileTransferException.
	 */
	public void issueCommand(String command) throws FileTransferException
	{ 
		try 
		{
			ftps.issueCommand(command);
		}
		catch (Exception e)
		{
                    throw FileTransferException.wrap(e);
		}
    }
	
	public void changePassword(String oldPassword, String newPassword) throws FileTransferException
	{
		try
		{
			ftps.changePassword(oldPassword, newPassword);
		}
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		} 
	}
	
	public void deleteDir(String name) throws FileTransferException
	{
		try 
		{
			ftps.deleteDir(name);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void deleteDir(String name, boolean recursive) throws FileTransferException
	{
		try 
		{
			ftps.deleteDir(name, recursive);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	/**
	 * Tries three probes in turn and returns true at the first that succeeds: a size query, then a
	 * timestamp query, then a change into the path. Any exception from the first two only moves on
	 * to the next probe. Example: for a directory on a server that rejects size and timestamp
	 * queries on directories, both first probes throw and isDirectory returns true.
	 */
	public boolean exists(String path) throws FileTransferException
	{
		try
		{
			getFilesize(path);
			
			return true;
		}
		catch (Exception e1)
		{
			try
			{
				getFileTimestamp(path);
				
				return true;
			}
			catch (Exception e2)
			{
				// This probe decides the final answer. An exception from the getDir call inside
				// isDirectory is not caught there and propagates out of exists.
				return isDirectory(path);
			}
		}
	}
	
	public void deleteFile(String remoteFile) throws FileTransferException
	{
		try 
		{
			ftps.deleteFile(remoteFile);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	/**
	 * Wraps any Exception, including runtime ones, as FileTransferException.
	 */
	public void disconnect() throws FileTransferException
	{
            try 
            {
                this.ftps.disconnect();
            } 
            catch (Exception e) 
            {
		throw FileTransferException.wrap(e);
            }
	}
    	
	/**
	 * Discards any failure from disconnect, so cleanup code calling close never sees an exception
	 * from it.
	 */
	public void close() {
        try {
            disconnect();
        } catch (Exception ignored) { }
    }

    
	public void download(OutputStream out, String remoteFile) throws FileTransferException
	{
		try
		{
			ftps.download(out, remoteFile);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		}
    }
	
	public File download(String remoteFile) throws FileTransferException
    {
        // Stays null if getDir itself throws, in which case the error event carries a null remote
        // directory.
        String remoteDir = null;
        
		try 
		{
                    remoteDir = ftps.getDir();
                    return ftps.download(remoteFile);
		}
		catch (FtpException e) 
		{
                    try
                    {
                        // The local path is the local directory, a separator and the remote name,
                        // e.g. /tmp and a.txt give /tmp/a.txt on Unix. It passes 1 as its last
                        // argument, as resumeDownload does; the upload failure paths pass 0.
                        // Exceptions from building or dispatching the event are discarded, so the
                        // caller still receives the original FtpException.
                        raiseErrorEvent(new FileTransferErrorEvent(this, remoteFile, remoteDir, ftps.getLocalDir() + File.separator + remoteFile,
                                                                   1));
                    }
                    catch (Exception ignored) {}

                    throw FileTransferException.wrap(e);
		}
	}
	
	public File download(String localFile, String remoteFile) throws FileTransferException
	{
		try
		{
			return ftps.download(localFile, remoteFile);	   
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		}
    } 
	
	public void downloadDir(String remoteDir) throws FileTransferException
	{
		try 
		{
			ftps.downloadDir(remoteDir);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void downloadDir(String remoteDir, int retryLimit,
                                boolean performChecksum) throws FileTransferException
	{
		try 
		{
			ftps.downloadDir(remoteDir, retryLimit, performChecksum);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public boolean getDebug()
	{
		return ftps.getDebug();
	}
	
	public PrintStream getDebugStream()
	{
		return ftps.getDebugStream();
	}
	
	public String getDir() throws FileTransferException
	{
		try 
		{
			return ftps.getDir();
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
    public boolean getPerformMLSDListing()
    {
        return useMLSDListing;
    }
    
    public void setPerformMLSDListing(boolean mlsdListing)
    {   
        this.useMLSDListing = mlsdListing;
    }
	
	/**
	 * Picks one listing. MLSD is used when the server advertised it and useMLSDListing is on;
	 * otherwise the "-a" listing when extended listing is on; otherwise the plain listing. An
	 * empty directory gives an empty enumeration.
	 */
	public Enumeration<FileTransferRemoteFile> getDirListing() throws FileTransferException
	{
		try 
		{
                    Enumeration entries = null;
                    FtpFileParser oldParser = null;
                    if (mlsdSupported && useMLSDListing)
                    {
                        entries = ftps.getMachineDirListing("");
                        // The parser is swapped after the entries are fetched but before
                        // createRemoteFileElements, because that method reads each date through
                        // ftps.getFtpFileParser(). MLSD entries need MLSDParser to yield their
                        // timestamps.
                        oldParser = ftps.getFtpFileParser();
                        ftps.setFtpFileParser(new MLSDParser());
                    }
                    else
                    {
                        if (useExtendedDirectoryListing)
                        {
                            entries = ftps.getDirListing("-a");
                        }
                        else
                        {
                            entries = ftps.getDirListing();
                        }
                    }

                    Vector results = createRemoteFileElements(entries);

                    // oldParser is non-null only on the MLSD path, so the other paths leave the
                    // parser as it was. Restoring it means later calls to getFtpFileParser see the
                    // previous parser again.
                    if (oldParser != null)
                    {
                        ftps.setFtpFileParser(oldParser);
                    }
                    return results.elements();
		} 
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		}
    }
	
	/**
	 * Uses MLSD whenever the server supports it, whatever useMLSDListing holds, and otherwise the
	 * regex listing. The filter goes to whichever listing is chosen, and the parser swap and
	 * restore work as in getDirListing().
	 */
	public Enumeration<FileTransferRemoteFile> getDirListing(String filter) throws FileTransferException
	{
		try 
		{
                    Enumeration entries = null;
                    FtpFileParser oldParser = null;

                    if (mlsdSupported)
                    {
                        entries = ftps.getMachineDirListing("", filter);
                        oldParser = ftps.getFtpFileParser();
                        ftps.setFtpFileParser(new MLSDParser());
                    }
                    else
                    {
                        entries = ftps.getDirListingRegex(filter);
                    }

                    Vector results = createRemoteFileElements(entries);

                    if (oldParser != null)
                    {
                        ftps.setFtpFileParser(oldParser);
                    }
                    return results.elements();
		} 
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		}
    }
	
	public String getDirListingAsString() throws FileTransferException
	{
		try 
		{
			return ftps.getDirListingAsString();
		} 
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		}
    }
	
	public String getDirListingAsString(String filter) throws FileTransferException
	{
		try 
		{
			return ftps.getDirListingRegexAsString(filter);
		} 
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		}
    }
	
	/**
	 * Detects a directory by trying to change into it: success means directory and any exception
	 * means not. The starting directory is saved first and restored in finally on both outcomes,
	 * with restore failures ignored. Example: from /home, a path of /data that exists returns true
	 * and then changes back to /home.
	 */
	public boolean isDirectory(String remotePath) throws FileTransferException
	{
		// Runs outside the try, so a failure here throws FileTransferException before any
		// directory change is made.
		String currentDir = getDir();
		
		try
		{
			setDir(remotePath);
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				setDir(currentDir);
			}
			catch (Exception e){}
		}
	}
	
	public long getFilesize(String remoteFile) throws FileTransferException
	{
		try 
		{
			return ftps.getFilesize(remoteFile);
		} 
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		}
    }
	
	public java.util.Date getFileTimestamp(String remoteFile) throws FileTransferException
	{
		try 
		{
			return ftps.getFileTimestamp(remoteFile);
		} 
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		}
	}
	
    public void setFileTimestamp(String remoteFile, Date timestamp) throws FileTransferException
	{
        try
        {
            ftps.setFileTimestamp(remoteFile, timestamp);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		}
    }
	
    public void setFileModificationTime(String remoteFile, java.util.Date dateFile) throws FileTransferException
    {
        try
        {
            ftps.setFileModificationTime(remoteFile, dateFile);
        }
        catch (FtpException e)
        {
        	throw FileTransferException.wrap(e);
        }	
    }
	
	/**
	 * Returns the result of ftps.checksum directly. checksum(File, String) further down makes the
	 * same call and discards the result.
	 */
	public boolean sameChecksum(File localFile, String remoteFile) throws FileTransferException
	{
		try
		{
			return ftps.checksum(localFile, remoteFile);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		}
    }
	
	public String getHostname() 
	{
		return ftps.getHostname();
	}
	
	public File getLocalDir()
	{
		return ftps.getLocalDir();
	}
	
	public Enumeration getLocalDirListing()
	{
		return ftps.getLocalDirListing();
	}
	
	public int getMode()
	{
		return ftps.getMode();
	}
	
	public Enumeration getNameListing() throws FileTransferException
	{
		try 
		{
			return ftps.getNameListing();
		} 
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		}
    }
	
	public Enumeration getNameListing(String filter) throws FileTransferException
	{
		try 
		{
			return ftps.getNameListing(filter);
		} 
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		}
    }
	
	public boolean getPassive()
	{
		return ftps.getPassive();
	}
	
	public String getPassword()
	{
		return ftps.getPassword();
	}
	
	public int getPort()
	{
		return ftps.getPort();
	}
	
	public long getTimeout()
	{
		return ftps.getTimeout();
	}

	public String getUsername()
	{
		return ftps.getUsername();
	}
	
	public void interrupt()
	{
		ftps.interrupt();
	}
	
	public boolean interrupted()
	{
		return ftps.interrupted();
	}
	
	public boolean isConnected()
	{
		return ftps.isConnected();
	}
	
	public void makeDir(String name) throws FileTransferException
	{
		try 
		{
			ftps.makeDir(name);
		}
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		} 
	}

	public void makeDirRecursive(String name) throws FileTransferException
	{
		try 
		{
			ftps.makeDirRecursive(name);
		}
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		} 
	}

	public void mdelete(String filter) throws FileTransferException
	{
		try 
		{
			ftps.mdelete(filter);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		} 
	}

	public File makeLocalDir(String name)
	{
		return ftps.makeLocalDir(name);
	}
	
	public void mdownload(Enumeration fileNames) throws FileTransferException
	{
		try 
		{
			ftps.mdownload(fileNames);
		} 
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		}
    }
	
	public void mdownload(String filter) throws FileTransferException
	{
		try 
		{
			ftps.mdownload(filter);
		} 
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		}
    }
	
	public void mupload(Enumeration fileNames) throws FileTransferException
	{
		try 
		{
			ftps.mupload(fileNames);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void mupload(String filter) throws FileTransferException
	{
		try 
		{
			ftps.mupload(filter);	
		}
		catch (FtpException e)
		{
                    throw FileTransferException.wrap(e);
		} 
	}
	
	public void renameFile(String remoteFile, String newFile) throws FileTransferException
	{
		try 
		{
			ftps.renameFile(remoteFile, newFile);
		} 
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void reset()
	{
		ftps.reset();
	}
	
	public void resumeDownload(String remoteFile, long offset) throws FileTransferException
	{
            // Stays null if getDir throws, so the error event then reports a null remote
            // directory.
            String remoteDir = null;
        
		try
		{
                    remoteDir = ftps.getDir();
                    ftps.resumeDownload(remoteFile, offset);
		}
		catch (FtpException e)
		{
                    // Builds the local path and passes 1 as download(String) does. This raise is
                    // not guarded, so an exception thrown by a listener propagates in place of the
                    // wrapped FtpException.
                    raiseErrorEvent(new FileTransferErrorEvent(this, remoteFile, remoteDir, ftps.getLocalDir() + File.separator + remoteFile,
                                                               1));
                    throw FileTransferException.wrap(e);
		}
    }
	
	public void resumeDownload(String localFile, String remoteFile, long offset) throws FileTransferException
	{
		try
		{
			ftps.resumeDownload(localFile, remoteFile, offset);
		}
    	catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		}
    }
	
	public void resumeUpload(File file, long offset) throws FileTransferException
	{
		try 
		{
			ftps.resumeUpload(file, offset);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void resumeUpload(String file, long offset) throws FileTransferException
	{
		try 
		{
			ftps.resumeUpload(file, offset);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void setAscii()
	{
		try 
		{
			ftps.setAscii();
		}
		catch (FtpException e)
		{
			
		}
    }
	
	public void setAuto(boolean auto)
	{
		try 
		{
			ftps.setAuto(auto);
		}
		catch (FtpException e) 
		{
			
		}
    }
	
	public void setBinary()
	{
		try 
		{
			ftps.setBinary();
		}
		catch (FtpException e) 
		{
			
		}
    }
	
	public void setDebug(boolean debug)
	{
		ftps.setDebug(debug);
	}
	
	public void setDebugStream(PrintStream ps)
	{
		ftps.setDebugStream(ps);
	}
	
	public void setDir(String name) throws FileTransferException
	{
		try 
		{
			ftps.setDir(name);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		}
    }
	
	public void setDirUp() throws FileTransferException
	{
		try 
		{
			ftps.setDirUp();
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		}
    }
	
        public void setErrorOnSizeCommand(boolean error)
        {
            ftps.setErrorOnSizeCommand(error);
        }

        public boolean getErrorOnSizeCommand()
        {
            return ftps.getErrorOnSizeCommand();
        }

	public void setHostname(String host)
	{
		ftps.setHostname(host);
	}
	
	public void setPort(int port)
	{
		ftps.setPort(port);
	}
	
	public void setLocalDir(File dir)
	{
		ftps.setLocalDir(dir);
	}
	
	public void setNATAddress(String ipAddress) throws FileTransferException
	{
		try 
		{
			ftps.setNATAddress(ipAddress);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void setPassive(boolean passive)
	{
		ftps.setPassive(passive);
	}
	
	public void setPassword(String password)
	{
		ftps.setPassword(password);
	}
        
        public void setClientCertificates(KeyStore keystore, String password) throws FileTransferException
        {
            try
            {
                ftps.setClientCertificates(keystore, password);
            }
            catch (FtpException e)
            {
                    throw FileTransferException.wrap(e);
            } 
        }
	   
	public void setClientCertificates(String filename, String password) throws FileTransferException
	{
            try
            {
                    ftps.setClientCertificates(filename, password);
            }
            catch (FtpException e)
            {
                    throw FileTransferException.wrap(e);
            } 
	}
        
        public void setClientCertificates(String filename, String password, String storetype) throws FileTransferException
        {
            try
            {
                ftps.setClientCertificates(filename, password, storetype);
            }
            catch (FtpException e)
            {
                    throw FileTransferException.wrap(e);
            } 
        }
        
        public void setServerCertificates(KeyStore keystore) throws FileTransferException
        {
            try
            {
                ftps.setServerCertificates(keystore);
            }
            catch (FtpException e)
            {
                    throw FileTransferException.wrap(e);
            } 
        }
        
	public void setServerCertificates(String filename, String password) throws FileTransferException
	{
            try
            {
                ftps.setServerCertificates(filename, password);
            }
            catch (FtpException e)
            {
                    throw FileTransferException.wrap(e);
            } 
	}
        
        public void setServerCertificates(String filename, String password, String storetype) throws FileTransferException
        {
            try
            {
                ftps.setServerCertificates(filename, password, storetype);
            }
            catch (FtpException e)
            {
                    throw FileTransferException.wrap(e);
            }
        }
	
	/**
	 * Narrows the long to int, so values above Integer.MAX_VALUE wrap: 3000000000 becomes
	 * -1294967296.
	 */
	public void setTimeout(long timeout)
	{
		ftps.setTimeout((int)timeout);
	}
	
	public void setUsername(String username)
	{
		ftps.setUsername(username);
	}

        /**
         * Synchronized on this transfer, like the EPRT, IPv6, extended-listing and encoding
         * accessors. The other delegating methods take no lock, so this orders only those
         * accessors against each other.
         */
        public synchronized void setUseEPSV(boolean useEPSV)
        {
            ftps.setUseEPSV(useEPSV);
        }

        public synchronized void setUseEPRT(boolean useEPRT)
        {
            ftps.setUseEPRT(useEPRT);
        }

        public synchronized void setAutoDetectIpv6(boolean value)
        {
            ftps.setAutoDetectIpv6(value);
        }

        /**
         * Read by the next unfiltered getDirListing call, and used only when the MLSD path is not
         * chosen.
         */
        public synchronized void setUseExtendedDirectoryListing(boolean useExtendedDirectoryListing)
        {
           this.useExtendedDirectoryListing = useExtendedDirectoryListing;
        }

    public synchronized boolean getUseEPSV()
    {
        return ftps.getUseEPSV();
    }

    public synchronized boolean getUseEPRT()
    {
        return ftps.getUseEPRT();
    }

    public synchronized boolean getAutoDetectIpv6()
    {
        return ftps.getAutoDetectIpv6();
    }

        public void setConnectBeforeCommand(boolean before)
        {
            ftps.setConnectBeforeCommand(before);
        }
        
        @Override
	public synchronized void setWireEncoding(String encoding)
	{
            ftps.setWireEncoding(encoding);
	}
	
        @Override
	public synchronized String getWireEncoding()
	{
            return ftps.getWireEncoding();
	}

	/**
	 * Lets FtpException through unwrapped, unlike most methods here.
	 */
	public String getRemoteFileChecksum(String remoteFile) throws FtpException
	{
            return ftps.getRemoteFileChecksum(remoteFile);
	}
	  
	/**
	 * Also declares FtpException directly rather than wrapping it.
	 */
	public String getLocalChecksum(File localFile) throws FtpException
	{
            return ftps.getLocalChecksum(localFile);
	}
	  
	public void upload(byte[] data, String name) throws FileTransferException
	{
		try 
		{
			ftps.upload(data, name);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void upload(byte[] data, String name, boolean append) throws FileTransferException
	{
		try 
		{
			ftps.upload(data, name, append);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		}
	}
	
	public void upload(File file) throws FileTransferException
	{
            // Recorded before the upload so the error event can name the target directory. It
            // stays null if getDir itself fails.
            String remoteDir = null;
        
            try 
            {
                remoteDir = ftps.getDir();
                ftps.upload(file);
            }
            catch (FtpException e)
            {
                // Reports the file's name as the remote name and its path as the local path, with
                // 0 as the last argument, as the other upload failure paths do. The raise is not
                // guarded, so an exception thrown by a listener replaces the FtpException.
                raiseErrorEvent(new FileTransferErrorEvent(this, file.getName(), remoteDir, file.getPath(),
                                                           0));
                throw FileTransferException.wrap(e);
            }
        }
	
	public void upload(File file, boolean append) throws FileTransferException
	{       
		try 
		{
			ftps.upload(file, append);
		} 
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		}
	}
	   
	public void upload(String extension, File file) throws FileTransferException
	{
            String remoteDir = null;
        
            try
            {
                remoteDir = ftps.getDir();
                ftps.upload(extension, file);
            }
            catch (FtpException e)
            {
            	// Same reporting as upload(File). The extension is not part of the event.
            	raiseErrorEvent(new FileTransferErrorEvent(this, file.getName(), remoteDir, file.getPath(),
                                                           0));
                throw FileTransferException.wrap(e);
            }
        }
	
	public void upload(File file, String remoteName) throws FileTransferException
	{
		try 
		{
			ftps.upload(file, remoteName);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void upload(File file, String remoteName, boolean append) throws FileTransferException
	{
		try 
		{
			ftps.upload(file, remoteName, append);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void upload(String name) throws FileTransferException
	{
		try 
		{
			ftps.upload(name);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void upload(String name, boolean append) throws FileTransferException
	{   
		try 
		{
			ftps.upload(name, append);
		} 
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void upload(String name, String remoteName) throws FileTransferException
	{
		try 
		{
			ftps.upload(name, remoteName);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void upload(String name, String remoteName, boolean append) throws FileTransferException
	{
		try 
		{
			ftps.upload(name, remoteName, append);
		}
		catch (FtpException e)
		{
		    throw FileTransferException.wrap(e);	
		} 
	}
	
	public String uploadUnique(String fileName) throws FileTransferException
	{
		try
		{
			return ftps.uploadUnique(fileName);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		}
	}
	
	public String uploadUnique(File file) throws FileTransferException
	{
		try
		{
			return ftps.uploadUnique(file);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		}
	}
	
        @Override
        public void upload(InputStream in, long length, String remoteFile, boolean shouldAppend) throws FileTransferException {
            
        }

        @Override
	public String uploadUnique(InputStream in, String remoteFilePrefix) throws FileTransferException
	{
		try
		{
			return ftps.uploadUnique(in, remoteFilePrefix);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		}
	}
	
	public void uploadDir(File localDir) throws FileTransferException
	{
		try 
		{
			ftps.uploadDir(localDir);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void uploadDir(File localDir, String extension) throws FileTransferException
	{
		try 
		{
			ftps.uploadDir(localDir, extension);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void uploadDir(File localDir, int retryLimit, boolean performChecksum, String extension) throws FileTransferException
	{
		try 
		{
			ftps.uploadDir(localDir, retryLimit, performChecksum, extension);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void addFileTransferListener(FileTransferListener listener)
	{
		// Rejects a null listener through Parameters.assertNotNull before it can enter the set.
		// Adding one already present has no effect.
		Parameters.assertNotNull(listener);
		listeners.add(listener);
	}
	
	public void removeFileTransferListener(FileTransferListener listener)
	{
            // Removing a listener that was never added leaves the set unchanged.
            listeners.remove(listener);
	}
	
	/**
	 * Returns an InputStream for the specified file.
	 * 
	 * @exception FileTransferException thrown if there is a problem with the 
	 *            connection.
	 */
	public InputStream getInputStream(String remoteFile, long pos) throws FileTransferException
	{
        try 
        {
            // Passes pos through unchanged. IOException from setting up the stream is rethrown
            // wrapped.
            return ftps.getInputStream(remoteFile, pos);
		} 
		catch (IOException e) 
		{
            throw FileTransferException.wrap(e);
        }
	}

	/**
	 * Returns an Object with which this implementation can be extended.
	 */
	@Override
	public Object getImplementation()
	{
		// Returns the live Ftps client, not a copy, so settings changed on it affect this
		// transfer.
		return ftps;
	}
	
	/**
	 * Returns an OutputStream for the specified file.
	 * 
	 * @exception FileTransferException thrown if there is a problem with the 
	 *            connection.
	 */
	public OutputStream getOutputStream(String fileName, long off) throws FileTransferException
	{
		try 
		{
			// Always passes false as the third argument to Ftps.getOutputStream.
			return ftps.getOutputStream(fileName, off, false);
		} 
		catch (IOException e) 
		{
			throw FileTransferException.wrap(e);
		}
	}
	
	/**
	 * Creates a new copy of the FileTransfer instance with the same host, port,
	 * credentials, local directory, listeners and debug settings.
	 */
	@Override
	public FileTransfer copy() 
	{
        // Reads the current values from Ftps, so setHostname or setPort calls made after
        // construction are reflected. The constructor copies the listener set again, so both
        // transfers start with the same listeners, but later adds or removes on one do not reach
        // the other. Other settings, such as passive mode, timeout, certificates and both listing
        // flags, are not carried over, and the copy starts unconnected.
        FtpsTransfer transfer = new FtpsTransfer(ftps.getHostname(), ftps.getPort(), ftps.getUsername(), 
                                                 ftps.getPassword(), ftps.getLocalDir(), listeners);
        transfer.setDebugStream(getDebugStream());
        transfer.setDebug(getDebug());
        
        return transfer;
	}
	
	public void setBlockTransferSize(int blocksize)
	{
		ftps.setBlockTransferSize(blocksize);
	}
	
	public int getBlockTransferSize()
	{
		return ftps.getBlockTransferSize();
	}

	public void setShutdownCCC(boolean shutdownCCC)
	{
            ftps.setShutdownCCC(shutdownCCC);
	}
	  
	public boolean getShutdownCCC()
	{
            return ftps.getShutdownCCC();
	}

	@Override
	public void setProxyAuthentication(String proxyUsername, String proxyPassword)
	{
		ftps.setProxyAuthentication(proxyUsername, proxyPassword);
	}
	
	@Override
	public void setProxyHost(String proxyHostname, int proxyPort)
	{
		ftps.setProxyHost(proxyHostname, proxyPort);
	}
	
	@Override
	public void setProxyType(String proxyType)
	{
		ftps.setProxyType(proxyType);
	}
	
	public void clearProxySettings()
	{
		ftps.clearProxySettings();
	}
	
	public boolean isFeatureSupported(String command) throws FileTransferException
	{
		try
		{
			// Asks Ftps on every call rather than reading the mlsdSupported value stored at
			// connect.
			return ftps.isFeatureSupported(command);
		   }
		catch (Exception e)
		{
			throw FileTransferException.wrap(e);
		}
	}
	
	public void checksum(File localFile, String remoteFile) 
	throws FileTransferException 
	{
		try
		{
		    // Makes the same call as sameChecksum but discards its boolean result. Any Exception,
		    // not only FtpException, is wrapped.
		    ftps.checksum(localFile, remoteFile);
		}
		catch (Exception e)
		{
			throw FileTransferException.wrap(e);
		}
	}
	
	public void abortDownloadThread(String remoteFile)
	{
		ftps.abortDownloadThread(remoteFile);
	}
	
	public void abortDownloadThreads()
	{
		ftps.abortDownloadThreads();
	}
	
	public void abortUploadThread(String remoteFile)
	{
		ftps.abortUploadThread(remoteFile);
	}
	
	public void abortUploadThreads()
	{
		ftps.abortUploadThreads();
	}
	
	public void downloadDir(String remoteDir, int retryLimit,
					        boolean performChecksum, int threadCount) throws FileTransferException
	{
		try 
		{
			ftps.downloadDir(remoteDir, retryLimit, performChecksum, threadCount);
		}
		catch (FtpException e) 
		{
			throw FileTransferException.wrap(e);
		} 
	}
        
    @Override
    public void resumeDownload(OutputStream out, String remoteFile, long remoteFileOffset) throws FileTransferException {
        
    }

    @Override
    public void resumeUpload(InputStream in, long length, String remoteFile, long remoteFileOffset) throws FileTransferException {
        
    }
	
	public Vector<FileTransferRemoteFile> getRemoteFileList(String remoteDirectory) throws FileTransferException
	{
            // Runs RecursiveFileListOperation for remoteDirectory, with "/" as its second
            // argument, against this transfer, then copies the files it collected into a new
            // Vector.
            return new Vector<FileTransferRemoteFile>(new RecursiveFileListOperation(remoteDirectory, "/").applyTo(this).files());
	}
	
	public int getRecursiveDirectoryFileCount(String directory)
	{
		return ftps.getRecursiveDirectoryFileCount(directory);
	}
	
	public long getRecursiveDirectorySize(String directory)
	{
		return ftps.getRecursiveDirectorySize(directory);
	}
	
	public void uploadDir(File localDir, int retryLimit, boolean performChecksum,
			  			  String extension, int threadCount) throws FileTransferException
	{
		try 
		{
			ftps.uploadDir(localDir, retryLimit, performChecksum, extension, threadCount);
		}
		catch (FtpException e)
		{
			throw FileTransferException.wrap(e);
		} 
	}
	
	public void resumeUpload(File localFile, String remoteFile, long localFileOffset) throws FileTransferException
	{
        // Stays null if getDir throws, so the error event then reports a null remote directory.
        String remoteDir = null;

        try 
        {
            remoteDir = ftps.getDir();
            ftps.resumeUpload(localFile, remoteFile, localFileOffset);
        }
        catch (FtpException e)
        {
            // Reports the local file's name and path with 0 as the last argument, as in
            // upload(File). An exception from a listener here propagates instead of the wrapped
            // FtpException.
            raiseErrorEvent(new FileTransferErrorEvent(this, localFile.getName(), remoteDir, localFile.getPath(),
                                                       0));
            throw FileTransferException.wrap(e);
        }
    }
	
	protected void raiseEvent(FileTransferEvent event)
	{
            // Each event picks the listener callback to invoke through accept. Every listener in
            // the snapshot is visited, but an exception from one listener stops dispatch to the
            // rest.
            for (FileTransferListener listener : listeners) 
            {
                event.accept(listener);
            }
        }
         
	protected void raiseErrorEvent(FileTransferErrorEvent event)
	{
            // Error events go only to listeners that also implement FileTransferErrorListener.
            // With one plain listener and one error listener registered, only the second is
            // called.
            for (FileTransferListener listener : listeners) 
            {
                if (listener instanceof FileTransferErrorListener)
                {
                        ((FileTransferErrorListener)listener).error(event);
                }
            }
        }
	
	/**
	 * Converts each listing entry in enumeration order, copying name, directory and link flags,
	 * size and link target. An empty enumeration gives an empty Vector. Each entry must be an
	 * FtpFile, or the cast throws ClassCastException.
	 */
	protected Vector<FileTransferRemoteFile> createRemoteFileElements(Enumeration entries) throws FileTransferException
	{
		Vector<FileTransferRemoteFile> results = new Vector<FileTransferRemoteFile>();

                try 
                {
                    while (entries.hasMoreElements())
                    {
                            FtpFile file = (FtpFile)entries.nextElement();
                            FileTransferRemoteFile rf = new FileTransferRemoteFile();

                            rf.setFilename(file.getFilename());
                            rf.setDirectory(file.isDirectory());
                            rf.setLink(file.isLink());
                            rf.setFilesize(file.getFilesize());
                            rf.setLinkTarget(file.getLinkTarget());	
                            
                            // Parses each date with the parser Ftps holds at this moment, which is
                            // why getDirListing installs MLSDParser before calling here. A
                            // ParseException on any entry aborts the whole listing as a
                            // FileTransferException.
                            Date fileDate =  ftps.getFtpFileParser().getDateTime(file);
                            rf.setFileDate(fileDate);

                            results.addElement(rf);
                        }

                    return results;
                }
                catch (java.text.ParseException e)
                {
                    throw FileTransferException.wrap(e);
                }
        }

    /**
     * Converts FtpListener callbacks to FileTransfer callbacks.
     */
    protected class FtpEventConverter implements FtpErrorListener
    {

        public void changeDir(FtpChangeDirEvent event)
        {
            // Each callback in this converter rebuilds the FTP event as its FileTransfer
            // counterpart, with this transfer rather than the Ftps client as source, and
            // dispatches it through raiseEvent.
            raiseEvent(new FileTransferChangeDirEvent(FtpsTransfer.this, event.getDirectory()));
        }

        public void deleteFile(FtpDeleteFileEvent event)
        {
            raiseEvent(new FileTransferDeleteFileEvent(FtpsTransfer.this, event.getFile(), event.getPath()));
        }

        public void deleteDir(FtpDeleteDirEvent event)
        {
            raiseEvent(new FileTransferDeleteDirEvent(FtpsTransfer.this, event.getDirectory(), event.getPath()));
        }

        public void renameFile(FtpRenameFileEvent event)
        {
            raiseEvent(new FileTransferRenameFileEvent(FtpsTransfer.this, event.getOldName(), event.getNewName(), event.getPath()));
        }

        public void createDir(FtpCreateDirEvent event)
        {
            raiseEvent(new FileTransferCreateDirEvent(FtpsTransfer.this, event.getDirectory(), event.getPath()));
        }

        public void commandSent(FtpCommandEvent event)
        {
            raiseEvent(new FileTransferCommandEvent(FtpsTransfer.this, event.getCommand()));
        }

        public void connected(FtpConnectedEvent event)
        {
            raiseEvent(new FileTransferConnectedEvent(FtpsTransfer.this, event.getHostname()));
        }

        /**
         * Connection loss raises nothing here, and neither does the listing callback below, so
         * FileTransferListeners are never told of either.
         */
        public void connectionLost(FtpConnectionLostEvent event)
        {
        }

        public void disconnected(FtpDisconnectedEvent event)
        {
            raiseEvent(new FileTransferDisconnectedEvent(FtpsTransfer.this, event.getHostname()));
        }

        public void download(FtpDownloadEvent event)
        {
            // Passes false as the last argument on every download event.
            raiseEvent(new FileTransferDownloadEvent(FtpsTransfer.this, event.getFilename(), event.getPath(), 
                                                     event.getLocalPath(), event.getSize(), event.getTime(), false));
        }

        public void listing(FtpListingEvent event)
        {
        }

        public void progress(FtpProgressEvent event)
        {
            // Carries the event's bytes, read bytes and total bytes through unchanged, along with
            // its absolute path and mode.
            raiseEvent(new FileTransferProgressEvent(FtpsTransfer.this, event.getFilename(), event.getAbsolutePath(), 
                                                     event.getLocalFilePath(), event.getMode(), event.getBytes(), 
                                                     event.getReadBytes(), event.getTotalBytes()));
        }

        public void responseReceived(FtpResponseEvent event)
        {
            raiseEvent(new FileTransferResponseEvent(FtpsTransfer.this, event.getResponse()));
        }

        public void upload(FtpUploadEvent event)
        {
            raiseEvent(new FileTransferUploadEvent(FtpsTransfer.this, event.getFilename(), event.getPath(), event.getLocalPath(), 
                                                   event.getSize(), event.getTime()));
        }

        public void error(FtpErrorEvent event)
        {
            // Collapses the event's mode to 0 or 1: 0 stays 0 and any other value becomes 1, e.g.
            // 2 maps to 1. These match the 0 and 1 that the outer upload and download failure
            // paths pass.
            int mode;
            if (event.getMode() == 0L) 
            { 
                mode = 0;
            }
            else 
            {
                mode = 1;
            }

            raiseErrorEvent(new FileTransferErrorEvent(FtpsTransfer.this, event.getFilename(), event.getPath(),
                                                       event.getLocalPath(), mode));
        }
    }
    
    /**
     * Forwards each completed SSL handshake, wrapped with this transfer as source, to every
     * listener through raiseEvent. It is registered on the Ftps client in the constructor.
     */
    protected class SslHandshakeEventConverter implements HandshakeCompletedListener
    {
        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event)
        {
            raiseEvent(new FileTransferSslHandshakeEvent(FtpsTransfer.this, event));
        }
        
    }
}
