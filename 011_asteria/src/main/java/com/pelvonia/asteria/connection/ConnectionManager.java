/*
 * Loads connection definitions from a directory's main definition file and every .acx file in it,
 * and keeps them in a map keyed by connection type and then by name. It hands out connections
 * through an optional pool. Each loaded DefinitionFile carries a Listener that adds or removes map
 * entries as structures change, and lookups re-check files for changes, throttled for single
 * lookups. A load timestamp ties pool and definitions together: clearing the pool bumps it, so
 * connections handed out earlier are closed on return instead of pooled. Static members hold a
 * shared logger, a lazily built entry factory and a cached manager.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.nodeserver.NodeConfiguration;
import com.pelvonia.asteria.config.reader.ConfigurationReader;
import com.pelvonia.asteria.config.reader.ConfigurationReaderFactory;
import com.pelvonia.asteria.connection.resource.ConnectionInfo;
import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.definition.DefinitionListener;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.definition.StructFactory;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.NullLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConnectionManager implements ConnectionInfo {
    private static final int LOG_WARNING = 1;
    private static final int LOG_ERROR = 2;
    private static final String FILE_NAME = "asconnections.xconf";
    private static final String FILE_EXT = ".acx";
    /**
     * The shared connections directory under the configuration path for "ars"; the constructors
     * without a directory load from it, and isUserDefined compares the main definition's folder
     * against it.
     */
    public static final String DIR_NAME = PathManager.getConfPath("ars") + File.separator + "connections";
    public static final String CONNECTION_ENTRY_FILE = DIR_NAME + File.separator + "connectionentry.xconf";
    // ユーザの接続定義保存ディレクトリ名
    public static final String USER_CONNECTION_DIR = "_connections";

    private static ILogger log = NullLogger.getInstance();
    /**
     * Shared by every manager through getConnectionEntryFactory; copyFromConfigurationServer
     * replaces it after fetching fresh definition files.
     */
    private static StructFactory _structFactory = null;

    /**
     * ConnectionEntryクラスを生成するStructFactoryを生成して返す
     */
    private static StructFactory createDefaultConnectionEntryFactory() throws IOException, DefinitionException {
        return new StructFactory(new File(CONNECTION_ENTRY_FILE));
    }

    /**
     * ConnectionEntryクラスを生成するStructFactoryを返す
     */
    public static StructFactory getConnectionEntryFactory() {
        // Built lazily on first use; if reading the entry definition throws, the exception is
        // dropped, the field stays null and null is returned, so the next call tries again.
        if(_structFactory == null) {
            try {
                _structFactory = createDefaultConnectionEntryFactory();
            } catch(IOException e) {
            } catch(DefinitionException e) {
            }
        }
        return _structFactory;
    }

    /**
     * ConnectionEntryクラスを生成するStructFactoryを設定する。
     */
    public static void setConnectionEntryFactory(StructFactory factory) {
        _structFactory = factory;
    }

    /**
     * Copies only when the node configuration reports this process as a node; a missing
     * configuration file or a configuration error returns quietly without copying anything.
     */
    public static void copyFromConfigurationServer(String[] acxs) throws IOException, ConfigurationException, MalformedURLException {
        try{
            NodeConfiguration nodeConf = NodeConfiguration.getInstance();
            if(!nodeConf.isNode()) return;
        }catch(FileNotFoundException e){
            return;
        }catch(ConfigurationException e){
            return;
        }

        // The path is relative; the private overload resolves it against the install path, so each
        // copy overwrites the local file of the same name.
        String dir = "conf" + File.separator + "connections" + File.separator;
        // コネクション定義ファイルのコピー
        copyFromConfigurationServer(dir + "connectionentry.xconf");
        copyFromConfigurationServer(dir + "asconnections.xconf");
        if(acxs != null) {
            for(int i = 0; i < acxs.length; i++) {
                // Each array element is a bare file name inside the connections folder; a null
                // array copies only the two fixed files.
                copyFromConfigurationServer(dir + acxs[i]);
            }
        }
        try {
            // Rebuilt after the copy so later DefinitionFiles parse against the freshly fetched
            // entry definition; a definition error surfaces as ConfigurationException.
            _structFactory = createDefaultConnectionEntryFactory();
        } catch (DefinitionException e) {
            throw new ConfigurationException(e);
        }
    }

    private static void copyFromConfigurationServer(String path) throws IOException, ConfigurationException, MalformedURLException {
        // Reads the whole file from the configuration server into memory, then writes it under the
        // install path; the stream is closed in finally even when the write fails.
        ConfigurationReader reader = ConfigurationReaderFactory.getReader(path);
        byte[] data = reader.read();
        OutputStream os = new FileOutputStream(new File(PathManager.getInstallPath(), path));
        try {
            os.write(data, 0, data.length);
        } finally {
            os.close();
        }
    }

    /**
     * デフォルトのConnectionFactoryを返す。
     */
    static ConnectionFactory getDefaultConnectionFactory() {
        // Read failures become IllegalStateException, so the constructors that pick the default
        // factory throw unchecked when the entry definition cannot be read.
        try {
            return new ConnectionFactoryByFile(new File(CONNECTION_ENTRY_FILE));
        } catch(IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        } catch(DefinitionException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * キャッシュされた ConnectionManager を返す。<p>
     *
     * インスタンスが未生成の場合は、新しくインスタンスを生成する。
     */
    private static ConnectionManager _instance;

    /**
     * Lazily creates one manager that loads from the shared directory; setInstance can replace it,
     * for example with one built around another factory.
     */
    public static synchronized ConnectionManager getCachedInstance() {
        if(_instance == null ) {
            _instance = new ConnectionManager();
        }
        return _instance;
    }

    static void setInstance(ConnectionManager instance) {
        _instance = instance;
    }

    static {
        // JDBCドライバをここで読み込む。
        try {
            // Loads the JDBC driver class by name so it can register itself; any failure,
            // including the class being absent, is ignored so that this class still loads.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (Exception e) {}
    }

    public static void setLogger(ILogger log) {
        ConnectionManager.log = log;
    }
    
    public static ILogger getLogger() {
    	return log;
    }

////////////////////////////////////////////////////////////////////////////

    private File _dir = null;
    private ConnectionFactory _factory = null;
    /**
     * Maps connection type to a second map from entry name to ConnectionEntry; a later entry with
     * the same type and name replaces the earlier one.
     */
    private Map _typeMap = new HashMap();
    private ConnectionPool _pool = null;
    /**
     * Also serves as the pool generation: putConnection pools a connection only when its created
     * time equals this value, and clearPool and incTimestamp bump it.
     */
    private long _timestamp = 0; // 最後にロードした時刻
    /**
     * Holds only the files actually read at load time; the main file is included only if it
     * existed and was readable then.
     */
    private ArrayList _fileList = new ArrayList(); // DefinitionFile
    private DefinitionFile _mainDefinition = null; // メインの接続定義ファイル(主に接続定義編集用)

////////////////////////////////////////////////////////////////////////////

    public ConnectionManager() {
        this(new File(DIR_NAME), getDefaultConnectionFactory());
    }

    public ConnectionManager(File dir) {
        this(dir, getDefaultConnectionFactory());
    }

    protected ConnectionManager(ConnectionFactory factory) {
        this(new File(DIR_NAME), factory);
    }

    protected ConnectionManager(File dir, ConnectionFactory factory) {
        _dir = dir;
        _factory = factory;
        // Definitions are read during construction, so lookups work before init, but pooling stays
        // off until init creates a pool.
        readConnectionFiles();
    }

    /**
     * ConnectionManager を初期化する。
     * <p>
     * コネクションプールを作成する。
     * 
     */
    public void init() {
        // Defaults: pool lifetime 7200, pool size 20, observe interval 300 seconds.
        init(7200, 20, 300);
    }

    public void setReuseCount(int value) {
        // Without a pool the value is not stored anywhere, and getReuseCount then reports 0.
        if(_pool != null) _pool.setReuseCount(value);
    }

    public int getReuseCount() {
        return (_pool == null) ? 0 : _pool.getReuseCount();
    }

    /**
     * ConnectionManager を初期化する
     * 
     * @param poolLifeTime コネクションプールのタイムアウト時間
     * @param poolSize     コネクションプールのサイズ
     * @param poolObserve  コネクションプールの監視間隔（秒）
     */
    public synchronized void init(int poolLifeTime, int poolSize, int poolObserve) {
        // Replaces any existing pool: its reuse count is remembered, then term clears and stops
        // the old pool before a new one is built.
        int reuse = -1;
        if(_pool != null) {
            // reuse数を引き継ぐ
            reuse = _pool.getReuseCount();
            term();
        }
        // A size of zero or less leaves _pool null after term, which turns pooling off:
        // getConnection then always creates a new connection and putConnection closes it.
        if(poolSize > 0) {
            _pool = new ConnectionPool(poolLifeTime, poolSize);
            _pool.setLogger(log);
            // An observe value of 0 leaves automatic release unset; the reuse count is carried
            // over only if the old pool had a positive one, otherwise the new pool keeps its own
            // default.
            if(poolObserve != 0) _pool.setAutoRelease(poolObserve);
            if(reuse > 0) _pool.setReuseCount(reuse);  // reuse数を引き継ぐ
        }
    }

    /**
     * ConnectionManager の終了処理を行う。
     */
    public synchronized void term() {
        // clearPool closes pooled connections and bumps the timestamp before the auto-release task
        // is stopped and the pool dropped.
        clearPool();
        if(_pool != null) _pool.termAutoRelease();
        _pool = null;
    }

    /**
     * 接続定義がユーザごとの接続定義ファイルから読み込まれたものならtrueを返す。
     */
    public boolean isUserDefined() {
        // _mainDefinitionは必ず非null
        assert _mainDefinition != null;
        // True when the main definition's folder differs from the shared connections directory, as
        // for a manager built on another directory.
        File target = _mainDefinition.getFile().getParentFile();
        assert target != null;
        return !target.equals(new File(DIR_NAME));
    }

    /**
     * 接続定義の編集に使用する主となる接続定義ファイルを返す
     */
    public DefinitionFile getMainDefinitionFile() {
        return _mainDefinition;
    }

    /**
     * コネクション定義ファイルを処理する。
     * このメソッドでは、メインの定義ファイル（ {@link #FILE_NAME} ）と
     * {@link #FILE_EXT} の接続定義ファイルをすべて読み込む。
     * 各ファイルには追加、削除の監視用リスナーを設定する。
     */
    private synchronized void readConnectionFiles() {
        // One Listener is shared by every file read here, so additions and removals in any of them
        // update _typeMap.
        Listener listener = new Listener();

        // メインの接続定義ファイルを読み込む。
        File mf = new File(_dir, FILE_NAME);
        // Created and given the listener even when the file is absent, so _mainDefinition is never
        // null after construction and setConnectionEntry can still add to it and save it.
        _mainDefinition = new DefinitionFile(mf, getConnectionEntryFactory());
        _mainDefinition.addListener(listener);
        if(mf.exists() && mf.canRead()) {
            log.debug(103, _mainDefinition.getFile());
            readConnectionFile(_mainDefinition);
            _fileList.add(_mainDefinition);
        }

        // 接続定義ファイル(FILE_EXT)を読み込む。
        // 重複して読み込まないようにメインの定義ファイルは除く。
        File[] list = _dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(FILE_EXT);
            }
        });

        // listFiles returns null when the directory is missing or cannot be listed, which the loop
        // condition treats as no files; unreadable files are skipped without a log line.
        for(int i=0; list != null && i < list.length; i++) {
            if(!list[i].canRead()) continue;
            DefinitionFile df =new DefinitionFile(list[i], getConnectionEntryFactory());
            df.addListener(listener);
            log.debug(103, df.getFile());
            readConnectionFile(df);
            _fileList.add(df);
        }

        // Marks the load; putConnection pools only connections whose created time equals this
        // value.
        _timestamp = System.currentTimeMillis();
    }

    /**
     * 接続定義ファイルを読み込み、接続定義を取り込む。
     */
    private void readConnectionFile(DefinitionFile df) {
        int cnt = 0; // このファイルから読み込んだ接続インスタンスの数
        try {
            // After load, structures that are not ConnectionEntry are logged and skipped, and
            // entries whose init fails are not counted.
            df.load();
            for(int j=0; j<df.size(); j++) {
                Struct s = df.getStruct(j);
                if(!(s instanceof ConnectionEntry)) {
                    // エントリ以外が定義されている
                    log.error(2101,s.getStructType()+'.'+s.getName());
                    continue;
                }
                ConnectionEntry entry = (ConnectionEntry)s;
                // 接続定義を取り込む
                if(addEntry(entry)) {
                    Object[] args = new Object[2];
                    args[0] = entry.getConnectionType();
                    args[1] = entry.getName();
                    log.debug(101, args);
                    cnt++;
                }
            }
        } catch(ClassCastException e) {
            // cast に失敗
            log.error(2101, e.toString());
        } catch(IOException e) {
            // ファイルの読み込みに失敗
            log.error(2101, e.getMessage());
        } catch(DefinitionException e) {
            // ファイルの読み込みに失敗
            log.error(2101, e.getMessage());
        }
        // ファイルから取り込んだ接続インスタンスの数のログ
        Object[] args = new Object[2];
        // The count is logged even after a read error, reporting however many entries were taken
        // in before the failure.
        args[0] = Integer.toString(cnt);
        args[1] = df.getFile();
        log.info(102, args);
    }

    /**
     * 接続定義を取り込む。
     */
    private synchronized boolean addEntry(ConnectionEntry entry) {
        // コネクションを初期化する。
        // 初期化中にエラーが発生した場合は有効にしてはいけない。
        try {
            // An entry whose init throws is logged and never registered, so lookups for it return
            // null.
            entry.init();
        } catch(ConnectionException e) {
            writeExceptionLog(e, e.getCode(), LOG_ERROR);
            return false;
        }
        // ConnectionPool.PoolItem reads this owner to report the user of a per-user manager.
        entry.setOwner(this);

        // HashMap に追加する
        Map map = (Map)_typeMap.get(entry.getConnectionType());
        if(map == null) {
            map = new HashMap();
            _typeMap.put(entry.getConnectionType(), map);
        }
        // An entry with the same type and name silently replaces the previous one.
        map.put(entry.getName(), entry);
        return true;
    }

    private long _lastChecked;

    /**
     * Throttles file checks in getEntry to one per 5000 ms: with a last check at 10000, a call at
     * 14000 gives 4000 and returns false, while one at 15001 gives 5001, returns true and records
     * 15001.
     */
    private boolean isNeedCheckFile() {
        long t = System.currentTimeMillis();
        if(t - _lastChecked > 5000) {
            _lastChecked = t;
            return true;
        }
        return false;
    }

    /**
     * Returns false at once if the file is unchanged; otherwise it unregisters the file's current
     * entries, clears the pool and rereads the file, returning true.
     */
    private boolean checkFile(DefinitionFile df) {
        // 変更されたかチェック
        if(!df.isFileChanged()) return false;

        log.info(103, df.getFile());

        // The entries removed are those held in memory before the reload, so names dropped from
        // the file disappear from the map as well.
        int len = df.size();
        for(int i=0; i<len; i++) {
            Struct s = df.getStruct(i);
            if(s instanceof ConnectionEntry) {
                ConnectionEntry entry = (ConnectionEntry)s;
                removeEntry(entry);
            }
        }

        // コネクションプールをクリア。
        // 定義が変更されてしまった可能性があるので
        clearPool();

        // Rereads and re-registers the file's entries; entries whose init fails stay out of the
        // map.
        readConnectionFile(df);
        return true;
    }

    /**
     * 接続定義を取り除く。
     */
    private synchronized boolean removeEntry(ConnectionEntry entry) {
        Map map = (Map)_typeMap.get(entry.getConnectionType());
        if(map == null) return false;
        // True only when the name was mapped; the listener logs a removal only in that case.
        return (map.remove(entry.getName()) != null);
    }

    long getLoadTime() {
        return _timestamp;
    }

    /**
     * Goes through getEntry, so it may trigger a file check too.
     */
    public boolean exists(String type, String name) {
        return getEntry(type, name) != null;
    }

    public synchronized ConnectionEntry getEntry(String type, String name) {
        // Only the main file is checked up front; another file is checked only when it owns the
        // entry found, and only within the same throttled call.
        boolean bCheck = isNeedCheckFile();
        if(bCheck) checkFile(_mainDefinition);
        Map map = (Map)_typeMap.get(type);
        if(map == null) return null;
        ConnectionEntry ret = null;
        ret = (ConnectionEntry)map.get(name);
        // If that owner file changed and was reloaded, the lookup repeats against the refreshed
        // map; the repeat normally finds the throttle just reset and does not check again.
        if(bCheck && ret != null && ret.getOwnerFile() != _mainDefinition &&
            checkFile(ret.getOwnerFile())) {
            return getEntry(type, name);
        }
        return ret;
    }

    /**
     * 指定した名前、種別のコネクションを返す。
     */
    public Connection getConnection(String type, String name) throws ConnectionException {
        ConnectionEntry entry = getEntry(type, name);
        if(entry == null) {
            // An unknown type or name ends in ConnectionException with code 2002, carrying the
            // type and the name.
            throw new ConnectionException(2002, type, name);
        }
        return getConnection(entry);
    }

    /**
     * 指定したコネクションを返す。
     * コネクションプールが有効な場合、プールからコネクションを取得する。
     */
    protected Connection getConnection(ConnectionEntry entry) throws ConnectionException {
        Connection ret = null;
        // Only the pool access is synchronized; opening a connection runs outside the lock.
        if(entry.isPool()) {
            // プールが有効の場合
            synchronized(this) {
                if(_pool != null) ret = _pool.getConnection(entry);
            }
            if(ret != null) {
                // 確立済みのコネクションを返す
                try {
                    // A pooled connection that is no longer alive is reopened; if that fails, the
                    // error is dropped and a new connection is made from the factory.
                    if(!ret.isAlive()) ret.open();
                    return ret;
                } catch(ConnectionException e) {
                    // 致命的なエラーではないので無視し、
                    // _factoryから新規に生成する。
                }
            }
        }

        // 新規に作成
        ret = _factory.createConnection(entry);
        ret.open();
        return ret;
    }

    /**
     * コネクションをプールに戻す。
     * コネクションの生成時刻が ConnectionManager のロードタイムと
     * 一致する場合のみプールへの追加を行う。
     */
    public synchronized void putConnection(Connection con) {
        // A connection is pooled only if a pool exists, its entry allows pooling and its created
        // time equals the current timestamp; anything else is closed.
        if(_pool != null && con.getEntry().isPool() && _timestamp == con.getCreatedTime()) {
            // incUseCount's result is compared with the reuse limit: with a limit of 100, a result
            // of 99 pools the connection, while 100 closes it and logs at debug level.
            if(con.incUseCount() < _pool.getReuseCount()) {
                _pool.putConnection(con);
                return;
            } else {
                // 最大利用回数まで利用されたものはプールに戻さない
                if(log.isDebugEnabled()) log.debug(204, new Object[]{con.getEntry().getName(), Integer.toString(_pool.getReuseCount())});
            }
        }
        try {
            // A failed close is logged as a warning and not rethrown, so returning a connection
            // never fails.
            con.close();
        } catch(ConnectionException e) {
            writeExceptionLog(e, 1001, LOG_WARNING);
        }
    }

    /**
     * 接続定義のリストを返す。
     */
    public synchronized ConnectionEntry[] getConnectionList(String type) {
        // Unlike getEntry, a list request checks every loaded file, without throttling, before
        // reading the map.
        for(int i=0; i < _fileList.size(); i++) {
            checkFile(((DefinitionFile)_fileList.get(i)));
        }

        Map map = (Map)_typeMap.get(type);
        // An unknown type gives an empty array, not null.
        if(map == null) return new ConnectionEntry[0];
        Collection values = map.values();
        ConnectionEntry[] ret = new ConnectionEntry[values.size()];
        return (ConnectionEntry[])values.toArray(ret);
    }

    /**
     * コネクションプールを消去する。
     */
    public synchronized void clearPool() {
        if(_pool != null) _pool.clear();
        // Bumped even when there is no pool, so connections handed out before this call are closed
        // on return instead of pooled.
        _timestamp++; // プールに戻せないタイミングを作る
    }

    /**
     * コネクションプールの内容を返す。
     */
    public ConnectionPool.PoolItem[] dumpPool() {
        return dumpPool(false);
    }

    public ConnectionPool.PoolItem[] dumpPool(boolean bAll) {
        // Without a pool the dump is empty; bAll lists each pooled connection rather than each
        // pooled definition.
        if(_pool == null) return new ConnectionPool.PoolItem[0];
        if(bAll) {
            return _pool.dumpAll();
        } else {
            return _pool.dump();
        }
    }

    /**
     * タイムスタンプを増加する。
     * それ以前に生成されたコネクションはプールに戻されなくなる。
     */
    synchronized void incTimestamp() {
        _timestamp++;
    }

