/*
 * Downloads the files that match the configured remote path over FTP or SFTP and hands them on as
 * output streams. execute lists the matching names, sorts them and emits one stream for a single
 * match, or a container with one stream per file for several. When the loop property is set and
 * more than one file matched, execute emits only the first file and queues the rest in loopList;
 * executeLoop then takes one file per call until the queue is empty. When file deletion is
 * enabled, the component registers itself as a transaction and records each downloaded path in
 * deleteList; commit deletes those files on the server and rollback only forgets them. execute,
 * executeLoop and commit each open their own connection with initFtp and close it with termFtp in
 * a finally block.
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
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.sftp.SftpException;
import com.pelvonia.asteria.util.inet.sftp.SftpFileNotFoundException;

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
 * FTP Get Component.
 */
public class FTPClientGetComponent extends FTPClientComponent implements Transaction {
    /*
     * Property.
     */
    private StringProperty fileEncodingProp;
    /**
     * When true, downloaded files are not removed at once; they are deleted from the server in
     * commit.
     */
    private BooleanProperty fileDeleteProp;
    /**
     * When true, the server timestamp is fetched for the FileDate stream property; otherwise
     * FileDate is the epoch (time 0).
     */
    private BooleanProperty fileDateGetProp;
    private BooleanProperty loopProp;
    /**
     * Exception property tied to STATE_FILE_NOT_FOUND, which every file-not-found and
     * directory-not-found error in this class reports.
     */
    private ExceptionProperty fileNotFoundExceptionProp;

    /**
     * ループ処理で未処理のファイルのリスト.
     */
    private LinkedList loopList;

    /**
     * ファイル削除リスト.
     */
    private ArrayList deleteList;

    /*
     * Property name.
     */
    private static final String FILE_ENCODING_PROPERTY = "FileEncoding";
    private static final String FILE_DATE_GET_PROPERTY = "FileDateGet";
    private static final String FILE_DELETE_PROPERTY = "FileDelete";
    private static final String LOOP_PROCESS_PROPERTY = "LoopProcess";
    /**
     * Stream property keys that createStream writes on every output stream, next to "FilePath".
     */
    private static final String FILESIZE_PROPERTY = "FileSize";
    private static final String FILEDATE_PROPERTY = "FileDate";

    /**
     * コンポーネント表示名.
     */
    private static final String COMPONENT_NAME = "FTP(Get)";

    // エラーメッセージコード
    private static final String FILE_NOT_FOUND = "1";
    /**
     * Used when initFtp fails with a DirectoryNotFoundException; it reports the directory name
     * with the same state as FILE_NOT_FOUND.
     */
    private static final String DIRECTORY_NOT_FOUND = "2";

    /**
     * 例外プロパティ名.
     */
    private static final String FILE_NOT_FOUND_EXCEPTION_PROPERTY = "FileNotFoundException";

    // 状態コード
    private static final int STATE_FILE_NOT_FOUND = 1;

    /**
     * コンストラクタ.
     */
    public FTPClientGetComponent() {
        super();
        getInputConnector().setAcceptType(511);
	// Any number of incoming links is accepted.
	getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
        getOutputConnector().setAcceptType(487);

        fileDeleteProp = new BooleanProperty(FILE_DELETE_PROPERTY, false, false, false);
        fileDateGetProp = new BooleanProperty(FILE_DATE_GET_PROPERTY, false, false, true);
        loopProp = new BooleanProperty(LOOP_PROCESS_PROPERTY, false, false, false);
        fileEncodingProp = new StringProperty(FILE_ENCODING_PROPERTY, false, false);
	fileNotFoundExceptionProp = new ExceptionProperty(FILE_NOT_FOUND_EXCEPTION_PROPERTY,
	                                                  STATE_FILE_NOT_FOUND);
        // Both lists live as long as the component instance, so their contents carry over between
        // execute, executeLoop, commit and rollback.
        deleteList = new ArrayList();
	loopList = new LinkedList();

	registProperty(fileDeleteProp);
	registProperty(fileDateGetProp);
	registProperty(loopProp);
	registProperty(fileEncodingProp);
	registProperty(fileNotFoundExceptionProp);
    }

    /**
     * ループ処理プロパティの値を返す。
     *
     * @return ループ処理状態
     */
    public boolean loopPossibility()
    {
        // Reports only the configured setting, not whether files are still waiting in loopList.
        return loopProp.booleanValue();
    }

