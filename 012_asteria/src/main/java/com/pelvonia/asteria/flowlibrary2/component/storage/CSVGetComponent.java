/*
 * Reads one file, or every file a path matches, and emits its records on the output connector as
 * stream data objects. Records are either parsed CSV rows or raw fixed-string records split by
 * line or by byte length. execute resolves the path, queues the matches in sorted order, opens the
 * first file that reaches StartRow and emits the first batch; executeLoop then emits one batch per
 * call. A batch holds up to GetByLoop records and may run on into the next queued file, and each
 * call reads the following batch ahead into _next so it can report whether another follows. The
 * inner reader classes use the mode flags, encoding and record buffer set by init, so init must
 * run before execute.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FactoryHelper;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryFixedString;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.csv.CSVParser;
import com.pelvonia.asteria.util.csv.CSVParserFactory;
import com.pelvonia.asteria.util.io.SimpleBufferedInputStream;
import com.pelvonia.asteria.value.Value;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * This component create a Stream Data Object from a CSV file.<br>
 * 
 * <br>===Property===
 * <table border = "1">
 * <tr><th>Name</th><th>Type</th><th>Product</th><th>Deploy</th><th>Condition</th><th>Default</th><th>Replacement</th><th>Description</th></tr>
 * <tr><td>FilePath</td><td>String</td><td>✓</td><td>✓</td><td>✓</td><td></td><td>✓</td><td>Input file name or directory </td></tr>
 * <tr><td>FileEncoding</td><td>String</td><td>✓</td><td>✓</td><td>✓</td><td>(AutoDetect)</td><td>✓</td><td>This property specifies the symbol for the letter (CharCode) used in the Input file. If not specified, the chracter code are determined automatically. <br>Note : It may take some time automatically determined.</td></tr>
 * <tr><td>HomeDirectory</td><td>Enum(AbsolutePath, Working, Template, WorkFlow, Relative)</td><td>✓</td><td>✓</td><td>✓</td><td>Relative</td><td></td><td>The base directory used when FilePath is a relative path.</td></tr>
 * <tr><td>StartRow</td><td>Number(1～)</td><td>✓</td><td>✓</td><td>✓</td><td>1</td><td>✓</td><td>Specify the start line file about input.</td></tr>
 * <tr><td>GetByLoop</td><td>Number(1～)</td><td>✓</td><td>✓</td><td>✓</td><td>1</td><td>✓</td><td>The number of records stored in one stream that is passed to the output connector on each loop.</td></tr>
 * <tr><td>AllowAbsolute</td><td>boolean(1/0)</td><td></td><td>✓</td><td>✓</td><td>1</td><td></td><td>If the path is specified as the absolute path, then whether or not to allow the attribute</td></tr>
 * <tr><td>AllowUpDir</td><td>boolean(1/0)</td><td></td><td>✓</td><td>✓</td><td>1</td><td></td><td>If a relative path is specified, whether than whether to allow the reference to the upper directory is indicated depending on the attribute</td></tr>
 * <tr><td>FileNotFoundException</td><td>exception</td><td>✓</td><td>✓</td><td>✓</td><td></td><td>✓</td><td>Specify the exception must occur to continue the flow when the input file is not found (when the folder is empty as well).</td></tr>
 * <tr><td>SkipEmptyLine</td><td>boolean(1/0)</td><td></td><td></td><td></td><td>0</td><td></td><td>Whether to skip empty lines of a CSV file.</td></tr>
 * </table>
 * 
 * <br>===Exception===
 * <table border = "1">
 * <tr><th>Message Code</th><th>Description</th></tr>
 * <tr><td>1</td><td>invalid file path (<$1>)</td></tr>
 * <tr><td>2</td><td>debug message : number of files found (<$1>)</td></tr>
 * <tr><td>3</td><td>file can not be found (<$1>)</td></tr>
 * <tr><td>4</td><td>specified must not start line is greater than the number of lines the file: <$1></td></tr>
 * </table>
 * 
 */
public class CSVGetComponent extends SimpleComponent{

	/**
	 * コンポーネント名です。
	 */
	public static final String COMPONENT_NAME="CSV(Get)";
	
