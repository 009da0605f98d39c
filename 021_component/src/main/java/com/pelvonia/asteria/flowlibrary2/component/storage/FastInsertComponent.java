/*
 * Inserts the records of the input stream into a table several rows per statement. createSQL
 * builds one statement with InsertCount row groups: an Oracle INSERT ALL ending in SELECT * FROM
 * DUAL, or a multi-row VALUES list on other databases. doExecute binds InsertCount records to each
 * execution and either runs it at once or queues it into JDBC batches of BatchCount. Records left
 * over when the record count is not a multiple of InsertCount go into one extra statement, created
 * while InsertCount is briefly set to the remainder.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.MetaData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 *
 * INSERT文を複数並べてまとめて実行するコンポーネントです。<br>
 * Oracleの場合は多数のINSERTを１つのINSERT ALL文で実行します。<br>
 * INSERTレコード数で割り切れない残りのレコードは、１つのINSERT文でまとめてINSERTします。<br>
 * Oracle以外の場合は複数行のVALUESを持つINSERT文に変換します。<br>
 *
 */
public class FastInsertComponent extends RDBUpdateComponentBase
{
    //--------------------------------------------------------------------------
    // 定数
    //--------------------------------------------------------------------------
    /** コンポーネント名 */
    public static final String COMPONENT_NAME = "FastInsert";
        
    /** コンポーネント名を返します。 */
    public String getComponentName()
    { return COMPONENT_NAME; }
        
    //--------------------------------------------------------------------------
    // フィールド
    //--------------------------------------------------------------------------
    /**
     * INSERTレコード数(InsertCount)プロパティ
     * FastInsert対象となるレコード数を指定します。<br>
     * １を指定するとFastInsertを行いません。<br>
     * 指定したレコード数に満たない残りのレコードは<br>
     * 別のINSERT文１つでまとめてINSERTされます。<br>
     * e.g.<br>
     * ●元データ：11件<br>
     * ●InsertCount=10<br>
     *   FastInsert対象は10件です。<br>
     * ●InsertCount=9<br>
     *   FastInsert対象は9件、<br>
     *   残り2件は別のINSERT文１つでまとめてINSERTされます。<br>
     */
    private IntegerProperty _insertCount =
        new IntegerProperty("InsertCount", false, false, 1L);
        
    //--------------------------------------------------------------------------
    // メソッド
    //--------------------------------------------------------------------------
    /**
     * コンストラクタ
     */
    public FastInsertComponent()
    {
        registProperty(_insertCount);
    }

    /**
     *  ＜オーバーライド＞<br>
     *  スーパークラスからコールされ「INSERT」文を作成します。<br>
     */
    protected String createSQL(ExecuteContext context,
                               Connection con,
                               String tableName) throws SQLException
    {
        // Because the size is read from InsertCount on every call, changing that property before a
        // statement is created changes how many row groups the SQL holds.
        int size = _insertCount.intValue();
        return createSQL(context, con, tableName, size);
    }
    
    private String createSQL(
             ExecuteContext context, Connection con, String tableName, int size)
    throws SQLException
    {
        MetaData meta = MetaData.getInstance(con);
        
        List<RDBInputProperty.Info> fieldList = getFieldList();
        StringBuilder buf = new StringBuilder();
        // Oracle gets one INTO clause per row, each repeating the table and column list; for
        // columns A and B and size 2 the shape is INSERT ALL INTO t (A,B) VALUES(?,?) INTO t (A,B)
        // VALUES(?,?) SELECT * FROM DUAL, with names quoted through MetaData.
        if (_dbtype == DBType.ORACLE)
        {
            // insert命令
            buf.append("INSERT ALL ");
            for (int i = 0; i < size; i++)
            {
                // 表名
                buf.append("INTO ");
                meta.quoteIdentifier(buf, tableName);
                // 表项名
                buf.append(" (");
                // The first column is written without a comma and the rest with a leading one, so
                // the field list must hold at least one entry for get(0) to succeed.
                meta.quoteIdentifier(buf, fieldList.get(0).getName(), true);
                for (int j = 1; j < fieldList.size(); j++)
                {
                    buf.append(",");
                    meta.quoteIdentifier(buf, fieldList.get(j).getName(), true);
                }
                // 要赋值的变量
                buf.append(") VALUES(?");
                for (int j = 1; j < fieldList.size(); j++)
                {
                    buf.append(",?");
                }
                buf.append(") ");
            }
            // INSERT ALL must end with a subquery; selecting from DUAL yields one row, so each
            // INTO clause inserts exactly once.
            buf.append("SELECT * FROM DUAL");
        }
        else
        {
        	  // insert命令
            buf.append("INSERT INTO ");
				// 表名
            meta.quoteIdentifier(buf, tableName);
				// 表项名
            buf.append(" (");
            meta.quoteIdentifier(buf, fieldList.get(0).getName(), true);
            for (int j = 1; j < fieldList.size(); j++)
            {
                buf.append(",");
                meta.quoteIdentifier(buf, fieldList.get(j).getName(), true);
            }
            // 要赋值的变量
            buf.append(") VALUES");
            // Other databases get one column list followed by size placeholder groups separated by
            // commas, e.g. size 3 with two columns gives VALUES(?,?),(?,?),(?,?); in both branches
            // the placeholders run row by row, which is the order doExecute binds them.
            for(int i = 0; i < size; i++)
            {
                if(i != 0) buf.append(",");

                buf.append("(?");
                for (int j = 1; j < fieldList.size(); j++)
                {
                    buf.append(",?");
                }
                buf.append(")");
            }
        }

        return buf.toString();
    }
    
