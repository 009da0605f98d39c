/*
 * Runs a script of ftp-style commands, one per line, against a remote server through a client
 * supplied by the base class. execute turns the log properties into a log level and optional log
 * file, takes the client, sets binary mode, and at Detail level attaches a listener that echoes
 * raw commands and replies. It then parses the date filter, opens the script from a file or from
 * inline text, sets the local directory and hands the reader to parseScript. parseScript splits
 * each line into a command and arguments and dispatches to the do* handlers. The handlers share
 * the instance fields (ftp, localDir, logLevel, logStream, filterDate), so they work only after
 * execute has set them. lineNo and lastFailure feed the error details that execute attaches when
 * any step throws.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.FTPConnection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.FormattedStringProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.usutils.parsers.QuotedStringTokenizer;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.value.Value;
import com.elrorio.inet.ftp.FtpAdapter;
import com.elrorio.inet.ftp.FtpCommandEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpResponseEvent;
import com.elrorio.inet.sftp.SftpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.oro.text.regex.MalformedPatternException;

/**
 * This component can be used to transfer files to and from a remote FTP server
 * using a script written in a subset of standard ftp commands.
 */
public class FTPScriptComponent extends FTPBaseComponent {

	/**
    * Simple class for ordering different levels of logging.
    */
   private static class LogLevel {
        /**
         * Levels are compared by identity everywhere (for example logLevel == LogLevel.DETAIL),
         * which works because the private constructor limits the type to these three constants.
         */
        public static final LogLevel NONE = new LogLevel("NONE");
        public static final LogLevel INFO = new LogLevel("INFO");
        public static final LogLevel DETAIL = new LogLevel("DETAIL");
        private final String myName;
        private LogLevel(String name) {
            myName = name;
        }
        public String toString() {
            return myName;
        }
    }

   /**
    * Recursively make a directory.
    * 
    * @param dir the directory to create.
    */
   private void mkdir(File dir){
     // Climbs the chain of parents until it reaches one that exists, then creates each level as
     // the recursion unwinds. For example, with only a existing, mkdir(a/b/c) first creates a/b
     // and then a/b/c. Precondition: some ancestor of dir must exist, because getParentFile is
     // dereferenced at every level.
     File parent = dir.getParentFile();
     if(!parent.exists()){
       mkdir(parent);
     }
     dir.mkdir();
   }

