/*
 * Implements a lookup-table mapper function that maps one or more input strings to a main output
 * and optional sub-outputs. At compile time postCompile turns the 1-based KeyColumn and
 * ValueColumn settings into 0-based indexes and checks the input count. In Inline mode it also
 * parses the InlineTable text once; in file mode it tries an early load and ignores any failure.
 * At run time init loads file tables through doFileInit, which shares parsed maps across instances
 * in a static cache and checks each entry's encoding, file type and modification time. execute
 * looks the inputs up in _map and applies the IllegalKey policy on a miss, and term clears file
 * maps so the next init fetches them again.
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
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.csv.CSVParser;
import com.pelvonia.asteria.util.csv.CSVParserFactory;
import com.pelvonia.asteria.util.io.EncodingReaderFactory;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * ルックアップテーブル関数。
 * 複数出力関数。
 * ルックアップテーブルはファイルか、直接設定を指定できる。
 * ファイルはPropertiesファイルかCSVテーブルファイルを選択できる。
 */
public class TABLE extends MultiOutputFunction
{
	/* 関数名 */
	private static final String FUNCTION_NAME = "TABLE";

    /* プロパティ */
    private static final String PROPERTY_MODE                         = "Mode";
    /**
     * Property names registered in internalInit and read through getPropertyString.
     */
    private static final String PROPERTY_FILE_TYPE                    = "FileType";
    private static final String PROPERTY_FILE_PATH                    = "FilePath";
    private static final String PROPERTY_ENCODING                     = "Encoding";
    private static final String PROPERTY_LAST_MODIFIED_CHECKING_METHOD = "LastModifiedCheckingMethod";
    private static final String PROPERTY_ILLEGAL_KEY                   = "IllegalKey";
    private static final String PROPERTY_INLINE_TABLE                 = "InlineTable";
    private static final String PROPERTY_KEY_COLUMN                   = "KeyColumn";
    private static final String PROPERTY_VALUE_COLUMN                 = "ValueColumn";
    private static final String PROPERTY_DEFAULT_VALUE                = "DefaultValue";
    private static final String PROPERTY_HOME_DIRECTORY               = "HomeDirectory";

    /* エラーコード */
    private static final String FAIL_READ_FILE                = "1";
    /**
     * Message codes passed to getMessage: one for file read failures, one for keys missing under
     * the Exception IllegalKey policy.
     */
    private static final String RECORD_NOT_FOUND              = "2";
    
    /* 最終更新日チェック手法 */
    private static final int LAST_MODIFIED_CHECK_NEWER     =  1;            /* 新しいか否か(修正日が新しい or 同じか）*/
    /**
     * Evaluates to 2; selected by NotEqual, it makes doFileInit reuse a cached map only when the
     * file timestamp equals the cached one exactly.
     */
    private static final int LAST_MODIFIED_CHECK_NOT_EQUAL = LAST_MODIFIED_CHECK_NEWER + 1; /* 同じか否か */

    
	/** FlowEngineから参照されるための関数名取得 */
	public String getFunctionName(){ return FUNCTION_NAME;}

	/**
	 * コンストラクタ。
	 */
	public TABLE()
	{
		// true marks the function as multi-output, so besides out it carries the sub-values sized
		// by setSubValueCount in postCompile.
		super(true); // Multi Output Yes
	}

	/**
	 * 初期化。
	 */
	protected void internalInit()
	{
        registProperty(PROPERTY_FILE_TYPE, Value.TYPE_STRING, true);
        registProperty(PROPERTY_FILE_PATH, Value.TYPE_STRING, true);
        registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
        registProperty(PROPERTY_LAST_MODIFIED_CHECKING_METHOD, Value.TYPE_STRING, false);
        registProperty(PROPERTY_ILLEGAL_KEY,  Value.TYPE_STRING, true);
        registProperty(PROPERTY_MODE, Value.TYPE_STRING, false);
        registProperty(PROPERTY_INLINE_TABLE,  Value.TYPE_STRING, false);
        registProperty(PROPERTY_KEY_COLUMN, Value.TYPE_STRING, false);
        registProperty(PROPERTY_VALUE_COLUMN, Value.TYPE_STRING, false);
        registProperty(PROPERTY_DEFAULT_VALUE, Value.TYPE_STRING, false);
        registProperty(PROPERTY_HOME_DIRECTORY, Value.TYPE_STRING, false);
        // _bcache is static, so all instances share one flag and each internalInit call overwrites
        // it with its own cache parameter.
        _bcache = getParamBoolean("cache");
	}

