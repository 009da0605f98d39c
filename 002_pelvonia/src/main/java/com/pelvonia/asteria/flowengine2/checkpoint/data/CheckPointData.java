/*
 * Holds a snapshot of a flow run, built from an ExecuteContext, and saves it as a Java-serialized
 * .cpd file beside a .cpsd file that holds the stream contents. write asks getStoreDataFiles for
 * the target file. That method names files from the flow start time and request ID, and raises a
 * numeric suffix when earlier checkpoints of the same request exist. write saves the stream first,
 * swaps in an empty stream while serializing this object, then puts the original back. read
 * reverses this: it deserializes the object, rebinds the store directory to the file's folder and
 * rebuilds the stream from the .cpsd file, after which applyPropertiesToWorkInfo hands the state
 * to a FlowWorkInfo.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.data;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.data.FlowData;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * チェックポイントデータクラス。
 * フロー定義、ストリーム、インスタンス変数等をチェックポイントデータとし、保持するクラスです。
 * チェックポイントデータの格納処理、読み込み処理を行います。
 */
public class CheckPointData extends FlowData implements Serializable {
	/**
	 * Fixed serialization version that ObjectInputStream checks when read deserializes a .cpd
	 * file; changing it makes existing checkpoint files fail to deserialize.
	 */
	static final long serialVersionUID = -3853583471392771300L;
    public static final String OLD_FILE = "old";			//古いファイル
    public static final String NEW_FILE = "new";			//新しいファイル

    public static final String REQUEST_STATUS_RETRY_WAITING = "waiting";						  // リトライ待ち
    public static final String REQUEST_STATUS_RETRY_PREPARING = "preparing";						  // 準備中

    private static final String CHECK_POINT_DATA_FILE_SUFFIX = ".cpd";			//データファイル拡張子
    private static final String CHECK_POINT_STREAM_DATA_FILE_SUFFIX = ".cpsd";	//ストリーム用データファイル拡張子
    private static final String CHECK_POINT_DATA_FILE_SEPARATOR = "-";			//データファイル区切り文字１
    private static final String CHECK_POINT_DATA_FILE_SEPARATOR2 = "_";			//データファイル区切り文字２

    /**
     * Shared by all instances; commons-lang FastDateFormat is thread-safe and formats in the
     * default time zone, giving the 14-character time prefix of data file names.
     */
    private static FastDateFormat yyyyMMddHHmmssFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * Must equal the length of the yyyyMMddHHmmss output, because StoreFileFilter expects the
     * "-requestId" part to start exactly at this index; as a non-transient instance field it is
     * also serialized with every checkpoint.
     */
    private int CHECK_POINT_DATA_FILE_DATE_PREFIX_LENGTH = 14;

    private Date		_reStartFlow = null;				// フロー再開始日時
    private String		_checkPointStatus = null;			// チェックポイントステータス
    private String		_checkPointReStartStatus = null;	// チェックポイント再実行ステータス
    private int			_streamType = 0;					// ストリームタイプ
    private File		_checkPointDataFileDirectory = null;// ストアディレクトリ
    /**
     * Bare file name, with no directory, of the .cpsd file written by writeStream; read resolves
     * it against the .cpd file's folder, and null means no stream file is expected.
     */
    private String		_streamDataFileName = null;			// ストリームデータファイル名
    /**
     * The 60-second default holds only for an instance built with the no-argument constructor and
     * never set; the context constructor overwrites it.
     */
    private int			_retryInterval = 60;				// リトライ秒数
    private int			_maxRetryCount = 0;					// 最大リトライ回数
    private int			_retryCount = 0;					// リトライしているかのカウント
    private String		_ownerServerId = null;				// チェックポイントファイル所有者ID
    private String		_startServerId = null;				// 起動者サーバーID
    private String		_restartServerId = null;			// 再実行サーバーID
	private boolean		_otherServerRetry = true;			// 他サーバーのリトライ実行可否
	/**
	 * -1 means no adjustment; setAdjustContext sets it to 1, and applyPropertiesToWorkInfo uses
	 * any positive value as the mode in place of the execute mode.
	 */
	private int			_adjustContext = -1;				// グループフローのステータス調整用コンテキスト

