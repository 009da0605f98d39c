/*
 * Uploads local files to an FTP or SFTP server and emits either the input stream or a stream
 * listing the uploaded files. The source can be a single file, a single directory, or a wildcard
 * pattern. execute connects through initFtp, resolves the UploadFilePath property, builds a sorted
 * local file list, and uploads each entry. For wildcard uploads, the subdirectory layout below the
 * part before the wildcard is recreated on the server. Uploaded files collect in
 * _currentUploadedFileList for one call. With FileDelete on, they also collect in
 * _allUploadedFileList, whose files commit deletes locally and rollback just forgets.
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
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.sftp.SftpException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;

public class FTPUploadComponent
	extends FTPClientComponent
	implements Transaction
{
	/**
	 * ステータス：編集ファイルが存在しない。
	 */
	private static final int STATE_FILE_NOT_FOUND = 1;
	
	/**
	 * メッセージコード：FTPUpload.1
	 * コンポーネントコンポーネントに指定された転送ファイル無し。
	 * <b>引数</b>
	 * <ul>
	 * <li> {1} --- C:¥FlowEngine以下から転送対象ファイルの一覧取得をするために指定したパス
	 * </ul>
	 */
	private static final String FILE_NOT_FOUND = "1";
	
	/**
	 * メッセージコード：FTPUpload.2
	 * 指定された転送先ディレクトリが存在しない場合
	 * <b>引数</b>
	 * <ul>
	 * <li> {1} --- 転送先ディレクトリ
	 * </ul>
	 */
	private static final String DIRECTORY_NOT_FOUND = "2";
	
	/**
	 * メッセージコード：FTPUpload.3
	 * 転送ファイルの一覧取得処理中に、処理中断となりエラーが発生した。
	 * <b>引数</b>
	 * <ul>
	 * <li> {1} --- C:¥FlowEngine以下から転送対象ファイルの一覧取得をするために指定したパス
	 * </ul>
	 */
	private static final String ERROR_GET_FILE_LIST = "3";
	
	/**
	 * メッセージコード：FTPUpload.4
	 * 転送したファイルの削除ができない場合。
	 */
	private static final String ERROR_DELETE_FILE = "4";

	/**
	 * コンポーネントのコンポーネント名。
	 */
	private static final String COMPONENT_NAME = "FTPUpload";

	/**
	 * プロパティ名
	 */
	private static final String PROP_UPLOAD_FILE_PATH = "UploadFilePath";
	private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
	private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
	private static final String PROP_ALLOW_UPDIR = "AllowUpDir";
	private static final String PROP_FILE_DELETE = "FileDelete";
	private static final String PROP_PASS_STREAM = "PassStream";
	private static final String PROP_FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException";

	private StringProperty _propUploadFilePath =
		new StringProperty(PROP_UPLOAD_FILE_PATH, true, true);
	/**
	 * The default mode is "Relative". init sets its absolute and up-directory allowances from the
	 * two boolean properties below.
	 */
	private PathResolverProperty _propHomeMode =
		new PathResolverProperty(PROP_HOME_DIRECTORY, "Relative");
	private BooleanProperty _propAllowAbsolute =
		new BooleanProperty(PROP_ALLOW_ABSOLUTE, false, false, true);
	private BooleanProperty _propAllowUpDir =
		new BooleanProperty(PROP_ALLOW_UPDIR, false, false, true);
	/**
	 * When true, execute registers this component as a transaction, and commit deletes the
	 * uploaded local files.
	 */
	private BooleanProperty _propFileDelete =
		new BooleanProperty(PROP_FILE_DELETE, true, false, false);
	/**
	 * When true, the input stream is passed through unchanged. Otherwise the output carries one
	 * record per file uploaded in this call.
	 */
	private BooleanProperty _propPassStream =
		new BooleanProperty(PROP_PASS_STREAM, true, false, false);
	/**
	 * Its state is the same STATE_FILE_NOT_FOUND passed when the upload source or the destination
	 * directory is missing.
	 */
	private ExceptionProperty _propfileNotFoundException =
		new ExceptionProperty(PROP_FILE_NOT_FOUND_EXCEPTION, STATE_FILE_NOT_FOUND);
	
	/**
	 * Holds the files sent during the current execute call. uploadFile and doUpload fill it, and
	 * createStream reads it.
	 */
	private final List<File> _currentUploadedFileList = new ArrayList<File>();
	/**
	 * Accumulates uploaded files across execute calls while FileDelete is on. commit or rollback
	 * empties it.
	 */
	private final List<File> _allUploadedFileList = new ArrayList<File>();

	/**
	 * コンポーネントのインスタンスを生成します。
	 */
	public FTPUploadComponent()
	{
		getInputConnector().setAcceptType(511);
		getOutputConnector().setAcceptType(511);
		
		registProperty(_propUploadFilePath);
		registProperty(_propHomeMode);
		registProperty(_propAllowAbsolute);
		registProperty(_propAllowUpDir);
		registProperty(_propFileDelete);
		registProperty(_propPassStream);
		registProperty(_propfileNotFoundException);
	}

	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	/**
	 * Must run before execute so that getFile resolves UploadFilePath under the current
	 * AllowAbsolute and AllowUpDir settings.
	 */
	public void init(ExecuteContext context) throws FlowException
	{
		_propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
		_propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());
	}
	
	public boolean execute(ExecuteContext context) throws FlowException
	{
		// A failed earlier call skips the clear at the end of execute, so stale entries are
		// dropped here before they can reach createStream.
		_currentUploadedFileList.clear();
		if (_propFileDelete.booleanValue()) {
			context.addTransaction(this);
		}
		
		// FTP接続
		FtpInfo info = null;
		try {
			info = initFtp(context, true);
		} catch (FlowException e) {
			Exception cause = e.getOriginalException();
			// A missing destination directory arrives wrapped in a FlowException. It is reported
			// with message code 2 and the file-not-found state, and any other failure is rethrown
			// unchanged.
			if (cause instanceof DirectoryNotFoundException) {
				throw new ComponentExceptionByMessageCode(
					this, DIRECTORY_NOT_FOUND,
					((DirectoryNotFoundException)cause).getDirectoryName(),
					STATE_FILE_NOT_FOUND
				);
			} else {
				throw e;
			}
		}

		try {
			// 転送ファイル or ディレクトリ or ワイルドカード指定のファイルリストを取得する
			File source = FileOperationComponent.getFile(this, context, _propHomeMode, _propUploadFilePath.strValue());
			String sourcePath = getCanonicalPath(source);
			// Without a wildcard, this parent directory is the base that relative server paths are
			// measured from.
			String sourceBasePath = getCanonicalPath(source.getParentFile());
			
			/*
			 *  デフォルトはワイルドカードなし
			 *  転送元ファイルからワイルドカードが見つかった場合はそれより前の部分を切り出す
			 */
			int index = FtpUtility.getWildcardIndex(sourcePath);
			if (index != -1) {
				sourceBasePath = sourcePath.substring(0, sourcePath.lastIndexOf(File.separatorChar, index) + 1);
				if (sourceBasePath.endsWith(File.separator)) {
					sourceBasePath = sourceBasePath.substring(0, sourceBasePath.length() - 1);
				}
			}
			
			String baseFtpDir = null;
			try {
				// Records the server's starting directory so that every subdirectory can later be
				// entered from the same point.
				baseFtpDir = info.client.getDir();
			} catch (FtpException e) {
				throw createGeneralFtpException(e);
			} catch (SftpException e) {
				throw createGeneralFtpException(e);
			}
			
			// getFileList throws when nothing matches, so fileList.get(0) always has an element.
			List<File> fileList = getFileList(source);
			String destPath = info.path;
			// The wildcard test uses the raw property value, not the resolved canonical path.
			if (!FtpUtility.isUseWildcard(_propUploadFilePath.strValue())) {
				doUpload(info.client, fileList.get(0), destPath);
			} else {
				try {
					changeDir(info.client, info.path, true, true);
					if (!StringUtil.isEmpty(info.path)) {
						// Appending info.path makes the reset at each directory change return to
						// the destination root rather than the login directory.
						baseFtpDir = baseFtpDir + "/" + info.path;
					}

					File prev = null;
					for (File src : fileList) {
						// The server directory changes only when a file's parent differs from the
						// previous file's parent. Sorting tends to keep siblings together, and any
						// split is handled by switching again.
						if (prev == null || !prev.getParentFile().equals(src.getParentFile())) {
							String path = getCanonicalPath(src.getParentFile());
							// Gives the parent's path relative to the base, starting with a
							// separator. For example, "/data/in/sub1" minus "/data/in" leaves
							// "/sub1".
							path = path.substring(sourceBasePath.length());
							info.client.setDir(baseFtpDir);
							changeDir(info.client, path, true, true);
						}

						uploadFile(info.client, src, src.getName());
						prev = src;
					}
				} catch (FtpException | SftpException e) {
					throw createGeneralFtpException(e);
				} catch (IOException e) {
					throw createGeneralFtpException(e);
				}
			}
		} finally {
			// Runs even when an upload fails, so files already sent are still deleted at commit.
			if (_propFileDelete.booleanValue()) {
				_allUploadedFileList.addAll(_currentUploadedFileList);
			}
			// The connection is closed on both success and failure.
			termFtp(info);
		}
		
		if (_propPassStream.booleanValue()) {
			passStream();
		} else {
			StreamFactory factory = getOutputConnector().getStreamFactory();
			StreamDataRecord stream = createStream(factory.getFieldDefinition());
			factory.setProperties(stream);
			
			getOutputConnector().setStream(stream);
		}
		
		// Reached only on success. After an exception, the list is cleared at the start of the
		// next execute instead.
		_currentUploadedFileList.clear();
		
		return true;
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.execute.Transaction#commit(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	public void commit(ExecuteContext context) throws FlowException
	{
		if (!_propFileDelete.booleanValue()) {
			_allUploadedFileList.clear();
			return;
		}

		// Sorting makes the files delete in path order.
		Collections.sort(_allUploadedFileList);
		try {
			IOException caughtExcetpion = null;
			for (File file : _allUploadedFileList) {
				// Entries that have vanished are skipped, and so are directories.
				if (file.exists() && !file.isDirectory()) {
					try {
						Files.delete(file.toPath());
					} catch (IOException e) {
						// Keeps only the first failure and continues deleting the rest, then
						// reports message code 4 with that failure as its cause.
						if (caughtExcetpion == null) {
							caughtExcetpion = e;
						}
					}
				}
			}
			if (caughtExcetpion != null) {
				ComponentException ce =  new ComponentExceptionByMessageCode(this, ERROR_DELETE_FILE);
				ce.setOriginalException(caughtExcetpion);
				throw ce;
			}
		} finally {
			// The list is emptied even when a deletion failed, so files that could not be deleted
			// are not attempted again.
			_allUploadedFileList.clear();
		}
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.execute.Transaction#rollback(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	public void rollback(ExecuteContext context)
	{
		// Forgets the uploaded files without deleting them, so the local copies remain.
		_allUploadedFileList.clear();
	}

	private StreamDataRecord createStream(FieldDefinition fd)
	{
		List<Value[]> list = new ArrayList<Value[]>();
		
		for (File file : _currentUploadedFileList) {
			// Each record holds name, canonical path, last-modified date and size in bytes, in
			// that order, paired with the factory's field definition.
			Value[] values = new Value[4];
			values[0] = Value.create(file.getName());
			values[1] = Value.create(getCanonicalPath(file));
			values[2] = Value.create(new Date(file.lastModified()));
			values[3] = Value.create(file.length());
			
			list.add(values);
		}
		
		return new StreamDataRecordByList(list, fd);
	}

	/**
	 * Falls back to File.toString when canonicalization throws, and normalizes separators in both
	 * cases.
	 */
	private String getCanonicalPath(File file)
	{
		String path = file.toString();
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			// FileUtil.replaceSeparatorのみ
		}
		return FileUtil.replaceSeparator(path);
	}

	private void doUpload(FTPConnection.Client client, File src, String destName)
		throws ComponentException
	{
		try {
			if (src.isDirectory()) {
				changeDir(client, destName, true, true);
				client.upload(src, src.getName());
				_currentUploadedFileList.addAll(getFileList(new File(src, "**/*")));
			} else {
				String target = destName;
				// If the current server directory holds a directory named destName, the file goes
				// inside it under its own name. For example, destName "out" with src "a.txt"
				// yields "out/a.txt"; otherwise the file is stored as destName.
				for (FTPConnection.File file : client.getDirListing()) {
					if (file.getFilename().equals(destName) && file.isDirectory()) {
						changeDir(client, destName, true, false);
						target = src.getName();
					}
				}
				uploadFile(client, src, target);
			}
		} catch (ComponentException e) {
			// Every failure here, component errors included, is rewrapped as a general FTP
			// exception.
			throw createGeneralFtpException(e);
		} catch (FtpException | SftpException e) {
			throw createGeneralFtpException(e);
		} catch (IOException e) {
			throw createGeneralFtpException(e);
		}
	}

	private void uploadFile(FTPConnection.Client client, File src, String destName) throws FtpException, SftpException, IOException
	{
		File parentDir = src.getParentFile();
		// The client's local directory is set to the file's parent before the upload.
		client.setLocalDir(parentDir);
		
		client.upload(src, destName);
		
		// The file is recorded only after the upload returns, so a failed file is never deleted at
		// commit.
		_currentUploadedFileList.add(src);
	}

	private List<File> getFileList(File target) throws ComponentException
	{
		List<File> list = new ArrayList<File>();

		String path = getCanonicalPath(target);
		int idx = FtpUtility.getWildcardIndex(path);
		if (idx >= 0) {
			// wildcard 指定があった場合
			idx = path.lastIndexOf(File.separatorChar, idx);
			if (idx == -1) {
				// With no separator before the wildcard, the empty list leads to FILE_NOT_FOUND
				// below.
				return list; // Empty
			}

			File basedir = new File(path.substring(0, idx + 1));
			String pattern = path.substring(idx + 1);
			
			DirectoryScanner ds = new DirectoryScanner();
			ds.setBasedir(basedir);
			// Matching is case-sensitive only where the platform separator is '/'.
			ds.setCaseSensitive(File.separatorChar == '/');
			ds.setIncludes(new String[] {pattern});
			try {
				ds.scan();
			} catch (IllegalStateException e) {
				// A scan failure is reported with message code 3 and the resolved path.
				throw new ComponentExceptionByMessageCode(this, ERROR_GET_FILE_LIST, path);
			}
			
			String[] files = ds.getIncludedFiles();
			for (int i = 0; i < files.length; i++) {
				File f = new File(basedir, files[i]);
				list.add(f);
			}
		} else if (target.exists()) {
			// Without a wildcard, an existing file or directory becomes the single entry.
			list.add(target);
		}
		
		if (list.size() == 0) {
			// The message carries the raw UploadFilePath value, not the resolved path.
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _propUploadFilePath.strValue(), STATE_FILE_NOT_FOUND);
		}
		
		Collections.sort(list);
		return list;
	}

}