    /**
     *  ＜オーバーライド＞<br>
     *  INSERTレコード数毎に更新処理スレッドへ実行状況をnotifyします<br>
     */
    protected void doExecute(
        ExecuteContext context, String tableName, PreparedStatement stmt)
    throws SQLException, FlowException
    {
        // The update count starts at zero and is raised only after statements actually run, so in
        // batch mode it trails the bound records until a batch is sent.
        long cnt = 0;
        _updateCount.setValue(cnt);

        // ---------------------------------------------
        // 入力ストリームを取得
        // ---------------------------------------------
        StreamDataObject stream = getInputConnector().getStream();

        // ---------------------------------------------
        // 設定値取得
        // ---------------------------------------------
        List<RDBInputProperty.Info> fieldList = getFieldList();
        int recCount = stream.getRecordCount();
        int insertCount = _insertCount.intValue();
        // Number of full statements: with 11 records and InsertCount 9 this is 1, leaving 11 % 9 =
        // 2 records for the remainder statement. InsertCount must be at least 1, since 0 makes
        // this division throw ArithmeticException.
        int multiCount = recCount / insertCount;
        int batchCount = _batchCount.intValue();

        int batchSize = 0;

        // ---------------------------------------------
        // データ更新
        // ---------------------------------------------
        Record record = stream.getRecord();
        for (int i = 0; i < multiCount; i++)
        {
            stmt.clearParameters();
            // Parameter indexes keep counting across all records of one statement, so record j,
            // field k gets index j × fieldCount + k + 1; with 3 fields the second record uses 4 to
            // 6.
            int idx = 0;
            for (int j = 0; j < insertCount; j++)
            {
                // 设定相应变量值
                for (int k = 0; k < fieldList.size(); k++)
                {
                    ColumnInfo col = fieldList.get(k).getColumnInfo();
                    com.pelvonia.asteria.util.rdb.RDBUtil.setSQLTypeParameter(stmt, ++idx,
                             col.getType(), record.getValue(k), _supportNvarchar);
                }
                // The stream is walked as a chain of records, and the loops below stop when
                // nextRecord yields null.
                record = record.nextRecord();
                cnt++;
            }
            // SQL执行
            if(batchCount == 0)
            {
                // BatchCount 0 means no batching: each filled statement runs immediately and
                // progress is reported after each one.
                stmt.executeUpdate();
                _updateCount.setValue(cnt);
                context.notifyRunning();
            }
            else
            {
                //Batch実行？
                stmt.addBatch();

                // Each addBatch queues one multi-row execution, and the batch is sent once
                // BatchCount executions are queued, e.g. BatchCount 5 with InsertCount 100 sends
                // 500 rows per executeBatch.
                if(++batchSize == batchCount)
                {
                    stmt.executeBatch();
                    _updateCount.setValue(cnt);

                    batchSize = 0;
                    context.notifyRunning();
                }
            }
        }

        // Sends the last partial batch, which stays queued when multiCount is not a multiple of
        // BatchCount.
        if(batchSize > 0)
        {
            stmt.executeBatch();
            _updateCount.setValue(cnt);
            context.notifyRunning();
        }
        
        // 余りのデータを処理
        if (record != null)
        {
            PreparedStatement tempStmt = null;
            try
            {
                // This branch runs only when records remain, so the remainder lies between 1 and
                // insertCount − 1; when there are fewer records than InsertCount, multiCount is 0
                // and every record lands here.
                int modCount = recCount % insertCount;
                // InsertCount holds the remainder only while the statement is created, and the
                // finally block restores the configured value even if creation throws.
                _insertCount.setValue(modCount);
                try
                {
                    tempStmt =
                        createStatement(context, stmt.getConnection(), tableName);
                }
                finally
                {
                    _insertCount.setValue(insertCount);    
                }

                int idx = 0;
                // All remaining records are bound into the single tempStmt with one running index,
                // and that statement is executed once without batching.
                while(record != null)
                {
                    // 设定相应变量值
                    for (int i = 0; i < fieldList.size(); i++)
                    {
                        ColumnInfo col = fieldList.get(i).getColumnInfo();
                        com.pelvonia.asteria.util.rdb.RDBUtil.setSQLTypeParameter(tempStmt, ++idx,
                            col.getType(), record.getValue(i), _supportNvarchar);
                    }
                    // 下一つレコード
                    record = record.nextRecord();
                    cnt++;
                }
                tempStmt.executeUpdate();
                
                _updateCount.setValue(cnt);
            }
            // 关闭联源
            finally
            {
                // tempStmt is created in this method, so it is closed here, unlike stmt, which is
                // passed in.
                if (tempStmt != null)
                {
                	tempStmt.close();
                }
            }            
        }
    }
}