    public CheckPointData() {
    }

    /**
     * ExecuteContextからチェックポイントデータを作成します。
     */
    public CheckPointData(ExecuteContext context) {
        super(context);

        // On a re-run the checkpoint start becomes the flow start and the context's start time in
        // epoch milliseconds becomes the restart time; otherwise these keep what the superclass
        // constructor left.
        if (context.isReRunContext()) {
            //　再実行コンテキストの場合のみチェックポイント情報はセットされる
            _checkPointStatus = context.getCheckPointStatus();
            _startFlow = context.getCheckPointStart();
            _reStartFlow = new Date(context.getStartTime());
        }

        // Retry settings and the store directory are copied whether or not this is a re-run, so a
        // first checkpoint already carries the limits used when it is retried later.
        setMaxRetryCount(context.getMaxRetryCount());
        setRetryInterval(context.getRetryInterval());
        setRetryCount(context.getRetryCount());
        setOtherServerRetry(context.canOtherServerRetry());
        setCheckPointDataFileDir(context.getCheckPointDataFileDir());
    }

    /**
     * ストアディレクトリをセットします。
     */
    public void setCheckPointDataFileDir(File dir) {
        _checkPointDataFileDirectory = dir;
    }

    /**
     * フローの再実行日時を返します。
     */
    public Date getFlowReStart() {
        return _reStartFlow;
    }

    /**
     * チェックポイントステータスを返します。
     */
    public String getCheckPointStatus() {
        return _checkPointStatus;
    }

    /**
     * チェックポイント再実行ステータスを返します。
     */
    public String getCheckPointReStartStatus() {
        return _checkPointReStartStatus;
    }

    /**
     * ストリームタイプを返します。
     * @see com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject#getType()
     */
    public int getStreamType() {
        return _streamType;
    }

    /**
     * ストリームタイプを定義します
     */
    public void setStreamType() {
        // 0 stands for no stream; otherwise the type code comes from the current stream, so call
        // this only after the stream has been set.
        _streamType = (getStream() != null) ? getStream().getType() : 0;
    }

    /**
     * リトライ回数を返します。
     */
    public int getRetryCount() {
        return _retryCount;
    }

    /**
     * リトライ回数を定義します。
     */
    public void setRetryCount(int value) {
        _retryCount = value;
    }

    /**
     * リトライ秒数を返します。
     */
    public int getRetryInterval() {
        return _retryInterval;
    }

    /**
     * リトライ秒数を定義します。
     */
    public void setRetryInterval(int value) {
        _retryInterval = value;
    }

    /**
     * 最大リトライ回数を返します。
     */
    public int getMaxRetryCount() {
        return _maxRetryCount;
    }

    /**
     * 最大リトライ回数を定義します。
     */
    public void setMaxRetryCount(int value) {
        _maxRetryCount = value;
    }

    /**
     * 他の FlowEngine サーバーでリトライ実行が可能の場合にtrueを返す。
     */
    public boolean canOtherServerRetry() {
        return _otherServerRetry;
    }

    /**
     * 他の FlowEngine サーバーでリトライ実行を許可する場合にtrueを設定する。
     */
    public void setOtherServerRetry(boolean value) {
        _otherServerRetry = value;
    }

    /**
     * ユニークなチェックポイントファイル所有者IDを返します。
     */
    public String getOwnerServerId() {
        return _ownerServerId;
    }

    /**
     * ユニークなチェックポイントファイル所有者IDを定義します。
     */
    public void setOwnerServerId(String id) {
        _ownerServerId = id;
    }

    /**
     * 起動者サーバーIDを返します。
     */
    public String getStartServerId() {
        return _startServerId;
    }

    /**
     * 起動者サーバーIDを定義します。
     */
    public void setStartServerId(String id) {
        _startServerId = id;
    }

    /**
     * 再実行者サーバーIDを返します。
     */
    public String getRestartServerId() {
        return _restartServerId;
    }

    /**
     * 再実行者サーバーIDを定義します。
     */
    public void setRestartServerId(String id) {
        _restartServerId = id;
    }

