/*
 * Reads JPEG metadata with JpegMetadataReader and emits record streams whose fields are filled
 * with tag description strings. The JPEG comes either from the input stream's bytes or from files
 * matched by the FilePath property. init splits each output field name into a directory part and a
 * tag part and keeps them in _exifFieldDefinitionList in field order. For each image, createValues
 * groups the tags by directory name, logs them when debug output is on, and builds one Value array
 * through createExifRecord. When looping is on, execute queues the matched files in _loopList and
 * emits the first; each executeLoop call then emits the next queued file. init must run before
 * execute, because _fieldDefinition and the field list are only filled there.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.FileSystemGetComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Exif取得。<br>
 * 
 */
public class ExifGetComponent extends SimpleComponent {
	/** コンポーネント名　*/
	private static final String COMPONENT_NAME = "ExifGet";
	
	/** デバッグ：ソートしたファイル数 */
	private static final String DEBUG_CODE_FIND_FILE_COUNT = "101";
	
	/** エラー：不正なファイルパス */
	private static final String ERROR_CODE_INVALID_FILE_PATH = "1";
	
	/** エラー：存在しないファイル */
	private static final String ERROR_CODE_FILE_NOT_FOUND = "2";
	
	/** エラー：入力ストリームが不正 */
	private static final String ERROR_CODE_STREAM_TYPE = "3";
	
	/** エラー：入力ストリームのバイナリが0バイト */
	private static final String ERROR_CODE_STREAM_SIZE_ZERO = "4";
	
	/** エラー：Exif解析に失敗 */
	private static final String ERROR_CODE_PARSE_EXIF = "5";
	
	/** エラー：型変換に失敗 */
	private static final String ERROR_CODE_VALUE_CONVERT = "6";
	
	/** 例外：指定キーワードに一致するファイルが見つからない */
	private static final int STATE_FILE_NOT_FOUND = 1;
	
	/** ファイルパスのフィールド名　*/
	private static final String FILE_PATH_FIELD_NAME = "FilePath";
	
	/** プロパティ：ファイルパス */
	private static final String PROP_FILE_PATH = "FilePath";
	
	/** プロパティ：ホームディレクトリ */
	private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
	
	/** プロパティ：絶対ファイルパス指定の許可 */
	private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
	
	/** プロパティ：ファイルパスの上位ディレクトリ指定の許可 */
	private static final String PROP_ALLOW_UP_DIR = "AllowUpDir";
	
	/** プロパティ：ループ処理 */
	private static final String PROP_LOOP_PROCESS = "LoopProcess";
	
	/** プロパティ：指定キーワードに一致するファイルが見つからない時に発生させる例外 */
	private static final String PROP_FILE_NOT_FOUND_EXCEPTION =
								"FileNotFoundException";
	
	
	/** 日付型用フォーマット(1) */
	private static final DateFormat _dateFormat1 =
								new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	
	/** 日付型用フォーマット(2) */
	private static final DateFormat _dateFormat2 =
								new SimpleDateFormat("yyyy:MM:dd");
	
	
	/** ファイルパス */
	private StringProperty _filePathProp
					= new StringProperty(PROP_FILE_PATH, false, true);
	/** ホームディレクトリ */
	private PathResolverProperty _homeMode
					= new PathResolverProperty(PROP_HOME_DIRECTORY,
								"Relative");
	/** 絶対パス指定を許可 */
	private BooleanProperty _allowAbsolute
					= new BooleanProperty(PROP_ALLOW_ABSOLUTE, false,
										  false, true);
	/** 上位ディレクトリ指定を許可 */
	private BooleanProperty _allowUpDir
					= new BooleanProperty(PROP_ALLOW_UP_DIR, false,
										  false, true);
	/** ループ処理 */
	private BooleanProperty _loopProcess = new BooleanProperty(
							PROP_LOOP_PROCESS, false, false, false);
	/** 指定キーワードに一致するファイルが見つからない時に例外を発生させる */
	private ExceptionProperty _fileNotFoundException
						= new ExceptionProperty(PROP_FILE_NOT_FOUND_EXCEPTION,
												STATE_FILE_NOT_FOUND);
	
	
	/** ループリスト */
	private final LinkedList<File> _loopList = new LinkedList<File>();
	
	/** Exifの解析情報を入れるフィールド定義のリスト */
	private final List<ExifFieldDefinition> _exifFieldDefinitionList
									= new ArrayList<ExifFieldDefinition>();
	
