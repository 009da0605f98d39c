/*
 * Downloads one remote file, one remote directory tree or every entry matched by a wildcard path
 * over an FTP or SFTP client into a local destination. It optionally deletes the downloaded remote
 * files later, as a transaction participant. `execute` opens the connection, lists and sorts the
 * remote entries and picks the local target. It downloads recursively through `doDownload` and
 * `downloadFile`, recording each file in `_currentDownloadedFileList`. That list feeds the output
 * stream. When FileDelete is set it is also copied into `_allDownloadedFileList`. `commit` deletes
 * those remote files over a fresh connection, and `rollback` only forgets them.
 */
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
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.ftp.FtpFile;
import com.pelvonia.asteria.util.inet.sftp.SftpException;
import com.pelvonia.asteria.util.inet.sftp.SftpFileNotFoundException;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Registers itself with the context as a transaction only when FileDelete is set, so `commit` and
 * `rollback` see downloads from every `execute` run since the last commit or rollback.
 */
public class FTPDownloadComponent extends FTPClientComponent implements Transaction {
	/**
	 * State values attached to thrown component exceptions; the two ExceptionProperty fields are
	 * built with the same values.
	 */
	private static final int STATE_FILE_NOT_FOUND = 1;
	private static final int STATE_ALREADY_EXIST = 2;

	/**
	 * Message codes for `ComponentExceptionByMessageCode`; `doDownload` also compares a caught
	 * exception's error code against `FILE_NOT_FOUND`.
	 */
	private static final String FILE_NOT_FOUND = "1";
	private static final String DIRECTORY_NOT_FOUND = "2";
	private static final String DEST_ALREADY_EXIST = "3";
	private static final String FAIL_CREATE_DEST_DIR = "4";

	private static final String COMPONENT_NAME = "FTPDownload";
	private static final String PROP_DEST_FILE_PATH = "DestFilePath";
	private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
	private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
	private static final String PROP_ALLOW_UPDIR = "AllowUpDir";
	private static final String PROP_FILE_DATE_GET = "FileDateGet";
	private static final String PROP_FILE_DELETE = "FileDelete";
	private static final String PROP_PASS_STREAM = "PassStream";
	private static final String PROP_FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException";
	private static final String PROP_FILE_ALREADY_EXIST_EXCEPTION = "FileAlreadyExistException";

