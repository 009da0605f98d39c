/*
 * Writes the records of every input stream into one table through a Table helper, in a mode chosen
 * by the Mode property: insert, update, delete, insert-then-update or update-then-insert. init
 * gets the RDB connection and calls doInit, which builds the Table with key and value columns.
 * execute rebuilds the Table if the table name has changed, dispatches on mode, publishes the
 * affected-row count in UpdateCount and passes the input stream on. The component registers itself
 * as a transaction, so rollback resets that count, and MyListener echoes prepared SQL when debug
 * output is enabled.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.Table;
import com.pelvonia.asteria.util.rdb.TableSQLListener;

import java.sql.SQLException;
import java.util.List;

/**
 * RDBのテーブルに対して、データの更新を行うコンポーネントです。<br>
 * 入力が複数のストリームの場合、すべて処理対象となります。
 */
public class RDBPutComponent extends SimpleComponent implements Transaction
{
	// componentName       コンポーネント名
	public String getComponentName() {return COMPONENT_NAME;}
	
	/** 
	 * コンポーネント名
	 */
	public static final String COMPONENT_NAME = "RDB(Put)";
	
	/**
	 * Message ids, passed to getMessage for debug text and parsed to an int for onComponentError.
	 */
	private static final String KEY_FIELD_NOT_FOUND = "1";
	private static final String UPDATE_COUNT = "2";
	private static final String FIELD_NOT_FOUND = "3";
	private static final String VALUE_FIELD_NOT_FOUND  = "4";	
	private static final String CHAINED_SQLEXCEPTION   = "101";

	/**
	 * プロパティ
	 * Mode
	 * Insert / Update / Insert/Update / Update/Insert / Delete
	 */
	private ConnectionProperty _connection = new ConnectionProperty("RDBConnection", "Connection");
	/**
	 * Defaults to Insert. The five accepted values are added as enumerations in the constructor.
	 */
	private EnumProperty _mode = new EnumProperty("Mode", true, false, "Insert");
	private StringProperty _tableName = new StringProperty("TableName", true, true);
	private RDBInputProperty _fields = new RDBInputProperty("Field(Input)");
	private IntegerProperty _updateCount = new IntegerProperty("UpdateCount", false, true);
	private ExceptionProperty _connectException = new ExceptionProperty("ConnectException", STATE_CONNECT);
	/**
	 * Passed to the Table as its query timeout, with a default of 0.
	 */
	private IntegerProperty _timeout = new IntegerProperty("QueryTimeout", false, true, 0L);
	/**
	 * Applied only in Insert, Update and Delete modes. The two combined modes need each row's own
	 * result before choosing the fallback statement.
	 */
	private IntegerProperty _batchCount = new IntegerProperty("BatchCount", false, false, 1L);
	
	private static final String MODE_INSERT = "Insert";
	private static final String MODE_UPDATE = "Update";
	private static final String MODE_INSERT_UPDATE = "Insert/Update";
	private static final String MODE_UPDATE_INSERT = "Update/Insert";
	private static final String MODE_DELETE = "Delete";

	/**
	 * Stamped onto a connection failure in init and tied to the ConnectException property.
	 */
	private static final int STATE_CONNECT = 1;

	/**
	 * ＜入力ポート＞接続は１本
	 * ＜出力ポート＞受信したストリームをそのまま送信します。
	 */
	public RDBPutComponent() {
		getInputConnector().setAcceptType(16);
		// Exactly one input link is accepted. Records are still read through getStreamArray, so
		// every stream on that link is written.
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(16);

		_mode.addEnumeration(MODE_INSERT);
		_mode.addEnumeration(MODE_UPDATE);
		_mode.addEnumeration(MODE_INSERT_UPDATE);
		_mode.addEnumeration(MODE_UPDATE_INSERT);
		_mode.addEnumeration(MODE_DELETE);

		registProperty(_connectException);
		registProperty(_connection);
		registProperty(_mode);
		registProperty(_tableName);
		registProperty(_fields);
		registProperty(_updateCount);
		registProperty(_batchCount);
		registProperty(_timeout);
	}

	/**
	 * _table holds the prepared statements between executions and is released by term or by the
	 * next doInit. _execCount is the running row count of the current execute.
	 */
	private RDBConnection _rcon = null;
	private Table _table = null;
	private int _execCount = 0;
	private boolean _supportNvarchar = false;

	public void init(ExecuteContext ctx) throws FlowException {
		try {
			// A connection failure is re-thrown with the connect state set, so it can be told
			// apart from SQL errors raised later.
			_rcon = (RDBConnection)ctx.getConnection(_connection);
		} catch (FlowException ce) {
			ce.setState(STATE_CONNECT);
			throw ce;
		}
		
		_supportNvarchar = _rcon.supportNvarchar();
		
		// The connection's transaction is registered, so its commit or rollback covers the rows
		// written here.
		ctx.addTransaction(ctx.getConnectionTransaction(_connection));
		
		try {
			doInit(ctx);
		} catch (SQLException e) {
			// term closes any partly built Table and drops the connection reference before the SQL
			// error is wrapped.
			term(ctx);
			throw new FlowSQLException(e);
		}
	}