////////////////////////////////////////////////////////////////////////////

    /**
     * サポートする接続種別の一覧を返す。
     */
    public String[] getSupportConnectionTypes() {
        return _factory.getSupportConnectionTypes();
    }

    /**
     * 指定した接続種別がサポートされているか返す。
     */
    public boolean isSupportConnectionType(String type) {
        return _factory.isSupportConnectionType(type);
    }

////////////////////////////////////////////////////////////////////////////

    /**
     * ログを書き込む。
     */
    private void writeExceptionLog(ConnectionException e, int code, int method) {
        // A code of -1 is replaced by 3001 and the exception message is logged; any other code
        // logs the exception's hints. The method argument picks warn or error, and any other value
        // logs nothing at that level, but the debug line with the exception is always written.
        Object o = null;
        if(code == -1) {
            code = 3001;
            o = e.getMessage();
        } else {
            o = e.getHints();
        }
        switch(method) {
        case LOG_WARNING:
            log.warn(code, o);
            break;
        case LOG_ERROR:
            log.error(code, o);
            break;
        default:
            break;
        }
        log.debug(e.getMessage(), e);
    }

    /**
     * 接続定義内容を設定する。
     */
    public void setConnectionEntry(ConnectionEntry entry) throws IOException, ConnectionException {
        // getEntry may reload files first; an existing entry is updated in place, reinitialised
        // and saved to the file that owns it.
        ConnectionEntry old = getEntry(entry.getConnectionType(), entry.getName());
        if (old != null) {
            old.assign(entry);
            // If init throws here, the new values stay assigned but the file is not saved.
            old.init();
            old.getOwnerFile().save();
        } else {
            // New definitions always go into the main definition file, whichever file holds other
            // entries of the same type.
            getMainDefinitionFile().addStruct(entry);
            getMainDefinitionFile().save();
        }
    }

    /**
     * 接続定義内容を削除する。
     */
    public boolean removeConnectionEntry(String type, String name) throws IOException {
        ConnectionEntry entry = getEntry(type, name);
        if (entry == null) return false;
        DefinitionFile df = entry.getOwnerFile();
        // The owning file is saved only when it actually removed the struct; the map is not
        // changed directly here.
        boolean ret = df.removeStruct(type, name);
        if (ret) {
            df.save();
        }
        return ret;
    }

    /**
     * 全定義ファイルにリスナーを設定する
     */
    public void addDefinitionListener(DefinitionListener l) {
        // Only files in _fileList receive the listener, so a main file that was absent at load
        // time is left out.
        for (int i=0; i < _fileList.size(); i++) {
            DefinitionFile df = (DefinitionFile)_fileList.get(i);
            df.addListener(l);
        }
    }

    /**
     * 全定義ファイルからリスナーを解除する
     */
    public void removeDefinitionListener(DefinitionListener l) {
        for (int i=0; i < _fileList.size(); i++) {
            DefinitionFile df = (DefinitionFile)_fileList.get(i);
            df.removeListener(l);
        }
    }

    /**
     * このコネクションマネージャが管理する定義ファイルの総数を取得
     */
    public int getDefinitionFileCount() {
        return _fileList.size();
    }

    /**
     * このコネクションマネージャが管理する定義ファイルを取得。
     */
    public DefinitionFile getDefinitionFile(int idx) {
        // Indexes follow load order, with the main file first when it was loaded.
        return (DefinitionFile)_fileList.get(idx);
    }