	private StringProperty _propDestFilePath = new StringProperty(PROP_DEST_FILE_PATH, true, true);
	private PathResolverProperty _propHomeMode = new PathResolverProperty(PROP_HOME_DIRECTORY,
			"Relative");
	/**
	 * These two flags are applied to the path resolver only in `init`, so changing them afterwards
	 * has no effect until the next `init`.
	 */
	private BooleanProperty _propAllowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, false, false, true);
	private BooleanProperty _propAllowUpDir = new BooleanProperty(PROP_ALLOW_UPDIR, false, false, true);
	private BooleanProperty _propFileDateGet = new BooleanProperty(PROP_FILE_DATE_GET, true, false, true);
	private BooleanProperty _propFileDelete = new BooleanProperty(PROP_FILE_DELETE, true, false, false);
	private BooleanProperty _propPassStream = new BooleanProperty(PROP_PASS_STREAM, true, false, false);
	private ExceptionProperty _propFileNotFoundException = new ExceptionProperty(PROP_FILE_NOT_FOUND_EXCEPTION,
			STATE_FILE_NOT_FOUND);
	private ExceptionProperty _propFileAlreadyExistException = new ExceptionProperty(PROP_FILE_ALREADY_EXIST_EXCEPTION,
			STATE_ALREADY_EXIST);

	/**
	 * Files downloaded by the current `execute` only; cleared at its start and read by
	 * `createStream` to build the output rows.
	 */
	private final List<DownloadedFile> _currentDownloadedFileList = new ArrayList<DownloadedFile>();
	/**
	 * Files downloaded across all `execute` runs of the transaction; drained by `commit` or
	 * `rollback`.
	 */
	private final List<DownloadedFile> _allDownloadedFileList = new ArrayList<DownloadedFile>();

	public FTPDownloadComponent() {
		getInputConnector().setAcceptType(1023);
		getOutputConnector().setAcceptType(1023);
		registerProperty(_propDestFilePath);
		registerProperty(_propHomeMode);
		registerProperty(_propAllowAbsolute);
		registerProperty(_propAllowUpDir);
		registerProperty(_propFileDateGet);
		registerProperty(_propFileDelete);
		registerProperty(_propPassStream);
		registerProperty(_propFileNotFoundException);
		registerProperty(_propFileAlreadyExistException);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		// Copies the absolute-path and up-directory permissions into the resolver before `execute`
		// resolves DestFilePath through it.
		_propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
		_propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		// Clearing here keeps a previous run's files out of this run's output stream.
		_currentDownloadedFileList.clear();
		if (_propFileDelete.booleanValue()) {
			context.addTransaction(this);
		}
		FtpInfo info = null;
		try {
			info = initFtp(context, false);
		} catch (FlowException e) {
			// A missing remote directory reported by `initFtp` is rethrown under this component's
			// DIRECTORY_NOT_FOUND code with the file-not-found state; any other failure propagates
			// unchanged.
			Exception e2 = e.getOriginalException();
			if (e2 instanceof DirectoryNotFoundException) {
				throw new ComponentExceptionByMessageCode(this, DIRECTORY_NOT_FOUND,
						((DirectoryNotFoundException) e2).getDirectoryName(), STATE_FILE_NOT_FOUND);
			}
			throw e;
		}
		try {
			// `getFileList` throws FILE_NOT_FOUND rather than returning an empty list, so the list
			// holds at least one entry, sorted by name.
			List<FtpFile> fileList = getFileList(info.client, info.path);
			// A trailing separator on DestFilePath means "put it inside this directory", even when
			// that directory does not exist yet.
			boolean isEndWithPathSep = FtpUtility.isEndWithPathSeparator(_propDestFilePath.strValue());
			File destBase = FileOperationComponent.getFile(this, context, _propHomeMode, _propDestFilePath.strValue());
			if (!FtpUtility.isUseWildcard(info.path)) {
				// Without a wildcard the path names a single entry, so only the first listed entry
				// is downloaded.
				FtpFile src = fileList.get(0);
				File dest = null;
				// Example: an existing directory "out" with remote "a.txt" gives "out/a.txt". An
				// existing file "out.txt" is overwritten only when the source is a file and the
				// path has no trailing separator.
				if (destBase.exists()) {
					if (destBase.isDirectory()) {
						dest = getLocalFile(destBase, src.getFilename());
					} else {
						if (src.isDirectory() || isEndWithPathSep) {
							throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST,
									_propDestFilePath.strValue(), STATE_ALREADY_EXIST);
						}
						dest = destBase;
					}
				} else {
					// A missing destination for a remote directory is created and the directory is
					// copied beneath it as a subdirectory named after the source.
					if (src.isDirectory()) {
						if (!destBase.mkdirs()) {
							throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR,
									_propDestFilePath.strValue());
						}
						dest = getLocalFile(destBase, src.getFilename());
					} else {
						// Example: "out/b.txt" makes "out" and writes "out/b.txt", while "out/"
						// makes "out" and writes "out/a.txt" for remote "a.txt".
						File parent = destBase;
						if (!isEndWithPathSep) {
							parent = destBase.getParentFile();
						}
						if (!parent.exists()) {
							if (!parent.mkdirs()) {
								throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR,
										_propDestFilePath.strValue());
							}
						}
						if (isEndWithPathSep) {
							dest = getLocalFile(destBase, src.getFilename());
						} else {
							dest = destBase;
						}
					}
				}
				try {
					// The working directory is passed as the source directory, and `commit` later
					// uses it to find the file for deletion.
					doDownload(info.client, info.client.getDir(), src, dest);
				} catch (SftpException | FtpException e) {
					throw createGeneralFtpException(e);
				}
			} else {
				// With a wildcard the destination must be a directory; an existing plain file is
				// rejected before anything is downloaded.
				if (destBase.exists()) {
					if (destBase.isFile()) {
						throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST,
								_propDestFilePath.strValue(), STATE_ALREADY_EXIST);
					}
				} else {
					if (!destBase.mkdirs()) {
						throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR,
								_propDestFilePath.strValue());
					}
				}
				try {
					String currentDir = info.client.getDir();
					for (FtpFile src : fileList) {
						File dest = getLocalFile(destBase, src.getFilename());
						// A directory entry's recursion changes the remote working directory, so
						// it is reset before each entry.
						info.client.setDir(currentDir);
						doDownload(info.client, currentDir, src, dest);
					}
				} catch (SftpException | FtpException e) {
					throw createGeneralFtpException(e);
				}
			}
		} finally {
			// Running in `finally`, this also keeps the files downloaded before a failure, so a
			// later commit deletes them too.
			if (_propFileDelete.booleanValue()) {
				_allDownloadedFileList.addAll(_currentDownloadedFileList);
			}
			termFtp(info);
		}
		// Either forwards the input stream through `passStream` or replaces it with one row per
		// file downloaded in this run.
		if (_propPassStream.booleanValue()) {
			passStream();
		} else {
			// Outputコネクション用のストリーム生成
			StreamFactory factory = getOutputConnector().getStreamFactory();
			StreamDataRecord stream = createStream(factory.getFieldDefinition(), context.useFileBasedStreams());
			factory.setProperties(stream);
			getOutputConnector().setStream(stream);
		}
		return true;
	}

	public void commit(ExecuteContext context) throws FlowException {
		// Without FileDelete nothing is deleted; the list is just emptied.
		if (!_propFileDelete.booleanValue()) {
			_allDownloadedFileList.clear();
			return;
		}
		// Sorting by remote directory, then file name, puts duplicate entries next to each other
		// and groups each directory's deletions together.
		Collections.sort(_allDownloadedFileList, new Comparator<DownloadedFile>() {
			public int compare(DownloadedFile o1, DownloadedFile o2) {
				int ret = o1.getRemoteDir().compareTo(o2.getRemoteDir());
				if (ret == 0) {
					ret = o1.getRemoteFilename().compareTo(o2.getRemoteFilename());
				}
				return ret;
			}
		});
		FtpInfo info = initFtp(context, false);
		try {
			String prevDir = null;
			String prevFilename = null;
			for (DownloadedFile file : _allDownloadedFileList) {
				String currentDir = file.getRemoteDir();
				String currentFilename = file.getRemoteFilename();
				// The directory is changed only when it differs from the previous entry's, saving
				// one server command per file in the same directory.
				if (prevDir == null || !prevDir.equals(currentDir)) {
					info.client.setDir(currentDir);
				}
				// An entry equal to the previous one in both directory and name is skipped, so a
				// file downloaded twice is deleted only once.
				if (prevDir == null || !prevDir.equals(currentDir) || !prevFilename.equals(currentFilename)) {
					info.client.deleteFile(currentFilename);
				}
				prevDir = currentDir;
				prevFilename = currentFilename;
			}
		} catch (SftpException | FtpException e) {
			throw createGeneralFtpException(e);
		} finally {
			// The list is emptied even when a deletion fails, so a failed commit is not retried
			// with the same entries.
			_allDownloadedFileList.clear();
			termFtp(info);
		}
	}

	public void rollback(ExecuteContext context) {
		// Downloaded local files are left in place; only the pending remote deletions are
		// discarded.
		_allDownloadedFileList.clear();
	}

	private StreamDataRecord createStream(FieldDefinition fd, boolean useFileBasedStreams) throws StreamException {
		IStreamStrategy strategy = null;
		// A file-based strategy is chosen only when the context asks for file-based streams;
		// otherwise null is passed to the factory.
		if (useFileBasedStreams) {
			strategy = StreamStrategyFB.getStrategyForType(16);
		}
		StreamFactoryRecord recordFactory = (StreamFactoryRecord) StreamFactory.getInstance(16,
				strategy);
		recordFactory.setFieldDefinition(fd);
		try {
			recordFactory.initialize();
			// Each row holds the local file name, its full local path, its last-modified time and
			// its size in bytes, read from the local file now.
			for (DownloadedFile file : _currentDownloadedFileList) {
				Value[] values = new Value[4];
				values[0] = Value.create(file.getLocalFilename());
				values[1] = Value.create(file.getLocalFilename(true));
				values[2] = Value.create(new Date(file.getLastModified()));
				values[3] = Value.create(file.getSize());
				recordFactory.add(values);
			}
			return (StreamDataRecord) recordFactory.create();
		} finally {
			recordFactory.terminate();
		}
	}

	protected ComponentException createGeneralFtpExceptionOrFileNotFoundException(FTPConnection.Client client,
			String path, FtpException e) {
		// Reply codes 550 to 559 become FILE_NOT_FOUND, for example 550. Any other code, such as
		// 421, becomes a general FTP error.
		if (client.getResponseCode() >= 550 && client.getResponseCode() < 560) {
			ComponentException ce = new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);
			ce.setOriginalException(e);
			return ce;
		}
		return createGeneralFtpException(e);
	}

	private ComponentException createGeneralFtpExceptionOrFileNotFoundException(FTPConnection.Client client,
			String path, SftpException e) {
		// On SFTP only the dedicated not-found exception type is mapped to FILE_NOT_FOUND.
		if (e instanceof SftpFileNotFoundException) {
			ComponentException ce = new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);
			ce.setOriginalException(e);
			return ce;
		}
		return createGeneralFtpException(e);
	}

	private void doDownload(FTPConnection.Client ftp, String srcDir, FtpFile src, File dest) throws FlowException {
		// Directories are recreated locally and walked recursively; plain files are fetched by
		// `downloadFile`.
		if (src.isDirectory()) {
			if (dest.exists()) {
				if (dest.isFile()) {
					throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, dest, STATE_ALREADY_EXIST);
				}
			} else {
				if (!dest.mkdirs()) {
					throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, dest);
				}
			}
			try {
				// After entering the subdirectory its absolute path is read back so each child can
				// return to it.
				ftp.setDir(src.getFilename());
				String currentDir = ftp.getDir();
				List<FtpFile> list;
				try {
					list = getFileList(ftp, "*");
				} catch (FlowException e) {
					// An empty remote directory makes `getFileList` throw FILE_NOT_FOUND; that
					// case becomes an empty list, so the local directory is still created.
					if (e instanceof ComponentException && ((ComponentException) e).getErrorCode() == FILE_NOT_FOUND) {
						list = new ArrayList<FtpFile>();
					} else {
						throw e;
					}
				}
				for (FtpFile ftpFile : list) {
					// The recursive call for a child directory leaves the client inside that
					// child, so each iteration first returns to this directory.
					ftp.setDir(currentDir);
					doDownload(ftp, currentDir, ftpFile, getLocalFile(dest, ftpFile.getFilename()));
				}
			} catch (FtpException | SftpException e) {
				throw createGeneralFtpException(e);
			}
		} else {
			// A remote file cannot replace an existing local directory of the same name.
			if (dest.exists() && dest.isDirectory()) {
				throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, dest, STATE_ALREADY_EXIST);
			} else {
				try {
					downloadFile(ftp, srcDir, src, dest);
				} catch (FtpException | IOException e) {
					throw createGeneralFtpException(e);
				}
			}
		}
	}

	private File getLocalFile(File dir, String name) throws FlowException {
		// Rejecting these names keeps every result a direct child of `dir`, whatever name the
		// server lists.
		if (name == null || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
				|| name.indexOf(File.separatorChar) >= 0) {
			throw createGeneralFtpException(new IOException("Invalid file name: " + name));
		}
		return new File(dir, name);
	}

	private void downloadFile(FTPConnection.Client client, String srcDir, FtpFile src, File dest)
			throws FtpException, SftpException, IOException {
		File parentDir = dest.getParentFile();
		// The client writes into its local directory, so it is pointed at the destination's parent
		// and given the destination's own name.
		client.setLocalDir(parentDir);
		client.download(dest.getName(), src.getFilename());
		// A failed timestamp query is ignored: the download still counts and is still recorded.
		if (_propFileDateGet.booleanValue()) {
			try {
				Date fileDate = client.getFileTimestamp(src.getFilename());
				dest.setLastModified(fileDate.getTime());
			} catch (FtpException | SftpException e) {
				// the local file keeps its own timestamp
			}
		}
		// A file is recorded only after its download returned without an exception.
		_currentDownloadedFileList.add(new DownloadedFile(srcDir, src, dest));
	}

	List<FtpFile> getFileList(FTPConnection.Client ftp, String path) throws FlowException {
		try {
			// Lists the path, which may contain wildcards, using the server's system type to parse
			// the listing.
			List<FtpFile> list = FtpUtility.getFileList(ftp, path, true, true, FtpUtility.getSystemType(ftp));
			if (list.size() == 0) {
				// The error carries the configured file path from the parent class, not the `path`
				// argument, so the message names what the user configured.
				throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _filePathProp.strValue(),
						STATE_FILE_NOT_FOUND);
			}
			// Sorting by name fixes the download order and which entry `execute` takes first for a
			// non-wildcard path.
			Collections.sort(list, new Comparator<FtpFile>() {
				public int compare(FtpFile o1, FtpFile o2) {
					return o1.getFilename().compareTo(o2.getFilename());
				}
			});
			return list;
		} catch (FtpException e) {
			throw createGeneralFtpExceptionOrFileNotFoundException(ftp, path, e);
		} catch (SftpException e) {
			throw createGeneralFtpExceptionOrFileNotFoundException(ftp, path, e);
		}
	}

	/**
	 * Links the remote directory and entry to the local file written for it; `commit` uses the
	 * remote side and `createStream` the local side.
	 */
	static class DownloadedFile {
		private String _remoteDir;
		private FtpFile _remoteFtpFile;
		private File _localFile;

		DownloadedFile(String remoteDir, FtpFile remoteFile, File localFile) {
			_remoteDir = remoteDir;
			_remoteFtpFile = remoteFile;
			_localFile = localFile;
		}

		String getRemoteDir() {
			return _remoteDir;
		}

		String getLocalDir() {
			try {
				// Falls back to the unresolved parent path when canonicalisation fails.
				return _localFile.getParentFile().getCanonicalPath();
			} catch (IOException e) {
				return _localFile.getParent();
			}
		}

		String getRemoteFilename() {
			return getRemoteFilename(false);
		}

		String getLocalFilename() {
			return getLocalFilename(false);
		}

		String getRemoteFilename(boolean isFullPath) {
			String path = _remoteFtpFile.getFilename();
			if (isFullPath) {
				// Joins with the local platform separator, not the remote server's.
				path = getRemoteDir() + File.separator + path;
			}
			return path;
		}

		String getLocalFilename(boolean isFullPath) {
			String path = _localFile.getName();
			if (isFullPath) {
				path = getLocalDir() + File.separator + path;
			}
			return path;
		}

		long getLastModified() {
			// Reads the local file at call time, so it reflects any timestamp copied from the
			// server in `downloadFile`.
			return _localFile.lastModified();
		}

		long getSize() {
			return _localFile.length();
		}
	}
}
