/*
 * Compares the records of the single input stream with rows selected from a database table,
 * matching them by the fields marked Key1, and emits the records that differ, each with an Insert,
 * Update or Delete tag added as an extra last column. init gets the connection and, in the two
 * modes that write back, builds a Table with key and value columns. execute prepares the SELECT,
 * or prepares it again on every call when the Where clause uses replacement. It then loads the
 * input into a hash map by key, scans the result set against that map, sorts what is left by key,
 * writes the changes through doUpdate if the mode says so, and outputs the list. init must run
 * before execute, and term closes the statement and table that the other two share.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.RecordResultSet;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.RDBUtil;
import com.pelvonia.asteria.util.rdb.Table;
import com.pelvonia.asteria.util.rdb.TableSQLListener;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.imime.BooleanHolder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 入力ストリームとDBのテーブルの差分情報を取り出すコンポーネント<br>
 * <br> 
 */
public class RDBDiffPutComponent extends SimpleComponent {
	/** コンポーネント名 */
	public static final String COMPONENT_NAME = "RDB(Diff)";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	// エラーID
	private static final String KEY_FIELD_NOT_FOUND = "1";
	private static final String UPDATE_COUNT = "2";
	private static final String FIELD_NOT_FOUND = "3";
	private static final String VALUE_FIELD_NOT_FOUND = "4";
	
	/**
	 * These three instances are the only tags put in the last column, and doUpdate tests them with
	 * ==, so the object itself marks the action, not its text.
	 */
	private static final ImmutableValue DIFF_RESULT_INSERT = new ImmutableValue("Insert");
	private static final ImmutableValue DIFF_RESULT_UPDATE = new ImmutableValue("Update");
	private static final ImmutableValue DIFF_RESULT_DELETE = new ImmutableValue("Delete");

	/**
	 * Connection failures in init carry this state, and the ConnectException property is bound to
	 * it.
	 */
	private static final int STATE_CONNECT = 1;

	// プロパティ
	private ConnectionProperty _connection = new ConnectionProperty("RDBConnection", "Connection");
	private StringProperty _tableName = new StringProperty("TableName", true, true);
	private RDBDiffInputProperty _fields = new RDBDiffInputProperty("Field(Input)");
	private IntegerProperty _updateCount = new IntegerProperty("UpdateCount", false, true);
	private ExceptionProperty _connectException = new ExceptionProperty("ConnectException", STATE_CONNECT);
	/**
	 * Holds one of the four E_KIND codes below, with input-based output and no writing as the
	 * default.
	 */
	private StringProperty _executeKind = new StringProperty("ExecuteKind", true, true, E_KIND_INPUT_BASE);
	private BooleanProperty _includeDeleteInfo = new BooleanProperty("IncludeDeleteInfo", false);
	/**
	 * When true, rows tagged Delete are deleted in doUpdate; when false they are only reported.
	 */
	private BooleanProperty _deleteMode = new BooleanProperty("DeleteMode", true, false, false);
	private StringProperty _whereProp = new StringProperty("Where", false, false);
	/**
	 * Supplies the values bound to the parameters named in the Where clause.
	 */
	private SimpleCategoryProperty _paramProp = new SimpleCategoryProperty("SQLParameter");
	/**
	 * When true, a Compare field counts as equal if the text forms of both values are empty.
	 */
	private BooleanProperty _nullCompare = new BooleanProperty("NullCompare", false, false, false); 

	private RDBConnection _rcon = null;

	/**
	 * Created only in the two update modes; doUpdate is its only user.
	 */
	private Table _table = null;
	/**
	 * Kept from one execute to the next, unless _useReplace forces it to be prepared again.
	 */
	private PreparedStatement _statement = null;
	/**
	 * Parameter names in the order of their placeholders; getResultSet binds entry i at position i
	 * + 1. It stays null when the Where clause names no parameters.
	 */
	private List<String> _paramList = null;
	/**
	 * Set by parseSQL; when true, execute closes and prepares the statement again on every call.
	 */
	private boolean _useReplace = false;
	
	private boolean _supportNvarchar = false;

	// 実行種類プロパティの選択肢
	private static final String E_KIND_INPUT_BASE = "1";	// 入力のみ 
	private static final String E_KIND_RDB_BASE = "2";	// RDBのみ
	private static final String E_KIND_INPUT_BASE_UPDATE_RDB = "3";	// 入力のみ＋RDB更新
	private static final String E_KIND_RDB_BASE_UPDATE_RDB = "4";	// RDBのみ＋RDB更新

