/*
 * Wraps an FTP or SFTP session, chosen by the entry's protocol, behind one Client interface, so
 * the connection code can open, probe, reset and close either kind the same way. FTPClient and
 * SFTPClient pass calls on to the Ftp or Sftp library object and turn its listing entries into the
 * protocol-neutral File value. SFTPClient turns some FTP-only calls into no-ops or fixed results.
 * The lifecycle is: the constructor builds the client and applies proxy settings; init opens and
 * records the home directory; reset runs between uses to probe, reconnect and return home; term
 * closes. test opens only when needed, reports the current directory, and closes only what it
 * opened.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.util.StringUtil;
import com.elrorio.inet.ftp.Ftp;
import com.elrorio.inet.ftp.FtpAdapter;
import com.elrorio.inet.ftp.FtpCommandEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpResponseEvent;
import com.elrorio.inet.sftp.Sftp;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpFile;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class FTPConnection extends AbstractConnection {

    private static final String PROP_PROXY			=	"asteria.ftp.proxy";
    /**
     * Names of JVM system properties that setProxyInfo reads once, from the constructor. Changing
     * them later has no effect on a connection that already exists.
     */
    private static final String PROP_PROXY_TYPE		=	"asteria.ftp.proxy.type";
    private static final String PROP_PROXY_HOST		=	"asteria.ftp.proxy.host";
    private static final String PROP_PROXY_PORT		=	"asteria.ftp.proxy.port";
    private static final String PROP_PROXY_USER		=	"asteria.ftp.proxy.user";
    private static final String PROP_PROXY_PASSWORD	=	"asteria.ftp.proxy.password";
    
    /**
     * Holds one directory listing entry in a form shared by both protocols. FTP entries carry the
     * date and time as strings. SFTP entries carry a numeric modification time instead.
     */
    public static class File implements Serializable {
        
        private static final long serialVersionUID = -3474473463454873834L;
        private String  _filename;
        private long    _length;
        private long    _lastModified;
        private String  _lastModifiedDate;
        private String  _lastModifiedTime;
        private boolean _isDirectory;

        /**
         * Leaves every field at its default, so the filename is null. equals and hashCode read the
         * filename, so call setFileName before either is used.
         */
        public File() { }
        
        /**
         * Copies field by field. The string fields are immutable, so sharing their references
         * between the two objects is harmless.
         */
        public File(File file) {
            _filename           =   file._filename;
            _length             =   file._length;
            _lastModified       =   file._lastModified;
            _lastModifiedDate   =   file._lastModifiedDate;
            _lastModifiedTime   =   file._lastModifiedTime;
            _isDirectory        =   file._isDirectory;
        }
        
        /**
         * FTP listings give the timestamp only as separate date and time strings. _lastModified is
         * set to -1 to mark that no numeric time is held.
         */
        public File(FtpFile ftpFile) {
            _filename           =   ftpFile.getFilename();
            _length             =   ftpFile.getFilesize();
            _lastModified       =   -1;
            _lastModifiedDate   =   ftpFile.getDate();
            _lastModifiedTime   =   ftpFile.getTime();
            _isDirectory        =   ftpFile.isDirectory();
        }
        
        /**
         * The date and time strings stay null here, and the numeric modification time is filled in
         * instead. Reading the values can throw SftpException.
         */
        public File(SftpFile sftpFile) throws SftpException {
            _filename           =   sftpFile.getFilename();
            _length             =   sftpFile.getFilesize();
            _lastModified       =   sftpFile.getModificationTime();
            _isDirectory        =   sftpFile.isDirectory();
        }
        
        public String   getFilename()           { return _filename;                 }
        public long     getLength()             { return _length;                   }
        public long     getLastModified()       { return _lastModified;             }
        public String   getLastModifiedDate()   { return _lastModifiedDate;         }
        public String   getLastModifiedTime()   { return _lastModifiedTime;         }
        public boolean  isDirectory()           { return _isDirectory;              }
        
        public void     setFileName(String filename)            { _filename = filename;                 }
        public void     setLength(long length)                  { _length = length;                     }
        public void     setLastModified(long lastModified)      { _lastModified = lastModified;         }
        public void     setLastModifiedDate(String date)        { _lastModifiedDate = date;             }
        public void     setLastModifiedTime(String time)        { _lastModifiedTime = time;             }
        public void     setIsDirectory(boolean isDirectory)     { _isDirectory = isDirectory;           }

        /**
         * Compares every field. The date and time strings are compared null-safely, so two nulls
         * count as equal. Example: two entries named "a.txt" that differ only in length (10 vs 12)
         * are unequal.
         */
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o instanceof File == false) return false;
            if (o == this) return true;
            
            File e = (File) o;
            if (_filename.equals(e._filename) == false)                                 return false;
            if (_lastModified != e._lastModified)                                       return false;
            if (_lastModifiedDate == null && e._lastModifiedDate != null)               return false;
            if (_lastModifiedDate != null && _lastModifiedDate.equals(e._lastModifiedDate) == false) return false;
            if (_lastModifiedTime == null && e._lastModifiedTime != null)               return false;
            if (_lastModifiedTime != null && _lastModifiedTime.equals(e._lastModifiedTime) == false) return false;
            if (_isDirectory != e._isDirectory)                                         return false;
            if (_length != e._length)                                                   return false;
            
            return true;
        }
        
        /**
         * Hashes the filename only. This stays consistent with equals, because equal entries
         * always share a filename. Entries with the same name but different sizes collide in a
         * bucket yet remain unequal.
         */
        public int hashCode() {
            return _filename.hashCode();
        }
        
        /**
         * Returns just the filename, so a printed list of entries reads as a list of names.
         */
        public String toString() {
            return _filename;
        }
    }
    
	/**
	 * The common surface for both protocols. Every remote operation declares both library
	 * exception types, so callers handle them without knowing which client they hold. Passive
	 * mode, listeners, response codes and raw commands are FTP notions that the SFTP side stubs
	 * out.
	 */
	public static interface Client {
	    void setPassive(boolean passive);
	    void setTimeout(int value);
        void setWireEncoding(String value);
        void connect() throws SftpException, FtpException;
        void disconnect();
        boolean isConnected();
        void addFtpListener(FtpListener listener);
        void removeFtpListener(FtpListener listener);
        String noop() throws SftpException, FtpException;
        String getDir() throws SftpException, FtpException;
        List<File> getDirListing() throws SftpException, FtpException;
        List<File> getDirListing(String name) throws SftpException, FtpException;
        String getDirListingAsString() throws SftpException, FtpException;
        String getDirListingAsString(String name) throws SftpException, FtpException;
        List<File> getDirListingRegex(String expr) throws SftpException, FtpException;
        Enumeration getNameListing() throws SftpException, FtpException;
        Enumeration getNameListing(String name) throws SftpException, FtpException;
        long getFilesize(String name) throws SftpException, FtpException;
        Date getFileTimestamp(String name) throws SftpException, FtpException;
        int getResponseCode();
        void makeDir(String name) throws SftpException, FtpException;
        void deleteDir(String name) throws SftpException, FtpException;
        void deleteDir(String name, boolean forceDelete) throws SftpException, FtpException;
        void setDir(String path) throws SftpException, FtpException;
	    java.io.File getLocalDir();
        void setLocalDir(java.io.File value);
        void setAscii() throws SftpException, FtpException;
        void setBinary() throws SftpException, FtpException;
        void issueCommandCheck(String ftpCommand) throws SftpException, FtpException;
        void deleteFile(String name) throws SftpException, FtpException;
        void renameFile(String name, String newName) throws SftpException, FtpException;
        void download(String name) throws SftpException, FtpException;
        void download(String localName, String remoteName) throws SftpException, FtpException;
        void upload(byte[] data, String name) throws SftpException, FtpException;
        void upload(byte[] data, String name, boolean append) throws SftpException, FtpException;
        void upload(InputStream in, String name) throws SftpException, FtpException;
        void upload(InputStream in, String remoteName, boolean append) throws SftpException, FtpException;
        void upload(java.io.File localFile, String remoteName) throws SftpException, FtpException;
        void upload(java.io.File localFile, String remoteName, boolean append) throws SftpException, FtpException;
        void upload(String name) throws SftpException, FtpException;
        void upload(String localName, String remoteName) throws SftpException, FtpException;
        void upload(String localName, String remoteName, boolean append) throws SftpException, FtpException;
        String getSystemType() throws FtpException, SftpException;
        void setProxyType(String type);
        void setProxyHost(String host, int port);
        void setProxyAuthentication(String user, String password);
        void cancel();
	}
	
    /**
     * Passes each call through to a single Ftp object built in the constructor. The object is not
     * connected until connect() is called.
     */
    public static class FTPClient implements Client {
        
        private Ftp ftp;

        public FTPClient(String hostname, String username, String password, int port) {
            this.ftp = new Ftp(hostname, username, password, port);
        }
        
        public void                     setPassive(boolean passive)                                             { ftp.setPassive(passive);                      }
        public void                     setTimeout(int value)                                                   { ftp.setTimeout(value);                        }
        public void                     setWireEncoding(String encoding)                                        { ftp.setWireEncoding(encoding);                }
        public void                     connect() throws SftpException, FtpException                            { ftp.connect();                                }
        public void                     disconnect()                                                            { ftp.disconnect();                             }
        public boolean                  isConnected()                                                           { return ftp.isConnected();                     }
        public void                     addFtpListener(FtpListener l)                                           { ftp.addFtpListener(l);                        }
        public void                     removeFtpListener(FtpListener l)                                        { ftp.removeFtpListener(l);                     }
        public String                   noop() throws SftpException, FtpException                               { return ftp.noop();                            }
        public String                   getDir() throws SftpException, FtpException                             { return ftp.getDir();                          }
        
        //DirectoryListing
        private List<File> ftpFileEnumToList(Enumeration files) {
            // Casts each enumerated element to FtpFile, so the listing must hold only FtpFile
            // entries, and wraps it in File. Keeps the library's order, and an empty listing
            // yields an empty list.
            List<File> list = new ArrayList<File>();
            while (files.hasMoreElements()) {
                FtpFile f = (FtpFile) files.nextElement();
                list.add(new File(f));
            }
            return list;
        }
        
        /**
         * The listing and regex calls go through the converter to return File lists. The string
         * and name listings are returned exactly as the library gives them.
         */
        public List<File>               getDirListing() throws SftpException, FtpException                      { return ftpFileEnumToList(ftp.getDirListing());                }
        public List<File>               getDirListing(String path) throws SftpException, FtpException           { return ftpFileEnumToList(ftp.getDirListing(path));            }
        public String                   getDirListingAsString() throws SftpException, FtpException              { return ftp.getDirListingAsString();           }
        public String                   getDirListingAsString(String path) throws SftpException, FtpException   { return ftp.getDirListingAsString(path);         }
        public List<File>               getDirListingRegex(String regexStr) throws SftpException, FtpException  { return ftpFileEnumToList(ftp.getDirListingRegex(regexStr));   }
        public Enumeration              getNameListing() throws SftpException, FtpException                     { return ftp.getNameListing();                  }
        public Enumeration              getNameListing(String path) throws SftpException, FtpException          { return ftp.getNameListing(path);              }
        public long                     getFilesize(String file) throws SftpException, FtpException             { return ftp.getFilesize(file);                 }
        public Date                     getFileTimestamp(String file) throws SftpException, FtpException        { return ftp.getFileTimestamp(file);            }
        /**
         * Returns the reply code of the most recent FTP command the library handled.
         */
        public int                      getResponseCode()                                                       { return ftp.getResponseCode();                 }
        public void                     makeDir(String path) throws SftpException, FtpException                 { ftp.makeDir(path);                            }
        public void                     deleteDir(String dir) throws SftpException, FtpException                { ftp.deleteDir(dir);                           }
        public void                     deleteDir(String dir, boolean all) throws SftpException, FtpException   { ftp.deleteDir(dir, all);                      }
        public void                     setDir(String path) throws SftpException, FtpException                  { ftp.setDir(path);                             }
        public java.io.File             getLocalDir()                                                           { return ftp.getLocalDir();                     }
        public void                     setLocalDir(java.io.File localDir)                                      { ftp.setLocalDir(localDir);                    }
        public void                     setAscii() throws SftpException, FtpException                           { ftp.setAscii();                               }
        public void                     setBinary() throws SftpException, FtpException                          { ftp.setBinary();                              }
    
        /**
         * Sends a raw FTP command through the library. The library's check of the reply may throw
         * FtpException.
         */
        public void                     issueCommandCheck(String command) throws SftpException, FtpException    { ftp.issueCommandCheck(command);               }
        
        public void                     deleteFile(String path) throws SftpException, FtpException              { ftp.deleteFile(path);                         }
        public void                     renameFile(String path, String newPath) throws SftpException, FtpException
                                                                                                                { ftp.renameFile(path, newPath);                }
        public void                     download(String path) throws SftpException, FtpException                { ftp.download(path);                           }
        public void                     download(String path, String path2) throws SftpException, FtpException  { ftp.download(path, path2);                   }
        public void                     upload(byte[] bytes, String path) throws SftpException, FtpException    { ftp.upload(bytes, path);                      }
        public void                     upload(byte[] bytes, String path, boolean append) throws SftpException, FtpException
                                                                                                                { ftp.upload(bytes, path, append);              }
        public void                     upload(InputStream inputstream, String path) throws SftpException, FtpException
                                                                                                                { ftp.upload(inputstream, path);                }
        public void                     upload(InputStream inputstream, String path, boolean append) throws SftpException, FtpException
                                                                                                                { ftp.upload(inputstream, path, append);        }
        public void                     upload(java.io.File file, String path) throws SftpException, FtpException
                                                                                                                { ftp.upload(file, path);                       }
        public void                     upload(java.io.File file, String path, boolean append) throws SftpException, FtpException
                                                                                                                { ftp.upload(file, path, append);               }
        public void                     upload(String path) throws SftpException, FtpException                  { ftp.upload(path);                             }
        public void                     upload(String path, String path2) throws SftpException, FtpException    { ftp.upload(path, path2);                      }
        public void                     upload(String path, String path2, boolean append) throws SftpException, FtpException
                                                                                                                { ftp.upload(path, path2, append);              }
        
        public String                   getSystemType() throws FtpException, SftpException                      { return ftp.getSystemType();                   }
        
        public void                     setProxyType(String value)                                              { ftp.setProxyType(value);                      }
        public void                     setProxyHost(String host, int port)                                     { ftp.setProxyHost(host, port);                 }
        public void                     setProxyAuthentication(String user, String password)                    { ftp.setProxyAuthentication(user, password);   }
        
        /**
         * Interrupts the running transfer and waits one second so it can react. The reset in
         * finally then runs even if the sleep itself is interrupted. The calling thread blocks for
         * about that second.
         */
        public void                     cancel() {
            try { 
                ftp.interrupt();
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //ignore
            } finally {
                ftp.reset();
            }
        }
        
        
    }

    /**
     * Passes calls through to an Sftp object built from SshParameters. Calls with no SFTP
     * equivalent are ignored or answered with fixed values.
     */
    public static class SFTPClient implements Client {
        
        private Sftp sftp;

        /**
         * Uses password authentication, because the keyfile is null, and sets no reading timeout.
         */
        public SFTPClient(String hostname, String username, String password, int port) {
            this(hostname, username, password, port, null, null);
        }

        /**
         * Delegates with a null keyfile, which means password authentication, and applies the
         * given reading timeout.
         */
        public SFTPClient(String hostname, String username, String password, int port, int timeout) {
            this(hostname, username, password, port, null, null, timeout);
        }
        
        public SFTPClient(String hostname, String username, String password, int port, String keyfileName, String keyfailePassphrase) {
            SshParameters sshParam = getSshParameters(hostname, username, password, port, keyfileName, keyfailePassphrase);
            
            this.sftp = new Sftp(sshParam);
        }

        /**
         * The timeout must go on sshParam before the Sftp object is built, because Sftp takes all
         * its settings from these parameters.
         */
        public SFTPClient(String hostname, String username, String password, int port, String keyfileName, String keyfilePassphrase, int timeout) {
            SshParameters sshParam = getSshParameters(hostname, username, password, port, keyfileName, keyfilePassphrase);

            sshParam.setReadingTimeout(timeout);
            
            this.sftp = new Sftp(sshParam);
        }

        /**
         * Chooses the authentication. If StringUtil.isEmpty reports the keyfile name empty, it
         * uses username and password. Otherwise it uses the keyfile, with or without a passphrase.
         * The password is not used on the keyfile branches.
         */
        private SshParameters getSshParameters(String hostname, String username, String password, int port, String keyfileName, String keyfilePassphrase) {
            SshParameters sshParam;
            if (StringUtil.isEmpty(keyfileName)) {
                sshParam = new SshParameters(hostname, port, username, password);
            } else {
                java.io.File keyfile = new java.io.File(keyfileName);
                // A relative path is rejected before the existence check. Example: "keys/id_rsa"
                // fails with "not an absolute path" even if that file exists relative to the
                // working directory.
                if (keyfile.isAbsolute() == false) {
                    throw new IllegalArgumentException("Keyfile path is not an absolute path.");
                }
                if (keyfile.exists() == false) {
                    throw new IllegalArgumentException("Keyfile not found.");
                }
               
                // An empty passphrase selects the keyfile-only parameters. Any other value is
                // passed on to unlock the key.
                if (StringUtil.isEmpty(keyfilePassphrase)) {
                    sshParam = new SshParameters(hostname, port, username, keyfile);
                } else {
                    sshParam = new SshParameters(hostname, port, username, keyfilePassphrase, keyfile);
                }
            }
            return sshParam;
        }

        /**
         * Passive mode and wire encoding have no SFTP counterpart. Accepting them silently lets
         * open() apply the entry's settings the same way for both protocols.
         */
        public void                     setPassive(boolean passive)                                             {                                               }
        public void                     setTimeout(int value)                                                   { sftp.setTimeout(value);                       }
        public void                     setWireEncoding(String encoding)                                        {                                               }
        public void                     connect() throws SftpException, FtpException                            { sftp.connect();                               }
        public void                     disconnect()                                                            { sftp.disconnect();                            }
        public boolean                  isConnected()                                                           { return sftp.isConnected();                    }
        /**
         * Listeners are dropped, so the SEND/RECV debug output from MyListener appears only for
         * FTP connections.
         */
        public void                     addFtpListener(FtpListener l)                                           {                                               }
        public void                     removeFtpListener(FtpListener l)                                        {                                               }
        // SFTP has no NOOP; reading the current directory serves as a keep-alive check
        public String                   noop() throws SftpException, FtpException                               { return sftp.getDir();                         }
        public String                   getDir() throws SftpException, FtpException                             { return sftp.getDir();                         }
        
        //DirectoryListing
        private List<File> ftpFileEnumToList(Enumeration files) throws SftpException {
            // A null path means no filtering: every entry in the enumeration is converted.
            return ftpFileEnumToList(files, null);
        }
        
        /**
         * Casts each element to SftpFile. When path is given, it keeps only entries whose filename
         * equals it exactly. Example: a listing of "a.txt" and "b.txt" filtered by "b.txt" gives
         * one entry, and filtered by "c.txt" gives an empty list.
         */
        private List<File> ftpFileEnumToList(Enumeration files, String path) throws SftpException {
            List<File> list = new ArrayList<File>();
            while (files.hasMoreElements()) {
                SftpFile f = (SftpFile) files.nextElement();
                if(path != null) {
                    if(path.equals(f.getFilename())) {
                        list.add(new File(f));
                    }
                } else {
                    list.add(new File(f));
                }
            }
            return list;
        }
        
        public List<File>               getDirListing() throws SftpException, FtpException                           { return ftpFileEnumToList(sftp.getDirListing());                }
        /**
         * Lists the current remote directory, since sftp.getDirListing() takes no argument here.
         * It then keeps only the entry whose name is exactly path, so the result holds at most the
         * matching entries of that one directory.
         */
        public List<File>               getDirListing(String path)  throws SftpException, FtpException               { return ftpFileEnumToList(sftp.getDirListing(), path);          }
        public String                   getDirListingAsString() throws SftpException, FtpException                  { return sftp.getDirListingAsString();           }
        /**
         * Builds the text listing the same way as getDirListing(path). It lists the current
         * directory, keeps all entries or only exact filename matches, and ends each SftpFile's
         * string form with CRLF. If nothing matches, it returns the empty string.
         */
        public String                   getDirListingAsString(String path) throws SftpException, FtpException {
            String lineSeparator = "\r\n";
            StringBuffer buf = new StringBuffer();
            
            Enumeration i = sftp.getDirListing();
            while (i.hasMoreElements()) {
                SftpFile f = (SftpFile) i.nextElement();
                if(path != null) {
                    if(path.equals(f.getFilename())) {
                        buf.append(f).append(lineSeparator);
                    }
                } else {
                    buf.append(f).append(lineSeparator);
                }
            }
            return buf.toString();
        }
        /**
         * Hands the expression to getDirListing, where it is compared literally against filenames.
         * Example: "*.txt" keeps only an entry literally named "*.txt".
         */
        public List<File>               getDirListingRegex(String regexStr) throws SftpException, FtpException      { return getDirListing(regexStr);                                }
        public Enumeration              getNameListing() throws SftpException, FtpException                         { return sftp.getNameListing();                  }
        public Enumeration              getNameListing(String path) throws SftpException, FtpException              { return sftp.getNameListing(path);              }
        public long                     getFilesize(String file) throws SftpException, FtpException                 { return sftp.getFilesize(file);                 }
        public Date                     getFileTimestamp(String file) throws SftpException, FtpException            { return sftp.getFileTimestamp(file);            }
        /**
         * SFTP has no numeric reply codes, so callers get the constant -1 for every call.
         */
        public int                      getResponseCode()                                                           { return -1;                                     }
        public void                     makeDir(String path) throws SftpException, FtpException                     { sftp.makeDir(path);                            }
        public void                     deleteDir(String dir) throws SftpException, FtpException                    { sftp.deleteDir(dir);                           }
        public void                     deleteDir(String dir, boolean all) throws SftpException, FtpException       { sftp.deleteDir(dir, all);                      }
        public void                     setDir(String path) throws SftpException, FtpException                      { sftp.setDir(path);                             }
        public java.io.File             getLocalDir()                                                               { return sftp.getLocalDir();                     }
        public void                     setLocalDir(java.io.File localDir)                                          { sftp.setLocalDir(localDir);                    }
        public void                     setAscii() throws SftpException, FtpException                               { sftp.setAscii();                               }
        public void                     setBinary() throws SftpException, FtpException                              { sftp.setBinary();                              }
    
        /**
         * UnsupportedOperationException is unchecked and not one of the declared exceptions.
         * Callers that catch only FtpException and SftpException will see it propagate.
         */
        public void                     issueCommandCheck(String command) throws SftpException, FtpException        { 
            throw new UnsupportedOperationException();
        }
        
        public void                     deleteFile(String path) throws SftpException, FtpException                  { sftp.deleteFile(path);                         }
        public void                     renameFile(String path, String newPath) throws SftpException, FtpException  { sftp.renameFile(path, newPath);                }
        public void                     download(String path) throws SftpException, FtpException                    { sftp.download(path);                           }
        public void                     download(String path, String path2) throws SftpException, FtpException      { sftp.download(path, path2);                   }
        public void                     upload(byte[] bytes, String path) throws SftpException, FtpException        { sftp.upload(bytes, path);                      }
        public void                     upload(byte[] bytes, String path, boolean append) throws SftpException, FtpException
                                                                                                                    { sftp.upload(bytes, path, append);              }
        public void                     upload(InputStream inputstream, String path) throws SftpException, FtpException
                                                                                                                    { sftp.upload(inputstream, path);                }
        public void                     upload(InputStream inputstream, String path, boolean append) throws SftpException, FtpException
                                                                                                                    { sftp.upload(inputstream, path, append);        }
        public void                     upload(java.io.File file, String path) throws SftpException, FtpException   { sftp.upload(file, path);                       }
        public void                     upload(java.io.File file, String path, boolean append) throws SftpException, FtpException
                                                                                                                    { sftp.upload(file, path, append);               }
        public void                     upload(String path) throws SftpException, FtpException                     { sftp.upload(path);                             }
        public void                     upload(String path, String path2) throws SftpException, FtpException        { sftp.upload(path, path2);                      }
        public void                     upload(String path, String path2, boolean append) throws SftpException, FtpException
                                                                                                                    { sftp.upload(path, path2, append);              }
        
        /**
         * No system type is available over SFTP, so callers must handle a null result.
         */
        public String                   getSystemType() throws SftpException, FtpException                          { return null;                                   }
        
        public void                     setProxyType(String value)                                                  { sftp.setProxyType(value);                      }
        public void                     setProxyHost(String host, int port)                                         { sftp.setProxyHost(host, port);                 }
        public void                     setProxyAuthentication(String user, String password)                        { sftp.setProxyAuthentication(user, password);   }

        /**
         * Works the same way as the FTP cancel: interrupt, wait one second, then reset in finally.
         */
        public void                     cancel() {
            try { 
                sftp.interrupt();
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //ignore
            } finally {
                sftp.reset();
            }
            
        }
        
    }

	
	/**
	 * Created once in the constructor according to the protocol and never replaced. Every
	 * lifecycle method and every caller of getFTPClient works through this same client.
	 */
	private Client ftp;
	/**
	 * Non-null only between an init with debug info enabled and the following term.
	 */
	private MyListener listener;
	
	/**
	 * Recorded by init and used by reset to return the session to its starting directory. If
	 * getDir failed during init, it keeps its earlier value, which is null on the first init.
	 */
	private String homeDir;
	
    /**
     * The entry must be an FTPConnectionEntry, or the cast throws ClassCastException. The protocol
     * match ignores case, so "SFTP" and "sftp" both select SFTPClient. Any other value throws
     * IllegalArgumentException before proxy settings are applied.
     */
    public FTPConnection(ConnectionEntry entry) {
        super(entry);

        FTPConnectionEntry entry2 = (FTPConnectionEntry) entry;
        String protocol = entry2.getProtocol();
        
        if (protocol.equalsIgnoreCase("ftp")) {
            this.ftp = new FTPClient(entry2.getHostName(), entry2.getUserName(), entry2.getPassword(), entry2.getPort());
        } else if (protocol.equalsIgnoreCase("sftp")) {
            // The entry's timeout is cast to int and becomes the SSH reading timeout. open() later
            // applies the same value again through setTimeout.
            this.ftp = new SFTPClient(entry2.getHostName(), entry2.getUserName(), entry2.getPassword(), entry2.getPort(), entry2.getKeyfileName(), entry2.getKeyfilePassphrase(), (int)entry2.getTimeout());
        } else {
            throw new IllegalArgumentException("uknown protocol, " + protocol);
        }
        
        setProxyInfo(ftp);
    }

    /**
     * Applies passive mode, timeout and filename encoding before every connect, so a reopen picks
     * up the entry's current values. Both library exception types are wrapped in
     * ConnectionException.
     */
    public void open() throws ConnectionException {
        FTPConnectionEntry entry = (FTPConnectionEntry) getEntry();
        try {
            ftp.setPassive(entry.isPassiveMode());
            ftp.setTimeout((int)entry.getTimeout());
            ftp.setWireEncoding(entry.getFileNameEncoding());
            ftp.connect();
        } catch (FtpException e) {
            throw new ConnectionException(e);
        } catch (SftpException e) {
            throw new ConnectionException(e);
        }
    }

    public void close() throws ConnectionException {
        ftp.disconnect();
    }

    /**
     * Reports only the library's connected flag and sends nothing to the server. reset uses noop
     * for a real round-trip check.
     */
    public boolean isAlive() {
        return ftp.isConnected();
    }
    
    /**
     * Hands out the shared client itself. Directory changes made through it persist until reset
     * moves the session back to homeDir.
     */
    public Client getFTPClient() {
        return ftp;
    }

    /**
     * Registers the debug listener before connecting, so the login exchange is logged for FTP.
     * Opens only when not already connected. A failure to read the home directory is swallowed,
     * and reset then skips the return-home step while homeDir is null.
     */
    public void init(ConnectionContext context) throws ConnectionException {
        if (context.isDebugInfoEnabled()) {
            listener = new MyListener(context);
            ftp.addFtpListener(listener);
        }
        
        if (ftp.isConnected() == false) {
            open();
        }
        
        try {
            homeDir = ftp.getDir();
            context.info("Got home directory " + homeDir);
        } catch (FtpException e) {
        } catch (SftpException e) {
        }
    }

    /**
     * The listener is removed in finally, so it is detached even when close() throws.
     */
    public void term(ConnectionContext context) throws ConnectionException {
        try {
            if (ftp.isConnected()) close();
        } finally {
            if (listener != null) {
                ftp.removeFtpListener(listener);
                listener = null;
            }
        }
    }

    /**
     * FTP and SFTP have no transactions, so commit and rollback do nothing.
     */
    public void commit(ConnectionContext context) throws ConnectionException {
    }

    public void rollback(ConnectionContext context) throws ConnectionException {
    }

    /**
     * Between uses, this brings the session back to a known state. A dropped session is reopened.
     * A live one is probed with noop and reopened if the probe fails. The session is then moved to
     * homeDir, and a reconnect follows if that move fails.
     */
    public void reset(ConnectionContext context) throws ConnectionException {
        // close() runs even though the client already reports itself disconnected, to clear
        // leftover state. Its failure is ignored because the session is being replaced anyway.
        if (ftp.isConnected() == false) {
            try {
                close();
            } catch (ConnectionException e) {
            }
            open();
        } else {
            try {
                // Acts as a liveness probe. Over SFTP it reads the current directory, and either
                // protocol's failure leads to a fresh reconnect.
                ftp.noop();
            } catch (FtpException e) {
                try {
                    close();
                } catch (ConnectionException e2) {
                }
                open();
            } catch (SftpException e) {
                try {
                    close();
                } catch (ConnectionException e2) {
                }
                open();
            }

            // This runs whether or not the probe caused a reconnect. If setDir fails, the
            // connection is reopened, and setDir is not tried a second time.
            if (homeDir != null) {
                try {
                    ftp.setDir(homeDir);
                } catch (FtpException e) {
                    try {
                        close();
                    } catch (ConnectionException e2) {
                    }
                    open();
                } catch (SftpException e) {
                    try {
                        close();
                    } catch (ConnectionException e2) {
                    }
                    open();
                }
            }
        }
    }

    /**
     * Overrides only the two callbacks of FtpAdapter it needs. Each command and each reply is
     * written to the context's debug output.
     */
    public static class MyListener extends FtpAdapter {
        ConnectionContext context;

        public MyListener(ConnectionContext context) {
            super();
            this.context = context;
        }

        public void commandSent(FtpCommandEvent event) {
            context.debugInfo("SEND: " + event.getCommand());
        }

        public void responseReceived(FtpResponseEvent event) {
            context.debugInfo("RECV: " + event.getResponse());
        }
    }

    /**
     * Remembers whether the connection was already alive, so the finally block closes only a
     * session that this test opened. Any failure is returned as a failed TestResult instead of
     * being thrown. A success carries the current remote directory.
     */
    @Override
    public TestResult test() {
        boolean bActive = isAlive();
        try {
            if (!bActive) open();
            TestResult ret = new TestResult(true);
            ret.addParam(TestParam.FTP_DIR, ftp.getDir());
            return ret;
        } catch (FtpException e) {
            return new TestResult(e);
        } catch (SftpException e) {
            return new TestResult(e);
        } catch (ConnectionException e) {
            return new TestResult(e);
        } finally {
            // The check needs both conditions. Without !bActive, a connection that was live before
            // the test would be closed under its owner. Without isAlive(), a failed open would be
            // closed again.
            if (isAlive() && !bActive) {
                try {
                    close();
                } catch (ConnectionException e) {
                }
            }
        }
    }


    /**
     * Each setting is applied only when its property is present, so with no properties set the
     * client keeps the library's proxy defaults.
     */
    private void setProxyInfo(Client client) {
        String type = System.getProperty(PROP_PROXY_TYPE);
        if (type != null) {
            client.setProxyType(type);
        }
        
        String host = System.getProperty(PROP_PROXY_HOST);
        String port = System.getProperty(PROP_PROXY_PORT);
        if (host != null) {
            // If the port property is missing, the port defaults to 8080. A non-numeric value
            // throws NumberFormatException out of the constructor.
            client.setProxyHost(host, port == null ? 8080 : Integer.parseInt(port));
        }

        String user = System.getProperty(PROP_PROXY_USER);
        String password = System.getProperty(PROP_PROXY_PASSWORD);
        // The password property may be absent, in which case null is passed along with the user.
        if (user != null) {
            client.setProxyAuthentication(user, password);
        }
        
    }

}