////////////////////////////////////////////////////////////////////////////

    /**
     * コネクションプールを得る。
     */
    ConnectionPool getConnectionPool() {
        return _pool;
    }

    /**
     * コネクションプールを設定する。
     */
    void setConnectionPool(ConnectionPool pool) {
        // Replaces the pool without terminating the one it replaces.
        _pool = pool;
    }

////////////////////////////////////////////////////////////////////////////

    private class Listener implements DefinitionListener {
        /**
         * Keeps _typeMap in step with the definition files: added ConnectionEntry structures are
         * registered, which runs their init, and removed ones are unregistered; other structure
         * types are ignored.
         */
        public void onAddStruct(Struct struct) {
            if(!(struct instanceof ConnectionEntry)) return;
            ConnectionEntry entry = (ConnectionEntry)struct;
            // 接続定義を取り込む
            if(addEntry(entry)) {
                Object[] args = new Object[] {entry.getConnectionType(),entry.getName()};
                log.info(101, args);
            }
        }
        public void onRemoveStruct(Struct struct) {
            if(!(struct instanceof ConnectionEntry)) return;
            ConnectionEntry entry = (ConnectionEntry)struct;
            // 接続定義を取り除く
            if(removeEntry(entry)) {
                Object[] args = new Object[] {entry.getConnectionType(),entry.getName()};
                log.info(104, args);
            }
        }
        /**
         * Nothing is done here; readConnectionFile and checkFile register entries themselves after
         * loading.
         */
        public void onLoad(DefinitionFile df) {
        }
        public void onSave(DefinitionFile df) {
            log.info(105, df.getFile());
        }
    }
}