    /**
     * 実行.
     *
     * @param context 実行コンテキスト.
     * @return 次のコンポーネントへの分岐結果. ループ処理を開始した場合はfalse.
     * @exception FlowException フローエラーが発生した場合.
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        // Registering before connecting means commit and rollback run for this execution even if a
        // later step fails; with nothing recorded, commit deletes nothing.
        if (fileDeleteProp.booleanValue()) {
            context.addTransaction(this);
        }

        //接続
        FtpInfo info = null;
        try {
            info = initFtp(context, false);
        } catch (FlowException e) {
            // Only a DirectoryNotFoundException wrapped as the original exception is mapped to
            // DIRECTORY_NOT_FOUND; any other connection failure is rethrown unchanged.
            Exception jex = e.getOriginalException();
            if (jex instanceof DirectoryNotFoundException) {
                throw new ComponentExceptionByMessageCode(this, DIRECTORY_NOT_FOUND,
                                     ((DirectoryNotFoundException)jex).getDirectoryName(),
                                     STATE_FILE_NOT_FOUND);
            }
            throw e;
        }


        try {
            List l = null;
            try {
                l = FtpUtility.getSimpleFileList(info.client, info.path);
            } catch (FtpException fe) {
                throw createGeneralFtpExceptionOrFileNotFoundException(
                    info.client, info.path, fe);
            } catch (SftpException se) {
                throw createGeneralFtpExceptionOrFileNotFoundException(
                    info.client, info.path, se);
            }

            // An empty listing reports the configured path property value, not info.path.
            if (l.size() == 0) {
                throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND,
                                            _filePathProp.strValue(),
                                            STATE_FILE_NOT_FOUND);
            }

            //ファイル名のソート
            Collections.sort(l, new Comparator() {
                // Plain string order by character codes, so "a10.txt" sorts before "a2.txt", and
                // upper case sorts before lower case.
                public int compare(Object o1, Object o2) {
                    return o1.toString().compareTo(o2.toString());
                }
             });

            // Loop mode starts only with more than one match; a single match takes the else branch
            // below even when looping is on. Example: three matches emit the first file now, leave
            // two in loopList, and execute returns false.
            if (loopProp.booleanValue() && l.size() > 1) {
                // ループする場合
                loopList.addAll(l);
                //ストリーム設定
               StreamDataObject stream = createStream(info.client,
                                                       (String)loopList.removeFirst(),
                                                       context);
		getOutputConnector().setStream(stream);
                return false;
            }

            // All files are downloaded within this one call, and the context is notified after
            // each file.
            if (l.size() > 1) {
                StreamFactory factory = getOutputConnector().getStreamFactory();
                StreamDataContainer container = new StreamDataContainer(
                    factory.getType());
                Iterator iter = l.iterator();
                while (iter.hasNext()) {
                    StreamDataObject stream = createStream(info.client,
                                                           (String)iter.next(),
                                                           context);
                    container.addStream(stream);
                    context.notifyRunning();
                }
		getOutputConnector().setStream(container);

            } else {
                //ストリーム設定
                StreamDataObject stream = createStream(info.client, (String)l.get(0), context);
		getOutputConnector().setStream(stream);
            }

            return true;
        } catch (FlowException fe) {
	    throw fe;
        } finally {
            // Runs on every exit, including the loop-mode return false; info is always set here
            // because a failing initFtp throws before this try.
            termFtp(info);
        }
    }

    /**
     * LoopCount用の実行処理メソッド.
     *
     * @param context 実行コンテキスト.
     * @exception FlowException フローエラーが発生した場合.
     */
    public int executeLoop(ExecuteContext context) throws FlowException
    {
        // Each loop step registers the transaction again, so files downloaded by later steps are
        // also covered by commit.
        if (fileDeleteProp.booleanValue()) {
            context.addTransaction(this);
        }

        //接続
        FtpInfo info = initFtp(context, false);
        // Must be called only while loopList still has entries; removeFirst on an empty LinkedList
        // throws NoSuchElementException. Unlike execute, a missing directory is not mapped to
        // DIRECTORY_NOT_FOUND here.
        try {
            //LoopListからファイルを取り出す。
            String file = (String)loopList.removeFirst();

            //ストリーム設定
            StreamDataObject stream = createStream(info.client, file, context);
	    // The method then returns 1 while files remain and 0 after the last one; with two queued
	    // files, the first call returns 1 and the second returns 0.
	    getOutputConnector().setStream(stream);

            //LoopListが空になるまで処理する。
            return (loopList.size() == 0) ? 0 : 1;

        } catch (FlowException fe) {
	    throw fe;
        } finally {
            termFtp(info);
        }
    }

    /**
     * コミット.
     *
     * @param context 実行コンテキスト.
     * @exception FlowException フローエラーが発生した場合.
     */
    public void commit(ExecuteContext context) throws FlowException {
        // With deletion disabled, commit does nothing, not even connect.
        if (!fileDeleteProp.booleanValue()) {
	    return;
	}

	FtpInfo info = initFtp(context, false);
	try {
            // Files are deleted in the order they were downloaded; the first FTP or SFTP error
            // stops the remaining deletions.
            for (int i = 0; i < deleteList.size(); i++) {
                String file = (String)deleteList.get(i);
                info.client.deleteFile(file);
            }
        } catch (FtpException fe) {
	    throw createGeneralFtpException(fe);
        } catch (SftpException se) {
	    throw createGeneralFtpException(se);
        } finally {
            // The list is cleared even after a failure, so files that were not deleted are not
            // retried by a later commit.
            deleteList.clear();
            termFtp(info);
	}
    }

    /**
     * ロールバック.
     *
     * @param context 実行コンテキスト.
     */
    public void rollback(ExecuteContext context) {
        // Only the pending deletions are dropped; the downloaded files stay on the server, and
        // loopList is left as it is.
        if (fileDeleteProp.booleanValue()) {
            deleteList.clear();
        }
    }