	/**
	 * 最大入力数取得。
	 * 
	 * @return 最大入力数（無制限）
	 */
	public int getMaxInputCount()
	{
		// No limit is set here; postCompile instead requires one input for Properties tables and
		// one per key column for CSV tables.
		return -1;
	}

	/**
	 * Sets _keyColumns and _valueColumns, which parseFileCSV, the cache key and execute all depend
	 * on, so it must run before any table is parsed.
	 */
	protected void postCompile(AbstractCompiler compiler)
	{
		/*
		 * LookUpEngineのMap用意
		 */
		String   type = getPropertyString(PROPERTY_FILE_TYPE);
		// Properties tables key on the single input and leave both column arrays null; later code
		// tests _keyColumns == null to recognize this case.
		if (type.equals("Properties")) {
			_valueColumns = null;
			_keyColumns = null;
            setSubValueCount( 0 );
		} else {
	        /* KeyColumn */
		    String s = getPropertyString(PROPERTY_KEY_COLUMN);
	        // parseCommaSeparatedIntegers never returns null, so an empty or non-numeric setting
	        // arrives as a zero-length array and is reported here.
	        _keyColumns = parseCommaSeparatedIntegers(s);
	        if ((_keyColumns == null) || (_keyColumns.length < 1)) {
	            compiler.onError(2035, PROPERTY_KEY_COLUMN, s);
	        }
	        /* 内部的には0Base */
	        _maxColumn = 0;
	        for (int i = 0; i < _keyColumns.length; i++) {
	            // Column numbers are 1-based, so zero or a negative number is reported and left
	            // unshifted; valid ones are converted to 0-based in place.
	            if (_keyColumns[i] <= 0)
	               compiler.onError(2035, PROPERTY_KEY_COLUMN, s);
	            else
	               _keyColumns[i] = _keyColumns[i] - 1;
	            // Only key columns count toward _maxColumn. For example, "1,3" becomes {0,2} with
	            // _maxColumn 2, so parseFileCSV keeps only rows with at least three fields.
	            if (_maxColumn < _keyColumns[i]) _maxColumn = _keyColumns[i];
	        }

	        /* ValueColumn */
		    s = getPropertyString(PROPERTY_VALUE_COLUMN);
	        _valueColumns = parseCommaSeparatedIntegers(s);
            if ((_valueColumns == null) || (_valueColumns.length < 1)) {
                compiler.onError(2035, PROPERTY_VALUE_COLUMN, s);
	        }
	        /* 内部的には0Base */
	        for (int i = 0; i < _valueColumns.length; i++) {
	            if (_valueColumns[i] <= 0)
	               compiler.onError(2035, PROPERTY_VALUE_COLUMN, s);
	            else
	               _valueColumns[i] = _valueColumns[i] - 1;
	        }

            // The first value column feeds out and the rest feed sub-values, e.g. ValueColumn
            // "2,4,5" gives two sub-values.
            setSubValueCount( _valueColumns.length - 1 );
		}

	    /* 入力チェック */
        int nInputCount = getInputList().size();
        // Input count must match the key shape, e.g. KeyColumn "1,3" needs exactly two inputs,
        // while a Properties table needs exactly one.
        if (((_keyColumns == null) && (nInputCount != 1)) ||
        	((_keyColumns != null) && (nInputCount != _keyColumns.length)) ) {
        	compiler.onError(2208, getName());
        }

		String mode = getPropertyString(PROPERTY_MODE);
		// An empty Mode means file mode; this check ignores case, while the Inline check below is
		// case-sensitive.
		if(mode.length() == 0 || mode.equalsIgnoreCase(MODE_FILE)) {
            /* 最低限の初期化 */
		    String home = getPropertyString(PROPERTY_HOME_DIRECTORY);
	        // For HomeDirectory mode 3, init resolves the file with the context user rather than
	        // the project owner, so no early load is attempted here.
	        if (PathResolverProperty.strToMode(home) == 3) return;
	        MappingsCompiler mc;
	        // Only a MappingsCompiler supplies the owner and base directory needed to resolve the
	        // file.
	        if (!(compiler instanceof MappingsCompiler)) return;
	        mc = (MappingsCompiler)compiler;
		    User user = mc.getOwner();
	        String baseDir = mc.getBaseDirectory();
	        try {
	            // Errors are swallowed because init runs doFileInit again and reports them at run
	            // time.
	            doFileInit(user, baseDir);
	        } catch (MapperException e) {
	            /* コンパイラ段階ではチェックしない 実行時に期待に応えてみる */
	        }
		} else if(MODE_INLINE.equals(mode)) {
			try {
				// Inline text goes through the same parsers as files, using the column indexes
				// prepared above.
				Reader r = new StringReader(getPropertyString(PROPERTY_INLINE_TABLE));

				if(type.equals("Properties")) {
					_map = parseFileProperties(r);
				} else {
					_map = parseFileCSV(r);
				}
			} catch(Exception e) {
				// Some exceptions carry no message, so their string form is used for the warning.
				String msg = e.getMessage();
				if(msg == null) msg = e.toString();
				compiler.onWarning(2214, 0,
						getName(), msg);
				// A parse failure is only a warning; the empty map turns every lookup into a miss
				// handled by the IllegalKey policy.
				_map = new HashMap<Object, Object>();
			}
		}
	}

