/*
 * Runs an SQL query over the records on a component's input streams by loading each stream into a
 * temporary HSQLDB table, on either an in-process HSQLDB connection or a configured HSQLDB
 * connection. init opens the connection and creates the SQLBuilder. execute reads the inputs,
 * calls the subclass's checkProperty and then getSQL, and parses the result so in[n] and field[n]
 * placeholders become real table and column names. It then creates and fills the tables and runs
 * the query. The result is either read in full into a list stream or, with LoopProcess on, handed
 * out one row per executeLoop call. The tables are dropped once reading ends or fails, and endFlow
 * and term release the statement, result set and in-memory connection.
 */
package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.RecordSQLStreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.RecordSQLStreamDataResultSetForLoop;
import com.pelvonia.asteria.flowlibrary2.stream.StreamConverter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.Table;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply the SQL text, the property checks and the index keys. This base class owns the
 * connection, the lifecycle of the temporary tables and the output stream.
 */
public abstract class RecordSqlComponentBase extends SimpleComponent {
	
	@Override
	public String getLicenseStr() {
		return "plan-coreplus";	
	}
	
	/**
	 * １件もレコードが無い場合に追加するステータスの番号
	 */
	public static final int STATE_RECORD_NOT_FOUND = 1;
	
	/**
	 * HSQLDB以外のRDBコネクションが定義された場合
	 */
	public static final String ERROR_NOT_SUPPORT_RDB = "1";
	
	/**
	 * 1件もレコードが無い場合
	 */
	public static final String ERROR_RECORD_NOT_FOUND = "2";
	
	/**
	 * コネクションが１つも定義されていない場合
	 */
	public static final String ERROR_CONNECTION_NOT_FOUND = "3";
	
	/** 1件もレコードが無い場合の例外出力を行うかどうかのプロパティ */
	protected static final String PROP_RECORD_NOTFOUND_EXCEPTION= "RecordNotFoundException";
	
	/** 処理モード */
	protected static final String PROP_MODE = "Mode";
	
	/** コネクション */
	protected static final String PROP_CONNECTION = "Connection";
	
	/** ループ処理 */
	protected static final String PROP_LOOP_PROCESS = "LoopProcess";
	
	/** 読込みレコード数 */
	protected static final String PROP_RECORD_COUNT = "RecordCount";
	
	/** 少数点数のデフォルト桁数(トータルの桁数) */
	protected static final String PROP_DECIMAL_PRECISION = "Precision";
	
	/** 少数点数のデフォルト桁数(小数点以降の桁数) */
	protected static final String PROP_DECIMAL_SCALE = "Scale";

	/** トレイリングゼロ自動削除 */
	protected static final String PROP_DECIMAL_STRIP_TRAILING_ZEROS = "StripTrailingZeros";
	
	/** インデックス作成 */
	protected static final String PROP_CREATE_INDEX = "CreateIndex";	
	
	/** １件もレコードが無い場合の例外出力を行うかどうかのプロパティ */
	protected ExceptionProperty _propRecordNotFoundException = new ExceptionProperty(PROP_RECORD_NOTFOUND_EXCEPTION, STATE_RECORD_NOT_FOUND);
	
	/** モード */
	protected ModeProperty _propMode =  new ModeProperty(PROP_MODE, true, false, "OnMemory");
	
	/** コネクション */
	protected ConnectionProperty _propConnection = new ConnectionProperty("RDBConnection", PROP_CONNECTION,false);
	
	/** ループ処理 */
	protected BooleanProperty _propLoopProcess = new BooleanProperty(PROP_LOOP_PROCESS, false, false,false);
	
	/** 読込みレコード数 */
	protected IntegerProperty _propRecordCount = new IntegerProperty(PROP_RECORD_COUNT, false, true);

	/** 少数点数のデフォルト桁数(トータルの桁数) */
	protected IntegerProperty _propDecimalPrecision = new IntegerProperty(PROP_DECIMAL_PRECISION, true, false, 30L);
	
	/** 少数点数のデフォルト桁数(小数点以降の桁数) */
	protected IntegerProperty _propDecimalScale = new IntegerProperty(PROP_DECIMAL_SCALE, true, false, 5L);	
	
