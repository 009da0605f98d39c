package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.FTPConnection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyFB;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.sftp.SftpException;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;

/**
 * Provides a means of uploading local files to an FTP server.
 *
 * The upload path can contain a wildcard, in which case all local files
 * that match the wildcard are uploaded.
 *
 * A list of uploaded local files is kept. This list is
 * populated with each call to execute. If a call to the commit
 * method is received and file deletion is enabled, each local file
 * on the list is deleted and the list is cleared. If a call to the
 * rollback method is received then the list is cleared.
 *
 */
public class FTPUploadComponent extends FTPClientComponent implements Transaction
{
	/**
	 * Internal constant for the 1 argument within this Class.
	 */
	private static final int STATE_FILE_NOT_FOUND = 1;

	/**
	 * Exception code for file not found.
	 */
	private static final String FILE_NOT_FOUND = "1";

	/**
	 * Exception code for directory not found.
	 */
	private static final String DIRECTORY_NOT_FOUND = "2";

	/**
	 * Exception code dealing with not being able to retrieve the local file list.
	 */
	private static final String ERROR_GET_FILE_LIST = "3";

	/**
	 * Exception code to deal with not being able to delete an uploaded local file.
	 */
	private static final String ERROR_DELETE_FILE = "4";

	/**
	 * Exception code to deal with file path is empty.
	 */
	private static final String ERROR_FILE_PATH_IS_EMPTY = "5";

	private static final String COMPONENT_NAME = "FTPUpload";

	private static final String PROP_UPLOAD_FILE_PATH = "UploadFilePath";
	private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
	private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
	private static final String PROP_ALLOW_UPDIR = "AllowUpDir";
	private static final String PROP_FILE_DELETE = "FileDelete";
	private static final String PROP_PASS_STREAM = "PassStream";
	private static final String PROP_FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException";

	private StringProperty _propUploadFilePath =
		new StringProperty(PROP_UPLOAD_FILE_PATH, true, true);
	
	private PathResolverProperty _propHomeMode =
		new PathResolverProperty(PROP_HOME_DIRECTORY, "Relative");