    /**
     * Runs one whole script session and returns true only after every line has run and passStream
     * has been called; every failure leaves as a FlowException carrying the script path, a detail
     * text and the line number.
     */
    public boolean execute(ExecuteContext context) throws FlowException {
      FileOutputStream logFileStream = null;
      Reader scriptReader = null;
      try {
          // Maps the LogLevel property to a level by exact, case-sensitive match; any value other
          // than Detail or Info, including None, gives NONE.
          if (logLevelProp.strValue().equals(LOG_LEVEL_DETAIL)) {
              logLevel = LogLevel.DETAIL;
          } else if (logLevelProp.strValue().equals(LOG_LEVEL_INFO)) {
              logLevel = LogLevel.INFO;
          } else {
              logLevel = LogLevel.NONE;
          }
          if (logLevel != LogLevel.NONE) {
              // When logging is requested but no log file name is set, the run goes on after a
              // warning and no log stream is opened here. Every write checks logStream for null,
              // so nothing is logged in that case.
              if (logFilenameProp.isNull() || 
                            logFilenameProp.strValue().length()<=0) {
                    context.warn(getMessage(LOG_LEVEL_SET_WARNING));
               } else {
               	    // The name is formatted against the context and resolved through the log home
               	    // property. Missing parent directories are created first so that opening the
               	    // stream does not fail on them.
               	    String logFilename = logFilenameProp.format(context);
                    File resultlogfile = logFileHomeModeProp.getFile(context, logFilename);
                    File parentdir = resultlogfile.getParentFile();
                    if(!parentdir.exists()){
                      mkdir(parentdir);
                    }
                    // Opened without append, so an existing log file is overwritten. The raw
                    // stream is kept in a local so the outer finally can close it.
                    logFileStream = new FileOutputStream(resultlogfile);
                    logStream = new PrintStream(logFileStream);
               }
          }
          // get the FTP client object
          ftp = getFtpClient(context);
          // Declared outside the inner try so its finally can detach the listener even when setup
          // fails part way.
          FtpListener ftpListener = null;
          try {

              // set the default transfer mode to binary
              ftp.setBinary();

              // setup ftp listener if DETAIL logging is enabled
              if (logLevel == LogLevel.DETAIL && logStream != null) {
                  // Forwards protocol events to logCommand and logResponse, which write lines
                  // prefixed with ">>> " for commands and "<<< " for replies.
                  ftpListener = new FtpAdapter() {
                      public void responseReceived(FtpResponseEvent event) {
                          logResponse(event);
                      }
                      public void commandSent(FtpCommandEvent event) {
                          logCommand(event);
                      }
                  };
                  ftp.addFtpListener(ftpListener);
             }

             // parse properties that may not have been set in the GUI
             if (fileFilterDateProp.strValue().equals(FILE_FILTER_DATE_NONE)) {
                 // user wants no file selection using dates
             } else if (!nonEmpty(filterDateProp.strValue())) {
                 // With Before or Since selected, FilterDate must be non-empty; it is parsed with
                 // the fourteen-digit year-first pattern of filterDateFormat, and any text that
                 // fails to parse is wrapped in a ComponentException.
                 throw new ComponentExceptionByMessageCode(this, FILTER_DATE_MISSING);
             } else {
                 try {
                     // filterDateFormat is one static SimpleDateFormat shared by every instance
                     // and is not thread-safe, so parsing is serialised on it.
                     synchronized (filterDateFormat) {
                         filterDate = filterDateFormat.parse(filterDateProp.strValue());
                     }
                 } catch (ParseException e) {
                     throw new ComponentException(e);
                 }
             }

             // get the script to execute
             if (modeProp.strValue().equals(MODE_FILE)) {  
             	  // In File mode the script path is resolved through the script home property. A
             	  // non-empty encoding selects the charset; an unknown name makes Charset.forName
             	  // throw, and the outer catch wraps that in a ComponentException. With no
             	  // encoding, FileReader reads with the platform default charset.
             	  File scriptFile = scriptFileHomeModeProp.getFile(context, scriptFileProp.strValue());
                  String scriptEncoding = scriptFileEncodingProp.strValue();
                  if (nonEmpty(scriptEncoding)) {
                      Charset scriptCharset = Charset.forName(scriptEncoding);
                      scriptReader = new InputStreamReader(new FileInputStream(scriptFile), scriptCharset);
                  } else {
                      scriptReader = new FileReader(scriptFile);
                  }
             } else {
                 // Any mode other than File takes the text of the Script property as the script.
                 scriptReader = new StringReader(scriptProp.strValue());
             }

             // execute the FTP session
             localDir = homeDirectoryProp.getFile(context, null);
             ftp.setLocalDir(localDir);
             parseScript(scriptReader,context);
             this.passStream();
             return true;


           } finally {
              // remove the ftp listener
              if (ftpListener != null) {
                  // Detached before the client is released, so the released client no longer calls
                  // back into this component's logging.
                  ftp.removeFtpListener(ftpListener);
              }
              // be sure to release the ftp client
              releaseFtpClient(ftp);
           }

        } catch (Exception e) {

           // FlowExceptions pass through unchanged, FTP and SFTP errors go through
           // createGeneralFtpException, and any other exception is wrapped in a
           // ComponentException.
           FlowException fe;
           if (e instanceof FlowException) {
              fe = (FlowException) e;
           } else if (e instanceof FtpException || e instanceof SftpException) {
              fe = createGeneralFtpException(e);
           } else {
              fe = new ComponentException(e);
           }
           // The script path is computed from the script file properties whatever the mode, so an
           // Inline run also reports a path.
           fe.addParam(SCRIPT_FILENAME_EXCEPTION_OBJECT, new Value(scriptFileHomeModeProp.getFilePath(context, scriptFileProp.strValue())));
           // lastFailure is non-null when the last logged outcome was a failure. The detail then
           // reads as that message followed by the exception message in parentheses.
           if (lastFailure != null) {
                fe.addParam(ERROR_DETAIL_EXCEPTION_OBJECT, new Value(lastFailure + " (" + e.getMessage() + ")"));
           } else {
                fe.addParam(ERROR_DETAIL_EXCEPTION_OBJECT, new Value(e.getMessage()));
           }
           // Reports the line number parseScript reached, which is the line that failed when a
           // command throws.
           fe.addParam(ERROR_LINE_EXCEPTION_OBJECT, new Value(lineNo));
           throw fe;

        } finally {
            // Closing the file stream also ends output through logStream. Close errors are
            // swallowed so they cannot replace the exception, or the result, of the run.
            if (logFileStream != null) {
               try {
                  logFileStream.close();
               } catch (IOException e) {
                  //ignore it
               }
            }
            if (scriptReader != null) {
               try {
                  scriptReader.close();
               } catch (IOException e) {
                  //ignore it
               }
            }
        }
    }



