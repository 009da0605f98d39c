/*
 * Base for flow components that write stream records to a database table through one prepared
 * statement. init gets the connection, detects the database kind, fills missing column information
 * from table metadata, and prepares the statement from the subclass's createSQL. execute resets
 * the update count, reprepares the statement if the table name property changed, delegates to
 * doExecute, and passes the stream on. term closes the statement and drops the connection, so
 * execute depends on init having run first.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public abstract class RDBUpdateComponentBase extends SimpleComponent {
	/**
	 * キーフィールドが発見できなかった場合。
	 */
	protected static final String KEY_FIELD_NOT_FOUND = "1";
	/**
	 * 処理結果のコール
	 */
	protected static final String UPDATE_COUNT = "2";

	/**
	 * 例外を連結した場合のメッセージ。
	 */
	private static final String CHAINED_SQLEXCEPTION = "101";

	protected static enum DBType { ORACLE, SQLSERVER, MYSQL, OTHER };

	private static final int STATE_CONNECT = 1;

	//接続
	private ConnectionProperty _connection =
		new ConnectionProperty("RDBConnection", "Connection");
	//テーブル名
	private StringProperty _tableName = new StringProperty("TableName", true, true);
	//各種情報。
	private RDBInputProperty _fields = new RDBInputProperty("Field(Input)");

	protected ExceptionProperty _connectException =
		new ExceptionProperty("ConnectException", STATE_CONNECT);

	protected IntegerProperty _timeout = new IntegerProperty(
			"QueryTimeout", false, true, 0L
	);

	protected IntegerProperty _batchCount= new IntegerProperty(
			"BatchCount", false, false, 1L
	);

	//	更新成功または削除成功を処理した結果件数です。
	//	未実行、または失敗した場合は0が設定されます。
	protected IntegerProperty _updateCount = new IntegerProperty(
		"UpdateCount", false, true
	);

	/**
	 * Set in init and cleared in term, together with the table name cache and the statement.
	 */
	private RDBConnection _rcon = null;
	private String _tableNameCache = null;
	protected PreparedStatement _statement = null;
	protected DBType _dbtype = null;

	//デフォルトはfalse
	protected boolean _supportNvarchar = false;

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
	 * テーブルのフィールド情報を取得します。
	 * @return フィールド情報
	 */
	protected RDBInputProperty getFieldProperty() {
		return _fields;
	}

	/**
	 * テーブルのフィールドリストを取得します。
	 * @return フィールドリスト
	 */
	protected List<RDBInputProperty.Info> getFieldList() {
		return _fields.getInfoList();
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		try {
			_rcon = (RDBConnection) context.getConnection(_connection);
		}
		catch (FlowException e) {
			// Tags the failure with the same state that _connectException is registered with.
			e.setState(STATE_CONNECT);
			throw e;
		}
		_supportNvarchar = _rcon.supportNvarchar();
		context.addTransaction(context.getConnectionTransaction(_connection));
		_tableNameCache = _tableName.strValue();
		//テーブルのカラム情報がRDBInputProperty側にない場合は、ここで情報を取得。
		try {
			Connection con = _rcon.getConnection();
			if (com.pelvonia.asteria.util.rdb.RDBUtil.isOracle(con)) {
				_dbtype = DBType.ORACLE;
			}
			else if (com.pelvonia.asteria.util.rdb.RDBUtil.isMySQL(con)) {
				_dbtype = DBType.MYSQL;
			}
			else if (com.pelvonia.asteria.util.rdb.RDBUtil.isSQLServer(con)) {
				_dbtype = DBType.SQLSERVER;
			}
			else {
				_dbtype = DBType.OTHER;
			}

			List<RDBInputProperty.Info> list = _fields.getInfoList();
			// Only the first item is checked, so column information is taken as present for all
			// items or for none.
			if (list.size() > 0 && list.get(0).getColumnInfo() == null) {
				Table table = Table.getInstance(con, _tableNameCache);
				for (int i = 0; i < list.size(); i++) {
					RDBInputProperty.Info info = list.get(i);
					table.addColumnInfo(
						new ColumnInfo(info.getName(), info.isPrimaryKey())
					);
				}
				ColumnInfo[] columns = table.getColumnInfo();
				// columns[i] is paired with list item i by position.
				for (int i = 0; i < list.size(); i++) {
					list.get(i).setColumnInfo(columns[i]);
				}
			}

			_statement = createStatement(context, _rcon.getConnection(), _tableNameCache);
		}
		catch (SQLException e) {
			// Closes any statement and clears state before the wrapped exception propagates.
			term(context);
			throw new FlowSQLException(e);
		}
	}

	protected PreparedStatement createStatement(
			ExecuteContext context, Connection con, String tableName
	) throws SQLException {
		String sql = createSQL(context, con, tableName);
		if (context.isDebugInfoEnabled()) {
			context.debugInfo(sql);
		}
		PreparedStatement stmt = con.prepareStatement(sql);
		// QueryTimeout defaults to 0, which JDBC treats as no limit.
		stmt.setQueryTimeout(_timeout.intValue());
		return stmt;
	}

	/**
	 * ＳＱＬ文を作成します。
	 *
	 * @return ＳＱＬ文
	 */
	protected abstract String createSQL(
			ExecuteContext context, Connection con, String tableName
	) throws SQLException;

	public void term(ExecuteContext context) {
		PreparedStatement stmt = _statement;
		try {
			if (stmt != null) {
				stmt.close();
			}
			_statement = null;
		}
		catch (SQLException e) {
			// A close failure is reported to the context; the name cache and connection are
			// cleared either way.
			context.error(e);
		}
		_tableNameCache = null;
		_rcon = null;
	}

	public boolean cancel() {
		PreparedStatement stmt = _statement;
		if (stmt != null) {
			try {
				stmt.cancel();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
			// Reports true whenever a statement existed, even if cancel threw.
			return true;
		}
		return false;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// Reset first, so a run that fails before doExecute sets the count reports 0.
		_updateCount.setValue(0L);
		context.addTransaction(context.getConnectionTransaction(_connection));

		try {
			// If the property moved from "A" to "B", a statement for "B" is prepared before the
			// old one is closed, so _statement stays usable if preparing fails.
			if (!_tableNameCache.equals(_tableName.strValue())) {
				String name = _tableName.strValue();
				PreparedStatement old = _statement;
				_statement = createStatement(context, _rcon.getConnection(), name);
				_tableNameCache = name;
				if (old != null) {
					old.close();
				}
			}
			doExecute(context, _tableNameCache, _statement);

			if (context.isDebugInfoEnabled()) {
				context.debugInfo(getMessage(UPDATE_COUNT, Long.toString(_updateCount.longValue())));
			}
		}
		catch (SQLException e) {
			if (context.isDebugInfoEnabled()) {
				// Chained driver errors are logged only when debug info is on.
				String nextExceptionMessage = RDBUtil.getNextExceptionMessage(e);
				if (nextExceptionMessage != null) {
					context.debugInfo(getMessage(CHAINED_SQLEXCEPTION, nextExceptionMessage));
				}
			}
			throw new FlowSQLException(e);
		}
		// The stream is passed on only after the update succeeded.
		passStream();
		return true;
	}

	/**
	 * statementの閉じる処理を除いて。
	 */
	abstract protected void doExecute(
			ExecuteContext context, String tableName, PreparedStatement stmt
	) throws SQLException, FlowException;

}
