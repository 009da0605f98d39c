package com.pelvonia.asteria.flowengine2.checkpoint;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointData;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.Xconf;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.MetaData;
import com.pelvonia.asteria.util.rdb.Table;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>CheckPointManager</code>クラスは、フローエンジン再起動時のフロー実行情報保持に関するサービスを提供する。
 */
public class CheckPointManager {
	private static Logger log = new Logger("com.pelvonia.asteria.flow.CheckPointManager",EngineInfo.getInstance());

	private static final String	CHECKPOINT_TABLE_NAME_PREFIX = "FS_STATUS_";
	private static final String	FIELD_REQUEST_ID = "REQUEST_ID";
	private static final String	FIELD_REQUEST_STATUS = "REQUEST_STATUS";
	private static final String	FIELD_REQUEST_QUEUE_TYPE_NAME = "REQUEST_QUEUE_TYPE_NAME";
	private static final String	FIELD_PROJECT_NAME = "PROJECT_NAME";
	private static final String	FIELD_PROJECT_OWNER_NAME = "PROJECT_OWNER_NAME";
	private static final String	FIELD_PROJECT_OWNER_DOMAIN = "PROJECT_OWNER_DOMAIN";
	private static final String	FIELD_EXECUTE_USER = "EXECUTE_USER";
	private static final String	FIELD_FLOW_NAME = "FLOW_NAME";
	private static final String	FIELD_FLOW_CHECK_TIME = "FLOW_CHECK_TIME";
	private static final String	FIELD_FLOW_START = "FLOW_START";
	private static final String	FIELD_FLOW_RESTART = "FLOW_RESTART";
	private static final String	FIELD_FLOW_END = "FLOW_END";
	private static final String	FIELD_CHECKPOINT_STATUS = "CHECKPOINT_STATUS";
	private static final String	FIELD_CHECKPOINT_RESTART_STATUS = "CHECKPOINT_RESTART_STATUS";
	private static final String	FIELD_DATA_PATH = "DATA_PATH";

	private static final int 	FIELD_TYPE_STRING = 1;
	private static final int 	FIELD_TYPE_DATE = 2;

	private static final int	TABLE_NAME_COLUMN_INDEX = 3;

	/**
	 * Each operation has its own lock, so for example a put and a get can reach the database at
	 * the same time. _tableListLock guards only _existTableList.
	 */
	private static final Object	_createTableLock = new Object();
	private static final Object	_purgeLock = new Object();
	private static final Object	_initLock = new Object();
	private static final Object	_tableListLock = new Object();
	private static final Object	_putLock = new Object();
	private static final Object	_getLock = new Object();
	private static final Object	_updateLock = new Object();
	private static final Object _deleteLock = new Object();
	private static final Object _getInfoLock = new Object();

	private ConnectionManager _connectionManager;
	private File _directory;
	private String _directoryPath = "checkpoint";
	private String _connectionName = null;
	/**
	 * The query timeout, in seconds, for every Table operation.
	 */
	private int _timeout = 60;
	/**
	 * Holds upper-case table names, either read from the database or added after a create.
	 */
	private ArrayList<String> _existTableList = new ArrayList<String>();
	/**
	 * Cleared by every operation on a connection or SQL failure, which forces the next call to
	 * initialise again.
	 */
	private boolean _initialized = false;
	private boolean _adjusted = false;

    /**
     * <code>FlowWorkInfo</code>にチェックポイントの情報を設定する。
     * @param info FlowWorkInfo
     * @param yyyyMMdd　フロー開始日付
     * @param requestid リクエストID
     * @throws EngineException
     * @throws ConnectionException
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws IOException
     */
    public static void setCheckPointInfoToWorkInfo(
    											FlowWorkInfo info,
    											String yyyyMMdd,
    											String requestid )
    											throws
    											EngineException,
    											ConnectionException,
    											ClassNotFoundException,
    											SQLException,
    											IOException {

    	CheckPointManager manager = FlowEngine.getCheckPointManager();
		CheckPointData data = manager.get( yyyyMMdd, requestid );
		// get also returns null when checkpointing is off, the day table is missing, or the
		// request has no row. All of these end in error 2706.
		if ( data == null ) {
			log.error( 2706, requestid );
			throw new EngineException( 2706, requestid );
		}

		ProjectId id = new ProjectId(
					data.getProjectOwner(),
					data.getProject());
		Project project = FlowEngine.getProjectManager().getProject( id );
		if ( project == null ) {
			log.error( 2127, id );
			throw new EngineException( 2127, id );
		}

		Flow flow = project.getFlow( data.getFlow() );
		if ( flow == null ) {
			String flowname = id.toString() + '.' + data.getFlow();
			log.error( 2127, flowname );
			throw new EngineException( 2127, flowname );
		}

		FlowSessionManager sm = FlowEngine.getSessionManager();
		FlowSession session = null;
		// Lookup and creation happen under the session manager's lock, so two restarts sharing a
		// session id cannot create two sessions.
		synchronized (sm) {
			session = (FlowSession) sm.getSession( data.getSessionId() );
			if ( session == null ) {
				// セッションが無くなっている場合
				if ( data.getSessionId() == null ) {
					// When no session id was stored, a new session is created with a fresh id and
					// the stored lifetime.
					session = (FlowSession) sm.createSession( data.getLifetime() );
				} else {
					session = (FlowSession) sm.createSession( data.getSessionId(), data.getLifetime() );
				}
				// The stored user name is applied only to a newly created session that has no user
				// yet. The lookup runs as the super user, and a failure becomes error 2130.
				if (( session.getUser() == null )&&
					( data.getSessionUserName() != null )) {
					try {
						session.setUser( FlowEngine.getAACClient().getUser(
								FlowEngine.getSuperUser(),
								data.getSessionUserName() ) );
					} catch (AACException e) {
						throw new EngineException(
								2130,
								data.getSessionUserName() );
					}
				}
			}
		}

		// 外部変数リストの格納。
		HashMap<String, ExternalVariables> exmap = data.getExternalVariablesMap();
		if ( exmap.size() > 0 ) {

			Iterator<String> ite = exmap.keySet().iterator();
			while ( ite.hasNext() ) {
				String key = ite.next();
				ExternalVariables ev = exmap.get( key );

				// The definition comes from the flow as it is now, while the values come from the
				// request variables stored in the checkpoint.
				ExternalVariables nowEv = flow.getExternalVariables(
									ev._getVariablesName() ) ;

				// インスタンスの作り直し。
				ExternalVariables withStoredVariablesEv = nowEv.newInstance(
										session,
										ev._getRequestVariables() );

				flow.addExternalVariables( withStoredVariablesEv );

			}
		}

		// 保存されたフロー変数の値でフローのフロー変数を更新しておく。
		if ( data.getFlowVaribales() != null ) {
			// フロー変数をexecuteへ渡す。
			info.setFlowVaribales( data.getFlowVaribales() );
			// Stored values are written into the flow's own variable list as well as handed to the
			// work info.
			VariableList vl = flow.getVariables();
			VariableList v = data.getFlowVaribales();
			for ( int i = 0 ; i < v.size() ; i++ ) {
				vl.putValue( v.getName( i ),  v.getValue( i ) );
			}
		}

		// FlowWorkInfoへセットする
		info.setFlow( flow );
		info.setMode( data.getExecuteMode() );
		info.setSession( session );
		info.setStream( data.getStream() );
		info.setParam( data.getParams() );
		info.setBreakInfoList( data.getBreakInfoList() );
		if ( data.getSystemVariables() != null ) {
			info.setSystemVariables( data.getSystemVariables() );
		}
		info.setCheckPointStatus( data.getCheckPointStatus() );
		info.setCheckPointStart( data.getFlowStart() );
		info.setIndependentMap( data.getIndependentMap() );

		// プロジェクト変数、過去セッション変数の設定
		if ( data.getProjectVariables() != null ) {
			info.setProjectVariables( data.getProjectVariables() );
		}
		if ( data.getPastSessionVariables() != null ) {
			info.setPastSessionVariables( data.getPastSessionVariables() );
		}

		if ( data.getStatusValue() != null ) {
			info.setStatusValue( data.getStatusValue() );
		}
		// This runs last, so the stream has already been passed to info by setStream.
		data.crearStreamData();
    }