    public String getComponentName() {
        return COMPONENT_NAME;
    }

 /**
    * Parse the FTP script.
    * 
    * @param reader the script.
    * @param context the context.
    * 
    * @throws FlowException If the command has gone wrong.
    * @throws FtpException If the command has gone wrong.
    * @throws SftpException If the command has gone wrong.
    */
    public void parseScript(Reader reader, ExecuteContext context) 
    						throws FlowException,FtpException,SftpException {
        // lineNo counts every physical line, blank ones included, so the numbers reported match
        // the script text. The reader is not closed here; execute closes it.
        BufferedReader input = new BufferedReader(reader);
        String line = null;
        List argList = new ArrayList();
        // A one-slot array reused by toArray. A line with exactly one argument gets this same
        // array object each time, so a handler must not keep args after it returns. Longer lists
        // get a new array, and a line with no arguments passes null, which each handler rejects as
        // bad syntax.
        String[] arr = new String[1];
        lineNo = 0;
        try {
            while((line = input.readLine()) != null) {
                lineNo++;
                QuotedStringTokenizer tok = new QuotedStringTokenizer(line);
                // Escape handling is switched off on each new tokenizer before any token is read.
                tok.setAllowEscapes(false);
                // Lines with no tokens are skipped without dispatch, but they still count toward
                // lineNo and still trigger notifyRunning.
                if(tok.hasMoreTokens()) {
                    // The first token is the command and is matched case-sensitively, so "CD" is
                    // reported as an unrecognized command.
                    String cmd = tok.nextToken();
                    argList.clear();
                    while(tok.hasMoreTokens())
                        argList.add(tok.nextToken());                    
                    String args[] = 
                        argList.size() > 0 ? (String[])argList.toArray(arr) : null;
                    try {
                        // Handlers report a missing or incomplete argument list by throwing
                        // IllegalArgumentException, which the catch below turns into
                        // ILLEGAL_CMD_SYNTAX for the whole line.
                        if(cmd.equals("cd")) 
                            doCd(args);
                        else if(cmd.equals("lcd")) 
                            doLcd(args);
                        else if(cmd.equals("delete"))
                            doDelete(args);
                        else if(cmd.equals("mdelete"))
                            doMdelete(args);
                        else if(cmd.equals("ls"))
                            doLs(args);
                        else if(cmd.equals("put"))
                            doPut(args);
                        else if(cmd.equals("mput"))
                            doMput(args);
                        else if(cmd.equals("append"))
                            doAppend(args);
                        else if(cmd.equals("pwd"))
                            doPwd();
                        else if(cmd.equals("ascii"))
                            doAscii();
                        else if(cmd.equals("binary"))
                            doBinary();
                        else if(cmd.equals("get"))
                            doGet(args);
                        else if(cmd.equals("mget"))
                            doMget(args);
                        else if(cmd.equals("mkdir"))
                            doMkdir(args);
                        else if(cmd.equals("rmdir"))
                            doRmdir(args);
                        else if(cmd.equals("rename"))
                            doRename(args);
                        else if(cmd.equals("quote"))
                            doQuote(args);
                        else { 
                            // logFailure records the message in lastFailure before the throw, so
                            // execute can add it to the error detail.
                            String msg=getMessage(UNRECOGNIZED_COMMAND,line);
                            logFailure(msg);
                            throw new ComponentExceptionByMessageCode( 
                                FTPScriptComponent.this,
                                UNRECOGNIZED_COMMAND, line);
 		                }
                        // Reached only when the handler returns normally. It logs the line and
                        // clears lastFailure.
                        logCommandSuccess(line);
                    } catch (IllegalArgumentException e) {
                    	// The original exception is attached so the cause stays available after
                    	// the message-code wrapping.
                    	String msg=getMessage(ILLEGAL_CMD_SYNTAX,line);
                        logFailure(msg);
                        ComponentException ce = new ComponentExceptionByMessageCode( 
                            FTPScriptComponent.this,
                            ILLEGAL_CMD_SYNTAX, line);
                        ce.setOriginalException(e);
                        throw ce;
                    } catch (UnsupportedOperationException e) {
                        // An UnsupportedOperationException from a handler is reported the same way
                        // as an unknown command name, with the cause kept.
                        String msg=getMessage(UNRECOGNIZED_COMMAND,line);
                        logFailure(msg);
                        ComponentException ce = new ComponentExceptionByMessageCode( 
                            FTPScriptComponent.this,
                            UNRECOGNIZED_COMMAND, line);
                        ce.setOriginalException(e);
                        throw ce;
                    }                    
                }
                //notify processing is alive for every process of each line
                context.notifyRunning();
            }
        } catch (FtpException e) {
            // Protocol errors are logged against the current line and rethrown unchanged, so
            // execute can translate them. line is non-null here because these errors arise only
            // while a line is being handled.
            if (line != null) {
                logCommandFailure(line);
            }
            throw e;
        } catch (SftpException e) {
            if (line != null) {
                logCommandFailure(line);
            }
            throw e;
        } catch (IOException e) {
            // Only errors from reading the script reach this point, and they are wrapped as a
            // ComponentException.
            throw new ComponentException(e);
        }
    }