	/** 出力コネクタに接続しているフィールド定義。 */
	private FieldDefinition _fieldDefinition;
	
	
	/**
	 * コンストラクタ。<br>
	 *
	 */
	public ExifGetComponent() {
		// 入力ポートは全形式を受け入れる。
		getInputConnector().setAcceptType(511);
		// 出力ポートはレコード形式を出力する。
		getOutputConnector().setAcceptType(16);
		
		registProperty(_filePathProp);
		registProperty(_homeMode);
		registProperty(_allowAbsolute);
		registProperty(_allowUpDir);
		registProperty(_loopProcess);
		registProperty(_fileNotFoundException);
	}
	
	
	/**
	 * コンポーネント名を返す。<br>
	 *
	 * @return コンポーネント名
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	
	public String getLicenseStr() {
		return "plan-standard";
	}
	
	
	/**
	 * このコンポーネントにループ処理をさせる可能性があるかを返す。<br>
	 * ループ処理の有効設定を行う場合はtrue。
	 * 
	 * @return ループ処理をさせる可能性があるならtrue
	 */
	public boolean loopPossibility() {
		// Reads the property at call time, so the answer follows the current LoopProcess setting.
		return _loopProcess.booleanValue();
	}
	
	
	/**
	 * 実行準備をする。<br>
	 * 
	 * @param context 実行コンテキスト
	 * @throws FlowException 実行準備に失敗
	 */
	@Override
	public void init(ExecuteContext context) throws FlowException {
		// The allow flags are copied into the path resolver only here, so
		// FileOperationComponent.getFile in execute resolves paths with the values that were
		// current at init.
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
		
		// The cast requires the output factory to be a StreamFactoryRecord. Its field definition
		// fixes the column order of every record built later.
		StreamFactoryRecord factory = (StreamFactoryRecord)
											getOutputConnector().getStreamFactory();
		_fieldDefinition = factory.getFieldDefinition();
		
		initExifFieldDefinitionList(_fieldDefinition);
	}
	
	
	/**
	 * フィールド定義からExif情報の抽出用フィールド定義のリストを生成する。<br>
	 * 
	 * @param fieldDefinition フィールド定義
	 */
	private void initExifFieldDefinitionList(FieldDefinition fieldDefinition) {
		// Index i of _exifFieldDefinitionList matches field i of the definition, and
		// createExifRecord relies on that when it fills values[i].
		for (int i = 0; i < fieldDefinition.getFieldCount(); i++) {
			Field field = fieldDefinition.getField(i);
			String fieldName = field.getName();
			String dirName = "";
			String tagName = fieldName;
			
			int index = fieldName.indexOf(':');
			// Splits at the first colon only, and only when something follows it. "Exif IFD0:Make"
			// gives directory "Exif IFD0" and tag "Make". "a:b:c" gives "a" and "b:c". ":Make"
			// gives directory "" and tag "Make". "Make:" has nothing after the colon, so it stays
			// whole as the tag with no directory.
			if (index != -1 && fieldName.length() > index + 1) {
				dirName = fieldName.substring(0, index);
				tagName = fieldName.substring(index + 1);
			}
			
			_exifFieldDefinitionList.add(new ExifFieldDefinition(
					fieldName, dirName, tagName, field.getValueType()));
		}
	}
	
	
	/**
	 * 実行する。<br>
	 * 
	 * @param context 実行コンテキスト
	 * @return 次の処理を行うか
	 * @throws FlowException 実行に失敗
	 */
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		if (StringUtil.isEmpty(_filePathProp.strValue())) {
			// ファイルパスの指定がなければ入力ストリームのバイナリを解析する。
			StreamDataObject streamData = getInputConnector().getStream();
			// Only stream type 1 is parsed. A null or zero-length byte array is rejected with code
			// 4 before any parsing is attempted.
			if (streamData.getType() != 1) {
				throw new ComponentExceptionByMessageCode(this, ERROR_CODE_STREAM_TYPE);
			} else {
				byte[] bytes = streamData.byteValue();
				if (bytes == null || bytes.length == 0) {
					throw new ComponentExceptionByMessageCode(this, ERROR_CODE_STREAM_SIZE_ZERO);
				}
				
				Metadata metadata = getMetadata(bytes);
				// There is no file here, so a FilePath field gets "" and debug lines show an empty
				// path.
				Value[] values = createValues(metadata, null, context);
				getOutputConnector().setStream(createStream(values));
				return true;
			}
		}
		
		String filePath = _filePathProp.strValue();
		File path = FileOperationComponent.getFile(this, context, _homeMode, filePath);
		boolean isUseWildcard = FileOperationComponent.isUseWildcard(filePath);
		if (!isUseWildcard && path.isDirectory()) {
			path = new File(path, "**");
		}
		