    /**
     * CheckPointManagerクラスのインスタンスを構築する。
     */
    public CheckPointManager() {
		try {
			Xconf fsxconf;
			// Checkpointing is enabled only when FlowService sets CheckPointConnection and the
			// license check passes. Errors reading single keys are ignored, and any other failure
			// is only logged.
			fsxconf = new Xconf( "FlowService" );
			try {
				if ( fsxconf.get( "CheckPointConnection" ) != null ) {
					_connectionName = fsxconf.get( "CheckPointConnection" );
				}
			} catch ( Exception ex ) {}
			if ( StringUtil.isEmpty( _connectionName ) == false )
			{
				try {
					ALM.check("core-enterprise");
				} catch ( LicenseException e ) {
					// ライセンスが取得できない場合は、セットされたConnectionNameをクリアする。
					_connectionName = null;
					return;
				}
				log.info( 501, _connectionName );
				try {
					if ( fsxconf.get( "CheckPointStorePath" ) != null ) {
						_directoryPath = fsxconf.get( "CheckPointStorePath" );
					}
				} catch ( Exception ex ) {}
				log.info( 502, _directoryPath );
			}
		} catch ( Exception ex ) {
			log.warn( ex );
		}
	}

    /**
     * 初期化要の状態かを返す
     * @return 初期化要か
     */
    private boolean needInit() {
		if ((_initialized == false)&&(useCheckPoint())) {
			return true;
		}
		return false;
	}

    /**
     * チェックポイントが使用されているかを返す
     * @return チェックポイントが使用されているか
     */
    public boolean useCheckPoint() {
		return ( StringUtil.isEmpty( _connectionName ) == false );
	}

	/**
	 * コネクションマネージャをセットする。
	 * @param connectionManager コネクションマネージャ
	 */
	public void setConnectionManager( ConnectionManager connectionManager ) {
		_connectionManager = connectionManager;
	}