    /**
	 * チェックポイント作成時のステータスを定義します。
	 */
    public void setCheckPointStatus(boolean isReRun, String componentStatus, String restartStatus) {
        // The restart status is replaced only on a re-run; on a first run the earlier value, null
        // for a new instance, stays.
        _checkPointStatus = componentStatus;
        if (isReRun) {
            _checkPointReStartStatus = restartStatus;
        }
    }

	/**
	 * グループフローステータスを再計算するため、計算用ステータスにセットします。
	 */
    public void setAdjustContext() {
		// 実行モードを取得します。
    	int mode = getExecuteMode();
        // 実行モードが 2 以上の場合は調整用コンテキストを 1 にします。
        if (mode >= 2) {
    		// For example, execute mode 3 sets this to 1, so the work info later runs in mode 1;
    		// modes below 2 leave the field as it was.
    		_adjustContext = 1;
        }
    }

    /**
     * Copies the saved state into info for re-execution; null-guarded values are set only when
     * present, so info keeps its own values for them otherwise.
     */
    public void applyPropertiesToWorkInfo(Flow flow, FlowSession session, FlowWorkInfo info) {
        if (getFlowVaribales() != null) info.setFlowVaribales(getFlowVaribales());

        info.setFlow(flow);

        if (_adjustContext > 0) {
        	info.setMode(_adjustContext);			// グループフローステータス調整モードの場合
        } else {
	        info.setMode(getExecuteMode());
        }
        info.setSession(session);
        info.setStream(getStream());
        info.setParam(getParams());

        info.setBreakInfoList(getBreakInfoList());
        if (getSystemVariables() != null) info.setSystemVariables(getSystemVariables());

        info.setCheckPointStatus(getCheckPointStatus());
        info.setCheckPointStart(getFlowStart());
        info.setIndependentMap(getIndependentMap());

        if(getProjectVariables() != null) info.setProjectVariables(getProjectVariables());

        if(getPastSessionVariables() != null) info.setPastSessionVariables(getPastSessionVariables());

        if(getStatusValue() != null) info.setStatusValue(getStatusValue());

        info.setMaxRetryCount(getMaxRetryCount());
        info.setRetryInterval(getRetryInterval());
        info.setRetryCount(getRetryCount());
        info.setOtherServerRetry(canOtherServerRetry());
        info.setCheckPointDataFileDir(_checkPointDataFileDirectory);

        // Runs last, so that info.setStream has already received the current stream before
        // clearStreamData is called.
        clearStreamData();
    }

    /**
     * プロジェクトIDを返します。
     */
    public ProjectId getProjectId() {
        // A new ProjectId is built from the owner and project on every call.
        return new ProjectId(getProjectOwner(), getProject());
    }

    /**
     *  .cpd データファイルから対応するストリーム用の .cpsd ファイルを取得します。
     */
    public static File getStreamDataFileFromDataFile(File dataFile) {
        String dataFileName = dataFile.getName();
        // Replaces the text after the last dot with .cpsd in the same folder, so a-b_2.cpd becomes
        // a-b_2.cpsd; a name without a dot makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        return new File(dataFile.getParentFile(), dataFileName.substring(0, dataFileName.lastIndexOf(".")) + CHECK_POINT_STREAM_DATA_FILE_SUFFIX);
    }

    /**
     * <file>_rc.txt で終わるコード変換ファイルと、
     * 編集フロー用データファイルである <file>.txt と <file>.bin を取得します。
     * @return 一覧の順番は <br>
     *          1. _rc.txt で終わるコード変換ファイル <br>
     *          2. .bin で終わる編集フロー temp ファイル <br>
     *          3. .txt で終わる編集フロー用データファイル <br>
	 */
    public static File[] getAdditionalStreamFilesFromDataFile(File dataFile) {
    	// e.g. data.cpd から data というベースの名前を求める
        String dataFileName = dataFile.getName();
        String baseName = dataFileName.substring(0, dataFileName.lastIndexOf("."));

        File parentFile = dataFile.getParentFile();

        // Only File objects are built; none of the three files is checked for existence, and the
        // list keeps the order documented above.
        List<File> files = new ArrayList<File>();
        files.add(new File(parentFile, baseName + "_rc.txt")); 	// コード変換用
        files.add(new File(parentFile, baseName +  ".bin"));	// 編集フロー temp ファイル用
        files.add(new File(parentFile, baseName +  ".txt"));	// 編集フロー用

    	return files.toArray(new File[files.size()]);
    }

