/*
 * Rewrites one input string using a table of search=replacement lines, taken from the InlineTable
 * property in Inline mode and from an external file in any other mode. The table is parsed into an
 * ordered list of pairs. If every pair maps one character to one character, the list becomes a
 * character map applied per character; otherwise the pairs are applied in table order, and text
 * produced by one pair is never matched by a later pair. Inline tables are parsed in postCompile,
 * while file tables are loaded by doFileInit from postCompile and again from init. File tables can
 * be shared across instances through a static cache keyed by canonical path and guarded by locking
 * on that map.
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
 * 文字列置換を行うクラスです。
 */
public class StringReplace extends Function {

    private static final String FUNCTION_NAME = "StringReplace";

    private static final String PROPERTY_MODE = "Mode";                 // モード
    private static final String PROPERTY_FILE_PATH = "FilePath";        // 外部ファイル
    private static final String PROPERTY_FILEENCODING = "FileEncoding"; // 文字コード

    private static final String PROPERTY_INLINE_TABLE = "InlineTable"; // インラインテーブルファイル
    private static final String PROPERTY_HOME_DIRECTORY = "HomeDirectory"; //位置

    private static final String FAIL_READ_FILE = "1";

    /**
     * Static, so the flag set by the most recently initialised instance governs cache lookups and
     * stores in every instance.
     */
    private static boolean _bcache = false;
    /**
     * Canonical file path to Wrapper; read and written only inside synchronized(_cache) in
     * doFileInit.
     */
    private static Map _cache = new HashMap();