	/** トレイリングゼロの自動削除 */
	protected BooleanProperty _propDecimalStripTrailingZeros = new BooleanProperty(PROP_DECIMAL_STRIP_TRAILING_ZEROS, false, false, true);	

	/** インデックス作成 */
	protected BooleanProperty _propCreateIndex = new BooleanProperty(PROP_CREATE_INDEX, false, false, false);
	
	/** JDBC Connection */
	protected Connection _con = null;
	
	/** インプットレコード */
	protected Record[] _inputRecords = null;
	
	/** インプットフィールド定義 */
	protected FieldDefinition[] _inputFds = null;
	
	/** ステートメント */
	protected Statement _statement = null;
	
	/** ループ用リザルトセット */
	protected ResultSet _loopResultSet = null;
	
	/** ループ用 RDB ストリーム  */
	protected StreamDataResultSetForLoop _loopStream = null;
	
	/** SQL ビルダー */
	protected SQLBuilder _builder = null;
	
	/** ストリーム生成ファクトリー */
	protected StreamFactory _factory = null;
	
	/**
	 * Created anew in each execute from _factory, so convertStream can be used only after execute
	 * has set it.
	 */
	protected StreamConverter _converter = null;
	
	/**
	 * インスタンスを生成します。<br>
	 */
	public RecordSqlComponentBase() {

		// Hands the connection property to the mode property. The Mode default is "OnMemory", and
		// init reads _propConnection only when isOnMemory is false.
		_propMode.setConnectionProperty(_propConnection);		
		registerProperty(_propRecordNotFoundException);
		registerProperty(_propMode);
		registerProperty(_propConnection);
		registerProperty(_propLoopProcess);
		registerProperty(_propRecordCount);
		registerProperty(_propDecimalPrecision);
		registerProperty(_propDecimalScale);
		registerProperty(_propDecimalStripTrailingZeros);
		registerProperty(_propCreateIndex);
	}


	/**
	 * コンポーネント名を表す文字列を返します。 <br>
	 * 
	 * @return コンポーネント名を表す文字列 
	 */
	public abstract String getComponentName();
	
	@Override
	public boolean loopPossibility() {
		// execute returns the negation of this same flag, and when the flag is true it keeps the
		// result set open for executeLoop.
		return _propLoopProcess.booleanValue();
	}

	
	/**
	 * The on-memory mode loads the HSQLDB driver class and opens an in-process connection.
	 * Otherwise the Connection property must be set, or ERROR_CONNECTION_NOT_FOUND is thrown.
	 */
	public void init(ExecuteContext context) throws FlowException {
		try {
			if(_propMode.isOnMemory()) {
				Class.forName("org.hsqldb.jdbcDriver");
				_con = DriverManager.getConnection("jdbc:hsqldb:.", "sa", "");
			} else {
				if(_propConnection.isNull()) {
					throw new ComponentExceptionByMessageCode(this, ERROR_CONNECTION_NOT_FOUND);
				}
				RDBConnection rdbcon = (RDBConnection)context.getConnection(_propConnection);
				RDBConnectionEntry entry = (RDBConnectionEntry)rdbcon.getEntry();
				// Only drivers whose class name contains ".hsqldb." pass, for example
				// org.hsqldb.jdbcDriver. Any other driver gives ERROR_NOT_SUPPORT_RDB.
				if(entry.getDriver().indexOf(".hsqldb.") == -1) {
					throw new ComponentExceptionByMessageCode(this, ERROR_NOT_SUPPORT_RDB);
				}
				_con = rdbcon.getConnection();
			}
			
			// Each builder carries its own generated suffix for table and index names, so a new
			// builder per init gives new names.
			_builder = new SQLBuilder();
			// If this is null, execute falls back to a factory built from the input stream.
			_factory = getOutputConnector().getStreamFactory();
		} catch (ComponentException ce) {
			throw ce;
		} catch (Exception e) {
			// ComponentException is rethrown unchanged. Any other failure, such as a missing
			// driver class or an SQLException, is wrapped.
			ComponentException ex = new ComponentException(e);
			throw ex;
		}
	}
	