    /**
     * カンマ区切りの数値をパースする
     * @param sacc 数値文字列
     * @return 数値配列
     */
    private int[] parseCommaSeparatedIntegers(String sacc)
    {
        // StringTokenizer skips empty tokens, so "1,,3" yields {1,3}; any non-integer token, as in
        // "1,a", makes the whole result an empty array.
        StringTokenizer st = new StringTokenizer(sacc, ",");
        int[] ia = new int[st.countTokens()];
        int ni = 0;
        while (st.hasMoreTokens()) {
            String sata = st.nextToken().trim();
            try {
                ia[ni++] = Integer.parseInt(sata);
            } catch (NumberFormatException e) {
                return new int[0];
            }
        }
        return ia;
    }

	/**
	 * Sets the miss policy and timestamp check, then in file mode loads or re-fetches the table,
	 * which term cleared after the previous run.
	 */
	public void init(MapperComponent mapper, ExecuteContext context)
			throws MapperException {
		super.init(mapper, context);

        _nullAction = strToNullAction(getPropertyString(PROPERTY_ILLEGAL_KEY));
        _lastModifiedCheckMethod = strToLastModifiedCheckMethod(getPropertyString(PROPERTY_LAST_MODIFIED_CHECKING_METHOD));
        
		String mode = getPropertyString(PROPERTY_MODE);
		if(mode.length() == 0 || mode.equalsIgnoreCase(MODE_FILE)) {
			//ファイルのTeble Modeなら続行
	        String home = getPropertyString(PROPERTY_HOME_DIRECTORY);
	        if ( home == null || home.length() == 0 ) home = "ProjectOwner";
	        // Mode 3 resolves against the context user and any other mode against the project
	        // owner; without that user the file cannot be resolved, so message 2022 is raised.
	        User user = (PathResolverProperty.strToMode(home) == 3) ? context.getUser() : context.getProjectOwner();
            if (user == null) throw new MapperException(new PropertyException(ExecuteInfo.getInstance().getMessage(2022)));
            String baseDir = context.getBaseDirectory();
	        doFileInit(user, baseDir);
		}
	}

