/*
 * Runs a script of FTP-style commands against a client from the base component. The script comes
 * either from a file or from an inline property. execute sets up logging, the optional date
 * filter, the script reader and the local home directory. It then hands the reader to parseScript,
 * which splits each line into tokens and dispatches it to one do* helper per command. The per-run
 * state (client, log level and stream, filter date, last failure text, line number, local
 * directory) lives in instance fields that execute must set before parsing. Any exception is
 * turned into a FlowException that carries the script file name, error detail and line number.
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
import com.pelvonia.asteria.util.inet.ftp.FtpAdapter;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.ftp.FtpFile;
import com.pelvonia.asteria.util.inet.ftp.FtpListener;
import com.pelvonia.asteria.util.inet.sftp.SftpException;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Component that sends a script of FTP commands to an FTP server at run-time.
 * 
 * This component is specifically intended to support the use of simple
 * FTP scripts for file transfer. That is the component requires that the
 * script commands be carefully constructed to avoid command interpreter or
 * file transfer errors. If errors are encountered, the entire component
 * fails. The actual commands supported are based on those available
 * from a typical FTP client's command interpreter.
 */
public class FTPScriptComponent extends FTPBaseComponent
{
	/**
	 * Script file name, read only in File mode for running, but also used to build the script file
	 * path reported on failure.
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

	/**
	 * Constructs a component instance.
	 */
	public FTPScriptComponent()
	{
		// Input and output connectors are given the same accept type.
		getInputConnector().setAcceptType(1023);
		getOutputConnector().setAcceptType(1023);

		scriptFileProp = new StringProperty(SCRIPT_FILE_PROPERTY, false, true);
		scriptFileHomeModeProp = new PathResolverProperty(SCRIPT_FILE_HOME_MODE_PROPERTY, "Relative");
		scriptFileEncodingProp = new StringProperty(SCRIPT_FILE_ENCODING_PROPERTY, false, true);
		homeDirectoryProp = new PathResolverProperty(HOME_DIRECTORY_PROPERTY, "ProjectOwner");

		// Selects whether multi-file commands keep every file, only files older than FilterDate,
		// or only files newer than it.
		fileFilterDateProp = new EnumProperty(FILE_FILTER_DATE_PROPERTY, true, true);
		fileFilterDateProp.addEnumeration(FILE_FILTER_DATE_NONE);
		fileFilterDateProp.addEnumeration(FILE_FILTER_DATE_BEFORE);
		fileFilterDateProp.addEnumeration(FILE_FILTER_DATE_SINCE);

		// Must be non-empty whenever the date filter is not None, and must match the
		// fourteen-digit year-to-second pattern of _filterDateFormat.
		filterDateProp = new StringProperty(FILTER_DATE_PROPERTY, false, true);

		logLevelProp = new EnumProperty(LOG_LEVEL_PROPERTY, true, true);
		logLevelProp.addEnumeration(LOG_LEVEL_NONE);
		logLevelProp.addEnumeration(LOG_LEVEL_INFO);
		logLevelProp.addEnumeration(LOG_LEVEL_DETAIL);

		// Mode defaults to File, so a script file is read unless Inline is chosen.
		modeProp = new EnumProperty(MODE_PROPERTY, true, false, MODE_FILE);
		modeProp.addEnumeration(MODE_FILE);
		modeProp.addEnumeration(MODE_INLINE);

		scriptProp = new StringProperty(SCRIPT_PROPERTY, false, true);

		logFilenameProp = new FormattedStringProperty(LOG_FILENAME_PROPERTY, false, true);
		logFileHomeModeProp = new PathResolverProperty(LOG_FILENAME_HOME_MODE_PROPERTY, "ProjectOwner");

		registerProperty(scriptFileProp);
		registerProperty(scriptFileHomeModeProp);
		registerProperty(scriptFileEncodingProp);
		registerProperty(homeDirectoryProp);
		registerProperty(fileFilterDateProp);
		registerProperty(filterDateProp);
		registerProperty(logLevelProp);
		registerProperty(logFilenameProp);
		registerProperty(logFileHomeModeProp);
		registerProperty(modeProp);
		registerProperty(scriptProp);
	}