	/**
	 * ファイルパスが不正です。（パラメータ：ファイルパス）
	 */
	private static final String INVALID_FILE_PATH = "1";
	/**
	 * いくつかのファイルが見つかりました。（パラメータ：ファイル数）
	 */
	private static final String FIND_FILE_COUNT = "2";
	/**
	 * ファイルが見つかりません。（パラメータ：ファイルパス）
	 */
	private static final String FILE_NOT_FOUND = "3";
	/**
	 * 指定された開始行が行数を超えています。（パラメータ：行番号）
	 */
	private static final String INVALID_START_ROW = "4";

	/**
	 * Keys under which processNext attaches the current file's size and last-modified date to each
	 * batch.
	 */
	private static final String PROPERTY_FILESIZE = "FileSize";
	private static final String PROPERTY_FILEDATE = "FileDate";
	@SuppressWarnings("unused")
	private static final String PROPERTY_SKIP_EMPTY_LINE = "SkipEmptyLine";
	
	/**
	 * The same state number is given to the FileNotFoundException property and to the exception
	 * execute raises when no file matches.
	 */
	private static final int STATE_FILE_NOT_FOUND = 1;
	
	/**
	 * コンポーネント名を取得します。
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	private StringProperty _filePath;
	private StringProperty _fileEncoding;
	private PathResolverProperty _homeMode;
	private IntegerProperty _startRow;
	private IntegerProperty _getByLoop;
	private BooleanProperty _allowAbsolute;
	private BooleanProperty _allowUpDir;
	private ExceptionProperty _fileNotFound;
	private BooleanProperty _skipEmptyLine;
	
	private boolean _isCSV = true;//コネクタがCSVかどうか
	private boolean _isLength = false;//長さ指定
	private String _encoding = null;//ファイルエンコーディング
	private byte[] _recordBuf = null;//read用バッファ
	/**
	 * Reader over the file being consumed; null before execute, once the last queued file is used
	 * up, and after endFlow.
	 */
	private ReaderWrapper _reader = null;
	/**
	 * Batch read one step ahead; null means no further batch, and execute and executeLoop report
	 * exactly that.
	 */
	private StreamDataObject _next = null;
	/**
	 * Files not yet opened, taken from the front by getNextReader.
	 */
	private LinkedList _loopList = null;
	/**
	 * Path, size and date of the file most recently opened by getNextReader, attached to every
	 * batch processNext builds.
	 */
	private Value _valuePath = null;
	private Value _valueSize = null;
	private Value _valueDate = null;
	
