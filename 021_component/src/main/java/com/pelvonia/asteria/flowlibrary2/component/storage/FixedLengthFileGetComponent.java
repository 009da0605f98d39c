/*
 * Reads the files that FileSystemGetComponent.getFileList returns for a configured path and splits
 * each file into records. A record ends either at a line break, which stays in the record, or
 * after a fixed number of bytes, and each file honours a 1-based StartRow and an optional EndRow.
 * init picks the read mode and, only when the output factory type is 16, builds a
 * FixedLengthComponentHelper that turns records into Value fields; otherwise records stay raw
 * bytes. execute opens the first usable file into the shared _reader. In loop mode it then emits
 * one record per call through execute and executeLoop, reading one record ahead into _next;
 * otherwise it emits one object per file, wrapped in a container when several files matched. Path,
 * size and date fields, refreshed by getNextReader, are attached to every emitted object, and
 * endFlow closes the reader and clears this per-run state.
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
import com.pelvonia.asteria.flowlibrary2.property.FixedLengthCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FactoryHelper;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FixedLengthFileGetComponent extends SimpleComponent {

	public static final String COMPONENT_NAME = "FixedLengthFile(Get)";

	/**
	 * State number shared by the FileNotFoundException property and the exception thrown when the
	 * path matches no file.
	 */
	private static final int STATE_FILE_NOT_FOUND = 1;

	/**
	 * Message codes passed to getMessage, not message text.
	 */
	private static final String INVALID_FILE_PATH = "1";
	private static final String FIND_FILE_COUNT = "2";
	private static final String FILE_NOT_FOUND = "3";
	private static final String INVALID_START_ROW = "4";
	private static final String IMPOPER_ROW_RANGE = "5";
	private static final String FIXED_LENGTH_RECORD_NOT_FOUND = "6";

	/**
	 * Stream property names put on every emitted object, next to "FilePath".
	 */
	private static final String PROPERTY_FILESIZE = "FileSize";
	private static final String PROPERTY_FILEDATE = "FileDate";

	/**
	 * RecordDelimiter choices; init switches to fixed-length reading only when
	 * FactoryHelper.parseRecordDelimiter returns 2 and uses line reading for anything else.
	 */
	private static final String RECORDDELIMITER_LINEFEED = "LineFeed";
	private static final String RECORDDELIMITER_RECORDLENGTH = "RecordLength";

	private static final String PACKEDSIGN_REQUIRED = "Required";
	private static final String PACKEDSIGN_OPTION = "Option";
	private static final String PACKEDSIGN_ANY = "Any";

	private static final String PACKEDSIGN_FMT_CD = "C(+), D(-)";
	private static final String PACKEDSIGN_FMT_ACEF = "A,C,E,F(+), B,D(-)";

	private static final String ZONEDSIGN_REQUIRED = "Required";
	private static final String ZONEDSIGN_OPTION = "Option";
	private static final String ZONEDSIGN_ANY = "Any";

	private static final String ZONEDSIGN_FMT_CD = "C(+), D(-)";
	private static final String ZONEDSIGN_FMT_EBCDIC = "EBCDIC compatible";

	private static final String CATEGORY_FIXEDLENGTH = "FixedLength";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private StringProperty _filePath = new StringProperty("FilePath", true, true);
	private StringProperty _fileEncoding = new StringProperty("FileEncoding", true, true, "(AutoDetect)");
	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	/**
	 * 1-based first record of each file; 1 reads from the start, and a file with fewer records is
	 * skipped.
	 */
	private IntegerProperty _startRow = new IntegerProperty("StartRow", true, false, 1L);
	/**
	 * 0 means no limit; otherwise the last record number counted from the file start, skipped rows
	 * included, so StartRow 3 with EndRow 5 yields records 3, 4 and 5.
	 */
	private IntegerProperty _endRow = new IntegerProperty("EndRow", true, false, 0L);

	private EnumProperty _recorddelimiter = new EnumProperty("RecordDelimiter", true, false,
			RECORDDELIMITER_LINEFEED);

	/**
	 * Sizes _recordBuf in fixed-length mode and is also handed to the helper.
	 */
	private IntegerProperty _recordlength = new IntegerProperty("RecordLength", true, false, 256L);

	private EnumProperty _packedSign = new EnumProperty("PackedSign", true, false, PACKEDSIGN_OPTION);

	private EnumProperty _packedSignFormat = new EnumProperty("PackedSignFormat", true, false,
			PACKEDSIGN_FMT_CD);

	private EnumProperty _zoneSign = new EnumProperty("ZonedSign", true, false, ZONEDSIGN_OPTION);

	private EnumProperty _zoneSignFormat = new EnumProperty("ZonedSignFormat", true, false,
			ZONEDSIGN_FMT_CD);

	private BooleanProperty _loopprocess = new BooleanProperty("LoopProcess", true, false, false);
	/**
	 * Copied into _homeMode in init, before execute resolves the path.
	 */
	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);

	private FixedLengthCategoryProperty _category_fixedlength = new FixedLengthCategoryProperty(CATEGORY_FIXEDLENGTH);

	private ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);

	/**
	 * True when records are cut by byte count rather than by line breaks.
	 */
	private boolean _isLength = false;
	/**
	 * Reused for every fixed-length read: a full record is returned as this same array, so the
	 * next read overwrites those bytes.
	 */
	private byte[] _recordBuf = null;
	private ReaderWrapper _reader = null;
	/**
	 * Loop mode reads one record ahead; null means the record just emitted was the last.
	 */
	private StreamDataObject _next = null;
	/**
	 * Files still to read, consumed from the front by getNextReader.
	 */
	private LinkedList _loopList = null;
	private FixedLengthComponentHelper _helper = null;
	/**
	 * Read by the ReaderWrapper constructor to decide whether to strip a UTF-8 byte order mark.
	 */
	private String _encoding = null;
	
	/**
	 * Metadata of the file behind _reader, set only after that file passes the StartRow check.
	 */
	private Value _valuePath = null;
	private Value _valueSize = null;
	private Value _valueDate = null;
	
	public FixedLengthFileGetComponent() {

		// コネクタ設定
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getOutputConnector().setAcceptType(80);

		// 列挙プロパティ初期値設定
		_recorddelimiter.addEnumeration(RECORDDELIMITER_LINEFEED);
		_recorddelimiter.addEnumeration(RECORDDELIMITER_RECORDLENGTH);
		_packedSign.addEnumeration(PACKEDSIGN_REQUIRED);
		_packedSign.addEnumeration(PACKEDSIGN_OPTION);
		_packedSign.addEnumeration(PACKEDSIGN_ANY);
		_packedSignFormat.addEnumeration(PACKEDSIGN_FMT_CD);
		_packedSignFormat.addEnumeration(PACKEDSIGN_FMT_ACEF);
		_zoneSign.addEnumeration(ZONEDSIGN_REQUIRED);
		_zoneSign.addEnumeration(ZONEDSIGN_OPTION);
		_zoneSign.addEnumeration(ZONEDSIGN_ANY);
		_zoneSignFormat.addEnumeration(ZONEDSIGN_FMT_CD);
		_zoneSignFormat.addEnumeration(ZONEDSIGN_FMT_EBCDIC);

		registProperty(_filePath);
		registProperty(_fileEncoding);
		registProperty(_homeMode);
		registProperty(_startRow);
		registProperty(_endRow);
		registProperty(_recorddelimiter);
		registProperty(_recordlength);
		registProperty(_packedSign);
		registProperty(_packedSignFormat);
		registProperty(_zoneSign);
		registProperty(_zoneSignFormat);
		registProperty(_loopprocess);
		registProperty(_category_fixedlength);
		registProperty(_allowAbsolute);
		registProperty(_allowUpDir);
		registProperty(_fileNotFound);

	}

	@Override
	public boolean loopPossibility() {
		return _loopprocess.booleanValue();
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {

		// プロパティより許可判定を取得
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());

		if (FactoryHelper.parseRecordDelimiter(_recorddelimiter.strValue()) == 2) {

			// 固定長読み込み
			_isLength = true;
			_recordBuf = new byte[_recordlength.intValue()];

		} else {

			// 行単位で読み込み
			_isLength = false;

		}

		StreamFactory factory = getOutputConnector().getStreamFactory();
		// Only factory type 16 gets the helper; every other output type receives raw bytes as
		// StreamDataFixedString.
		if (factory.getType() == 16) {

			// 出力ストリームの型が16の場合のみヘルパーを使用
			_helper = new FixedLengthComponentHelper();
			try {
				_helper.setEncoding(_fileEncoding.strValue());
				_helper.setDelimiter(FactoryHelper.parseRecordDelimiter(_recorddelimiter.strValue()));
				_helper.setFieldList(_category_fixedlength.getFieldList());
				_helper.setPackedSign(FixedLengthComponentHelper.parsePackedZoneSign(_packedSign.strValue()));
				_helper.setPackedSignFormat(FixedLengthComponentHelper.parsePackedZoneSignFormat(_packedSignFormat
						.strValue()));
				_helper.setZoneSign(FixedLengthComponentHelper.parseZoneSign(_zoneSign.strValue()));
				_helper.setZoneSignFormat(FixedLengthComponentHelper.parseZoneSignFormat(_zoneSignFormat.strValue()));
				_helper.setRecordLength(_recordlength.intValue());
			} catch (UnsupportedEncodingException e) {
				// An unsupported FileEncoding surfaces here as a ComponentException with the
				// encoding error's message.
				throw new ComponentException(e.getMessage());
			}

		} else {

			// 固定長文字出力用ストリームフォーマットの場合ヘルパーは不要
			_helper = null;

		}

		// 初期設定
		_encoding = FactoryHelper.parseEncoding(_fileEncoding.strValue());
		// Fallback when FactoryHelper.parseEncoding returns null; getNextReader repeats the same
		// step for every file.
		if ( _encoding == null )
			_encoding = "JISAutoDetect";		
		
	}
	
	@Override
	public void endFlow(ExecuteContext context) {

		try {

			if (_reader != null) {

				_reader.close();

			}

		} catch (IOException e) {

			// Even when close fails, the finally block still clears the reader and file metadata;
			// _loopList and _helper are left as they are.
			return;

		} finally {

			_reader = null;
			_next = null;
			_valuePath = null;
			_valueSize = null;
			_valueDate = null;
			
		}

	}
	
	// 終了処理モジュール
	@Override
	public void term(ExecuteContext context) {

		// Termination reuses endFlow, so an open reader is closed and state cleared either way.
		endFlow(context);

	}

	@Override
	public void setExceptionParam(FlowException e) {

		// Adds the FilePath property as configured, before home-directory resolution, to exception
		// parameters.
		e.addParam(_filePath.getName(), _filePath.getValue());

	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {

		if (_reader != null) {

			try {

				// A reader left over from an earlier run is closed first; close errors are ignored
				// so the new run still starts.
				_reader.close();

			} catch (IOException e) {

			}
			_reader = null;

		}

		// 親ディレクトリが取得できないパスはエラー
		File path = _homeMode.getFile(context, _filePath.strValue());
		File basedir = path.getParentFile();
		// A resolved path with no parent directory is rejected before any file listing.
		if (basedir == null) {

			throw new ComponentException(getMessage(INVALID_FILE_PATH, _filePath.strValue()));

		}

		List result = FileSystemGetComponent.getFileList(path);
		if (result.size() == 0) {

			// No matching file raises the coded exception carrying STATE_FILE_NOT_FOUND, the state
			// bound to the FileNotFoundException property.
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);

		}

		if (result.size() > 1) {

			context.debugInfo(getMessage(FIND_FILE_COUNT, Integer.toString(result.size())));

			// Several matches are logged with their count and sorted in File's natural pathname
			// order on a copy, leaving the list from getFileList untouched.
			result = new ArrayList(result);
			Collections.sort(result);

		}

		_loopList = new LinkedList(result);
		// getNextReader skips files shorter than StartRow, so null means no file reaches that row.
		_reader = getNextReader(context);
		if (_reader == null) {

			throw new ComponentException(getMessage(INVALID_START_ROW, _startRow.getValue()));

		}

		// FROM-TOの組合せ指定をよくあるミスチェック
		if (_endRow.intValue() != 0 && _endRow.intValue() < _startRow.intValue()) {

			// EndRow 0 means unlimited, so only a nonzero EndRow below StartRow, such as start 5
			// end 3, fails; this check runs after the first reader is opened.
			throw new ComponentException(getMessage(IMPOPER_ROW_RANGE, "start row ["
					+ _startRow.intValue() + "] end row [" + _endRow.intValue() + "]"));

		}

		// ループ展開
		if (_loopprocess.booleanValue()) {

			// Loop mode needs at least one record; the first is emitted now and the next one is
			// read ahead into _next.
			StreamDataObject os = processNext(context);
			if (os == null) {

				throw new ComponentException(getMessage(INVALID_START_ROW, _startRow.getValue()));

			}

			setOutputStream(os);
			_next = processNext(context);

			// Returns true only when the first record was also the last across all files.
			return _next == null;

		} else if (_loopList.size() > 0) {

			// コンテナ処理
			StreamDataContainer container = createStreamContainer(context);

			// More files remain after the first one, so every file becomes one stream inside a
			// container; null means none produced a record.
			if (container == null) {

				throw new ComponentException(getMessage(FIXED_LENGTH_RECORD_NOT_FOUND));

			}

			setOutputStream(container);

		} else {

			// 単一ファイルのストリーム生成
			StreamDataObject stream = createStream(context);
			if (stream == null) {

				throw new ComponentException(getMessage(FIXED_LENGTH_RECORD_NOT_FOUND));

			}

			setOutputStream(stream);

		}

		return true;

	}

	public int executeLoop(ExecuteContext context) throws FlowException {

		// Emits the record read ahead, then reads the next; 0 tells the caller nothing is left, 1
		// that another call is needed.
		setOutputStream(_next);
		_next = processNext(context);

		return (_next == null) ? 0 : 1;

	}

	private StreamDataContainer createStreamContainer(ExecuteContext context) throws FlowException {

		StreamFactory factory = getOutputConnector().getStreamFactory();
		// The container takes the output factory's type, and each file contributes one stream.
		StreamDataContainer container = new StreamDataContainer(factory.getType());

		StreamDataObject stream = createStream(context);

		try {

			while (stream != null) {

				container.addStream(stream);

				// Each file is closed before the next one is opened; the loop stops at the first
				// createStream that yields null, whether no file remains or the next file has no
				// records.
				_reader.close();
				_reader = getNextReader(context);

				stream = createStream(context);

			}

		} catch (IOException e) {

			throw new StreamException(2064, e);

		}

		// コンテナ内容がない場合はnullを返却
		if (container.getStreamCount() == 0) {

			return null;

		}

		return container;

	}
	

	private void setStreamProperty( StreamDataObject stream)
	{
		
		// The same three properties that processNext attaches, taken from the file just read.
		stream.putStreamProperty("FilePath", _valuePath);
		stream.putStreamProperty( PROPERTY_FILEDATE, _valueDate);
		stream.putStreamProperty( PROPERTY_FILESIZE, _valueSize);

	}
	
	// レコード生成モジュール
	private StreamDataObject createStream(ExecuteContext context) throws StreamException {

		// With the helper, all records of the file become one StreamDataRecordByList; without it,
		// the record bytes are joined into one StreamDataFixedString.
		StreamDataObject stream = null;
		if (_helper != null) {

			stream = createRecordStream(context);

		} else {

			stream = createFixedStringStream(context);

		}
		
		if ( stream != null ) 
		{
			setStreamProperty( stream);
		}
		
		return stream;

	}

	// 文字列のみ連結して出力
	private StreamDataObject createFixedStringStream(ExecuteContext context) throws StreamException {

		if (_reader == null) {

			// No reader means every file has been consumed.
			return null;

		}

		byte[] data = null;
		byte[] record = null;

			try {

				// Reads every record of the current file, up to EndRow, and concatenates them with
				// line breaks kept, so lines "AB\r\n" and "C" give the bytes A, B, CR, LF, C.
				record = getNextByteArray();
				while (record != null) {

					data = expandByteArray(data, record);
					record = getNextByteArray();

				}

				// データなしの場合はnullを返却
				if (data == null || data.length == 0) {

					// A file with no records after StartRow yields null, which ends a container
					// loop.
					return null;

				}

				return new StreamDataFixedString(data);

			} catch (IOException ie) {

				throw new StreamException(2064, ie);

			}

	}

	/**
	 * Always builds a new array when append is non-null, so even the first record is copied out of
	 * the reused _recordBuf; for example, 3 bytes plus 2 bytes gives a 5-byte array whose
	 * positions 3 and 4 hold append[0] and append[1].
	 */
	private byte[] expandByteArray(byte[] org, byte[] append) {

		// 双方NULLの場合はNULLを返す
		if (org == null && append == null) {

			return null;

		}

		if (append == null) {

			// Nothing to append, so the existing array is returned as is.
			return org;

		}

		if (org == null) {

			byte[] aret = new byte[append.length];
			for (int pos = 0; pos < append.length; pos++) {

				aret[pos] = append[pos];

			}

			return aret;

		} else {

			byte[] ret = new byte[org.length + append.length];
			for (int pos = 0; pos < org.length + append.length; pos++) {

				if (pos < org.length) {

					ret[pos] = org[pos];

				} else {

					ret[pos] = append[pos - org.length];

				}

			}

			return ret;

		}

	}

	// レコード要素単位で出力
	private StreamDataObject createRecordStream(ExecuteContext context) throws StreamException {

		if (_reader == null) {

			return null;

		}

		ArrayList list = new ArrayList();

		byte[] data = null;

			try {

				data = getNextByteArray();
				while (data != null) {

					// Each record becomes one Value[] row through the context-aware conversion;
					// the resulting list carries no field definition.
					Value[] vals = _helper.convertBytesToValue(context, data);
					list.add(vals);
					data = getNextByteArray();

				}

				// 要素なしの場合はnull
				if (list.size() == 0) {

					// An empty list yields null, so the caller treats this file as having no
					// records.
					return null;

				}

				// フィールド定義がないStreamDataRecordByListを生成し返却
				return new StreamDataRecordByList(list);

			} catch (IOException e) {

				throw new StreamException(2064, e);

			}

	}

	private StreamDataObject processNext(ExecuteContext context) throws FlowException {

		StreamDataObject os = null;
		if (_helper != null) {

			// ヘルパーがある場合は、レコードで出力
			os = processRecord(context);

		} else if (_isLength && _helper == null) {

			// Without the helper, fixed-length mode emits raw byte records of RecordLength.
			os = processFixedByLength(context);

		} else {

			os = processFixedByLine(context);

		}
		
		// Metadata is taken after reading, so a record that moved on to a new file is labelled
		// with that file.
		if ( os != null)
		{
	
			os.putStreamProperty("FilePath", _valuePath);
			os.putStreamProperty( PROPERTY_FILEDATE, _valueDate);
			os.putStreamProperty( PROPERTY_FILESIZE, _valueSize);
			
			}
		
		return os;

	}

	// 行単位読み込みの場合は、ヘルパーなしでバイト配列から出力オブジェクトを作成
	private StreamDataObject processFixedByLine(ExecuteContext context) throws FlowException {

			try {

				// At the end of a file the reader advances and the call retries, so null is
				// returned only when no file with readable records remains.
				byte[] data = _reader.nextBytesByLine();
				if (data == null) {

					_reader.close();
					_reader = getNextReader(context);

					return _reader == null ? null : processFixedByLine(context);

				}

				return new StreamDataFixedString(data);

			} catch (IOException e) {

				throw new StreamException(2064, e);

			}

	}

	// 固定長読み込みの場合は、ヘルパーなしでバイト配列から出力オブジェクトを作成
	private StreamDataObject processFixedByLength(ExecuteContext context) throws FlowException {

		try {

			// Same file-advancing retry as processFixedByLine, but records are cut by
			// RecordLength.
			byte[] data = _reader.nextBytesByLength();
			if (data == null) {

				_reader.close();
				_reader = getNextReader(context);

				return _reader == null ? null : processFixedByLength(context);

			}

			return new StreamDataFixedString(data);

		} catch (IOException e) {

			throw new StreamException(2064, e);

		}

	}

	// 1レコード分を読み込み、Recordを出力オブジェクトとする
	private StreamDataObject processRecord(ExecuteContext context) throws FlowException {

			try {

				byte[] data = getNextByteArray();
				if (data == null) {

					_reader.close();
					_reader = getNextReader(context);

					return _reader == null ? null : processRecord(context);

				}

				// One record per output object, built with the output factory's field definition,
				// unlike the whole-file list in createRecordStream.
				Value[] values = _helper.convertBytesToValueArray(data);
				ArrayList list = new ArrayList(1);
				list.add(values);
				return new StreamDataRecordByList(list, getOutputConnector().getStreamFactory().getFieldDefinition());

			} catch (IOException e) {

				throw new StreamException(2064, e);

			}

	}

	private byte[] getNextByteArray() throws IOException {

		if (_isLength) {

			return _reader.nextBytesByLength();

		}

		return _reader.nextBytesByLine();

	}

	// 次読み込み対象のリーダーを取得
	private ReaderWrapper getNextReader(ExecuteContext context) throws FlowException {

		// The file list is consumed as readers are opened, so a run reads each file at most once.
		if (_loopList.size() == 0) {

			return null;

		}

		try {

			File f = (File) _loopList.removeFirst();

			// The encoding is recomputed before the constructor runs, because the ReaderWrapper
			// constructor reads _encoding to decide on BOM removal.
			_encoding = FactoryHelper.parseEncoding(_fileEncoding.strValue());
			if (_encoding == null)
				_encoding = "JISAutoDetect";

			if (_helper != null) {

				try {
					_helper.setEncoding(_fileEncoding.strValue());

				} catch (UnsupportedEncodingException e) {

					throw new ComponentException(e.getMessage());
				}

			}

			ReaderWrapper ret = new ReaderWrapper(f);
			// A file that ends, or hits EndRow, before StartRow is closed and skipped by recursing
			// to the next file.
			if (!ret.setStartRow(_startRow.intValue())) {

				ret.close();
				return getNextReader(context);

			}

			// The canonical path, length and modification time become the metadata for every
			// record read from this file.
			_valuePath = new Value( f.getCanonicalPath());
			_valueSize = new Value( f.length());
			_valueDate = new Value( new Date( f.lastModified()));
			
			return ret;

		} catch (IOException e) {

			// I/O errors while skipping rows or reading file metadata become StreamException 2064.
			throw new StreamException(2064, e);

		}

	}

	// ストリームのラッパークラス
	private class ReaderWrapper {

		private BufferedInputStream _stream = null;
		/**
		 * Records consumed from this file, skipped ones included; isEndRow compares it with
		 * EndRow.
		 */
		private int _current_rec_cnt = 0;

		public ReaderWrapper(File file) throws ComponentException {

			_current_rec_cnt = 0;

			try {

				BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
				// ストリームを生成し、エンコードがUTF8の場合はBOMを除去
	            if (_encoding.equalsIgnoreCase("utf-8") && file.length() > 3) {
	                // Only when the encoding name equals "utf-8" ignoring case and the file
	                // exceeds 3 bytes, the first 3 bytes are peeked under mark; EF BB BF is
	                // skipped, and anything else is reset so it stays in the data.
	                int check = 3;
	                byte[] buf = new byte[check];
	                is.mark(check);
	                is.read(buf, 0, check);
	                // U+FEFFの場合
	                if ((buf[0] & 0xFF) == 0xEF && (buf[1] & 0xFF) == 0xBB && (buf[2] & 0xFF) == 0xBF) {
	                    is.reset();
	                    is.skip(check);
	                } else {
	                    is.reset();
	                }
	            }

				_stream = is;

			} catch (IOException e) {

				// Any I/O failure while opening is reported as an invalid FilePath.
				throw new ComponentException(getMessage(INVALID_FILE_PATH, _filePath.strValue()));

			}

		}

		// 戻り値：ファイルにその行が存在する場合はtrue
		public boolean setStartRow(int n) throws IOException {

			// 1、はじめから開始
			if (n == 1) {

				// n of 1 needs no skipping, and any n below 1 also returns true because the loop
				// below never runs.
				return true;

			}

			// Reads and discards n - 1 records; for n = 3 it reads two, and it returns false if
			// EndRow or the end of the file comes first.
			for (int i = 1; i < n; i++) {

				// 終了行に達している場合は読み込みしない
				Object o = null;
				if (isEndRow()) {

					return false;

				}

				// 読み込み(実際の読み込みが必要)
				if (_isLength) {

					o = nextBytesByLength();

				} else {

					o = nextBytesByLine();

				}

				// ファイルの終わりを判定
				if (o == null) {

					return false;

				}

			}

			return true;

		}

		// 固定長読み込み指定時のみ呼び出される
		public byte[] nextBytesByLength() throws IOException {

			if (isEndRow()) {

				return null;

			}

			// A read of -1 means end of file; a shorter read is copied to an exact-size array, so
			// a 600-byte file with length 256 gives 256, 256 and 88 bytes.
			int len = _stream.read(_recordBuf);
			// 終端
			if (len == -1) {

				return null;

			}

			// バッファ長に満たない場合の処理
			if (len < _recordBuf.length) {

				byte[] ret = new byte[len];
				System.arraycopy(_recordBuf, 0, ret, 0, len);
				_current_rec_cnt++;

				return ret;

			}

			_current_rec_cnt++;
			// A full record is the shared buffer itself, not a copy.
			return _recordBuf;

		}

		// 行単位読み込み指定時のみ呼び出される
		public byte[] nextBytesByLine() throws IOException {

			if (isEndRow()) {

				return null;

			}

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			// CR, LF and CRLF each end a record and are kept in it, so "A\rB\r\nC" yields "A\r",
			// "B\r\n" and "C".
			int n = _stream.read();
			while (n != -1) {
				if (n == 13) {

					os.write((byte) n);
					// After a CR, one byte is peeked under mark(1) and pushed back by reset unless
					// it is the LF of a CRLF pair.
					_stream.mark(1);
					if (_stream.read() != 10) {

						_stream.reset();

					} else {

						os.write((byte) 10);

					}

					_current_rec_cnt++;

					return os.toByteArray();

				} else if (n == 10) {

					os.write((byte) n);
					_current_rec_cnt++;

					return os.toByteArray();

				} else {

					os.write((byte) n);
					n = _stream.read();

				}

			}

			// Reaching the end with nothing collected returns null; a last line with no terminator
			// is still returned as a record.
			if (os.size() == 0) {

				return null;

			}

			_current_rec_cnt++;
			return os.toByteArray();

		}

		private boolean isEndRow() {

			// EndRow 0 never ends reading; otherwise reading stops once that many records, skipped
			// rows included, have been consumed.
			if (_endRow.intValue() != 0 && _endRow.intValue() <= _current_rec_cnt) {

				return true;

			}

			return false;

		}

		public void close() throws IOException {

			if (_stream != null) {

				_stream.close();

			}

		}

	}

}
