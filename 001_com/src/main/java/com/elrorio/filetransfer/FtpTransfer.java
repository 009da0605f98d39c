/*
 * Adapts an Ftp client to the FileTransfer interface. Nearly every method forwards to the single
 * Ftp instance built in the constructor and rethrows FtpException as FileTransferException. Events
 * raised by the client reach an inner converter, which rebuilds them as FileTransfer events and
 * hands them to the listener set. Some failed downloads and uploads also raise error events
 * directly from here. Directory listings become FileTransferRemoteFile objects, and the client's
 * parser is switched to MLSDParser for the conversion when the server advertised MLSD, which is
 * learned only in connect().
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.ftp.Ftp;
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
import com.elrorio.util.Parameters;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps no connection state of its own apart from the listing preferences. Host, credentials,
 * directories and transfer settings all live in the wrapped Ftp, so the getters read them back
 * from it.
 */
public class FtpTransfer
  implements FileTransfer
{
  /**
   * One client per wrapper. getImplementation hands it out, so changes made on it directly
   * (directory, parser, settings) are seen here too.
   */
  private final Ftp ftp;
  /**
   * Copy-on-write set: dispatch iterates a snapshot, so a listener may add or remove listeners
   * during an event without ConcurrentModificationException. The same listener added twice is held
   * once.
   */
  private final Set<FileTransferListener> listeners;
  /**
   * Set only by connect(). It keeps its earlier value (false on a new instance) after
   * connect(boolean) or login(), and in that case listings use the non-MLSD commands.
   */
  private boolean mlsdSupported;
  /**
   * User preference, true by default. getDirListing() uses MLSD only when both this and
   * mlsdSupported are true.
   */
  private boolean useMLSDListing;
  /**
   * Volatile so that getDirListing(), which takes no lock, sees a value written by the
   * synchronized setter on another thread.
   */
  private volatile boolean useExtendedDirectoryListing;
  
  public FtpTransfer(String hostname, int port, String username, String password, File localDir, Set<FileTransferListener> listeners)
  {
    this.ftp = new Ftp(hostname, username, password, port);
    // Copies the caller's set, so later changes to that set do not reach this instance. A null set
    // fails here with NullPointerException.
    this.listeners = new CopyOnWriteArraySet(listeners);
    this.useMLSDListing = true;
    this.ftp.setLocalDir(localDir);
    // Registering the converter is what makes client events reach the listeners. Without it, only
    // the error events raised directly in this class would be delivered.
    this.ftp.addFtpListener(new FtpEventConverter());
  }
  
  public FtpTransfer(String hostname, String username, String password, File local)
  {
    // Uses the default FTP port 21 and starts with no listeners.
    this(hostname, 21, username, password, local, Collections.emptySet());
  }
  
  public FtpTransfer(String hostname, String username, String password, int port)
  {
    // Uses the process working directory "." as the local directory.
    this(hostname, port, username, password, new File("."), Collections.emptySet());
  }
  
  public FtpTransfer(String hostname, String username, String password, Integer port)
  {
    // Unboxing means a null port throws NullPointerException before any client is built.
    this(hostname, username, password, port.intValue());
  }
  
  public FtpTransfer(String hostname, String username, String password)
  {
    this(hostname, username, password, new File("."));
  }
  
  public FtpTransfer()
  {
    // Chains through the three-, four- and six-argument constructors. The result has an empty
    // host, username and password, port 21, local directory "." and no listeners, so setters must
    // fill these in before connecting.
    this("", "", "");
  }
  
  public FtpTransfer connect()
    throws FileTransferException
  {
    try
    {
      // Feature probing happens only after a successful connect. A failed probe is treated as no
      // MLSD support instead of failing the connection.
      this.ftp.connect();
      try
      {
        this.mlsdSupported = this.ftp.isFeatureSupported("MLSD");
      }
      catch (FtpException e)
      {
        this.mlsdSupported = false;
      }
      return this;
    }
    catch (FtpException e)
    {
      // Only a connect failure lands here, because probe errors were already absorbed above.
      throw FileTransferException.wrap(e);
    }
  }
  
  /**
   * Unlike connect(), this does not probe for MLSD, so mlsdSupported keeps its earlier value.
   */
  public void connect(boolean authenticate)
    throws FileTransferException
  {
    try
    {
      this.ftp.connect(authenticate);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void login()
    throws FileTransferException
  {
    try
    {
      this.ftp.login();
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void setPreserveFileUploadTimestamp(boolean flag)
  {
    this.ftp.setPreserveUploadTimestamp(flag);
  }
  
  public void setPreserveFileDownloadTimestamp(boolean flag)
  {
    this.ftp.setPreserveDownloadTimestamp(flag);
  }
  
  public void setTimeZone(TimeZone timezone)
  {
    this.ftp.setTimezone(timezone);
  }
  
  /**
   * Catches every Exception, not only FtpException, so runtime failures are also wrapped.
   */
  public void issueCommand(String command)
    throws FileTransferException
  {
    try
    {
      this.ftp.issueCommand(command);
    }
    catch (Exception e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void changePassword(String oldpw, String newpw)
    throws FileTransferException
  {
    try
    {
      this.ftp.changePassword(oldpw, newpw);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void deleteDir(String directory)
    throws FileTransferException
  {
    try
    {
      this.ftp.deleteDir(directory);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void deleteDir(String directory, boolean recursive)
    throws FileTransferException
  {
    try
    {
      this.ftp.deleteDir(directory, recursive);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  // Tries file size, then timestamp, then a directory change to detect the path.
  public boolean exists(String path)
    throws FileTransferException
  {
    try
    {
      // Any exception, including a lost connection, moves on to the next probe. The method throws
      // only if getDir() fails inside isDirectory().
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
        // Returns false when the directory change fails. This probe also changes the current
        // remote directory and then restores it.
        return isDirectory(path);
      }
    }
  }
  
  public void deleteFile(String filename)
    throws FileTransferException
  {
    try
    {
      this.ftp.deleteFile(filename);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void disconnect()
    throws FileTransferException
  {
    // Catches every Exception, so runtime failures during teardown are also wrapped.
    try
    {
      this.ftp.disconnect();
    }
    catch (Exception e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void close()
  {
    try
    {
      // Swallows every failure, so it can be called from cleanup code whatever the connection
      // state.
      disconnect();
    }
    catch (Exception ignored) {}
  }
  
  public void download(OutputStream out, String filename)
    throws FileTransferException
  {
    try
    {
      this.ftp.download(out, filename);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public File download(String filename)
    throws FileTransferException
  {
    try
    {
      return this.ftp.download(filename);
    }
    catch (FtpException e)
    {
      // An interrupted transfer raises no error event; only the wrapped exception reaches the
      // caller.
      if (!this.ftp.interrupted()) {
        try
        {
          raiseErrorEvent(new FileTransferErrorEvent(this, filename, this.ftp.getDir(), this.ftp.getLocalDir() + File.separator + filename, 1));
        }
        catch (Exception ignored) {}
      }
      throw FileTransferException.wrap(e);
    }
  }
  
  public File download(String remoteFilename, String localFilename)
    throws FileTransferException
  {
    try
    {
      return this.ftp.download(remoteFilename, localFilename);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void downloadDir(String localDir)
    throws FileTransferException
  {
    try
    {
      this.ftp.downloadDir(localDir);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void downloadDir(String localDir, int retries, boolean resume)
    throws FileTransferException
  {
    try
    {
      this.ftp.downloadDir(localDir, retries, resume);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public boolean getDebug()
  {
    return this.ftp.getDebug();
  }
  
  public PrintStream getDebugStream()
  {
    return this.ftp.getDebugStream();
  }
  
  public String getDir()
    throws FileTransferException
  {
    try
    {
      return this.ftp.getDir();
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  /**
   * Copies each FtpFile into a FileTransferRemoteFile in enumeration order; an empty enumeration
   * gives an empty Vector. The date comes from whatever parser is installed on the client at call
   * time, which is why the listing methods swap parsers around this call. A ParseException on any
   * entry aborts the whole listing.
   */
  private Vector createRemoteFileElements(Enumeration files)
    throws FileTransferException
  {
    Vector results = new Vector();
    try
    {
      while (files.hasMoreElements())
      {
        // Each element is cast to FtpFile. Anything else fails with a ClassCastException, which
        // this method does not wrap.
        FtpFile file = (FtpFile)files.nextElement();
        FileTransferRemoteFile rf = new FileTransferRemoteFile();
        rf.setFilename(file.getFilename());
        rf.setDirectory(file.isDirectory());
        rf.setLink(file.isLink());
        rf.setFilesize(file.getFilesize());
        rf.setLinkTarget(file.getLinkTarget());
        Date fileDate = this.ftp.getFtpFileParser().getDateTime(file);
        rf.setFileDate(fileDate);
        results.addElement(rf);
      }
    }
    catch (ParseException e)
    {
      throw FileTransferException.wrap(e);
    }
    return results;
  }
  
  public boolean getPerformMLSDListing()
  {
    return this.useMLSDListing;
  }
  
  /**
   * Takes effect on the next getDirListing(). The wildcard variant does not read this flag.
   */
  public void setPerformMLSDListing(boolean flag)
  {
    this.useMLSDListing = flag;
  }
  
  public Enumeration<FileTransferRemoteFile> getDirListing()
    throws FileTransferException
  {
    try
    {
      Enumeration files = null;
      FtpFileParser oldparser = null;
      // MLSD entries need the MLSD parser while converting; the previous parser is restored afterwards
      if ((this.mlsdSupported) && (this.useMLSDListing))
      {
        // The listing is fetched before the parser is swapped, so if this call throws there is no
        // parser to restore.
        files = this.ftp.getMachineDirListing("");
        oldparser = this.ftp.getFtpFileParser();
        this.ftp.setFtpFileParser(new MLSDParser());
      }
      else if (this.useExtendedDirectoryListing)
      {
        // Reached only when MLSD is not chosen; it passes "-a" as the listing argument.
        files = this.ftp.getDirListing("-a");
      }
      else
      {
        files = this.ftp.getDirListing();
      }
      Vector results;
      try
      {
        results = createRemoteFileElements(files);
      }
      finally
      {
        // Restoring in finally means a ParseException during conversion does not leave MLSDParser
        // installed for later listings. oldparser is non-null only on the MLSD branch.
        if (oldparser != null) {
          this.ftp.setFtpFileParser(oldparser);
        }
      }
      return results.elements();
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public Enumeration<FileTransferRemoteFile> getDirListing(String wildcards)
    throws FileTransferException
  {
    try
    {
      Enumeration files = null;
      FtpFileParser oldparser = null;
      // Chooses MLSD whenever the server supports it, without reading useMLSDListing or
      // useExtendedDirectoryListing. Otherwise the wildcards go to the regex listing.
      if (this.mlsdSupported)
      {
        files = this.ftp.getMachineDirListing("", wildcards);
        oldparser = this.ftp.getFtpFileParser();
        this.ftp.setFtpFileParser(new MLSDParser());
      }
      else
      {
        files = this.ftp.getDirListingRegex(wildcards);
      }
      Vector results;
      try
      {
        results = createRemoteFileElements(files);
      }
      finally
      {
        if (oldparser != null) {
          this.ftp.setFtpFileParser(oldparser);
        }
      }
      return results.elements();
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public String getDirListingAsString()
    throws FileTransferException
  {
    try
    {
      return this.ftp.getDirListingAsString();
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public String getDirListingAsString(String wildcards)
    throws FileTransferException
  {
    try
    {
      // Wildcards go to the regex variant, as in the non-MLSD branch of getDirListing(String).
      return this.ftp.getDirListingRegexAsString(wildcards);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public boolean isDirectory(String path)
    throws FileTransferException
  {
    // Read outside the try, so a failure here propagates instead of being reported as false.
    String orig = getDir();
    try
    {
      // A successful directory change is the only test. Any failure, not only a missing path,
      // gives false.
      setDir(path);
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
        // Restore errors are ignored, so if returning fails the session stays in path.
        setDir(orig);
      }
      catch (Exception ignored) {}
    }
  }
  
  public long getFilesize(String filename)
    throws FileTransferException
  {
    try
    {
      return this.ftp.getFilesize(filename);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public Date getFileTimestamp(String filename)
    throws FileTransferException
  {
    try
    {
      return this.ftp.getFileTimestamp(filename);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void setFileTimestamp(String filename, Date date)
    throws FileTransferException
  {
    try
    {
      this.ftp.setFileTimestamp(filename, date);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void setFileModificationTime(String filename, Date date)
    throws FileTransferException
  {
    try
    {
      this.ftp.setFileModificationTime(filename, date);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public boolean sameChecksum(File file, String filename)
    throws FileTransferException
  {
    try
    {
      // Returns the client's comparison result directly.
      return this.ftp.checksum(file, filename);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public String getHostname()
  {
    return this.ftp.getHostname();
  }
  
  public File getLocalDir()
  {
    return this.ftp.getLocalDir();
  }
  
  public Enumeration getLocalDirListing()
  {
    return this.ftp.getLocalDirListing();
  }
  
  public int getMode()
  {
    return this.ftp.getMode();
  }
  
  public Enumeration getNameListing()
    throws FileTransferException
  {
    try
    {
      return this.ftp.getNameListing();
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public Enumeration getNameListing(String path)
    throws FileTransferException
  {
    try
    {
      return this.ftp.getNameListing(path);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public boolean getPassive()
  {
    return this.ftp.getPassive();
  }
  
  public String getPassword()
  {
    return this.ftp.getPassword();
  }
  
  public int getPort()
  {
    return this.ftp.getPort();
  }
  
  public long getTimeout()
  {
    return this.ftp.getTimeout();
  }
  
  public String getUsername()
  {
    return this.ftp.getUsername();
  }
  
  public void interrupt()
  {
    this.ftp.interrupt();
  }
  
  public boolean interrupted()
  {
    return this.ftp.interrupted();
  }
  
  public boolean isConnected()
  {
    return this.ftp.isConnected();
  }
  
  public void makeDir(String directory)
    throws FileTransferException
  {
    try
    {
      this.ftp.makeDir(directory);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void makeDirRecursive(String directory)
    throws FileTransferException
  {
    try
    {
      this.ftp.makeDirRecursive(directory);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void mdelete(String filter)
    throws FileTransferException
  {
    try
    {
      this.ftp.mdelete(filter);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public File makeLocalDir(String dir)
  {
    return this.ftp.makeLocalDir(dir);
  }
  
  public void mdownload(Enumeration filenames)
    throws FileTransferException
  {
    try
    {
      this.ftp.mdownload(filenames);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void mdownload(String wildCard)
    throws FileTransferException
  {
    try
    {
      this.ftp.mdownload(wildCard);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void mupload(Enumeration files)
    throws FileTransferException
  {
    try
    {
      this.ftp.mupload(files);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void mupload(String wildcard)
    throws FileTransferException
  {
    try
    {
      this.ftp.mupload(wildcard);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void renameFile(String from, String to)
    throws FileTransferException
  {
    try
    {
      this.ftp.renameFile(from, to);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void reset()
  {
    this.ftp.reset();
  }
  
  public void resumeDownload(String localFile, long filesize)
    throws FileTransferException
  {
    try
    {
      this.ftp.resumeDownload(localFile, filesize);
    }
    catch (FtpException e)
    {
      // Reports the failure like download(String): the local path joins localDir with localFile,
      // and the 1 matches the other download paths.
      if (!this.ftp.interrupted()) {
        try
        {
          raiseErrorEvent(new FileTransferErrorEvent(this, localFile, this.ftp.getDir(), this.ftp.getLocalDir() + File.separator + localFile, 1));
        }
        catch (Exception ignored) {}
      }
      throw FileTransferException.wrap(e);
    }
  }
  
  public void resumeDownload(String localFile, String remoteFile, long filesize)
    throws FileTransferException
  {
    try
    {
      this.ftp.resumeDownload(localFile, remoteFile, filesize);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void resumeUpload(File file, long filesize)
    throws FileTransferException
  {
    try
    {
      this.ftp.resumeUpload(file, filesize);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void resumeUpload(String remoteFile, long filesize)
    throws FileTransferException
  {
    try
    {
      this.ftp.resumeUpload(remoteFile, filesize);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  /**
   * A failing type change is discarded, so the caller gets no sign that the mode stayed the same.
   */
  public void setAscii()
  {
    try
    {
      this.ftp.setAscii();
    }
    catch (FtpException ignored) {}
  }
  
  public void setAuto(boolean auto)
  {
    this.ftp.setAuto(auto);
  }
  
  /**
   * As in setAscii(), a failure from the client is discarded.
   */
  public void setBinary()
  {
    try
    {
      this.ftp.setBinary();
    }
    catch (FtpException ignored) {}
  }
  
  public void setDebug(boolean debug)
  {
    this.ftp.setDebug(debug);
  }
  
  public void setDebugStream(PrintStream stream)
  {
    this.ftp.setDebugStream(stream);
  }
  
  public void setDir(String directory)
    throws FileTransferException
  {
    try
    {
      this.ftp.setDir(directory);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void setDirUp()
    throws FileTransferException
  {
    try
    {
      this.ftp.setDirUp();
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void setHostname(String hostname)
  {
    this.ftp.setHostname(hostname);
  }
  
  public void setLocalDir(File dir)
  {
    this.ftp.setLocalDir(dir);
  }
  
  public void setErrorOnSizeCommand(boolean errorOnSize)
  {
    this.ftp.setErrorOnSizeCommand(errorOnSize);
  }
  
  public boolean getErrorOnSizeCommand()
  {
    return this.ftp.getErrorOnSizeCommand();
  }
  
  public void setNATAddress(String ip)
    throws FileTransferException
  {
    try
    {
      this.ftp.setNATAddress(ip);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void setPassive(boolean passive)
  {
    this.ftp.setPassive(passive);
  }
  
  public void setPassword(String password)
  {
    this.ftp.setPassword(password);
  }
  
  public void setProxyAuthentication(String username, String password)
  {
    this.ftp.setProxyAuthentication(username, password);
  }
  
  public void setProxyHost(String hostname, int port)
  {
    this.ftp.setProxyHost(hostname, port);
  }
  
  public void setProxyType(String type)
  {
    this.ftp.setProxyType(type);
  }
  
  public void clearProxySettings()
  {
    this.ftp.clearProxySettings();
  }
  
  public void setTimeout(long timeout)
  {
    // Narrowed to int, so values above Integer.MAX_VALUE wrap; for example, 3000000000 becomes
    // -1294967296.
    this.ftp.setTimeout((int)timeout);
  }
  
  public void setUsername(String username)
  {
    this.ftp.setUsername(username);
  }
  
  public synchronized void setUseEPSV(boolean useEPSV)
  {
    this.ftp.setUseEPSV(useEPSV);
  }
  
  public synchronized void setAutoDetectIpv6(boolean autoDetectIpv6)
  {
    this.ftp.setAutoDetectIpv6(autoDetectIpv6);
  }
  
  public synchronized void setUseEPRT(boolean useEPRT)
  {
    this.ftp.setUseEPRT(useEPRT);
  }
  
  /**
   * Stored in this wrapper, not in the client. getDirListing() reads it only when MLSD is not
   * used.
   */
  public synchronized void setUseExtendedDirectoryListing(boolean flag)
  {
    this.useExtendedDirectoryListing = flag;
  }
  
  public synchronized boolean getUseEPSV()
  {
    return this.ftp.getUseEPSV();
  }
  
  public synchronized void setWireEncoding(String encoding)
  {
    this.ftp.setWireEncoding(encoding);
  }
  
  public void setConnectBeforeCommand(boolean connect)
  {
    this.ftp.setConnectBeforeCommand(connect);
  }
  
  public synchronized String getWireEncoding()
  {
    return this.ftp.getWireEncoding();
  }
  
  public String getRemoteFileChecksum(String filename)
    throws FtpException
  {
    // Unlike most methods here, FtpException reaches the caller unwrapped.
    return this.ftp.getRemoteFileChecksum(filename);
  }
  
  public String getLocalChecksum(File file)
    throws FtpException
  {
    return this.ftp.getLocalChecksum(file);
  }
  
  public void upload(byte[] bytes, String remoteFile)
    throws FileTransferException
  {
    try
    {
      this.ftp.upload(bytes, remoteFile);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(byte[] bytes, String remoteFile, boolean append)
    throws FileTransferException
  {
    try
    {
      this.ftp.upload(bytes, remoteFile, append);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(File file)
    throws FileTransferException
  {
    String dir = null;
    try
    {
      // The remote directory is read first so the error event can name it. If getDir() itself
      // throws, dir is still null in the event.
      dir = this.ftp.getDir();
      this.ftp.upload(file);
    }
    catch (FtpException e)
    {
      if (!this.ftp.interrupted()) {
        // The trailing 0 is what upload paths pass. The local path is the File's own path.
        raiseErrorEvent(new FileTransferErrorEvent(this, file.getName(), dir, file.getPath(), 0));
      }
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(File file, boolean mergeCRLF)
    throws FileTransferException
  {
    try
    {
      this.ftp.upload(file, mergeCRLF);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(String remoteFilename, File uniqueIdentifier)
    throws FileTransferException
  {
    String dir = null;
    try
    {
      dir = this.ftp.getDir();
      this.ftp.upload(remoteFilename, uniqueIdentifier);
    }
    catch (FtpException e)
    {
      if (!this.ftp.interrupted()) {
        // The event names the local file, not remoteFilename.
        raiseErrorEvent(new FileTransferErrorEvent(this, uniqueIdentifier.getName(), dir, uniqueIdentifier.getPath(), 0));
      }
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(File file, String remoteFile)
    throws FileTransferException
  {
    try
    {
      this.ftp.upload(file, remoteFile);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(File file, String remoteFile, boolean mergeCRLF)
    throws FileTransferException
  {
    try
    {
      this.ftp.upload(file, remoteFile, mergeCRLF);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(String filename)
    throws FileTransferException
  {
    try
    {
      this.ftp.upload(filename);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(String filename, boolean mergeCRLF)
    throws FileTransferException
  {
    try
    {
      this.ftp.upload(filename, mergeCRLF);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(String localFilename, String remoteFilename)
    throws FileTransferException
  {
    try
    {
      this.ftp.upload(localFilename, remoteFilename);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(String localFilename, String remoteFilename, boolean mergeCRLF)
    throws FileTransferException
  {
    try
    {
      this.ftp.upload(localFilename, remoteFilename, mergeCRLF);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public String uploadUnique(String filename)
    throws FileTransferException
  {
    try
    {
      return this.ftp.uploadUnique(filename);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public String uploadUnique(File file)
    throws FileTransferException
  {
    try
    {
      return this.ftp.uploadUnique(file);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public String uploadUnique(InputStream inputStream, String prefix)
    throws FileTransferException
  {
    try
    {
      return this.ftp.uploadUnique(inputStream, prefix);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void uploadDir(File localDir)
    throws FileTransferException
  {
    try
    {
      this.ftp.uploadDir(localDir);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void uploadDir(File localDir, String remoteDir)
    throws FileTransferException
  {
    try
    {
      this.ftp.uploadDir(localDir, remoteDir);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void uploadDir(File localDir, int retries, boolean resume, String remoteDir)
    throws FileTransferException
  {
    // Delegates with a retry interval of 0.
    uploadDir(localDir, retries, 0, resume, remoteDir);
  }
  
  public void uploadDir(File localDir, int retries, int retryInterval, boolean resume, String remoteDir)
    throws FileTransferException
  {
    try
    {
      this.ftp.uploadDir(localDir, retries, retryInterval, resume, remoteDir);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void addFileTransferListener(FileTransferListener listener)
  {
    // The listener is checked by Parameters.assertNotNull before it joins the set. Removing an
    // absent listener later simply has no effect.
    Parameters.assertNotNull(listener);
    this.listeners.add(listener);
  }
  
  public void removeFileTransferListener(FileTransferListener listener)
  {
    this.listeners.remove(listener);
  }
  
  public void resumeDownload(OutputStream stream, String filename, long from)
    throws FileTransferException
  {}
  
  public InputStream getInputStream(String filename, long skip)
    throws FileTransferException
  {
    try
    {
      return this.ftp.getInputStream(filename, skip);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public Object getImplementation()
  {
    // Hands out the wrapped client itself, so changes made through it are shared with this
    // wrapper.
    return this.ftp;
  }
  
  public OutputStream getOutputStream(String filename, long skip)
    throws FileTransferException
  {
    try
    {
      return this.ftp.getOutputStream(filename, skip, false);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void upload(InputStream inputStream, long skip, String filename, boolean async)
    throws FileTransferException
  {}
  
  public void resumeUpload(InputStream in, long from, String filename, long start)
    throws FileTransferException
  {}
  
  protected void raiseEvent(FileTransferEvent event)
  {
    // Each listener is passed to the event's accept, which picks the callback. Listeners are
    // visited in the set's insertion order.
    for (FileTransferListener listener : this.listeners) {
      event.accept(listener);
    }
  }
  
  protected void raiseErrorEvent(FileTransferErrorEvent event)
  {
    // Only listeners that also implement FileTransferErrorListener receive errors; the others are
    // skipped.
    for (FileTransferListener listener : this.listeners) {
      if ((listener instanceof FileTransferErrorListener)) {
        ((FileTransferErrorListener)listener).error(event);
      }
    }
  }
  
  public FileTransfer copy()
  {
    // Builds a new wrapper with the same host, port, credentials, local directory and listener
    // contents. Only the debug stream and flag are copied after that, so passive mode, timeout and
    // listing preferences keep their defaults. The copy's mlsdSupported stays false until its own
    // connect() runs.
    FtpTransfer transfer = new FtpTransfer(this.ftp.getHostname(), this.ftp.getPort(), this.ftp.getUsername(), this.ftp.getPassword(), this.ftp.getLocalDir(), this.listeners);
    transfer.setDebugStream(getDebugStream());
    transfer.setDebug(getDebug());
    return transfer;
  }
  
  public void setBlockTransferSize(int size)
  {
    this.ftp.setBlockTransferSize(size);
  }
  
  public int getBlockTransferSize()
  {
    return this.ftp.getBlockTransferSize();
  }
  
  public void setCompression(boolean compression)
  {
    this.ftp.setCompression(compression);
  }
  
  public void setPort(int port)
  {
    this.ftp.setPort(port);
  }
  
  public boolean isFeatureSupported(String command)
    throws FileTransferException
  {
    try
    {
      return this.ftp.isFeatureSupported(command);
    }
    catch (Exception e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void checksum(File left, String right)
    throws FileTransferException
  {
    try
    {
      // Only failures reach the caller; unlike sameChecksum, the comparison result is not
      // returned.
      this.ftp.checksum(left, right);
    }
    catch (Exception e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void abortDownloadThreads()
  {
    this.ftp.abortDownloadThreads();
  }
  
  public void abortDownloadThread(String filename)
  {
    this.ftp.abortDownloadThread(filename);
  }
  
  public void abortUploadThread(String filename)
  {
    this.ftp.abortUploadThread(filename);
  }
  
  public void abortUploadThreads()
  {
    this.ftp.abortUploadThreads();
  }
  
  public void downloadDir(String localDir, int retries, boolean resume, int maxRunningThreadNum)
    throws FileTransferException
  {
    try
    {
      this.ftp.downloadDir(localDir, retries, resume, maxRunningThreadNum);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public Vector<FileTransferRemoteFile> getRemoteFileList(String directory)
    throws FileTransferException
  {
    // Runs a RecursiveFileListOperation rooted at directory, with "/" as its second argument,
    // against this wrapper. Its files are then copied into a new Vector.
    return new Vector(new RecursiveFileListOperation(directory, "/").applyTo(this).files());
  }
  
  public int getRecursiveDirectoryFileCount(String directory)
  {
    return this.ftp.getRecursiveDirectoryFileCount(directory);
  }
  
  public long getRecursiveDirectorySize(String directory)
  {
    return this.ftp.getRecursiveDirectorySize(directory);
  }
  
  public void uploadDir(File localDir, int retries, boolean resume, String remoteDir, int maxRunningUploadThreadNum)
    throws FileTransferException
  {
    try
    {
      this.ftp.uploadDir(localDir, retries, resume, remoteDir, maxRunningUploadThreadNum);
    }
    catch (FtpException e)
    {
      throw FileTransferException.wrap(e);
    }
  }
  
  public void resumeUpload(File localFile, String remoteFile, long filesize)
    throws FileTransferException
  {
    try
    {
      this.ftp.resumeUpload(localFile, remoteFile, filesize);
    }
    catch (FtpException e)
    {
      if (!this.ftp.interrupted()) {
        try
        {
          // Reported as on the download paths: a failure in getDir() or in a listener is swallowed
          // so the FtpException is still rethrown. The 0 matches the other upload paths.
          raiseErrorEvent(new FileTransferErrorEvent(this, localFile.getName(), this.ftp.getDir(), localFile.getPath(), 0));
        }
        catch (Exception ignored) {}
      }
      throw FileTransferException.wrap(e);
    }
  }
  
  /**
   * Adapter registered on the client in the constructor. Each callback builds the matching
   * FileTransfer event with the outer wrapper as its source and passes it to raiseEvent, except
   * that errors go to raiseErrorEvent.
   */
  protected class FtpEventConverter
    implements FtpErrorListener
  {
    protected FtpEventConverter() {}
    
    public void changeDir(FtpChangeDirEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferChangeDirEvent(FtpTransfer.this, event.getDirectory()));
    }
    
    public void deleteFile(FtpDeleteFileEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferDeleteFileEvent(FtpTransfer.this, event.getFile(), event.getPath()));
    }
    
    public void deleteDir(FtpDeleteDirEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferDeleteDirEvent(FtpTransfer.this, event.getDirectory(), event.getPath()));
    }
    
    public void renameFile(FtpRenameFileEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferRenameFileEvent(FtpTransfer.this, event.getOldName(), event.getNewName(), event.getPath()));
    }
    
    public void createDir(FtpCreateDirEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferCreateDirEvent(FtpTransfer.this, event.getDirectory(), event.getPath()));
    }
    
    public void commandSent(FtpCommandEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferCommandEvent(FtpTransfer.this, event.getCommand()));
    }
    
    public void connected(FtpConnectedEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferConnectedEvent(FtpTransfer.this, event.getHostname()));
    }
    
    /**
     * Connection-lost notices are not forwarded; listeners see only the connected and disconnected
     * events.
     */
    public void connectionLost(FtpConnectionLostEvent event) {}
    
    public void disconnected(FtpDisconnectedEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferDisconnectedEvent(FtpTransfer.this, event.getHostname()));
    }
    
    public void download(FtpDownloadEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferDownloadEvent(FtpTransfer.this, event.getFilename(), event.getPath(), event.getLocalPath(), event.getSize(), event.getTime(), false));
    }
    
    /**
     * Listing notices are not forwarded to listeners.
     */
    public void listing(FtpListingEvent event) {}
    
    public void progress(FtpProgressEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferProgressEvent(FtpTransfer.this, event.getFilename(), event.getAbsolutePath(), event.getLocalFilePath(), event.getMode(), event.getBytes(), event.getReadBytes(), event.getTotalBytes()));
    }
    
    public void responseReceived(FtpResponseEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferResponseEvent(FtpTransfer.this, event.getResponse()));
    }
    
    public void upload(FtpUploadEvent event)
    {
      FtpTransfer.this.raiseEvent(new FileTransferUploadEvent(FtpTransfer.this, event.getFilename(), event.getPath(), event.getLocalPath(), event.getSize(), event.getTime()));
    }
    
    public void error(FtpErrorEvent event)
    {
      // Maps the client's mode onto the two codes used elsewhere in this class: 0 stays 0 and any
      // other value becomes 1, so 2 also gives 1.
      FtpTransfer.this.raiseErrorEvent(new FileTransferErrorEvent(FtpTransfer.this, event.getFilename(), event.getPath(), event.getLocalPath(), event.getMode() == 0L ? 0 : 1));
    }
  }
}
