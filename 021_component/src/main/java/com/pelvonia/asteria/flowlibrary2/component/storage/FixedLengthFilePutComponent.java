/*
 * Writes each incoming stream to a file, either opening and truncating the file on every execute
 * or, in Append mode, keeping one output stream open across executes. doInit resolves the file,
 * parses the encoding, opens the append stream and, for input of type 16, builds a
 * FixedLengthComponentHelper that turns records into bytes. execute re-runs doInit whenever the
 * path changed or the append stream is closed, then hands the bytes to writeStream. commit,
 * rollback, term and a failed init all end in doTerm, which closes the append stream and clears
 * the saved path so the next execute initializes again.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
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
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.usutils.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * FixedLengthFile(Put)コンポーネント。
 * FIXEDメッセージストリーム(FixedLengthメッセージストリーム)をファイルに出力する
 *
 */
public class FixedLengthFilePutComponent extends SimpleComponent implements
		Transaction {

	/** コンポーネント名 */
	public static final String COMPONENT_NAME = "FixedLengthFile(Put)";

	/** ファイルに書き込みできない場合にスローする例外のMessageCode */
	private static final String NOT_DIRECTORY = "1";

	/** ファイルパスが未設定の場合にスローする例外のMessageCode */
	private static final String FAIL_DECIDE_FILE = "2";

	/** ファイル出力時のMessageCode */
	private static final String WRITE_FILE = "3";

	/** 上書き禁止の場合にスローする例外のMessageCode */
	private static final String ALREADY_EXIST = "4";

	/** 上書き禁止の場合にスローする例外のステータスコード */
	private static final int STATE_ALREADY_EXIST = 1;

	/** 書き出しモード:新規 */
	private static final String MODE_NEW = "New";

	/** 書き出しモード:追記 */
	private static final String MODE_APPEND = "Append";

	/** レコード区切り方法:改行 */
	private static final String RECORDDELIMITER_LINEFEED = "LineFeed";

	/** レコード区切り方法:固定長 */
	private static final String RECORDDELIMITER_RECORDLENGTH = "RecordLength";
	
	/** 格納オプション:変換しない */
	private static final String LINEFEED_NOCONV = "(No conversion)";

	/** 格納オプション:CR+LF */
	private static final String LINEFEED_CRLF = "CR+LF";

	/** 格納オプション:CR */
	private static final String LINEFEED_CR = "CR";

	/** 格納オプション:LF */
	private static final String LINEFEED_LF = "LF";

	/** 必須 */
	private static final String PACKEDSIGN_REQUIRED = "Required";

	/** オプション */
	private static final String PACKEDSIGN_OPTION = "Option";

	/** 任意 */
	private static final String PACKEDSIGN_ANY = "Any";

	/** フォーマット:C(+)、D(-) */
	private static final String PACKEDSIGN_FMT_CD = "C(+), D(-)";

	/** フォーマット:A,C,E,F(+)、B,D(-) */
	private static final String PACKEDSIGN_FMT_ACEF = "A,C,E,F(+), B,D(-)";

	/** 必須 */
	private static final String ZONEDSIGN_REQUIRED = "Required";

	/** オプション */
	private static final String ZONEDSIGN_OPTION = "Option";

	/** 任意 */
	private static final String ZONEDSIGN_ANY = "Any";

	/** フォーマット:C(+)、D(-) */
	private static final String ZONEDSIGN_FMT_CD = "C(+), D(-)";

	/** フォーマット:EBCDIC条件 */
	private static final String ZONEDSIGN_FMT_EBCDIC = "EBCDIC compatible";

	/** UTF-8キャラクタセット */
	private static final String ENCODING_UTF8 = "utf-8";

	/** FixedLength属性階層 */
	private static final String CATEGORY_FIXEDLENGTH = "FixedLength";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * Opened in doInit only in Append mode and reused by every writeStream until doTerm closes it;
	 * while it is non-null, writeStream skips the overwrite check and leaves the stream open.
	 */
	private FileOutputStream _osForAppend = null; // AppendMode時の出力用ストリーム

	/**
	 * Target file resolved from FilePath through the HomeDirectory resolver; set in doInit and
	 * cleared in doTerm.
	 */
	private File _file = null;

	/**
	 * FilePath value that _file was resolved from; execute compares the current FilePath against
	 * it to decide whether doInit must run again.
	 */
	private String _saveFilePath = null;
	
	/** encoding */
	private String _encode = null;

	/** 改行コード */
	private String _LineFeed;

	/** レコード区切り方法 */
	private int _Delimiter = 1;

	/** Shift-In */
	private byte[] _shiftIn;

	/** Shift-Out */
	private byte[] _shiftOut;

	/** EBCDICかどうかのフラグ */
	private boolean _isEBCDIC = false;

	/** パック符号の要否（1:オプション） */
	private int _iPackedSign = 1;

	/** パック符号書式 */
	private int _iPackedSignFormat = 0;

	/** ゾーン符号の要否（1:オプション） */
	private int _iZoneSign = 1;

	/** ゾーン符号書式 */
	private int _iZoneSignFormat = 0;

	/**
	 * Built only when the input stream's type is 16, and execute uses it only in that same case,
	 * to turn a record into bytes.
	 */
	private FixedLengthComponentHelper _helper = null;

	/* プロパティ定義 */

	private StringProperty _filePath = new StringProperty("FilePath", true,
			true);

	/**
	 * Resolves FilePath against the home directory, with its absolute-path and parent-directory
	 * permissions copied in from AllowAbsolute and AllowUpDir at init.
	 */
	private PathResolverProperty _homeMode = new PathResolverProperty(
			"HomeDirectory", "Relative");

	private EnumProperty _appendMode = new EnumProperty("AppendMode", true,
			false, MODE_NEW);

	private ExceptionProperty _alreadyExist = new ExceptionProperty(
			"AlreadyExistException", STATE_ALREADY_EXIST);

	/**
	 * Checked only when no append stream is open: with false, an existing file makes writeStream
	 * throw instead of truncating it.
	 */
	private BooleanProperty _allowOverwrite = new BooleanProperty(
			"AllowOverwrite", true, true, true);

	private StringProperty _encoding = new StringProperty("Encoding", true,
			true, ENCODING_UTF8);

	private EnumProperty _recorddelimiter = new EnumProperty(
			"RecordDelimiter", true, false, RECORDDELIMITER_LINEFEED);	

	/**
	 * Defaults to 256 and is handed to the helper as the record length.
	 */
	private IntegerProperty _recordlength = new IntegerProperty("RecordLength",
			true, false, 256L);

	private EnumProperty _linefeed = new EnumProperty("LineFeed", true, false,
			LINEFEED_NOCONV);
	
	private EnumProperty _packedSign = new EnumProperty("PackedSign", true,
			false, PACKEDSIGN_OPTION);

	private EnumProperty _packedSignFormat = new EnumProperty(
			"PackedSignFormat", true, false, PACKEDSIGN_FMT_CD);

	private EnumProperty _zoneSign = new EnumProperty("ZonedSign", true, false,
			ZONEDSIGN_OPTION);

	private EnumProperty _zoneSignFormat = new EnumProperty("ZonedSignFormat",
			true, false, ZONEDSIGN_FMT_CD);

	private FixedLengthCategoryProperty _category_fixedlength = new FixedLengthCategoryProperty(CATEGORY_FIXEDLENGTH);

	/* フレームワークが使用するプロパティ */
	private BooleanProperty _allowAbsolute = new BooleanProperty(
			"AllowAbsolute", false, false, true);

	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir",
			false, false, true);

	/**
	 * The input accepts type 80 with a link count of 1 and the output accepts type 511; each
	 * enumeration is filled before its property is registered.
	 */
	public FixedLengthFilePutComponent() {
		this.getInputConnector().setAcceptType(80);
		this.getInputConnector().setAcceptLinkCount(1);
		this.getOutputConnector().setAcceptType(511);
		_appendMode.addEnumeration(MODE_NEW);
		_appendMode.addEnumeration(MODE_APPEND);
		_recorddelimiter.addEnumeration(RECORDDELIMITER_LINEFEED);
		_recorddelimiter.addEnumeration(RECORDDELIMITER_RECORDLENGTH);
		_linefeed.addEnumeration(LINEFEED_NOCONV);
		_linefeed.addEnumeration(LINEFEED_CRLF);
		_linefeed.addEnumeration(LINEFEED_CR);
		_linefeed.addEnumeration(LINEFEED_LF);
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
		this.registProperty(_alreadyExist);
		this.registProperty(_filePath);
		this.registProperty(_appendMode);
		this.registProperty(_homeMode);
		this.registProperty(_allowOverwrite);
		this.registProperty(_encoding);
		this.registProperty(_recorddelimiter);
		this.registProperty(_linefeed);
		this.registProperty(_recordlength);
		this.registProperty(_packedSign);
		this.registProperty(_packedSignFormat);
		this.registProperty(_zoneSign);
		this.registProperty(_zoneSignFormat);
		this.registProperty(_category_fixedlength);
		this.registProperty(this._allowAbsolute);
		this.registProperty(this._allowUpDir);
	}

	/* コンポーネント処理定義 */

	@Override
	public void init(ExecuteContext context) throws FlowException {
		// Copied before doInit so the resolver applies them when it turns FilePath into a file.
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
		try {
			doInit(context);
		} catch (FlowException e) {
			// Closes an append stream that doInit may already have opened before the failure, then
			// rethrows the original exception.
			term(context);
			throw e;
		}
	}

	private FileOutputStream openStream(File file, boolean append)
			throws IOException {
		// The parent directory is created first so a path into a directory that does not exist yet
		// can still be opened.
		File parent = file.getParentFile();
		FileUtils.createDirectory(parent);
		OutputStreamWriter osw = null;
		// Append opens the canonical path of _file positioned at its end; otherwise the file is
		// created or truncated to zero length.
		if (append) {
			return new FileOutputStream(_file.getCanonicalPath(), true);
		}
		return new FileOutputStream(_file);
	}

	private void doInit(ExecuteContext context) throws FlowException {
		// An unset FilePath is reported with message code 2 before any file is resolved.
		if (_filePath.isNull()) {
			throw new ComponentException(this.getMessage(FAIL_DECIDE_FILE));
		}
		_saveFilePath = _filePath.strValue();
		_file = _homeMode.getFile(context, _filePath.strValue());
		_encode = FactoryHelper.parseEncoding(_encoding.strValue());
		boolean append = _appendMode.strValue().equals(MODE_APPEND);
		if (append) {
			try {
				// Closing the previous stream first means a re-init after a path change does not
				// keep the old file open.
				if (_osForAppend != null) {
					_osForAppend.close();
				}
				_osForAppend = openStream(_file, true);
			} catch (IOException e) {
				throw new ComponentException(e);
			}
		}
		

		try {
			// For input of type 16, the record layout, encoding, delimiter, line feed, sign rules
			// and record length are copied into a fresh helper; other types are written as their
			// raw bytes and need no helper.
			if(getInputConnector().getStream().getType() == 16) {
				_helper = new FixedLengthComponentHelper();
				_helper.setEncoding(_encoding.strValue());
				_helper.setDelimiter(FactoryHelper.parseRecordDelimiter(_recorddelimiter.strValue()));
				_helper.setFieldList(_category_fixedlength.getFieldList());
				_helper.setLineFeed(FactoryHelper.parseLineFeed(_linefeed.strValue()));
				_helper.setPackedSign(FixedLengthComponentHelper.parsePackedZoneSign(_packedSign.strValue()));
				_helper.setPackedSignFormat(FixedLengthComponentHelper.parsePackedZoneSignFormat(_packedSignFormat.strValue()));
				_helper.setZoneSign(FixedLengthComponentHelper.parseZoneSign(_zoneSign.strValue()));
				_helper.setZoneSignFormat(FixedLengthComponentHelper.parseZoneSignFormat(_zoneSignFormat.strValue()));		
				_helper.setRecordLength(_recordlength.intValue());
			}
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding during helper setup is rethrown as a ComponentException
			// carrying only its message.
			throw new ComponentException(e.getMessage());
		}
	}

	private void doTerm(ExecuteContext context) {
		_file = null;
		_saveFilePath = null;
		if (_osForAppend != null) {
			try {
				_osForAppend.close();
			} catch (IOException e) {
				// do nothing.
			} finally {
				// Nulled in finally so even a failed close leaves the component ready to reopen on
				// the next execute.
				_osForAppend = null;
			}
		}
	}

	/* @see Transaction#commit(ExecuteContext) */
	public void commit(ExecuteContext context) throws FlowException {
		// Only releases the append stream and path state; bytes already written stay in the file.
		doTerm(context);
	}

	/* @see Transaction#rollback(ExecuteContext) */
	public void rollback(ExecuteContext context) throws FlowException {
		// Same as commit: nothing already written is removed from the file.
		doTerm(context);
	}

	public void term(ExecuteContext context) {
		doTerm(context);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// Transactionを登録し、ファイルパス変更時やAppend用ストリーム未オープン時は再初期化する
		context.addTransaction(this);
		boolean bInit = false;
		// After doTerm, _saveFilePath is null, so the first execute after a commit or rollback
		// always re-initializes; otherwise a path change, e.g. saved out/a.dat against current
		// out/b.dat, also triggers it.
		if (!_filePath.strValue().equals(_saveFilePath))
			bInit = true;
		if (_appendMode.strValue().equals(MODE_APPEND) && _osForAppend == null)
			bInit = true;
		if (bInit) {
			doInit(context);
		}
		StreamDataObject stream = getInputConnector().getStream();
		if (stream != null) {
			try {
				byte[] data = null;
				// Type 16 records are converted by the helper built in doInit; any other stream is
				// written as its byteValue().
				if (stream.getType() == 16) {
					StreamDataRecord rec = (StreamDataRecord) stream;
					data = _helper.convStreamRcordToByte(rec);
				}
				else{
					data = stream.byteValue();					
				}
				writeStream(data, stream, context);				
			} catch (StreamException se) {
				throw se;
			}
		}
		// Runs whether or not an input stream was present.
		passStream();
		return true;
	}

	private void writeStream(byte[] data, StreamDataObject stream,
			ExecuteContext context) throws FlowException {
		FileOutputStream os = null;
		try {
			if (_osForAppend != null) {
				os = _osForAppend;
			} else {
				// In New mode an existing file is refused with status 1 when AllowOverwrite is
				// false; when it is true, openStream truncates the file.
				if (_file.exists() && !_allowOverwrite.booleanValue()) {
					throw new ComponentExceptionByMessageCode(this,
							ALREADY_EXIST, _file, STATE_ALREADY_EXIST);
				}
				os = openStream(_file, false);
			}
			try {
				byte[] b = data;
				int off = 0;
				int len = b.length;
				// 追記時は既存ファイルがあればUTF-16のBOMを書き出さない
				if (_osForAppend != null && _file.exists()
						&& _file.length() > 0
						&& len > 2
						&& ("utf-16".equalsIgnoreCase(_encode))
						&& ((b[0] & 0x00ff) == 0x00ff
						&& (b[1] & 0x00ff) == 0x00fe
						|| (b[0] & 0x00ff) == 0x00fe
						&& (b[1] & 0x00ff) == 0x00ff)) {
					// Example: UTF-16 data FF FE 41 00 appended to a non-empty file gives off 2
					// and len 2, so only 41 00 is written; a 2-byte block holding just the mark
					// fails len > 2 and is written whole.
					off = 2;
					len -= 2;
				}
				os.write(b, off, len);
				os.flush();
			} finally {
				// Only per-call streams are closed here; the append stream must stay open for the
				// next execute.
				if (_osForAppend == null) {
					os.close();
				}
			}
			// The canonical path is logged when debug info is enabled and stored as the stream's
			// file name.
			String filename = _file.getCanonicalPath();
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(this.getMessage(WRITE_FILE, filename));
			}
			stream.setFileName(filename);
		} catch (IOException e) {
			// I/O failures from opening, writing or resolving the canonical path are wrapped in a
			// ComponentException.
			throw new ComponentException(e);
		}
	}	
}
