/*
 * Builds and runs one upsert statement that writes each record of the input stream into a table.
 * It updates the row when its key columns match and inserts it otherwise. createSQL, called by the
 * base class when the statement is prepared, picks the dialect from the detected database type:
 * Oracle MERGE over DUAL, MySQL INSERT with ON DUPLICATE KEY UPDATE, or standard MERGE with a
 * one-row VALUES source. doExecute must bind parameters in exactly the order createSQL placed the
 * placeholders, and both walk the same field list by each entry's kind. The inner compiler rejects
 * a configuration with an empty key list.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCInputProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.util.rdb.MetaData;
import com.pelvonia.asteria.util.rdb.RDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * RDBMergeコンポーネントクラス
 */
public class RDBMergeComponent extends RDBUpdateComponentBase {

	/**
	 * コンポーネント名
	 */
	public static final String COMPONENT_NAME = "RDBMerge";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	protected String createSQL(ExecuteContext context, Connection con, String tableName) throws SQLException {
		MetaData meta = new MetaData(con);

		// Each entry's kind decides where its column goes: kind 1 goes in the match condition and
		// the insert, kind 2 in both the update and the insert, kind 4 only in the update, and any
		// other kind only in the insert.
		List<JDBCInputProperty.Info> list = getFieldList();
		StringBuilder buf = new StringBuilder();
		// For example, entries ID (kind 1), NAME (kind 2) and CNT (kind 4) give MERGE INTO table A
		// USING DUAL ON (A.ID = ?) WHEN MATCHED THEN UPDATE SET NAME = ?, CNT = ? WHEN NOT MATCHED
		// THEN INSERT (ID, NAME) VALUES(?, ?), which has five placeholders; identifier quoting is
		// left to quoteIdentifier.
		if(_dbtype == RDBUpdateComponentBase.DBType.ORACLE) {
//			MERGE INTO テーブル名 A USING DUAL ON (A.プライマリキーカラム名 = ?)
//					WHEN MATCHED THEN UPDATE SET 更新対象カラム1名 = ?, 更新対象カラム2名 = ?, ...
//					WHEN NOT MATCHED THEN INSERT (プライマリキーカラム名, 更新対象カラム1名, 更新対象カラム2名, ...)
//					VALUES (?, ?, ?, ...)
			buf.append("MERGE INTO ");
			meta.quoteIdentifier(buf, tableName);
			// DUAL supplies a single source row, so the merge acts once per bound parameter set,
			// and every value arrives through a placeholder.
			buf.append(" A USING DUAL ON (");
			boolean bFirst = true;
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				if(info.getKind() == 1) {
					// bFirst puts a separator only between items, so several key columns are
					// joined with AND into one condition.
					if(!bFirst) buf.append(" AND ");
					buf.append("A.");
					meta.quoteIdentifier(buf, info.getName(), true);
					buf.append(" = ?");
					bFirst = false;
				}
			}
			buf.append(") WHEN MATCHED THEN UPDATE SET ");
			bFirst = true;
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				int kind = info.getKind();
				if(kind == 2 || kind == 4) {
					if(!bFirst) buf.append(", ");
					meta.quoteIdentifier(buf, info.getName(), true);
					buf.append(" = ?");
					bFirst = false;
				}
			}
			buf.append(" WHEN NOT MATCHED THEN INSERT (");
			bFirst = true;
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				if(info.getKind() != 4) {
					if(!bFirst) buf.append(", ");
					meta.quoteIdentifier(buf, info.getName(), true);
					bFirst = false;
				}
			}
			buf.append(") VALUES(");
			bFirst = true;
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				if(info.getKind() != 4) {
					if(!bFirst) buf.append(", ");
					buf.append("?");
					bFirst = false;
				}
			}
			buf.append(")");
		}
		else if(_dbtype == RDBUpdateComponentBase.DBType.MYSQL) {
//			INSERT INTO テーブル名(挿入カラム1名, 挿入カラム2名, ...)
//					VALUES(入力パラメータ1, 入力パラメータ2...)
//					ON DUPLICATE KEY UPDATE 更新対象カラム1名 = ?, 更新対象カラム2名 = ?, ...

			buf.append("INSERT INTO ");
			meta.quoteIdentifier(buf, tableName);
			buf.append("(");

			// 挿入フィールドリスト
			boolean bFirst = true;
			// This form has no explicit match condition; ON DUPLICATE KEY UPDATE fires on a clash
			// with any primary or unique key of the table. The same three entries give INSERT INTO
			// table(ID, NAME) VALUES(?, ?) ON DUPLICATE KEY UPDATE NAME = ?, CNT = ?, which has
			// four placeholders.
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				if(info.getKind() != 4) {
					if(!bFirst) buf.append(", ");
					meta.quoteIdentifier(buf, info.getName(), true);
					bFirst = false;
				}
			}
			buf.append(") VALUES(");

			// 入力パラメータリスト
			bFirst = true;
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				if(info.getKind() != 4) {
					if(!bFirst) buf.append(", ");
					buf.append("?");
					bFirst = false;
				}
			}
			buf.append(") ON DUPLICATE KEY UPDATE ");

			// 更新フィールドリスト
			bFirst = true;
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				int kind = info.getKind();
				if(kind == 2 || kind == 4) {
					if(!bFirst) buf.append(", ");
					meta.quoteIdentifier(buf, info.getName(), true);
					buf.append(" = ?");
					bFirst = false;
				}
			}
		}
		else {
			// Every other type, SQL Server included, gets standard MERGE. Its source is the
			// one-row derived table VALUES(1) named B(DUMMY) in place of DUAL, and the placeholder
			// order is the same as in the Oracle branch.
			buf.append("MERGE INTO ");
			meta.quoteIdentifier(buf, tableName);
			buf.append(" A USING (VALUES(1)) AS B(DUMMY) ON (");
			boolean bFirst = true;
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				if(info.getKind() == 1) {
					if(!bFirst) buf.append(" AND ");
					buf.append("A.");
					meta.quoteIdentifier(buf, info.getName(), true);
					buf.append(" = ?");
					bFirst = false;
				}
			}
			buf.append(") WHEN MATCHED THEN UPDATE SET ");
			bFirst = true;
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				int kind = info.getKind();
				if(kind == 2 || kind == 4) {
					if(!bFirst) buf.append(", ");
					meta.quoteIdentifier(buf, info.getName(), true);
					buf.append(" = ?");
					bFirst = false;
				}
			}
			buf.append(" WHEN NOT MATCHED THEN INSERT (");
			bFirst = true;
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				if(info.getKind() != 4) {
					if(!bFirst) buf.append(", ");
					meta.quoteIdentifier(buf, info.getName(), true);
					bFirst = false;
				}
			}
			buf.append(") VALUES(");
			bFirst = true;
			for(int i = 0; i < list.size(); i++) {
				JDBCInputProperty.Info info = list.get(i);
				if(info.getKind() != 4) {
					if(!bFirst) buf.append(", ");
					buf.append("?");
					bFirst = false;
				}
			}
			buf.append(")");
			// SQL Server requires a MERGE statement to end with a semicolon, so only that type
			// gets one.
			if(_dbtype == RDBUpdateComponentBase.DBType.SQLSERVER) {
				buf.append(";");
			}
		}
		return buf.toString();
	}
	@Override
	protected void doExecute(ExecuteContext context, String tableName, PreparedStatement stmt)
			throws SQLException, FlowException {
		// Binding walks the list in the same passes as createSQL so the placeholder positions line
		// up. Field i of the stream definition supplies the value for entry i, read from the
		// record by that field's name, and entry i's column type decides how it is set.
		List<JDBCInputProperty.Info> list = getFieldList();
		// cnt counts records sent, not rows the database reports as changed, and it is the value
		// that UpdateCount receives.
		long cnt = 0;
		_updateCount.setValue(0);

		StreamDataObject stream = getInputConnector().getStream();
		FieldDefinition fd = stream.getFieldDefinition();

		// A batch count of 0 executes each record at once; otherwise records are queued and sent
		// in groups of that size. With 250 records and a count of 100, batches go out after
		// records 100 and 200, and the last 50 go after the loop, with UpdateCount at 100, 200 and
		// 250.
		int batchCount = _batchCount.intValue();
		int batchSize = 0;
		Record record = stream.getRecord();
		while(record != null) {
			// Bindings left from the previous record are cleared before this record's values are
			// set.
			stmt.clearParameters();
			if(_dbtype == RDBUpdateComponentBase.DBType.MYSQL) {
				// 入力パラメータリスト
				int idx = 0;
				for(int i = 0; i < list.size(); i++) {
					JDBCInputProperty.Info info = list.get(i);
					if(info.getKind() != 4) {
						String name = fd.getField(i).getName();
						int type = info.getColumnInfo().getType();
						idx++;
						RDBUtil.setSQLTypeParameter(stmt, idx, type, record.getValue(name));
					}
				}
				// 更新フィールドリスト
				for(int i = 0; i < list.size(); i++) {
					JDBCInputProperty.Info info = list.get(i);
					int kind = info.getKind();
					if(kind == 2 || kind == 4) {
						String name = fd.getField(i).getName();
						int type = info.getColumnInfo().getType();
						idx++;
						RDBUtil.setSQLTypeParameter(stmt, idx, type, record.getValue(name));
					}
				}
			}
			else{
				// プライマリキー
				int idx = 0;
				for(int i = 0; i < list.size(); i++) {
					JDBCInputProperty.Info info = list.get(i);
					if(info.getKind() == 1) {
						String name = fd.getField(i).getName();
						int type = info.getColumnInfo().getType();
						idx++;
						RDBUtil.setSQLTypeParameter(stmt, idx, type, record.getValue(name));
					}
				}
				// 更新フィールドリスト
				for(int i = 0; i < list.size(); i++) {
					JDBCInputProperty.Info info = list.get(i);
					int kind = info.getKind();
					if(kind == 2 || kind == 4) {
						String name = fd.getField(i).getName();
						int type = info.getColumnInfo().getType();
						idx++;
						RDBUtil.setSQLTypeParameter(stmt, idx, type, record.getValue(name));
					}
				}
				// 挿入フィールドリスト
				for(int i = 0; i < list.size(); i++) {
					JDBCInputProperty.Info info = list.get(i);
					if(info.getKind() != 4) {
						String name = fd.getField(i).getName();
						int type = info.getColumnInfo().getType();
						idx++;
						RDBUtil.setSQLTypeParameter(stmt, idx, type, record.getValue(name));
					}
				}
			}
			// The next record is fetched before execution; the current values are already bound,
			// so the statement is unaffected.
			record = record.nextRecord();
			cnt++;
			if(batchCount == 0) {
				stmt.executeUpdate();
				_updateCount.setValue(cnt);
				context.notifyRunning();
			}
			else {
				stmt.addBatch();
				++batchSize;
				if(batchSize == batchCount) {
					stmt.executeBatch();
					_updateCount.setValue(cnt);
					batchSize = 0;
					context.notifyRunning();
				}
			}
		}
		// Sends the records left in an incomplete final batch.
		if(batchSize > 0) {
			stmt.executeBatch();
			_updateCount.setValue(cnt);
			context.notifyRunning();
		}
	}

	@Override
	protected ComponentCompiler getCompiler() {
		return new MyCompiler();
	}

	private class MyCompiler extends ComponentCompiler {
		public MyCompiler() {
			super(RDBMergeComponent.this);
		}

		@Override
		protected void postCompile() {
			// An empty key list is reported as component error KEY_FIELD_NOT_FOUND, whose string
			// constant is parsed to an integer here.
			if(RDBMergeComponent.this.getFieldProperty().getKeyList().size() == 0) {
				onComponentError(Integer.parseInt(KEY_FIELD_NOT_FOUND));
			}
		}
	}
}
