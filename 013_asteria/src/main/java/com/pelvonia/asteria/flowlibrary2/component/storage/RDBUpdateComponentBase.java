/*
 * Provides the shared lifecycle for table-update components that prepare one SQL statement and
 * feed every input record through it. init opens the configured RDB connection, detects the
 * database type, fills in missing column metadata and prepares the statement from the subclass's
 * createSQL. execute reuses that statement, preparing a new one only when the table name property
 * has changed, and passes it to the subclass's doExecute. term closes the statement and drops the
 * cached connection and table name, and cancel interrupts a running statement. init must run
 * before execute, which relies on the connection, statement and cached name that init sets.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.FlowSQLException;
import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCInputProperty;
import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCUtil;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.RDBUtil;
import com.pelvonia.asteria.util.rdb.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * RDBUpdateコンポーネント基底クラス.
 */
public abstract class RDBUpdateComponentBase extends SimpleComponent {

	/** Fields(Input)カラム指定エラー */
	protected static final String KEY_FIELD_NOT_FOUND = "1";

	/** 更新件数 */
	protected static final String UPDATE_COUNT = "2";

	/** チェイン例外 */
	private static final String CHAINED_SQLEXCEPTION = "101";

	/** SQLExceptionの状態 */
	// Connectポートからの接続不可
	private final static int STATE_CONNECT = 1;

	/**
	 * DBタイプ.
	 */
	protected enum DBType {
		/** ORACLE */
		ORACLE,
		/** SQLServer */
		SQLSERVER,
		/** MYSQL */
		MYSQL,
		/** その他 */
		OTHER;
	};

	/** コネクションプロパティ */
	private ConnectionProperty _connection = new ConnectionProperty("RDBConnection", "Connection");

	/** テーブル名プロパティ */
	private StringProperty _tableName = new StringProperty("TableName", true, true);

	/** フィールド(Input)プロパティ */
	private RDBInputProperty _fields = new RDBInputProperty("Field(Input)");

	/** コネクション例外プロパティ（初期化状態） */
	protected ExceptionProperty _connectException = new ExceptionProperty("ConnectException", STATE_CONNECT);

	/** タイムアウトプロパティ */
	protected IntegerProperty _timeout = new IntegerProperty("QueryTimeout", false, true, 0);

	/** バッチングカウントプロパティ */
	protected IntegerProperty _batchCount = new IntegerProperty("BatchCount", false, false, 1);

	/** 更新件数 */
	protected IntegerProperty _updateCount = new IntegerProperty("UpdateCount", false, true);

	/** RDBコネクションを使う */
	private RDBConnection _rcon = null;

	/** テーブル名を保持する */
	private String _tableNameCache = null;

	/** ステートメント */
	protected PreparedStatement _statement = null;

	/** DBタイプ */
	protected DBType _dbtype = null;

	@Override
	public String getLicenseStr() {
		return "plan-standard";
	}

	/**
	 * The input connector takes exactly one link, and the input and output connectors both accept
	 * type 16.
	 */
	public RDBUpdateComponentBase() {
		getInputConnector().setAcceptType(16);
		getInputConnector().setAcceptLinkCount(1);

		getOutputConnector().setAcceptType(16);

		registProperty(_connectException);
		registProperty(_connection);
		registProperty(_tableName);
		registProperty(_fields);
		registProperty(_timeout);
		registProperty(_batchCount);
		registProperty(_updateCount);
	}

	/**
	 * フィールド(Input)プロパティを取得する.
	 *
	 * @return フィールド(Input)プロパティ
	 */
	protected RDBInputProperty getFieldProperty() {
		return _fields;
	}

	/**
	 * フィールド(Input)情報リストを取得する.
	 *
	 * @return フィールド(Input)情報リスト
	 */
	protected List<JDBCInputProperty.Info> getFieldList() {
		return _fields.getInfoList();
	}

	/**
	 * 実体化処理（コネクションの取得）.
	 *
	 * @param context
	 *            実行コンテキスト
	 * @throws FlowException
	 */
	@Override
	public void init(ExecuteContext context) throws FlowException {
		try {
			// A connection failure is tagged with STATE_CONNECT, the same state given to the
			// ConnectException property, before it is rethrown.
			_rcon = (RDBConnection) context.getConnection(_connection);
		}
		catch(FlowException e) {
			e.setState(STATE_CONNECT);
			throw e;
		}
		// Registers the connection's transaction with the context; execute registers it again on
		// every run.
		context.addTransaction(context.getConnectionTransaction(_connection));
		// The name is cached so that execute can tell when the table name property has changed and
		// the statement must be rebuilt.
		_tableNameCache = _tableName.strValue();
		try {
			Connection con = _rcon.getConnection();
			// The type set here selects the SQL dialect in subclasses and is changed only when
			// init runs again.
			if(RDBUtil.isOracle(con)) {
				_dbtype = DBType.ORACLE;
			}
			else if(RDBUtil.isMySQL(con)) {
				_dbtype = DBType.MYSQL;
			}
			else if(RDBUtil.isSQLServer(con)) {
				_dbtype = DBType.SQLSERVER;
			}
			else {
				_dbtype = DBType.OTHER;
			}
			List<JDBCInputProperty.Info> list = _fields.getInfoList();
			// Only the first entry is checked. When it has no column info, metadata for every
			// entry is loaded from the table, and array element i is assigned to entry i. An empty
			// list skips the lookup.
			if(list.size() > 0 && list.get(0).getColumnInfo() == null) {
				Table table = Table.getInstance(con, _tableNameCache);
				for(int i = 0; i < list.size(); i++) {
					JDBCInputProperty.Info info = list.get(i);
					table.addColumnInfo(new ColumnInfo(info.getName(), info.isPrimaryKey()));
				}
				ColumnInfo[] columns = table.getColumnInfo();
				for(int i = 0; i < list.size(); i++) {
					list.get(i).setColumnInfo(columns[i]);
				}
			}
			_statement = createStatement(context, _rcon.getConnection(), _tableNameCache);
		}
		catch(SQLException e) {
			// On any SQL failure, the statement, the cached name and the connection reference are
			// released before the error is wrapped as a FlowSQLException.
			term(context);
			throw new FlowSQLException(e);
		}
	}