	/**
	 * 初期化:
	 * Coreライセンスがなければ、初期化処理は何も処理しない。
	 * @return 初期化済フラグ
	 * @throws ConnectionException コネクションエラー
	 * @throws SQLException SQLエラー
	 */
	public boolean init() throws ConnectionException, SQLException {
		if ( needInit() ) {
			// Double-checked so that only one thread runs the initialisation, while callers after
			// it skip the lock.
			synchronized ( _initLock ) {
				if ( needInit() ) {
					// The table list must be loaded first, because adjustRequestStatus updates
					// only the tables in the cached list. If either call throws, _initialized
					// stays false and the exception leaves init.
					getCheckPointTableList();
					adjustRequestStatus();
					_directory = new File( _directoryPath );
					if ( _directory.isAbsolute() == false )
					{
						// A relative store path is resolved under the system data path, so the
						// default "checkpoint" becomes the checkpoint folder inside that path.
						_directory = new File( PathManager.getSystemDataPath(), _directory.getPath() );
					}
					// The flag is set before the directory check and cleared again if mkdirs
					// fails. A directory that cannot be created therefore leaves the manager
					// uninitialised, and the next call tries again.
					_initialized = true;
					if ( _directory.exists() == false )
					{
						if ( _directory.mkdirs() ) {
							try {
								log.info( 503, _directory.getCanonicalPath() );
							} catch (IOException e) {
								// エラー発生時はDirectoryのパスを表示しないが処理を継続する。
							}
						} else {
							_initialized = false;
							try {
								log.error( 2703, _directory.getCanonicalPath() );
							} catch (IOException e) {
								// エラー発生時はDirectoryのパスを表示しないが処理を継続する。
							}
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

    /**
     * テーブル名を取得する。
     * @param yyyyMMdd フロー開始日付
     * @return テーブル名
     */
    private String getTableName( String yyyyMMdd ) {
		// The result is placed into SQL text unquoted. Callers pass the eight-digit flow start
		// date, which gives the prefix followed by those digits.
		StringBuilder sb = new StringBuilder( CHECKPOINT_TABLE_NAME_PREFIX );
		sb.append( yyyyMMdd );
		return sb.toString();
	}

    /**
     * yyyyMMddを文字型で取得する。
     * @param tableName テーブル名
     * @return yyyyMMdd
     */
    private String toyyyyMMdd( String tableName ) {
		// This reverses getTableName and assumes the name starts with the prefix. purgeSql checks
		// this before calling.
		return tableName.substring( CHECKPOINT_TABLE_NAME_PREFIX.length() );
	}

    /**
     * テーブル名を取得する。
     * @param data CheckPointData
     * @return テーブル名
     */
    private String getTableName( CheckPointData data ) {
		return getTableName( data.getFlowStartYYYYMMDD() );
	}

    /**
     * テーブルの存在がない場合、テーブルを作成する。
     * @param data CheckPointData
     * @throws ConnectionException コネクションエラー
     * @throws SQLException SQLエラー
     */
    private void prepareExecute( CheckPointData data ) throws ConnectionException, SQLException {
		prepareExecute( getTableName( data ) );
	}

    /**
     * テーブルの存在がない場合、テーブルを作成する。
     * @param tableName テーブル名
     * @throws ConnectionException コネクションエラー
     * @throws SQLException SQLエラー
     */
    private void prepareExecute( String tableName ) throws ConnectionException, SQLException {
		// Checked once without the lock for speed and again under _createTableLock, so two threads
		// never both try to create the same table.
		if ( existTable( tableName ) == false ) {
			synchronized (_createTableLock) {
				if ( existTable( tableName ) == false ) {
					try {
						createTable( tableName );
					} catch (ConnectionException e) {
						// Creation can fail because the table was created elsewhere in the
						// meantime. The list is reloaded from the database, and the error is
						// rethrown only when the table is still missing.
						try {
							getCheckPointTableList();
						} catch ( Exception ex ) {}
						if ( existTable( tableName ) == false ) {
							throw e;
						}
					} catch (SQLException e) {
						try {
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

    /**
     * テーブルの存在確認をする。
     * @param tableName テーブル名
     * @return テーブルの存在
     */
    private boolean existTable( String tableName ) {
		// Answers from the cached list only, not the database. The name built by getTableName is
		// the upper-case prefix plus the date digits, which matches the cached form.
		return (getTableList().contains( tableName ));
	}

    /**
     * Asteria FlowServiceのチェックポイントで扱うテーブル名のリストを返す。
     * @return テーブル名の配列
     */
    public String[] getTableNameList() {
    	ArrayList<String> list = getTableList();
    	return list.toArray( new String[ list.size() ] );
    }

    /**
     * チェックポイントで扱う新規テーブルを生成する。
     * @param tableName テーブル名
     * @throws ConnectionException コネクションエラー
     * @throws SQLException SQLエラー
     */
    private void createTable( String tableName ) throws ConnectionException, SQLException {
		// The fragment keeps its leading space and trailing comma because it sits between a column
		// name and the next column. For SQL Server entries, whose type starts with "MSSQL", it
		// becomes datetime.
		String timestamp = " timestamp,";
		RDBConnectionEntry entry = (RDBConnectionEntry) _connectionManager.getEntry("RDBConnection", _connectionName);
		String type = entry.getType();
		// SQL Serverの場合はdatetime型を使用する。
		if(type.startsWith("MSSQL")) timestamp=" datetime,";
		RDBConnection dbconnection = null;
		dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
		try {
			// Every database call in this class follows this pattern: if the SQL fails once, the
			// connection is treated as stale. It is closed and not returned to the pool, and the
			// same work is retried once on a fresh connection. If the retry also fails, that
			// connection is closed too and the error is rethrown. The finally block returns only a
			// connection that is still open.
			try {
				createTableSql( dbconnection, tableName, timestamp );
			} catch ( SQLException e ) {
				try {
					dbconnection.close();
				} catch (ConnectionException ex) {}
				dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
				createTableSql( dbconnection, tableName, timestamp );
			}
		} catch ( SQLException e ) {
			try {
				dbconnection.close();
			} catch (ConnectionException ex) {}
			dbconnection = null;
			throw e;
		} finally {
			if ( dbconnection != null )
				_connectionManager.putConnection( dbconnection );
		}
	}
    /**
     * Asteria FlowServiceのチェックポイントで扱うテーブル作成sqlを実行。
     * @param dbconnection RDBConnection
     * @param tableName テーブル名
     * @param timestamp タイムスタンプ
     * @throws SQLException SQLエラー
     */
    private void createTableSql( RDBConnection dbconnection,
    							 String tableName, String timestamp ) throws SQLException {
		Connection connection = dbconnection.getConnection();
		StringBuilder sb = new StringBuilder();
		sb.append( "create table " );
		sb.append( tableName );
		sb.append( "(" );
		// REQUEST_ID is the primary key, so each day table holds at most one row per request.
		sb.append( FIELD_REQUEST_ID ).append( " varchar(64) not null primary key," );
		sb.append( FIELD_REQUEST_STATUS ).append( " varchar(64)," );
		sb.append( FIELD_REQUEST_QUEUE_TYPE_NAME ).append( " varchar(64)," );
		sb.append( FIELD_PROJECT_NAME ).append( " varchar(256)," );
		sb.append( FIELD_PROJECT_OWNER_NAME ).append( " varchar(256)," );
		sb.append( FIELD_PROJECT_OWNER_DOMAIN ).append( " varchar(256)," );
		sb.append( FIELD_EXECUTE_USER ).append( " varchar(512)," );
		sb.append( FIELD_FLOW_NAME ).append( " varchar(256)," );
		sb.append( FIELD_FLOW_CHECK_TIME ).append( timestamp );
		sb.append( FIELD_FLOW_START ).append( timestamp );
		sb.append( FIELD_FLOW_RESTART ).append( timestamp );
		sb.append( FIELD_FLOW_END ).append( timestamp );
		sb.append( FIELD_CHECKPOINT_STATUS ).append( " varchar(256)," );
		sb.append( FIELD_CHECKPOINT_RESTART_STATUS ).append( " varchar(256)," );
		// The last column has no trailing comma.
		sb.append( FIELD_DATA_PATH ).append( " varchar(512)" );
		sb.append( ")" );
		Statement st = connection.createStatement();
		try {
			st.executeUpdate( sb.toString() );
		} finally {
			st.close();
		}
		// The table is committed before it is added to the cache, so other threads never see a
		// table that has not been committed.
		connection.commit();
		synchronized (_tableListLock) {
			log.info( 505, tableName );
			// Names are cached upper-case to match the form read back from the metadata, since
			// existTable compares strings exactly.
			_existTableList.add( tableName.toUpperCase() );
		}
	}

    /**
     * テーブルリストを返す
     * @return ArrayList テーブルリスト
     */
    private ArrayList<String> getTableList() {
		ArrayList<String> list;
		synchronized (_tableListLock) {
			// Callers get a snapshot copy, so they can iterate without holding _tableListLock
			// while the list is replaced or added to.
			list = (ArrayList<String>) _existTableList.clone();
		}
		return list;
	}

    /**
     * Asteria FlowServiceのチェックポイントで扱うテーブル名のリストを取得する。
     * @throws SQLException SQLエラー
     * @throws ConnectionException コネクションエラー
     */
    private void getCheckPointTableList() throws SQLException, ConnectionException {
		RDBConnection dbconnection = null;
		dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
		try {
			try {
				getCheckPointTableListSql( dbconnection );
			} catch ( SQLException e ) {
				try {
					dbconnection.close();
				} catch (ConnectionException ex) {}
				dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
				getCheckPointTableListSql( dbconnection );
			}
		} catch ( SQLException e ) {
			try {
				dbconnection.close();
			} catch (ConnectionException ex) {}
			dbconnection = null;
			throw e;
		} finally {
			if ( dbconnection != null )
				_connectionManager.putConnection( dbconnection );
		}
	}
	/**
	 * Asteria FlowServiceのチェックポイントで扱うテーブル名のリストを取得するSQLを実行。
	 * @param dbconnection RDBConnection
	 * @throws SQLException SQLエラー
	 */
	private void getCheckPointTableListSql( RDBConnection dbconnection ) throws SQLException {
		Connection connection = dbconnection.getConnection();
		MetaData metadata = new MetaData( connection );
		String schema = null;
		// The schema comes from the entry's "useSchemata" value, falling back to the connection's
		// user name. It stays null when the database has no schemas.
		if ( metadata.isSchemaSupported() ) {
			// スキーマが利用可能な場合、Entryのパラメータからスキーマ情報を取得する。
			schema = ((RDBConnectionEntry) dbconnection.getEntry()).getValue( "useSchemata" );
			if ( schema == null ) {
				// 管理者スキーマ指定がない場合、接続ユーザから管理者スキーマを取得する。
				schema = ((RDBConnectionEntry) dbconnection.getEntry()).getUserName();
			}
		}
		String[] tableNames = metadata.getTables(schema);
		// A null result leaves the cached list as it was. Otherwise the whole list is replaced, so
		// tables created by others appear only after a refresh.
		if ( tableNames != null ) {
			ArrayList<String> newList = new ArrayList<String>();
			for ( String name : tableNames ) {
				// The prefix may appear after a qualifier. The name is upper-cased and cut at the
				// prefix, so "abc.fs_status_x" becomes "FS_STATUS_X". Names without the prefix are
				// ignored.
				int position = name.toUpperCase().indexOf(CHECKPOINT_TABLE_NAME_PREFIX);
				if(position >= 0) {
					String tableName = name.toUpperCase();
					newList.add( tableName.substring( position ) );
				}
			}
			synchronized (_tableListLock) {
				_existTableList = newList;
			}
		}
	}

    /**
     * テーブルの全リクエストのステータスを「実行中(running)」から「エラー(error)」に修正する。
     * @throws SQLException SQLエラー
     * @throws ConnectionException コネクションエラー
     */
    private void adjustRequestStatus() throws SQLException, ConnectionException {
		// Runs at most once per instance. Rows still marked "running" are set to "error" in every
		// known table under a single commit. Only tables where rows actually changed are logged.
		if ( _adjusted == false ) {
			RDBConnection dbconnection = null;
			dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
			try {
				// 全テーブルのリクエストステータスをエラーに修正
				Connection connection = dbconnection.getConnection();
				HashMap<String, Integer> adjustedTableData = new HashMap<String, Integer>(); 
				ArrayList<String> list = getTableList();
				for ( int i = 0 ; i < list.size() ; i++ ) {
					String tableName = list.get( i );
					PreparedStatement statement = connection.prepareStatement( 
							new StringBuilder()
							.append( "update " )
							.append( tableName )
							.append( " set " )
							.append( FIELD_REQUEST_STATUS )
							.append( " = ? where " )
							.append( FIELD_REQUEST_STATUS )
							.append( " = ?" ).toString() );
					try {
						statement.setString( 1, "error" );
						statement.setString( 2, "running" );
						int rowCount = statement.executeUpdate();
						adjustedTableData.put( tableName, Integer.valueOf( rowCount ) );
					} finally {
						statement.close();
					}
				}
				// コミット処理
				connection.commit();
				// 修正されたカウントがある場合、ログへ出力する。
				if ( adjustedTableData.size() > 0 ) {
					Iterator<String> ite = adjustedTableData.keySet().iterator();
					while ( ite.hasNext() ) {
						String tableName = ite.next();
						if ( adjustedTableData.get( tableName ).intValue() != 0 ) {
							log.info( 514, tableName, adjustedTableData.get( tableName ) );
						}
					}
				}
			} finally {
				_connectionManager.putConnection( dbconnection );
			}
			_adjusted = true;
		}
	}

	/**
	 * A datetime Value with no date set, used for timestamp columns that have nothing to hold yet.
	 */
	private Value getTimeZoneNullDate() {
		return new Value(Value.TYPE_DATETIME);
	}

	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイントデータ蓄積処理
	 * 内容:メモリ上のデータをストレージに蓄積する。
	 * @param data チェックポイントデータ
	 * @param doWrite flow文単位で書き込むかの判定
	 * @throws IOException
	 * @throws SQLException
	 * @throws ConnectionException
	 */
	public void put( CheckPointData data, boolean doWrite ) throws ConnectionException, SQLException, IOException {
		// 初期化をする。
		if ( init() == false ) {
			return;
		}
		try {
			prepareExecute( data );
			Map<String, File> files = data.store( _directory, doWrite );
			synchronized (_putLock) {
				RDBConnection dbconnection = null;
				dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
				try {
					try {
						putSql( dbconnection, data, files );
					} catch ( SQLException e ) {
						try {
							dbconnection.close();
						} catch (ConnectionException ex) {}
						dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
						putSql( dbconnection, data, files );
					}
				} catch ( SQLException e ) {
					try {
						dbconnection.close();
					} catch (ConnectionException ex) {}
					dbconnection = null;
					throw e;
				} finally {
					if ( dbconnection != null )
						_connectionManager.putConnection( dbconnection );
				}
			}
			// 未処理の古いファイルの削除。
			File oldFile = files.get( "old" );
			if ((oldFile != null)&&
				( oldFile.exists() )&&
				(!oldFile.equals( files.get( "new" ) ) )) {
                oldFile.delete();
			}

		} catch ( ConnectionException ex ) {
			// Any connection or SQL failure clears _initialized, so the next call runs init again
			// and reloads the table list from the database. adjustRequestStatus does not run
			// again, because _adjusted stays true.
			_initialized = false;
			throw ex;
		} catch ( SQLException ex ) {
			_initialized = false;
			throw ex;
		}
	}
	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイントデータ蓄積処理
	 * 内容:メモリ上のデータをストレージに蓄積するSQLを実行する。
	 * @param dbconnection RDBConnection
	 * @param data チェックポイントデータ
	 * @param files 新旧のファイル情報
	 * @throws SQLException
	 */
	private void putSql( RDBConnection dbconnection, CheckPointData data, Map<String, File> files ) throws SQLException {
		Connection connection = dbconnection.getConnection();
		Table table = Table.getInstance( connection, getTableName( data ) );
		table.setQueryTimeout( _timeout );
		table.addColumnInfo( new ColumnInfo( FIELD_REQUEST_ID, true ) );
		table.addColumnInfo( new ColumnInfo( FIELD_REQUEST_STATUS ) );
		table.addColumnInfo( new ColumnInfo( FIELD_REQUEST_QUEUE_TYPE_NAME ) );
		table.addColumnInfo( new ColumnInfo( FIELD_PROJECT_NAME ) );
		table.addColumnInfo( new ColumnInfo( FIELD_PROJECT_OWNER_NAME ) );
		table.addColumnInfo( new ColumnInfo( FIELD_PROJECT_OWNER_DOMAIN ) );
		table.addColumnInfo( new ColumnInfo( FIELD_EXECUTE_USER ) );
		table.addColumnInfo( new ColumnInfo( FIELD_FLOW_NAME ) );
		table.addColumnInfo( new ColumnInfo( FIELD_FLOW_CHECK_TIME ) );
		table.addColumnInfo( new ColumnInfo( FIELD_FLOW_START ) );
		table.addColumnInfo( new ColumnInfo( FIELD_FLOW_RESTART ) );
		table.addColumnInfo( new ColumnInfo( FIELD_FLOW_END ) );
		table.addColumnInfo( new ColumnInfo( FIELD_CHECKPOINT_STATUS ) );
		table.addColumnInfo( new ColumnInfo( FIELD_CHECKPOINT_RESTART_STATUS ) );
		table.addColumnInfo( new ColumnInfo( FIELD_DATA_PATH ) );
		table.beginUpdate();
		table.setValue( FIELD_REQUEST_ID, Value.create( data.getRequestId() ) );
		table.setValue( FIELD_REQUEST_STATUS, Value.create( data.getRequestStatus() ) );
		table.setValue( FIELD_REQUEST_QUEUE_TYPE_NAME, Value.create( data.getRequestQueueTypeName() ) );
		table.setValue( FIELD_PROJECT_NAME, Value.create( data.getProject() ) );
		table.setValue( FIELD_PROJECT_OWNER_NAME, Value.create( (data.getProjectOwnerName() == null ? "" : data.getProjectOwnerName() ) ) );
		table.setValue( FIELD_PROJECT_OWNER_DOMAIN, Value.create( (data.getProjectOwnerDomain() == null ? "" : data.getProjectOwnerDomain() ) ) );
		table.setValue( FIELD_EXECUTE_USER, Value.create( (data.getUser() == null ? "" : data.getUser() ) ) );
		table.setValue( FIELD_FLOW_NAME, Value.create( data.getFlow() ) );
		// The check time is always the moment of this write. FLOW_END is cleared on every put
		// because the request is still in progress. Null owner, domain and user are stored as
		// empty strings.
		table.setValue( FIELD_FLOW_CHECK_TIME, Value.create( new Date() ) );
		table.setValue( FIELD_FLOW_START, Value.create( data.getFlowStart() ) );
		table.setValue( FIELD_FLOW_RESTART, ( data.getFlowReStart() == null ? getTimeZoneNullDate() : Value.create( data.getFlowReStart() ) ) );
		table.setValue( FIELD_FLOW_END, getTimeZoneNullDate() );
		table.setValue( FIELD_CHECKPOINT_STATUS, Value.create( data.getCheckPointStatus() ) );
		table.setValue( FIELD_CHECKPOINT_RESTART_STATUS, Value.create( (data.getCheckPointReStartStatus() == null ? "" : data.getCheckPointReStartStatus() ) ) );
		table.setValue( FIELD_DATA_PATH, Value.create( files.get( "new" ).getAbsolutePath() ) );
		// This is an upsert keyed on REQUEST_ID. The update runs first, and if it touched no row,
		// the same values are inserted. The two value blocks must stay identical.
		int n = table.post();
		if ( n == 0 ) {
			table.beginInsert();
			table.setValue( FIELD_REQUEST_ID, Value.create( data.getRequestId() ) );
			table.setValue( FIELD_REQUEST_STATUS, Value.create( data.getRequestStatus() ) );
			table.setValue( FIELD_REQUEST_QUEUE_TYPE_NAME, Value.create( data.getRequestQueueTypeName() ) );
			table.setValue( FIELD_PROJECT_NAME, Value.create( data.getProject() ) );
			table.setValue( FIELD_PROJECT_OWNER_NAME, Value.create( (data.getProjectOwnerName() == null ? "" : data.getProjectOwnerName() ) ) );
			table.setValue( FIELD_PROJECT_OWNER_DOMAIN, Value.create( (data.getProjectOwnerDomain() == null ? "" : data.getProjectOwnerDomain() ) ) );
			table.setValue( FIELD_EXECUTE_USER, Value.create( (data.getUser() == null ? "" : data.getUser() ) ) );
			table.setValue( FIELD_FLOW_NAME, Value.create( data.getFlow() ) );
			table.setValue( FIELD_FLOW_CHECK_TIME, Value.create( new Date() ) );
			table.setValue( FIELD_FLOW_START, Value.create( data.getFlowStart() ) );
			table.setValue( FIELD_FLOW_RESTART, ( data.getFlowReStart() == null ? getTimeZoneNullDate() : Value.create( data.getFlowReStart() ) ) );
			table.setValue( FIELD_FLOW_END, getTimeZoneNullDate() );
			table.setValue( FIELD_CHECKPOINT_STATUS, Value.create( data.getCheckPointStatus() ) );
			table.setValue( FIELD_CHECKPOINT_RESTART_STATUS, Value.create( (data.getCheckPointReStartStatus() == null ? "" : data.getCheckPointReStartStatus() ) ) );
			table.setValue( FIELD_DATA_PATH, Value.create( files.get( "new" ).getAbsolutePath() ) );
			table.post();
		}
		connection.commit();
		log.debug( 507, data.getRequestId() );
	}

	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:ステータス更新処理
	 * 内容:エンジンが担当するリクエストIDに対して、ステータス更新処理を行う。
	 * 備考:指定のリクエストIDのデータが見つからない場合、エラーログを出力し、ファイルは削除しない。
	 * @param yyyyMMdd フロー開始日付
	 * @param requestId リクエストID
	 * @param requestStatus リクエストステータス
	 * @throws SQLException
	 * @throws ConnectionException
	 */
	public void updateStatus( String yyyyMMdd, String requestId, String requestStatus ) throws ConnectionException, SQLException {
		// 初期化をする。
		if ( init() == false ) {
			return;
		}
		try {
			String tableName = getTableName( yyyyMMdd );
			if ( existTable( tableName ) ) {
				synchronized (_updateLock) {
					RDBConnection dbconnection = null;
					dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
					try {
						try {
							updateStatusSql( dbconnection, tableName, requestId, requestStatus );
						} catch ( SQLException e ) {
							try {
								dbconnection.close();
							} catch (ConnectionException ex) {}
							dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
							updateStatusSql( dbconnection, tableName, requestId, requestStatus );
						}
					} catch ( SQLException e ) {
						try {
							dbconnection.close();
						} catch (ConnectionException ex) {}
						dbconnection = null;
						throw e;
					} finally {
						if ( dbconnection != null )
							_connectionManager.putConnection( dbconnection );
					}
				}
			}
		} catch ( ConnectionException ex ) {
			_initialized = false;
			throw ex;
		} catch ( SQLException ex ) {
			_initialized = false;
			throw ex;
		}
	}

	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:ステータス更新処理
	 * 内容:エンジンが担当するリクエストIDに対して、ステータス更新処理するSQLを実行する。
	 * 備考:指定のリクエストIDのデータが見つからない場合、エラーログを出力し、ファイルは削除しない。
	 * @param dbconnection RDBConnection
	 * @param tableName テーブル名
	 * @param requestId リクエストID
	 * @param requestStatus リクエストステータス
	 * @throws SQLException
	 */
	private void updateStatusSql( RDBConnection dbconnection,
			String tableName, String requestId, String requestStatus ) throws SQLException {
		Connection connection = dbconnection.getConnection();
		// When the request has no row, only error 2704 is logged: nothing is updated and no file
		// is touched. When the update itself matches no row, 2708 is logged and nothing is
		// committed.
		File file = getRequestFile( connection, tableName, requestId );
		if ( file == null ) {
			log.error( 2704, requestId );
		} else {
			// A null status counts as "success". Only "success" clears CHECKPOINT_STATUS and,
			// after the commit, deletes the data file. Any other status keeps the file so the
			// request can be read back for a restart.
			String statusValue = ((requestStatus == null)? "success" : requestStatus );
			boolean isFinish = statusValue.equals( "success" );

			Table table = Table.getInstance( connection, tableName );
			table.setQueryTimeout( _timeout );
			table.addColumnInfo( new ColumnInfo( FIELD_REQUEST_ID, true) );
			table.addColumnInfo( new ColumnInfo( FIELD_REQUEST_STATUS) );
			table.addColumnInfo( new ColumnInfo( FIELD_DATA_PATH) );
			table.addColumnInfo( new ColumnInfo( FIELD_FLOW_END) );
			if (isFinish) {
				table.addColumnInfo( new ColumnInfo( FIELD_CHECKPOINT_STATUS) );
			}
			table.beginUpdate();
			table.setValue( FIELD_REQUEST_ID, Value.create( requestId ) );
			table.setValue( FIELD_REQUEST_STATUS, Value.create( statusValue  ) );
			table.setValue( FIELD_DATA_PATH, Value.create( file.getAbsolutePath() ) );
			if (isFinish) {
				table.setValue( FIELD_CHECKPOINT_STATUS, Value.create( "" ) );
			}
			table.setValue( FIELD_FLOW_END, Value.create( new Date() ) );

			int n = table.post();

			if ( n == 0 ) {
				log.error( 2708, requestId );
			} else {
				connection.commit();
				log.debug( 508, requestId );
				if (isFinish) {
					file.delete();
				}
			}
		}
	}

	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:DataPath取得
	 * 内容:エンジンが担当するリクエストIDに対して、DataPathを取得する。
	 * 備考:取得できなかった場合、nullを返す。
	 * @param connection Connection
	 * @param tableName テーブル名
	 * @param requestId リクエストID
	 * @return Data Path
	 * @throws SQLException
	 */
	private File getRequestFile( Connection connection, String tableName, String requestId ) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(
				new StringBuilder().append( "select " ).append( FIELD_DATA_PATH ).append( " from " ).append( tableName ).append( " where " ).append( FIELD_REQUEST_ID ).append( " = ?" ).toString() );
		try {
			statement.setString( 1, requestId );
			ResultSet rs = statement.executeQuery();
			try {
				// REQUEST_ID is the primary key, so at most one row can match. Null means the
				// request has no row.
				if ( rs.next() ) {
					String file = rs.getString( 1 );
					return new File( file );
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
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイントデータ取得処理
	 * 内容:ストレージに蓄積されたデータをメモリに読み込み、CheckPointDataで返す。
	 * @param yyyyMMdd フロー開始日付
	 * @param requestId リクエストID
	 * @return CheckPointData 該当のチェックポイントデータ
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws ConnectionException
	 */
	public CheckPointData get( String yyyyMMdd, String requestId ) throws ConnectionException, SQLException, ClassNotFoundException, IOException {
		CheckPointData data = null;
		// 初期化をする。
		if ( init() ) {
			try {
				String tableName = getTableName( yyyyMMdd );
				if ( existTable( tableName ) ) {
					synchronized (_getLock) {
						RDBConnection dbconnection = null;
						dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
						try {
							try {
								data = getSql( dbconnection, tableName, requestId );
							} catch ( SQLException e ) {
								try {
									dbconnection.close();
								} catch (ConnectionException ex) {}
								dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
								data = getSql( dbconnection, tableName, requestId );
							}
						} catch ( SQLException e ) {
							try {
								dbconnection.close();
							} catch (ConnectionException ex) {}
							dbconnection = null;
							throw e;
						} finally {
							if ( dbconnection != null )
								_connectionManager.putConnection( dbconnection );
						}
					}
				}
			} catch ( ConnectionException ex ) {
				_initialized = false;
				throw ex;
			} catch ( SQLException ex ) {
				_initialized = false;
				throw ex;
			}
		}

		return data;
	}
	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイントデータ取得処理
	 * 内容:ストレージに蓄積されたデータをメモリに読み込むSQLを実行し、CheckPointDataで返す。
	 * @param dbconnection RDBConnection
	 * @param tableName テーブル名
	 * @param requestId リクエストID
	 * @return CheckPointData 該当のチェックポイントデータ
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	private CheckPointData getSql( RDBConnection dbconnection, String tableName,
			String requestId ) throws SQLException, ClassNotFoundException, IOException {
		CheckPointData data = null;
		Connection connection = dbconnection.getConnection();
		File file = getRequestFile( connection, tableName, requestId );
		// A missing row is logged as 2704 and gives null rather than an exception.
		if ( file == null ) {
			log.error( 2704, requestId );
		} else {
			data = CheckPointData.read( file );
		}
		return data;
	}

	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイントデータ破棄処理
	 * 内容:リクエストIDのデータを削除する。
	 * @param yyyyMMdd フロー開始日付
	 * @param requestId リクエストID
	 * @throws SQLException
	 * @throws ConnectionException
	 */
	public void delete( String yyyyMMdd, String requestId ) throws ConnectionException, SQLException {
		// 初期化をする。
		if ( init() == false ) {
			return;
		}
		try {
			String tableName = getTableName( yyyyMMdd );
			if ( existTable( tableName ) ) {
				synchronized (_deleteLock) {
					RDBConnection dbconnection = null;
					dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
					try {
						try {
							deleteSql( dbconnection, tableName, requestId );
						} catch ( SQLException e ) {
							try {
								dbconnection.close();
							} catch (ConnectionException ex) {}
							dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
							deleteSql( dbconnection, tableName, requestId );
						}
					} catch ( SQLException e ) {
						try {
							dbconnection.close();
						} catch (ConnectionException ex) {}
						dbconnection = null;
						throw e;
					} finally {
						if ( dbconnection != null )
							_connectionManager.putConnection( dbconnection );
					}
				}
			}
		} catch ( ConnectionException ex ) {
			_initialized = false;
			throw ex;
		} catch ( SQLException ex ) {
			_initialized = false;
			throw ex;
		}

	}
	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイントデータ破棄処理
	 * 内容:リクエストIDのデータを削除するSQLを実行する。
	 * @param dbconnection RDBConnection
	 * @param tableName テーブル名
	 * @param requestId リクエストID
	 * @throws SQLException
	 */
	private void deleteSql( RDBConnection dbconnection, String tableName, String requestId ) throws SQLException {
		Connection connection = dbconnection.getConnection();
		// The data path is read before the row is deleted, because the row is the only place it is
		// recorded. The file is removed only after the delete has been committed.
		File file = getRequestFile( connection, tableName, requestId );
		Table table = Table.getInstance( connection, tableName );
		table.setQueryTimeout( _timeout );
		table.addColumnInfo( new ColumnInfo( FIELD_REQUEST_ID, true ) );
		table.beginDelete();
		table.setValue( FIELD_REQUEST_ID, Value.create( requestId ) );
		int n = table.post();

		// When no row was deleted, 2707 is logged, nothing is committed and the file is left
		// alone.
		if ( n == 0 ) {
			log.error( 2707, requestId );
		} else {
			connection.commit();
			log.debug( 509, requestId );
			if ( (file != null) && (file.exists())) {
				file.delete();
			}
		}
	}

	/**
	 * チェックポイント検索時に使用するWhere文のSqlを生成を行う。
	 * @param data 検索文字列
	 * @return 検索条件の連結文字列
	 */
	private String createWhereString( HashMap<String, Object> data ) {
		boolean needAnd = false;
		StringBuilder sb = new StringBuilder();
		// createWhereString and setStatement walk the same map's keySet in the same order, so the
		// n-th "?" receives the n-th value. The map must not change between the two calls.
		Iterator<String> ite = data.keySet().iterator();
		while( ite.hasNext() ) {
			String key = ite.next();
			if ( StringUtil.isEmpty(key) == false ) {
				if ( needAnd ) {
					sb.append( " AND " );
				}
				sb.append( key );
				sb.append( " = ?" );
				needAnd = true;
			}
		}
		// An empty map gives an empty string, and the caller adds " WHERE " only when the map is
		// non-empty.
		return sb.toString();
	}

	/**
	 * OrderByソートキーに対して、入力された場合は、「 OrderBy キー desc 」で返す。
	 * 「空文字(含むnull)」または列名として不正な値の場合、「OrderBy FLOW_START desc」で返す。
	 * @param sortKey ソートキー
	 * @return String OrderByのSQL文
	 */
	private String createOrderBy(String sortKey) {
		// With no usable key, the result is " ORDER BY FLOW_START DESC ", so the newest flows come
		// first.
		StringBuilder sb = new StringBuilder( " ORDER BY " );
		// SQLへ直接埋め込むため、英数字とアンダースコアのみの値を受け付ける。
		if (!StringUtil.isEmpty( sortKey ) && sortKey.matches( "[A-Za-z0-9_]+" )) {
			sb.append( sortKey );
		} else {
			sb.append( FIELD_FLOW_START );
		}
		sb.append( " DESC " );
		return sb.toString();
	}

	/**
	 *  指定したカラムの型を返す。
	 * @param fieldName カラム名
	 * @return 型
	 */
	private int getType( String fieldName ) {
		// The four timestamp columns are bound as dates and need a Long of epoch milliseconds in
		// the map. Every other column is bound as a String.
		if ((!FIELD_FLOW_CHECK_TIME.equals(fieldName)) &&
				(!FIELD_FLOW_START.equals(fieldName)) &&
				(!FIELD_FLOW_RESTART.equals(fieldName)) &&
				(!FIELD_FLOW_END.equals(fieldName))) {
			return FIELD_TYPE_STRING;
		}
		return FIELD_TYPE_DATE;
	}

	/**
	 * 該当カラムの型、Keyを保持しているHashMapを元にSQLバインド変数に対して、値をセットする。
	 * @param statement PreparedStatement
	 * @param data カラム名Key、検索文言Value
	 * @throws SQLException SQLエラー
	 */
	private void setStatement( PreparedStatement statement, HashMap<String, Object> data ) throws SQLException {
		int count = 1;
		Iterator<String> ite = data.keySet().iterator();
		while( ite.hasNext() ) {
			String key = ite.next();
			if ( StringUtil.isEmpty(key)  == false ) {
				switch (getType(key)) {
				case FIELD_TYPE_STRING: {
					statement.setString( count++, (String)data.get( key )  );
					break;
				}
				case FIELD_TYPE_DATE: {
					statement.setDate( count++, new java.sql.Date(((Long)data.get( key )).longValue()) );
					break;
				}
				}
			}
		}
	}

	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイント情報取得処理
	 * 内容:指定のリクエストIDのチェックポイントデータ(参考)を取得する。
	 * 備考:入力した条件で全てAnd検索を行う。
	 * @param yyyyMMdd フロー開始日付
	 * @param requestId リクエストID
	 * @param ownerDomain 所有者Domain
	 * @param owner 所有者
	 * @param project プロジェクト名
	 * @param flow フロー名
	 * @param checkPointStatus チェックポイントステータス
	 * @param requestStatus リクエストステータス
	 * @param sortKey ソートキー
	 * @param start 開始データ番目
	 * @param size 取得データ件数
	 * @return CheckPointInfoのリスト
	 * @throws ConnectionException
	 * @throws SQLException
	 */
	public ArrayList<CheckPointInfo> getCheckPointInfo(
			String yyyyMMdd,
			String requestId,
			String ownerDomain,
			String owner,
			String project,
			String flow,
			String checkPointStatus,
			String requestStatus,
			String sortKey,
			int start,
			int size ) throws ConnectionException, SQLException {
		try {
			if ( init() ) {
				String tableName = getTableName( yyyyMMdd );
				if ( existTable( tableName ) ) {
					synchronized(_getInfoLock) {
						RDBConnection dbconnection = null;
						dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
						try {
							try {
								return getCheckPointInfoSql( dbconnection, tableName, requestId, ownerDomain, owner, project, flow, checkPointStatus, requestStatus, sortKey, start, size );
							} catch ( SQLException e ) {
								try {
									dbconnection.close();
								} catch (ConnectionException ex) {}
								dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
								return getCheckPointInfoSql( dbconnection, tableName, requestId, ownerDomain, owner, project, flow, checkPointStatus, requestStatus, sortKey, start, size );
							}
						} catch ( SQLException e ) {
							try {
								dbconnection.close();
							} catch (ConnectionException ex) {}
							dbconnection = null;
							throw e;
						} finally {
							if ( dbconnection != null )
								_connectionManager.putConnection( dbconnection );
						}
					}
				}
			}
		} catch ( ConnectionException ex ) {
			_initialized = false;
			throw ex;
		} catch ( SQLException ex ) {
			_initialized = false;
			throw ex;
		}
		// An empty list is returned when checkpointing is off, init fails, or there is no table
		// for that date.
		return new ArrayList<CheckPointInfo>();
	}
	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイント情報取得処理SQL
	 * 内容:指定のリクエストIDのチェックポイントデータ(参考)を取得するSQLを実行する。
	 * 備考:入力した条件で全てAnd検索を行う。
	 * @param dbconnection RDBConnection
	 * @param tableName テーブル名
	 * @param requestId リクエストID
	 * @param ownerDomain 所有者Domain
	 * @param owner 所有者
	 * @param project プロジェクト名
	 * @param flow フロー名
	 * @param checkPointStatus チェックポイントステータス
	 * @param requestStatus リクエストステータス
	 * @param sortKey ソートキー
	 * @param start 開始データ番目
	 * @param size 取得データ件数
	 * @return CheckPointInfoのリスト
	 * @throws SQLException
	 */
	private ArrayList<CheckPointInfo> getCheckPointInfoSql( RDBConnection dbconnection,
			String tableName, String requestId, String ownerDomain, String owner, String project,
			String flow,String checkPointStatus, String requestStatus, String sortKey, int start, int size )
			throws SQLException {
		Connection connection = dbconnection.getConnection();
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		if ( StringUtil.isEmpty( requestId )  == false ) {
			paramMap.put( FIELD_REQUEST_ID, requestId );
		}
		if ( StringUtil.isEmpty( owner )  == false ) {
			paramMap.put( FIELD_PROJECT_OWNER_NAME, owner );
		}
		if ( StringUtil.isEmpty( ownerDomain )  == false ) {
			paramMap.put( FIELD_PROJECT_OWNER_DOMAIN, ownerDomain );
		}
		if ( StringUtil.isEmpty( project )  == false ) {
			paramMap.put( FIELD_PROJECT_NAME, project );
		}
		if ( StringUtil.isEmpty( flow )  == false ) {
			paramMap.put( FIELD_FLOW_NAME, flow );
		}
		if ( StringUtil.isEmpty( checkPointStatus )  == false ) {
			paramMap.put( FIELD_CHECKPOINT_STATUS, checkPointStatus );
		}
		if ( StringUtil.isEmpty( requestStatus )  == false ) {
			paramMap.put( FIELD_REQUEST_STATUS, requestStatus );
		}
		PreparedStatement statement = connection.prepareStatement(
				new StringBuilder()
				.append( "SELECT " )
				.append( FIELD_REQUEST_ID ).append( ", " )
				.append( FIELD_REQUEST_STATUS ).append( ", " )
				.append( FIELD_PROJECT_NAME ).append( ", " )
				.append( FIELD_PROJECT_OWNER_DOMAIN ).append( ", " )
				.append( FIELD_PROJECT_OWNER_NAME ).append( ", " )
				.append( FIELD_EXECUTE_USER ).append( ", " )
				.append( FIELD_FLOW_NAME ).append( ", " )
				.append( FIELD_FLOW_CHECK_TIME ).append( ", " )
				.append( FIELD_FLOW_START ).append( ", " )
				.append( FIELD_FLOW_RESTART ).append( ", " )
				.append( FIELD_FLOW_END ).append( ", " )
				.append( FIELD_CHECKPOINT_STATUS ).append( ", " )
				.append( FIELD_CHECKPOINT_RESTART_STATUS ).append( ", " )
				.append( FIELD_REQUEST_QUEUE_TYPE_NAME ).append( ", " )
				.append( FIELD_DATA_PATH ).append( " " )
				.append( "FROM " ).append( tableName )
				.append( paramMap.size() > 0 ? " WHERE " : "" )
				.append(createWhereString( paramMap ))
				.append(createOrderBy(sortKey)).toString());
		try {
			setStatement( statement, paramMap );
			ResultSet rs = statement.executeQuery();
			int rowNo = 1;
			int resultCount = 0;
			try {
				ArrayList<CheckPointInfo> infos = new ArrayList<CheckPointInfo>();
				// 開始データ番目から取得データ件数分だけを読み込む。
				while ( rs.next() && resultCount < size ) {
					if ( rowNo >= start ) {
						CheckPointInfo data = new CheckPointInfo(
								rs.getString(FIELD_REQUEST_STATUS),
								rs.getString(FIELD_CHECKPOINT_STATUS),
								rs.getString(FIELD_CHECKPOINT_RESTART_STATUS),
								rs.getString(FIELD_REQUEST_ID),
								rs.getString(FIELD_PROJECT_NAME),
								rs.getString(FIELD_FLOW_NAME),
								rs.getString(FIELD_PROJECT_OWNER_DOMAIN),
								rs.getString(FIELD_PROJECT_OWNER_NAME),
								rs.getString(FIELD_EXECUTE_USER),
								rs.getTimestamp(FIELD_FLOW_CHECK_TIME),
								rs.getTimestamp(FIELD_FLOW_START),
								rs.getTimestamp(FIELD_FLOW_RESTART),
								rs.getTimestamp(FIELD_FLOW_END),
								rs.getString( FIELD_REQUEST_QUEUE_TYPE_NAME ) );
						infos.add( data );
						resultCount ++;
					}
					rowNo ++;
				}
				return infos;
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}
	}
	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイント情報取得処理
	 * 内容:指定のリクエストIDのチェックポイントデータが再実行可能かの確認を行う。
	 * 備考:データがない場合、結果はnullとなる。
	 * @param yyyyMMdd フロー開始日付
	 * @param requestId リクエストID
	 * @return CheckPointInfo 参照情報
	 * @throws ConnectionException
	 * @throws SQLException
	 */
	public CheckPointInfo existRequestForReRun( String yyyyMMdd, String requestId ) throws ConnectionException, SQLException {
		try {
			// Only a row whose REQUEST_STATUS is "error" qualifies for a rerun. Start 1 and size 1
			// fetch at most that one row, and anything other than exactly one result gives null.
			ArrayList<CheckPointInfo> list = getCheckPointInfo(yyyyMMdd, requestId, null, null, null, null, null, "error", null, 1, 1 );
			if ( list.size() != 1 ) {
				return null;
			}
			return list.get( 0 );
		} catch ( ConnectionException ex ) {
			_initialized = false;
			throw ex;
		} catch ( SQLException ex ) {
			_initialized = false;
			throw ex;
		}
	}
	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイントデータパージ処理
	 * 内容:指定した日付より前のデータをパージする。
	 * @param daysBefore 日付
	 * @throws SQLException SQLエラー
	 * @throws ConnectionException コネクションエラー
	 */
	public void purge(long daysBefore) throws ConnectionException, SQLException {
		purge(daysBefore,true);
	}
	
	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイントデータパージ処理
	 * 内容:指定した日付より前のデータをパージする。
	 * 備考:allDeleteがfalseの場合、エラーの件数が残存しているデータはERRORとして判断し、それが含まれているテーブル、データファイルを保持する。
	 * @param daysBefore 日付
	 * @param allDelete エラーテーブルも削除するかのフラグ（true:削除する）
	 * @throws SQLException SQLエラー
	 * @throws ConnectionException コネクションエラー
	 */
	public void purge(long daysBefore, boolean allDelete) throws ConnectionException, SQLException {
		if ( init() == false ) {
			return;
		}
		log.info( 510 );
		// パージ処理は同時に一つしか実行しない。
		synchronized (_purgeLock) {
			try {
				// daysBefore is used as an epoch-millisecond instant. Tables are compared on its
				// yyyyMMdd form as an integer, and data directories on its formatDateTime form.
				Date day = new Date( daysBefore );
				String strDay = CheckPointData.formatDate( day );
				int intDay = Integer.parseInt( strDay );
				ArrayList<String> errorExistTableDate = new ArrayList<String>();
				RDBConnection dbconnection = null;
				dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
				try {
					try {
						purgeSql( dbconnection, intDay, allDelete, errorExistTableDate );
					} catch ( SQLException e ) {
						try {
							dbconnection.close();
						} catch (ConnectionException ex) {}
						dbconnection = (RDBConnection) _connectionManager.getConnection( "RDBConnection", _connectionName );
						purgeSql( dbconnection, intDay, allDelete, errorExistTableDate );
					}
				} catch ( SQLException e ) {
					try {
						dbconnection.close();
					}  catch (ConnectionException ex) {}
					dbconnection = null;
					throw e;
				} finally {
					if ( dbconnection != null )
						_connectionManager.putConnection( dbconnection );
				}

				// ファイルのパージ処理
				strDay = CheckPointData.formatDateTime( day );
				intDay = Integer.parseInt( strDay );
				File[] files = _directory.listFiles();
				for ( File file : files ) {
					// Only directories with all-digit names are compared. Any other name raises
					// NumberFormatException and is skipped.
					if ( file.isDirectory() ) {
						// allDeleteがfalseの場合、成功していないテーブルに関するファイルの削除は行わない。
						try {
							// With allDelete false, a directory whose name is among the dates
							// recorded by purgeSql is kept.
							if (allDelete || (errorExistTableDate.contains( file.getName() ) == false )) {
								int no = Integer.parseInt( file.getName() );
								if ( no < intDay ) {
									if (FileUtil.deleteRecursive( file )) {
										log.info( 512, file.getName() );
									}
								}
							}
						} catch ( NumberFormatException e ) {
							continue;
						}
					}
				}
			} catch ( ConnectionException ex ) {
				_initialized = false;
				throw ex;
			} catch ( SQLException ex ) {
				_initialized = false;
				throw ex;
			}
		}
		log.info( 513 );
	}
	/**
	 * 項目:Asteria.FlowEngine:CheckPoint
	 * 名称:チェックポイントデータパージ処理
	 * 内容:指定した日付より前のテーブルを削除するSQLを実行する。
	 * 備考:allDeleteがfalseの場合、エラーの件数が残存しているデータはERRORとして判断し、それが含まれているテーブルを保持する。
	 * @param dbconnection RDBConnection
	 * @param intDay 日付
	 * @param allDelete エラーテーブルも削除するかのフラグ
	 * @param errorExistTableDate ERRORデータが残存しているテーブルの日付
	 * @throws SQLException SQLエラー
	 */
	private void purgeSql( RDBConnection dbconnection, int intDay, boolean allDelete, ArrayList<String> errorExistTableDate ) throws SQLException {
		Connection connection = dbconnection.getConnection();
		ArrayList<String> list = getTableList();
		for ( int i = 0 ; i < list.size() ; i++ ) {
			String tableName = list.get( i );
			if ( tableName.startsWith( CHECKPOINT_TABLE_NAME_PREFIX ) ) {
				int no = Integer.parseInt( toyyyyMMdd( tableName ) );
				if ( no < intDay ) {
					boolean del = true;
					PreparedStatement statement = connection.prepareStatement(
							new StringBuilder().append( "select * from " ).append( tableName ).append( " where " ).append( FIELD_REQUEST_STATUS ).append( " != ?" ).toString() );
					try {
						statement.setString( 1, "success" );
						ResultSet r = statement.executeQuery();
						try {
							// A single row whose status is not "success" is enough to record the
							// table's date. The table is then kept unless allDelete is true.
							if ( r.next() ) {
								// ERRORデータが存在している。
								errorExistTableDate.add( toyyyyMMdd( tableName ) );
								// allDeleteフラグがtrueの場合、ERRORテーブルも削除対象。
								if (allDelete == false) {
									del = false;
								}
							}
						} finally {
							r.close();
						}
					} finally {
						statement.close();
					}
					// All drops and the final commit use one connection. A table is dropped only
					// when its date suffix is before the cut-off date.
					if ( del ) {
						PreparedStatement statementDrop = connection.prepareStatement( "drop table " + tableName );
						try {
							statementDrop.execute();
							log.info( 511, tableName );
						} finally {
							statementDrop.close();
						}
					}
				}
			}
		}
		connection.commit();
	}
}