    /**
     * Resolves, reads and parses the table file into _map, going through the shared cache when
     * caching is on.
     */
    private void doFileInit(User user, String baseDir) throws MapperException {
    	/* ファイル種別 (0:CSV, 1:Properties) */
        String filetypeProp = getPropertyString(PROPERTY_FILE_TYPE);
        int filetype = 0;
	    // Any FileType other than Properties, including an empty one, is read as CSV.
	    if (filetypeProp != null && filetypeProp.equals("Properties")) filetype = 1;

	    /* ファイル */
        String filepath = getPropertyString(PROPERTY_FILE_PATH);
        if(filepath == null || filepath.length() == 0) throw new MapperException(2102, PROPERTY_FILE_PATH, filepath);
        String home = getPropertyString(PROPERTY_HOME_DIRECTORY);
        if ( home == null || home.length() == 0 ) home = "ProjectOwner";

        /* ファイル存在チェック */
        File   file = null;
        try {
        	file = new PathResolverProperty(PROPERTY_HOME_DIRECTORY,home).getFile(user, baseDir, filepath);
            // The canonical path feeds the cache key and the log, so different spellings of one
            // file give the same path string.
            filepath = file.getCanonicalPath();
        } catch( IOException e ) {
        	throw new MapperException(e);
        } catch (PropertyException e) {
        	throw new MapperException(e);
        }
        // Checked before reading so an unreadable file yields the FAIL_READ_FILE message naming
        // the file.
        if (!file.canRead()) {
        	throw new MapperException(getMessage(FAIL_READ_FILE, file));
        }
        // Compared against the cached timestamp to decide reuse, and stored with a freshly parsed
        // map.
        long lastmodified = file.lastModified();
        
	    /* エンコード */
	    String encoding = getPropertyString(PROPERTY_ENCODING);
	    if (encoding == null || encoding.length() == 0) {
            encoding = "utf-8";
	    } else if (encoding.equals("(AutoDetect)")) {
            encoding = "JISAutoDetect";
	    }

	    // Locks the shared cache for the whole lookup, remove and put sequence; _map is cleared
	    // first so any failed check falls through to loading.
	    synchronized( _cache ) {
		    _map = null;
		    /* 有効なキャッシュがあればそれを使う */
		    CacheKey key = null;
		    if ( _bcache ) {
			    key = new CacheKey(filepath, _keyColumns, _valueColumns);

			    MapWrapper mw = _cache.get(key);
			    if ( mw != null ) {
				    // Reuse needs matching encoding and file type plus the timestamp test: with
				    // the default check, a map cached at 1000 is reused for file times 1000 or 900
				    // and reloaded at 1100, while NotEqual reuses it only at 1000.
				    if ( mw.getEncoding().equals(encoding) && mw.getFiletype() == filetype ) {
						 if(_lastModifiedCheckMethod == LAST_MODIFIED_CHECK_NOT_EQUAL) {
							 if (lastmodified == mw.getLastModified()) {
								_map = mw.getMap();
							 }
						 } else {
							 if (lastmodified <= mw.getLastModified()) {
								_map = mw.getMap();
							 }
						 }
				    }
				    // An entry that failed any test is removed; a freshly parsed one replaces it
				    // below.
				    if ( _map == null ) _cache.remove(key);
			    }
		    }
		    /* キャッシュが無ければ生成・キャッシュへPUT */
		    if ( _map == null ) {
				Reader reader = null;
				try {
				    /* 読み込みとパース */
				    reader = EncodingReaderFactory.createReader(filepath, encoding);
				    // filetype 0 builds list-keyed CSV entries; anything else loads a string-keyed
				    // Properties map.
				    switch (filetype) {
				        case 0:
				            _map = parseFileCSV(reader);
				            break;
				        default:
				            _map = parseFileProperties(reader);
				            break;
				    }
				} catch (Exception e) {
					/* ファイル単位のエラーは実行時エラー扱い */
					throw new MapperException(getMessage(FAIL_READ_FILE, e));
				}
				finally {
					// The reader is closed even when parsing fails; an error while closing is
					// ignored so it cannot replace the result or the original exception.
					if ( reader != null ){
				    	try {
				    		reader.close();
				    	} catch ( Exception e ) {
				    	}
				    }
				}
				// Only a successful parse reaches here, so a failed read never leaves a cache
				// entry.
				if ( _bcache ) {
					MapWrapper mw = new MapWrapper(_map, encoding, filetype, lastmodified);
					_cache.put(key, mw);
	
					// The log option joins the raw column settings, e.g. "1,3-2".
					String option = getPropertyString(PROPERTY_KEY_COLUMN) + "-" + getPropertyString(PROPERTY_VALUE_COLUMN);
					FlowEngine.getLogger().info( 113, FUNCTION_NAME, filepath, option );
				}
			}

	    }
    }
	/**
	 * 後始末。
	 * 
	 * @param mapper マッパー部品
	 * @param context 実行時コンテキスト
	 */
	public void term(MapperComponent mapper, ExecuteContext context)
	{
		super.term(mapper,context);
        // Only this instance's reference is dropped; a cached map stays in the static cache.
        // An inline map is kept, since it is built only at compile time.
        if (!MODE_INLINE.equals(getPropertyString(PROPERTY_MODE))) _map = null;
	}