	private void doInit(ExecuteContext ctx) throws SQLException {
		// An earlier Table is closed before being replaced, since doInit also runs when the table
		// name changes between executions.
		if (_table != null) _table.close();
		
		_table = Table.getInstance(_rcon.getConnection(),
			_tableName.strValue());
		_table.setQueryTimeout(_timeout.intValue());
		try {
			String mode = _mode.strValue();
			if ((mode.equals(MODE_INSERT)) ||
				(mode.equals(MODE_UPDATE)) ||
				(mode.equals(MODE_DELETE))) {
				_table.setBatchCount(_batchCount.intValue());
			}
		} catch (PropertyException pe) {
		}
		
		// Key columns are added before value columns, with the flag set to true for keys and false
		// for values.
		List list = _fields.getKeyList();
		for (int i = 0; i < list.size(); i++) {
			String name = (String)list.get(i);
			_table.addColumnInfo(new ColumnInfo(name, true));
		}
		
		list = _fields.getValueList();
		for (int i = 0; i < list.size(); i++) {
			String name = (String)list.get(i);
			_table.addColumnInfo(new ColumnInfo(name, false));
		}		
		
		// The listener is attached only if debug output was on when this Table was built.
		if (ctx.isDebugInfoEnabled()) {
			_table.setTableSQLListener(new MyListener(ctx));
		}
	}

	public void term(ExecuteContext ctx) {
		try {			
			if (_table != null) _table.close();
		} catch (SQLException e) {
			ctx.error(e);
		}
		_rcon = null;
	}

