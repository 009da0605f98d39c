/*
 * Saves a record of each flow request in a database so that requests can be retried or resumed
 * after an engine restart. One table per flow-start day holds the request rows, and each row
 * stores the path of the request's data files under a data directory. A single instance reads the
 * connection name and retry defaults from the FlowService configuration, gets a connection manager
 * from initFromEngine and starts the background checkpoint services. Each request-table operation
 * first calls init, which loads the list of existing day tables and prepares the directory; that
 * cached list decides whether a day table must be created or whether an operation can return
 * early. All SQL runs through execute, which retries once on another connection and clears the
 * initialised state on a second failure, so the next call reloads the table list.
 */
package com.pelvonia.asteria.flowengine2.checkpoint;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointData;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointDataFiles;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.checkpoint.service.CheckPointServices;
import com.pelvonia.asteria.flowengine2.checkpoint.service.CheckPointServicesExecutor;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilder;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilderFactory;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilder;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderFactory;
import com.pelvonia.asteria.flowengine2.checkpoint.table.CheckPointTable;
import com.pelvonia.asteria.flowengine2.checkpoint.table.ServerTable;
import com.pelvonia.asteria.flowengine2.flow.Xconf;
import com.pelvonia.asteria.flowengine2.flow.configuration.FlowServiceXconf;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.framework.WorkInfoQueueInfo;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.server.ServerInformation;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>CheckPointManager</code>クラスは、フローエンジン再起動時のフロー実行情報保持に関するサービスを提供する。
 * 日付ごとのチェックポイント表とサーバ表をSQLビルダー経由で扱い、チェックポイントサービスを起動する。
 */
public class CheckPointManager {
	/**
	 * Shared by every caller; getLogger hands it out and initFromEngine passes it to the services
	 * executor.
	 */
	private static Logger log = new Logger("com.pelvonia.asteria.flow.CheckPointManager",EngineInfo.getInstance());

	/**
	 * Values written into the request status column; rows in error or in CheckPointData's
	 * retry-waiting status are the ones getRerunnableRequests and the prepare methods accept.
	 */
	private static final String REQUEST_STATUS_RUNNING = "running";
	private static final String REQUEST_STATUS_SUCCESS = "success";
	private static final String REQUEST_STATUS_ERROR = "error";

	/**
	 * Created lazily by getInstance; the constructor is protected, so code outside this package
	 * and subclasses reaches the manager only through that method.
	 */
	private static CheckPointManager _instance = null;
	/**
	 * Set when a newer server version was found at startup; the manager then reports itself as
	 * not available and only the emergency services run.
	 */
	private static volatile boolean _managerInitFailed = false;

	/**
	 * Serialises creation of day tables, so two threads asking for the same missing table do not
	 * both issue the create statement.
	 */
	private static final Object	_createTableLock = new Object();
	/**
	 * Keeps two purge runs from dropping tables and deleting directories at the same time.
	 */
	private static final Object	_purgeLock = new Object();
	/**
	 * Guards the second needInit check in init, so only one thread loads the table list and
	 * prepares the directory.
	 */
	private static final Object	_initLock = new Object();
	/**
	 * Guards _existTableList; the list is replaced whole on reload and is read only through copies
	 * made under this lock.
	 */
	private static final Object	_tableListLock = new Object();

	/**
	 * Null until setConnectionManager or initFromEngine; while it is null, init returns false and
	 * the server-table methods return early.
	 */
	private ConnectionManager _connectionManager;
	/**
	 * Resolved in init from _directoryPath and null until then; data writes, restored data and
	 * purge all use it.
	 */
	private File _directory;
	/**
	 * Replaced by the configured store path when one is set; init resolves a relative value under
	 * the system data path.
	 */
	private String _directoryPath = "checkpoint";
	/**
	 * A null or empty value turns checkpointing off: useCheckPoint tests it, and the constructor
	 * clears it when the license check fails.
	 */
	private String _connectionName = null;
	/**
	 * Read once in the constructor; getInt leaves 0 for a missing or unparsable value.
	 */
	private int _defaultMaxRetryCount = 0;
	private int _defaultRetryInterval = 0;
	/**
	 * Upper-case names of the day tables known to exist; existTable upper-cases the name it looks
	 * up so that the two match.
	 */
	private ArrayList<String> _existTableList = new ArrayList<String>();
	/**
	 * Cleared by checkReconnect and by a failing execute, so the next init reloads the table list
	 * and checks the directory again.
	 */
	private volatile boolean _initialized = false;

	/**
	 * Chosen on first use from a connection's database metadata and reused for every later
	 * connection.
	 */
	private CheckPointSqlBuilder _checkPointSqlBuilder = null;
	private ServerSqlBuilder _serverSqlBuilder = null;

	/**
	 * Set by initFromEngine and cleared by term; the stop and skip methods do nothing while it is
	 * null.
	 */
	private CheckPointServicesExecutor _servicesExecutor = null;
	/**
	 * Holds one entry per request queue type and is guarded by synchronising on the map itself.
	 */
	private final Map<RequestQueue.TYPE, WorkInfoQueueInfo> _queueInfos =
			new EnumMap<RequestQueue.TYPE, WorkInfoQueueInfo>(RequestQueue.TYPE.class);

	/**
	 * 唯一のインスタンスを返す。
	 */
	public static synchronized CheckPointManager getInstance() {
		// Because the method is synchronised on the class, concurrent first callers all get the
		// same instance.
		if (_instance == null) {
			_instance = new CheckPointManager();
		}
		return _instance;
	}

	/**
	 * 新しいバージョンのサーバが登録済みのため、管理機能を無効にする。
	 */
	public static void setManagerInitFailed() {
		_managerInitFailed = true;
	}

	public static boolean isManagerInitFailed() {
		return _managerInitFailed;
	}

    /**
     * CheckPointManagerクラスのインスタンスを構築する。
     */
    protected CheckPointManager() {
		// Any failure while reading the configuration is only logged; if no connection name was
		// read by then, checkpointing stays off.
		try {
			Xconf fsxconf;
			fsxconf = new Xconf( "FlowService" );
			try {
				// A failing lookup is swallowed, which leaves the connection name null and
				// checkpointing off.
				if ( fsxconf.get( Xconf.CHECKPOINT_CONNECTION ) != null ) {
					_connectionName = fsxconf.get( Xconf.CHECKPOINT_CONNECTION );
				}
			} catch ( Exception ex ) {}
			_defaultMaxRetryCount = getInt( fsxconf, FlowServiceXconf.CHECKPOINT_DEFAULT_MAX_RETRY_COUNT, 0 );
			_defaultRetryInterval = getInt( fsxconf, FlowServiceXconf.CHECKPOINT_DEFAULT_RETRY_INTERVAL, 0 );
			// The license check and the store path only matter once a connection name is
			// configured.
			if ( StringUtil.isEmpty( _connectionName ) == false )
			{
				try {
					ALM.check("core-enterprise");
				} catch ( LicenseException e ) {
					// ライセンスが取得できない場合は、セットされたConnectionNameをクリアする。
					_connectionName = null;
					// Returning here skips reading the store path, which no longer matters once
					// checkpointing is off.
					return;
				}
				log.info( 501, _connectionName );
				try {
					if ( fsxconf.get( Xconf.CHECKPOINT_STORE_PATH ) != null ) {
						_directoryPath = fsxconf.get( Xconf.CHECKPOINT_STORE_PATH );
					}
				} catch ( Exception ex ) {}
				log.info( 502, _directoryPath );
			}
		} catch ( Exception ex ) {
			log.warn( ex );
		}
	}