    /**
     *  格納先のチェックポイントデータファイル（新規と既存の最新）を決定します。
     */
    private CheckPointDataFiles getStoreDataFiles(File dir) {
        // A directory set by the context or by read takes precedence; only when it is null is an
        // hour folder under dir used.
        File dateTimeDir = _checkPointDataFileDirectory;
        
        //ストアディレクトリ定義がない場合は年月日時のディレクトリを作成し、ファイルを格納
        if(dateTimeDir == null) {
            dateTimeDir = new File(dir,getFlowStartYYYYMMDDHH());
        }

        //ストアディレクトリがない場合は作成
        if(!dateTimeDir.exists()) {
            dateTimeDir.mkdirs();
        }

        File oldFile = null;
        File file = null;
        // Collects earlier .cpd files of the same request in the target folder; the newest of them
        // becomes the old file, and its suffix sets the next number.
        File[] files = dateTimeDir.listFiles(new StoreFileFilter(getRequestId()));
        if (files.length == 0) {
            //同じリクエストIDのチェックポイントがない場合は、新規チェックポイントファイル名を作成
            file = new File(dateTimeDir,getCheckPointDataFileName(getRequestId(),null));
        } else {
            int intNo = 1;
            oldFile = getNewestFile(files);
            // Example: a newest file "<14 digits>-r7_2.cpd" yields suffix 2, so the new file is
            // "<14 digits>-r7_3.cpd"; a newest file without "_", the unnumbered first checkpoint,
            // yields "_1". The 14 digits come from the current flow start.
            if (oldFile.getName().indexOf(CHECK_POINT_DATA_FILE_SEPARATOR2) != -1) {
                String strNo = oldFile.getName().substring(oldFile.getName().indexOf(CHECK_POINT_DATA_FILE_SEPARATOR2) + 1
                                                , oldFile.getName().indexOf(CHECK_POINT_DATA_FILE_SUFFIX));
                intNo = Integer.parseInt(strNo);
                intNo = intNo + 1;
            }
            //同一リクエストのチェックポイントファイルが存在する場合は新しいファイル名
            file = new File(dateTimeDir,getCheckPointDataFileName(getRequestId(),String.valueOf(intNo)));
        }

        // The old file is null when no earlier checkpoint of this request exists.
        return new CheckPointDataFiles(file, oldFile);
    }

    /**
     *  最新のデータファイルを示す java.io.File オブジェクトを返します。
     */
    private File getNewestFile(File[] files) {
        // Callers must pass a non-empty array; when modification times are equal, the earlier
        // array element is kept.
        File res = files[0];

        for (int i=1; i<files.length; i++) {
            if (res.lastModified() < files[i].lastModified()) {
                res = files[i];
            }
        }
        return res;
    }

    /**
     *  ファイル名を返します。
     */
    private String getCheckPointDataFileName(String requestId,String no) {
        // Produces "<yyyyMMddHHmmss>-<requestId>.cpd", or "<yyyyMMddHHmmss>-<requestId>_<no>.cpd"
        // when no is given.
        StringBuilder sb = new StringBuilder(getFlowStartYYYYMMDDHHMMSS())
                                .append(CHECK_POINT_DATA_FILE_SEPARATOR)
                                .append(getRequestId());

        if (no != null) {
            sb.append(CHECK_POINT_DATA_FILE_SEPARATOR2)
            .append(no);
        }
        sb.append(CHECK_POINT_DATA_FILE_SUFFIX);

        return sb.toString();
    }

