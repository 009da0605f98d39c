/*
 * Maps one numeric input key to one or more output strings by finding the CSV table row whose
 * range, half-open [min, max) or closed [min, max], contains the key. The table is parsed from the
 * InlineTable property at compile time, or read from a file in postCompile when a MappingsCompiler
 * compiles it and again in init, through doFileInit. A static map of soft references can share
 * parsed file tables across instances. postCompile must run first, because it turns the one-based
 * ValueColumn numbers into the zero-based indices that parseFileCSV reads. execute passes the key
 * to RangeList.lookup and falls back to the IllegalKey behaviour when no row matches.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingsCompiler;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.usutils.parsers.CSVParser;
import com.pelvonia.asteria.util.io.EncodingReaderFactory;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class RangeTable extends MultiOutputFunction {
	public String getFunctionName() { return FUNCTION_NAME; }
	private static final String FUNCTION_NAME = "RangeTable";

	// RangeTableのプロパティ
	private static final String PROPERTY_MODE = "Mode";
	private static final String PROPERTY_FILE_PATH = "FilePath";
	private static final String PROPERTY_ENCODING = "Encoding";
	private static final String PROPERTY_ILLEGAL_KEY = "IllegalKey";
	private static final String PROPERTY_INLINE_TABLE = "InlineTable";
	private static final String PROPERTY_RANGE_TYPE = "RangeType";
	private static final String PROPERTY_MATCH_ORDER = "MatchOrder";
	private static final String PROPERTY_MIN_COLUMN = "MinColumn";
	private static final String PROPERTY_MAX_COLUMN = "MaxColumn";
	private static final String PROPERTY_VALUE_COLUMN = "ValueColumn";
	private static final String PROPERTY_DEFAULT_VALUE = "DefaultValue";
	private static final String PROPERTY_HOME_DIRECTORY= "HomeDirectory";

	// RangeTableのメッセージ
	private static final String FAIL_READ_FILE             = "1";
	private static final String RECORD_NOT_FOUND           = "2";
	private static final String RANGES_OVERLAPPED          = "3";

	// キーに該当する範囲がない場合の挙動（IllegalKeyプロパティ）
	public static final int NULL_NULL                      = 1;
	public static final int NULL_KEY                       = 2;
	public static final int NULL_DEFAULT                   = 3;
	public static final int NULL_EXCEPTION                 = 4;
	/**
	 * Compares case-insensitively, and any unrecognized text, including the empty string, gives
	 * NULL_NULL. Because equalsIgnoreCase is called on str, a null argument throws
	 * NullPointerException.
	 */
	public static int strToNullAction(String str) {
		if (str.equalsIgnoreCase(PROPERTY_VALUE_KEY)){
			return NULL_KEY;

		} else if (str.equalsIgnoreCase(PROPERTY_VALUE_DEFAULT)) {
			return NULL_DEFAULT;

		} else if (str.equalsIgnoreCase(PROPERTY_VALUE_EXCEPTION)) {
			return NULL_EXCEPTION;

		} else {
			return NULL_NULL;
		}
	}

	// 範囲の条件(RangeTypeプロパティ)
	public static final int RANGE_GE_LT                    = 1;// Greater than or Equal to Key and Less Than key (>= min && < max)
	public static final int RANGE_GE_LE                    = 2;// Greater than or Equal to Key and Less than or Equal to key (>= min && <= max)
	/**
	 * Unrecognized or empty text falls back to GELT, the half-open [min, max) form.
	 */
	public static int strToRangeType(String str) {
		if (str.equalsIgnoreCase(RANGE_VALUE_GELT)){
			return RANGE_GE_LT;

		} else if (str.equalsIgnoreCase(RANGE_VALUE_GELE)) {
			return RANGE_GE_LE;

		} else {
			return RANGE_GE_LT;
		}
	}

	// 範囲の検索順序(MatchOrderプロパティ)
	public static final int MATCH_FROM_TOP_TO_BOTTOM        = 1;// top to bottom, the first match will be used.
	public static final int MATCH_BY_SORTED_ORDER           = 2;// searched in sorted order.
	/**
	 * Unrecognized or empty text gives Sorted, even though the field's initial value is
	 * top-to-bottom; init always overwrites that field with this result.
	 */
	public static int strToMatchOrder(String str) {
		if (str.equalsIgnoreCase(MATCH_VALUE_TOP_BOTTOM)){
			return MATCH_FROM_TOP_TO_BOTTOM;

		} else if (str.equalsIgnoreCase(MATCH_VALUE_SORTED)) {
			return MATCH_BY_SORTED_ORDER;

		} else {
			return MATCH_BY_SORTED_ORDER;
		}
	}

	//プロパティの値に設定できる項目
	private static final String FILETYPE_VALUE_PROPERTIES   = "Properties";
	private static final String MATCH_VALUE_TOP_BOTTOM      = "TopBottom";
	private static final String MATCH_VALUE_SORTED          = "Sorted";
	private static final String PROPERTY_VALUE_KEY          = "Key";
	private static final String PROPERTY_VALUE_DEFAULT      = "DefaultValue";
	private static final String PROPERTY_VALUE_EXCEPTION    = "Exception";
	private static final String RANGE_VALUE_GELT			= "GELT";
	private static final String RANGE_VALUE_GELE			= "GELE";
	private static final String ENCODING_VALUE_AUTODETECT   = "(AutoDetect)";

	// ファイル種別
	private static final int FILETYPE_CSV                   = 0;
	private static final int FILETYPE_PROPERTIES            = 1;

	/**
	 * This is static, so each call to internalInit overwrites the flag for every RangeTable
	 * instance in the JVM.
	 */
	private static boolean _bcache =false;
	//↑ファイルの内容をキャッシュするか否か。true=する/false=しない

	//再利用できるインスタンスを格納するMap
	private static Map<CacheKey, ListWrapper> _cache = new HashMap<CacheKey, ListWrapper>();

	/**
	 * Zero-based column indices after postCompile. The first entry feeds the main output and each
	 * later entry feeds one sub value, in order.
	 */
	private int[] _valueColumns = null;
	private int _maxColumn;
	/**
	 * Built in postCompile for Inline mode, or by doFileInit for file mode. execute dereferences
	 * it, so it must be set before the first call.
	 */
	private RangeList _rangeList = null;
	private int _nullAction = NULL_NULL;
	private int _matchOrder = MATCH_FROM_TOP_TO_BOTTOM;
	private int _rangeType  = RANGE_GE_LT;

	public RangeTable() {
		super(true);
	}

	protected void internalInit() {
		registProperty(PROPERTY_FILE_PATH, Value.TYPE_STRING, true);
		registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
		registProperty(PROPERTY_ILLEGAL_KEY, Value.TYPE_STRING, true);
		registProperty(PROPERTY_MODE, Value.TYPE_STRING, false);
		registProperty(PROPERTY_INLINE_TABLE, Value.TYPE_STRING, false);
		registProperty(PROPERTY_RANGE_TYPE, Value.TYPE_STRING, false);
		registProperty(PROPERTY_MATCH_ORDER, Value.TYPE_STRING, false);
		registProperty(PROPERTY_MIN_COLUMN, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_MAX_COLUMN, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_VALUE_COLUMN, Value.TYPE_STRING, false);
		registProperty(PROPERTY_DEFAULT_VALUE, Value.TYPE_STRING, false);
		registProperty(PROPERTY_HOME_DIRECTORY, Value.TYPE_STRING, false);

		// The cache switch comes from the "cache" parameter, not from a registered property.
		_bcache =getParamBoolean("cache");
	}

	/**
	 * Exactly one input is accepted, the lookup key that execute reads as in[0].
	 */
	public boolean checkInputCount() {
		return getInputList().size() == 1;
	}

	protected void postCompile(AbstractCompiler compiler) {
		// ファイル種別は常にCSV扱い
		String typeStr="";
		// ProperitesならColumnはない
		if (typeStr.equals(FILETYPE_VALUE_PROPERTIES)){
			_valueColumns = null;
			setSubValueCount(0);

		} else {
			String s = getPropertyString(PROPERTY_VALUE_COLUMN);
			// An empty, unparsable or all-comma ValueColumn yields a zero-length array, which the
			// next check reports as error 2035.
			_valueColumns = parseCommaSeparatedIntegers(s);
			if (_valueColumns == null || _valueColumns.length < 1) {
				compiler.onError(2035, PROPERTY_VALUE_COLUMN, s);
			}
			for (int i = 0; i < _valueColumns.length; i++) {
				if (_valueColumns[i] <= 0) {
					compiler.onError(2035, PROPERTY_VALUE_COLUMN, s);
				} else {
					// Converts each one-based column number to an index in place, e.g. "3,5"
					// becomes {2,4}.
					--_valueColumns[i];
				}
				if (_maxColumn < _valueColumns[i]) {
					_maxColumn = _valueColumns[i];
				}
			}
			// One fewer sub value than value columns, because the first column goes to the main
			// output; "3,5,6" gives two sub values.
			setSubValueCount(_valueColumns.length - 1);

			if(getPropertyInteger(PROPERTY_MIN_COLUMN)==0){
				compiler.onError(2035, PROPERTY_MIN_COLUMN, getPropertyString(PROPERTY_MIN_COLUMN));
			}

			if (getPropertyInteger(PROPERTY_MAX_COLUMN) == 0) {
				compiler.onError(2035, PROPERTY_MAX_COLUMN, getPropertyString(PROPERTY_MAX_COLUMN));
			}
		}
		_rangeType = strToRangeType(getPropertyString(PROPERTY_RANGE_TYPE));

		String mode = getPropertyString(PROPERTY_MODE);
		// File mode is chosen when Mode is empty or "file" in any case, while Inline mode below
		// requires exactly "Inline".
		if (mode.length() == 0 || mode.equalsIgnoreCase("file")){//ファイルモード
			String mode2=getPropertyString(PROPERTY_HOME_DIRECTORY);
			if(PathResolverProperty.strToMode(mode2)==3){
				//HomeDirectory="Executor"の場合、コンパイル時に全ての情報が取れない＆実行時に読み込めばいいから、ここでは何もしない
			}else if(!(((Object)compiler) instanceof MappingsCompiler)){
				// MappingsCompiler以外でのコンパイルでは読み込まない
			}else{//それ以外:mapping内で作成されたもの。この場合は読み込めるはず
				MappingsCompiler mc=(MappingsCompiler)(Object)compiler;
				User user=mc.getOwner();
				String baseDir=mc.getBaseDirectory();
				try {
					// Load failures are swallowed here because init loads the file again at run
					// time and throws the MapperException then.
					doFileInit(user,baseDir);
				} catch (MapperException e1) {
					//ここでエラーにはしない。
				}
			}

		}else if ("Inline".equals(mode)){
			try {
				Reader reader = new StringReader(getPropertyString(PROPERTY_INLINE_TABLE));
				if (typeStr.equals(FILETYPE_VALUE_PROPERTIES)) {
					_rangeList = parseFileProperties(reader);
				} else {
					_rangeList = parseFileCSV(reader);
				}
			} catch (RangeOverlappedException e) {
				String msg = getMessage(RANGES_OVERLAPPED, e.getRanges());
				compiler.onWarning(2214, 0, getName(), msg);
				_rangeList = new RangeList();
			} catch (Exception e) {
				String msg = e.getMessage();
				if (msg == null) {
					msg = e.toString();
				}
				compiler.onWarning(2214, 0, getName(), msg);
				_rangeList = new RangeList();
			}
		}
	}

	/**
	 * Re-reads IllegalKey and MatchOrder on every init. In file mode it reloads the table, which
	 * the cache may satisfy without parsing.
	 */
	public void init(MapperComponent mapper, ExecuteContext context) throws MapperException{
		super.init(mapper, context);

		_nullAction = strToNullAction(getPropertyString(PROPERTY_ILLEGAL_KEY));
		_matchOrder =strToMatchOrder(getPropertyString(PROPERTY_MATCH_ORDER));

		//外部読み込みの場合
		String mode = getPropertyString(PROPERTY_MODE);
		if(mode.length()==0||mode.equalsIgnoreCase("file")){
			String home=getPropertyString(PROPERTY_HOME_DIRECTORY);
			if(home==null||home.length()==0)home="ProjectOwner";
			User user=null;
			// HomeDirectory mode 3 resolves the file for the executing user. Every other mode,
			// including the "ProjectOwner" default, resolves it for the project owner.
			if(PathResolverProperty.strToMode(home)==3){
				user=context.getUser();
			}else{
				user=context.getProjectOwner();
			}

			if (user == null) {
				// With no user to resolve the path against, init fails with message 2022 before
				// any file access.
				throw new MapperException(new PropertyException(ExecuteInfo.getInstance().getMessage(2022)));
			}

			String baseDir=context.getBaseDirectory();
			doFileInit(user,baseDir);
		}
	}

	/**
	 * Resolves FilePath against the user and base directory, checks that the file is readable,
	 * picks the encoding, then fills _rangeList from the cache or by parsing the file.
	 */
	private void doFileInit(User user, String baseDir) throws MapperException{
		int filetype = FILETYPE_CSV;
		String filetypeProp = "";
		if(filetypeProp!=null&&filetypeProp.equals(FILETYPE_VALUE_PROPERTIES)) filetype = FILETYPE_PROPERTIES;

		String filepath = getPropertyString(PROPERTY_FILE_PATH);
		if (filepath == null || filepath.length()==0){
			throw new MapperException(2102, PROPERTY_FILE_PATH, filepath);
		}

		String home=getPropertyString(PROPERTY_HOME_DIRECTORY);
		if(home==null||home.length()==0) home="ProjectOwner";
		File file = null;
		try {
			file = (new PathResolverProperty(PROPERTY_HOME_DIRECTORY, home)).getFile(user, baseDir, filepath);
			// The canonical path is used as the cache key, so different spellings of the same file
			// share one entry.
			filepath = file.getCanonicalPath();
		} catch (IOException e) {
			throw new MapperException(e);
		} catch (PropertyException e) {
			throw new MapperException(e);
		}

		if(!file.canRead()) {
			throw new MapperException(getMessage(FAIL_READ_FILE, file));
		}

		long lastmodified = file.lastModified();

		String encoding = getPropertyString(PROPERTY_ENCODING);
		// An empty Encoding means utf-8, and "(AutoDetect)" is passed to the reader factory as
		// JISAutoDetect.
		if (encoding == null || encoding.length()==0) {
			encoding = "utf-8";
		} else if (encoding.equals(ENCODING_VALUE_AUTODETECT)) {
			encoding = "JISAutoDetect";
		}
		// The lock is held through parsing, so concurrent loads by any instances run one after
		// another.
		synchronized(_cache) {
			_rangeList = null;
			CacheKey key = null;
			if(_bcache){
				ListWrapper mw = null;
				int minc=(int)getPropertyInteger(PROPERTY_MIN_COLUMN);
				int maxc=(int)getPropertyInteger(PROPERTY_MAX_COLUMN);
				// The key uses the raw one-based ValueColumn numbers, not the converted
				// _valueColumns.
				int[] values = parseCommaSeparatedIntegers(getPropertyString(PROPERTY_VALUE_COLUMN));
				key = new CacheKey(filepath,minc,maxc,values);
				mw = _cache.get(key);
				if (mw != null) {
					// An entry is reused only when encoding and file type match, the file is not
					// newer than the cached timestamp, and the soft reference has not been
					// cleared.
					if (mw.getEncoding().equals(encoding)&&mw.getFiletype()==filetype&&lastmodified <= mw.getLastModified()) {
						_rangeList = mw.getList();
					}
					if (_rangeList == null) {
						// Stale or garbage-collected entries are dropped here and replaced by the
						// freshly parsed list stored below.
						_cache.remove(key);
					}
				}
			}

			if (_rangeList==null){
				Reader reader = null;
				try {
					reader =EncodingReaderFactory.createReader(filepath, encoding);
					switch (filetype) {
					case FILETYPE_PROPERTIES:
						_rangeList = parseFileProperties(reader);
						break;
					case FILETYPE_CSV:
					default:
						_rangeList = parseFileCSV(reader);
					}
				} catch (RangeOverlappedException e) {
					// The message names both conflicting ranges as "(min,max), (min,max)".
					throw new MapperException(getMessage(RANGES_OVERLAPPED, e.getRanges()));
				} catch (Exception e) {
					throw new MapperException(getMessage(FAIL_READ_FILE, e));
				} finally {
					if (reader != null) {
						try {
							// Close failures are ignored so they cannot hide the parse result or
							// the exception already thrown.
							reader.close();
						} catch (Exception e) {}
					}
				}

				if(_bcache){
					ListWrapper mw = new ListWrapper(_rangeList, encoding, filetype, lastmodified);
					_cache.put(key, mw);
					FlowEngine.getLogger().info(113, FUNCTION_NAME, filepath, key.getOptionStr());
				}
			}
		}
	}

	/**
	 * Only this instance's reference is released; a cached copy stays in the soft reference. The
	 * inline table, built only at compile time, is kept.
	 */
	public void term(MapperComponent mapper, ExecuteContext context) {
		super.term(mapper, context);
		if (!"Inline".equals(getPropertyString(PROPERTY_MODE))) {
			_rangeList = null;
		}
	}

	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		int n = getSubValueCount();
		// Example: MinColumn 1, MaxColumn 2, ValueColumn "3,5" and row "0,10,A,x,B" give out "A"
		// and sub value 0 "B" for any key from 0 up to but not including 10.
		String[] values = _rangeList.lookup(in[0],_rangeType, _matchOrder);

		if (values != null) {
			out.setValue(values[0]);
			for (int i = 0; i < n; i++) {
				// RangeValue always stores one entry per value column, so this guard only matters
				// if the sub value count and the row width ever disagree.
				if (i + 1 < values.length) {
					getSubValue(i).setValue(values[i + 1]);
				} else {
					getSubValue(i).setNull();
				}
			}
		} else {
			// No match: NULL_NULL clears every output, NULL_KEY copies the key into every output,
			// NULL_DEFAULT writes the DefaultValue text into every output, and NULL_EXCEPTION
			// fails the call.
			switch (_nullAction) {
			case NULL_NULL:
				out.setNull();
				for (int i = 0; i < n; i++) {
					getSubValue(i).setNull();
				}
				break;

			case NULL_KEY:
				out.setValue(in[0]);
				for (int i = 0; i < n; i++) {
					getSubValue(i).setValue(in[0]);
				}
				break;

			case NULL_DEFAULT:
				String defval = getPropertyString(PROPERTY_DEFAULT_VALUE);
				out.setValue(defval);
				for (int i = 0; i < n; i++) {
					getSubValue(i).setValue(defval);
				}
				break;

			case NULL_EXCEPTION:
				throw new MapperException(getMessage(RECORD_NOT_FOUND));
			}
		}
	}

	/**
	 * StringTokenizer skips empty tokens, so "1,,3" gives {1,3}, and trim allows "2, 4". Any
	 * non-integer token makes the whole result a zero-length array, and an empty string also gives
	 * zero length.
	 */
	private int[] parseCommaSeparatedIntegers(String s) {
		StringTokenizer st = new StringTokenizer(s, ",");
		int[] ia = new int[st.countTokens()];
		for (int i = 0; st.hasMoreTokens();) {
			String token = st.nextToken().trim();
			try {
				ia[i++] = Integer.parseInt(token);
			} catch (NumberFormatException e) {
				return new int[0];
			}
		}
		return ia;
	}

	private RangeList parseFileCSV(Reader r) throws Exception {
		// MinColumn and MaxColumn are one-based. A value of zero or less defaults to the first and
		// second columns, so 1 and 2 become indices 0 and 1 with colCount 2.
		int minc=(int)getPropertyInteger(PROPERTY_MIN_COLUMN);
		int maxc=(int)getPropertyInteger(PROPERTY_MAX_COLUMN);
		if (minc <= 0) {
			minc = 0;
		} else {
			--minc;
		}
		if (maxc <= 0) {
			maxc = 1;
		} else {
			--maxc;
		}
		int colCount = Math.max(minc,maxc) + 1;
		CSVParser parser = new CSVParser(r);
		parser.setFieldSeparator(',');
		parser.setQuote('"');
		parser.setCommentStart("");
		parser.setEscapes("\"","\"");
		List<RangeValue> ranges = new ArrayList<RangeValue>();
		for(String[] line= parser.getLine();line!=null;line = parser.getLine()) {
			// rangeとして必要なカラム数に満たない行は読み飛ばす
			if (line.length < colCount) {
				// Short lines are skipped silently. A non-numeric min or max, however, makes
				// BigDecimal throw, which ends the whole parse.
				continue;
			}
			RangeValue range = new RangeValue(line[minc], line[maxc], line, _valueColumns);
			ranges.add(range);
		}
		// The constructor throws RangeOverlappedException when two rows overlap under the
		// configured range type.
		return new RangeList(ranges,_rangeType);
	}

	private RangeList parseFileProperties(Reader reader) throws Exception {
		throw new UnsupportedOperationException();
	}


	/**
	 * Carries the two conflicting ranges so callers can name them in the message.
	 */
	private static class RangeOverlappedException extends Exception {
		private RangeValue r1, r2;

		RangeOverlappedException(RangeValue r1, RangeValue r2) {
			this.r1 = r1;
			this.r2 = r2;
		}

		String getRanges() {
			return "(" + r1.min.toString() + "," + r1.max.toString() + ")"
				+ ", " + "(" + r2.min.toString() + "," + r2.max.toString() + ")";
		}
	}

	/**
	 * Two keys are equal when the canonical path, the raw min and max column numbers and the value
	 * column list all match. hashCode hashes a string built from the same fields, so equal keys
	 * hash alike.
	 */
	private static class CacheKey {
		private String _filepath;
		private int _minc;
		private int _maxc;
		private int[] _values;

		public CacheKey(String f,int min,int max,int[] v) {
			this._filepath = f;
			this._minc=min;
			this._maxc=max;
			this._values=v;
		}
		public int hashCode() {
			StringBuilder buf = new StringBuilder();
			buf.append(this._filepath).append("-")
				.append(this._minc).append("-")
				.append(this._maxc).append("-")
				.append(Arrays.toString(this._values));
			return buf.toString().hashCode();
		}
		public boolean equals(Object o) {
			CacheKey key = (CacheKey)o;
			if(!this._filepath.equals( key._filepath)){
				return false;
			}
			if(this._minc!=key._minc||this._maxc!=key._maxc){
				return false;
			}
			if(!(Arrays.equals(this._values,key._values))){
				return false;
			}
			return true;
		}

		/**
		 * Used only in the cache log line. MinColumn 1, MaxColumn 2 and values {3,5} give
		 * "1-2-3,5".
		 */
		public String getOptionStr(){
			StringBuilder buf = new StringBuilder();
			buf.append(this._minc).append("-")
				.append(this._maxc).append("-");
			for(int i=0;i<this._values.length;i++){
				if(i!=0){
					buf.append(",");
				}
				buf.append(this._values[i]);
			}
			return buf.toString();
		}
	}

	/**
	 * One table row. Bounds are BigDecimal, so "10" and "10.0" compare as equal through compareTo.
	 * Value columns beyond the row's length become empty strings.
	 */
	private static class RangeValue {
		BigDecimal min;
		BigDecimal max;
		String[] values;
		int maxIndex;
		boolean overlapped;

		RangeValue(String strMin, String strMax, String values[], int valueColumns[]) {
			this.min = new BigDecimal(strMin);
			this.max = new BigDecimal(strMax);
			this.values = new String[valueColumns.length];
			for (int i = 0; i < valueColumns.length; i++) {
				if (valueColumns[i] < values.length) {
					this.values[i] = values[valueColumns[i]];
				} else {
					this.values[i] = "";
				}
			}
		}

		public String toString() {
			StringBuilder sb = new StringBuilder().append(this.min).append(',').append(this.max);
			for (int i = 0; i < values.length; i++) {
				sb.append(',').append(values[i]);
			}
			return sb.toString();
		}
	}

	/**
	 * Holds the rows in file order for top-to-bottom matching and sorted by min, then max, for
	 * binary search.
	 */
	private static class RangeList {
		private static final Comparator<RangeValue> minimumMaximummComparator = new Comparator<RangeValue>() {
			public int compare(RangeValue o1, RangeValue o2) {
				int f = o1.min.compareTo(o2.min);
				if (f != 0) return f;
				return o1.max.compareTo(o2.max);
			}
		};
		private static final Comparator<RangeValue> maximumMinimumComparator = new Comparator<RangeValue>() {
			public int compare(RangeValue o1, RangeValue o2) {
				int f = o1.max.compareTo(o2.max);
				if (f != 0) return f;
				return o1.min.compareTo(o2.min);
			}
		};
		private RangeValue[] ranges;
		private RangeValue[] minSortedRanges;
		private RangeValue[] maxSortedRanges;

		/**
		 * An empty list; lookup on it always returns null.
		 */
		RangeList() {
			this.maxSortedRanges = this.minSortedRanges = this.ranges = new RangeValue[0];
		}

		/**
		 * Sorts by min and sweeps adjacent pairs while tracking rmax, the row with the largest max
		 * seen so far. The next row overlaps when its min is below that max, or equal to it under
		 * GELE.
		 */
		RangeList(List<RangeValue> ranges, int rangeType) throws RangeOverlappedException {
			//ranges毎に、minValue,maxValueとvalueが設定されている
			this.ranges = ranges.toArray(new RangeValue[0]);

			this.minSortedRanges = ranges.toArray(new RangeValue[0]);
			Arrays.sort(this.minSortedRanges, minimumMaximummComparator);
			boolean overlapped = false;
			RangeValue rmax = null;
			for (int i = 0; i < this.minSortedRanges.length - 1; i++) {
				RangeValue r1 = this.minSortedRanges[i];
				RangeValue r2 = this.minSortedRanges[i+1];
				if (rmax == null || rmax.max.compareTo(r1.max) < 0) {
					rmax = r1;
				}
				int c = rmax.max.compareTo(r2.min);
				// Under GELT, [0,10) and [10,20) only touch at 10 and pass. Under GELE, [0,10] and
				// [10,20] both contain 10 and throw.
				if (c > 0 || (c == 0 && rangeType == RANGE_GE_LE)) {
					r2.overlapped = true;
					rmax.overlapped = true;
					overlapped = true;
					throw new RangeOverlappedException(rmax, r2);
				}
			}
			if (overlapped) {
				this.maxSortedRanges = ranges.toArray(new RangeValue[0]);
				Arrays.sort(this.maxSortedRanges, maximumMinimumComparator);
				for (int i = 0; i < this.maxSortedRanges.length; i++) {
					this.maxSortedRanges[i].maxIndex = i;
				}
			}
		}

		String[] lookup(Value key, int rangeType,int matchOrder) {
			// Null, boolean and date-time keys never match. Other keys go through a decimal Value,
			// and a failed or null conversion also returns null.
			if (key.isNull() ||
					key.getType() == Value.TYPE_BOOLEAN ||
					key.getType() == Value.TYPE_DATETIME) {

				return null;
			}
			BigDecimal decimalKey = null;
			try {
				Value v = new Value(Value.TYPE_DECIMAL);
				v.assign(key);
				if (v.isNull()) return null;
				decimalKey = v.decimalValue();

			} catch (ValueConvertException e) {
				return null;
			}

			// Sorted mode: a binary search finds minOK, the last row whose min is at most the key,
			// and minNG, the first row whose min exceeds it, and stops early once they are
			// adjacent.
			if(matchOrder!=MATCH_FROM_TOP_TO_BOTTOM){	//MATCH_BY_SORTED_ORDER
				int minOK = -1;
				int minNG = -1;
				int l = 0;
				int r = this.minSortedRanges.length - 1;
				while (l <= r) {
					int m = (l + r) / 2;
					// With mins [0,10,20] and key 15: m=1 gives minOK=1 and l=2, then m=2 gives
					// minNG=2, which is adjacent, so the search stops on row 1.
					int cond = this.minSortedRanges[m].min.compareTo(decimalKey);
					if (cond > 0) {
						if (minNG == -1 || minNG > m) {
							minNG = m;
							if (minOK != -1 && (minOK + 1) == minNG) {
								break;
							}
						}
						r = m - 1;
					} else {
						if (minOK == -1 || minOK < m) {
							minOK = m;
							if (minNG != -1 && (minOK + 1) == minNG) {
								break;
							}
						}
						l = m + 1;
					}
				}
				// No row starts at or below the key, so nothing can contain it.
				if (minOK == -1) {
					return null;
				} else if (this.minSortedRanges[minOK].overlapped && minNG != -1) {
					//範囲が重なっている場合だけmaxSortedRangesを使う
					int maxOK = -1;
					int maxNG = -1;
					l = 0;
					r = this.maxSortedRanges.length - 1;
					while (l <= r) {
						int m = (l + r) / 2;
						int cond = this.maxSortedRanges[m].max.compareTo(decimalKey);
						if ((rangeType==RANGE_GE_LE && cond < 0) ||(rangeType==RANGE_GE_LT && cond <= 0)) {
							if (maxNG == -1 || maxNG > m) {
								maxNG = m;
								if (maxOK != -1 && (maxOK - 1) == maxNG) {
									break;
								}
							}
							l = m + 1;
						} else {
							if (maxOK == -1 || maxOK > m) {
								maxOK = m;
								if (maxNG != -1 && (maxOK - 1) == maxNG) {
									break;
								}
							}
							r = m - 1;
						}
					}
					if (maxOK == -1) {
						return null;
					} else {
						for (int i = 0; i < this.minSortedRanges.length; i++) {
							RangeValue range = this.minSortedRanges[i];
							if (range.maxIndex >= maxOK) {
								return range.values;
							}
						}
						return null;
					}
				} else {
					// Rows cannot overlap, so only the row with the greatest min not above the key
					// can match. For [10,20), key 20 gives f=0 and misses under GELT but matches
					// under GELE.
					int f = this.minSortedRanges[minOK].max.compareTo(decimalKey);
					if ((rangeType==RANGE_GE_LE && f < 0) ||(rangeType==RANGE_GE_LT && f <= 0)) {
						return null;
					} else {
						return this.minSortedRanges[minOK].values;
					}
				}
			}else{
				//MATCH_FROM_TOP_TO_BOTTOM
				for (RangeValue range : this.ranges) {
					int f = range.min.compareTo(decimalKey);
					if (f <= 0) {
						f = range.max.compareTo(decimalKey);
						if (!(rangeType==RANGE_GE_LE && f < 0) && !(rangeType==RANGE_GE_LT && f <= 0)) {
							return range.values;
						}
					}
				}
				return null;
			}
		}

		@Override
		public String toString() {
			// One line per row in file order, formatted by RangeValue.toString as min,max,values.
			StringBuilder sb = new StringBuilder();
			for (RangeValue r : this.ranges) {
				sb.append(r).append('\n');
			}
			return sb.toString();
		}
	}

	/**
	 * Cache entry. The list is held through a SoftReference, so the JVM may reclaim it under
	 * memory pressure, and getList then returns null and forces a re-parse. Encoding, file type
	 * and modification time let doFileInit tell whether the entry is still valid.
	 */
	private static class ListWrapper {
		private SoftReference<RangeList> _reference;
		private String _encoding;
		private int _filetype;
		private long _lastmodified = 0L;

		public ListWrapper(RangeList list, String encoding, int filetype, long lastmodified) {
			this._reference = new SoftReference<RangeList>(list);
			this._encoding = encoding;
			this._filetype = filetype;
			this._lastmodified = lastmodified;
		}

		public RangeList getList() {
			return this._reference.get();
		}

		public String getEncoding() {
			return this._encoding;
		}

		public int getFiletype() {
			return this._filetype;
		}

		public long getLastModified() {
			return this._lastmodified;
		}
	}
}