	/**
	 * Falls back to def for a missing, empty or non-numeric value; for example " 3 " gives 3 and
	 * "abc" gives def.
	 */
	private static int getInt( Xconf xconf, String key, int def ) {
		try {
			String v = xconf.get( key );
			return StringUtil.isEmpty( v ) ? def : Integer.parseInt( v.trim() );
		} catch ( Exception ex ) {
			return def;
		}
	}

	public Logger getLogger() {
		return log;
	}

	public int getDefaultMaxRetryCount() {
		return _defaultMaxRetryCount;
	}

	public int getDefaultRetryInterval() {
		return _defaultRetryInterval;
	}

    /**
     * チェックポイントが使用されているかを返す
     */
    public boolean useCheckPoint() {
		return ( StringUtil.isEmpty( _connectionName ) == false );
	}

	/**
	 * チェックポイントが設定され、データベースが利用可能かを返す。
	 */
	public boolean isAvailable() {
		// Each of these conditions yields false without touching the database; only when all of
		// them pass does init run, and init may read the table list.
		if ( !useCheckPoint() || _managerInitFailed || _connectionManager == null ) {
			return false;
		}
		try {
			return init();
		} catch ( ConnectionException | SQLException ex ) {
			log.warn( ex );
			return false;
		}
	}

	/**
	 * コネクションマネージャをセットする。
	 */
	public void setConnectionManager( ConnectionManager connectionManager ) {
		_connectionManager = connectionManager;
	}

	/**
	 * エンジン初期化時に呼ばれ、システムコネクションを設定してチェックポイントサービスを開始する。
	 * 新しいバージョンのサーバが見つかっていた場合は緊急サービス(heartbeat)のみ開始する。
	 */
	public void initFromEngine( ConnectionManager systemConnectionManager ) {
		setConnectionManager( systemConnectionManager );
		// Without a connection name no services start, although the connection manager has already
		// been stored.
		if ( !useCheckPoint() ) {
			return;
		}
		try {
			init();
		} catch ( ConnectionException | SQLException ex ) {
			// The services retry on their own; the next call of any operation initialises again.
			log.warn( ex );
		}
		// The services start whether or not init succeeded; a failed property read is only logged
		// before the executor is built.
		CheckPointServices services = new CheckPointServices();
		try {
			services.setProperties( new FlowServiceXconf() );
		} catch ( IOException ex ) {
			log.warn( ex );
		}
		_servicesExecutor = new CheckPointServicesExecutor( services, log );
		_servicesExecutor.setConnectionInformation( systemConnectionManager, _connectionName );
		_servicesExecutor.setServerInformation( FlowEngine.getServerId(), FlowEngine.getServerName(), ProductInfo.getVersion() );
		_servicesExecutor.execute( _managerInitFailed );
	}

	/**
	 * サービスに停止を要求する（終了は待たない）。
	 */
	public void stopRequest() {
		if ( _servicesExecutor != null ) {
			_servicesExecutor.stopRequest();
		}
	}

	/**
	 * サービスを停止して終了を待つ。
	 */
	public void term() {
		// Stops the executor, waits for it, then drops it, so a later stopRequest or skip call
		// does nothing.
		if ( _servicesExecutor != null ) {
			_servicesExecutor.stopRequest();
			_servicesExecutor.term();
			_servicesExecutor = null;
		}
	}

	/**
	 * 緊急サービス以外のサービスの処理を一時停止／再開する。
	 */
	public void setAllServicesSkipWork( boolean skip ) {
		if ( _servicesExecutor != null ) {
			_servicesExecutor.skipWork( skip );
		}
	}

	/**
	 * 接続エラーの後に呼ばれ、次の操作で初期化（テーブル一覧の再取得）をやり直させる。
	 */
	public void checkReconnect() {
		// Only clears the flag; the table list is reloaded by the next init, which any request
		// operation triggers.
		_initialized = false;
	}

	public void setWorkInfoQueueInfo( WorkInfoQueueInfo info, RequestQueue.TYPE type ) {
		// A later registration for the same queue type replaces the earlier one.
		synchronized ( _queueInfos ) {
			_queueInfos.put( type, info );
		}
	}

	/**
	 * 指定キューの情報。未登録の場合は使用率 0 の空の情報を返す。
	 */
	public WorkInfoQueueInfo getWorkInfoQueueInfo( RequestQueue.TYPE type ) {
		synchronized ( _queueInfos ) {
			WorkInfoQueueInfo info = _queueInfos.get( type );
			if ( info != null ) {
				return info;
			}
		}
		// Returned outside the lock; callers never receive null for an unregistered queue type.
		return EMPTY_QUEUE_INFO;
	}

	/**
	 * One shared instance serves every unregistered type and reports size, maximum and use rate as
	 * 0.
	 */
	private static final WorkInfoQueueInfo EMPTY_QUEUE_INFO = new WorkInfoQueueInfo() {
		@Override
		public int getSize() { return 0; }
		@Override
		public int getMaxSize() { return 0; }
		@Override
		public int getUseRate() { return 0; }
	};

	private boolean needInit() {
		// True only while not yet initialised and with a connection name configured; with no
		// connection name, init never runs and keeps returning false.
		return ( _initialized == false ) && useCheckPoint();
	}