    /**
     * Downloads one file, wraps its bytes according to the output factory type, sets FilePath,
     * FileDate and FileSize, and records the path for deletion when that is enabled.
     */
    private StreamDataObject createStream(FTPConnection.Client client,
                                          String file, ExecuteContext context)
        throws StreamException, ComponentException {
        //ストリーム設定
        StreamFactory factory = getOutputConnector().getStreamFactory();
        try {
            //ダウンロード
            if (context.isDebugEnabled()) {
                context.debug("DownloadFile :" + file);
            }
	    FileInfo info = downloadFile(client, file, context);

            StreamDataObject stream = null;
            // Binary factory types get the raw bytes, text factory types get the bytes plus an
            // encoding, and any other type throws an unchecked IllegalStateException.
            switch (factory.getType()) {
            case 1:
            case 64:
	    case 128:
            case 256:
                stream = factory.create(info.data);
                break;
            case 2:
            case 4:
            case 32:
                // When no encoding can be parsed from the property, the JISAutoDetect charset is
                // used.
                String enc = FactoryHelper.parseEncoding(fileEncodingProp.strValue());
                if (enc == null) {
                    enc = "JISAutoDetect";
                }
                stream = ((StreamFactoryText)factory).create(info.data, enc);
                break;
            default:
                throw new IllegalStateException();
            }
            stream.putStreamProperty("FilePath", new Value(file));
            stream.putStreamProperty(FILEDATE_PROPERTY, new Value(info.date));
            stream.putStreamProperty(FILESIZE_PROPERTY, new Value(info.data.length));
            if (fileDeleteProp.booleanValue()) {
                // The contains check stops a path from being listed twice, for example when the
                // same file is downloaded again before commit.
                if (!deleteList.contains(file)) {
                    deleteList.add(file);
                }
	    }
            return stream;
        } catch (FtpException fe) {
            throw createGeneralFtpExceptionOrFileNotFoundException(client, file, fe);
        } catch (SftpException se) {
            throw createGeneralFtpExceptionOrFileNotFoundException(client, file, se);
        } catch (IOException ioe) {
            throw new ComponentException(ioe);
        }
    }

    /**
     * Holds the downloaded bytes and the timestamp, which is the epoch when no date was fetched.
     */
    private static class FileInfo {
        public byte[] data;
        public Date date;
        FileInfo(byte[] data, Date date) {
            this.data = data;
            this.date = date;
        }
    }

    private FileInfo downloadFile(FTPConnection.Client client,
                                    String file, ExecuteContext context)
        throws FtpException, SftpException, IOException {
        // The temp file and the client's local directory are both the project owner's home, so
        // downloading by the temp file's simple name writes into that file.
        File homeDir = new File(context.getProjectOwner().getHomeDirectory());
        client.setLocalDir(homeDir);
        File tempFile = File.createTempFile("ftpget", null, homeDir);
        long timestamp = 0;
        if (fileDateGetProp.booleanValue()) {
            Date d = null;
            // Only an FtpException is ignored here; an SftpException propagates, and a null date
            // also leaves timestamp at 0.
            try {
	        d = client.getFileTimestamp(file);
            } catch (FtpException fe) {
                // 日付を取得できない場合は無視し、日付は0とする
            }
            if (d != null) {
                timestamp = d.getTime();
            }
        }
        try {
            // The whole file is read into memory; the temp file is deleted in the finally block
            // even when the download or the read fails.
            client.download(tempFile.getName(), file);
            byte[] b = FileUtil.readFile(tempFile);
            return new FileInfo(b, new Date(timestamp));
        } finally {
            tempFile.delete();
        }
    }

    private ComponentException createGeneralFtpExceptionOrFileNotFoundException(
        FTPConnection.Client client,
        String path, FtpException fe) {
        // Any reply code from 550 through 559 is reported as FILE_NOT_FOUND for the given path and
        // keeps the original exception; other codes become a general FTP error.
        if (client.getResponseCode() >= 550 &&
            client.getResponseCode() < 560) {
            ComponentException ce = new ComponentExceptionByMessageCode(
                this, FILE_NOT_FOUND, path,  STATE_FILE_NOT_FOUND);
            ce.setOriginalException(fe);
            return ce;
        }
        return createGeneralFtpException(fe);
    }

    private ComponentException createGeneralFtpExceptionOrFileNotFoundException(
        FTPConnection.Client client,
        String path, SftpException se) {
        // For SFTP, only the SftpFileNotFoundException subtype counts as file not found.
        if (se instanceof SftpFileNotFoundException) {
            ComponentException ce = new ComponentExceptionByMessageCode(
                this, FILE_NOT_FOUND, path,  STATE_FILE_NOT_FOUND);
            ce.setOriginalException(se);
            return ce;
        }
        return createGeneralFtpException(se);
    }

    /**
     * コンポーネント名を取得する.
     * @return コンポーネント名.
     */
    public String getComponentName() {
        return COMPONENT_NAME;
    }
}