	/**
	 * コンストラクタ
	 */
	public RDBDiffPutComponent() {
		getInputConnector().setAcceptType(16);
		// Only one input link is accepted, so execute reads exactly one input stream.
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(16);
		// ＳＱＬ変数
		registProperty(_paramProp);
		// 削除方法
		registProperty(_deleteMode);
		// 接続時の例外指定
		registProperty(_connectException);
		// データベース
		registProperty(_connection);
		// テーブル名
		registProperty(_tableName);
		// フィールド
		registProperty(_fields);
		// 実行種類
		registProperty(_executeKind);
		// 更新件数
		registProperty(_updateCount);
		// 削除情報
		registProperty(_includeDeleteInfo);
		// where文字列
		registProperty(_whereProp);
		// 空値同士の比較
		registProperty(_nullCompare); 
	}

	/**
	 * 初期化
	 * 
	 * @param context 実行コンテキスト
	 * @throws FlowException DB接続中にエラー
	 */
	public void init(ExecuteContext context) throws FlowException {
		try {
			// Any failure while getting the connection is tagged STATE_CONNECT before it is
			// rethrown, so the ConnectException setting can handle it.
			_rcon = (RDBConnection) context.getConnection(_connection);
			_supportNvarchar = _rcon.supportNvarchar();
		} catch (FlowException e) {
			e.setState(STATE_CONNECT);
			throw e;
		}
		try {
			Connection con = _rcon.getConnection();
			// Only the modes that write need a Table; the read-only modes skip it.
			if (isRDBUpdate()) {
				_table = Table.getInstance(con, _tableName.strValue());
				// Key1 columns are registered with the key flag true, and Compare and Update
				// columns with false.
				List keyList = _fields.getNameList("Key1");
				for (int i = 0; i < keyList.size(); ++i) {
					String name = (String) keyList.get(i);
					_table.addColumnInfo(new ColumnInfo(name, true));
				}
				List valueList = _fields.getNameList("Compare");
				valueList.addAll(_fields.getNameList("Update"));
				for (int i = 0; i < valueList.size(); ++i) {
					String name = (String) valueList.get(i);
					_table.addColumnInfo(new ColumnInfo(name, false));
				}
				// The listener is attached only when debug info is on, and it logs each SQL
				// statement the Table prepares.
				if (context.isDebugInfoEnabled()) {
					_table.setTableSQLListener(new MyListener(context));
				}
			}
		} catch (SQLException e) {
			// Releases what was opened so far before the SQL error is passed on as a
			// FlowSQLException.
			term(context);
			throw new FlowSQLException(e);
		}
	}

	/**
	 * 終了時の処理
	 * 
	 * @param context 実行コンテキスト
	 */
	public void term(ExecuteContext context) {
		// A failure to close is reported through context.error instead of being thrown, so term
		// still goes on to the table. Fields are set to null so a second call finds nothing to
		// close.
		if (_statement != null) {
			try {
				_statement.close();
			} catch (SQLException e) {
				context.error(e);
			}
			_statement = null;
		}
		if (_table != null) {
			try {
				_table.close();
			} catch (SQLException e) {
				context.error(e);
			}
			_table = null;
		}
		_rcon = null;
		_paramList = null;
	}
	