	/**
	 * コンポーネントを構築します
	 */
	public CSVGetComponent(){
		//プロパティを生成
		_filePath = new StringProperty("FilePath", true, true);
		_fileEncoding = new StringProperty("FileEncoding", true, true, "(AutoDetect)");
		_homeMode = new PathResolverProperty("HomeDirectory", "Relative");
		_startRow = new IntegerProperty("StartRow", true, true, 1L);
		_getByLoop = new IntegerProperty("GetByLoop", true, true, 1L);
		_allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
		_allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);
		//未検出時の例外
		_fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);
		_skipEmptyLine = new BooleanProperty("SkipEmptyLine", false, false, false);
		//入出力コネクタを設定
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getOutputConnector().setAcceptType(96);
		//コンポーネントのプロパティを設定
		registerProperty(_filePath);
		registerProperty(_fileEncoding);
		registerProperty(_homeMode);
		registerProperty(_startRow);
		registerProperty(_getByLoop );
		registerProperty(_allowAbsolute);
		registerProperty(_allowUpDir);
		registerProperty(_fileNotFound);
		registerProperty(_skipEmptyLine);
	}
	
	
	//ループ有り
	public boolean loopPossibility(){
		// Output may be spread over several executeLoop calls after execute.
		return true;
	}
	
	
	/**
	 * フロー開始処理です。
	 * @param context 実行コンテキスト
	 * @throws FlowException フロー実行失敗
	 */
	@Override
	public void init(ExecuteContext context) throws FlowException {
		//ディレクトリの相対パス設定
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
		// The output factory picks the reading mode: type 32 selects CSV parsing, and any other
		// type is cast to the fixed-string factory, whose record delimiter and length set up line
		// or length splitting.
		StreamFactory factory = getOutputConnector().getStreamFactory();
		if(factory.getType() == 32){
			_isCSV = true;
		}else{
			//CSV以外は固定長
			StreamFactoryFixedString ffx = (StreamFactoryFixedString)factory;
			_isCSV = false;
			// A delimiter value of 2 selects length-based records; the buffer is sized to one
			// record and reused by every length read.
			_isLength = ffx.getRecordDelimiter() == 2;
			if(_isLength){
				_recordBuf = new byte[ffx.getRecordLength()];
			}
			// In fixed mode the encoding comes from the factory, while in CSV mode execute takes
			// it from the FileEncoding property.
			_encoding = ffx.getEncoding();
		}
	}
	
	/**
	 * フロー正常終了処理です。
	 * 
	 * @param context 実行コンテキスト
	 */
	public void endFlow(ExecuteContext context ) {
		try{
			// Close failures are ignored so the references are still cleared in finally.
			if(_reader!=null)_reader.close();
		} catch (IOException e) {
		}finally{
			//リソースを破棄
			_reader = null;
			_next = null;
			_valuePath = null;
			_valueSize = null;
			_valueDate = null;
		}
	}
	
	/**
	 * フロー異常終了処理です。
	 * 
	 * @param context 実行コンテキスト
	 */
	public void term(ExecuteContext context) {
		// Abnormal termination releases the same reader and file values as normal end.
		endFlow(context);
	}
	
	/**
	 * フロー実行中に発生する例外に自身の情報を付加します。
	 * このメソッドは、フロー実行中に例外が発生した場合、呼び出されます。<br>
	 * ファイルパスを例外のパラメータとして付加します。
	 * @param e フロー実行中に発生した例外
	 */
	public void setExceptionParam(FlowException e){
		// Adds the FilePath property value as configured, not the resolved file.
		e.addParam(_filePath.getName(), _filePath.getValue());
	}
	
	/**
	 * フローを実行し、データを生成します。
	 * 
	 * @param context 実行コンテキスト
	 * @return フローの実行が終了したか否か。(終了した場合<code>true</code>)
	 * @throws FlowException フロー実行失敗
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		if(_isCSV){
			// Re-read on each execute; a null result becomes the auto-detect marker, which is then
			// handed to the CSV parser factory.
			_encoding = FactoryHelper.parseEncoding(_fileEncoding.strValue());
			if (_encoding == null) {
				//autoDetect
				_encoding = "(AutoDetect)";
			}
		}
		// A reader left from an earlier execute is closed before the file list is rebuilt.
		if(_reader!=null){
			try {
				_reader.close();
			} catch (IOException e) {
			}
			_reader = null;
		}
		File path = _homeMode.getFile(context, _filePath.strValue());
		File basedir = path.getParentFile();
		// A resolved path with no parent directory is reported as an invalid file path.
		if (basedir == null) 
			throw new ComponentException(this.getMessage(INVALID_FILE_PATH, _filePath.strValue()));
		
		//ファイルを検索
		List result = FileSystemGetComponent.getFileList(path);
		// No match raises FILE_NOT_FOUND with the state number the FileNotFoundException property
		// is registered with.
		if (result.size() == 0) {
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);
		}
		// Several matches are logged as debug info and sorted in a new list, so the files are read
		// in the natural order of their elements.
		if (result.size() > 1){
			context.debugInfo(this.getMessage(FIND_FILE_COUNT, Integer.toString(result.size()) ));
			//ファイル名順にソート
			result = new ArrayList(result);
			Collections.sort(result);
		}
		// Rebuilt on every execute, so files queued by an earlier run are discarded.
		_loopList = new LinkedList(result);
		//開始行を満たすファイルが無い場合はnullが返る
		_reader = getNextReader();
		// Null when every queued file ends before StartRow, e.g. StartRow 5 with files of 2 and 3
		// records, where each file fails while skipping its first 4.
		if(_reader == null) {
			throw new ComponentException(this.getMessage(INVALID_START_ROW, _startRow.getValue()));
		}
		// A file that reaches StartRow but has nothing after it, e.g. StartRow 5 on a 4-record
		// file that is last in the queue, yields null here and gets the same message.
		StreamDataObject os = this.processNext();
		if(os == null){
			throw new ComponentException(this.getMessage(INVALID_START_ROW, _startRow.getValue()));
		}
		setOutputStream(os);
		// Reads the next batch now so the return value says whether executeLoop is needed; true
		// means this was the only batch.
		_next = processNext();
		return _next == null;
	}
	
	/**
	 * フローを実行し、データを生成します。
	 * 
	 * @param context 実行コンテキスト
	 * @return 次のデータがある場合1、ない場合0
	 * @throws FlowException フロー実行失敗
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {
		// Emits the batch prefetched by the previous call and prefetches the next; 0 ends the
		// loop.
		setOutputStream(_next);
		_next = processNext();
		return (_next == null)? 0 : 1;
	}
	
	private StreamDataObject processNext() throws FlowException{
		// Once the last file is used up _reader stays null, so every later call returns null
		// without touching the factory.
		if(_reader==null) return null;
		StreamDataObject os = null;
		StreamFactory factory = getOutputConnector().getStreamFactory();
		try{
			// Each batch is built between initialize and create, and terminate runs in finally
			// even when reading fails.
			factory.initialize();
			if(_isCSV){
				os = processCSV(factory, 0);
			}else{
				if(_isLength){
					os = processFixedByLength(factory, 0);
				}else{
					os = processFixedByLine(factory, 0);
				}
			}
			// The values come from the most recently opened file, so a batch that starts in one
			// file and ends in the next carries the second file's name, path, date and size;
			// FileName is the last element of the canonical path.
			if(os!=null){
				//BoxComponent props
				os.putStreamProperty("FileName", new Value(new File(_valuePath.strValue()).getName()));
				os.putStreamProperty("FilePath", _valuePath);
				os.putStreamProperty(PROPERTY_FILEDATE, _valueDate);
				os.putStreamProperty(PROPERTY_FILESIZE, _valueSize);
			}
			return os;
		}finally{
			factory.terminate();
		}
	}
	
	//CSVの行取得
	private StreamDataObject processCSV(StreamFactory factory, int addedRecordNum) throws FlowException{
		try{
			// Records already collected are carried in addedRecordNum when the method recurses
			// into the next file. Example with StartRow 1 and GetByLoop 3: files of 2 and 5 rows
			// give a first batch of both rows of the first file plus the first row of the second.
			int cnt = _getByLoop.intValue();
			while(addedRecordNum < cnt){
				String[] s = _reader.nextLine();
				if(s != null){
					// With SkipEmptyLine on, a line the parser returns as one empty field is
					// dropped without counting toward the batch; with it off the empty row is
					// added.
					if(s.length == 1 && StringUtil.isEmpty(s[0]) && _skipEmptyLine.booleanValue()) continue;
					((StreamFactoryCSV)factory).add(s);
					addedRecordNum++;
					continue;
				}
				//ファイル終端なので次のファイルへ
				_reader.close();
				// At end of file the reader is closed and the next queued file that reaches
				// StartRow is opened; when none is left the loop ends with whatever was collected.
				_reader = getNextReader();
				if(_reader != null) return processCSV(factory, addedRecordNum);
				break;
			}
			// No records at all yields null, which execute reports as a StartRow error and
			// executeLoop treats as the end of data.
			if(addedRecordNum == 0) return null;
			return factory.create();
		}catch(IOException e){
			throw new StreamException(2064, e);
		}
	}

	//行区切り固定長の行取得
	private StreamDataObject processFixedByLine(StreamFactory factory, int addedRecordNum) throws FlowException{
		try{
			// Same batching and file-crossing rules as processCSV, with raw line bytes instead of
			// parsed fields and no empty-line skipping.
			int cnt = _getByLoop.intValue();
			while(addedRecordNum < cnt){
				byte[] dat = _reader.nextBytesByLine();
				if(dat != null){
					((StreamFactoryFixedString)factory).add(dat);
					addedRecordNum++;
					continue;
				}
				_reader.close();
				_reader = getNextReader();
				if(_reader != null) return processFixedByLine(factory, addedRecordNum);
				break;
			}
			if(addedRecordNum == 0) return null;
			return factory.create();
		}catch(IOException e){
			throw new StreamException(2064, e);
		}
	}
	
	//長さ指定固定長の行取得
	private StreamDataObject processFixedByLength(StreamFactory factory, int addedRecordNum) throws FlowException{
		try{
			int cnt = _getByLoop.intValue();
			while(addedRecordNum < cnt){
				// A full record comes back as the shared record buffer, so with more than one
				// record per batch each is copied before the next read overwrites it.
				byte[] dat = _reader.nextBytesByLength();
				if(dat != null){
					//複数レコードの場合は共有バッファをコピーする
					((StreamFactoryFixedString)factory).add( cnt> 1 ? Arrays.copyOf(dat, dat.length) : dat);
					addedRecordNum++;
					continue;
				}
				_reader.close();
				_reader = getNextReader();
				if(_reader != null) return processFixedByLength(factory, addedRecordNum);
				break;
			}
			if(addedRecordNum == 0) return null;
			return factory.create();
		}catch(IOException e){
			throw new StreamException(2064, e);
		}
	}
	
	private ReaderWrapper getNextReader() throws FlowException{
		// Returns null once the queue is empty; files are removed before they are opened, so one
		// that cannot reach StartRow is dropped for good.
		if(_loopList.size() == 0) return null;
		try {
			File f = (File)_loopList.removeFirst();
			ReaderWrapper ret = null;
			// Only line-split fixed-string reading with an encoding containing utf-16 needs its
			// own line splitter; CSV, length-based and other encodings use the base wrapper.
			if(_isCSV || _isLength || _encoding.toLowerCase().indexOf("utf-16")==-1){//CSV、長さ指定、utf-16以外
				//普通に処理
				ret = new ReaderWrapper(f);
			}else{
				String enc = _encoding.toLowerCase();
				// An explicit utf-16le or utf-16be picks the matching reader; any other utf-16
				// spelling is settled from the file's first two bytes.
				if(enc.equals("utf-16le")){
					ret = new UTF16LEReaderWrapper(f);
				}else if (enc.equals("utf-16be")){
					ret = new UTF16BEReaderWrapper(f);
				}else{
					// A leading FF FE sets the output factory's Encoding to UTF-16LE and uses the
					// little-endian reader; otherwise Encoding becomes UTF-16 and the big-endian
					// reader is used.
					if(isUTF16LE(f)){
						try {
							StreamFactoryFixedString fac = (StreamFactoryFixedString)this.getOutputConnector().getStreamFactory();
							fac.addProperty("Encoding", "UTF-16LE");
						} catch (CompileException ce) {
							throw new StreamException(ce);
						}
						ret = new UTF16LEReaderWrapper(f);
					}else{
						try {
							StreamFactoryFixedString fac = (StreamFactoryFixedString)this.getOutputConnector().getStreamFactory();
							fac.addProperty("Encoding", "UTF-16");
						} catch (CompileException ce) {
							throw new StreamException(ce);
						}
						ret = new UTF16BEReaderWrapper(f);
					}
				}
			}
			// setStartRow consumes the rows before StartRow; only a file that reaches it is kept,
			// and only then are its path, size and date recorded.
			if(ret.setStartRow(_startRow.intValue())){
				_valuePath = new Value(f.getCanonicalPath());
				_valueSize = new Value(f.length());
				_valueDate = new Value(new Date(f.lastModified()));
				return ret;
			}else{
				// A file too short for StartRow is closed and the next queued file is tried
				// recursively.
				ret.close();
				return getNextReader();
			}
		} catch (IOException e) {
			throw new StreamException(2064, e);
		}
	}
	
	/**
	 * Wraps one open file and reads it in the mode init chose, using the component's flags,
	 * encoding and record buffer directly.
	 */
	private class ReaderWrapper{
		private CSVParser _parser = null;
		protected SimpleBufferedInputStream _stream = null;
		public ReaderWrapper(File file) throws ComponentException{
			boolean bReader = !_isLength;
			try {
				if(_isCSV){
					// In CSV mode reading goes through a parser built for the file and encoding
					// and then configured by the output factory; _stream stays null.
					_parser = CSVParserFactory.getInstance(file,_encoding);
					StreamFactoryCSV sf = (StreamFactoryCSV)getOutputConnector().getStreamFactory();
					sf.setupParser(_parser);
				}else{
					SimpleBufferedInputStream is = 
						new SimpleBufferedInputStream(new FileInputStream(file));
					//utf-8指定の時、BOMの取り除きがあるかもしれないためここで処理
					if(_encoding.equalsIgnoreCase("utf-8") && file.length() > 3){
						// With utf-8 and a file longer than 3 bytes, a leading byte order mark EF
						// BB BF is consumed; any other first three bytes are restored by reset.
						is.mark(3);
						byte[] buf = new byte[3];
						is.read(buf,0,3);
						if(((int)buf[0]&0xFF) != 0xEF || ((int)buf[1]&0xFF) != 0xBB || ((int)buf[2]&0xFF) != 0xBF)
							//BOMじゃないので最初に戻す／BOMあれば消費された状態になる
							is.reset();
					}
					_stream = is;
				}
			} catch (IOException e) {
				throw new ComponentException(getMessage(INVALID_FILE_PATH, _filePath.strValue()));
			}
		}
		
		public boolean setStartRow(int n) throws IOException{
			// Skips n-1 records with the read method of the current mode, so StartRow counts
			// parsed rows, fixed-length records or lines; n of 1 or less skips nothing.
			if(n==1) return true;
			for(int i=1;i<n;i++){//nが2以上の時
				Object o = null;
				if(_isCSV){
					o = nextLine();
				}else{
					if(_isLength) o = nextBytesByLength();
					else o = nextBytesByLine();
				}
				// False when the file ends first, e.g. n = 4 on a two-record file fails on the
				// third read.
				if(o==null) return false;
			}
			return true;
		}
		
		public String[] nextLine() throws IOException{
			return _parser.readNext();
		}
		
		public byte[] nextBytesByLength() throws IOException{
			// One read fills the buffer; a short read, e.g. 4 bytes with a 10-byte record length,
			// returns a new 4-byte array, while a full read returns the shared buffer itself.
			int len = _stream.read(_recordBuf);
			if(len == -1) return null;
			if(len < _recordBuf.length){
				byte[] ret = new byte[len];
				System.arraycopy(_recordBuf, 0, ret, 0, len);
				return ret;
			}
			return _recordBuf;
		}
		
		public byte[] nextBytesByLine() throws IOException{
			// Collects bytes up to CR, LF or CR LF and returns them without the terminator; an
			// empty line gives an empty array, and null comes only at end of file with nothing
			// collected.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int n = _stream.read();
			while(n!=-1){
				if(n==0x0D){
					// After a CR one byte is peeked with mark and reset, so a following LF is
					// consumed with it. Example: 41 42 0D 0A 43 gives 41 42, then 43, then null.
					_stream.mark(1);
					if(_stream.read()!='\n')_stream.reset();
					return os.toByteArray();
				}else if(n==0x0A){
					return os.toByteArray();
				}
					
				os.write((byte)n);
				n = _stream.read();
			}
			if(os.size()==0)return null;
			return os.toByteArray();
		}
		
		public void close() throws IOException {
			// Only the one this mode opened is non-null.
			if(_parser!=null)_parser.close();
			if(_stream!=null)_stream.close();
		}
		
		/**
		 * Line terminator bytes for this reader's encoding; the UTF-16 subclasses return two-byte
		 * forms.
		 */
		private byte[] newline = {'\n'};
		public byte[] getNewLineForBytesLine(){
			return newline;
		}
	}
	
	private class UTF16LEReaderWrapper extends ReaderWrapper{
		public UTF16LEReaderWrapper(File f) throws ComponentException {
			super(f);
			try {
				//BOM除去
				_stream.mark(2);
				// After the base constructor opens the stream, a little-endian byte order mark FF
				// FE is consumed; any other first two bytes are restored by reset.
				byte[] buf = new byte[2];
				_stream.read(buf,0,2);
				if(((int)buf[0]&0xFF) != 0xFF || ((int)buf[1]&0xFF) != 0xFE)
					//BOMじゃないので最初に戻す／BOMあれば消費された状態になる
					_stream.reset();
			} catch (IOException e) {
				throw new ComponentException(getMessage(INVALID_FILE_PATH, _filePath.strValue()));
			}
		}
		
		@Override
		public byte[] nextBytesByLine() throws IOException{
			// A line ends at 0A 00, at 0D 00 0A 00, or where the bytes after a 0D run out at end
			// of file; terminator bytes are not returned and an empty result is returned as null.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] dat = new byte[3];
			int n = _stream.read();
			while(n!=-1){
				if(n==0x0D){
					// Reads the three bytes that would complete CR LF; how many arrive decides the
					// case below.
					int len = _stream.read(dat,0,dat.length);
					if(len==1){
						if(dat[0]!=0){
							os.write((byte)n);
							os.write(dat[0]);
							n = _stream.read();
						}else{
							return os.size()==0 ? null : os.toByteArray();
						}
					}else if(len==2){
						return os.size()==0 ? null : os.toByteArray();
					}else if(len==3){
						if(dat[0]==0 && dat[1]==0x0A && dat[2] == 0){//CR+LF
							return os.size()==0 ? null : os.toByteArray();
						}
						// Not CR LF: the 0D and the three bytes read are kept as data and scanning
						// goes on after them.
						os.write((byte)n);
						os.write(dat);
						n = _stream.read();
					}else{
						return os.size()==0 ? null : os.toByteArray();
					}
				}else if(n==0x0A){
					// Example: 41 00 0A 00 42 00 gives 41 00, then 42 00 at end of file, then
					// null.
					int len = _stream.read(dat,0,1);
					if(len==-1)return os.toByteArray();
					if(dat[0]==0)return os.toByteArray();
					os.write((byte)n);
					os.write(dat[0]);
					n = _stream.read();
				}else{
					os.write((byte)n);
					n = _stream.read();
				}
			}
			if(os.size()==0)return null;
			return os.toByteArray();
		}
		
		private byte[] lenewline = {'\n',0};
		@Override
		public byte[] getNewLineForBytesLine(){
			return lenewline;
		}
	}
	
	private class UTF16BEReaderWrapper extends ReaderWrapper{
		public UTF16BEReaderWrapper(File f) throws ComponentException {
			super(f);
		}
		
		@Override
		public byte[] nextBytesByLine() throws IOException{
			// dat[2] holds the previous byte, starting non-zero, so 0A or 0D counts as a
			// terminator only after a zero byte; that zero has already been written and is trimmed
			// from the returned line.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] dat = new byte[]{0,0,(byte)255};//dat[2]は直前に読んだバイト
			int n = _stream.read();
			while(n!=-1){
				if(n==0x0D){
					if(dat[2]!=0){
						os.write((byte)n);
						dat[2] = (byte)n;
						n = _stream.read();
						continue;
					}
					// Reads two more bytes: 00 0A completes CR LF, a single remaining byte also
					// ends the line, and anything else is kept as data with the 0D.
					int len = _stream.read(dat,0,2);
					if(len==1){
						byte[] ob = os.toByteArray();
						return ( ob.length > 0 ? Arrays.copyOf(ob, ob.length-1) : ob );
					}else if(len==2){
						if(dat[0]==benewline[0] && dat[1] == benewline[1]){//CR+LF
							byte[] ob = os.toByteArray();
							return ( ob.length > 0 ? Arrays.copyOf(ob, ob.length-1) : ob );
						}
						os.write((byte)n);
						os.write(dat,0,2);
						n = _stream.read();
					}else{
						return os.size()==0 ? null : os.toByteArray();
					}
				}else if(n==0x0A){
					// Example: 00 41 00 0A collects 00 41 00, and dropping the final zero returns
					// 00 41.
					if(dat[2]==0){//直前が0
						byte[] ob = os.toByteArray();
						return ( ob.length > 0 ? Arrays.copyOf(ob, ob.length-1) : ob );
					}
					os.write((byte)n);
					dat[2] = (byte)n;
					n = _stream.read();
				}else{
					os.write((byte)n);
					dat[2] = (byte)n;
					n = _stream.read();
				}
			}
			if(os.size()==0)return null;
			return os.toByteArray();
		}
		
		private byte[] benewline = {0,'\n'};
		@Override
		public byte[] getNewLineForBytesLine(){
			return benewline;
		}
	}
	
	private boolean isUTF16LE(File f) {
		// Opens and closes its own stream to test for a leading FF FE, so the reader opened
		// afterwards still starts at the first byte.
		SimpleBufferedInputStream is = null;
		try{
			is = new SimpleBufferedInputStream(new FileInputStream(f));
			byte[] buf = new byte[2];
			is.read(buf, 0, 2);
			return ((int)buf[0]&0xFF) == 0xFF && ((int)buf[1]&0xFF) == 0xFE;
		} catch (IOException e) {
			return true;
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException ie){}
			}
		}
	}
}