    /**
     * Log a message indicating an FTP script line was processed successfully.
     * 
     * @param message the message.
     */
    private void logSuccess(String message) {
        // Written only at Info level; Detail level records the raw protocol exchange instead.
        // lastFailure is cleared at every level, so the error detail only ever describes the most
        // recent line.
        if (logLevel == LogLevel.INFO && logStream != null) {
            logStream.println(message);
        }
        lastFailure = null;
    }
    
    private void logCommandSuccess(String cmd) {
        logSuccess(getMessage(COMMAND_SUCCEEDED,cmd));

    }
    /**
     * Log a message indicating an FTP script line failed.
     * 
     * @param message the message.
     */
    private void logFailure(String message) {
        // Stores the message at every level, so execute can report it even when no log file is
        // open.
        if (logLevel == LogLevel.INFO && logStream != null) {
            logStream.println(message);
        }
        lastFailure = message;
    }
    
    private void logCommandFailure(String cmd) {
     logFailure(getMessage(COMMAND_FAILED, cmd));
    }

    private void logCommand(FtpCommandEvent event) {
        // Runs only through the listener, which execute attaches only at Detail level with an open
        // stream; the check repeats both conditions.
        if (logLevel == LogLevel.DETAIL && logStream != null) {
            logStream.print(">>> " + event.getCommand());
        }
    }

    private void logResponse(FtpResponseEvent event) {
        if (logLevel == LogLevel.DETAIL && logStream != null) {
            logStream.println("<<< " + event.getResponse());
        }
    }


