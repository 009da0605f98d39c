/*
 * Downloads the files that match the configured remote path over FTP or SFTP and sends them out as
 * output streams. execute lists the matching names, sorts them, and then emits one stream, one
 * container holding all of them, or, in loop mode with several matches, only the first. In that
 * last case the rest wait in loopList for executeLoop to emit one per call. Each file goes through
 * a temporary local file. With the delete option on, downloaded names collect in deleteList and
 * are removed from the server only in commit.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.FTPConnection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FactoryHelper;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.sftp.SftpException;
import com.pelvonia.asteria.util.inet.sftp.SftpFileNotFoundException;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * FTPクライアント(Get)コンポーネント
 * 
 */
public class FTPClientGetComponent extends FTPClientComponent implements Transaction {
	private StringProperty fileEncodingProp;
	private BooleanProperty fileDeleteProp;
	private BooleanProperty fileDateGetProp;
	private BooleanProperty loopProp;
	private ExceptionProperty fileNotFoundExceptionProp;
	
	/**
	 * Names still to emit in loop mode, filled by execute and drained from the front by
	 * executeLoop; it persists on the instance between calls.
	 */
	private LinkedList<String> loopList;
	
	/**
	 * Remote names downloaded while the delete option is on, kept without duplicates; commit
	 * consumes it, and both commit and rollback clear it.
	 */
	private ArrayList<String> deleteList;

	/** プロパティ：文字セット */
	private final static String FILE_ENCODING_PROPERTY = "FileEncoding";
	/** プロパティ：ファイル日付取得 */
	private final static String FILE_DATE_GET_PROPERTY = "FileDateGet";
	/** プロパティ：ファイル削除 */
	private final static String FILE_DELETE_PROPERTY = "FileDelete";
	/** プロパティ：パスループ */
	private final static String LOOP_PROCESS_PROPERTY = "LoopProcess";

	/** プロパティ：ファイルサイズ */
	private final static String FILESIZE_PROPERTY = "FileSize";
	/** プロパティ：ファイル日付 */
	private final static String FILEDATE_PROPERTY = "FileDate";

	/** コンポーネント名(GUI上の名前) */
	private final static String COMPONENT_NAME = "FTP(Get)";

	/** メッセージID：ファイルが存在しない */
	private final static String FILE_NOT_FOUND = "1";
	/** メッセージID：ディレクトリが存在しない */
	private final static String DIRECTORY_NOT_FOUND = "2";

	/** 実行時例外プロパティ：ファイルが存在しない */
	private final static String FILE_NOT_FOUND_EXCEPTION_PROPERTY = "FileNotFoundException";

	/** 実行時例外プロパティの状態値：ファイルが存在しない */
	private final static int STATE_FILE_NOT_FOUND = 1;

	/**
	 * コンストラクタ
	 */
	public FTPClientGetComponent() {
		// 入力コネクタ設定
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		// 出力コネクタ設定
		getOutputConnector().setAcceptType(999);
		// プロパティ
		fileDeleteProp = new BooleanProperty(FILE_DELETE_PROPERTY, false,
			false, false);
		fileDateGetProp = new BooleanProperty(FILE_DATE_GET_PROPERTY, false,
			false, true);
		loopProp = new BooleanProperty(LOOP_PROCESS_PROPERTY, false, false,
			false);
		fileEncodingProp = new StringProperty(FILE_ENCODING_PROPERTY, false,
			false);
		fileNotFoundExceptionProp = new ExceptionProperty(
			FILE_NOT_FOUND_EXCEPTION_PROPERTY, STATE_FILE_NOT_FOUND);
		
		deleteList = new ArrayList<>();
		loopList = new LinkedList<>();

		// プロパティ追加
		registerProperty(fileDeleteProp);
		registerProperty(fileDateGetProp);
		registerProperty(loopProp);
		registerProperty(fileEncodingProp);
		registerProperty(fileNotFoundExceptionProp);
	}

