/*
 * Replaces text in a single string input using a table of search=replacement lines, taken from the
 * InlineTable property when Mode is "Inline" and otherwise from a file resolved against a home
 * directory. postCompile builds the inline table, and it also loads file tables outside the user
 * directory when the compiler is a MappingsCompiler. init loads the table again for every
 * non-Inline mode. If every entry maps one char to one char, the table becomes a Character map;
 * otherwise it stays an ordered pair list. execute then does a per-character lookup or an ordered
 * substitution over segments, and file tables can be shared through a static, synchronized cache
 * keyed by canonical path.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingsCompiler;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 文字列置換関数
 */
public class StringReplace extends Function {
    private static final String FUNCTION_NAME = "StringReplace";

    private static final String PROPERTY_MODE = "Mode";
    private static final String PROPERTY_FILE_PATH = "FilePath";
    private static final String PROPERTY_FILEENCODING = "FileEncoding";
    private static final String PROPERTY_INLINE_TABLE = "InlineTable";
    private static final String PROPERTY_HOME_DIRECTORY = "HomeDirectory";

    /**
     * Message key passed to getMessage whenever a table file is unreadable or fails to load.
     */
    private static final String FAIL_READ_FILE = "1";

    /** キャッシュするか否か */
    private static boolean _bcache = false;
    
    /** 置換文字列リストキャッシュ */
    private static Map<String, Wrapper> _cache
                        = new HashMap<String, Wrapper>();
    /** 置換文字列リスト */
    private List<StringPair> _list = null;
    /**
     * When _bCharReplace is true, _map holds the table and _list is null; otherwise _list holds
     * it. execute chooses its path by that flag.
     */
    private Map<Character, Character> _map = null;
    private boolean _bCharReplace;