    /**
     * Null and "" count as empty; a value of only spaces counts as non-empty.
     */
    private boolean nonEmpty(String value) {
        return value != null && value.length() > 0;
    }

    
    private void doRename(String[] args) throws FtpException,SftpException {
        // Needs at least two arguments, old name then new; any further arguments are ignored.
        if (args != null && args.length > 1) {
            String file = FileUtil.normalizeSeparator(args[0]);
            String newFile = FileUtil.normalizeSeparator(args[1]); 
            ftp.renameFile(file, newFile);
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void doRmdir(String[] args) throws FtpException,SftpException {
        // Only the first argument is used; any further arguments are ignored. The same holds for
        // mkdir, delete and cd.
        if (args != null) {
            ftp.deleteDir(FileUtil.normalizeSeparator(args[0]));
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void doMkdir(String[] args) throws FtpException, SftpException {
        if (args != null) {
            ftp.makeDir(FileUtil.normalizeSeparator(args[0]));
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void doQuote(String[] args) throws FtpException, SftpException {
        if (args != null) {
            // Rejoins all tokens with exactly one space and sends the result as a raw command. For
            // example, "quote SITE HELP" sends "SITE HELP".
            StringBuilder cmd = new StringBuilder();
            for(int i = 0; i < args.length; i++) {
                if (i > 0) {
                    cmd.append(' ');
                }
                cmd.append(args[i]);
            }
            ftp.issueCommandCheck(cmd.toString());
        } else {
            throw new IllegalArgumentException();
        }
    }

    private List getMatchingRemoteFiles(String wildcard) 
                            throws FtpException,SftpException,FlowException {
        // The pattern is compiled before any listing, so a malformed wildcard is reported as
        // MALFORMED_PATTERN without contacting the server.
        PatternFilenameFilter filter = new PatternFilenameFilter();
        try {
            filter.addIncludes(wildcard);
        } catch (MalformedPatternException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, MALFORMED_PATTERN, wildcard);
            ce.setOriginalException(e);
            throw ce;
        }
        List files=FtpUtility.getFileList(ftp,wildcard,true,false);
        List /* of String */ results = new ArrayList();
        String filterStr = fileFilterDateProp.strValue();
        // The current remote directory is wrapped in a File only to supply the directory argument
        // that the filter's accept signature takes.
        File dir = new File(ftp.getDir());
        Iterator iter = files.iterator();
        while(iter.hasNext()){
        	FtpFile thisFile = (FtpFile)iter.next();
            // Directories are never returned, and names must match the wildcard.
            if (!thisFile.isDirectory()) {
            	if(filter.accept(dir,thisFile.getFilename())){
               		if (filterStr.equals(FILE_FILTER_DATE_NONE)) {
                  		results.add(thisFile.getFilename());
               		} else {
               			// filterDate is read only when the mode is not None, and in that case
               			// execute has already parsed it, so these comparisons depend on execute
               			// running first.
               			Date thisFileDate = ftp.getFileTimestamp(thisFile.getFilename());
               			if(thisFileDate!=null){
	                        long timestamp = ftp.getFileTimestamp(thisFile.getFilename()).getTime();
	                        long compare = filterDate.getTime();
	                        if (filterStr.equals(FILE_FILTER_DATE_BEFORE)) {
	                           if (timestamp < compare) {
	                              results.add(thisFile.getFilename());
	                           }
	                        } else if (filterStr.equals(FILE_FILTER_DATE_SINCE)) {
	                           // Both comparisons are strict. With a filter instant of 1000 ms, a
	                           // file stamped exactly 1000 is kept by neither Before nor Since.
	                           if (timestamp > compare) {
	                              results.add(thisFile.getFilename());
	                           }
	                        }
               			
               			}else{
	               			// A file whose remote timestamp cannot be read is left out of the
	               			// results and noted in the log at any level that has a stream open.
	               			if (logStream != null) {
	                           logStream.println(getMessage(COULD_NOT_GET_TIMESTAMP,thisFile.getFilename()));
	                        }
               			}
                     }
               	}
        	}
        }
        return results;
    }

    private boolean containsPath(String path) {
        // Checks only for '/', so callers normalise separators before calling it.
        return path.indexOf('/') != -1;
    }

    private void doMget(String[] args) 
    					throws FtpException,SftpException,FlowException {
        if (args != null) {
            if (containsPath(FileUtil.normalizeSeparator(args[0]))) {
                throw new ComponentExceptionByMessageCode(this, PATH_NOT_ALLOWED, "mget");
            } else {
                List files = getMatchingRemoteFiles(args[0]);
                Iterator iter = files.iterator();
                while (iter.hasNext()) {
                    String filename = (String)iter.next();
                    // Files are fetched in listing order and the loop stops at the first failure;
                    // files fetched before it stay on disk.
                    ftp.download(filename);
                }
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void doGet(String[] args) 
    						throws FtpException,SftpException  {
        if (args == null) {
            throw new IllegalArgumentException();
        }

        // With one argument the remote name is also the local name; with two, the order is remote
        // then local. Only the remote path is normalised.
        String remoteFile = args[0];
        String localFile = args[0];
        try {
            if (args.length > 1) {
                localFile = args[1];
                ftp.download(localFile, 
                    FileUtil.normalizeSeparator(remoteFile));
            } else {
                ftp.download(FileUtil.normalizeSeparator(remoteFile));
            }
        } catch (FtpException e) {

            // remove the zero length local file that get has created.
            deleteLocalFile(localFile);
            throw e;
        } catch (SftpException e) {

            // remove the zero length local file that get has created.
            deleteLocalFile(localFile);
            throw e;
        }
    }


    /**
     * Delete the local file named by localFile if it is an empty regular file.
     * Otherwise do nothing.
     * 
     * @param localFile the local file.
     */
    private void deleteLocalFile(String localFile) {
        // Resolved against the client's local directory. Only a zero-length regular file is
        // removed, so a file that already held data is never deleted.
        File f = new File(ftp.getLocalDir(), localFile);
        if (f.exists() && f.isFile() && f.length() == 0) {
            f.delete();
        }
    }

    private void doBinary() 
    						throws FtpException, SftpException {
        ftp.setBinary();
    }

    private void doAscii() 
    							throws FtpException,SftpException {
        ftp.setAscii();
    }

    private void doPwd() 
    							throws FtpException,SftpException {
        ftp.getDir();
    }

    private void doUpload(String[] args, boolean append) 
    			throws FtpException,SftpException  {
   	if(args==null){
    	throw new IllegalArgumentException();
   	}
        // The two-argument form takes local then remote, the reverse of get, and passes the append
        // flag through. The one-argument form sends the file under its own name.
        if (args.length > 1) {
            String localFile = args[0];
            String remoteFile = args[1];
            ftp.upload(localFile, 
                    FileUtil.normalizeSeparator(remoteFile), append);
        } else {
            ftp.upload(FileUtil.normalizeSeparator(args[0]));
        }
    }

    private void doAppend(String[] args) 
    				throws FtpException,SftpException  {
        // Shares all argument handling with put and differs only in append being true.
        doUpload(args, true);
    }

    private List getMatchingLocalFiles(String wildcard) throws FlowException {
        final PatternFilenameFilter filter = new PatternFilenameFilter();
        try {
            filter.addIncludes(wildcard);
        } catch (MalformedPatternException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, MALFORMED_PATTERN, wildcard);
            ce.setOriginalException(e);
            throw ce;
        }
        // Lists the client's current local directory and keeps only names that match the wildcard.
        File[] files = ftp.getLocalDir().listFiles(
                        new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return filter.accept(dir, name);
                            }
                      });
        List /* of String */ results = new ArrayList();
        String filterStr = fileFilterDateProp.strValue();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                if (filterStr.equals(FILE_FILTER_DATE_NONE)) {
                   results.add(files[i].getName());
                } else {
                   // Uses the local last-modified time with the same strict Before/Since
                   // comparisons as the remote matcher.
                   long timestamp = files[i].lastModified();
                   long compare = filterDate.getTime();
                   if (filterStr.equals(FILE_FILTER_DATE_BEFORE)) {
                      if (timestamp < compare) {
                         results.add(files[i].getName());
                      }
                   } else if (filterStr.equals(FILE_FILTER_DATE_SINCE)) {
                      if (timestamp > compare) {
                         results.add(files[i].getName());
                      }
                   }
                }
            }
        }
        return results;
    }

    private void doMput(String[] args) 
    		throws FtpException,SftpException,FlowException {
        if (args != null) {
            // Applies the same no-path rule as mget, so only files directly in the current local
            // directory can be sent, and each one under its own name.
            if (containsPath(FileUtil.normalizeSeparator(args[0]))) {
                throw new ComponentExceptionByMessageCode(this, PATH_NOT_ALLOWED, "mput");
            } else {
                List files = getMatchingLocalFiles(args[0]);
                Iterator iter = files.iterator();
                while (iter.hasNext()) {
                    String filename = (String)iter.next();
                    ftp.upload(filename);
                }
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void doPut(String[] args) 
    		throws FtpException,SftpException  {
        doUpload(args, false);
    }

    private void doLs(String[] args) 
    						throws FtpException,SftpException {
       if (args != null) {
           // With an argument, that remote path is listed; without one, the current remote
           // directory is.
           ftp.getDirListingAsString(
                    FileUtil.normalizeSeparator(args[0]));
       } else {
           ftp.getDirListingAsString();
       }
    }

    private void doMdelete(String[] args) 
    		throws FtpException,SftpException,FlowException {
        if (args!=null) {
            // Matching uses getMatchingRemoteFiles, so the date filter also limits deletion. With
            // Before set, only files older than the filter instant are removed.
            if (containsPath(FileUtil.normalizeSeparator(args[0]))) {
                throw new ComponentExceptionByMessageCode(this, PATH_NOT_ALLOWED, "mdelete");
            } else {
                List files = getMatchingRemoteFiles(args[0]);
                Iterator iter = files.iterator();
                while (iter.hasNext()) {
                    String filename = (String)iter.next();
                    ftp.deleteFile(filename);
                }
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void doDelete(String[] args) 
    				throws FtpException,SftpException {
        if (args != null) {
            ftp.deleteFile(FileUtil.normalizeSeparator(args[0]));
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void doLcd(String[] args) throws FtpException{
        File newDir;
        if (args != null) {
            // An absolute path replaces the directory. A relative one is resolved against the
            // previous lcd target, so from home H, "lcd a" then "lcd b" gives H/a/b.
            File subdir = new File(args[0]);
            if (subdir.isAbsolute()) {
                newDir = subdir;
            } else {
                newDir = new File(this.localDir, args[0]);
            }
            // The client is updated first, so if setLocalDir throws, localDir still matches the
            // client's old directory.
            ftp.setLocalDir(newDir);
            localDir = newDir;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void doCd(String[] args) 
    		throws FtpException,SftpException {
        if (args != null) {
            // Changes the remote directory that later wildcard commands list against through
            // ftp.getDir.
            ftp.setDir(
                FileUtil.normalizeSeparator(args[0]));
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Message of the last failure.
     */
    private String lastFailure;

    /**
     * Used for marking the last line parsed for use in reporting errors.
     */
    private int lineNo;

    /**
     * Used for specifying what type of logging to do.
     */
    private LogLevel logLevel;

    /**
     * The stream to log messages to.
     */
    private PrintStream logStream;

    /**
     * The date to filter files on.
     */
    private Date filterDate;

    /**
     * The ftp client object.
     */
    private FTPConnection.Client ftp;

    /**
     * The local working directory.
     */
    private File localDir;

    /**
     * Date format for filter date matching.
     */
    private static final SimpleDateFormat filterDateFormat =
        new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Keys of the parameters that execute attaches to every FlowException it throws.
     */
    private static final String SCRIPT_FILENAME_EXCEPTION_OBJECT = "ScriptFilename";
    private static final String ERROR_DETAIL_EXCEPTION_OBJECT = "ErrorDetail";
    private static final String ERROR_LINE_EXCEPTION_OBJECT = "ErrorLine";

    /**
     * Message codes for the errors thrown by this component, resolved through
     * ComponentExceptionByMessageCode or getMessage.
     */
    private static final String FILTER_DATE_MISSING = "1";
    private static final String UNRECOGNIZED_COMMAND = "2";
    private static final String ILLEGAL_CMD_SYNTAX = "3";
    private static final String PATH_NOT_ALLOWED = "4";
    private static final String MALFORMED_PATTERN = "5";

    /**
     * Message codes for the warning and the log lines, written through context.warn, logFailure,
     * logSuccess or logStream.
     */
    private static final String LOG_LEVEL_SET_WARNING = "100";
	private static final String COMMAND_FAILED = "101";
	private static final String COULD_NOT_GET_TIMESTAMP = "102";
	private static final String COMMAND_SUCCEEDED = "103";

       /**
        * Created and registered in the constructor and read during execute.
        */
       private StringProperty scriptFileProp;
    private PathResolverProperty scriptFileHomeModeProp;
    private StringProperty scriptFileEncodingProp;
    private PathResolverProperty homeDirectoryProp;
    private EnumProperty fileFilterDateProp;
    private StringProperty filterDateProp;
    private EnumProperty logLevelProp;
    private FormattedStringProperty logFilenameProp;
    private PathResolverProperty logFileHomeModeProp;
    private EnumProperty modeProp;
    private StringProperty scriptProp;

    private static final String SCRIPT_FILE_PROPERTY = "Scriptfile";
    private static final String SCRIPT_FILE_HOME_MODE_PROPERTY = "ScriptfileHomeDirectory";
    private static final String SCRIPT_FILE_ENCODING_PROPERTY = "ScriptfileEncoding";
    private static final String HOME_DIRECTORY_PROPERTY = "HomeDirectory";
    private static final String FILE_FILTER_DATE_PROPERTY = "FileFilterDate";
    /**
     * Compared case-sensitively with fileFilterDateProp.strValue in execute and in both file
     * matchers.
     */
    private static final String FILE_FILTER_DATE_NONE = "None";
    private static final String FILE_FILTER_DATE_BEFORE = "Before";
    private static final String FILE_FILTER_DATE_SINCE = "Since";
    private static final String FILTER_DATE_PROPERTY = "FilterDate";
    private static final String LOG_FILENAME_PROPERTY = "LogFilename";
    private static final String LOG_FILENAME_HOME_MODE_PROPERTY = "LogFileHomeDirectory";
    
    private static final String LOG_LEVEL_PROPERTY = "LogLevel";
    /**
     * Compared case-sensitively in execute to choose the log level.
     */
    private static final String LOG_LEVEL_NONE = "None";
    private static final String LOG_LEVEL_INFO = "Info";
    private static final String LOG_LEVEL_DETAIL = "Detail";
    private static final String MODE_PROPERTY = "Mode";
    private static final String SCRIPT_PROPERTY = "Script";
    /**
     * Only MODE_FILE is tested in execute; every other mode value falls through to the inline
     * script.
     */
    private static final String MODE_FILE = "File";
    private static final String MODE_INLINE = "Inline"; 

    private static final String COMPONENT_NAME = "FTPScript";

    public FTPScriptComponent() {
        super();
        this.getInputConnector().setAcceptType(511);
        this.getOutputConnector().setAcceptType(511);

        // Each property is built with its default where one is given: "Relative" for the script
        // home, "ProjectOwner" for the home and log directories, and File for the mode.
        scriptFileProp = new StringProperty(SCRIPT_FILE_PROPERTY, false, true);
        scriptFileHomeModeProp = new PathResolverProperty(SCRIPT_FILE_HOME_MODE_PROPERTY,
                "Relative");
        scriptFileEncodingProp = new StringProperty(SCRIPT_FILE_ENCODING_PROPERTY, false, true);
        homeDirectoryProp = new PathResolverProperty(HOME_DIRECTORY_PROPERTY,
                "ProjectOwner");
        fileFilterDateProp = new EnumProperty(FILE_FILTER_DATE_PROPERTY, true, true);
        fileFilterDateProp.addEnumeration(FILE_FILTER_DATE_NONE);
        fileFilterDateProp.addEnumeration(FILE_FILTER_DATE_BEFORE);
        fileFilterDateProp.addEnumeration(FILE_FILTER_DATE_SINCE);
        filterDateProp = new StringProperty(FILTER_DATE_PROPERTY, false, true);
        logLevelProp = new EnumProperty(LOG_LEVEL_PROPERTY, true, true);
        logLevelProp.addEnumeration(LOG_LEVEL_NONE);
        logLevelProp.addEnumeration(LOG_LEVEL_INFO);
        logLevelProp.addEnumeration(LOG_LEVEL_DETAIL);
        modeProp = new EnumProperty(MODE_PROPERTY, true, false, MODE_FILE);
        modeProp.addEnumeration(MODE_FILE);
        modeProp.addEnumeration(MODE_INLINE);
        scriptProp = new StringProperty(SCRIPT_PROPERTY,false, true);
        logFilenameProp = new FormattedStringProperty(LOG_FILENAME_PROPERTY,false, true);
        logFileHomeModeProp = new PathResolverProperty(LOG_FILENAME_HOME_MODE_PROPERTY,
                "ProjectOwner");


        // Each of the eleven properties built above is registered here.
        this.registProperty(scriptFileProp);
        this.registProperty(scriptFileHomeModeProp);
        this.registProperty(scriptFileEncodingProp);
        this.registProperty(homeDirectoryProp);
        this.registProperty(fileFilterDateProp);
        this.registProperty(filterDateProp);
        this.registProperty(logLevelProp);
        this.registProperty(logFilenameProp);
        this.registProperty(logFileHomeModeProp);
        this.registProperty(modeProp);
        this.registProperty(scriptProp);
    }
}