	/**
	 * Writes the found value or the IllegalKey fallback into out and the sub-values; _map must
	 * already be filled by postCompile or init.
	 */
	public void execute( ExecuteContext context, Value[] in, Value out)
		throws MapperException
	{
	    if (_keyColumns == null) {
	        String  key   = in[0].strValue();
	        String  value = (String) _map.get(key);
	
			if(value != null) {
				out.setValue(value);
			} else {
				// On a miss, Null writes null, Key echoes the input, DefaultValue writes the
				// DefaultValue property and Exception fails with RECORD_NOT_FOUND.
				switch(_nullAction) {
				case NULL_NULL:
					out.setNull();
					break;
				case NULL_KEY:
					out.setValue(key);
					break;
				case NULL_DEFAULT:
					out.setValue(getPropertyString(PROPERTY_DEFAULT_VALUE));
					break;
				case NULL_EXCEPTION:
					throw new MapperException(getMessage(RECORD_NOT_FOUND));
				default:
			}
			}
	    } else {
	        List<String> keys = new ArrayList<String>();
		    for (int i = 0; i < _keyColumns.length; i++) {
		        // Missing inputs become empty strings, so the key always has one entry per key
		        // column.
		        keys.add((i < in.length) ? in[i].strValue() : "");
	        }

		    int n = getSubValueCount();
		    // The key is a new list, but List equality compares elements in order, so it matches
		    // the list stored by parseFileCSV for the same strings.
		    List<String> values = (List<String>) _map.get(keys);
			if(values != null) {
				out.setValue(values.get(0));
				// Stored value 0 goes to out and value i+1 to sub-value i; a shorter list leaves
				// the remaining sub-values null.
				for(int i=0;i<n;i++) {
					if(i+1 < values.size()) {
						getSubValue(i).setValue(values.get(i+1));
					} else {
						getSubValue(i).setNull();
					}
				}
			} else {
				switch(_nullAction) {
				case NULL_NULL:
					out.setNull();
					for(int i=0;i<n;i++) getSubValue(i).setNull();
					break;
				case NULL_KEY:
				    // Key strings are spread over the outputs: keys [A,B] with two sub-values give
				    // out A, sub-value 0 B and sub-value 1 null.
				    String key = keys.get(0);
					out.setValue(key);
					for(int i=0;i<n;i++) {
						if(i+1 < keys.size()) {
							getSubValue(i).setValue(keys.get(i+1));
						} else {
							getSubValue(i).setNull();
						}
					}
					break;
				case NULL_DEFAULT:
				    String defval = getPropertyString(PROPERTY_DEFAULT_VALUE);
					out.setValue(defval);
					// The same default string fills out and every sub-value.
					for(int i=0;i<n;i++) getSubValue(i).setValue(defval);
					break;
				case NULL_EXCEPTION:
					throw new MapperException(getMessage(RECORD_NOT_FOUND));
				default:
			}
			}
	    }
	}

    /**
     * CSVテーブルのパース
     * @param reader 読み込み元
     */
    private Map<Object,Object> parseFileCSV(Reader reader) throws Exception
    {
        // Maps a list of key-column strings to a list of value-column strings, one entry per
        // usable row.
        Map<Object,Object> map = new HashMap<Object,Object>();
        CSVParser parser = CSVParserFactory.getInstance(reader);
        // Separator and quoting are fixed here rather than taken from properties.
        parser.setFieldSeparator(',');
        parser.setQuote('"');
        parser.setCommentStart("");
        parser.setEscapes("\"","\"");

        String[] list = parser.readNext();
        while(list != null) {
            // Rows whose field count does not exceed _maxColumn lack a key column and are skipped;
            // with _maxColumn 2 a two-field row is ignored.
            if(list.length > _maxColumn) {
                /* KeyData作成 */
      	        List<String> keys = new ArrayList<String>();
                for (int i = 0; i < _keyColumns.length; i++) keys.add(list[_keyColumns[i]]);
                /* ValueData作成 */
                boolean bAdd = false;
                List<String> values = new ArrayList<String>();
                for (int i = 0; i < _valueColumns.length; i++) {
                    // A value column beyond the row's end becomes an empty string, keeping one
                    // entry per value column so sub-value positions stay aligned.
                    if (_valueColumns[i] < list.length) {
                    	values.add(list[_valueColumns[i]]);
                    	bAdd = true;
                    }
                    else
                        values.add("");
                }
                // A row is stored only if at least one value column exists in it; a later row with
                // equal keys replaces the earlier one.
                if(bAdd) map.put( keys, values );
            }
            list = parser.readNext();
        }

        return map;
    }