	/**
	 * SQL文の生成
	 * @param tableName テーブル名
	 * @param quoteString 識別子の引用符
	 * @throws FlowException キー項目が指定されていない
	 */
	private String createSQL(String tableName, String quoteString)
		throws FlowException {

		// At least one Key1 field is required, because rows are matched only by key.
		List list = _fields.getNameList("Key1");
		if (list.size() == 0) {
			throw new FlowException(getMessage(KEY_FIELD_NOT_FOUND));
		}
		
		// JDBC reports a single space as the quote string when identifier quoting is not
		// supported, and then names are written as they are.
		boolean isQuote = quoteString != null && !" ".equals(quoteString);

		StringBuilder buf = new StringBuilder();
		buf.append("SELECT ");
		{
			boolean bFirst = true;
			// Every field is selected in key-set order. equals and the key indexes read column i
			// as field i, so this order lines up with the input fields by position.
			for (Iterator it = _fields.keySet().iterator(); it.hasNext();) {
				if (!bFirst) {
					buf.append(", ");
				}
				String name = (String) it.next();
				if (isQuote) {
					buf.append(quoteString).append(name).append(quoteString);
				} else {
					buf.append(name);
				}
				bFirst = false;
			}
		}
		buf.append(" FROM ");
		if (isQuote) {
			// The table name may have a schema prefix, and each dot-separated part is quoted on
			// its own.
			buf.append(createTableReference(tableName, quoteString));
		} else {
			buf.append(tableName);
		}

		String where = _whereProp.strValue();
		if (where != null && where.length() > 0) {
			List<String> nameList = new ArrayList<String>();
			BooleanHolder bh = new BooleanHolder(false);
			where = RDBComponentHelper.parseSQL(where, nameList, _paramProp, bh);
			_useReplace = bh.b;
			if (nameList.size() > 0) {
				Set set = _paramProp.keySet();
				for (int i = 0; i < nameList.size(); ++i) {
					String name = nameList.get(i);
					// Every parameter named in the Where clause must be defined in SQLParameter;
					// otherwise a ComponentException stops the run.
					if (!set.contains(name)) {
						String msg = FlowEngine.getComponentManager().getMessage("RDB(Get)", UPDATE_COUNT);
						throw new ComponentException(msg);
					}
				}
				_paramList = nameList;
			}
			buf.append(" WHERE ").append(where);
		}

		return buf.toString();
	}
	/**
	 * Walks the name one character at a time. quoted means inside a segment the user already
	 * quoted, which is copied verbatim. inQuote means an opening quote was added for an unquoted
	 * segment. prevQuoteString means the last character written was a quote, so no closing quote
	 * is needed before a dot or at the end. Example with a double quote: sch.tab gives
	 * "sch"."tab", and "My Sch".tab gives "My Sch"."tab", keeping the user's quotes and any dot
	 * inside them.
	 */
	private String createTableReference(String tableName, String quoteString) {
		StringBuilder sb = new StringBuilder();
		boolean inQuote = false;
		boolean quoted = false;
		boolean prevQuoteString = false;
		for (char c : tableName.toCharArray()) {
			if (quoted) {
				sb.append(c);
				prevQuoteString = false;
				if (quoteString.equals(String.valueOf(c))) {
					quoted = false;
					prevQuoteString = true;
				}
			} else {
				if (quoteString.equals(String.valueOf(c))) {
					quoted = true;
					prevQuoteString = true;
				} else if (c == '.') {
					if (!prevQuoteString) {
						sb.append(quoteString);
						inQuote = false;					
					}
					prevQuoteString = false;
				} else {
					if (!inQuote) {
						sb.append(quoteString);
						inQuote = true;
					}
					prevQuoteString = false;
				}
				sb.append(c);
			}
		}
		if (!prevQuoteString) {
			sb.append(quoteString);
		}
		return sb.toString();
	}