	/**
	 * Returns true whenever a Table exists, even if its cancel call throws.
	 */
	public boolean cancel() {
		if (_table != null) {
			try {
				_table.cancel();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	public boolean execute(ExecuteContext ctx) throws FlowException {
		// The connection transaction is registered on every execution, not just in init.
		ctx.addTransaction(ctx.getConnectionTransaction(_connection));
				
		String mode = _mode.strValue();
		_execCount = 0;
		_updateCount.setValue(0L);
		try {
			// The table name property is compared on each run, so a changed name rebuilds the
			// Table and its column setup before use.
			if (!_table.getName().equals(_tableName.strValue())) doInit(ctx);
			
			// Registering this component makes commit and rollback reach it. rollback clears
			// UpdateCount, because rolled-back rows no longer count.
			ctx.addTransaction(this);
			
			if (mode.equals(MODE_INSERT)) {
				doInsert(ctx);
			} else if (mode.equals(MODE_UPDATE)) {
				doUpdate(ctx);
			} else if (mode.equals(MODE_INSERT_UPDATE)) {
				doInsertUpdate(ctx);
			} else if (mode.equals(MODE_UPDATE_INSERT)) {
				doUpdateInsert(ctx);
			} else if (mode.equals(MODE_DELETE)) {
				doDelete(ctx);
			} else {
				throw new IllegalStateException();
			}		
			_updateCount.setValue(_execCount);
			if (ctx.isDebugInfoEnabled()) {
				ctx.debugInfo(this.getMessage(
					UPDATE_COUNT, Integer.toString(_execCount)));
			}
		} catch (SQLException e) {
			if (ctx.isDebugInfoEnabled()) {
				String message = RDBUtil.getNextExceptionMessage(e);
				if (message != null) {
					ctx.debugInfo(this.getMessage(
						CHAINED_SQLEXCEPTION, message));
				}
			}
			// A failing mode skips passStream, so the stream is only forwarded after a successful
			// write.
			throw new FlowSQLException(e);
		}
		passStream();

		return true;
	}

	/**
	 * Sums per-statement counts, and any negative count makes the total -1 for the rest of the
	 * run. With a total of 5 and cnt 3 the result is 8. With cnt -2 it becomes -1, and later
	 * positive counts leave it at -1 because the first branch needs a non-negative total.
	 */
	private void updateExecCount(int cnt) {
		if ((cnt >= 0) && (_execCount >= 0)) {
			_execCount += cnt;
		} else if (cnt < 0) {
			_execCount = -1;
		}
			
	}

	private int doInsert(ExecuteContext ctx) throws SQLException, FlowException {
		StreamDataObject[] streams = getInputConnector().getStreamArray();
		for (int i = 0; i < streams.length; i++) {		
			FieldDefinition fd = streams[i].getFieldDefinition();
			Record record = streams[i].getRecord();
			int len = fd.getFieldCount();		
			while (record != null) {
				_table.beginInsert();
				// Field j of the stream is written to the column that the field property names at
				// position j, so stream fields map to columns by position, not by name.
				for (int j = 0; j < len; j++) {
					String name = fd.getField(j).getName();
					_table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
				}
				updateExecCount(_table.post());
				_updateCount.setValue(_execCount);
				record = record.nextRecord();
				ctx.notifyRunning();
			}
		}
		// Flushes statements still queued by the batch setting. Its count is merged like a per-row
		// result.
		updateExecCount(_table.executeBatch());
		return _execCount;
	}

	private int doUpdate(ExecuteContext ctx) throws SQLException, FlowException {
		StreamDataObject[] streams = getInputConnector().getStreamArray();
		for (int i = 0; i < streams.length; i++) {		
			FieldDefinition fd = streams[i].getFieldDefinition();
			Record record = streams[i].getRecord();
			int len = fd.getFieldCount();
			while (record != null) {
				_table.beginUpdate();
				for (int j = 0; j < len; j++) {
					String name = fd.getField(j).getName();
					_table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
				}
				updateExecCount(_table.post());
				_updateCount.setValue(_execCount);
				record = record.nextRecord();
				ctx.notifyRunning();
			}
		}
		updateExecCount(_table.executeBatch());
		return _execCount;
	}

	private int doDelete(ExecuteContext ctx) throws SQLException, FlowException {
		StreamDataObject[] streams = getInputConnector().getStreamArray();
		for (int i = 0; i < streams.length; i++) {		
			FieldDefinition fd = streams[i].getFieldDefinition();
			Record record = streams[i].getRecord();
			int len = fd.getFieldCount();
			while (record != null) {
				_table.beginDelete();
				for (int j = 0; j < len; j++) {
					String name = fd.getField(j).getName();
					_table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
				}
				updateExecCount(_table.post());
				_updateCount.setValue(_execCount);
				record = record.nextRecord();
				ctx.notifyRunning();
			}
		}
		updateExecCount(_table.executeBatch());
		return _execCount;
	}

	/**
	 * Tries an insert first. If the insert throws, the same values are posted as an update. When
	 * the update touches no row, the original insert exception is re-thrown. Counts are added
	 * directly, so a negative count is not turned into -1 as updateExecCount would do.
	 */
	private int doInsertUpdate(ExecuteContext ctx) throws SQLException, FlowException {
		StreamDataObject[] streams = getInputConnector().getStreamArray();
		for (int i = 0; i < streams.length; i++) {		
			FieldDefinition fd = streams[i].getFieldDefinition();
			Record record = streams[i].getRecord();
			int len = fd.getFieldCount();
			while (record != null) {
				_table.beginInsert();
				for (int j = 0; j < len; j++) {
					String name = fd.getField(j).getName();
					_table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
				}
				try {
					_execCount += _table.post();
					_updateCount.setValue(_execCount);
				} catch (SQLException se) {
					_table.beginUpdate();
					for (int j = 0; j < len; j++) {
						String name = fd.getField(j).getName();
						_table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
					}
					int cnt = _table.post();
					if (cnt == 0) {
						throw se;
					} else {
						_execCount += cnt;
						_updateCount.setValue(_execCount);
					}
				}
				record = record.nextRecord();
				ctx.notifyRunning();
			}
		}
		return _execCount;
	}

	private int doUpdateInsert(ExecuteContext ctx) throws SQLException, FlowException {
		StreamDataObject[] streams = getInputConnector().getStreamArray();
		for (int i = 0; i < streams.length; i++) {		
			FieldDefinition fd = streams[i].getFieldDefinition();
			Record record = streams[i].getRecord();
			int len = fd.getFieldCount();			
			while (record != null) {
				_table.beginUpdate();
				for (int j = 0; j < len; j++) {
					String name = fd.getField(j).getName();
					_table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
				}
				// An update that matches no row falls back to an insert of the same values.
				int n = _table.post();
				if (n == 0) {
					_table.beginInsert();
					for (int j = 0; j < len; j++) {
						String name = fd.getField(j).getName();
						_table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
					}
					n = _table.post();
				}
				_execCount += n;
				_updateCount.setValue(_execCount);
				record = record.nextRecord();
				ctx.notifyRunning();
			}
		}
		return _execCount;
	}

	protected ComponentCompiler getCompiler() {return new MyCompiler();}
	
	private class MyCompiler extends ComponentCompiler
	{
		public MyCompiler() {super(RDBPutComponent.this);}

		protected void postCompile() {
			try {
				String mode = _mode.strValue();
				if (mode != null) {
					// Every mode except Insert contains Update or equals Delete, so all modes
					// other than Insert need at least one key field to locate rows.
					if ((mode.indexOf(MODE_UPDATE) == -1) && (!mode.equals(MODE_DELETE))) 
						return;
					if (_fields.getKeyList().size() == 0) {
						onComponentError(Integer.parseInt(KEY_FIELD_NOT_FOUND));
					}
				}
			} catch (PropertyException e) {
			}
		}
	}

	public void commit(ExecuteContext ctx) {
	}

	public void rollback(ExecuteContext ctx) {
		_updateCount.setValue(0L);
	}

	private static class MyListener implements TableSQLListener {
		private ExecuteContext _context = null;
		
	    public MyListener(ExecuteContext ctx) {
	        _context = ctx;
	    }
	    /**
	     * Each SQL text the Table prepares is forwarded to the context's debug output.
	     */
	    public void sqlPrepared(String sql) {
	        _context.debugInfo(sql);
	    }
	}
}
