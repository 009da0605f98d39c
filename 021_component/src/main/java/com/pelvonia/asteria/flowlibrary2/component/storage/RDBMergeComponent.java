/*
 * Builds one upsert statement and runs it once per input record. createSQL emits a MERGE (Oracle
 * through DUAL, other databases through a one-row VALUES table) or, on MySQL, an INSERT ... ON
 * DUPLICATE KEY UPDATE. doExecute then binds each record's values into that statement. Both
 * methods walk the same list from getFieldList and filter it by kind in the same sequence, so
 * placeholder positions in the SQL text match the bind indexes. _dbtype, _batchCount, _updateCount
 * and _supportNvarchar are shared with the base class, and MyCompiler rejects the component when
 * the field property has no keys.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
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
 * ストリームデータのレコードごとに対応する行が存在すれば更新し、
 * 存在しなければ挿入するコンポーネントです。
 * <br>
 * MySQLではINSERT ... ON DUPLICATE KEY UPDATE文、それ以外のデータベースではMERGE文を使用します。
 */
public class RDBMergeComponent extends RDBUpdateComponentBase
{
	/** コンポーネント名 */
    public static final String COMPONENT_NAME = "RDBMerge";

	public String getComponentName() {return COMPONENT_NAME;}

	/**
	 * Returns SQL text whose placeholders follow a fixed order. For fields [a kind 1, b kind 2, c
	 * kind 4], the Oracle form is MERGE INTO T A USING DUAL ON (A.a = ?) WHEN MATCHED THEN UPDATE
	 * SET b = ?, c = ? WHEN NOT MATCHED THEN INSERT (a, b) VALUES(?, ?). That gives five
	 * placeholders, bound as a, b, c, a, b. Identifiers are shown here without their quoting.
	 */
	protected String createSQL(ExecuteContext ctx, Connection con,
    	String tableName) throws SQLException
	{
    	// Used only to quote the table and column names as the connected database expects.
    	MetaData meta = MetaData.getInstance(con);

    	// The order of this list fixes both the column order and the placeholder order. doExecute
    	// must see the same list for the bindings to match.
    	List<RDBInputProperty.Info> list = getFieldList();
        StringBuilder buf = new StringBuilder();
		if (_dbtype == DBType.ORACLE) {
        	//MERGE INTO AAA A USING DUAL ON (A.xxx = ? AND A.yyy = ?)
        	//WHEN MATCHED THEN UPDATE SET zzz = ?
        	//WHEN NOT MATCHED THEN INSERT (xxx, yyy, zzz, nnn) VALUES (?, ?, ?, ?)
        	buf.append("MERGE INTO ");
			meta.quoteIdentifier(buf, tableName);
			// DUAL supplies a single source row, so each execution matches or inserts exactly one
			// target row using the bound values.
			buf.append(" A" + " USING DUAL ON (");
			// bFirst suppresses the separator before the first matching item and is reset before
			// each clause.
			boolean bFirst = true;
	        for (int i = 0; i < list.size(); i++) {
	        	RDBInputProperty.Info info = list.get(i);
                int kind = info.getKind();
	        	// Only kind 1 fields form the match condition, joined with AND.
	        	if (kind == 1) {
	        		if (!bFirst) buf.append(" AND ");
		            buf.append("A.");
		            meta.quoteIdentifier(buf, info.getName(), true);
		            buf.append(" = ?");
	            	bFirst = false;
	            }
	        }
	        buf.append(") WHEN MATCHED THEN UPDATE SET ");
			bFirst = true;
	        for (int i = 0; i < list.size(); i++) {
	        	RDBInputProperty.Info info = list.get(i);
                int kind = info.getKind();
                // Kinds 2 and 4 are both assigned when a row matches, while kind 4 is left out of
                // the INSERT column list below.
                if ((kind == 2) ||
                	(kind == 4)) {
	        		if (!bFirst) buf.append(", ");
		            meta.quoteIdentifier(buf, info.getName(), true);
		            buf.append(" = ?");
	    			bFirst = false;			            	
	            }
	        }
    	    buf.append(" WHEN NOT MATCHED THEN INSERT (");
			bFirst = true;
            for (int i = 0; i < list.size(); i++) {
            	RDBInputProperty.Info info = list.get(i);
            	if (info.getKind() != 4) {
		    		if (!bFirst) buf.append(", ");
      			    meta.quoteIdentifier(buf, info.getName(), true);
      			    bFirst = false;			            	
            	}
            }
            buf.append(") VALUES(");
			bFirst = true;
            for (int i = 0; i < list.size(); i++) {
            	RDBInputProperty.Info info = list.get(i);
            	if (info.getKind() != 4) {
		    		if (!bFirst) buf.append(", ");
      			    buf.append("?");
      			    bFirst = false;		
            	}
            }
            buf.append(")");
        } else if (_dbtype == DBType.MYSQL) {
        	//INSERT INTO users (id, name, age) VALUES (1, 'bob', 28)
        	//ON DUPLICATE KEY UPDATE name = 'bob';
                
        	buf.append("INSERT INTO ");
			meta.quoteIdentifier(buf, tableName);
			// The MySQL form has no match clause. Placeholders run over the non-kind-4 insert
			// values first and then the kind 2/4 update values, so [a1, b2, c4] binds as a, b, b,
			// c.
			buf.append("(");
			boolean bFirst = true;
            for (int i = 0; i < list.size(); i++) {
            	RDBInputProperty.Info info = list.get(i);
            	if (info.getKind() != 4) {
		    		if (!bFirst) buf.append(", ");
		            meta.quoteIdentifier(buf, info.getName(), true);
		            bFirst = false;			            	
            	}
            }
            buf.append(") VALUES(");
			bFirst = true;
	        for (int i = 0; i < list.size(); i++) {
	        	RDBInputProperty.Info info = list.get(i);
            	if (info.getKind() != 4) {
		    		if (!bFirst) buf.append(", ");
		            buf.append("?");
		            bFirst = false;			            	
	            }
	        }
	        buf.append(") ON DUPLICATE KEY UPDATE ");
	        bFirst = true;
	        for (int i = 0; i < list.size(); i++) {
	        	RDBInputProperty.Info info = list.get(i);
                int kind = info.getKind();
                if ((kind == 2) ||
                	(kind == 4)) {
	        		if (!bFirst) buf.append(", ");
		            meta.quoteIdentifier(buf, info.getName(), true);
		            buf.append(" = ?");
	    			bFirst = false;			            	
	            }
	        }
        } else {
        	//MERGE INTO AAA A USING (VALUES(1)) AS B(DUMMY) ON (A.xxx = ? AND A.yyy = ?)
            //WHEN MATCHED THEN UPDATE SET zzz = ?
            //WHEN NOT MATCHED THEN INSERT (xxx, yyy, zzz, nnn) VALUES (?, ?, ?, ?);
            buf.append("MERGE INTO ");
			meta.quoteIdentifier(buf, tableName);
			// Outside Oracle and MySQL, a one-row derived table B(DUMMY) plays the role that DUAL
			// plays on Oracle. Its value is never referenced.
			buf.append(" A USING (VALUES(1)) AS B(DUMMY) ON (");
			boolean bFirst = true;
	        for (int i = 0; i < list.size(); i++) {
	        	RDBInputProperty.Info info = list.get(i);
                int kind = info.getKind();
	        	if (kind == 1) {
	        		if (!bFirst) buf.append(" AND ");
		            buf.append("A.");
		            meta.quoteIdentifier(buf, info.getName(), true);
		            buf.append(" = ?");
	    			bFirst = false;			            	
	            }
	        }
	        buf.append(") WHEN MATCHED THEN UPDATE SET ");
			bFirst = true;
		    for (int i = 0; i < list.size(); i++) {
		    	RDBInputProperty.Info info = list.get(i);
	            int kind = info.getKind();
	            if ((kind == 2) ||
	            	(kind == 4)) {
		    		if (!bFirst) buf.append(", ");
		            meta.quoteIdentifier(buf, info.getName(), true);
		            buf.append(" = ?");
		            bFirst = false;		
		        }
		    }
	        buf.append(" WHEN NOT MATCHED THEN INSERT (");
			bFirst = true;
		    for (int i = 0; i < list.size(); i++) {
		    	RDBInputProperty.Info info = list.get(i);
		    	if (info.getKind() != 4) {
		    		if (!bFirst) buf.append(", ");
		            meta.quoteIdentifier(buf, info.getName(), true);
		            bFirst = false;			            	  
		        }
		    }
	        buf.append(") VALUES(");
	        bFirst = true;
	        for (int i = 0; i < list.size(); i++) {
	        	RDBInputProperty.Info info = list.get(i);
	            if (info.getKind() != 4) {
		    		if (!bFirst) buf.append(", ");
		            buf.append("?");
		            bFirst = false;
		        }
	        }
	        buf.append(")");
	        // Databases other than SQL Server get no terminator.
	        if (_dbtype == DBType.SQLSERVER) buf.append(";");	//SQLServerの場合、必須
        }
        return buf.toString();
	}