    /**
     * ファンクション名を取得する
     *
     * @return ファンクション名
     */
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Component#internalInit()
     */
    protected void internalInit() {
        registProperty(PROPERTY_FILE_PATH, Value.TYPE_STRING, true);
        registProperty(PROPERTY_FILEENCODING, Value.TYPE_STRING, true);
        registProperty(PROPERTY_MODE, Value.TYPE_STRING, false);
        registProperty(PROPERTY_INLINE_TABLE, Value.TYPE_STRING, false);
        registProperty(PROPERTY_HOME_DIRECTORY, Value.TYPE_STRING, false);
        // _bcache is static, so the value read by the most recently initialised instance decides
        // caching in doFileInit for every instance.
        _bcache = getParamBoolean("cache");
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Component#checkInputCount()
     */
    public boolean checkInputCount() {
        return getInputList().size() == 1;
    }

    /**
     * Inline tables are parsed only here, because init returns early for Inline mode and execute
     * then uses the _list or _map built now.
     */
    protected void postCompile(AbstractCompiler compiler) {
        String mode = getPropertyString(PROPERTY_MODE);

        if ("Inline".equals(mode)) {
            //インライン置換文字列リスト
            try {
                Reader reader = new StringReader(getPropertyString(PROPERTY_INLINE_TABLE));
                _list = parse(reader);
                _bCharReplace = isCharReplace(_list);
                if (_bCharReplace) {
                    _map = createMap(_list);
                    _list = null; // 使用しないのでNULL化
                }
            }
            catch (Exception e) {
                String msg = e.getMessage();
                if (msg == null)
                    msg = e.toString();
                compiler.onWarning(2214, 0, getName(),
                                msg);
                _list = new ArrayList<StringPair>();
            }
        }
        else { //ファイル置換文字列リスト.
            String home = getPropertyString(PROPERTY_HOME_DIRECTORY);
            int homeMode = PathResolverProperty.strToMode(home);
            // Mode 3 is the per-user directory, whose user is known only at run time from the
            // ExecuteContext.
            if (homeMode == 3) {
                //-- 「ユーザ」ディレクトリを参照する場合は、
                //   この時点では何もせずにコンパイルを終了する.
                return;
            }
            //-- ここまでくるのは、「ユーザ」以外のディレクトリを参照している場合
            if (!(compiler instanceof MappingsCompiler)) {
                return;
            }
            MappingsCompiler mc = (MappingsCompiler)compiler;
            User user = mc.getOwner();
            String baseDir = mc.getBaseDirectory();
            try {
                // Errors are not reported here, because init calls doFileInit again for every
                // non-Inline mode and throws them there.
                doFileInit(user, baseDir);
            }
            catch (MapperException ex) {
                
            }
        }
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Component#init(
     *        com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent,
     *        com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
     */
    @Override
    public void init(MapperComponent mapper, ExecuteContext context)
                                        throws MapperException {
        super.init(mapper, context);
        String mode = getPropertyString(PROPERTY_MODE);

        if ("Inline".equals(mode)) return;

        //インライン、または、「プロジェクト」を参照する場合は、
        //コンパイル時に初期化を実行する.
        //-- このメソッドの場合は、「ユーザ」ディレクトリを参照する場合等、
        //   実行時に初期化を行う必要があるケースで利用される.

        String home = getPropertyString(PROPERTY_HOME_DIRECTORY);
        // An empty HomeDirectory defaults to the project owner, the same default that doFileInit
        // applies.
        if (home == null || home.length() == 0) {
            home = "ProjectOwner";
        }
        int homeMode = PathResolverProperty.strToMode(home);

        User user;
        if (homeMode == 3) {
            // -- ユーザのディレクトリを参照する場合は、
            //    実行時コンテキストから実ユーザの取得を試みる.
            user = context.getUser();
        }
        else {
            // -- ユーザ以外のディレクトリを参照する場合は、
            //    「プロジェクトユーザ」から取得する.
            user = context.getProjectOwner();
        }

        // Without a user the path cannot be resolved, so this fails with message 2022 wrapped in a
        // PropertyException.
        if (user == null) {
            MapperException ex = new MapperException(
                            new PropertyException(ExecuteInfo.getInstance().getMessage(2022)));
            throw ex;
        }

        String baseDir = context.getBaseDirectory();
        doFileInit(user, baseDir);
    }

    /**
     * Resolves FilePath to a canonical file, checks that it is readable, and fills _list or _map
     * from the cache or by parsing the file. An empty path throws 2102, and a read failure throws
     * FAIL_READ_FILE.
     */
    private void doFileInit(User user, String baseDir) throws MapperException {
        // 置換表ファイルのパス
        String filepath = getPropertyString(PROPERTY_FILE_PATH);
        if (filepath == null || filepath.length() == 0) {
            throw new MapperException(
                            2102, PROPERTY_FILE_PATH, filepath);
        }
        // ディレクトリプロパティ
        String home = getPropertyString(PROPERTY_HOME_DIRECTORY);
        if (home == null || home.length() == 0) {
            home = "ProjectOwner";
        }
        // 置換表ファイル
        File file = null;
        try {
            file = new PathResolverProperty(PROPERTY_HOME_DIRECTORY, home)
                        .getFile(user, baseDir, filepath);
            // The canonical path is the cache key, so different spellings of one file share a
            // single entry.
            filepath = file.getCanonicalPath();
        }
        catch (IOException ex) {
            throw new MapperException(ex);
        }
        catch (PropertyException ex) {
            throw new MapperException(ex);
        }

        // This check runs before the cache lookup, so a cached table is not used once its file has
        // become unreadable.
        if (!file.canRead()) {
            throw new MapperException(
                       getMessage(FAIL_READ_FILE, file));
        }

        long lastmodified = file.lastModified();

        String encoding = getPropertyString(PROPERTY_FILEENCODING);
        if (encoding == null || encoding.length() == 0) {
            //-- エンコーディングが未設定の場合はデフォルトでUTF-8
            encoding = "utf-8";
        }
        else if (encoding.equals("(AutoDetect)")) {
            //-- エンコーディングの自動判断
            encoding = "JISAutoDetect";
        }
        // The lock on the shared cache spans lookup, parse and store, so with caching on, a second
        // init for the same file finds the first one's entry instead of parsing again.
        synchronized(_cache) {
            _list = null;
            _map = null;
            if (_bcache) {
                //-- キャッシュを行う場合
                Wrapper lw = _cache.get(filepath);
                if (lw != null) {
                    //-- エンコーディングが同じで、ファイルが更新されていなければキャッシュを使用
                    if (lw.getEncoding().equals(encoding) && lastmodified <= lw.getLastModified()) {
                        _bCharReplace = lw.isCharReplace();
                        if (_bCharReplace)
                            _map = lw.getMap();
                        else
                            _list = lw.getList();
                    }
                    // This covers an encoding mismatch, a newer file and a soft reference cleared
                    // by the garbage collector: the entry is dropped, and the file is reparsed
                    // below.
                    if (_list == null && _map == null) {
                        _cache.remove(filepath);
                    }
                }
            }
            if (_list == null && _map == null) {

                try {
                    InputStream is = new FileInputStream(filepath);
                    try {
                        _list = parse(new InputStreamReader(is, encoding));
                        _bCharReplace = isCharReplace(_list);
                        if (_bCharReplace) {
                            _map = createMap(_list);
                            _list = null; // 使用しないのでNULL化
                        }
                    } finally {
                        is.close();
                    }
                }
                catch (Exception e) {
                    // Read, decoding and parse failures, including an unsupported encoding name,
                    // are all reported as FAIL_READ_FILE.
                    throw new MapperException(
                                    getMessage(FAIL_READ_FILE, e));
                }
                        
                // The entry stores the encoding and the lastModified value read before parsing,
                // and the next lookup compares against both.
                if (_bcache) {
                    Wrapper lw;
                    if (_bCharReplace)
                        lw = new Wrapper(_map, encoding, lastmodified);
                    else
                        lw = new Wrapper(_list, encoding, lastmodified);
                    _cache.put(filepath, lw);
                    FlowEngine.getLogger().info(
                                113, FUNCTION_NAME, filepath, "-");
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Component#term(
     *              com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent,
     *              com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
     */
    @Override
    public void term(MapperComponent mapper, ExecuteContext context) {
        super.term(mapper, context);
        //-- 実行コンテキストによらない前提なので、解放.
        if (!"Inline".equals(getPropertyString(PROPERTY_MODE))) {
            _list = null;
        }
    }

     /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowengine.mapper.Function#execute(
     * 				com.pelvonia.asteria.flowengine.execute.ExecuteContext,
     * 				com.pelvonia.asteria.value.Value[],
     * 				com.pelvonia.asteria.value.Value)
     */
    public void execute(ExecuteContext context, Value[] in, Value out)
            throws MapperException {
        String str;
        str = in[0].strValue();

        if (_bCharReplace)
            str = charReplace(str);
        else
            str = strReplace(str);
        out.setValue(str);
    }

    /**
     * Makes one pass and never looks the output up again, so the map {a→b, b→a} turns "ab" into
     * "ba".
     */
    private String charReplace(String str) {
        StringBuilder buf = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            Character rep = _map.get(c);
            if (rep != null)
                buf.append(rep);
            else
                buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Applies the pairs in table order over a tree of segments, in which text inserted by an
     * earlier pair is never searched by later pairs. Example: with pairs a=b then b=c on "ab", the
     * tree is [[b(replaced), b]] after the first pair, the second pair changes only the unreplaced
     * b, and the result is "bc".
     */
    private String strReplace(String str) {
        List<Object> list = new ArrayList<Object>();

        list.add(new ReplaceInfo(str, false));

        for (int i = 0; i < _list.size(); i++) {
            StringPair pair = _list.get(i);

            list = strReplace(list, pair.first, pair.second);
        }

        return makeString(list, str.length());
    }

    /**
     * Flattens the segment tree depth-first back into one string; 256 is only an initial buffer
     * size for nested lists.
     */
    @SuppressWarnings("unchecked")
    private String makeString(List<Object> list, int len) {
        StringBuilder buf = new StringBuilder(len);

        for (Iterator<Object> it = list.iterator(); it.hasNext();) {
            Object o = it.next();

            if (o instanceof List<?>) {
                buf.append(makeString((List<Object>)o, 256));
            }
            else {
                buf.append(o);
            }
        }
        return buf.toString();
    }

    /**
     * Walks one tree level in place: each unreplaced segment that contains search is swapped for
     * the pieces from the String overload, nested lists are recursed into, and segments without a
     * match stay as they are.
     */
    @SuppressWarnings("unchecked")
    private List<Object> strReplace(List<Object> list,
                                        String search, String rep) {
        for (ListIterator<Object> it = list.listIterator(); it.hasNext();) {
            Object o = it.next();

            if (o instanceof ReplaceInfo) {
                ReplaceInfo info = (ReplaceInfo)o;
                if (!info.bReplaced) {
                    List<ReplaceInfo> list2 = strReplace(info.str, search, rep);
                    if (list2 != null) {
                        it.set(list2);
                    }
                }
            }
            else {
                it.set(strReplace((List<Object>)o, search, rep));
            }
        }
        return list;
    }

    /**
     * Splits str around non-overlapping left-to-right matches, e.g. "aaa" with "aa" gives
     * [rep(replaced), "a"]. It returns null when there is no match, so the caller keeps the
     * original segment, and one ReplaceInfo for rep is shared by all matches.
     */
    private List<ReplaceInfo> strReplace(String str,
                                    String search, String rep) {
        int idx = str.indexOf(search);

        if (idx == -1) {
            return null;
        }
        ReplaceInfo info = new ReplaceInfo(rep, true);        
        int offset = 0;
	    List<ReplaceInfo> ret = new ArrayList<ReplaceInfo>();
	    
        while (idx != -1) {
            // An empty gap, such as between adjacent matches, adds no segment.
            if (offset < idx) {
                ret.add(new ReplaceInfo(str.substring(offset, idx), false));
            }
            ret.add(info);
            offset = idx + search.length();
            idx = str.indexOf(search, offset);
        }

        if (offset < str.length()) {
            ret.add(new ReplaceInfo(str.substring(offset), false));
        }
        return ret;
    }    

	/**
	 * 指定されたリーダーの内容を元に字句文字列情報を作成する.
	 * 
	 * @param reader リーダ
	 * @throws IOException
	 * @return 字句文字列情報
	 */
	private List<StringPair> parse(Reader reader) throws IOException {
	    // Each line yields at most one pair, lines rejected by parse(String) are skipped, and the
	    // reader is closed even when reading fails.
	    BufferedReader r = new BufferedReader(reader);
	    List<StringPair> ret = new ArrayList<StringPair>();
	    try {
	        for (String line = r.readLine(); line != null;
	                                            line = r.readLine()) {
	            StringPair pair = parse(line);
	            
	            if (pair != null) {
	                ret.add(pair);
	            }
	        }
	    } finally {
	        r.close();
	    }
	    
	    return ret;
	}

	/**
	 * 指定された文字列を解析し、字句文字列情報を作成する.
	 * 
	 * @param s 対象文字列
	 * @return 字句文字列情報.
	 *         置換前文字列が空の場合はnullを返す.
	 */
	private StringPair parse(String s) {
	    String first = null;
	    String second = null;
	    StringBuilder buf = new StringBuilder(s.length());
		
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			
			switch (c) {
			case '\\':
			    // A backslash that is the last char fails this test and falls through to default,
			    // so it is kept literally.
			    if (i + 1 < s.length()) {
			        char c2 = s.charAt(i + 1);
		
			        switch (c2) {
			        case '\\':
		                buf.append('\\');
		                i ++;
			            break;
			        case '=':
		                buf.append('=');
		                i ++;
			            break;
			        case 'u':
			            // If the four hex digits are missing or are not hex, nothing is appended
			            // and i does not advance, so the backslash is dropped and the "u" is read
			            // as a plain char.
			            if (i + 5 < s.length()) {
    			            try {
    			                buf.append((char)Integer.parseInt(
    			                        s.substring(i + 2, i + 6), 16));
    			                i += 5;
    			            } catch (NumberFormatException e) {
    			                
    			            }
			            }
			            break;
			        case 't':
			            buf.append('\t');
			            i ++;
			            break;
			        case 'n':
			            buf.append('\n');
			            i ++;
			            break;
			        case 'r':
			            buf.append('\r');
			            i ++;
			            break;
	                // For any other escaped char, the backslash is dropped and the char is handled
	                // on the next iteration.
	                default:
	                }
			        break;
			    }
		    default:
		        buf.append(c);
		        break;
			case '=':
			    // Only the first unescaped '=' splits the line; buf then starts again to collect
			    // the replacement.
			    if (first == null) {
		            first = buf.toString();
		            buf = new StringBuilder(s.length());
		            break;
			    }
			}
		}

		// A line with an empty search text yields no pair, so the replacement code never searches
		// for an empty string; first is still null here if the line had no unescaped '='.
		if (StringUtil.isEmpty(first)) {
		    return null;
		}
		
		second = buf.toString();
		return new StringPair(first, second);
	}

	/**
	 * 字句文字列情報
	 */
	private static class StringPair {
	    /** 置換前文字 */
		public String first;
		/** 置換後文字 */
		public String second;

		/**
		 * コンストラクタ.
		 * 
		 * @param s1 置換前文字
		 * @param s2 置換後文字
		 */
		public StringPair(String s1, String s2) {
			first = s1;
			second = s2;
		}

		@Override
		public String toString() {
			return first + "=" + second;
		}

		/**
		 * The whole list becomes a char map only if this holds for every pair, meaning exactly one
		 * char on each side.
		 */
		public boolean isCharReplace() {
			return first.length() == 1 && second.length() == 1;
		}
	}
    
    /**
     * One segment of the replacement tree: bReplaced marks text produced by a replacement, which
     * later pairs must not search, and toString lets makeString append the segment directly.
     */
    private static class ReplaceInfo {
        public String str;
        public boolean bReplaced;
        
        public ReplaceInfo(String str, boolean bReplaced) {
            this.str = str;
            this.bReplaced = bReplaced;
        }
        
        @Override
        public String toString() {
            return str;
        }
    }

	/**
	 * <p>
	 * 字句文字列情報ラッパー.
	 * </p>
	 * <p>
	 * ファイル置換文字列キャッシュの情報を管理するクラスである.
	 * ファイル置換文字列リストとエンコーディング、最終更新日を保持する.
	 * ファイル置換文字列リストへの参照はSoftReferenceとなっており、
	 * メモリ解放の目安となる.
	 * </p>
	 */
	private static class Wrapper {
	    /** 文字列リスト参照ホルダ */
	    private SoftReference<Object> _reference;
	    /** リストのエンコーディング */
	    private String _encoding;
	    /** 最終更新日 */
	    private long _lastmodified = 0L;
	    /**
	     * Because both kinds of table are stored as Object, this flag tells doFileInit which
	     * getter to use.
	     */
	    private boolean _bCharReplace;

	    /**
	     * コンストラクタ.
	     * @param list 文字列リスト
	     * @param encoding エンコーディング
	     * @param lastmodified 最終更新日(msec)
	     */
	    public Wrapper(List<StringPair> list, 
	                String encoding, long lastmodified) {
	        _reference = new SoftReference<Object>(list);
	        _encoding = encoding;
	        _lastmodified = lastmodified;
	        _bCharReplace = false;
	    }

        public Wrapper(Map<Character, Character> map, String encoding,
                long lastmodified) {
	        _reference = new SoftReference<Object>(map);
	        _encoding = encoding;
	        _lastmodified = lastmodified;
	        _bCharReplace = true;
        }

        /**
	     * 文字列リストを取得する
	     * @return 文字列リスト
	     */
	    @SuppressWarnings("unchecked")
	    public List<StringPair> getList() {
	        // Returns null once the garbage collector has cleared the soft reference, in which
	        // case doFileInit drops the entry and rereads the file.
	        return (List<StringPair>)_reference.get();
	    }

	    @SuppressWarnings("unchecked")
	    public Map<Character, Character> getMap() {
	        return (Map<Character, Character>)_reference.get();
	    }
	    
	    /**
	     * エンコーディングを取得する
	     * @return エンコーディング
	     */
	    public String getEncoding() {
	        return _encoding;
	    }
	    /**
	     * 最終更新日を取得する
	     * @return 最終更新日(msec)
	     */
	    public long getLastModified() {
	        return _lastmodified;
	    }

	    public boolean isCharReplace() {
	        return _bCharReplace;
	    }
	   
	}

    private static boolean isCharReplace(List<StringPair> list) {
        // A null list gives false, while an empty list counts as a char table and yields an empty
        // map that copies input unchanged.
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            StringPair pair = list.get(i);
            
            if (!pair.isCharReplace()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A later pair overwrites an earlier one with the same search char, so a=x then a=y maps a to
     * y; in list mode the first of such pairs takes effect instead.
     */
    private static Map<Character, Character> createMap(List<StringPair> list) {
        Map<Character, Character> map = new HashMap<Character, Character>();

        for (int i = 0; i < list.size(); i++) {
            StringPair pair = list.get(i);

            map.put(pair.first.charAt(0), pair.second.charAt(0));
        }
        return map;
    }
}