    /**
     * プロパティファイルのパース
     * @param reader 読み込み元
     */
    private static Map<Object,Object> parseFileProperties(Reader reader) throws Exception
    {
        PropertiesEx propex = new PropertiesEx();
        // The loaded PropertiesEx object itself serves as the map, so execute looks keys up in it
        // directly.
        propex.load(reader);

        return propex;
    }
    /**
     * IllegalKey文字列を解釈して、nullActionを取得する
     * @param value IllegalKeyの文字列
     * @return	nullAction の値(4通り)
     */
    public static int strToNullAction(String value)
    {
		// Matching ignores case; any other text, including empty, selects NULL_NULL.
		if(value.equalsIgnoreCase(ILLEGALKEY_KEY)) return NULL_KEY;
		if(value.equalsIgnoreCase(ILLEGALKEY_DEFAULTVALUE)) return NULL_DEFAULT;
		if(value.equalsIgnoreCase(ILLEGALKEY_EXCEPTION)) return NULL_EXCEPTION;
		return NULL_NULL;
    }

	/**
	 * 最終更新日チェック手法を解釈 
	 * @param value LastModifiedCheckingMethodの文字列
	 * @return	lastModifiedCheckMethod の値(2通り)
	 */
    private static int strToLastModifiedCheckMethod(String value) {
    	// Only NotEqual, in any case, selects exact-match checking; empty or other text selects
    	// the newer-or-equal check.
    	if(StringUtil.isEmpty(value)) return LAST_MODIFIED_CHECK_NEWER;
		if(value.equalsIgnoreCase(LAST_MODIFIED_CHECKING_METHOD_NOT_EQUAL)) return LAST_MODIFIED_CHECK_NOT_EQUAL; 
		return LAST_MODIFIED_CHECK_NEWER;
    }
    
    private static boolean _bcache = false;
    /**
     * Static cache shared by all instances; every access happens inside doFileInit's synchronized
     * block.
     */
    private static Map<CacheKey,MapWrapper>		_cache = new HashMap<CacheKey,MapWrapper>();
	private int   _nullAction = NULL_NULL;	// デフォルトはnull
	private int _lastModifiedCheckMethod = LAST_MODIFIED_CHECK_NEWER; // デフォルト
	private int[] _keyColumns   = null;//キー列（内部的には0Base、マルチカラム対応）
	private int[] _valueColumns = null;//値列（内部的には0Base、マルチカラム対応）
	private int   _maxColumn;
	/**
	 * String-to-String for Properties tables, List-to-List for CSV tables; term clears it for file
	 * tables and keeps it for inline ones.
	 */
	private Map<Object,Object>		_map = null;

	private static final String MODE_FILE = "file";
	private static final String MODE_INLINE = "Inline";
	
	private static final String ILLEGALKEY_KEY = "Key";
	private static final String ILLEGALKEY_DEFAULTVALUE = "DefaultValue";
	private static final String ILLEGALKEY_EXCEPTION = "Exception";
	
	private static final String LAST_MODIFIED_CHECKING_METHOD_NOT_EQUAL = "NotEqual";

    /**
     * Miss policies selected by the IllegalKey property and applied in execute.
     */
    public static final int NULL_NULL       = 1;	//未定義キーにnullを設定する
    public static final int NULL_KEY        = 2;	//未定義キーにキーの値を設定する
    public static final int NULL_DEFAULT    = 3;	//未定義キーにデフォルト値を設定する
    public static final int NULL_EXCEPTION  = 4;	//未定義キーが入力された場合実行エラーとする
}