	/**
	 * ステートメント生成.
	 *
	 * @param context
	 *            実行コンテキスト
	 * @param con
	 *            コネクション
	 * @param tableName
	 *            テーブル名
	 * @return ステートメント
	 * @throws SQLException
	 */
	protected PreparedStatement createStatement(ExecuteContext context, Connection con, String tableName)
			throws SQLException {
		String sql = createSQL(context, con, tableName);
		if(context.isDebugInfoEnabled()) {
			context.debugInfo(sql);
		}
		PreparedStatement stmt = con.prepareStatement(sql);
		// The timeout defaults to 0, which JDBC treats as no limit.
		stmt.setQueryTimeout(_timeout.intValue());
		return stmt;
	}

	/**
	 * SQL文作成.
	 *
	 * @param context
	 *            実行コンテキスト
	 * @param con
	 *            コネクション
	 * @param tableName
	 *            テーブル名
	 * @return SQL文
	 * @throws SQLException
	 */
	protected abstract String createSQL(ExecuteContext context, Connection con, String tableName)
			throws SQLException;

	/**
	 * 終端処理. <br>
	 * ステートメントの開放を行う.
	 *
	 * @param context
	 *            実行コンテキスト
	 */
	@Override
	public void term(ExecuteContext context) {
		PreparedStatement stmt = _statement;
		try {
			if(stmt != null) {
				stmt.close();
			}
			// _statement is cleared after closing so cancel no longer reaches a closed statement;
			// a failure to close is reported to the context instead of being thrown.
			_statement = null;
		}
		catch(SQLException e) {
			context.error(e);
		}
		_tableNameCache = null;
		_rcon = null;
	}

	@Override
	public boolean cancel() {
		PreparedStatement stmt = _statement;
		if(stmt != null) {
			try {
				stmt.cancel();
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
			// Returns true whenever a statement exists, even if the cancel call itself failed;
			// false means no statement was prepared.
			return true;
		}
		return false;
	}

	/**
	 * 実行処理. <br>
	 * SQL文を実行する.
	 *
	 * @param context
	 *            実行コンテキスト
	 * @throws FlowException
	 */
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		// The count is reset first, so a failed run reports 0 unless doExecute had already updated
		// it.
		_updateCount.setValue(0);
		context.addTransaction(context.getConnectionTransaction(_connection));
		try {
			// When the table name has changed, the new statement is prepared before the old one is
			// closed, and the cache is updated only after preparation succeeds. A failure
			// therefore leaves the previous statement and name in place.
			if(!_tableNameCache.equals(_tableName.strValue())) {
				String name = _tableName.strValue();
				PreparedStatement old = _statement;
				_statement = createStatement(context, _rcon.getConnection(), name);
				_tableNameCache = name;
				if(old != null) {
					old.close();
				}
			}
			doExecute(context, _tableNameCache, _statement);
			if(context.isDebugInfoEnabled()) {
				context.debugInfo(getMessage(UPDATE_COUNT, Long.toString(_updateCount.longValue())));
			}
		}
		catch(SQLException e) {
			// With debug output on, the text that JDBCUtil.getNextExceptionMessage returns, when
			// it is not null, is logged before the failure is wrapped.
			if(context.isDebugInfoEnabled()) {
				String str = JDBCUtil.getNextExceptionMessage(e);
				if(str != null) {
					context.debugInfo(getMessage(CHAINED_SQLEXCEPTION, str));
				}
			}
			throw new FlowSQLException(e);
		}
		// Reached only after a successful run; the stream is passed on and true is returned.
		passStream();
		return true;
	}

	/**
	 * 実行処理. <br>
	 * ステートメントに入力されたストリームを与えて、更新を行う.
	 *
	 * @param context
	 *            実行コンテキスト
	 * @param tableName
	 *            テーブル名
	 * @param stmt
	 *            ステートメント
	 * @throws SQLException
	 * @throws FlowException
	 */
	protected abstract void doExecute(ExecuteContext context, String tableName, PreparedStatement stmt)
			throws SQLException, FlowException;
}