	// for identifying log levels, which control the extent to which logging will
	// be performed
	private static class LogLevel
	{
		/**
		 * The constructor is private, so these three are the only instances and can be compared
		 * with == throughout the class.
		 */
		public static final LogLevel NONE = new LogLevel("NONE");
		public static final LogLevel INFO = new LogLevel("INFO");
		public static final LogLevel DETAIL = new LogLevel("DETAIL");

		private final String myName;
		private LogLevel(String name)
		{
			myName = name;
		}

		public String toString()
		{
			return myName;
		}
	}

	// Special makedir function that will recursively make directories as
	// needed.
	private void mkdir(File dir)
	{
		// Walks up to the nearest existing ancestor, then creates each missing level on the way
		// back down; the results of mkdir are not checked.
		File parent = dir.getParentFile();
		if (!parent.exists())
			mkdir(parent);
		dir.mkdir();
	}

	public boolean execute(ExecuteContext context) throws FlowException
	{
		FileOutputStream logFileStream = null;
		Reader scriptReader = null; // could be either a FileReader or StringReader

		try
		{
			// Any log level value other than Detail or Info leads to NONE.
			if (logLevelProp.strValue().equals(LOG_LEVEL_DETAIL))
			{
				logLevel = LogLevel.DETAIL;
			}
			else if (logLevelProp.strValue().equals(LOG_LEVEL_INFO))
			{
				logLevel = LogLevel.INFO;
			}
			else
			{
				logLevel = LogLevel.NONE;
			}

			if (logLevel != LogLevel.NONE)
			{
				// A log file is opened only when a name is given; otherwise the run continues with
				// a warning and no log file of its own.
				if (!logFilenameProp.isNull() && (logFilenameProp.strValue().length() > 0))
				{
					// The name is formatted against the execution context first, then resolved by
					// the log home mode, and missing parent directories are created.
					String logFilename = logFilenameProp.format(context);
					File resultlogfile = logFileHomeModeProp.getFile(context, logFilename);
					File parentdir = resultlogfile.getParentFile();
					if (!parentdir.exists())
					{
						mkdir(parentdir);
					}
					logFileStream = new FileOutputStream(resultlogfile);
					logStream = new PrintStream(logFileStream);
				}
				else
				{
					context.warn(getMessage(LOG_LEVEL_SET_WARNING));
				}
			}

			ftp = getFtpClient(context);

			FtpListener ftpListener = null;
			try
			{
				// Transfers start in binary mode; a script can switch with ascii or binary.
				ftp.setBinary();

				// Only at Detail with an open log stream does the listener echo every command sent
				// and every response received.
				if ((logLevel == LogLevel.DETAIL) && (logStream != null))
				{
					ftpListener = new FtpAdapter()
					{
						public void responseReceived(String response)
						{
							FTPScriptComponent.this.logResponse(response);
						}
						public void commandSent(String command)
						{
							FTPScriptComponent.this.logCommand(command);
						}
					};
					ftp.addFtpListener(ftpListener);
				}

				if (!fileFilterDateProp.strValue().equals(FILE_FILTER_DATE_NONE))
				{
					if (!nonEmpty(filterDateProp.strValue()))
					{
						throw new ComponentExceptionByMessageCode(this, FILTER_DATE_MISSING);
					}

					try
					{
						// The formatter is a static instance shared by all component instances,
						// and SimpleDateFormat is not thread-safe, so parsing is serialized on it.
						synchronized (_filterDateFormat)
						{
							filterDate = _filterDateFormat.parse(filterDateProp.strValue());
						}
					}
					catch (ParseException e)
					{
						ComponentException ex = new ComponentException(e);
						throw ex;
					}
				}

				if (modeProp.strValue().equals(MODE_FILE))
				{
					File scriptFile = scriptFileHomeModeProp.getFile(context, scriptFileProp.strValue());
					// A non-empty encoding property picks the charset; otherwise FileReader uses
					// the platform default.
					if (!scriptFileEncodingProp.isNull() && nonEmpty(scriptFileEncodingProp.strValue()))
						scriptReader = new InputStreamReader(new FileInputStream(scriptFile), scriptFileEncodingProp.strValue());
					else
						scriptReader = new FileReader(scriptFile);
				}
				else // MODE_INLINE
				{
					scriptReader = new StringReader(scriptProp.strValue());
				}

				// A null name resolves to the home directory itself; it is kept in localDir so
				// relative lcd arguments resolve against it.
				localDir = homeDirectoryProp.getFile(context, null);
				ftp.setLocalDir(localDir);

				parseScript(scriptReader, context);

				// Reached only after every script line has run without an exception.
				passStream();

				return true;
			}
			finally
			{
				// The listener is removed and the client released whether or not the script
				// succeeded.
				if (ftpListener != null)
					ftp.removeFtpListener(ftpListener);
				releaseFtpClient(ftp);
			}
		}
		catch (Exception e)
		{
			// FlowExceptions pass through as they are, FTP and SFTP errors become a general FTP
			// exception, and anything else is wrapped in a ComponentException.
			FlowException e1;

			if (e instanceof FlowException)
			{
				e1 = (FlowException)e;
			}
			else if ((e instanceof FtpException) || (e instanceof SftpException))
			{
				e1 = createGeneralFtpException(e);
			}
			else
			{
				ComponentException ex = new ComponentException(e);
				e1 = ex;
			}
			// The path is built from the script-file property in either mode.
			e1.addParam(SCRIPT_FILENAME_EXCEPTION_OBJECT,
				new Value(scriptFileHomeModeProp.getFilePath(context, scriptFileProp.strValue())));

			// lastFailure still holds the last logged failure message unless a later success
			// cleared it; it is joined with the cause, giving "message (cause message)".
			if (lastFailure != null)
			{
				e1.addParam(ERROR_DETAIL_EXCEPTION_OBJECT,
					new Value(lastFailure + " (" + e.getMessage() + ")"));
			}
			else
			{
				e1.addParam(ERROR_DETAIL_EXCEPTION_OBJECT,
					new Value(e.getMessage()));
			}
			// lineNo is the last line counter reached by parseScript.
			e1.addParam(ERROR_LINE_EXCEPTION_OBJECT, new Value(lineNo));
			throw e1;
		}
		finally
		{
			// Both resources are closed here on success and failure alike; errors while closing
			// are ignored.
			if (logFileStream != null)
			{
				try { logFileStream.close(); } catch (IOException e) {}
			}
			if (scriptReader != null)
			{
				try { scriptReader.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Returns the name of this component, "FTPScript".
	 */
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	/**
	 * Interprets and executes an FTP script from the specified reader. This
	 * method is used internally.
	 * @see FTPBaseComponent
	 */
	public void parseScript(java.io.Reader reader, ExecuteContext context)
		throws FlowException, FtpException, SftpException
	{
		BufferedReader input = new BufferedReader(reader);
		String line = null;
		List<String> argList = new ArrayList<String>();
		// With exactly one argument, toArray fills and returns this same array, so args is reused
		// from line to line and must not be kept by a command.
		String[] arr = new String[1];

		// Counts every physical line, blank ones included, so the reported error line matches the
		// script.
		lineNo = 0;

		try
		{
			while ((line = input.readLine()) != null)
			{
				lineNo++;
				// Use a tokenizer that allows double-quoted strings
				QuotedStringTokenizer tok = new QuotedStringTokenizer(line);
				// Escape sequences are not interpreted, so characters inside tokens are kept as
				// written.
				tok.setAllowEscapes(false);
				// Blank lines dispatch nothing but are still counted and still notify the context.
				if (tok.hasMoreTokens())
				{
					String cmd = tok.nextToken();
					argList.clear();
					while (tok.hasMoreTokens())
					{
						argList.add(tok.nextToken());
					}
					// No arguments gives null; each helper that needs arguments rejects null with
					// IllegalArgumentException.
					String[] args = (argList.size() > 0) ? argList.toArray(arr) : null;
					try
					{
						// Commands are matched exactly and case-sensitively against the first
						// token.
						if (cmd.equals("cd"))
						{
							doCd(args);
						}
						else if (cmd.equals("lcd"))
						{
							doLcd(args);
						}
						else if (cmd.equals("delete"))
						{
							doDelete(args);
						}
						else if (cmd.equals("mdelete"))
						{
							doMdelete(args);
						}
						else if (cmd.equals("ls"))
						{
							doLs(args);
						}
						else if (cmd.equals("put"))
						{
							doPut(args);
						}
						else if (cmd.equals("mput"))
						{
							doMput(args);
						}
						else if (cmd.equals("append"))
						{
							doAppend(args);
						}
						else if (cmd.equals("pwd"))
						{
							doPwd();
						}
						else if (cmd.equals("ascii"))
						{
							doAscii();
						}
						else if (cmd.equals("binary"))
						{
							doBinary();
						}
						else if (cmd.equals("get"))
						{
							doGet(args);
						}
						else if (cmd.equals("mget"))
						{
							doMget(args);
						}
						else if (cmd.equals("mkdir"))
						{
							doMkdir(args);
						}
						else if (cmd.equals("rmdir"))
						{
							doRmdir(args);
						}
						else if (cmd.equals("rename"))
						{
							doRename(args);
						}
						else if (cmd.equals("quote"))
						{
							doQuote(args);
						}
						else
						{
							// The failure text is recorded before throwing so it can be added to
							// the exception detail in execute.
							String msg = getMessage(UNRECOGNIZED_COMMAND, line);
							logFailure(msg);
							throw new ComponentExceptionByMessageCode(this, UNRECOGNIZED_COMMAND, line);
						}
						// Reached only when the helper returned normally; it clears lastFailure.
						logCommandSuccess(line);
					}
					catch (IllegalArgumentException e)
					{
						String msg = getMessage(ILLEGAL_CMD_SYNTAX, line);
						logFailure(msg);
						ComponentException ce = new ComponentExceptionByMessageCode(this, ILLEGAL_CMD_SYNTAX, line);
						ce.setOriginalException(e);
						throw ce;
					}
					catch (UnsupportedOperationException e)
					{
						String msg = getMessage(UNRECOGNIZED_COMMAND, line);
						logFailure(msg);
						ComponentException ce = new ComponentExceptionByMessageCode(this, UNRECOGNIZED_COMMAND, line);
						ce.setOriginalException(e);
						throw ce;
					}
				}
				// Lets the engine know the component is still working after each line.
				context.notifyRunning();
			}
		}
		catch (FtpException e)
		{
			// Marks the current line as failed in the log before the FTP error goes up to execute.
			if (line != null)
			{
				logCommandFailure(line);
			}
			throw e;
		}
		catch (SftpException e)
		{
			if (line != null)
			{
				logCommandFailure(line);
			}
			throw e;
		}
		catch (java.io.IOException e)
		{
			// Read errors on the script are wrapped as a component exception.
			ComponentException ex = new ComponentException(e);
			throw ex;
		}
	}

	/**
	 * Per-run state shared by execute, parseScript and the command helpers; it is overwritten on
	 * each run.
	 */
	private FTPConnection.Client ftp;
	private LogLevel logLevel;
	private PrintStream logStream;
	private Date filterDate;
	/**
	 * Text of the last logged failure, or null after a success; execute adds it to the error
	 * detail.
	 */
	private String lastFailure;
	private int lineNo;
	private File localDir;

	/**
	 * Writes only at Info level, because at Detail the listener already logs the raw traffic; it
	 * always clears lastFailure.
	 */
	private void logSuccess(String str)
	{
		// handling the different log levels
		if ((logLevel == LogLevel.INFO) && (logStream != null))
		{
			logStream.println(str);
		}
		lastFailure = null;
	}

	private void logCommandSuccess(String cmd)
	{
		logSuccess(getMessage(COMMAND_SUCCEEDED, cmd));
	}

	/**
	 * The message is recorded in lastFailure whatever the log level.
	 */
	private void logFailure(String str)
	{
		// handling the different log levels
		if ((logLevel == LogLevel.INFO) && (logStream != null))
		{
			logStream.println(str);
		}
		lastFailure = str;
	}

	private void logCommandFailure(String cmd)
	{
		logFailure(getMessage(COMMAND_FAILED, cmd));
	}

	private void logCommand(String command)
	{
		if ((logLevel == LogLevel.DETAIL) && (logStream != null))
		{
			// Uses print rather than println, unlike responses.
			logStream.print(">>> " + command);
		}
	}

	private void logResponse(String response)
	{
		if ((logLevel == LogLevel.DETAIL) && (logStream != null))
		{
			logStream.println("<<< " + response);
		}
	}

	private boolean nonEmpty(String s)
	{
		return ((s != null) && (s.length() > 0));
	}

	private void doRename(String[] args) throws FtpException, SftpException
	{
		// Needs at least two arguments, the old and the new name; extra tokens are ignored.
		if (args != null && args.length > 1)
		{
			String file = FileUtil.normalizeSeparator(args[0]);
			String newFile = FileUtil.normalizeSeparator(args[1]);
			ftp.renameFile(file, newFile);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	private void doRmdir(String[] args) throws FtpException, SftpException
	{
		// Only the first argument is used; any more are ignored.
		if (args != null)
		{
			ftp.deleteDir(FileUtil.normalizeSeparator(args[0]));
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	private void doMkdir(String[] args) throws FtpException, SftpException
	{
		if (args != null)
		{
			ftp.makeDir(FileUtil.normalizeSeparator(args[0]));
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	private void doQuote(String[] args) throws FtpException, SftpException
	{
		if (args != null)
		{
			// Tokens are joined with single spaces, so the original spacing is not kept; for
			// example, tokens SITE, CHMOD, 644 and f become "SITE CHMOD 644 f".
			StringBuilder cmd = new StringBuilder();
			for (int i = 0; i < args.length; i++)
			{
				if (i > 0) cmd.append(' ');
				cmd.append(args[i]);
			}
			ftp.issueCommandCheck(cmd.toString());
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Lists the remote entries for the wildcard, then filters again locally with a pattern filter
	 * and drops directories. With a date filter, Before keeps files strictly older and Since keeps
	 * files strictly newer than filterDate, so a file stamped exactly at the filter date is kept
	 * by neither.
	 */
	private java.util.List<String> getMatchingRemoteFiles(String wildcard)
		throws FtpException, SftpException, FlowException
	{
		PatternFilenameFilter filter = new PatternFilenameFilter();
		filter.addIncludes(wildcard);

		List<FtpFile> files = FtpUtility.getFileList(ftp, wildcard, true, false);
		ArrayList<String> results = new ArrayList<String>();

		String filterStr = fileFilterDateProp.strValue();

		// The remote directory is wrapped as a File only because the filter's accept method takes
		// a directory.
		File dir = new File(ftp.getDir());

		for (Iterator<FtpFile> iter = files.iterator(); iter.hasNext();)
		{
			FtpFile thisFile = iter.next();
			if (!thisFile.isDirectory() && filter.accept(dir, thisFile.getFilename()))
			{
				if (filterStr.equals(FILE_FILTER_DATE_NONE))
				{
					results.add(thisFile.getFilename());
				}
				else
				{
					// Try to get the timestamp from the ftp connection
					Date thisFileDate = ftp.getFileTimestamp(thisFile.getFilename());
					// A file whose timestamp cannot be read is skipped, with a message when a log
					// stream is open.
					if (thisFileDate != null)
					{
						long timestamp = ftp.getFileTimestamp(thisFile.getFilename()).getTime();
						long compare = this.filterDate.getTime();
						if (filterStr.equals(FILE_FILTER_DATE_BEFORE))
						{
							if (timestamp < compare)
								results.add(thisFile.getFilename());
						}
						else if (filterStr.equals(FILE_FILTER_DATE_SINCE))
						{
							if (timestamp > compare)
								results.add(thisFile.getFilename());
						}
					}
					else
					{
						// log a message if the time stamp cannot be
						// gleaned from the remote file
						if (logStream != null)
							logStream.println(getMessage(COULD_NOT_GET_TIMESTAMP, thisFile.getFilename()));
					}
				}
			}
		}
		return results;
	}

	/**
	 * Callers pass the normalized form, so the check sees a slash.
	 */
	private boolean containsPath(String str)
	{
		// refuse to accept any filter containing a forward slash
		return (str.indexOf('/') != -1);
	}

	private void doMget(String[] args)
		throws FtpException, SftpException, FlowException
	{
		if (args != null)
		{
			// The wildcard may only name files in the current remote directory; each match is
			// downloaded under the same name into the local directory.
			if (containsPath(FileUtil.normalizeSeparator(args[0])))
			{
				// refuse to accept any remote filter containing a forward slash
				throw new ComponentExceptionByMessageCode(this, PATH_NOT_ALLOWED, "mget");
			}
			List<String> files = getMatchingRemoteFiles(args[0]);
			for (Iterator<String> iter = files.iterator(); iter.hasNext();)
			{
				String filename = iter.next();
				ftp.download(filename);
			}
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	private void doGet(String[] args) throws FtpException, SftpException
	{
		// One argument downloads the file under the same name; two arguments give the remote name
		// and then the local name.
		if (args == null)
		{
			throw new IllegalArgumentException();
		}
		String remoteFile = args[0];
		String localFile = args[0];

		try
		{
			if (args.length > 1)
			{
				localFile = args[1];
				// The client call takes the local name first and the remote name second.
				ftp.download(localFile, FileUtil.normalizeSeparator(remoteFile));
			}
			else
			{
				ftp.download(FileUtil.normalizeSeparator(remoteFile));
			}
		}
		catch (FtpException e)
		{
			// On failure, an empty file left behind locally is removed before rethrowing.
			deleteLocalFile(localFile);
			throw e;
		}
		catch (SftpException e)
		{
			deleteLocalFile(localFile);
			throw e;
		}
	}

	private void deleteLocalFile(String localFile)
	{
		File f = new File(ftp.getLocalDir(), localFile);
		// Only a zero-length regular file is deleted, so an existing file with content stays.
		if (f.exists() && f.isFile() && (f.length() == 0))
			f.delete();
	}

	private void doBinary() throws FtpException, SftpException
	{
		ftp.setBinary();
	}

	private void doAscii() throws FtpException, SftpException
	{
		ftp.setAscii();
	}

	private void doPwd() throws FtpException, SftpException
	{
		// The result is discarded; the reply is visible only through the Detail listener.
		ftp.getDir();
	}

	private void doUpload(String[] args, boolean append) throws FtpException, SftpException
	{
		if (args == null)
		{
			throw new IllegalArgumentException();
		}
		// Two arguments give the local name and then the remote name; append with one argument
		// uses the same name on both sides.
		if (args.length > 1)
		{
			String localFile = args[0];
			String remoteFile = args[1];
			ftp.upload(localFile, FileUtil.normalizeSeparator(remoteFile), append);
		}
		else if (append)
		{
			ftp.upload(args[0], FileUtil.normalizeSeparator(args[0]), append);
		}
		else
		{
			ftp.upload(FileUtil.normalizeSeparator(args[0]));
		}

	}

	private void doAppend(String[] args) throws FtpException, SftpException
	{
		doUpload(args, true);
	}

	private java.util.List<String> getMatchingLocalFiles(String wildcard) throws FlowException
	{
		final PatternFilenameFilter filter = new PatternFilenameFilter();
		filter.addIncludes(wildcard);

		// Matches names in the client's current local directory against the wildcard.
		File[] files = ftp.getLocalDir().listFiles(
			new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return filter.accept(dir, name);
				}
			}
		);
		ArrayList<String> results = new ArrayList<String>();

		String filterStr = fileFilterDateProp.strValue();

		for (int i = 0; i < files.length; i++)
		{
			if (!files[i].isDirectory())
			{
				if (filterStr.equals(FILE_FILTER_DATE_NONE))
				{
					results.add(files[i].getName());
				}
				else
				{
					// Uses the local last-modified time with the same strict Before and Since
					// rules as the remote listing.
					long timestamp = files[i].lastModified();
					long compare = this.filterDate.getTime();
					if (filterStr.equals(FILE_FILTER_DATE_BEFORE))
					{
						if (timestamp < compare)
							results.add(files[i].getName());
					}
					else if (filterStr.equals(FILE_FILTER_DATE_SINCE))
					{
						if (timestamp > compare)
							results.add(files[i].getName());
					}
				}
			}
		}
		return results;
	}

	private void doMput(String[] args)
		throws FtpException, SftpException, FlowException
	{
		if (args != null)
		{
			// The wildcard may only name files in the current local directory; each match is
			// uploaded under its own name.
			if (containsPath(FileUtil.normalizeSeparator(args[0])))
			{
				// refuse to accept any filter containing a forward slash
				throw new ComponentExceptionByMessageCode(this, PATH_NOT_ALLOWED, "mput");
			}
			List<String> files = getMatchingLocalFiles (args[0]);
			for (Iterator<String> iter = files.iterator(); iter.hasNext();)
			{
				String filename = iter.next();
				ftp.upload(filename);
			}
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	private void doPut(String[] args) throws FtpException, SftpException
	{
		doUpload(args, false);
	}

	private void doLs(String[] args) throws FtpException, SftpException
	{
		if (args != null)
		{
			// The listing result is discarded; it shows up only in the Detail log.
			ftp.getDirListingAsString(FileUtil.normalizeSeparator(args[0]));
		}
		else
		{
			ftp.getDirListingAsString();
		}
	}

	private void doMdelete(String[] args)
		throws FtpException, SftpException, FlowException
	{
		if (args != null)
		{
			// The wildcard is limited to the current remote directory; every matching file is
			// deleted.
			if (containsPath(FileUtil.normalizeSeparator(args[0])))
			{
				// refuse to accept any remote filter containing a forward slash
				throw new ComponentExceptionByMessageCode(this, PATH_NOT_ALLOWED, "mdelete");
			}
			List<String> files = getMatchingRemoteFiles(args[0]);
			for (Iterator<String> iter = files.iterator(); iter.hasNext();)
			{
				String filename = iter.next();
				ftp.deleteFile(filename);
			}
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	private void doDelete(String[] args) throws FtpException, SftpException
	{
		if (args != null)
		{
			ftp.deleteFile(FileUtil.normalizeSeparator(args[0]));
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	private void doLcd(String[] args) throws FtpException
	{
		if (args != null)
		{
			// An absolute path replaces the directory; a relative one nests under the current one,
			// so with localDir /data, "lcd in" gives /data/in and then "lcd x" gives /data/in/x.
			File subdir = new File(args[0]);
			File newDir;
			if (subdir.isAbsolute())
				newDir = subdir;
			else
				newDir = new File(this.localDir, args[0]);
			ftp.setLocalDir(newDir);
			// Updated only after the client accepted the new directory.
			localDir = newDir;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	private void doCd(String[] args) throws FtpException, SftpException
	{
		if (args != null)
		{
			ftp.setDir(FileUtil.normalizeSeparator(args[0]));
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Parses FilterDate as year, month, day, hour, minute and second with no separators.
	 */
	private static final SimpleDateFormat _filterDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	// Property name constants
	private static final String SCRIPT_FILE_PROPERTY = "Scriptfile";
	private static final String SCRIPT_FILE_HOME_MODE_PROPERTY = "ScriptfileHomeDirectory";
	private static final String SCRIPT_FILE_ENCODING_PROPERTY = "ScriptfileEncoding";
	private static final String HOME_DIRECTORY_PROPERTY = "HomeDirectory";
	private static final String FILE_FILTER_DATE_PROPERTY = "FileFilterDate";
	private static final String FILE_FILTER_DATE_NONE = "None";
	private static final String FILE_FILTER_DATE_BEFORE = "Before";
	private static final String FILE_FILTER_DATE_SINCE = "Since";
	private static final String FILTER_DATE_PROPERTY = "FilterDate";
	private static final String LOG_FILENAME_PROPERTY = "LogFilename";
	private static final String LOG_FILENAME_HOME_MODE_PROPERTY = "LogFileHomeDirectory";
	private static final String LOG_LEVEL_PROPERTY = "LogLevel";
	private static final String LOG_LEVEL_NONE = "None";
	private static final String LOG_LEVEL_INFO = "Info";
	private static final String LOG_LEVEL_DETAIL = "Detail";
	private static final String MODE_PROPERTY = "Mode";
	private static final String SCRIPT_PROPERTY = "Script";
	private static final String MODE_FILE = "File";
	private static final String MODE_INLINE = "Inline";

	// Component-specific constants
	private static final String COMPONENT_NAME = "FTPScript";

	// exception object name constants
	private static final String SCRIPT_FILENAME_EXCEPTION_OBJECT = "ScriptFilename";
	private static final String ERROR_DETAIL_EXCEPTION_OBJECT = "ErrorDetail";
	private static final String ERROR_LINE_EXCEPTION_OBJECT = "ErrorLine";

	// exception id constants
	private static final String FILTER_DATE_MISSING = "1";
	private static final String UNRECOGNIZED_COMMAND = "2";
	private static final String ILLEGAL_CMD_SYNTAX = "3";
	private static final String PATH_NOT_ALLOWED = "4";
	private static final String LOG_LEVEL_SET_WARNING = "100";
	private static final String COMMAND_FAILED = "101";
	private static final String COULD_NOT_GET_TIMESTAMP = "102";
	private static final String COMMAND_SUCCEEDED = "103";
}