	/**
	 * Reports whether loop mode is on; execute returns false in this mode only when more than one
	 * file matched.
	 */
	public boolean loopPossibility() {
		return loopProp.booleanValue();
	}
	
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		// Registering as a transaction lets commit later delete the names that createStream
		// records in deleteList.
		if (fileDeleteProp.booleanValue()) {
			context.addTransaction(this);
		}
		FtpInfo info = null;
		try {
			info = initFtp(context, false);
		} catch (FlowException e) {
			Exception e2 = e.getOriginalException();
			// A missing directory becomes a DIRECTORY_NOT_FOUND message but reuses
			// STATE_FILE_NOT_FOUND, so it fires the same exception property as a missing file.
			if (e2 instanceof DirectoryNotFoundException) {
				throw new ComponentExceptionByMessageCode(this,
					DIRECTORY_NOT_FOUND,
					((DirectoryNotFoundException) e2).getDirectoryName(),
					STATE_FILE_NOT_FOUND);
			} else {
				throw e;
			}
		}
		try {
			// ファイル名一覧取得
			List<String> results = null;
			try {
				// FTP replies 550 to 559 and SftpFileNotFoundException are turned into
				// FILE_NOT_FOUND for info.path; any other error becomes a general FTP exception.
				results = FtpUtility.getSimpleFileList(info.client, info.path);
			} catch (FtpException e) {
				// FTPエラーからVAエラーへ変換
				throw createGeneralFtpExceptionOrFileNotFoundException(
						info.client, info.path, e);
			} catch (SftpException e) {
				throw createGeneralFtpExceptionOrFileNotFoundException(
						info.client, info.path, e);
			}
			
			// An empty listing is also reported as file-not-found, but it names the configured
			// path property rather than the resolved info.path.
			if (results.size() == 0) {
				throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND,
						this._filePathProp.strValue(), STATE_FILE_NOT_FOUND);
			}
			