	/**
	 * Releases per-run resources through endFlow first. It then commits and closes the connection
	 * in on-memory mode only, so a configured connection taken from the context stays open. Last,
	 * it releases each input record's resources.
	 */
	public void term(ExecuteContext context) {
		endFlow(context);
		
		try {
			if(_propMode.isOnMemory()) {
				try {
					if(_con != null) {
						try {
							// A failed commit is ignored so that the close below still runs.
							_con.commit();
						} catch (SQLException e) {
							// 何もしない
						}
						
						_con.close();
					}
				} catch (Exception e) {
					context.error(e);
				}
			}			
		} catch (PropertyException e) {
			context.error(e);
		}
				
		if(_inputRecords != null) {
			for(int i=0 ; i<_inputRecords.length ; i++) {
				if(_inputRecords[i] != null) {
					_inputRecords[i].closeResources();
				}
			}
		}
		
		// Cleared last because endFlow above still needs the builder to find and drop the tables.
		_builder = null;
	}
	
	/**
	 * Closes the loop result set and the statement, reporting failures to the context without
	 * rethrowing them, and clears the loop stream. It then drops the tables and ignores any error
	 * from the drop.
	 */
	public void endFlow(ExecuteContext context) {
		try {
			if(_loopResultSet != null) {
				_loopResultSet.close();
			}
		} catch(Exception e) {
			context.error(e);
		}
		_loopResultSet = null;
		
		try {
			if(_statement != null) {
				_statement.close();
			}
		} catch(Exception e) {
			context.error(e);
		}
		_statement = null;
		_loopStream = null;
		
		// テーブル破棄時の例外は吐かない
		try {
			dropTables(_builder);	
		} catch(Exception e) {
			// 何もしない
		}
	}
	
	public boolean execute(ExecuteContext context) throws FlowException {
		// Reset first, so a failed run reports 0. Only the non-loop path sets a real count.
		_propRecordCount.setValue(0L);
		try {
			StreamDataObject[] sdo = getInputConnector().getStreamArray();
			// Parallel arrays indexed by stream number minus one. Each record is the first record
			// of a chain that createTables walks through nextRecord.
			_inputFds = new FieldDefinition[sdo.length];
			_inputRecords = new Record[sdo.length];
			
			int n = _inputRecords.length;
			for(int i=0 ; i<n ; i++) {
				_inputFds[i] = sdo[i].getFieldDefinition();
				_inputRecords[i] = sdo[i].getRecord();
			}
			
			if ( _factory == null) {
				_factory = StreamFactory.getInstance(getInputConnector().getStream());
			}
			_converter = new StreamConverter(_factory);
			
			// The subclass's property check runs before getSQL, so getSQL can rely on properties
			// that were already checked.
			checkProperty();
			String sql = getSQL();
			
			if(context.isDebugInfoEnabled()) {
				context.debugInfo(sql);
			}
			
			// Splits the SQL into text and placeholders. build() then renders in[1] as ASMS1_ plus
			// the generated suffix in upper case, and field[2] as f2.
			_builder.parse(sql);
			
			// MUTEX is static, so table creation and filling are serialised across every instance.
			synchronized(MUTEX) {
				//①テーブル作成
				createTables(_builder);
			}
			
			// Kept in a field so endFlow can close it once loop processing ends.
			_statement = _con.createStatement();
			
			if(context.isDebugInfoEnabled()) {
				context.debugInfo(_builder.build());
			}
			
			//②SQL実行
			_loopResultSet = _statement.executeQuery(_builder.build());
			
			//③存在チェック
			if(!_loopResultSet.next()) {
				// Reached when the first next() finds no row: the tables are dropped and the error
				// carries status STATE_RECORD_NOT_FOUND. When rows exist, the cursor is on the
				// first row when the output below is built.
				dropTables(_builder);
				throw new ComponentExceptionByMessageCode(this, ERROR_RECORD_NOT_FOUND, STATE_RECORD_NOT_FOUND);
			}

			//④Output
			StreamDataObject streamObj = null;			
			// In loop mode the current row is wrapped and the result set stays open. Otherwise
			// every row is read into a list, RecordCount gets their number, and the tables are
			// dropped at once because nothing more reads them.
			if(_propLoopProcess.booleanValue()) {
				_loopStream = new RecordSQLStreamDataResultSetForLoop(_loopResultSet, _factory.getFieldDefinition(),
						_propDecimalStripTrailingZeros.booleanValue());
				streamObj = convertStream(_loopStream);
			} else {
				streamObj = RecordSQLStreamDataRecordByList.readResultSet(_loopResultSet, _factory.getFieldDefinition(),
						_propDecimalStripTrailingZeros.booleanValue(), _factory);
				_propRecordCount.setValue(streamObj.getRecordCount());

				// 読み込みが完了したので破棄
				dropTables(_builder);					
			}
			
			_factory.setProperties(streamObj);
			getOutputConnector().setStream(streamObj);
		} catch (FlowException fe) {
			// On a flow or SQL failure the tables are dropped and any drop error is swallowed, so
			// the original error reaches the caller. An SQLException is wrapped in
			// ComponentException.
			try {
				dropTables(_builder);	
			} catch(Exception e) {
				//何もしない
			}
			throw fe;
		} catch (SQLException sqlex) {
			try {
				dropTables(_builder);	
			} catch (Exception e) {
				// 何もしない
			}
			ComponentException ex = new ComponentException(sqlex);
			throw ex;
		}
		
		// true when the whole result was delivered in this call, false in loop mode.
		return !_propLoopProcess.booleanValue();
	}
	