	private BooleanProperty _propAllowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, false, false, true);
	private BooleanProperty _propAllowUpDir = new BooleanProperty(PROP_ALLOW_UPDIR, false, false, true);

	/**
	 * Property to indicate whether the uploaded local files are to be deleted
	 * on commit.  Default is <code>true</code>
	 */
	private BooleanProperty _propFileDelete = new BooleanProperty(PROP_FILE_DELETE, true, false, false);

	/**
	 * Property to indicate whether the stream is passed on to the output connector unchanged
	 * Otherwise, a stream is created which contains information regarding the source
	 * of all uploaded files.
	 * Default is <code>true</code>.
	 */
	private BooleanProperty _propPassStream = new BooleanProperty(PROP_PASS_STREAM, true, false, false);

	/**
	 * Specifies what to do when the file to upload is not found.
	 */
	private ExceptionProperty _propfileNotFoundException =
		new ExceptionProperty(PROP_FILE_NOT_FOUND_EXCEPTION, STATE_FILE_NOT_FOUND);

	/**
	 * List of uploaded files during each execution
	 */
	private final List<File> _currentUploadedFileList = new ArrayList<File>();

	/**
	 * List of all uploaded files
	 */
	private final List<File> _allUploadedFileList = new ArrayList<File>();

	/**
	 * Constructs the FTP Upload Component.
	 */
	public FTPUploadComponent()
	{
		getInputConnector().setAcceptType(1023);
		getOutputConnector().setAcceptType(1023);

		registerProperty(_propUploadFilePath);
		registerProperty(_propHomeMode);
		registerProperty(_propAllowAbsolute);
		registerProperty(_propAllowUpDir);
		registerProperty(_propFileDelete);
		registerProperty(_propPassStream);
		registerProperty(_propfileNotFoundException);
	}

	/** 
	 * Retrieve the name of this component.
	 * 
	 * @return a String containing the name of this component.
	 */
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	/**
	 * Applies the path permission settings to the home directory property.
	 */
	public void init(ExecuteContext context) throws FlowException
	{
		_propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
		_propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());
	}

	/**
	 * Uploads the configured local file(s) to the FTP server.
	 */
	public boolean execute(ExecuteContext context) throws FlowException
	{
		// Start from an empty list. If the previous run threw, the clear at the end of this method
		// was never reached.
		_currentUploadedFileList.clear();
		
		// The transaction is registered only when deletion is on, so commit and rollback are
		// driven only for runs that may delete local files.
		if (_propFileDelete.booleanValue())
		{
			context.addTransaction(this);
		}

		FtpInfo ftp = null;

		try
		{
			ftp = initFtp(context, true);
		}
		catch (FlowException e)
		{
			Exception e2 = e.getOriginalException();

			// A missing remote directory is reported under this component's DIRECTORY_NOT_FOUND
			// code, with the same state value the FileNotFoundException property is built with.
			if (e2 instanceof DirectoryNotFoundException)
			{
				throw new ComponentExceptionByMessageCode(
					this,
					DIRECTORY_NOT_FOUND,
					((DirectoryNotFoundException) e2).getDirectoryName(),
					STATE_FILE_NOT_FOUND);
			}
			else
			{
				throw e;
			}
		}

		try
		{
			String filePath = _propUploadFilePath.strValue();
			// An empty upload path is rejected only when deletion is enabled. With deletion off it
			// goes on to path resolution.
			if (filePath.length() == 0 && _propFileDelete.booleanValue())
			{
				throw new ComponentExceptionByMessageCode(this, ERROR_FILE_PATH_IS_EMPTY, STATE_FILE_NOT_FOUND);
			}

			File source = FileOperationComponent.getFile(this, context, _propHomeMode, _propUploadFilePath.strValue());

			//get FTP base directory (home)
			String baseFtpDir = null;
			try
			{
				// The remote home is read before any directory change, so the wildcard loop can
				// return to one fixed root for every local subdirectory.
				baseFtpDir = ftp.client.getDir();
			}
			catch (FtpException e)
			{
				throw createGeneralFtpException(e);
			}
			catch (SftpException e)
			{
				throw createGeneralFtpException(e);
			}

			// getFileList throws FILE_NOT_FOUND when nothing matches, so fileList.get(0) below
			// never sees an empty list.
			List<File> fileList = getFileList(source);

			//get FTP path to place file
			String destPath = ftp.path;

			if (!FtpUtility.isUseWildcard(_propUploadFilePath.strValue()))
			{
				//upload single file
				doUpload(ftp.client, fileList.get(0), destPath);
			}
			else
			{
				//get source path
				String sourcePath = getCanonicalPath(source);
				String sourceBasePath = getCanonicalPath(source.getParentFile());
				int index = FtpUtility.getWildcardIndex(sourceBasePath);
				if (index != -1)
				{
					sourceBasePath = sourcePath.substring(0, index);
					if (sourceBasePath.endsWith(File.separator))
					{
						sourceBasePath = sourceBasePath.substring(0, sourceBasePath.length() - 1);
					}
				}

				//create target path
				try
				{
					// The remote target directory is entered, and created per the flags, before
					// any file is sent.
					changeDir(ftp.client, ftp.path, true, true);

					if (!StringUtil.isEmpty(ftp.path))
					{
						// For home /home/u and path out this becomes /home/u/out. Every local
						// subdirectory is then resolved from that root.
						baseFtpDir += "/" + ftp.path;
					}

					File prev = null;

					//upload files
					for (File src : fileList)
					{
						// The remote directory is switched only when the local parent changes.
						// This relies on getFileList returning a sorted list, so files of one
						// directory are adjacent.
						if (prev == null || !prev.getParentFile().equals(src.getParentFile()))
						{
							String path = getCanonicalPath(src.getParentFile());
							// The local parent relative to the root, e.g. /data/x with root /data
							// gives /x, which is then created or entered under baseFtpDir.
							path = path.substring(sourceBasePath.length());
							// Resetting to the root first keeps relative subdirectory paths from
							// stacking on the previous one.
							ftp.client.setDir(baseFtpDir);
							changeDir(ftp.client, path, true, true);
						}

						uploadFile(ftp.client, src, src.getName());

						prev = src;
					}
				}
				catch (FtpException e)
				{
					throw createGeneralFtpException(e);
				}
				catch (IOException e)
				{
					throw createGeneralFtpException(e);
				}
			}
		}
		finally
		{
			// This runs in finally, so files uploaded before a failure are still queued for
			// deletion on commit.
			if (_propFileDelete.booleanValue())
			{
				_allUploadedFileList.addAll(_currentUploadedFileList);
			}

			termFtp(ftp);
		}

		if (_propPassStream.booleanValue())
		{
			//pass input stream
			passStream();
		}
		else
		{
			//create stream for uploaded files information
			StreamFactory factory = getOutputConnector().getStreamFactory();
			StreamDataRecord stream = createStream(factory.getFieldDefinition(), context.useFileBasedStreams());
			factory.setProperties(stream);
			getOutputConnector().setStream(stream);
		}

		// Cleared only after createStream, which reads this list.
		_currentUploadedFileList.clear();
		return true;
	}

	/**
	 * Each file in list is deleted, if possible.
	 * If <code>_propFileDelete</code> is false, all files list are cleared without any
	 * changes to the actual files themselves.
	 */
	public void commit(ExecuteContext context) throws FlowException
	{
		// Immediately return if we don't delete the uploaded files
		if (!_propFileDelete.booleanValue())
		{
			_allUploadedFileList.clear();
			return;
		}

		// Sort the file list before deleting
		Collections.sort(_allUploadedFileList);

		try
		{
			// Only the first delete failure is kept. The remaining files are still deleted before
			// it is thrown.
			IOException caughtExcetpion = null;

			// Delete each file
			for (File file : _allUploadedFileList)
			{
				// Missing files and directories are skipped without error.
				if (file.exists() && !file.isDirectory())
				{
					try
					{
						Files.delete(file.toPath());
					}
					catch (IOException e)
					{
						if (caughtExcetpion == null)
						{
							caughtExcetpion = e;
						}
					}
				}
			}

			// If there was an exception
			if (caughtExcetpion != null)
			{
				ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_DELETE_FILE);
				ce.setOriginalException(caughtExcetpion);
				throw ce;
			}
		}
		finally
		{
			// Clear the all upload file list
			_allUploadedFileList.clear();
		}
	}

	/**
	 * Clears list
	 */
	public void rollback(ExecuteContext context)
	{
		// Nothing is deleted on rollback; the uploaded local files stay in place.
		_allUploadedFileList.clear();
	}

	/**
	 * Creates a record stream describing the files uploaded in this execution.
	 * 
	 * @throws StreamException
	 */
	private StreamDataRecord createStream(FieldDefinition fd, boolean useFileBasedStreams) throws StreamException
	{
		IStreamStrategy strategy = null;
		if (useFileBasedStreams)
		{
			strategy = StreamStrategyFB.getStrategyForType(16);
		}

		StreamFactoryRecord recordFactory = (StreamFactoryRecord) StreamFactory.getInstance(16, strategy);
		recordFactory.setFieldDefinition(fd);

		try
		{
			recordFactory.initialize();

			// Add a record for each file
			for (File file : _currentUploadedFileList)
			{
				// The value order must match the output field definition: name, canonical path,
				// last modified time, size in bytes.
				Value[] values = new Value[] {
					Value.create(file.getName()),
					Value.create(getCanonicalPath(file)),
					Value.create(new Date(file.lastModified())),
					Value.create(file.length()) };

				recordFactory.add(values);
			}

			return (StreamDataRecord) recordFactory.create();

		}
		finally
		{
			// Runs whether or not building the stream succeeded.
			recordFactory.terminate();
		}
	}

	private String getCanonicalPath(File file)
	{
		String path = file.toString();

		try
		{
			// If canonical resolution fails, the plain toString form is used instead.
			path = file.getCanonicalPath();
		}
		catch (IOException e)
		{
			//ignore
		}

		return FileUtil.replaceSeparator(path);
	}

	// Uploads src to destName. A directory is uploaded into destName;
	// a file is uploaded under its own name when destName is an existing directory or empty.
	private void doUpload(FTPConnection.Client client, File src, String destName) throws ComponentException
	{
		try
		{
			if (src.isDirectory())
			{
				changeDir(client, destName, true, true);

				client.upload(src, src.getName());

				// add uploaded file list
				_currentUploadedFileList.addAll(getFileList(new File(src, "**/*")));
			}
			else
			{
				String target = destName;

				//check if upload path matches directory
				for (FTPConnection.File file : client.getDirListing())
				{
					if (file.getFilename().equals(destName) && file.isDirectory())
					{
						changeDir(client, destName, true, false);
						target = src.getName();
					}
				}

				//if upload path not set, use single file
				if (target.length() == 0 || target.equals("."))
				{
					target = src.getName();
				}

				//upload file
				uploadFile(client, src, target);

			}
		}
		catch (ComponentException | FtpException | IOException e)
		{
			throw createGeneralFtpException(e);
		}
	}

	private void uploadFile(FTPConnection.Client client, File src, String destName) throws FtpException, SftpException, IOException
	{
		File parentDir = src.getParentFile();

		// Tell the connection to change the local directory before the upload
		client.setLocalDir(parentDir);

		// The file is added to the list only after upload returns. A file whose upload throws is
		// never deleted on commit.
		client.upload(src, destName);

		// Add file to current upload list
		_currentUploadedFileList.add(src);
	}

	/**
	 * Gets the local files matching the target path, which may contain a wildcard.
	 * 
	 * @return Sorted list of matching local files.
	 * @throws ComponentException
	 */
	private List<File> getFileList(File target) throws ComponentException
	{
		List<File> list = new ArrayList<File>();

		String path = getCanonicalPath(target);

		int idx = FtpUtility.getWildcardIndex(path);

		if (0 <= idx)
		{
			idx = path.lastIndexOf(File.separatorChar, idx);

			// With no separator before the wildcard the list stays empty, which ends in
			// FILE_NOT_FOUND below.
			if (idx == -1)
			{
				return list;
			}

			File basedir = new File(path.substring(0, idx + 1));
			String pattern = path.substring(idx + 1);

			DirectoryScanner ds = new DirectoryScanner();
			ds.setBasedir(basedir);
			// Matching is case-sensitive only where the separator is '/'.
			ds.setCaseSensitive((File.separatorChar == '/'));
			ds.setIncludes(new String[] { pattern });

			try
			{
				// Ant's DirectoryScanner throws IllegalStateException when the base directory is
				// missing or is not a directory.
				ds.scan();
			}
			catch (java.lang.IllegalStateException e)
			{
				throw new ComponentExceptionByMessageCode(this, ERROR_GET_FILE_LIST, path);
			}

			// Only files are included, as paths relative to basedir.
			String[] files = ds.getIncludedFiles();
			for (int i = 0; i < files.length; i++)
			{
				File f = new File(basedir, files[i]);
				list.add(f);
			}
		}
		else
		{
			// Without a wildcard an existing target is taken as it is, file or directory.
			if (target.exists())
			{
				list.add(target);
			}
		}

		if (list.size() == 0)
		{
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _propUploadFilePath.strValue(), STATE_FILE_NOT_FOUND);
		}

		// The sorted order is what execute relies on to group files by directory.
		Collections.sort(list);
		return list;
	}
}