	/**
	 * Binds every record of the single input stream in the same order createSQL wrote the
	 * placeholders. Field i of the stream's definition is read for list entry i, so the field list
	 * and the stream's fields must align by position.
	 */
	protected void doExecute(ExecuteContext ctx, String tableName,
    	PreparedStatement stmt) throws SQLException, FlowException
	{
    	List<RDBInputProperty.Info> list = getFieldList();
    	long cnt = 0;
    	// The count is reset before any work, so a failure part-way leaves the number of records
    	// flushed so far.
    	_updateCount.setValue(cnt);
    	
        StreamDataObject stream = getInputConnector().getStream();
        FieldDefinition fd = stream.getFieldDefinition();

        // A batch count of 0 means each record is executed at once. Any other value groups that
        // many records per executeBatch.
        int batchCount = _batchCount.intValue();
        int batchSize = 0;
        Record record = stream.getRecord();
        while (record != null) {
        	// Stale values from the previous record are cleared, so every placeholder is set
        	// afresh.
        	stmt.clearParameters();  
        	int idx = 0;
        	int i;
        	// MySQL binds two groups, insert values then update values. The MERGE forms bind three
        	// groups: match values, update values, then insert values.
        	if (_dbtype == DBType.MYSQL) {
        		for (i = 0; i < list.size(); i++) {
            		RDBInputProperty.Info info = list.get(i);
            		if (info.getKind() != 4) {
            			String name = fd.getField(i).getName();
            			int type = info.getColumnInfo().getType();
        				idx++;
        				RDBUtil.setSQLTypeParameter(stmt, idx, type, record.getValue(name), _supportNvarchar);
            		}
            	}
                for (i = 0; i < list.size(); i++) {
                    RDBInputProperty.Info info = list.get(i);
                    int kind = info.getKind();
                    if ((kind == 2) ||
                    	(kind == 4)) {
                    	String name = fd.getField(i).getName();
                    	int type = info.getColumnInfo().getType();
          			    idx++;
          			    RDBUtil.setSQLTypeParameter(stmt, idx, type, record.getValue(name), _supportNvarchar);
                    }
                }
        	} else {
        		for (i = 0; i < list.size(); i++) {
                    RDBInputProperty.Info info = list.get(i);
                    int kind = info.getKind();
	            	if (kind == 1) {
	            	    String name = fd.getField(i).getName();
	            	    int type = info.getColumnInfo().getType();
	        			idx++;
	        			RDBUtil.setSQLTypeParameter(stmt, idx, type, record.getValue(name), _supportNvarchar);
	                }
	            }
	            for (i = 0; i < list.size(); i++) {
	            	RDBInputProperty.Info info = list.get(i);
	                int kind = info.getKind();
	                if ((kind == 2) ||
	                	(kind == 4)) {
	                	String name = fd.getField(i).getName();
	                	int type = info.getColumnInfo().getType();
	      			    idx++;
	      			    RDBUtil.setSQLTypeParameter(stmt, idx, type, record.getValue(name), _supportNvarchar);
	                }
	            }
	            for (i = 0; i < list.size(); i++) {
	            	RDBInputProperty.Info info = list.get(i);
	            	if (info.getKind() != 4) {
						String name = fd.getField(i).getName();
						int type = info.getColumnInfo().getType();
	      			    idx++;
	      			    RDBUtil.setSQLTypeParameter(stmt, idx, type, record.getValue(name), _supportNvarchar);
	            	}
            	}
        	}
            record = record.nextRecord();
            // cnt counts records handed to the driver, not rows the database reports as affected.
            cnt++;
            if (batchCount == 0) {
            	stmt.executeUpdate();
            	_updateCount.setValue(cnt);
            	ctx.notifyRunning();
            } else {
        		stmt.addBatch();
        		batchSize++;
        		// With a batch count of 100 and 250 records, flushes happen after records 100 and
        		// 200. The final 50 are flushed after the loop.
        		if (batchSize == batchCount) {
        			stmt.executeBatch();
        			_updateCount.setValue(cnt);
        			batchSize = 0;
        			ctx.notifyRunning();
        		}
        	}
        }
        // Sends the partial batch left when the record count is not a multiple of the batch count.
        if (batchSize > 0) {
        	stmt.executeBatch();
        	_updateCount.setValue(cnt);
    		ctx.notifyRunning();
        }
	}
	
	protected ComponentCompiler getCompiler() {return new MyCompiler();}
    private class MyCompiler extends ComponentCompiler
    {
    	public MyCompiler() {super(RDBMergeComponent.this);}
    	protected void postCompile() {
        	// A merge needs a match condition, so an empty key list is reported as component error
        	// 1 at compile time.
        	if (getFieldProperty().getKeyList().size() == 0) {
            	onComponentError(Integer.parseInt("1"));
            }
        }
    }
}