		// 検索対象ファイルを収集
		File basedir = path.getParentFile();
		// A resolved path without a parent component is rejected with code 1 before any listing
		// happens.
		if (basedir == null) {
			throw new ComponentExceptionByMessageCode(this,
					ERROR_CODE_INVALID_FILE_PATH, filePath);
		}
		List<File> fileList = FileSystemGetComponent.getFileList(path);
		
		// When nothing matches, the exception carries STATE_FILE_NOT_FOUND, the same state the
		// FileNotFoundException property was registered with.
		if (fileList.size() == 0) {
			throw new ComponentExceptionByMessageCode(this,
					ERROR_CODE_FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);
		}
		// Sorting by File's natural path ordering fixes both the record order and the loop order
		// across runs.
		Collections.sort(fileList);
		
		if (context.isDebugInfoEnabled()) {
			context.debugInfo(getMessage(DEBUG_CODE_FIND_FILE_COUNT,
										 Integer.toString(fileList.size())));
		}
		
		if (_loopProcess.booleanValue()) {
			// [仕様]
			//   ループが有効な時はループ対象リストに追加して、先頭のファイルをセットする。
			_loopList.addAll(fileList);
			
			File file = _loopList.removeFirst();
			Metadata metadata = getMetadata(file);
			Value[] values = createValues(metadata, file, context);
			getOutputConnector().setStream(createStream(values));
			return _loopList.isEmpty();
			
		} else {
			// [仕様]
			//   ループが無効な時はループしないで、ワイルドカード指定に一致した
			//   ファイル分のExifをまとめて生成する。
			List<Value[]> valuesList = new ArrayList<Value[]>(fileList.size());
			// A parse or conversion failure on any file aborts the whole batch with an exception,
			// so no partial stream is set.
			for (File file : fileList) {
				Metadata metadata = getMetadata(file);
				Value[] values = createValues(metadata, file, context);
				valuesList.add(values);
			}
			// One stream is produced with one record per matched file, in sorted order.
			getOutputConnector().setStream(createStream(valuesList));
			return true;
		}
	}
	
	
	/**
	 * ループ処理を行う。<br>
	 * 
	 * @param context 実行コンテキスト
	 * @return 次の処理を行う場合は1を返す。
	 * @throws FlowException 実行に失敗
	 */
    public int executeLoop(ExecuteContext context) throws FlowException {
    	// Valid only while _loopList holds files, since LinkedList.removeFirst throws
    	// NoSuchElementException on an empty list.
    	File file = _loopList.removeFirst();
		Metadata metadata = getMetadata(file);
		Value[] values = createValues(metadata, file, context);
		getOutputConnector().setStream(createStream(values));
        return _loopList.isEmpty() ? 0 : 1;
    }
	
	
	/**
	 * Exif解析する。<br>
	 * 
	 * @param file jpegファイル
	 * @return Exif情報
	 */
	private Metadata getMetadata(File file) throws FlowException {
		try {
    	    // Both I/O and JPEG format errors become code 5, reported with the file's canonical
    	    // path.
    	    return JpegMetadataReader.readMetadata(file);
    	} catch (JpegProcessingException | IOException e) {
    		throw new ComponentExceptionByMessageCode(this, ERROR_CODE_PARSE_EXIF,
    				getFullPath(file));
    	}
	}
	
	
    /**
     * バイナリデータをExif解析する。<br>
     * 
     * @param bytes jpegバイナリ
     * @return Exif情報
     */
    private Metadata getMetadata(byte[] bytes) throws FlowException {
        try {
            return JpegMetadataReader.readMetadata(new ByteArrayInputStream(bytes));
        } catch (JpegProcessingException | IOException e) {
            // Byte input has no path, so the message argument is an empty string.
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_PARSE_EXIF, "");
        }
    }
	
	
	/**
	 * 値の配列からストリームを生成する。<br>
	 * 
	 * @param values 値の配列
	 * @return ストリーム
	 */
	private StreamDataObject createStream(Value[] values) {
		// Wraps the single array in a one-element list, giving a stream with exactly one record.
		List<Value[]> valuesList = new ArrayList<Value[]>(1);
		valuesList.add(values);
		return new StreamDataRecordByList(valuesList,
					getOutputConnector().getStreamFactory().getFieldDefinition());
	}
	
	
	/**
	 * 値の配列のリストからストリームを生成する。<br>
	 * 
	 * @param valuesList 値の配列のリスト
	 * @return ストリーム
	 */
	private StreamDataObject createStream(List<Value[]> valuesList) {
		return new StreamDataRecordByList(valuesList, _fieldDefinition);
	}
	
	
	/**
	 * Exif情報の値配列を生成する。<br>
	 * 
	 * @param metadata Exif情報
	 * @param file ファイル
	 * @return Exif情報の値配列
	 * @throws FlowException 実行に失敗
	 */
	private Value[] createValues(Metadata metadata, File file,
								 ExecuteContext context) throws FlowException {
		// The tag map is built once and shared by the debug dump and the record builder.
		Map<String, List<Tag>> exifInfo = getAllExifInfo(metadata);
		
		if (context.isDebugInfoEnabled()) {
			outputExifInfo(file, exifInfo, context);
		}
		
		return createExifRecord(file, exifInfo);
	}
	
	
	/**
	 * Exif情報を文字列出力する。<br>
	 * 
	 * @param file ファイル
	 * @param exifInfo 解析済みのExif情報。
	 * 
	 * @param context 実行コンテキスト
	 */
	private void outputExifInfo(File file, Map<String, List<Tag>> exifInfo,
								ExecuteContext context) {
		// Nothing is logged for an image without directories. Otherwise each tag gives one line of
		// the form "[path] [directory] hex, name = description", in HashMap iteration order.
		if (exifInfo.size() == 0) {
			return;
		}
		
		String path = file != null ? getFullPath(file) : "";
		StringBuilder buf = new StringBuilder(128);
		for (List<Tag> tags : exifInfo.values()) {
			for (Tag tag : tags) {
				buf.setLength(0);
				buf.append('[').append(path).append("] ")
				   .append('[').append(tag.getDirectoryName()).append("] ")
				   .append(tag.getTagTypeHex()).append(", ")
				   .append(tag.getTagName()).append(" = ")
				   .append(tag.getDescription());
				context.debugInfo(buf.toString());
			}
		}
	}
	
	
	/**
	 * Exif情報を取得して値配列として生成する。<br>
	 * 
	 * @param file ファイル
	 * @param exifInfo 加工済みのExif情報。
	 * @return 取得したExif情報の値配列
	 * @throws FlowException 実行に失敗
	 */
	private Value[] createExifRecord(File file, Map<String, List<Tag>> exifInfo)
								throws FlowException {
		Value[] values = new Value[_exifFieldDefinitionList.size()];
		for (int i = 0; i < _exifFieldDefinitionList.size(); i++) {
			ExifFieldDefinition exifFieldDefinition = _exifFieldDefinitionList.get(i);
			
			// The check uses only the tag part and is case-sensitive, so "FilePath" and
			// "Any:FilePath" both receive the canonical path instead of a tag value.
			if (exifFieldDefinition.getTagName().equals(FILE_PATH_FIELD_NAME)) {
				if (file != null) {
					values[i] = new Value(getFullPath(file));
				} else {
					values[i] = new Value("");
				}
			} else {
				// A missing directory or tag yields "", and that string is then converted to the
				// field's type.
				String exifValue = getExifValue(exifInfo,
					exifFieldDefinition.getDirName(), exifFieldDefinition.getTagName());
				try {
					Value.Type type = exifFieldDefinition.getType();
					// For DATETIME, "" becomes a null Date via parseDate. A string that neither
					// date pattern accepts raises ParseException, which is mapped to code 6 with
					// the field name and the raw string.
					if (type == Value.TYPE_DATETIME) {
						// 日付型を特別に処理。
						//   Exif データでは日付型はyyyy:MM:dd HH:mm:ssまたは
						//   yyyy:MM:ddで記録される場合が多い。
						values[i] = new Value(parseDate(exifValue));
					} else {
						// Other types go through Value's own string conversion; a
						// ValueConvertException there also becomes code 6.
						values[i] = new Value(type, exifValue);
					}
				} catch (ValueConvertException | ParseException e) {
					throw new ComponentExceptionByMessageCode(this, ERROR_CODE_VALUE_CONVERT,
							exifFieldDefinition.getFieldName(), exifValue);
				}
			}
		}
		
		return values;
	}
	
	
	/**
	 * 値をDateに変換する。<br>
	 * 
	 * @param strDate 日付文字列
	 * @return Value
	 */
	private Date parseDate(String strDate) throws ParseException {
		if (StringUtil.isEmpty(strDate)) {
			return null;
		}
		
		// parse with a ParsePosition does not throw. An index still at 0 means nothing was
		// consumed. A value with only the date part therefore falls through to _dateFormat2, whose
		// parse(String) throws ParseException when it also fails.
		ParsePosition pos = new ParsePosition(0);
		// 並行アクセスで不具合がでないようにロックする。
		synchronized (_dateFormat1) {
			// Text after the seconds field is ignored, because parsing stops where the pattern
			// ends.
			Date date = _dateFormat1.parse(strDate, pos);
			if (pos.getIndex() == 0) {
				// _dateFormat1でのパースに失敗した時は_dateFormat2を試す。
				date = _dateFormat2.parse(strDate);
			}
			return date;
		}
	}
	
	
	/**
	 * Exif情報を取得する。<br>
	 *  
	 * @param metadata Exif情報
	 * @return Exif情報
	 */
	private Map<String, List<Tag>> getAllExifInfo(Metadata metadata) {
		// Keyed by directory name, so a later directory with the same name replaces an earlier
		// one's tags in the map.
		Map<String, List<Tag>> exifInfo = new HashMap<String, List<Tag>>();
		for (Directory directory : metadata.getDirectories()) {
			List<Tag> tags = new ArrayList<Tag>();
			for (Tag tag : directory.getTags()) {
				tags.add(tag);
			}
			exifInfo.put(directory.getName(), tags);
		}
		
		return exifInfo;
	}
	
	
	/**
	 * ExifのタグからDescprition文字列を取得する。<br>
	 * 
	 * @param exifInfo Exif情報の集合
	 * @param targetDir 対象のExifタグのディレクトリ
	 * @param targetTagName 対象のExifタグ
	 * @return Descriprion文字列
	 */
	private String getExifValue(Map<String, List<Tag>> exifInfo,
			String targetDir, String targetTagName) {
		// ディレクトリの指定がなければ、全ディレクトリから最初に値が見つかったタグを使う
		if (StringUtil.isEmpty(targetDir)) {
			// With no directory given, directories are searched in HashMap order and the first
			// non-empty description wins. Which one wins when several directories carry the tag is
			// therefore unspecified.
			for (List<Tag> tags : exifInfo.values()) {
				String value = getExifValue(tags, targetTagName);
				if (!StringUtil.isEmpty(value)) {
					return value;
				}
			}
			return "";
		} else {
			// An unknown directory name gives a null list, which the list overload turns into "".
			List<Tag> tags = exifInfo.get(targetDir);
			return getExifValue(tags, targetTagName);
			}
	}
	
	
	/**
	 * 対象タグに対応する値を取得する。<br>
	 * 
	 * @param tags Exif情報
	 * @param targetTagName 対象のExifタグ
	 * @return Exifタグに対応する値
	 */
	private String getExifValue(List<Tag> tags, String targetTagName) {
		if (tags != null) {
			// Only a lowercase "0x" prefix switches to matching the tag's hex id,
			// case-insensitively. Any other name is compared with the tag name, also ignoring
			// case.
			boolean isHex = targetTagName.startsWith("0x");
			for (Tag tag : tags) {
				String target = null;
				if (isHex) {
					target = tag.getTagTypeHex();
				} else {
					target = tag.getTagName();
				}
				// The first matching tag in the directory's tag order is returned.
				if (target.equalsIgnoreCase(targetTagName)) {
					return tag.getDescription();
				}
			}
		}
		return "";
	}
	
	
	/**
	 * 正規化した絶対パスを取得する。<br>
	 * 
	 * @param file ファイル
	 * @return 正規化した絶対パス
	 */
	private String getFullPath(File file) {
		if (file == null) {
			return null;
		}
		try {
			// Falls back to the absolute path when canonical resolution fails with an IOException.
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}
	
	
	/**
	 * Exif写像情報を保持するクラス。<br>
	 * 
	 */
	private static class ExifFieldDefinition {
		/** フィールド名 */
	    private String _fieldName;
		/** ディレクトリ名 */
		private String _dirName;
		/** タグ名 */
		private String _tagName;
		/** 型 */
		private Value.Type _type;
		
		/**
		 * An immutable mapping from one output field to the directory, tag and type used to fill
		 * it.
		 */
		public ExifFieldDefinition(String fieldName, String dirName,
									String tagName, Value.Type type) {
			_fieldName = fieldName;
			_dirName = dirName;
			_tagName = tagName;
			_type = type;
		}
		
	    public String getFieldName() {
	        return _fieldName;
	    }
		
		public String getDirName() {
			return _dirName;
		}
		
		public String getTagName() {
			return _tagName;
		}
		
		public Value.Type getType() {
			return _type;
		}
	}
	
}