	/**
	 * 実行処理
	 * 
	 * @param context 実行コンテキスト
	 * @return 終了コード
	 * @throws FlowException DB接続中にエラー
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		// The statement is prepared once and reused, except when replacement makes the SQL text
		// depend on the current values.
		if (_statement == null || _useReplace) {
			if (_statement != null) {
				try {
					// A failure to close the old statement is ignored, because it is replaced
					// right below.
					_statement.close();
				} catch (SQLException e) {
					// EMPTY
				}
			}
			Connection con = _rcon.getConnection();
			try {
				DatabaseMetaData meta = con.getMetaData();
				String tableName = _tableName.strValue();
				String sql = createSQL(tableName, meta.getIdentifierQuoteString());
				context.debugInfo(sql);
				_statement = con.prepareStatement(sql);
			} catch (SQLException e) {
				throw new FlowSQLException(e);
			}
		}

		// In the update modes, the connection's transaction is registered with the context before
		// any write.
		if (isRDBUpdate()) {
			context.addTransaction(context.getConnectionTransaction(_connection));
		}

		StreamDataObject is = getInputConnector().getStream();
		FieldDefinition fd = is.getFieldDefinition();
		
		// Each Key1 field is mapped to its position in the field list. The same positions pick the
		// key values out of input records, out of result-set rows and in the sort.
		List key1 = _fields.getNameList("Key1");
		int[] keyIndex = new int[key1.size()];
		for (int i = 0; i < key1.size(); ++i) {
			String name = (String) key1.get(i);
			int n = _fields.indexOfName(name);
			keyIndex[i] = n;
		}

		Map inputMap = new HashMap();
		// Each input record becomes an array with one extra slot at the end for the tag, left
		// null. An input record with a duplicate key replaces the earlier one in the map.
		for (Record rec = is.getRecord(); rec != null; rec = rec.nextRecord()) {
			Value[] keys = new Value[key1.size()];
			Value[] values = new Value[fd.getFieldCount() + 1];
			for (int i = 0; i < fd.getFieldCount(); ++i) {
				values[i] = new Value(rec.getValue(i));
			}
			for (int i = 0; i < keys.length; ++i) {
				int idx = keyIndex[i];
				keys[i] = values[idx];
			}
			Key key = new Key(keyIndex, keys);
			inputMap.put(key, values);
		}

		// With no input, the output is an empty stream and the query is not run, so no Delete rows
		// are reported and nothing is written.
		if (inputMap.size() == 0) {
			setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());
			return true;
		}

		List resultList = new ArrayList();
		boolean isOutputRDBBase = isOutputRDBBase();
		// Only mode 4 keeps the input values of changed rows, so they can be written after the
		// main pass.
		boolean isOutputRDBBaseWithUpdate = E_KIND_RDB_BASE_UPDATE_RDB.equals(_executeKind.strValue());
		List tempUpdateList = null;
		if (isOutputRDBBaseWithUpdate) {
			tempUpdateList = new ArrayList();
		}
		try {
			// One Key is reused for every row: assign overwrites its values, and the map looks it
			// up and removes entries by equality, not by identity.
			Key tempKey = new Key(keyIndex);
			ResultSet rs = getResultSet();
			try {
				RecordResultSet recordSet = new RecordResultSetEx(fd, rs, _supportNvarchar);
				while (recordSet.next()) {
					tempKey.assign(recordSet);
					Value[] values = (Value[]) inputMap.get(tempKey);
					// A table row with no matching input record becomes Delete only when
					// IncludeDeleteInfo is set; otherwise it is dropped.
					if (values == null) {
						if (_includeDeleteInfo.booleanValue()) {
							resultList.add(createDeleteValues(recordSet));
						}
						continue;
					}

					// In the RDB-based modes, a changed row is output as the database row tagged
					// Update and removed from the map, so it cannot become an Insert later. In the
					// input-based modes, the input values are tagged Update and stay in the map to
					// be output below.
					if (!equals(values, recordSet)) {
						if (isOutputRDBBase) {
							if (isOutputRDBBaseWithUpdate) {
								tempUpdateList.add(values);
							}
							inputMap.remove(tempKey);
							resultList.add(createUpdateValues(recordSet));
						} else {
							values[values.length - 1] = DIFF_RESULT_UPDATE;
						}
					} else {
						// Rows whose Compare fields match are removed, so unchanged records never
						// reach the output.
						inputMap.remove(tempKey);
					}
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new FlowSQLException(e);
		}

		// Entries still without a tag had no table row and become Insert. Example: input keys A,
		// B, C and table rows A (same), B (changed), D give B Update, C Insert, and D Delete if
		// IncludeDeleteInfo is set.
		for (Iterator it = inputMap.values().iterator(); it.hasNext();) {
			Value[] values = (Value[]) it.next();
			if (values[values.length - 1] == null) {
				values[values.length - 1] = DIFF_RESULT_INSERT;
			}
			resultList.add(values);
		}

		// Sorting by the key fields in order fixes both the output order and the order of the
		// writes.
		Collections.sort(resultList, new MyComparator(keyIndex));

		if (isRDBUpdate()) {
			_updateCount.setValue(doUpdate(context, resultList, tempUpdateList));
		}

		StreamFactoryRecord factory = (StreamFactoryRecord) getOutputConnector().getStreamFactory();
		setOutputStream(factory.create(resultList));
		return true;
	}
	/**
	 * Only fields of kind Compare are checked, and they are matched by position i between the
	 * input array and the row.
	 */
	private boolean equals(Value[] values, Record rec)
		throws StreamException {
		for (int i = 0; i < _fields.size(); ++i) {
			if (_fields.getKind(i).equals("Compare")) {
				Value v1 = values[i];
				Value v2 = rec.getValue(i);
				// The ternary binds last. When the types differ or are not decimal, equals
				// decides; when both are decimal, compareTo decides, so numeric order alone
				// settles equality.
				if (v1.getType() != v2.getType() || v1.getType() != Value.TYPE_DECIMAL ? !v1.equals(v2) : v1.compareTo(v2) != 0) {
					if(_nullCompare.booleanValue()){
						String s1 = v1.strValue();
						String s2 = v2.strValue();
						// Two empty values count as equal only when NullCompare is on; the loop
						// then moves on to the next field.
						if(s1.length() == 0 && s2.length() == 0){
							continue;
						}
					}					
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Copies the whole table row and adds the Delete tag as one extra slot.
	 */
	private static Value[] createDeleteValues(Record rec)
		throws StreamException {
		int len = rec.getFieldCount();
		Value[] ret = new Value[len + 1];
		for (int i = 0; i < len; ++i) {
			ret[i] = new Value(rec.getValue(i));
		}
		ret[len] = DIFF_RESULT_DELETE;
		return ret;
	}
	/**
	 * Copies the whole table row and adds the Update tag, for output in the RDB-based modes.
	 */
	private static Value[] createUpdateValues(Record rec)
		throws StreamException {
		int len = rec.getFieldCount();
		Value[] ret = new Value[len + 1];
		for (int i = 0; i < len; ++i) {
			ret[i] = new Value(rec.getValue(i));
		}
		ret[len] = DIFF_RESULT_UPDATE;
		return ret;
	}

	/**
	 * Values are written by position, with variable j taking values[j]. The return value is the
	 * sum of the counts reported by each post().
	 */
	private int doUpdate(ExecuteContext context, List list, List tempList)
		throws FlowException {

		VariableList vl = _fields.getVariables();
		int ret = 0;
		try {
			boolean isOutputRDBBaseWithUpdate = E_KIND_RDB_BASE_UPDATE_RDB.equals(_executeKind.strValue());
			for (int i = 0; i < list.size(); ++i) {
				Value[] values = (Value[]) list.get(i);

				Value vAct = values[values.length - 1];
				if (vAct == DIFF_RESULT_INSERT) {
					_table.beginInsert();
					for (int j = 0; j < vl.size(); ++j) {
						String name = vl.getName(j);
						_table.setValue(name, values[j], _supportNvarchar);
					}
					ret += _table.post();
				} else if (vAct == DIFF_RESULT_UPDATE) {
					// In mode 4, the Update entries in the list hold database values, so they are
					// skipped here and the input values from tempList are written afterwards
					// instead.
					if (!isOutputRDBBaseWithUpdate) {
						_table.beginUpdate();
						for (int j = 0; j < vl.size(); ++j) {
							String name = vl.getName(j);
							_table.setValue(name, values[j], _supportNvarchar);
						}
						ret += _table.post();
					}
				} else if (vAct == DIFF_RESULT_DELETE) {
					// Delete rows reach this point only if IncludeDeleteInfo put them in the list,
					// and they are deleted only when DeleteMode is true.
					if (_deleteMode.booleanValue()) {
						_table.beginDelete();
						for (int j = 0; j < vl.size(); ++j) {
							String name = vl.getName(j);
							_table.setValue(name, values[j], _supportNvarchar);
						}
						ret += _table.post();
					}
				} else {
					// Every tag should be one of the three constants; anything else stops the
					// write with an error.
					throw new IllegalStateException();
				}
			}

			// Second pass for mode 4: the input values of each changed row are written as updates.
			if (isOutputRDBBaseWithUpdate) {
				for (int i = 0; i < tempList.size(); ++i) {
					Value[] values = (Value[]) tempList.get(i);
					_table.beginUpdate();
					for (int j = 0; j < vl.size(); ++j) {
						String name = vl.getName(j);
						_table.setValue(name, values[j], _supportNvarchar);
					}
					ret += _table.post();
				}
			}

		} catch (SQLException e) {
			throw new FlowSQLException(e);
		}

		return ret;
	}

	/**
	 * DBから取り出したResultSetを返す
	 * 
	 * @return 検索結果
	 * @throws SQLException
	 */
	private ResultSet getResultSet() throws SQLException {
		// Clears old bindings and binds the current SQLParameter values on every call, so a cached
		// statement still sees the latest values.
		_statement.clearParameters();
		if (_paramList != null) {
			for (int i = 0; i < _paramList.size(); ++i) {
				String key = _paramList.get(i);
				Value v = _paramProp.getValue(key);
				RDBUtil.setValueTypeParameter(_statement, i + 1, v);
			}
		}
		return _statement.executeQuery();
	}

	/**
	 * テーブルを実際に更新するかチェック
	 * 
	 * @return 更新するtrue、しないfalse
	 */
	private boolean isRDBUpdate() {
		// Modes 3 and 4 write to the table.
		if (E_KIND_INPUT_BASE_UPDATE_RDB.equals(_executeKind.strValue()) ||
			E_KIND_RDB_BASE_UPDATE_RDB.equals(_executeKind.strValue())) {
			return true;
		}
		return false;
	}

	/**
	 * RDBのレコードを基準に出力するかチェック
	 * 
	 * @return RDB基準true、入力基準false
	 */
	private boolean isOutputRDBBase() {
		// Modes 2 and 4 output the database row for changed records instead of the input row.
		if (E_KIND_RDB_BASE.equals(_executeKind.strValue()) ||
			E_KIND_RDB_BASE_UPDATE_RDB.equals(_executeKind.strValue())) {
			return true;
		}
		return false;
	}

	/**
	 * SQL実行時のログ出力用リスナー
	 */
	private static class MyListener implements TableSQLListener {
		/**
		 * Forwards each SQL statement the Table prepares to the context's debug log.
		 */
		private ExecuteContext _context;

		public MyListener(ExecuteContext context) {
			_context = context;
		}
		public void sqlPrepared(String sql) {
			_context.debugInfo(sql);
		}
	}

	/**
	 * Key
	 */
	private static class Key {
		/**
		 * _keys holds the field positions used by assign, and _values holds the key values in the
		 * same order.
		 */
		private int[] _keys;
		private Value[] _values;

		public Key(int[] keys) {
			_keys = keys;
			_values = new Value[keys.length];
		}

		public Key(int[] keys, Value[] values) {
			_keys = keys;
			_values = values;
		}

		/**
		 * The hash is a sum of the hashes of each value's text, so it does not depend on order;
		 * equals still compares position by position.
		 */
		public int hashCode() {
			int ret = 0;
			for (int i = 0; i < _values.length; ++i) {
				ret += _values[i].strValue().hashCode();
			}
			return ret;
		}
		/**
		 * Reads the key fields of the current row into this Key, overwriting its previous values.
		 */
		public void assign(Record rec) throws StreamException  {
			for (int i = 0; i < _keys.length; ++i) {
				_values[i] = rec.getValue(_keys[i]);
			}
		}
		/**
		 * Compares key values by position and assumes both keys have the same length; _keys is not
		 * compared.
		 */
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (o instanceof Key) {
				Key key = (Key) o;
				for (int i = 0; i < _values.length; ++i) {
					if (!_values[i].equals(key._values[i])) {
						return false;
					}
				}
				return true;
			}

			return false;
		}
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("Key: ");
			for (int i = 0; i < _values.length; ++i) {
				if (i != 0) {
					buf.append(", ");
				}
				buf.append(_values[i]);
			}
			return buf.toString();
		}
	}

	/**
	 * Comparator
	 */
	private static class MyComparator implements Comparator {
		/**
		 * Orders the value arrays by the key positions in turn, and the first difference found
		 * decides the result.
		 */
		int[] _keys;

		public MyComparator(int[] keys) {
			_keys = keys;
		}
		public int compare(Object o1, Object o2) {
			Value[] v1 = (Value[]) o1;
			Value[] v2 = (Value[]) o2;
			for (int i = 0; i < _keys.length; ++i) {
				int idx = _keys[i];
				int n = v1[idx].compareTo(v2[idx]);
				if (n != 0) {
					// Any nonzero difference is reduced to -1 or 1.
					return n < 0 ? -1 : 1;
				}
			}
			return 0;
		}
	}
	
	/**
	 * Passes its arguments straight to the RecordResultSet constructor and adds no behaviour of
	 * its own.
	 */
	private static class RecordResultSetEx extends RecordResultSet {
		public RecordResultSetEx(FieldDefinition fd, ResultSet rs, boolean supportNvarchar) throws StreamException {
			super(fd, rs, supportNvarchar);
		}
	}
}