	/**
	 * Uses _loopResultSet and _loopStream exactly as execute left them in loop mode. It moves one
	 * row forward. At the end it drops the tables and returns 2; otherwise it re-initialises the
	 * stream on the new row, publishes it and returns 1.
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {
		try {
			if(!_loopResultSet.next()) {
				dropTables(_builder);	
				return 2;
			} else {
				_loopStream.init();
				getOutputConnector().setStream(convertStream(_loopStream));				
				return 1;
			}
		} catch (FlowException fe) {
			try {
				dropTables(_builder);	
			} catch(Exception e) {
				//何もしない
			}
		
			throw fe;
		} catch (SQLException sqlex) {
			try {
				dropTables(_builder);	
			} catch(Exception e) {
				//何もしない
			}
			throw new ComponentException(sqlex);
		}
	}
	
	/**
	 * Takes a StreamDataRecord, so in the non-conversion branch the record stream itself is the
	 * output.
	 */
	private StreamDataObject convertStream(StreamDataRecord stream) throws StreamException {
		// ファクトリーの型が 16 以外の場合のみ変換する
		if(_factory.getType() != 16) {
			return _converter.convert(stream);
		} else {
			return stream;
		}
	}
	
	/* ************ 以下 継承インスタンスで実装 ************ */
	
	/**
	 * 実行SQLを生成して返します。 <br>
	 * 例外時はComponentExceptionをスローすること。
	 * 
	 * @return 実行SQL
	 * @throws ComponentException コンポーネントエラー時
	 */
	protected abstract String getSQL() throws ComponentException;

	/**
	 * プロパティのチェックを行います。<br>
	 * <br>
	 * 例外時はComponentExceptionをスローすること。
	 * 
	 * @throws ComponentException プロパティチェックでエラーが発生した場合 
	 */
	protected abstract void checkProperty() throws ComponentException;
	
	/**
	 * 継承クラスでキーリストを実装します。<br>
	 * DB上にIndexを作成するのに必要な情報です。<br>
	 * <br>
	 * 例外時はComponentExceptionをスローすること。
	 * 
	 * @return キーフィールドリスト
	 * @throws ComponentException コンポーネントエラー時
	 */
	protected abstract List<KeyField> getKeyList() throws ComponentException;
	
	/* ************ ここまで 継承インスタンスで実装 ************ */

	/* ************ 以下 テーブル操作メソッド ************ */
	