    /**
     * チェックポイントファイルのフィルター
     */
    private class StoreFileFilter implements FilenameFilter {
        private String _prefix = "";
        public StoreFileFilter(String requestId) {
            _prefix = CHECK_POINT_DATA_FILE_SEPARATOR + requestId;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Accepts a name only when "-" plus the request ID starts right after the 14-character
            // time prefix and the name ends in .cpd, so .cpsd files and other requests' files are
            // left out.
            return name.indexOf(_prefix) == CHECK_POINT_DATA_FILE_DATE_PREFIX_LENGTH && name.endsWith(CHECK_POINT_DATA_FILE_SUFFIX);
        }
    }

    /**
     * チェックポイントデータとストリームを書き込みます。
     *
     * @param doWrite　trueの場合は新しいファイルを書き込む
     * @throws IOException
     */
    public CheckPointDataFiles write(File dir, boolean doWrite) throws IOException {

        // Directories are created and file names resolved even when doWrite is false.
        CheckPointDataFiles files = getStoreDataFiles(dir);
        StreamDataObject oldStream = null;
        if (doWrite) {
            // The stream goes to its own .cpsd file first, so the object serialized below carries
            // only an empty stream plus the name of that file.
            try {
                //バイナリファイルを生成
                writeStream(getStreamDataFileFromDataFile(files.getNewFile()));

                //バイナリを別ファイルに出力したストリームのデータを破棄
                oldStream = clearDataOfStreamDataObject();
            } catch (StreamException e) {
                throw new IOException(e);
            }

            //チェックポイントファイルを生成
            BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(files.getNewFile()));
            // Serializes the whole object, including inherited state and the empty placeholder
            // stream.
            try {
                ObjectOutputStream oos = new ObjectOutputStream(bout);
                try {
                    oos.writeObject(this);
                } finally {
                    oos.flush();
                    oos.close();
                }
            } finally {
                bout.close();
            }
        } else {
            //書き込まない場合は新しく作成しない
            files.setNewFile(files.getOldFile());
        }

        //退避したストリーム情報をCheckPointDataにセット
        if (oldStream != null) {
            // Puts back the original stream only when it was swapped out above, so after writing
            // this object again holds its full stream.
            setStream(oldStream);
        }