	/**
	 * 初期化: テーブル一覧を読み込み、データディレクトリを用意する。
	 * @return 初期化済フラグ
	 */
	public boolean init() throws ConnectionException, SQLException {
		// Double-checked: the first test avoids the lock on the common path, and the second stops
		// a thread that waited for the lock from loading again after another thread finished.
		if ( needInit() ) {
			synchronized ( _initLock ) {
				if ( needInit() ) {
					if ( _connectionManager == null ) {
						return false;
					}
					// The table list is loaded before the directory is resolved; a SQL or
					// connection failure here propagates and leaves _initialized false.
					getCheckPointTableList();
					_directory = new File( _directoryPath );
					if ( _directory.isAbsolute() == false ) {
						// With the default store path, the directory becomes checkpoint under the
						// system data path.
						_directory = new File( PathManager.getSystemDataPath(), _directory.getPath() );
					}
					// Set before the directory check so that a failed mkdirs can clear it again;
					// an existing directory keeps it true.
					_initialized = true;
					if ( _directory.exists() == false ) {
						if ( _directory.mkdirs() ) {
							log.info( 503, _directory.getAbsolutePath() );
						} else {
							// Without a data directory no data file can be stored, so the flag
							// stays false and the next call tries again.
							_initialized = false;
							log.error( 2703, _directory.getAbsolutePath() );
						}
					}
					if ( _initialized ) {
						log.info( 504 );
					}
				}
			}
		}
		return _initialized;
	}

	//=====================================================================
	// connection helpers
	//=====================================================================

	private interface SqlAction<T> {
		/**
		 * One unit of work on a connection; besides SQL errors it may raise I/O or class errors
		 * from reading data files, and execute passes those through.
		 */
		T invoke( Connection connection ) throws SQLException, IOException, ClassNotFoundException;
	}