	/**
	 * テーブルの作成を行います。 <br>
	 * 
	 * @param builder SQLビルダー
	 * @throws ComponentException コンポーネントエラー
	 */
	void createTables(SQLBuilder builder) throws ComponentException {
		// Tables left by an earlier run of this builder are emptied first. A failure there is only
		// printed, and creation goes on.
		try {
			truncateTables(builder);
			_con.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		Statement st = null;
		try {
			int n = _inputRecords.length;
			for(int i=0 ; i<n ; i++) {
				int streamNumber = i+1;
				// A table is created only when it is absent. An existing table was emptied above
				// and is refilled, for stream number i+1.
				if(!existsTable(streamNumber, builder)) {
					st = _con.createStatement();
					
					//Table
					st.execute(getCreateTableSQL(streamNumber, _inputFds[i], builder));
					//Index
					if(doCreateIndex()){						
						// The index columns come from the subclass's key list, resolved for this
						// stream number.
						st.execute(getCreateIndexSQL(streamNumber, _inputFds[i], getKeyList(), builder));
					}
					st.close();
					// Commits each new table before its rows are inserted through Table.
					_con.commit();
				}
				
				// Columns are registered by position as f1 to fm, the names the create statement
				// uses.
				Table table = Table.getInstance(_con, builder.getTableName(streamNumber));
				
				int m = _inputFds[i].getFieldCount();
				for(int j=0; j<m; j++) {
					table.addColumnInfo(new ColumnInfo(builder.getFieldName(j+1), false));
				}				
	
				Record record = _inputRecords[i];
				
				try {
					// Inserts one row per record in the chain, with value j going to column
					// f(j+1). A null first record leaves the table empty.
					while(record != null) {
						table.beginInsert();
						int m1 = record.getFieldCount();
						for(int j=0; j<m1; j++) {
							table.setValue(builder.getFieldName(j+1), record.getValue(j), false);
						}
						table.post();
						record = record.nextRecord();
					}
					table.close();					
				} finally {
					// record is non-null here only when an insert failed partway through, so its
					// resources are released.
					if(record != null) {
						record.closeResources();
					}
				}
			}
		} catch (Exception e) {
			ComponentException ex = new ComponentException(e);
			throw ex;
		} finally {
			try {
				if(st != null) st.close();
			} catch (Exception e) {
				// 何もしない 
			}
			
			try {
				// Commits whatever was inserted, even after a failure; a commit error is ignored.
				_con.commit();
			} catch(SQLException se) {
				// 何もしない
			}
		}
	}
	
	/**
	 * テーブルの内容をクリアします
	 * 
	 * @param builder SQLビルダー
	 * @throws ComponentException コンポーネントエラー
	 */
	void truncateTables(SQLBuilder builder) throws ComponentException {
		// Does nothing before execute has set _inputRecords. The loop result set is closed before
		// any table is emptied.
		if(_inputRecords == null) return;
		
		if(_loopResultSet != null) {
			try {
				_loopResultSet.close();
			} catch (Exception e) {
				// 何もしない
			}
			_loopResultSet = null;
		}
		
		Statement st = null;
		try {
			int n = _inputRecords.length;
			for(int i=0 ; i<n ; i++) {
				int streamNumber = i+1;
				//存在チェック
				if(existsTable(streamNumber, builder)) {
					st = _con.createStatement();
					//Truncate
					st.execute("truncate table " + builder.getTableName(streamNumber));
					st.close();
				}
			}
		} catch (Exception e) {
			throw new ComponentException(e);
		} finally {
			try {
				if(st != null) st.close();
			} catch (Exception e) {
				// 何もしない
			}
		}
	}
	
	/**
	 * テーブルの削除を行います。<br>
	 * 
	 * @param builder SQLビルダー
	 * @throws ComponentException コンポーネントエラー
	 */
	void dropTables(SQLBuilder builder) throws ComponentException {
		// Same guards as truncateTables. For each existing stream table, it drops the index when
		// CreateIndex is on and then drops the table. Called again, it finds no tables and does
		// nothing.
		if(_inputRecords == null) return;
		
		if(_loopResultSet != null) {
			try {
				_loopResultSet.close();
			} catch (Exception e) {
				// 何もしない
			}
			_loopResultSet = null;
		}
		
		Statement st = null;
		try {
			int n = _inputRecords.length;
			for(int i=0 ; i<n ; i++) {
				int streamNumber = i+1;
				//存在チェック
				if(existsTable(streamNumber, builder)) {
					st = _con.createStatement();
					if(doCreateIndex()) {
						st.execute(getDropIndexSQL(streamNumber, builder));
					}
					//Drop
					st.execute(getDropTableSQL(streamNumber, builder));
					st.close();
				}
			}
		} catch (Exception e) {
			throw new ComponentException(e);
		} finally {
			try {
				if(st != null) st.close();
			} catch (Exception e) {
				// 何もしない
			}
		}
	}
	
	boolean existsTable(int streamNumber, SQLBuilder builder) throws SQLException {
		ResultSet rs = null;
		
		try {
			// Metadata lookup by exact name, with no catalog or schema filter. The builder
			// supplies the name already in upper case.
			rs = _con.getMetaData().getTables(null, null, builder.getTableName(streamNumber), null);
			return rs.next();
		} finally {		
			try {
				if(rs != null) rs.close();
			} catch (Exception e) {
				// 何もしない
			}
		}
	}
	
	/**
	 * A comma follows a column only when appendCreateTableFieldSQL wrote one, and the last
	 * character is cut at the end. For example, fields STRING, STRING_ARRAY, INTEGER give (f1
	 * longvarchar,f3 bigint): the array field is skipped but the numbering is kept.
	 */
	private String getCreateTableSQL(int streamNumber, FieldDefinition fd, SQLBuilder builder) {
		StringBuilder buf = new StringBuilder(512);
		buf.append("create table ").append(builder.getTableName(streamNumber)).append(" (");
		int n = fd.getFieldCount();
		for(int i=0; i<n; i++) {
			int fieldNumber = i+1;
			Field field = fd.getField(i);
			int len = buf.length();
			appendCreateTableFieldSQL(fieldNumber, field, builder, buf);
			if(buf.length() != len) {
				buf.append(",");
			}
		}
		buf.setLength(buf.length()-1);
		buf.append(")");
		return buf.toString();
	}
	
	/**
	 * Each key adds its column and optional order followed by a comma, and the final comma is cut.
	 * For example, keys at field 2 with order desc and field 1 with no order give (f2 desc,f1).
	 */
	private String getCreateIndexSQL(int streamNumber, FieldDefinition fd, List<KeyField> keyFieldList,
			SQLBuilder builder) {
		StringBuilder buf = new StringBuilder(512);
		buf.append("create index ")
			.append(builder.getIndexName(streamNumber))
			.append(" on ")
			.append(builder.getTableName(streamNumber))
			.append(" (");

		for(KeyField keyField : keyFieldList) {
			buf.append(builder.getFieldName(keyField.getFieldNumber(streamNumber)));
			if(keyField.getOrder(streamNumber) != null) {
				buf.append(" ").append(keyField.getOrder(streamNumber));
			}
			buf.append(",");
		}

		buf.setLength(buf.length()-1);
		buf.append(")");
		
		return buf.toString();
	}	
	
	/**
	 * Maps the stream field type to an HSQLDB column type. DECIMAL, PACKED_DECIMAL and
	 * ZONED_DECIMAL all use the Precision and Scale definition.
	 */
	private void appendCreateTableFieldSQL(int fieldNumber, Field field, SQLBuilder builder, StringBuilder buf) {
		FieldType type = field.getType();
		String rdbType = "";
		
		if(type == FieldType.BINARY) {
			rdbType = "longvarbinary";
		} else if(type == FieldType.BOOLEAN) {
			rdbType = "bit";
		} else if(type == FieldType.DATETIME) {
			rdbType = "timestamp";
		} else if(type == FieldType.DECIMAL) {
			rdbType = createDecimalFieldString();
		} else if(type == FieldType.DOUBLE) {
			rdbType = "double";
		} else if(type == FieldType.INTEGER) {
			rdbType = "bigint" ;
		} else if(type == FieldType.PACKED_DECIMAL) {
			rdbType = createDecimalFieldString();
		} else if(type == FieldType.STRING || type == FieldType.STRING_SHIFTCODE_OMITTED) {
			rdbType = "longvarchar";
		} else if (type == FieldType.STRING_ARRAY) {
			// 配列フィールドは列定義を出力しない
			return;
		} else if(type == FieldType.ZONED_DECIMAL) {
			rdbType = createDecimalFieldString();
		}
		buf.append(builder.getFieldName(fieldNumber)).append(" ").append(rdbType);
	}

	/** 
	 * decimalフィールドの場合のデフォルト定義を
	 * プロパティから生成します。
	 * 
	 * @return decimal型の定義文字列
	 */
	private String createDecimalFieldString() {
		// With the defaults 30 and 5 this yields decimal(30, 5).
		return "decimal(" 
		+ _propDecimalPrecision.intValue() + ", "
		+ _propDecimalScale.intValue() 
		+ ")";
		
	}
	
	/**
	 * The if exists suffix keeps the drop from failing when the table is already gone.
	 */
	private String getDropTableSQL(int streamNumber, SQLBuilder builder) {
		return new StringBuilder(512).append("drop table ")
			.append(builder.getTableName(streamNumber))
			.append(" if exists")
			.toString();
	}	
	
	private String getDropIndexSQL(int streamNumber, SQLBuilder builder) {
		return new StringBuilder(512).append("drop index ")
			.append(builder.getIndexName(streamNumber))
			.append(" if exists")
			.toString();
	}	
		
	/* ************ ここまで テーブル操作メソッド ************ */
	
	/**
	 * フィールドが見つからなかった場合は0を返します。<br>
	 * 
	 * @param in フィールド定義
	 * @param fieldName フィールド名
	 * @return フィールド番号（１スタート）
	 */
	public int getInputFieldNumber(FieldDefinition in, String fieldName) {
		// The position is 1-based, in the iteration order of in.keys(). For example, keys a, b, c
		// and name b give 2. A null, empty or unknown name gives 0.
		if(in == null || fieldName == null || fieldName.length() == 0) {
			return 0;
		}
		
		int index = 1;
		Iterator<String> it = in.keys();
		while(it.hasNext()) {
			if(it.next().equals(fieldName)) {
				return index;
			}
			
			index++;
		}
		
		return 0;
	}
	
	/**
	 * SQL用のフィールド名を決定するロジック
	 * @param fieldNumber フィールド番号（１スタート）
	 * @return SQL用のフィールド名
	 */
	public String getSqlFieldName(int fieldNumber) {
		// Gives the placeholder form that SQLBuilder.parse recognises, not the final column name:
		// 3 gives field[3].
		return (new StringBuilder(128)).append("field[")
			.append(fieldNumber)
			.append("]").toString();
	}	
	
	/**
	 * SQL用のテーブル名を決定するロジック
	 * @param streamNumber ストリーム番号（１スタート）
	 * @return SQL用のテーブル名
	 */
	public String getSqlTableName(int streamNumber) {
		// Gives the placeholder form that SQLBuilder.parse turns into a table name: 2 gives in[2].
		return (new StringBuilder(128)).append("in[")
			.append(streamNumber)
			.append("]").toString();
	}
	
	/**
	 * SQL構文内のフィールド名を返します。<br>
	 * 
	 * 
	 * @param inputStreamNumber 入力ストリーム番号
	 * @param propertyFullName フィールド名
	 * @return SQL構文内のフィールド名
	 */
	public String getFieldName(int inputStreamNumber, String propertyFullName) {
		// Resolves component.field against the component linked to the given 1-based input stream.
		// It returns the text after the first dot when the prefix matches that component's name;
		// for example, Src.price on a stream from Src gives price. It returns null when there are
		// too few links, no dot, or a different name.
		Connector con = getComponentEntrance().getDefaultConnector();
		if(con.getLinkCount() < inputStreamNumber) {
			return null;
		}
		
		Component c = con.getLink(inputStreamNumber-1).getEntryConnector().getOwnerComponent();
		
		int index = propertyFullName.indexOf(".");			 
		if(index == -1) {
			return null;
		} else if(c.getName().equals(propertyFullName.substring(0, index))) {
			return propertyFullName.substring(index+1);
		} else {
			return null;
		}
	}
	
	private boolean doCreateIndex() {
		return _propCreateIndex.booleanValue();
	}
	
	/**
	 * For each stream, gives a key's 1-based field number and its order text, or null for no
	 * order. getCreateIndexSQL uses both.
	 */
	protected interface KeyField {
		int getFieldNumber(int streamNumber); 
		String getOrder(int streamNumber);
	}	
	
	/**
	 * Static, so one lock is shared by every instance of every subclass.
	 */
	static final Object MUTEX = new Object();
}