        // When doWrite is false, the returned new file equals the old one, which is null if no
        // earlier checkpoint of this request exists.
        return files;
    }

    /**
     * ストリームデータを書き込む
     */
    private void writeStream(File targetFile) throws IOException, StreamException {
        // Needs a non-null stream; the stored name is what read later resolves through
        // getStreamDataFile.
        StreamDataObject stream = getStream();
        stream.writeCheckpointFile(targetFile);
        _streamDataFileName = targetFile.getName();
    }

    /**
     * チェックポイントデータ移動後データを破棄する
     */
    private StreamDataObject clearDataOfStreamDataObject() throws StreamException {
        // Returns the original stream so write can restore it; the replacement is an empty stream
        // made by the factory that matches the original stream's kind.
        StreamDataObject oldStream = getStream();
        StreamFactory factory = StreamFactory.getInstance(oldStream);
        StreamDataObject stream = null;

        //ストリームデータの種類によって空のストリームデータを作成
        if(factory instanceof StreamFactoryFixedString) {
            stream = ((StreamFactoryFixedString)factory).createEmptyStreamWithoutDefaultEncoding();
        } else if(factory instanceof StreamFactoryParameterList) {
            stream = ((StreamFactoryParameterList)factory).create();
        } else if(factory instanceof StreamFactoryCSV) {
            stream = factory.createEmptyStream();
            //	フィールド名を出力している場合のみ、先頭行をスキップする。
            if (((StreamDataCSV)oldStream).isOutputFieldName()) {
	            try {
		            ((StreamFactoryCSV)factory).addProperty("StartRow", "2");	//先頭行をスキップ
				} catch (CompileException e) {
					// A failure to set StartRow is only printed; the empty stream is still
					// installed below.
					e.printStackTrace();
				}
            }
        } else {
            stream = factory.createEmptyStream();
        }
        
        // Text-based factories also apply their properties to the new empty stream.
        if(factory instanceof StreamFactoryText) {
            ((StreamFactoryText)factory).doSetProperties(stream, true);
        }
        
        setStream(stream);
        return oldStream;
    }

    /**
     * チェックポイントデータファイルからCheckPointDataを読み込みます。
     *
     * @param f
     * @return CheckPointData
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static CheckPointData read(File f) throws IOException, ClassNotFoundException {
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
        try {
            ObjectInputStream ois = new ObjectInputStream(bis);
            try {
                //	チェックポイントデータを読み込みます。
                CheckPointData checkPointData = (CheckPointData)ois.readObject();
                // The stored directory becomes the folder the file was read from, so
                // getStoreDataFiles later writes new checkpoints into that folder.
                File parentDir = f.getParentFile();
                checkPointData.setCheckPointDataFileDir(parentDir);

                //ストリームデータを読み込みます。
                File streamDataFile = checkPointData.getStreamDataFile(parentDir);
                // getStreamDataFile returns null when no stream file was recorded, and throws
                // FileNotFoundException when one was recorded but is missing, so no checkpoint is
                // returned then.
                if(streamDataFile != null) {
                    try {
                        StreamDataObject stream = checkPointData.getStream();
                        StreamFactory factory = StreamFactory.getInstance(stream);
                        // For CSV streams, the start row kept in the deserialized stream is handed
                        // to the factory before the stream is rebuilt.
                        if (stream instanceof StreamDataCSV) {
                        	StreamDataCSV streamCSV = (StreamDataCSV)stream;
	                        try {
	                        	((StreamFactoryCSV)factory).addPropertyForReCreate("StartRow", String.valueOf(streamCSV.getStartRow()));	//先頭行をスキップ
							} catch (CompileException e) {
								e.printStackTrace();
							}
                        }

                        // The empty placeholder stream from deserialization is replaced by one
                        // recreated from the .cpsd contents.
                        StreamDataObject newStream = factory.createFromCheckpoint(streamDataFile);
                        checkPointData.setStream(newStream);
                    } catch (StreamException e) {
                        throw new IOException(e);
                    }
                }
                return checkPointData;
            } finally {
                ois.close();
            }
        } finally {
            bis.close();
        }

    }

    /**
     * ストリームデータファイルを返します。
     */
    private File getStreamDataFile(File dir) throws FileNotFoundException {

        // Resolved against dir, which read passes as the .cpd file's folder.
        if(_streamDataFileName != null) {

            File file = new File(dir, _streamDataFileName);

            if (file.exists()) {
                return file;
            } else {
                throw new FileNotFoundException(file.getAbsolutePath());
            }
        }

        return null;

    }

    /**
     *  チェックポイントファイル名用の年月日時分秒を返します。
     */
    private static String formatDateForCheckPointFileName(Date date) {
        // Formats in the JVM's default time zone, so the prefix follows local clock time.
        return yyyyMMddHHmmssFormat.format(date);
    }

    /**
     * 年月日時分秒を返します。
     */
    private String getFlowStartYYYYMMDDHHMMSS() {
        // Empty string when no start time is known.
        String res = "";
        if (_startFlow != null) {
            res = formatDateForCheckPointFileName(_startFlow);
        }
        return res;
    }

    /**
     * 年月日時を返します。
     */
    private String getFlowStartYYYYMMDDHH() {
        // The hour-folder name comes from the inherited formatDateTime; it is empty when no start
        // time is known.
        String res = "";
        if (_startFlow != null) {
            res = formatDateTime(_startFlow);
        }
        return res;
    }

    /**
     * Diagnostic entry point: prints whether the default time zone is in daylight saving time at
     * the epoch and its offset there in milliseconds. If a path is given, it then reads that
     * checkpoint file and discards the result, so only a thrown exception shows a problem.
     */
    public static void main(String[] args) {
        //サマータイムの場合と通常時の差異を確認
        try {
            System.out.println("DaylightTime=" + TimeZone.getDefault().inDaylightTime(new java.sql.Date(0L)));
            System.out.println("Offset=" + TimeZone.getDefault().getOffset(new java.sql.Date(0L).getTime()));

            if (args.length > 0) {
                read(new File(args[0]));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
