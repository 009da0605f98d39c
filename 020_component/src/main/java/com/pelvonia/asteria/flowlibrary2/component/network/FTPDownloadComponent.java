/*
 * Downloads one remote file or directory, or every entry a wildcard path matches, from an FTP or
 * SFTP server into a local destination, walking remote directories recursively. execute connects
 * through initFtp, lists the source, picks local targets, downloads through doDownload and
 * downloadFile, and records each file in _currentDownloadedFileList. The output stream is built
 * from that list unless PassStream is set. When FileDelete is set, the component registers itself
 * as a transaction: each execute adds its downloads to _allDownloadedFileList, commit deletes
 * those remote files, and rollback only forgets them.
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
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.ftp.FtpFile;
import com.pelvonia.asteria.util.inet.sftp.SftpException;
import com.pelvonia.asteria.util.inet.sftp.SftpFileNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FTPDownloadComponent extends FTPClientComponent implements Transaction {
	/**
	 * State values passed to the exceptions thrown below and to the two ExceptionProperty fields,
	 * so that not-found and already-exists failures can be told apart.
	 */
	private static final int	STATE_FILE_NOT_FOUND = 1;
	private static final int	STATE_ALREADY_EXIST = 2;

	/**
	 * Message codes for ComponentExceptionByMessageCode; doDownload also compares a caught
	 * exception's error code against FILE_NOT_FOUND.
	 */
	private static final String		FILE_NOT_FOUND = "1";
	private static final String		DIRECTORY_NOT_FOUND = "2";
	private static final String		DEST_ALREADY_EXIST = "3";
	private static final String		FAIL_CREATE_DEST_DIR = "4";

	private static final String		COMPONENT_NAME = "FTPDownload";

	private static final String		PROP_DEST_FILE_PATH = "DestFilePath";
	private static final String		PROP_HOME_DIRECTORY = "HomeDirectory";
	private static final String		PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
	private static final String		PROP_ALLOW_UPDIR = "AllowUpDir";
	private static final String		PROP_FILE_DATE_GET = "FileDateGet";
	private static final String		PROP_FILE_DELETE = "FileDelete";
	private static final String		PROP_PASS_STREAM = "PassStream";
	private static final String		PROP_FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException";
	private static final String		PROP_FILE_ALREADY_EXIST_EXCEPTION = "FileAlreadyExistException";

	private StringProperty	_propDestFilePath = new StringProperty(PROP_DEST_FILE_PATH, true, true);
	private PathResolverProperty _propHomeMode = new PathResolverProperty(PROP_HOME_DIRECTORY, "Relative");
	private BooleanProperty _propAllowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, false, false, true);
	private BooleanProperty _propAllowUpDir = new BooleanProperty(PROP_ALLOW_UPDIR, false, false, true);
	private BooleanProperty _propFileDateGet = new BooleanProperty(PROP_FILE_DATE_GET, true, false, true);
	private BooleanProperty		_propFileDelete = new BooleanProperty(PROP_FILE_DELETE, true, false, false);
	private BooleanProperty		_propPassStream = new BooleanProperty(PROP_PASS_STREAM, true, false, false);
	private ExceptionProperty _propFileNotFoundException = new ExceptionProperty(PROP_FILE_NOT_FOUND_EXCEPTION, STATE_FILE_NOT_FOUND);
	private ExceptionProperty	_propFileAlreadyExistException = new ExceptionProperty(PROP_FILE_ALREADY_EXIST_EXCEPTION, STATE_ALREADY_EXIST);

	/**
	 * Files downloaded by the latest execute call only; cleared at the start of each call and used
	 * to build the output stream.
	 */
	private final List<DownloadedFile> _currentDownloadedFileList = new ArrayList<DownloadedFile>();

	/**
	 * Files gathered over every execute call since the last commit or rollback; commit deletes
	 * them remotely and both commit and rollback empty it.
	 */
	private final List<DownloadedFile> _allDownloadedFileList = new ArrayList<DownloadedFile>();

	public FTPDownloadComponent()
	{
		this.getInputConnector().setAcceptType(511);
		this.getOutputConnector().setAcceptType(511);

		this.registProperty(_propDestFilePath);
		this.registProperty(_propHomeMode);
		this.registProperty(_propAllowAbsolute);
		this.registProperty(_propAllowUpDir);
		this.registProperty(_propFileDateGet);
		this.registProperty(_propFileDelete);
		this.registProperty(_propPassStream);
		this.registProperty(_propFileNotFoundException);
		this.registProperty(_propFileAlreadyExistException);
	}
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * Copies the AllowAbsolute and AllowUpDir flags into the path resolver, so they must be set
	 * before execute resolves DestFilePath through _propHomeMode.
	 */
	@Override
	public void init(ExecuteContext context) throws FlowException {
		_propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
		_propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		this._currentDownloadedFileList.clear();

		// Registering here makes the engine call commit or rollback later, which is where the
		// remote deletion happens.
		if(_propFileDelete.booleanValue())	context.addTransaction(this);

		FtpInfo info = null;
		try {
			info = initFtp(context, false);
		} catch (FlowException e) {
			Exception originalException = e.getOriginalException();
			// A missing remote directory is reported under its own message code but with the
			// file-not-found state, so FileNotFoundException handling covers it too.
			if(originalException instanceof DirectoryNotFoundException) {
				throw new ComponentExceptionByMessageCode(this, DIRECTORY_NOT_FOUND
						, ((DirectoryNotFoundException)originalException).getDirectoryName()
						, STATE_FILE_NOT_FOUND);
			} else {
				throw e;
			}
		}

		try {
			// getFileList throws rather than return an empty list, so get(0) below always has an
			// entry.
			List<FtpFile> fileList = getFileList(info.client, info.path);
			boolean isEndWithPathSep = FtpUtility.isEndWithPathSeparator(_propDestFilePath.strValue());
			File destBase = FileOperationComponent.getFile(this, context, _propHomeMode, _propDestFilePath.strValue());

			// Without a wildcard the path names exactly one entry, and DestFilePath may name
			// either the target file or the directory to put it in.
			if(!FtpUtility.isUseWildcard(info.path)) {
				// 와일드 카드를 사용하지 않은 경우 파일 또는 폴더 1개를 다운로드 함.

				FtpFile src = fileList.get(0);	// 다운로드 대상
				File dest = null;	// 다운로드 저장 장소

				if(destBase.exists()) {
					// 다운로드 저장 장소가 존재하는 경우
					if(destBase.isDirectory()) {
						// 다운로드 저장 장소가 폴더인 경우(폴더라면 다운로드 대상 파일이 폴더든 파일이든 무조건 다운로드 가능)
						// 다운로드 대상 파일을 해당 디렉토리에 다운로드 받도록 한다.
						dest = getLocalFile(destBase, src.getFilename());
					} else {
						// 다운로드 저장 장소가 파일인 경우
						// 만약 다운로드 대상 파일이 폴더라면 오류
						// 저장 위치가 '/'로 끝나는 경우도 오류임.
						if(src.isDirectory() || isEndWithPathSep) {
							throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST
									, _propDestFilePath.strValue(), STATE_ALREADY_EXIST);
						}
						// 만일 다운로드 대상 파일이 파일 또는 링크라면 해당 파일명으로 다운로드 함(덮어쓰기 됨)
						dest = destBase;
					}
				} else {
					// 다운로드 저장 장소가 존재하지 않는 경우
					if(src.isDirectory()) {
						// 만일 다운로드 대상 파일이 폴더라면 다운로드 저장 장소에 디렉토리를 생성
						if(!destBase.mkdirs()) {
							throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _propDestFilePath.strValue());
						}
						// 다운로드 대상 파일을 해당 디렉토리에 다운로드 받도록 한다.
						dest = getLocalFile(destBase, src.getFilename());
					} else {
						// 다운로드 대상 파일이 링크 또는 파일인 경우는 해당 경로에 저장되어야 한다.
						// 단, '/' 로 종료하는 경우는 해당 경로가 디렉토리로 인식되어 생성되고 해당 경로 하위에 다운로드 된다.
						File parent = destBase;
						// With no trailing separator the destination is the file itself. For
						// example, out/b.txt creates out and saves as out/b.txt, while out/
						// creates out and saves as out/a.txt when the remote name is a.txt.
						if(!isEndWithPathSep) {
							parent = destBase.getParentFile();
						}

						// 상위 디렉토리를 생성함
						if(!parent.exists()) {
							if(!parent.mkdirs()) {
								throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _propDestFilePath.strValue());
							}
						}
						if(isEndWithPathSep) {
							dest = getLocalFile(destBase, src.getFilename());
						} else {
							dest = destBase;
						}
					}
				}

				try {
					// The current remote directory is passed as srcDir so that commit can return
					// to it before deleting.
					doDownload(info.client, info.client.getDir(), src, dest);
				} catch(SftpException | FtpException e) {
					throw createGeneralFtpException(e);
				}
			} else {
				// 와일드 카드를 사용한 경우이므로 다운로드 설정된 파일 수만큼 다운로드 함(폴더도 다운로드 됨)
				// 와일드 카드를 사용하는 경우 다운로드 저장 장소에 파일명이 아닌 폴더 명이 들어감

				if(destBase.exists() && destBase.isFile()) {
					// 다운로드 저장 폴더가 파일임(덮어쓰기를 하지 않음)
					throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST
							, _propDestFilePath.strValue(), STATE_ALREADY_EXIST);
				} else {
					// 다운로드 폴더가 존재하지 않는 경우 다운로드 폴더를 생성함, 이미 존재한다면 생성하지 않음
					if(!destBase.exists()) {
						if(!destBase.mkdirs()) {
							throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _propDestFilePath.strValue());
						}
					}
				}
				try {
					String currentDir = info.client.getDir();
					for(FtpFile src : fileList) {
						File dest = getLocalFile(destBase, src.getFilename());
						// Each iteration resets the remote directory because doDownload changes
						// into subdirectories when the entry is a directory.
						info.client.setDir(currentDir);
						doDownload(info.client, currentDir, src, dest);
					}
				} catch(SftpException | FtpException e) {
					throw createGeneralFtpException(e);
				}
			}
		} finally {
			// Runs even when a download fails, so files fetched before the failure are still
			// deleted on commit, and the connection is always closed.
			if(_propFileDelete.booleanValue())	{
				_allDownloadedFileList.addAll(_currentDownloadedFileList);
			}
			termFtp(info);
		}

		// 스트림 구성 및 전달
		if(_propPassStream.booleanValue()) {
			passStream();
		} else {
			StreamFactory factory = this.getOutputConnector().getStreamFactory();

			StreamDataRecord stream = this.createStream(factory.getFieldDefinition());
			factory.setProperties(stream);
			this.getOutputConnector().setStream(stream);
		}

		return true;
	}

	/**
	 * Deletion runs only here, after the flow commits, so a rollback leaves the remote files in
	 * place.
	 */
	public void commit(ExecuteContext context) throws FlowException
	{
		if(!_propFileDelete.booleanValue())	{
			_allDownloadedFileList.clear();
			return;
		}

		// 원격 디렉토리와 원격 파일 명으로 정렬함
		Collections.sort(_allDownloadedFileList, new Comparator<DownloadedFile>() {
			@Override
			public int compare(DownloadedFile o1, DownloadedFile o2) {
				int ret = o1.getRemoteDir().compareTo(o2.getRemoteDir());
				if(ret == 0) {
					ret = o1.getRemoteFilename().compareTo(o2.getRemoteFilename());
				}
				return ret;
			}
		});

		FtpInfo info = initFtp(context, false);
		try {
			String prevDir = null;
			String prevFilename = null;
			for(DownloadedFile file : _allDownloadedFileList) {
				String currentDir = file.getRemoteDir();
				String currentFilename = file.getRemoteFilename();
				if(prevDir == null || !prevDir.equals(currentDir)) {
					info.client.setDir(currentDir);
				}

				// The same remote file can appear twice when execute ran more than once before
				// commit; only its first occurrence is deleted.
				if(prevDir == null || !prevDir.equals(currentDir) || !prevFilename.equals(currentFilename)) {
					info.client.deleteFile(currentFilename);
				}

				prevDir = currentDir;
				prevFilename = currentFilename;
			}
		} catch(SftpException | FtpException e) {
			throw createGeneralFtpException(e);
		} finally {
			// Cleared even when a delete fails, so a later commit does not retry the same list.
			_allDownloadedFileList.clear();
			termFtp(info);
		}
	}

	public void rollback(ExecuteContext context)
	{
		_allDownloadedFileList.clear();
	}

	/**
	 * Each row holds the local file name, its full local path, its last-modified date and its size
	 * in bytes, all read from the local copy after download.
	 */
	private StreamDataRecord createStream(FieldDefinition fieldDefinition) {
		List<Value[]> list = new ArrayList<Value[]>();
		for(DownloadedFile file : _currentDownloadedFileList) {
			Value[] values = new Value[4];
			values[0] = Value.create(file.getFilename());
			values[1] = Value.create(file.getFilename(true));
			values[2] = Value.create(new Date(file.getLastModified()));
			values[3] = Value.create(file.getSize());
			list.add(values);
		}
		return new StreamDataRecordByList(list, fieldDefinition);
	}

	protected ComponentException createGeneralFtpExceptionOrFileNotFoundException(FTPConnection.Client client, String path, FtpException e) {
		// 550번대 응답은 파일을 찾을 수 없는 오류로 처리함
		if(client.getResponseCode() >= 550 && client.getResponseCode() < 560) {
			ComponentException ce = new ComponentExceptionByMessageCode(this
					, FILE_NOT_FOUND
					, path
					, STATE_FILE_NOT_FOUND);
			ce.setOriginalException(e);
			return ce;
		} else {
			return createGeneralFtpException(e);
		}
	}

	/**
	 * SFTP counterpart: only SftpFileNotFoundException maps to FILE_NOT_FOUND, and any other SFTP
	 * failure becomes a general error.
	 */
	private ComponentException createGeneralFtpExceptionOrFileNotFoundException(FTPConnection.Client client, String path, SftpException e) {
		if(e instanceof SftpFileNotFoundException) {
			ComponentException ce = new ComponentExceptionByMessageCode(this
					, FILE_NOT_FOUND
					, path
					, STATE_FILE_NOT_FOUND);
			ce.setOriginalException(e);
			return ce;
		} else {
			return createGeneralFtpException(e);
		}
	}

	// srcDir에 파일이 있는 상태라고 가정
	private void doDownload(FTPConnection.Client ftp, String srcDir, FtpFile src, File dest) throws FlowException {
		// A remote directory maps to a local directory, which is created when absent; an existing
		// file of the same name is an error.
		if(src.isDirectory()) {
			if(dest.exists()) {
				if(dest.isFile()) {
					// 원격 디렉토리의 이름과 같은 파일이 존재하는 경우는 오류임
					throw new ComponentExceptionByMessageCode(this
							, DEST_ALREADY_EXIST
							, dest
							, STATE_ALREADY_EXIST);
				}
			} else {
				if(!dest.mkdirs()) {
					throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, dest);
				}
			}

			try {
				// Changes into the remote directory and lists all of its entries with "*", then
				// recurses into each entry.
				ftp.setDir(src.getFilename());
				String currentDir = ftp.getDir();
				List<FtpFile> list ;
				try {
					list = getFileList(ftp, "*");
				} catch(FlowException e) {
					// When the caught error is a ComponentException whose code is the
					// FILE_NOT_FOUND constant, the directory is handled as empty, so its local
					// directory is still created.
					if(e instanceof ComponentException && ((ComponentException)e).getErrorCode() == FILE_NOT_FOUND) {
						list = new ArrayList<FtpFile>();
					} else {
						throw e;
					}
				}
				for(FtpFile ftpFile : list) {
					// Each child starts from the listed directory again, because a nested
					// directory download leaves the client deeper in the tree.
					ftp.setDir(currentDir);
					doDownload(ftp, currentDir, ftpFile, getLocalFile(dest, ftpFile.getFilename()));
				}
			} catch (FtpException | SftpException e) {
				throw createGeneralFtpException(e);
			}
		} else {
			// A remote file cannot replace an existing local directory; an existing local file is
			// overwritten by the download.
			if(dest.exists() && dest.isDirectory()) {
				// 이미 디렉토리가 존재하고 현재 받으려는 파일이 파일이라면 처리할 수 없음
				throw new ComponentExceptionByMessageCode(this
						, DEST_ALREADY_EXIST
						, dest
						, STATE_ALREADY_EXIST);
			}

			try {
				downloadFile(ftp, srcDir, src, dest);
			} catch (FtpException | SftpException | IOException e) {
				throw createGeneralFtpException(e);
			}
		}
	}

	// 원격 파일명으로 로컬 디렉토리 하위의 파일을 구함
	private File getLocalFile(File dir, String name) throws FlowException {
		// Rejects ".", "..", and names holding '/' or the local separator, so a remote name like
		// "../x" cannot place a file outside dir.
		if(name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
			throw createGeneralFtpException(new IOException("Invalid file name: " + name));
		}
		return new File(dir, name);
	}

	// ftp(= 호출하는 곳)이 다운로드 받으려는 디렉토리에 들어간 상태일 때 작업하는 부분이고 srcDir이 다운로드 받으려는 디렉토리임
	private void downloadFile(FTPConnection.Client client, String srcDir, FtpFile src, File dest) throws FtpException, SftpException, IOException {
		File parentDir = dest.getParentFile();
		// The client downloads into its local directory, so it is set to the destination's parent
		// and the local name is passed separately from the remote name.
		client.setLocalDir(parentDir);

		client.download(dest.getName(), src.getFilename());

		// A timestamp failure is ignored: the file is kept with the download time as its
		// modification date.
		if(_propFileDateGet.booleanValue()) {
			try {
				Date fileDate = client.getFileTimestamp(src.getFilename());
				dest.setLastModified(fileDate.getTime());
			} catch(FtpException | SftpException e) {
			}
		}

		// Only files that downloaded successfully are recorded, so commit deletes only those files
		// from the server.
		_currentDownloadedFileList.add(new DownloadedFile(srcDir, src, dest));
	}

	// FTP 에서 가져온 파일 리스트를 리턴함.
	// 필요하다면 Exception을 던짐
	List<FtpFile> getFileList(FTPConnection.Client ftp, String path) throws FlowException {
		try {
			// The not-found error thrown below reports the component's FilePath property value,
			// not the listed path. That matters for subdirectory listings, where the path is "*".
			List<FtpFile> list = FtpUtility.getFileList(ftp, path, true, true, FtpUtility.getSystemType(ftp));
			if(list.size() == 0) {
				throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _filePathProp.strValue(), STATE_FILE_NOT_FOUND);
			}
			// Sorted by name so downloads, and the stream rows built from them, follow a stable
			// order.
			Collections.sort(list, new Comparator<FtpFile>() {
				public int compare(FtpFile o1, FtpFile o2) {
					return o1.getFilename().compareTo(o2.getFilename());
				}
			});
			return list;
		} catch(FtpException e) {
			throw createGeneralFtpExceptionOrFileNotFoundException(ftp, path, e);
		} catch(SftpException e) {
			throw createGeneralFtpExceptionOrFileNotFoundException(ftp, path, e);
		}
	}

	/**
	 * Links a remote directory and entry to the local file they were saved as: commit uses the
	 * remote side and createStream uses the local side.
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

		String getRemoteFilename() {
			return _remoteFtpFile.getFilename();
		}

		String getLocalDir() {
			try {
				// Canonical path of the local parent, falling back to the plain parent path if
				// canonicalization fails.
				return _localFile.getParentFile().getCanonicalPath();
			} catch (IOException e) {
				return _localFile.getParent();
			}
		}

		String getFilename() {
			return getFilename(false);
		}

		/**
		 * Returns the local name alone, or, when isFullPath is true, the parent path joined to the
		 * name with the platform separator.
		 */
		String getFilename(boolean isFullPath) {
			String path = _localFile.getName();
			if(isFullPath) {
				path = getLocalDir() + File.separator + path;
			}
			return path;
		}

		long getLastModified() {
			return _localFile.lastModified();
		}

		long getSize() {
			return _localFile.length();
		}
	}
}
