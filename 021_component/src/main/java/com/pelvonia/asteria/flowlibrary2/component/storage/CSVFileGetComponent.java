/*
 * Reads rows from the CSV files that match the FilePath property and emits them as output streams:
 * one stream per record when LoopProcess is on, otherwise all rows at once. execute resolves the
 * path, sorts multiple matches and keeps them in _loopFileList. getNextReader takes files from
 * that list, wraps each in a ParserWrapper positioned at StartRow, and records the file's path,
 * size and date for setStreamProperty. In loop mode execute emits the first stream and prefetches
 * the next into _nextstream, and executeLoop keeps emitting and prefetching until none remains.
 * Otherwise one stream is built from a single file, or a container holding one stream per file.
 * init must run before execute because it fixes the stream form and the separator and quote
 * characters; endFlow and term close the open reader and drop the cached state.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FactoryHelper;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.io.EncodingReaderFactory;
import com.pelvonia.asteria.util.parsers.CSVParser;
import com.pelvonia.asteria.util.parsers.ParseException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * CSVファイルからデータストリームを取得するDataInputComponentです。
 * 
 */
public class CSVFileGetComponent extends SimpleComponent {

	public static final String COMPONENT_NAME = "CSVFile(Get)";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	// Message Code
	private static final String INVALID_FILE_PATH = "1";

	private static final String FIND_FILE_COUNT = "2";

	private static final String FILE_NOT_FOUND = "3";

	private static final String INVALID_START_ROW = "4";

	private static final String IMPOPER_ROW_RANGE = "5";

	private static final String CSV_RECORD_NOT_FOUND = "6";

	private static final String FAILED_PARSE = "7";

	// Peroperty: Other
	private static final String PROPERTY_FILESIZE = "FileSize";

	private static final String PROPERTY_FILEDATE = "FileDate";

	// EnumProperty
	private static final String SEPALATOR_TAB = "<tab>";

	private static final String SEPALATOR_CO = ",";

	private static final String SEPALATOR_SP = "<space>";

	private static final String SEPALATOR_SC = ";";

	private static final String SEPALATOR_NONE = "<none>";

	private static final String QUOTEBY_NONE = "(none)";

	private static final String QUOTEBY_DQ = "\"";

	private static final String QUOTEBY_SQ = "'";

	private static final String MODE_XLS = "Excel";

	private static final String MODE_NORMAL = "Normal";

	/**
	 * Exception state shared by the FileNotFoundException property and the exception thrown in
	 * execute when the resolved path matches no file.
	 */
	private static final int STATE_FILE_NOT_FOUND = 1;

	/**
	 * Resolved against HomeDirectory through _homeMode in execute; the resolved path may match
	 * several files.
	 */
	private StringProperty _filePath = new StringProperty("FilePath", true, true);

	/**
	 * The default text goes through FactoryHelper.parseEncoding like any other value; whenever
	 * that yields null the parser is opened with JISAutoDetect.
	 */
	private StringProperty _fileEncoding = new StringProperty("FileEncoding", true, true, "(AutoDetect)");

	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");

	private EnumProperty _sepalatorMode = new EnumProperty("Separator", true, false, SEPALATOR_CO);

	private EnumProperty _quotebyMode = new EnumProperty("QuotedBy", true, false, QUOTEBY_DQ);

	private BooleanProperty _loopprocess = new BooleanProperty("LoopProcess", true, false, false);

	/**
	 * 1-based first row to read, applied to every file by ParserWrapper.setStartRow, which
	 * consumes the rows before it.
	 */
	private IntegerProperty _startRow = new IntegerProperty("StartRow", true, true, 1L);

	/**
	 * Last row to read, counted per file; 0 means no upper limit. Example: StartRow 3 and EndRow 5
	 * yield rows 3, 4 and 5 of each file.
	 */
	private IntegerProperty _endRow = new IntegerProperty("EndRow", true, true, 0L);

	private IntegerProperty _CSVRecordCount = new IntegerProperty("CSVRecordCount", false, true, 0L);

	private EnumProperty _parsemode = new EnumProperty("ParseMode", true, false, MODE_XLS);