			// Natural String order compares char codes and is case-sensitive, so "B.csv" comes
			// before "a.csv"; the container order and the loop order follow this.
			Collections.sort(results, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
			});
			
			// Example: with matches a, b and c, execute emits a and leaves [b, c]; executeLoop
			// then emits b and returns 1, then emits c and returns 0. A single match in loop mode
			// takes the plain path below and returns true.
			if (loopProp.booleanValue() && results.size() > 1) {
				// ループ処理
				loopList.addAll(results);
	
				StreamDataObject stream = createStream(
						info.client, loopList.removeFirst(), context);
	
				getOutputConnector().setStream(stream);
				return false;
			} else {
				if (results.size() > 1) {
					// コンテナを返す
					StreamFactory factory = getOutputConnector()
							.getStreamFactory();
					// The container is created with the output factory's type, and notifyRunning
					// is called after each file is downloaded.
					StreamDataContainer container = new StreamDataContainer(factory
							.getType()); 
					Iterator<String> iter = results.iterator();
					while (iter.hasNext()) {
						StreamDataObject stream = createStream(
								info.client, iter.next(), context);
						container.addStream(stream);
						context.notifyRunning();
					}
					getOutputConnector().setStream(container);
					return true;
				} else {
					StreamDataObject stream = createStream(
							info.client, results.get(0), context);
					getOutputConnector().setStream(stream);
					return true;
				}
			}
		} catch (FlowException e) {
			throw e;
		} finally {
			// info is non-null here because an initFtp failure is thrown before this try, so the
			// connection is always ended.
			termFtp(info);
		}
	}
	
	/**
	 * ループ実行
	 * @param context
	 * @return
	 * @throws FlowException
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {
		if (fileDeleteProp.booleanValue()) {
			context.addTransaction(this);
		}
		// Each loop step opens its own connection and closes it in the finally block.
		FtpInfo info = initFtp(context, false);
		try {
			// Precondition: loopList must be non-empty, that is, execute returned false or the
			// previous call returned 1; removeFirst throws on an empty list.
			String file = loopList.removeFirst();
			StreamDataObject stream = createStream(
					info.client, file, context);

			getOutputConnector().setStream(stream);
			return (loopList.size() == 0 ? 0 : 1);
		} catch (FlowException e) {
			throw e;
		} finally {
			termFtp(info);
		}
	}

	@Override
	public void commit(ExecuteContext context) throws FlowException {
		if (!fileDeleteProp.booleanValue()) {
			return;
		}

		FtpInfo info = initFtp(context, false);
		try {
			// Deletion follows download order; the first failure ends the loop, and the finally
			// block clears the list anyway.
			for (int i = 0; i < deleteList.size(); i++) {
				String file = deleteList.get(i);
				info.client.deleteFile(file);
			}
		} catch (FtpException e) {
			throw createGeneralFtpException(e);
		} catch (SftpException e) {
			throw createGeneralFtpException(e);
		} finally {
			deleteList.clear();
			termFtp(info);
		}
	}

	@Override
	public void rollback(ExecuteContext context) {
		// 実行前削除されたかもしれないので、削除ファイル名はクリア
		if (fileDeleteProp.booleanValue()) {
			// Only forgets the recorded names; it deletes nothing on the server.
			deleteList.clear();
		}
	}

	/**
	 * 出力データ生成
	 * 
	 * @param client
	 * @param file
	 * @param context
	 * @return
	 * @throws StreamException
	 * @throws ComponentException
	 */
	private StreamDataObject createStream(FTPConnection.Client client,
			String file, ExecuteContext context) throws StreamException,
			ComponentException {
		StreamDataObject stream = null;
		StreamFactory factory = getOutputConnector().getStreamFactory();

		FileInfo info = null;
		try {
			if (context.isDebugEnabled()) {
				context.debug("DownloadFile :" + file);
			}
			info = downloadFile(client, file, context);

			// The first group of factory types is built from the file alone, the second through
			// StreamFactoryText with a charset, and any other type throws IllegalStateException.
			switch (factory.getType()) {
			case 1:
			case 64:
			case 128:
			case 256:
			case 512:
				stream = factory.create(info.file);
				break;
			case 2:
			case 4:
			case 32:
				String enc = FactoryHelper.parseEncoding(this.fileEncodingProp
						.strValue());
				if (enc == null) {
					// Java's auto-detecting charset for Japanese text is used when the property
					// gives no encoding.
					enc = "JISAutoDetect";
				}
				stream = ((StreamFactoryText) factory)
						.create(info.file, enc);
				break;
			default:
				throw new IllegalStateException();
			}
			stream.putStreamProperty("FilePath",
					new Value(file));
			// The date is epoch 0 when date retrieval is off or the timestamp lookup failed.
			stream.putStreamProperty(FILEDATE_PROPERTY, new Value(
					info.date));
			// The size is read from the local temporary copy, before the finally block deletes it.
			stream.putStreamProperty(FILESIZE_PROPERTY,
					new Value(info.file.length()));
			// DELETEリストに追加
			if (fileDeleteProp.booleanValue()) {
				// A name is recorded only after its stream was built, and the contains check keeps
				// a file downloaded twice from being deleted twice.
				if (!deleteList.contains(file)) {
					deleteList.add(file);
				}
			}
			return stream;
		} catch (FtpException e) {
			// FTPエラーからVAエラーへ変換
			throw createGeneralFtpExceptionOrFileNotFoundException(
					client, file, e);
		} catch (SftpException e) {
			throw createGeneralFtpExceptionOrFileNotFoundException(
					client, file, e);
		} catch (IOException e) {
			ComponentException ex = new ComponentException(e);
			throw ex;
		} finally {
			// info is null when downloadFile threw, and downloadFile then handles its own
			// temporary file.
			if (info != null && info.file != null) {
				info.file.delete();
			}
		}
	}
	
	/**
	 * Pairs the local temporary copy with the remote timestamp, or epoch 0 when no timestamp was
	 * read.
	 */
	private static class FileInfo {
		public File file;
		public Date date;

		FileInfo(File file, Date date) {
			this.file = file;
			this.date = date;
		}
	}

	/**
	 * ダウンロード処理
	 * @param client
	 * @param file
	 * @param context
	 * @return
	 * @throws FtpException
	 * @throws SftpException
	 * @throws IOException
	 */
	private FileInfo downloadFile(FTPConnection.Client client, String file,
			ExecuteContext context) throws FtpException, SftpException,
			IOException {
		// The home directory is both the client's local directory and the place of the temporary
		// file, so download needs only the temporary file's bare name.
		File homeDir = new File(context.getProjectOwner().getHomeDirectory());
		client.setLocalDir(homeDir);
		File tempFile = File.createTempFile("ftpget", null, homeDir);
		// タイムスタンプ取得
		long timestamp = 0;
		// Only FtpException is ignored here, which leaves timestamp at 0; an SftpException from
		// the lookup propagates.
		if (fileDateGetProp.booleanValue()) {
			// タイムスタンプ取得
			// 失敗しても無視する
			Date fileDate = null;
			try {
				fileDate = client.getFileTimestamp(file);
			} catch (FtpException e) {
				// ignore
			}
			if (fileDate != null) {
				timestamp = fileDate.getTime();
			}
		}
		try {
			// はじめにダウンロードして、それから削除する
			client.download(tempFile.getName(), file); // 例外はそのまま返す
		} catch (FtpException | IOException e) {
			// DownloadFileで例外発生時はファイルを削除する
			tempFile.delete();
			throw e;
		}
		return new FileInfo(tempFile, new Date(timestamp));
	}

	private ComponentException createGeneralFtpExceptionOrFileNotFoundException(
			FTPConnection.Client client, String path, FtpException e) {
		// For example, reply 550 maps to FILE_NOT_FOUND with the original exception attached,
		// while 530 becomes a general FTP exception.
		if (client.getResponseCode() >= 550
				&& client.getResponseCode() < 560) {
			ComponentException ce = new ComponentExceptionByMessageCode(this,
					FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);
			ce.setOriginalException(e);
			return ce;
		} else {
			return this.createGeneralFtpException(e);
		}
	}

	private ComponentException createGeneralFtpExceptionOrFileNotFoundException(
			FTPConnection.Client client, String path, SftpException e) {
		// SFTP has no reply code, so the exception subtype decides whether the file was missing.
		if (e instanceof SftpFileNotFoundException) {
			ComponentException ce = new ComponentExceptionByMessageCode(this,
					FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);
			ce.setOriginalException(e);
			return ce;
		} else {
			return this.createGeneralFtpException(e);
		}
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

}