    /**
     * Ordered StringPair table used when _bCharReplace is false; null while _map holds the table.
     */
    private List _list = null;
    /**
     * Character to Character map used when every pair is one character to one character; null
     * otherwise.
     */
    private Map _map = null;
    /**
     * Chooses between charReplace and strReplace in execute, so it must always be set together
     * with _list or _map.
     */
    private boolean _bCharReplace;

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_FILE_PATH, Value.TYPE_STRING, true);
        registProperty(PROPERTY_FILEENCODING, Value.TYPE_STRING, true);        
        registProperty(PROPERTY_MODE, Value.TYPE_STRING, false);
        registProperty(PROPERTY_INLINE_TABLE, Value.TYPE_STRING, false);
        registProperty(PROPERTY_HOME_DIRECTORY, Value.TYPE_STRING, false);        
        _bcache = getParamBoolean("cache"); // パラメータに"cache"が登録されているか
    }

    public boolean checkInputCount() {
        return getInputList().size() == 1;
    }

    protected void postCompile(AbstractCompiler compiler) {

        String mode = getPropertyString(PROPERTY_MODE);

        // Inline tables are fixed in the mapping, so they are parsed once here at compile time;
        // any mode value other than Inline takes the file branch.
        if ("Inline".equals(mode)) { // 「Inline」の場合

            try {
                Reader reader = new StringReader(getPropertyString(PROPERTY_INLINE_TABLE));
                _list = parse(reader);
                _bCharReplace = isCharReplace(_list); // 1文字単位の置換か

                // Example: a table a=b and c=d becomes a map and the list is dropped; an empty
                // table also passes isCharReplace and yields an empty map, which leaves input
                // unchanged.
                if(_bCharReplace) {
                    _map = createMap(_list); // Mapの作成
                    _list = null;
                }
            } catch(Exception e) {
                String msg = e.getMessage();
                if (msg == null) {
                    msg = e.toString();
                }
                // A bad table is reported as a compile warning rather than an error, and an empty
                // list is kept in place of the table.
                compiler.onWarning(2214,
                        0, getName(), msg);
                _list = new ArrayList();
            }

        } else { // 「File」の場合

            String home = getPropertyString(PROPERTY_HOME_DIRECTORY); 
            // With home mode 3, init resolves the file against the user taken from the execution
            // context, so nothing is preloaded here.
            if (PathResolverProperty.strToMode(home) == 3) { // ジョブが保持するディレクトリのとき
                // 何もしない
                return;
            } else {

                // 後で使用するプロパティを取得
                if (! (compiler instanceof MappingsCompiler)) {
                    // マッピングファイルのコンパイル時のみ処理を行う
                    return;
                }

                // The compiler supplies the owner and base directory that init later takes from
                // the execution context; this load is only a preload, and init still calls
                // doFileInit.
                MappingsCompiler mc = (MappingsCompiler)compiler;
                User user = mc.getOwner();                
                String baseDir = mc.getBaseDirectory();

                // 外部ファイルから置換情報を読み込む (例外は無視する)
                try {
                    // Failures are ignored here because init repeats the same load and raises the
                    // error at execution time.
                    doFileInit(user, baseDir);
                } catch(MapperException e) {                   
                }
            }
        }
    }

    public void init(MapperComponent mapper, ExecuteContext context)
            throws MapperException {

        super.init(mapper, context);

        String mode = getPropertyString(PROPERTY_MODE);

        // File mode resolves and loads the table on every init; with caching enabled, an unchanged
        // file is taken from the cache instead of being reparsed.
        if (!"Inline".equals(mode)) { // 「Inline」以外のとき

            String baseDir = context.getBaseDirectory();

            String home = getPropertyString(PROPERTY_HOME_DIRECTORY);
            if (home == null || home.length() == 0) {
                home = "ProjectOwner";
            }

            // Home mode 3 resolves the file as the context user; every other mode, including the
            // ProjectOwner default, uses the project owner.
            User checkuser = (PathResolverProperty.strToMode(home) == 3)? context.getUser(): context.getProjectOwner();

            // Without a user the path cannot be resolved, so execution fails with a property
            // error.
            if (checkuser == null) {
                throw new MapperException(
                    new PropertyException(ExecuteInfo.getInstance().getMessage(2022))
                );
            }

            doFileInit(checkuser, baseDir);
        } 
    }
    
    /**
     * Resolves FilePath against HomeDirectory for the given user, then sets _list or _map and
     * _bCharReplace from the cache or by parsing the file. Throws MapperException when the path is
     * empty, cannot be resolved, is unreadable, or cannot be read or decoded.
     */
    private void doFileInit(User user, String baseDir) throws MapperException {


        // 「File」の場合


        String filepath = getPropertyString(PROPERTY_FILE_PATH); // 外部ファイルのパスを取得
        if (filepath == null || filepath.length() == 0) { // 外部ファイルのパスが空ではないかチェック
            throw new MapperException(2102, PROPERTY_FILE_PATH,
                    filepath);
        }
        String home = getPropertyString(PROPERTY_HOME_DIRECTORY); 
        if (home == null || home.length() == 0) { // 位置のデフォルト値はProjectOwner
            home = "ProjectOwner";
        }
        File file = null;
        try {
        // ファイルパスの解析とファイルの特定
            final PathResolverProperty propPath = new PathResolverProperty(PROPERTY_HOME_DIRECTORY, home);
            file = propPath.getFile(user, baseDir, filepath);
            // The canonical path is the cache key, so different spellings of the same file share
            // one entry.
            filepath = file.getCanonicalPath();
        } catch (IOException e) { // ファイルが特定できなかったとき
            throw new MapperException(e);
        } catch (PropertyException e) {
            throw new MapperException(e);
        }
        if (!file.canRead()) { // ファイルが読み込み可能かチェック
            throw new MapperException(getMessage(FAIL_READ_FILE, file));
        }

        // Read before locking; a cached entry is reused only if its stored timestamp is at least
        // this value.
        long lastmodified = file.lastModified(); // ファイル更新日付を取得
        String encoding = getPropertyString(PROPERTY_FILEENCODING); // 文字コードを取得

        if (encoding == null || encoding.length() == 0) { // 文字コードのデフォルト値はUTF-8
            // JISAutoDetect is a decode-only Java charset that detects which Japanese encoding the
            // bytes use.
            encoding = "utf-8";
        } else if (encoding.equals("(AutoDetect)")) {
            // 文字コードの場合分け
            encoding = "JISAutoDetect";
        }

        // The whole lookup, load and store runs under this lock, so with caching enabled a second
        // instance reading the same file waits and then finds the first one's entry instead of
        // parsing again.
        synchronized(_cache) { // これから参照するキャッシュをlockしておく

            // Cleared first so that a table left from an earlier init is never kept when the cache
            // misses.
            _list = null;
            _map = null;
            
            // キャッシュチェック
            if (_bcache) {
                Wrapper lw = (Wrapper)_cache.get(filepath);
                if (lw != null) {
                    // A hit needs the same encoding and a file not modified since caching; the
                    // SoftReference may still have been cleared, in which case the getter returns
                    // null.
                    if (lw.getEncoding().equals(encoding) && (lastmodified <= lw.getLastModified())) {
                        _bCharReplace = lw.isCharReplace();
                        if(_bCharReplace) {
                            _map = lw.getMap();
                        } else {
                            _list = lw.getList(); 
                        }
                    }
                    
                    // A mismatched or collected entry is dropped and then replaced by the reload
                    // below.
                    if (_list == null && _map == null ) { // リストまたはMapがnullの場合
                        _cache.remove(filepath);
                    }
                }
            }
            
            // ファイル読み込み
            if (_list == null && _map == null) {

                try {
                    InputStream is = new FileInputStream(filepath);
                    try {
                        // parse closes the reader, and the finally block closes the stream as
                        // well, including when parsing fails.
                        _list = parse(new InputStreamReader(is, encoding));
                        _bCharReplace = isCharReplace(_list);
                        if(_bCharReplace) { // 1文字単位の置換か
                            _map = createMap(_list); // Map作成
                            _list = null; // リスト削除
                        }
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    // Any read, decode or unknown-encoding failure is reported with the
                    // FAIL_READ_FILE message.
                    throw new MapperException(getMessage(FAIL_READ_FILE, e));
                }

                if (_bcache) { // キャッシュが有効の場合
                    // キャッシュに登録
                    Wrapper lw;
                    if(_bCharReplace) {
                        // The Wrapper holds the table only softly, so the collector may reclaim it
                        // under memory pressure and the next init rereads the file.
                        lw = new Wrapper(_map, encoding, lastmodified);
                    } else {
                        lw = new Wrapper(_list, encoding, lastmodified);
                    }
                    _cache.put(filepath, lw);
                    FlowEngine.getLogger().info(
                        113,
                        FUNCTION_NAME, filepath, "-"); // 情報ログを出力
                }
            }
        }
    }
   
    public void term(MapperComponent mapper, ExecuteContext context) {
        super.term(mapper, context);
        // Only file mode drops the list after each run, since its init reloads it; _map is left as
        // it is.
        if (!"Inline".equals(getPropertyString(PROPERTY_MODE))) {
            _list = null;
        }
    }

    public void execute(ExecuteContext context, Value in[], Value out)
            throws MapperException {

        String str = in[0].strValue();
        
        // Both forms apply the same table; charReplace does one map lookup per character.
        if(_bCharReplace) {
            str = charReplace(str);
        } else {
            str = strReplace(str);
        }
        
        out.setValue(str);
    }
    
    /**
     * Maps each character through _map and keeps characters that have no entry, so the result has
     * the same length as the input.
     */
    private String charReplace(String str) {

        StringBuilder buf = new StringBuilder(str.length());

        for (int i = 0; i < str.length(); i++) { // 入力データ文字列から1文字ずつ取り出す
            
            char c = str.charAt(i);
            Character rep = (Character)_map.get(new Character(c)); // Mapを検索
            if (rep != null) {
                buf.append(rep); // 置換文字を引数に追加
            } else {
                buf.append(c); // 入力データ文字列から取り出した文字を引数に追加
            }
           
        }
        
        return buf.toString(); // 文字列で返す
    } 
    
    /**
     * Applies each pair in table order to a tree of segments, so text inserted by an earlier pair
     * is marked replaced and never matched again. Example: pairs a=b then b=c on "ab" give [b*,
     * "b"] after the first pair and [b*, [c*]] after the second, so the result is "bc", not "cc".
     */
    private String strReplace(String str) {
        
        List list = new ArrayList();
        list.add(new ReplaceInfo(str, false));
        
        for (int i = 0; i < _list.size(); i++) {
            StringPair pair = (StringPair) _list.get(i);
            list = strReplace(list, pair.first, pair.second);
        }
        
        return makeString(list, str.length());
    }
    
    /**
     * Flattens the segment tree depth first, keeping order; len and 256 are only initial buffer
     * capacities.
     */
    private String makeString(List list, int len) {
        
        StringBuilder buf = new StringBuilder(len);
        
        Iterator it = list.iterator();
        while(it.hasNext()) {
            Object o = it.next();
            if(o instanceof List) {
                buf.append(makeString((List)o, 256));
            } else {
                buf.append(o);
            }
        }
        
        return buf.toString();
    }
    
    /**
     * Walks the list in place: an unreplaced segment that contains search is swapped for its split
     * list, replaced segments are skipped, and nested lists are processed recursively.
     */
    private List strReplace(List list, String search, String rep) {
        ListIterator it = list.listIterator();
        
        while(it.hasNext()) {
            Object o = it.next();

            if(o instanceof ReplaceInfo) {
                ReplaceInfo info = (ReplaceInfo) o;
                if(!info.bReplaced){
                    List list2 = strReplace(info.str, search, rep);
                    if(list2 != null)
                        it.set(list2);
                }
            } else {
                it.set(strReplace((List)o, search, rep));
            }
        }
        
        return list;
    }
    
    /**
     * Returns null when search is absent, so the caller keeps the segment unchanged. Otherwise the
     * text before, between and after matches becomes unreplaced segments, and each match becomes
     * the one shared replaced segment. Example: "xaya" with a=b gives [x, b*, y, b*]. Matches
     * never overlap because the search resumes after each match; search is never empty here
     * because parse drops pairs with an empty search.
     */
    private List strReplace(String str, String search, String rep) {
        int idx = str.indexOf(search);
        if(idx == -1) 
            return null;
        
        ReplaceInfo info = new ReplaceInfo(rep, true);
        
        int offset = 0;
        List ret = new ArrayList();
        
        while(idx != -1) {
            if(offset < idx) {
                ret.add(new ReplaceInfo(str.substring(offset, idx), false));
            }
            ret.add(info);
                            
            offset = idx + search.length();
            idx = str.indexOf(search, offset);
        }
        
        if(offset < str.length()) {
            ret.add(new ReplaceInfo(str.substring(offset), false));
        }

        return ret;
    }
    
    /**
     * Reads the table line by line, skipping lines that yield no pair, and closes the reader in
     * all cases.
     */
    private List parse(Reader reader) throws IOException {

        BufferedReader r = new BufferedReader(reader);
        List ret = new ArrayList();
        
        try {
            String line = r.readLine(); 
            while(line != null) {
                StringPair pair = parse(line);
                if(pair != null)
                    ret.add(pair);

                line = r.readLine();
            }
        } finally {
            r.close();
        }
        
        return ret;
    }
    
    private StringPair parse(String s) {
        String first = null;
        String second = null;
        
        StringBuilder buf = new StringBuilder(s.length());
        
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
                        
            switch(c) {
                case '\\':
                if(i + 1 < s.length()) {
                    char c2 = s.charAt(i + 1);
                    
                    switch(c2) {
                        case '=':
                        buf.append('=');
                        ++i;
                        break;
                        
                        case '\\':
                        buf.append('\\');
                        ++i;
                        break;
                        
                        case 'r':
                        buf.append('\r');
                        ++i;
                        break;    
                    
                        case 'n':
                        buf.append('\n');
                        ++i;
                        break;
                        
                        case 't':
                        buf.append('\t');
                        ++i;
                        break;
                        
                        case 'u':
                        if(i + 5 < s.length()) {
                            try {
                                buf.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                                i += 5;
                            } catch(NumberFormatException e) {
                                
                            }
                        }
                        break;
                    }
                } else {
                    buf.append(c);
                }
                break;
                
                case '=':
                if(first == null) {
                    first = buf.toString();
                    buf = new StringBuilder(s.length());
                }
                break;
                
                default:
                buf.append(c);
            }
        }
        
        if(StringUtil.isEmpty(first)) {
            return null;
        }
        
        second = buf.toString();
        
        return new StringPair(first, second);
    }
    
    private static class StringPair {
        public String first;
        public String second;
        
        public StringPair(String s1, String s2) {
            first = s1;
            second = s2;
        }
        
        public String toString() {
            return first + "=" + second;
        }
        
        /**
         * True only for a one-character search with a one-character replacement; an empty
         * replacement fails this test, so a deletion pair forces string mode.
         */
        public boolean isCharReplace() {
            return first.length() == 1 &&
                   second.length() == 1;
        }
    }
    
    /**
     * One piece of the string being rebuilt; bReplaced marks text that came from a replacement and
     * must not be searched again.
     */
    private static class ReplaceInfo {
        public String str;
        public boolean bReplaced;
        
        public ReplaceInfo(String str, boolean bReplaced) {
            this.str = str;
            this.bReplaced = bReplaced;
        }
        
        public String toString() {
            return str;    
        }
    }

    /**
     * リソースを参照するオブジェクトを包むクラスです。
     */
    private static class Wrapper {

        private SoftReference _reference;
        private String _encoding;
        private int _filetype;

        private long _lastmodified = 0;
        private boolean _bCharReplace;
    
        /**
         * インスタンスを作成します。
         * 
         * @param list リソースを参照するオブジェクト
         * @param encoding 文字コード
         * @param lastmodified 最終更新日時
         */
        public Wrapper(List list, String encoding, long lastmodified) {

            _reference = new SoftReference(list);
            _encoding = encoding;
            _lastmodified = lastmodified;
            _bCharReplace = false;
        }
        
        public Wrapper(Map map, String encoding, long lastmodified) {

            _reference = new SoftReference(map);
            _encoding = encoding;
            _lastmodified = lastmodified;
            _bCharReplace = true;
        }

        /**
         * リソースを参照するオブジェクトを返します。
         * @return リソースを参照するオブジェクト
         */
        public List getList() {
            return (List)_reference.get();   
        }
        
        public Map getMap() {
            return (Map)_reference.get();   
        }

        /**
         * 文字コードを返します。
         * @return 文字コード
         */
        public String getEncoding() {
            return _encoding;
        }

        /**
         * 最終更新日時を返します。
         * @return 最終更新日時
         */
        public long getLastModified() {
            return _lastmodified;
        }

        /*
         * 1文字単位の置換か
         */
        public boolean isCharReplace() {
            return _bCharReplace;
        }
    }

    /**
     * True when the list is empty or every pair maps a single character to a single character.
     */
    private static boolean isCharReplace(List list) {

        if(list == null) {
            return false;
        }

        for(int i = 0; i < list.size(); i++) {
            StringPair pair = (StringPair) list.get(i);
            if(!pair.isCharReplace()) {
                return false;
            }
        }
        return true;
    }

    /**
     * When two pairs share a search character, the later pair's put overwrites the earlier one.
     */
    private static Map createMap(List list) {
        Map map = new HashMap();

        for(int i = 0; i < list.size(); i++) {
            StringPair pair = (StringPair) list.get(i);
            map.put(new Character(pair.first.charAt(0)),
                    new Character(pair.second.charAt(0)));
        }

        return map;
    }

}