	/**
	 * Copied onto _homeMode in init, together with AllowUpDir, so a change takes effect only at
	 * the next init.
	 */
	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);

	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);

	private ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);

	/**
	 * Re-derived from FileEncoding both in execute and in each ParserWrapper constructor.
	 */
	private String _encoding = null;

	/** ストリームの形式 レコード形式=true CSV形式=false */
	private boolean _isRecord = true;

	/** 今まで取り込んだレコードの数 */
	private int _record_count;

	/** データをパースするパーサラッパ */
	private ParserWrapper _reader = null;

	/** ストリームからストリームを取り出す場合にストアしておくデータ */
	private StreamDataObject _nextstream = null;

	/** 読み込む一覧 */
	private LinkedList _loopFileList = null;

	/**
	 * Set together with the size and date in getNextReader once a file is positioned, and attached
	 * to streams by setStreamProperty, so each stream carries the attributes of the file it was
	 * read from.
	 */
	private Value _valuePath = null; // ストリームに設定するファイルのパス

	private Value _valueSize = null; // ストリームに設定するファイルの大きさ

	private Value _valueDate = null; // ストリームに設定するファイルの更新日

	/**
	 * Computed in init from the Separator and QuotedBy properties and applied to every parser
	 * created by getNextReader.
	 */
	private char _sepalater_char;

	private char _escape_char;

	/**
	 * コンストラクタ
	 */
	public CSVFileGetComponent() {
		// Adds the selectable values for Separator, QuotedBy and ParseMode to their enumerations,
		// then registers every property.
		super();
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getOutputConnector().setAcceptType(48); // ファクトリのデータ形式でデータを扱う
		_sepalatorMode.addEnumeration(SEPALATOR_TAB); // データ区切り文字
		_sepalatorMode.addEnumeration(SEPALATOR_CO); // データ区切り文字
		_sepalatorMode.addEnumeration(SEPALATOR_SP); // データ区切り文字
		_sepalatorMode.addEnumeration(SEPALATOR_SC); // データ区切り文字
		_sepalatorMode.addEnumeration(SEPALATOR_NONE); // データ区切り文字
		_quotebyMode.addEnumeration(QUOTEBY_NONE); // データ囲文字
		_quotebyMode.addEnumeration(QUOTEBY_DQ); // データ囲文字
		_quotebyMode.addEnumeration(QUOTEBY_SQ); // データ囲文字
		_parsemode.addEnumeration(MODE_XLS); // パース処理の形式(Excel形式の分割)
		_parsemode.addEnumeration(MODE_NORMAL); // パース処理の形式(Normalな分割)
		registProperty(_filePath);
		registProperty(_fileEncoding);
		registProperty(_homeMode);
		registProperty(_sepalatorMode);
		registProperty(_quotebyMode);
		registProperty(_loopprocess);
		registProperty(_startRow);
		registProperty(_endRow);
		registProperty(_CSVRecordCount);
		registProperty(_parsemode);
		registProperty(_allowAbsolute);
		registProperty(_allowUpDir);
		registProperty(_fileNotFound);
	}

	/**
	 * Returns the LoopProcess setting, which also selects the per-record branch in execute.
	 */
	public boolean loopPossibility() {
		return _loopprocess.booleanValue();
	}

	public void init(ExecuteContext context) throws FlowException {
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());

		StreamFactory factory = getOutputConnector().getStreamFactory();
		// Any factory type other than 32 keeps record form, where each row is converted to Values
		// using the factory's field definition.
		if (factory.getType() == 32) { // CSV形式の時
			_isRecord = false;
		}
		_sepalater_char = FactoryHelper.parseSeparator(_sepalatorMode.toString());
		_escape_char = FactoryHelper.parseQuotedBy(_quotebyMode.toString());
	}

	/**
	 * An IOException from close is swallowed, so the finally block always clears the reader and
	 * the cached file attributes.
	 */
	public void endFlow(ExecuteContext context) { // ENDを受け取った際
		try {
			if (_reader != null) {
				_reader.close();
			}
		} catch (IOException e) {
		} finally {
			_reader = null;
			_nextstream = null;
			_valuePath = null;
			_valueSize = null;
			_valueDate = null;
		}
	}

	/**
	 * Performs the same cleanup as endFlow.
	 */
	public void term(ExecuteContext context) {
		endFlow(context);
	}

	public void setExceptionParam(FlowException e) {
		// Adds the configured FilePath value to the exception's parameters.
		e.addParam(_filePath.getName(), _filePath.getValue());
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		_encoding = FactoryHelper.parseEncoding(_fileEncoding.strValue());
		if (_encoding == null) {
			_encoding = "JISAutoDetect";
		}
		// A reader left open by an earlier run is closed before the files are listed again.
		if (_reader != null) {
			try {
				_reader.close();
			} catch (IOException e) {
			}
			_reader = null;
		}
		// ファイル取得
		File path = _homeMode.getFile(context, _filePath.strValue());
		// A path with no parent directory cannot be listed and is rejected before any search.
		File basedir = path.getParentFile();

		// パス名チェック
		if (basedir == null) {
			// 処理続行不可（パスの形式異常）
			throw new ComponentException(getMessage(INVALID_FILE_PATH, _filePath.strValue()));
		}
		List result = FileSystemGetComponent.getFileList(path);
		if (result.size() == 0) { // ファイルが1つも存在しない場合
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);
		}
		// With several matches the list is copied and sorted, so files are read in File's natural
		// path order.
		if (result.size() > 1) { // 条件に合うファイルが複数存在する場合
			context.debugInfo(getMessage(FIND_FILE_COUNT, Integer.toString(result.size())));
			result = new ArrayList(result);
			Collections.sort(result);
		}
		// getNextReader removes files from the front of this list, so after the call below it
		// holds only the files not yet opened.
		_loopFileList = new LinkedList(result);
		// A null reader means no matched file could be positioned at StartRow, because
		// getNextReader skips such files.
		_reader = getNextReader();
		if (_reader == null) {
			// 設定された行からの取り込みが出来ない
			throw new ComponentException(getMessage(INVALID_START_ROW, _startRow.getValue()));
		}
		_record_count = 0; // レコードカウントの初期化
		// EndRow 0 disables the range check; otherwise, for example, StartRow 6 with EndRow 4 is
		// rejected.
		if (_endRow.intValue() != 0) { // 終了行が設定されている場合
			if (_endRow.intValue() < _startRow.intValue()) { // 範囲の指定が正しくない場合
				throw new ComponentException(getMessage(IMPOPER_ROW_RANGE,
						"start row [" + _startRow.intValue() + "] end row [" + _endRow.intValue() + "]"));
			}
		}
		// The first stream is emitted now and the following one prefetched into _nextstream; the
		// method returns true only when nothing is left for executeLoop.
		if (_loopprocess.booleanValue()) { // ユーザ設定が繰り返しの場合
			StreamDataObject os = getNextStream(context);
			if (os == null) {
				// 設定された行からの取り込みが出来ない
				throw new ComponentException(getMessage(INVALID_START_ROW, _startRow.getValue()));
			}
			setOutputStream(os);
			_CSVRecordCount.setValue(_record_count);
			_nextstream = getNextStream(context);
			return _nextstream == null;
		} else {
			// コンテナ構築 (ReaderをネクストしてCSVStreamを構築、コンテナに入れる。
			if (_loopFileList.size() > 0) { // 対象ファイルが1つより多い場合
				// コンテナ作成
				StreamDataContainer container = createStreamContainer(context);
				if (container.getRecordCount() == 0) { // 読み込む対象行が取得できなかった場合
					throw new ComponentException(getMessage(CSV_RECORD_NOT_FOUND));
				}
				setOutputStream(container);
			} else { // 単一ストリームの場合
				// The first file was the only usable one, so all of its rows go into one stream
				// and _record_count equals the rows read.
				StreamDataObject stream = createStream(context);
				if (_record_count == 0) { // 読み込む対象行が取得できなかった場合
					throw new ComponentException(getMessage(CSV_RECORD_NOT_FOUND));
				}
				setOutputStream(stream);
			}
			// In this branch _record_count is the total number of rows read across all files.
			_CSVRecordCount.setValue(_record_count);
			return true;
		}
	}

	/**
	 * Emits the stream prefetched by the previous call and fetches the next, returning 0 once none
	 * remains and 1 otherwise. CSVRecordCount is set before the prefetch, so it equals the number
	 * of streams emitted: 1 after execute, 2 after the first executeLoop.
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {
		setOutputStream(_nextstream);
		_CSVRecordCount.setValue(_record_count);
		_nextstream = getNextStream(context);
		return _nextstream == null ? 0 : 1;
	}

	/**
	 * String配列からValueのリストを生成する。
	 * 
	 * @param str_ary
	 *            文字列の配列
	 * @return 変換されたValueのリスト
	 * @throws ValueConvertException
	 *             変換が失敗した時
	 */
	private List convStrArrayToValueList(String[] str_ary) throws ValueConvertException {
		// Wraps the converted row as the single element of a list, giving StreamDataRecordByList a
		// one-record body; null or empty input yields null.
		if (str_ary == null || str_ary.length == 0) {
			return null;
		} else {
			List list = new ArrayList();
			list.add(convStrArrayToValueArray(str_ary));
			return list;
		}
	}

	/**
	 * String配列をValue配列に変換する。
	 * 
	 * @param str_ary
	 *            文字列の配列
	 * @return 変換されたValueの配列
	 * @throws ValueConvertException
	 *             変換失敗時
	 */
	private Value[] convStrArrayToValueArray(String[] str_ary) throws ValueConvertException {
		if (str_ary == null) {
			return new Value[0];
		} else {
			FieldDefinition fdef = getOutputConnector().getStreamFactory().getFieldDefinition();
			// The array is sized by the output field definition, not by the record. With 3 fields,
			// the record {"a","b"} gets a null Value for the third field, and a 5-column record
			// keeps only its first 3 columns.
			Value[] values = new Value[fdef.getFieldCount()];
			for (int idx = 0; idx < fdef.getFieldCount(); idx++) {
				Field fd = fdef.getField(idx);
				if (idx >= str_ary.length) {
					values[idx] = new Value(fd.getValueType(), null);
				} else {
					// Each text is converted to its field's value type; a failed conversion
					// surfaces as ValueConvertException.
					values[idx] = new Value(fd.getValueType(), str_ary[idx]);
				}
			}
			return values;
		}
	}

	/**
	 * CSVファイルを行ごとに取得し、ストリームを作成する。
	 * 
	 * @return 作成したストリーム、読み込む行が無い場合は null
	 * @throws FlowException
	 */
	private StreamDataObject processCSV() throws FlowException {
		// When the current file is exhausted it is closed and the next usable file is opened,
		// recursing until a row is found or no file remains, so files without rows in range are
		// passed over.
		try {
			String[] s = _reader.nextRecord();
			if (s == null) {
				_reader.close();
				_reader = getNextReader(); // 次のリーダを取得
				return _reader == null ? null : processCSV();
			} else {
				List list = new ArrayList();
				// Each record becomes a one-row StreamDataCSV.
				list.add(s);
				return new StreamDataCSV(list);
			}
		} catch (ParseException pe) { // パース処理時におけるエラー
			throw new ComponentException(getMessage(FAILED_PARSE, pe.getMessage()));
		} catch (IOException e) { // リーダ、パーサのクローズ処理におけるエラー
			throw new ComponentException(getMessage(FAILED_PARSE, e.getMessage()));
		}
	}

	/**
	 * ストリームを1レコード分生成する。
	 * 
	 * @return 作成したストリーム
	 * @throws FlowException
	 */
	private StreamDataObject processRecord() throws FlowException {
		try {
			String[] s = _reader.nextRecord();
			if (s == null) { // レコードがnullになったら次のストリームを取ってくる
				_reader.close();
				_reader = getNextReader();
				return _reader == null ? null : processRecord(); // 再帰
			} else {
				// The record is converted against the output field definition and returned as a
				// one-record stream.
				List list = convStrArrayToValueList(s);
				return new StreamDataRecordByList(list, getOutputConnector().getStreamFactory()
						.getFieldDefinition());
			}
		} catch (ValueConvertException ve) {
			throw new StreamException(2121, ve);
		} catch (ParseException pe) { // パース処理時におけるエラー
			throw new ComponentException(getMessage(FAILED_PARSE, pe.getMessage()));
		} catch (IOException e) { // リーダ、パーサのクローズ処理におけるエラー
			throw new ComponentException(getMessage(FAILED_PARSE, e.getMessage()));
		}
	}

	/**
	 * 次のストリームを取得する。
	 * 
	 * @param context
	 * @return 取得されたストリーム
	 * @throws FlowException
	 */
	private StreamDataObject getNextStream(ExecuteContext context) throws FlowException {
		// _record_count is incremented only for a non-null stream, so in loop mode it counts the
		// streams produced, including the prefetched one.
		StreamDataObject os = null;
		if (_isRecord) { // レコードストリーム
			os = processRecord();
		} else { // CSVストアストリーム
			os = processCSV();
		}
		if (os != null) { // ストリームが有効な場合のみ再セット
			setStreamProperty(os);
			_record_count++;
		}
		return os;
	}

	/**
	 * ストリームプロパティに情報をセットする。
	 * 
	 * @param stream
	 */
	private void setStreamProperty(StreamDataObject stream) {
		// Path, date and size come from the file most recently positioned by getNextReader.
		stream.putStreamProperty("FilePath", _valuePath);
		stream.putStreamProperty(PROPERTY_FILEDATE, _valueDate);
		stream.putStreamProperty(PROPERTY_FILESIZE, _valueSize);
	}

	/**
	 * Reads every remaining row of the current reader, up to EndRow, into one stream and leaves
	 * the reader open for the caller to close. Returns null, without changing _record_count, when
	 * there is no reader or it yields no rows.
	 */
	private StreamDataObject createStream(ExecuteContext context) throws FlowException {
		if (_reader == null) {
			return null;
		}
		List csv_content = new ArrayList();
		try {
			String[] rec = _reader.nextRecord();
			while (rec != null) {
				if (_isRecord) {
					// Record form stores converted Value arrays; CSV form keeps the raw string
					// arrays.
					csv_content.add(convStrArrayToValueArray(rec));
				} else { // CSV 形式の場合
					csv_content.add(rec);
				}
				rec = _reader.nextRecord();
			}
		} catch (ValueConvertException ve) { // Value変換に失敗
			throw new StreamException(2075, ve.getType().toString(), ve.getValue());
		} catch (ParseException pe) { // パース処理時におけるエラー
			throw new ComponentException(getMessage(FAILED_PARSE, pe.getMessage()));
		} catch (IOException e) { // リーダ、パーサのクローズ処理におけるエラー
			throw new ComponentException(getMessage(FAILED_PARSE, e.getMessage()));
		}
		if (csv_content.size() == 0) {
			return null;
		}
		_record_count += csv_content.size();
		StreamDataObject stream = null;
		if (_isRecord) {
			stream = new StreamDataRecordByList(csv_content, getOutputConnector().getStreamFactory().getFieldDefinition());
		} else {
			stream = new StreamDataCSV(csv_content);
		}
		setStreamProperty(stream);
		return stream;
	}

	/**
	 * The container takes the output factory's type; the first createStream call consumes the
	 * reader that execute already opened.
	 */
	private StreamDataContainer createStreamContainer(ExecuteContext context) throws FlowException {
		StreamFactory factory = getOutputConnector().getStreamFactory();
		StreamDataContainer container = new StreamDataContainer(factory.getType());

		StreamDataObject stream = createStream(context);
		try {
			// Each file is closed before the next one is opened. A file that yields no rows in
			// range makes createStream return null, and that file is skipped.
			while (_reader != null) {
				if (stream != null) {
					container.addStream(stream);
				}
				_reader.close();
				_reader = getNextReader();
				stream = createStream(context);
			}
		} catch (IOException e) {
			throw new ComponentException(getMessage(FAILED_PARSE, e.getMessage()));
		}
		return container;
	}

	/**
	 * Takes the next file from the list and builds a parser for it. When StartRow cannot be
	 * reached, that file is closed and the following one is tried recursively; null is returned
	 * once the list is empty.
	 */
	private ParserWrapper getNextReader() throws FlowException {
		if (_loopFileList.size() == 0) {
			return null;
		}
		try {
			File f = (File) _loopFileList.removeFirst();
			ParserWrapper ret = new ParserWrapper(f);
			// Normal mode uses parse mode 2 and resets the escape-replace table so that the
			// separator and quote characters each map to themselves; Excel mode uses parse mode 1
			// and leaves the parser's table as it is.
			if (_parsemode.strValue().equals(MODE_NORMAL)) { // 設定されたモードがNormalの場合
				ret.setParesMode(2);
				ret.clearReplaceChar();
				ret.putReplaceChar(_sepalater_char, _sepalater_char);
				ret.putReplaceChar(_escape_char, _escape_char);
			} else {
				ret.setParesMode(1);
			}
			ret.setSeplarateChar(_sepalater_char);
			ret.setEscapeChar(_escape_char);

			// Positioning happens before the attributes are set, so a skipped file never
			// overwrites the path, size and date being reported for streams.
			if (!ret.setStartRow(_startRow.intValue())) { // 読み込み開始行の設定に失敗した場合
				ret.close();
				return getNextReader();
			}
			_valuePath = new Value(f.getCanonicalPath());
			_valueSize = new Value(f.length());
			_valueDate = new Value(new Date(f.lastModified()));
			return ret;
		} catch (ParseException pe) { // パース処理時におけるエラー
			throw new ComponentException(getMessage(FAILED_PARSE, pe.getMessage()));
		} catch (IOException e) {
			throw new ComponentException(getMessage(FAILED_PARSE, e.getMessage()));
		}
	}

	/**
	 * Wraps one CSVParser and counts the records read from its file, so StartRow and EndRow are
	 * applied to each file separately.
	 */
	private class ParserWrapper {

		private CSVParser _parser = null;

		private int _current_record_num;

		public ParserWrapper(File file) throws ComponentException {
			try {
				// Writes the outer _encoding field, applying the JISAutoDetect fallback again for
				// each opened file.
				_encoding = FactoryHelper.parseEncoding(_fileEncoding.strValue());
				if (_encoding == null) {
					_encoding = "JISAutoDetect";
				}
				_parser = new CSVParser(EncodingReaderFactory.createReader(file, _encoding));
				_current_record_num = 0;
			} catch (IOException e) {
				// A file that cannot be opened with the chosen encoding is reported with the
				// invalid-path message.
				throw new ComponentException(getMessage(INVALID_FILE_PATH, _filePath.strValue()));
			}
		}

		/**
		 * 読み込むストリームの始まりの行を設定する。
		 * 
		 * @param n
		 *            読み込む行のナンバー
		 * @return 読み込みに成功すれば true
		 * @throws IOException
		 *             読み込みに失敗した場合
		 * @throws ParseException
		 *             パースに失敗した場合
		 */
		public boolean setStartRow(int n) throws IOException, ParseException {
			// Consumes n - 1 records, so StartRow 3 reads rows 1 and 2 and leaves the parser
			// before row 3. Returns false when the file ends first or when the count passes a
			// nonzero EndRow.
			if (n == 1) { // 最初からの場合は何もしない
				return true;
			}
			// 今1行目にいるので n - 1 回 nextLine() を行ないたい
			for (int i = 1; i < n; i++) {
				Object o = null;
				o = nextRecord();
				if (o == null) { // n-1回の間に読み込み不能になった場合
					return false;
				}
				// 読み込み終了行が決まっていて、現在の場所がそれを超えている場合
				if (_endRow.intValue() != 0 && _endRow.intValue() < _current_record_num) {
					return false;
				}
			}
			return true;
		}

		/**
		 * 次のレコードを呼び出す。
		 * 
		 * @return 読み込んだレコード、終了行に達したかデータが無い場合は null
		 * @throws ParseException
		 * @throws IOException
		 */
		public String[] nextRecord() throws IOException, ParseException {
			// With EndRow 5, once five records have been read, every further call returns null
			// without touching the parser.
			if ((_endRow.intValue() != 0 && _endRow.intValue() <= _current_record_num)) { // 読み込み終了行をすでに読んでいる場合
				return null;
			}
			String[] ret = _parser.nextLine();
			// Only records actually read advance the count, so reaching end of file does not shift
			// the EndRow check.
			if (ret != null) { // データが読めた場合のみカウントをインクリメント
				_current_record_num++;
			}
			return ret;
		}

		public List getCSVContent() throws ParseException {
			return _parser.parse();
		}

		/**
		 * This setter and the ones below do nothing when no parser exists.
		 */
		public void setSeplarateChar(char ch) {
			if (_parser != null) {
				_parser.setSeparator(ch);
			}
		}

		public void setEscapeChar(char ch) {
			if (_parser != null) {
				_parser.addEscape(ch);
			}
		}

		public void clearReplaceChar() {
			if (_parser != null) {
				_parser.clearEscapeReplaceChar();
			}
		}

		public void putReplaceChar(char targ, char replace) {
			if (_parser != null) {
				_parser.putEscapeReplaceChar(targ, replace);
			}
		}

		public void setParesMode(int mode) {
			if (_parser != null) {
				_parser.setParseMode(mode);
			}
		}

		/**
		 * Closes the parser's underlying stream through closeStream.
		 */
		public void close() throws IOException {
			if (_parser != null) {
				_parser.closeStream();
			}
		}
	}
}