	private RDBConnection getRdbConnection() throws ConnectionException {
		// Looked up by type and by the configured connection name; each call may return a
		// different pooled connection.
		return (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
	}

	/**
	 * Runs the action on a pooled connection. A failing SQL marks the connection stale: it is
	 * closed, and the action is retried once on a fresh one. A second failure clears the
	 * initialised state and is thrown. The action commits its own changes; anything left open
	 * is rolled back before the connection goes back to the pool.
	 */
	private <T> T execute( SqlAction<T> action ) throws ConnectionException, SQLException, IOException, ClassNotFoundException {
		// Trace: the first invoke throws, that connection is closed rather than pooled, another
		// one is fetched and the action runs again from the start. An action must therefore be
		// safe to repeat after a first attempt that did not commit.
		RDBConnection dbconnection = getRdbConnection();
		try {
			T ret;
			try {
				ret = action.invoke( dbconnection.getConnection() );
			} catch ( SQLException e ) {
				closeQuietly( dbconnection );
				dbconnection = getRdbConnection();
				ret = action.invoke( dbconnection.getConnection() );
			}
			// Rolls back anything the action left uncommitted, so the connection goes back to the
			// pool without an open transaction.
			dbconnection.getConnection().rollback();
			_connectionManager.putConnection( dbconnection );
			// Nulling marks the connection as returned, so the finally block leaves it alone.
			dbconnection = null;
			return ret;
		} catch ( SQLException e ) {
			// Only SQL failures from the second attempt or from the rollback reach here; clearing
			// the flag makes the next operation reload the table list.
			_initialized = false;
			throw e;
		} finally {
			// A connection that is still held after any failure, including I/O and class errors,
			// is closed instead of pooled.
			if ( dbconnection != null ) {
				closeQuietly( dbconnection );
			}
		}
	}

	/** execute for actions that read no files */
	private <T> T executeSql( SqlAction<T> action ) throws ConnectionException, SQLException {
		// Lets callers declare only connection and SQL exceptions; an I/O or class error from the
		// action arrives as an SQLException with the original as its cause.
		try {
			return execute( action );
		} catch ( IOException | ClassNotFoundException e ) {
			throw new SQLException( e.getMessage(), e );
		}
	}

	private static void closeQuietly( RDBConnection con ) {
		// Close failures are ignored because the connection is being discarded anyway.
		try {
			con.close();
		} catch ( ConnectionException ex ) {}
	}

	private CheckPointSqlBuilder getCheckPointSqlBuilder( Connection connection ) throws SQLException {
		// Built from the first connection's metadata, so every later connection is given SQL for
		// that same kind of database.
		if ( _checkPointSqlBuilder == null ) {
			_checkPointSqlBuilder = CheckPointSqlBuilderFactory.createSqlBuilder( connection.getMetaData() );
		}
		return _checkPointSqlBuilder;
	}

	private ServerSqlBuilder getServerSqlBuilder( Connection connection ) throws SQLException {
		if ( _serverSqlBuilder == null ) {
			_serverSqlBuilder = ServerSqlBuilderFactory.createSqlBuilder( connection.getMetaData() );
		}
		return _serverSqlBuilder;
	}

	private static Timestamp toTimestamp( Date date ) {
		// A null date becomes a SQL null instead of failing.
		return date == null ? null : new Timestamp( date.getTime() );
	}

	private static String getServerId() {
		return FlowEngine.getServerId();
	}

	//=====================================================================
	// tables
	//=====================================================================

    private String getTableName( String yyyyMMdd ) {
		// The day table name is the shared prefix followed by the 8-digit flow start date, which
		// matches the names getCheckPointTableList accepts.
		return CheckPointTable.TABLE_NAME_PREFIX + yyyyMMdd;
	}

    private boolean existTable( String tableName ) {
		// Checks a snapshot copy, so the answer can be stale once another thread creates or drops
		// a table; prepareExecute repeats the check under its lock.
		return getTableList().contains( tableName.toUpperCase() );
	}

    private ArrayList<String> getTableList() {
		synchronized (_tableListLock) {
			// Returns a copy, so callers can sort or iterate it while other threads replace or
			// change the shared list.
			return new ArrayList<String>( _existTableList );
		}
	}

    /**
     * チェックポイントで扱うテーブル名のリストを返す。
     * @param reload データベースから一覧を読み直す場合はtrue
     */
    public String[] getTableNameList( boolean reload ) {
		try {
			// A reload only happens after init succeeds, and init already loads the list the first
			// time; on failure the error is logged and the cached list is returned.
			if ( init() && reload ) {
				getCheckPointTableList();
			}
		} catch ( ConnectionException | SQLException ex ) {
			log.warn( ex );
		}
		ArrayList<String> list = getTableList();
		// All names share the prefix and end in an 8-digit date, so reverse string order lists the
		// newest day first.
		Collections.sort( list, Collections.reverseOrder() );
		return list.toArray( new String[ list.size() ] );
	}

    /**
     * 新しい順に最大 maxCount 個のテーブルを、古い順に並べて返す。maxCount が 0 以下なら全テーブル。
     */
    public String[] getTableNameListOldestFirst( boolean reload, int maxCount ) {
		String[] newestFirst = getTableNameList( reload );
		// Example: five tables D5 (newest) down to D1 with maxCount 3 give n = 3 and the result
		// D3, D4, D5; a maxCount of 0 returns all five, oldest first.
		int n = ( maxCount > 0 ) ? Math.min( maxCount, newestFirst.length ) : newestFirst.length;
		String[] ret = new String[ n ];
		for ( int i = 0; i < n; i++ ) {
			ret[ i ] = newestFirst[ n - 1 - i ];
		}
		return ret;
	}

	private void prepareExecute( String tableName ) throws ConnectionException, SQLException {
		// A cheap unlocked check comes first; the second check under _createTableLock stops two
		// threads from creating the same table.
		if ( existTable( tableName ) == false ) {
			synchronized (_createTableLock) {
				if ( existTable( tableName ) == false ) {
					try {
						executeSql( connection -> {
							Statement st = connection.createStatement();
							try {
								st.executeUpdate( getCheckPointSqlBuilder( connection ).createCheckPointTable( tableName ) );
							} finally {
								st.close();
							}
							// The action commits its own change, since execute rolls back anything
							// left open.
							connection.commit();
							return null;
						} );
						synchronized (_tableListLock) {
							// Added in upper case, which is how getCheckPointTableList stores
							// names.
							_existTableList.add( tableName.toUpperCase() );
						}
						log.info( 505, tableName );
					} catch ( SQLException e ) {
						// Creation can fail because another server created the table meanwhile.
						try {
							// Reloads the list so that a table created elsewhere is seen; a reload
							// failure is ignored, and if the table is still missing the original
							// creation error is thrown.
							getCheckPointTableList();
						} catch ( Exception ex ) {}
						if ( existTable( tableName ) == false ) {
							throw e;
						}
					}
				}
			}
		}
	}

    private void getCheckPointTableList() throws SQLException, ConnectionException {
		// Scans every table the metadata reports, in any catalog and schema.
		ArrayList<String> newList = executeSql( connection -> {
			DatabaseMetaData meta = connection.getMetaData();
			ArrayList<String> list = new ArrayList<String>();
			ResultSet rs = meta.getTables( null, null, "%", new String[] { "TABLE" } );
			try {
				while ( rs.next() ) {
					String name = rs.getString( "TABLE_NAME" );
					if ( name == null ) continue;
					String upper = name.toUpperCase();
					// "abc.fs_status_x" gives "FS_STATUS_X"; the rest of the name must be the date.
					int position = upper.indexOf( CheckPointTable.TABLE_NAME_PREFIX );
					if ( position >= 0 ) {
						String tableName = upper.substring( position );
						String date = tableName.substring( CheckPointTable.TABLE_NAME_PREFIX.length() );
						// Only a suffix of exactly eight digits counts, and a name found in
						// several schemas is kept once.
						if ( date.matches( "[0-9]{8}" ) && !list.contains( tableName ) ) {
							list.add( tableName );
						}
					}
				}
			} finally {
				rs.close();
			}
			return list;
		} );
		synchronized (_tableListLock) {
			// Replaces the list in a single assignment under the lock, so readers copy either the
			// old list or the new one.
			_existTableList = newList;
		}
	}

	//=====================================================================
	// checkpoint data
	//=====================================================================

	/**
	 * チェックポイントデータを保存する。
	 * @param data チェックポイントデータ
	 * @param doWrite データファイルを書き込むか
	 * @param isNew リクエストの最初の保存（行を新規作成する）か
	 */
	public void put( CheckPointData data, boolean doWrite, boolean isNew ) throws ConnectionException, SQLException, IOException {
		// Nothing is saved while checkpointing is off or init fails.
		if ( init() == false ) {
			return;
		}
		String tableName = getTableName( data.getFlowStartYYYYMMDD() );
		// Creates the day table on first use; the day comes from the flow start, not from the time
		// of saving.
		prepareExecute( tableName );
		String serverId = getServerId();
		// The caller's data object is changed here: this server becomes the owner, and the start
		// server is set only for a new request or one without a start server, so a resumed request
		// keeps its original one.
		data.setOwnerServerId( serverId );
		if ( isNew || data.getStartServerId() == null ) {
			data.setStartServerId( serverId );
		}
		// The data files are handled before the row is saved; the returned pair gives the new
		// file, whose path goes into the row, and the file it replaces.
		CheckPointDataFiles files = data.write( _directory, doWrite );
		File newFile = files.getNewFile();
		try {
			execute( connection -> {
				CheckPointSqlBuilder builder = getCheckPointSqlBuilder( connection );
				int n = 0;
				// For an existing request an update is tried first; its last two parameters are
				// the request id and this server's id.
				if ( !isNew ) {
					PreparedStatement st = connection.prepareStatement( builder.update( tableName ) );
					try {
						int i = 1;
						st.setString( i++, REQUEST_STATUS_RUNNING );
						i = bindRequestColumns( st, i, data );
						st.setString( i++, newFile == null ? null : newFile.getAbsolutePath() );
						st.setString( i++, serverId );
						st.setInt( i++, data.getMaxRetryCount() );
						st.setInt( i++, data.getRetryInterval() );
						st.setInt( i++, data.getRetryCount() );
						st.setBoolean( i++, data.canOtherServerRetry() );
						st.setString( i++, data.getRequestId() );
						st.setString( i++, serverId );
						n = st.executeUpdate();
					} finally {
						st.close();
					}
				}
				// An insert follows when the request is new or when the update changed no row, so
				// a request whose row is missing still gets one.
				if ( n == 0 ) {
					PreparedStatement st = connection.prepareStatement( builder.insert( tableName ) );
					try {
						int i = 1;
						st.setString( i++, data.getRequestId() );
						st.setString( i++, REQUEST_STATUS_RUNNING );
						st.setString( i++, data.getRequestQueueTypeName() );
						st.setString( i++, data.getProject() );
						st.setString( i++, nvl( data.getProjectOwnerName() ) );
						st.setString( i++, nvl( data.getProjectOwnerDomain() ) );
						st.setString( i++, nvl( data.getUser() ) );
						st.setString( i++, data.getFlow() );
						st.setTimestamp( i++, toTimestamp( data.getFlowStart() ) );
						st.setTimestamp( i++, toTimestamp( data.getFlowReStart() ) );
						// The flow end column starts empty on insert.
						st.setTimestamp( i++, null );
						st.setString( i++, data.getCheckPointStatus() );
						st.setString( i++, nvl( data.getCheckPointReStartStatus() ) );
						st.setString( i++, newFile == null ? null : newFile.getAbsolutePath() );
						st.setString( i++, serverId );
						st.setString( i++, data.getStartServerId() );
						st.setInt( i++, data.getMaxRetryCount() );
						st.setInt( i++, data.getRetryInterval() );
						st.setTimestamp( i++, null );
						st.setInt( i++, data.getRetryCount() );
						st.setBoolean( i++, data.canOtherServerRetry() );
						n = st.executeUpdate();
					} finally {
						st.close();
					}
				}
				// The update or insert is committed inside the action, before execute's rollback.
				connection.commit();
				return null;
			} );
		} catch ( ClassNotFoundException e ) {
			throw new IOException( e );
		}
		log.debug( 507, data.getRequestId() );
		// 古いファイルの削除。
		File oldFile = files.getOldFile();
		// The replaced file is deleted only after the row points at the new one, and a file equal
		// to the new one is kept.
		if ( oldFile != null && oldFile.exists() && !oldFile.equals( newFile ) ) {
			deleteDataFile( oldFile );
		}
	}

	/** binds queue, project, owner name, owner domain, user, flow, start, restart, end, checkpoint statuses */
	private static int bindRequestColumns( PreparedStatement st, int i, CheckPointData data ) throws SQLException {
		// Fills the eleven request columns starting at index i and returns the next free index,
		// from which the caller goes on binding.
		st.setString( i++, data.getRequestQueueTypeName() );
		st.setString( i++, data.getProject() );
		st.setString( i++, nvl( data.getProjectOwnerName() ) );
		st.setString( i++, nvl( data.getProjectOwnerDomain() ) );
		st.setString( i++, nvl( data.getUser() ) );
		st.setString( i++, data.getFlow() );
		st.setTimestamp( i++, toTimestamp( data.getFlowStart() ) );
		st.setTimestamp( i++, toTimestamp( data.getFlowReStart() ) );
		st.setTimestamp( i++, null );
		st.setString( i++, data.getCheckPointStatus() );
		st.setString( i++, nvl( data.getCheckPointReStartStatus() ) );
		return i;
	}

	private static String nvl( String s ) {
		// Null text values are stored as empty strings.
		return s == null ? "" : s;
	}

	/** deletes a data file and the stream files stored beside it */
	private static void deleteDataFile( File dataFile ) {
		// Removes the stream file, any additional stream files and then the data file itself;
		// failed deletions are not reported.
		File stream = CheckPointData.getStreamDataFileFromDataFile( dataFile );
		if ( stream.exists() ) {
			stream.delete();
		}
		File[] more = CheckPointData.getAdditionalStreamFilesFromDataFile( dataFile );
		if ( more != null ) {
			for ( File f : more ) {
				f.delete();
			}
		}
		dataFile.delete();
	}

	/**
	 * フロー終了時のステータス更新。
	 * @param yyyyMMdd フロー開始日付
	 * @param requestId リクエストID
	 * @param requestStatus success / error / waiting
	 * @param isRetry 再実行か（再実行では開始サーバを変えない）
	 * @param retryCount リトライ回数
	 * @param nextRetryInterval 次回リトライまでの秒数（負なら次回なし）
	 * @param needNextRetryUpdate 次回リトライ日時を更新するか
	 */
	public void updateStatus( String yyyyMMdd, String requestId, String requestStatus, boolean isRetry,
			int retryCount, int nextRetryInterval, boolean needNextRetryUpdate ) throws ConnectionException, SQLException {
		if ( init() == false ) {
			return;
		}
		String tableName = getTableName( yyyyMMdd );
		if ( !existTable( tableName ) ) {
			return;
		}
		// A null status counts as success, which is the only status treated as finished.
		String statusValue = ( requestStatus == null ) ? REQUEST_STATUS_SUCCESS : requestStatus;
		boolean isFinish = statusValue.equals( REQUEST_STATUS_SUCCESS );
		String serverId = getServerId();
		File file = executeSql( connection -> {
			File f = getRequestFile( connection, tableName, requestId );
			if ( f == null ) {
				log.error( 2704, requestId );
				return null;
			}
			// Without needNextRetryUpdate, the builder gets -1 instead of the caller's interval.
			int interval = needNextRetryUpdate ? nextRetryInterval : -1;
			PreparedStatement st = connection.prepareStatement(
					getCheckPointSqlBuilder( connection ).updateStatus( tableName, isFinish, isRetry, interval ) );
			try {
				int i = 1;
				st.setString( i++, statusValue );
				// The parameter list follows the built statement. Example: a finished first run
				// binds status, empty string, path, server id, retry count, request id and server
				// id, seven values; a retry leaves out the first server id.
				if ( isFinish ) {
					st.setString( i++, "" );
				}
				st.setString( i++, f.getAbsolutePath() );
				if ( !isRetry ) {
					st.setString( i++, serverId );
				}
				st.setInt( i++, retryCount );
				st.setString( i++, requestId );
				st.setString( i++, serverId );
				// When no row changed, the case is logged and null is returned, so the data file
				// is kept.
				if ( st.executeUpdate() == 0 ) {
					log.error( 2708, requestId );
					return null;
				}
			} finally {
				st.close();
			}
			connection.commit();
			log.debug( 508, requestId );
			return f;
		} );
		// The data file is removed only after a committed success.
		if ( isFinish && file != null && file.exists() ) {
			deleteDataFile( file );
		}
	}

	/**
	 * Reads the path from the first column of the first matching row; no row, or a null column,
	 * gives null.
	 */
	private File getRequestFile( Connection connection, String tableName, String requestId ) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(
				getCheckPointSqlBuilder( connection ).getRequestRetryData( tableName ) );
		try {
			statement.setString( 1, requestId );
			ResultSet rs = statement.executeQuery();
			try {
				if ( rs.next() ) {
					String file = rs.getString( 1 );
					return file == null ? null : new File( file );
				}
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}
		return null;
	}

	/**
	 * 保存されたチェックポイントデータを読み込む。データが無い場合はnull。
	 */
	public CheckPointData get( String yyyyMMdd, String requestId ) throws ConnectionException, SQLException, ClassNotFoundException, IOException {
		if ( !init() ) {
			return null;
		}
		String tableName = getTableName( yyyyMMdd );
		if ( !existTable( tableName ) ) {
			return null;
		}
		// execute is used rather than executeSql, so I/O and class errors from reading the file
		// reach the caller unchanged.
		CheckPointData data = execute( connection -> {
			File file = getRequestFile( connection, tableName, requestId );
			if ( file == null ) {
				log.error( 2704, requestId );
				return null;
			}
			return CheckPointData.read( file );
		} );
		if ( data != null ) {
			// Tells the restored data where its files live.
			data.setCheckPointDataFileDir( _directory );
		}
		return data;
	}

	/**
	 * リクエストの行とデータファイルを削除する。
	 */
	public void delete( String yyyyMMdd, String requestId ) throws ConnectionException, SQLException {
		if ( init() == false ) {
			return;
		}
		String tableName = getTableName( yyyyMMdd );
		if ( !existTable( tableName ) ) {
			return;
		}
		File file = executeSql( connection -> {
			// The path is read first, because it can no longer be found once the row is deleted.
			File f = getRequestFile( connection, tableName, requestId );
			PreparedStatement st = connection.prepareStatement(
					"delete from " + tableName + " where " + CheckPointTable.FIELD_REQUEST_ID + " = ?" );
			try {
				st.setString( 1, requestId );
				// When no row was deleted, the path is dropped, so files are removed only together
				// with a deleted row.
				if ( st.executeUpdate() == 0 ) {
					log.error( 2707, requestId );
					return null;
				}
			} finally {
				st.close();
			}
			connection.commit();
			log.debug( 509, requestId );
			return f;
		} );
		if ( file != null && file.exists() ) {
			deleteDataFile( file );
		}
	}

	/**
	 * 実行中(running/preparing)のまま残った行をエラーに戻し、オーナーを外す。
	 */
	public void repair( String yyyyMMdd, String requestId ) throws ConnectionException, SQLException {
		if ( init() == false ) {
			return;
		}
		String tableName = getTableName( yyyyMMdd );
		if ( !existTable( tableName ) ) {
			return;
		}
		executeSql( connection -> {
			// Only rows still running or preparing change; rows in any other status, and missing
			// rows, are left as they are without any error.
			PreparedStatement st = connection.prepareStatement( "update " + tableName + " set "
					+ CheckPointTable.FIELD_REQUEST_STATUS + " = ? where "
					+ CheckPointTable.FIELD_REQUEST_ID + " = ? AND "
					+ CheckPointTable.FIELD_REQUEST_STATUS + " IN (?, ?)" );
			try {
				st.setString( 1, REQUEST_STATUS_ERROR );
				st.setString( 2, requestId );
				st.setString( 3, REQUEST_STATUS_RUNNING );
				st.setString( 4, CheckPointData.REQUEST_STATUS_RETRY_PREPARING );
				st.executeUpdate();
			} finally {
				st.close();
			}
			connection.commit();
			return null;
		} );
	}

	/**
	 * リクエストのステータス。行が無い場合はnull。
	 */
	public String getRequestStatus( String yyyyMMdd, String requestId ) throws ConnectionException, SQLException, IOException {
		// A null server id makes getOne match a row with any owner.
		CheckPointInfo info = getOne( yyyyMMdd, requestId, null );
		return info == null ? null : info.getRequestStatus();
	}

	/**
	 * 再実行できる（error / waiting の）リクエストの情報。無い場合はnull。
	 */
	public CheckPointInfo getRerunnableRequests( String yyyyMMdd, String requestId ) throws ConnectionException, SQLException {
		CheckPointInfo info = getOne( yyyyMMdd, requestId, null );
		if ( info == null ) {
			return null;
		}
		String status = info.getRequestStatus();
		if ( REQUEST_STATUS_ERROR.equals( status ) || CheckPointData.REQUEST_STATUS_RETRY_WAITING.equals( status ) ) {
			return info;
		}
		return null;
	}

	private CheckPointInfo getOne( String yyyyMMdd, String requestId, String serverId ) throws ConnectionException, SQLException {
		// Takes one row starting at row 1, in the default order.
		List<CheckPointInfo> list = getCheckPointInfo( yyyyMMdd, requestId, serverId, null, null, null, null, null, null, null, 1, 1 );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/**
	 * 自サーバがオーナーの再実行対象リクエストを準備中(preparing)にする。
	 */
	public void prepare( String yyyyMMdd, String requestId ) throws ConnectionException, SQLException {
		changeStatusToPreparing( yyyyMMdd, requestId, false );
	}

	/**
	 * 他サーバがオーナーのリクエストを自サーバのものにして準備中(preparing)にする。
	 * 他のサーバが先に取得していた場合は ConnectionException。
	 */
	public void changeOwner( String yyyyMMdd, String requestId ) throws ConnectionException, SQLException {
		changeStatusToPreparing( yyyyMMdd, requestId, true );
	}

	private void changeStatusToPreparing( String yyyyMMdd, String requestId, boolean changeOwner ) throws ConnectionException, SQLException {
		if ( !init() ) {
			return;
		}
		String tableName = getTableName( yyyyMMdd );
		// The built statement takes the new status, the request id and the two statuses a row must
		// have, error and retry-waiting, with this server's id bound first when the owner changes.
		int n = executeSql( connection -> {
			CheckPointSqlBuilder builder = getCheckPointSqlBuilder( connection );
			PreparedStatement st = connection.prepareStatement(
					changeOwner ? builder.changeOwnerAndPrepare( tableName ) : builder.prepare( tableName ) );
			try {
				int i = 1;
				if ( changeOwner ) {
					st.setString( i++, getServerId() );
				}
				st.setString( i++, CheckPointData.REQUEST_STATUS_RETRY_PREPARING );
				st.setString( i++, requestId );
				st.setString( i++, REQUEST_STATUS_ERROR );
				st.setString( i++, CheckPointData.REQUEST_STATUS_RETRY_WAITING );
				int count = st.executeUpdate();
				connection.commit();
				return count;
			} finally {
				st.close();
			}
		} );
		// A plain prepare that changes no row stays silent; for changeOwner, zero rows means
		// another server took the request first.
		if ( n == 0 && changeOwner ) {
			throw new ConnectionException( "request " + requestId + " is taken by another server" );
		}
	}

	/**
	 * 自動リトライの時刻になった、自サーバがオーナーのリクエストID（フロー開始順）。
	 */
	public List<String> getCheckPointInfoForAutoRetry( String tableName, String queueTypeName ) throws ConnectionException, SQLException {
		// A missing table yields an empty list without running any SQL.
		if ( !init() || !existTable( tableName ) ) {
			return new ArrayList<String>();
		}
		return executeSql( connection -> {
			List<String> ids = new ArrayList<String>();
			PreparedStatement st = connection.prepareStatement(
					getCheckPointSqlBuilder( connection ).getCheckPointInfoForAutoRetry( tableName ) );
			try {
				// Bound as queue type, this server's id and the retry-waiting status, in that
				// order.
				st.setString( 1, queueTypeName );
				st.setString( 2, getServerId() );
				st.setString( 3, CheckPointData.REQUEST_STATUS_RETRY_WAITING );
				ResultSet rs = st.executeQuery();
				try {
					while ( rs.next() ) {
						ids.add( rs.getString( 1 ) );
					}
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
			return ids;
		} );
	}

	private static Map<String, Object> createParamMap( String requestId, String serverId, String ownerDomain, String owner,
			String project, String flow, String checkPointStatus, String requestStatus ) {
		// Insertion order fixes the bind order: bindParams walks the values in this order, so the
		// statement built from the same map must place its placeholders the same way. Example:
		// with only project and flow given, the map has two entries, bound as parameters 1 and 2.
		Map<String, Object> paramMap = new LinkedHashMap<String, Object>();
		putIfNotEmpty( paramMap, CheckPointTable.FIELD_REQUEST_ID, requestId );
		putIfNotEmpty( paramMap, CheckPointTable.FIELD_OWNER_SERVER_ID, serverId );
		putIfNotEmpty( paramMap, CheckPointTable.FIELD_PROJECT_OWNER_NAME, owner );
		putIfNotEmpty( paramMap, CheckPointTable.FIELD_PROJECT_OWNER_DOMAIN, ownerDomain );
		putIfNotEmpty( paramMap, CheckPointTable.FIELD_PROJECT_NAME, project );
		putIfNotEmpty( paramMap, CheckPointTable.FIELD_FLOW_NAME, flow );
		putIfNotEmpty( paramMap, CheckPointTable.FIELD_CHECKPOINT_STATUS, checkPointStatus );
		putIfNotEmpty( paramMap, CheckPointTable.FIELD_REQUEST_STATUS, requestStatus );
		return paramMap;
	}

	private static void putIfNotEmpty( Map<String, Object> map, String key, String value ) {
		// Null or empty values get no entry and so add no condition.
		if ( StringUtil.isEmpty( value ) == false ) {
			map.put( key, value );
		}
	}

	private static void bindParams( PreparedStatement st, Map<String, Object> paramMap ) throws SQLException {
		int i = 1;
		for ( Object v : paramMap.values() ) {
			// The cast holds because createParamMap stores only strings.
			st.setString( i++, (String) v );
		}
	}

	/**
	 * 条件に合うチェックポイント情報を start 件目(1 起算)から size 件返す。空の条件は無視する。
	 * sortKey は列名（英数字と '_' のみ）、既定はフロー開始の降順。
	 */
	public List<CheckPointInfo> getCheckPointInfo( String yyyyMMdd, String requestId, String serverId, String ownerDomain,
			String owner, String project, String flow, String checkPointStatus, String requestStatus, String sortKey,
			int start, int size ) throws ConnectionException, SQLException {
		if ( !init() ) {
			return new ArrayList<CheckPointInfo>();
		}
		String tableName = getTableName( yyyyMMdd );
		if ( !existTable( tableName ) ) {
			return new ArrayList<CheckPointInfo>();
		}
		Map<String, Object> paramMap = createParamMap( requestId, serverId, ownerDomain, owner, project, flow, checkPointStatus, requestStatus );
		// A sort key with any character outside letters, digits and underscore becomes null before
		// it can reach the SQL text, and the default order applies.
		String key = ( sortKey != null && sortKey.matches( "[A-Za-z0-9_]+" ) ) ? sortKey : null;
		return executeSql( connection -> {
			PreparedStatement st = connection.prepareStatement(
					getCheckPointSqlBuilder( connection ).getCheckPointInfo( tableName, paramMap, key ) );
			try {
				bindParams( st, paramMap );
				ResultSet rs = st.executeQuery();
				try {
					ArrayList<CheckPointInfo> infos = new ArrayList<CheckPointInfo>();
					int rowNo = 1;
					// Example: start 3 and size 2 skip rows 1 and 2, take rows 3 and 4, then stop
					// without reading further; a start of 0 or less takes from row 1, and a size
					// of 0 or less returns nothing.
					while ( infos.size() < size && rs.next() ) {
						if ( rowNo >= start ) {
							infos.add( new CheckPointInfo(
									rs.getString( CheckPointTable.FIELD_REQUEST_STATUS ),
									rs.getString( CheckPointTable.FIELD_CHECKPOINT_STATUS ),
									rs.getString( CheckPointTable.FIELD_CHECKPOINT_RESTART_STATUS ),
									rs.getString( CheckPointTable.FIELD_REQUEST_ID ),
									rs.getString( CheckPointTable.FIELD_PROJECT_NAME ),
									rs.getString( CheckPointTable.FIELD_FLOW_NAME ),
									rs.getString( CheckPointTable.FIELD_PROJECT_OWNER_DOMAIN ),
									rs.getString( CheckPointTable.FIELD_PROJECT_OWNER_NAME ),
									rs.getString( CheckPointTable.FIELD_EXECUTE_USER ),
									rs.getTimestamp( CheckPointTable.FIELD_FLOW_CHECK_TIME ),
									rs.getTimestamp( CheckPointTable.FIELD_FLOW_START ),
									rs.getTimestamp( CheckPointTable.FIELD_FLOW_RESTART ),
									rs.getTimestamp( CheckPointTable.FIELD_FLOW_END ),
									rs.getString( CheckPointTable.FIELD_REQUEST_QUEUE_TYPE_NAME ),
									rs.getInt( CheckPointTable.FIELD_RETRY_COUNT ),
									rs.getInt( CheckPointTable.FIELD_MAX_RETRY_COUNT ),
									rs.getInt( CheckPointTable.FIELD_RETRY_INTERVAL ),
									rs.getTimestamp( CheckPointTable.FIELD_NEXT_RETRY_TIME ),
									rs.getString( CheckPointTable.FIELD_OWNER_SERVER_ID ),
									rs.getString( CheckPointTable.FIELD_START_SERVER_ID ),
									rs.getBoolean( CheckPointTable.FIELD_OTHER_SERVER_RETRY ) ) );
						}
						rowNo++;
					}
					return infos;
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		} );
	}

	/**
	 * getCheckPointInfo と同じ条件の件数。
	 */
	public int getCheckPointCount( String yyyyMMdd, String requestId, String serverId, String ownerDomain,
			String owner, String project, String flow, String checkPointStatus, String requestStatus ) throws ConnectionException, SQLException {
		if ( !init() ) {
			return 0;
		}
		String tableName = getTableName( yyyyMMdd );
		if ( !existTable( tableName ) ) {
			return 0;
		}
		Map<String, Object> paramMap = createParamMap( requestId, serverId, ownerDomain, owner, project, flow, checkPointStatus, requestStatus );
		return executeSql( connection -> {
			PreparedStatement st = connection.prepareStatement(
					getCheckPointSqlBuilder( connection ).getCheckPointCount( tableName, paramMap ) );
			try {
				bindParams( st, paramMap );
				ResultSet rs = st.executeQuery();
				try {
					// An empty result counts as 0.
					return rs.next() ? rs.getInt( 1 ) : 0;
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		} );
	}

	/**
	 * daysBefore (エポックミリ秒) の日付より前のテーブルとデータを削除する。
	 */
	public void purge( long daysBefore ) throws ConnectionException, SQLException {
		// Delegates with allDelete true, which drops old tables whatever the statuses of their
		// rows.
		purge( daysBefore, true );
	}

	/**
	 * @param allDelete false の場合、success 以外の行が残るテーブルとそのデータは残す
	 */
	public void purge( long daysBefore, boolean allDelete ) throws ConnectionException, SQLException {
		if ( init() == false ) {
			return;
		}
		log.info( 510 );
		synchronized (_purgeLock) {
			// The cutoff day from CheckPointData.formatDate is parsed as an integer and compared
			// with the 8-digit table dates; only days strictly before it are touched.
			int intDay = Integer.parseInt( CheckPointData.formatDate( new Date( daysBefore ) ) );
			ArrayList<String> keptDates = new ArrayList<String>();
			// All checks and drops run on one connection and are committed together at the end.
			executeSql( connection -> {
				CheckPointSqlBuilder builder = getCheckPointSqlBuilder( connection );
				for ( String tableName : getTableList() ) {
					String date = tableName.substring( CheckPointTable.TABLE_NAME_PREFIX.length() );
					if ( Integer.parseInt( date ) >= intDay ) {
						continue;
					}
					boolean del = true;
					PreparedStatement st = connection.prepareStatement( builder.searchDropTarget( tableName ) );
					try {
						st.setString( 1, REQUEST_STATUS_SUCCESS );
						ResultSet r = st.executeQuery();
						try {
							// A row returned by the search means the day still has rows that are
							// not success; its date is recorded, and the table is dropped only
							// when allDelete is true.
							if ( r.next() ) {
								keptDates.add( date );
								del = allDelete;
							}
						} finally {
							r.close();
						}
					} finally {
						st.close();
					}
					if ( del ) {
						Statement drop = connection.createStatement();
						try {
							drop.execute( builder.drop( tableName ) );
							log.info( 511, tableName );
						} finally {
							drop.close();
						}
						synchronized (_tableListLock) {
							// Removed under the lock so existTable stops reporting the dropped
							// table; the list already holds the name in upper case.
							_existTableList.remove( tableName );
						}
					}
				}
				connection.commit();
				return null;
			} );
			// data directories are named by flow start yyyyMMddHH
			File[] files = _directory.listFiles();
			if ( files != null ) {
				for ( File file : files ) {
					String name = file.getName();
					// A directory name of eight or more digits is judged by its first eight, so a
					// directory named with an hour follows its day; a kept day keeps its
					// directories unless allDelete is set.
					if ( file.isDirectory() && name.matches( "[0-9]{8,}" ) ) {
						String date = name.substring( 0, 8 );
						if ( Integer.parseInt( date ) < intDay && ( allDelete || !keptDates.contains( date ) ) ) {
							// A directory that cannot be fully deleted is skipped without a log
							// entry.
							if ( FileUtil.deleteRecursive( file ) ) {
								log.info( 512, name );
							}
						}
					}
				}
			}
		}
		log.info( 513 );
	}

	//=====================================================================
	// server table
	//=====================================================================

	/**
	 * 自サーバのステータス。行が無い、またはチェックポイント未使用の場合はnull。
	 */
	public String getServerStatus() throws ConnectionException, SQLException {
		// Server-table methods skip init, so they work even when the day table list could not be
		// loaded.
		if ( !useCheckPoint() || _connectionManager == null ) {
			return null;
		}
		return executeSql( connection -> {
			PreparedStatement st = connection.prepareStatement( getServerSqlBuilder( connection ).getStatus() );
			try {
				st.setString( 1, getServerId() );
				ResultSet rs = st.executeQuery();
				try {
					// When this server has no row, the result is null.
					return rs.next() ? rs.getString( 1 ) : null;
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		} );
	}

	/**
	 * サーバ表の全サーバ（名前順）。回復中サーバの名前も補う。
	 */
	public List<ServerInformation> getServerInformations() throws ConnectionException, SQLException, IOException {
		List<ServerInformation> list = new ArrayList<ServerInformation>();
		if ( !useCheckPoint() || _connectionManager == null ) {
			return list;
		}
		executeSql( connection -> {
			PreparedStatement st = connection.prepareStatement( getServerSqlBuilder( connection ).list() );
			try {
				ResultSet rs = st.executeQuery();
				try {
					while ( rs.next() ) {
						list.add( new ServerInformation(
								rs.getString( ServerTable.FIELD_SERVER_ID ),
								rs.getString( ServerTable.FIELD_SERVER_NAME ),
								rs.getString( ServerTable.FIELD_SERVER_VERSION ),
								rs.getString( ServerTable.FIELD_STATUS ),
								rs.getTimestamp( ServerTable.FIELD_RECOVERY_START ),
								rs.getTimestamp( ServerTable.FIELD_RECOVERY_FINISH ),
								rs.getString( ServerTable.FIELD_RECOVERY_SERVER_ID ) ) );
					}
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
			return null;
		} );
		// Fills in the recovering server's name by matching its id against the same list; an id
		// with no match leaves the name unset.
		for ( ServerInformation info : list ) {
			if ( info.getRecoveryServerId() != null ) {
				for ( ServerInformation other : list ) {
					if ( info.getRecoveryServerId().equals( other.getId() ) ) {
						info.setRecoveryServerName( other.getName() );
					}
				}
			}
		}
		return list;
	}

	/**
	 * 自サーバの名前をサーバ表に反映する。
	 */
	public void updateServerName( String name ) throws ConnectionException, SQLException, IOException {
		if ( !useCheckPoint() || _connectionManager == null ) {
			return;
		}
		executeSql( connection -> {
			PreparedStatement st = connection.prepareStatement( getServerSqlBuilder( connection ).updateServerName() );
			try {
				st.setString( 1, name );
				// Renames only this server's own row.
				st.setString( 2, getServerId() );
				st.executeUpdate();
			} finally {
				st.close();
			}
			connection.commit();
			return null;
		} );
	}

	/**
	 * 停止中のサーバをサーバ表から削除する。forever でなければ状態を delete にするだけ。
	 */
	public void deleteServer( String serverId, boolean forever ) throws ConnectionException, SQLException, IOException {
		if ( !useCheckPoint() || _connectionManager == null ) {
			return;
		}
		executeSql( connection -> {
			ServerSqlBuilder builder = getServerSqlBuilder( connection );
			// The forever variant binds just the server id; the soft delete binds the delete
			// status, the server id and the stop status, in that order.
			PreparedStatement st = connection.prepareStatement( forever ? builder.deleteForever() : builder.delete() );
			try {
				if ( forever ) {
					st.setString( 1, serverId );
				} else {
					st.setString( 1, ServerTable.STATUS_DELETE );
					st.setString( 2, serverId );
					st.setString( 3, ServerTable.STATUS_STOP );
				}
				st.executeUpdate();
			} finally {
				st.close();
			}
			connection.commit();
			return null;
		} );
	}
}
