/*
 * Writes the records of a flow's input stream into a relational table through JDBC, in one of five
 * modes: insert, update, delete, insert-then-update or update-then-insert. init obtains the
 * RDBConnection, registers that connection's transaction and builds the Table helper via doInit.
 * execute registers the transactions again, rebuilds the Table if the TableName property changed,
 * dispatches on Mode, publishes row counts through the count properties and then passes the stream
 * on. The mode methods share _table, _execCount and the counter properties. rollback zeroes those
 * counters, term closes the table and drops the connection, and cancel interrupts the table's
 * current statement; init must have succeeded before execute, which uses _table.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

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

public abstract class JDBCPutComponent extends SimpleComponent 
implements Transaction {
    /**
     * Message keys given to getMessage, except KEY_FIELD_NOT_FOUND, which MyCompiler parses into
     * the int error code 1.
     */
    static private final String KEY_FIELD_NOT_FOUND = "1";
    static private final String UPDATE_COUNT = "2";
    static private final String CHAINED_SQLEXCEPTION = "101";
    
    /**
     * MODE_UPDATE also occurs inside both upsert mode names, and MyCompiler's indexOf check relies
     * on that to cover all three modes.
     */
    static private final String MODE_INSERT = "Insert";
    static private final String MODE_UPDATE = "Update";
    static private final String MODE_INSERT_UPDATE = "Insert/Update";
    static private final String MODE_UPDATE_INSERT = "Update/Insert";
    static private final String MODE_DELETE = "Delete";
    
    /**
     * Set on FlowExceptions raised while obtaining the connection; the same number is given to
     * _connectException, which ties that property to this failure state.
     */
    static private final int STATE_CONNECT = 1; //$getConnection
    
    /**
     * Called from the _connection field initializer, which runs during construction before any
     * subclass fields are assigned, so an override must return a value without relying on subclass
     * instance state.
     */
    protected String getConnectionType(){
        return "RDBConnection";
    }

    private ConnectionProperty _connection = 
            new ConnectionProperty(
                    getConnectionType(), "Connection");
    /**
     * Defaults to Insert; the allowed values are added in the constructor.
     */
    private EnumProperty _mode = new EnumProperty("Mode", true, false, MODE_INSERT);
    private StringProperty _tableName = new StringProperty("TableName", true, true);
    private JDBCInputProperty _fields = new JDBCInputProperty("Field(Input)");
    
    /**
     * Total rows affected in the last execution; the two upsert counters split that total into
     * update and insert parts.
     */
    private IntegerProperty _updateCount = new IntegerProperty("UpdateCount", false, true);
    private IntegerProperty _upsertUpdateCount = new IntegerProperty("UpsertUpdateCount", false, true);
    private IntegerProperty _upsertInsertCount = new IntegerProperty("UpsertInsertCount", false, true);
    
    private ExceptionProperty _connectException = new ExceptionProperty("ConnectException", STATE_CONNECT);

    /**
     * Default 0, handed unchanged to Table.setQueryTimeout in doInit.
     */
    private IntegerProperty _timeout = new IntegerProperty("QueryTimeout", false, true, 0);
    /**
     * Default 1; doInit applies it only in the Insert, Update and Delete modes, because the upsert
     * modes need each post's result or exception immediately.
     */
    private IntegerProperty _batchCount = new IntegerProperty("BatchCount", false, false, 1);
    
    /**
     * Assigned in init and set back to null in term.
     */
    private RDBConnection _rcon = null;
    private Table _table = null;
    /**
     * Running row total for one execute call; it becomes the sentinel -1 once any negative count
     * is seen (see updateExecCount).
     */
    private int _execCount = 0;
    /**
     * Read from the connection in init and passed to every setValue call.
     */
    private boolean _supportNvarchar = false;
    
    /**
     * Both connectors take stream data (type 16), and the input allows one link; the five modes
     * are then listed as the enumeration choices and every property is registered.
     */
    public JDBCPutComponent(){
        // 16: ストリームを受け付ける
        getInputConnector().setAcceptType(16);
        getInputConnector().setAcceptLinkCount(1);
        
        getOutputConnector().setAcceptType(16);
        
        _mode.addEnumeration(MODE_INSERT);
        _mode.addEnumeration(MODE_UPDATE);
        _mode.addEnumeration(MODE_INSERT_UPDATE);
        _mode.addEnumeration(MODE_UPDATE_INSERT);
        _mode.addEnumeration(MODE_DELETE);
        
        registerProperty(_connectException);
        registerProperty(_connection);
        registerProperty(_mode);
        registerProperty(_tableName);
        registerProperty(_fields);
        registerProperty(_updateCount);
        registerProperty(_upsertUpdateCount);
        registerProperty(_upsertInsertCount);
        registerProperty(_batchCount);
        registerProperty(_timeout);
    }

    // initでは失敗した場合どうあがいても
    // ストリームをオープンすることができないので
    // connectExceptionをスローしておく.
    
    public void init(ExecuteContext context) throws FlowException {
        try {
            // A failure here is tagged with STATE_CONNECT before it is rethrown, so it is reported
            // as a connect failure.
            _rcon = (RDBConnection)context.getConnection(_connection);
        } catch(FlowException e){
            e.setState(STATE_CONNECT);
            throw e;
        }
        _supportNvarchar = _rcon.supportNvarchar();
        // このコンポーネントで使用するコネクションに対してTransactionを登録する
        context.addTransaction(context.getConnectionTransaction(_connection));
        // 初期化 
        try {
            // On an SQLException, term closes any half-built table and clears the connection
            // before the error is rethrown as a FlowSQLException.
            doInit(context);
        } catch(SQLException e){
            term(context);
            throw new FlowSQLException(e);
        }
    }
    
    /**
     * Builds a fresh Table for the configured table name, closing the previous one first, then
     * applies the timeout, batch size, column list and optional debug listener; both init and
     * execute (on a table-name change) call it.
     */
    private void doInit(ExecuteContext context) throws SQLException {
        if(_table != null){
            _table.close();
        }
        _table = Table.getInstance(_rcon.getConnection(), _tableName.strValue());
        
        _table.setQueryTimeout(_timeout.intValue());
        
        try {
            String mode = _mode.strValue();
            if(mode.equals(MODE_INSERT) || 
                mode.equals(MODE_UPDATE) ||
                mode.equals(MODE_DELETE)){
                // If the batch count property throws a PropertyException, the catch below swallows
                // it and the Table keeps its own default batch setting.
                _table.setBatchCount(_batchCount.intValue());
            }
        } catch(PropertyException e){
        }
        
        // keyの登録
        List<String> list = _fields.getKeyList();
        // Key columns are registered first with the key flag true; the value columns follow with
        // false.
        for(int i = 0; i < list.size(); i++){
            String name = list.get(i);
            _table.addColumnInfo(new ColumnInfo(name, true));
        }
        // key以外のカラムの登録
        list = _fields.getValueList();
        for(int i = 0; i < list.size(); i++){
            String name = list.get(i);
            _table.addColumnInfo(new ColumnInfo(name, false));
        }
        
        // The SQL listener is attached only while debug info is enabled, so normal runs skip the
        // extra logging.
        if(context.isDebugInfoEnabled()){
            _table.setTableSQLListener(new MyListener(context));
        }
    }
    
    @Override
    public void commit(ExecuteContext context) {
    }
    
    /**
     * No database work happens here, since the connection's own transaction does the rollback;
     * only the counters are cleared so the outputs stop reporting rows that were undone. commit
     * leaves them as they are.
     */
    public void rollback(ExecuteContext context) {
        // カウンタのリセット
        _updateCount.setValue(0);
        _upsertUpdateCount.setValue(0);
        _upsertInsertCount.setValue(0);
    }
    
    /**
     * Any close error goes to the context instead of being thrown, so the connection reference is
     * cleared in every case.
     */
    public void term(ExecuteContext context){
        try {
            if(_table != null){
                _table.close();
            }
        } catch (SQLException e) {
            context.error(e);
        }
        _rcon = null;
    }
    
    /**
     * Returns true whenever a table exists, even if cancelling it threw; returns false before init
     * or after doInit has failed to create a table.
     */
    public boolean cancel(){
        if(_table != null){
            try {
                _table.cancel();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
    
    public boolean execute(ExecuteContext context) throws FlowException {
        
        // 初期化時のコネクションからとってきたTransactionを
        // executingのタイミングで改めて登録する.
        
        context.addTransaction(context.getConnectionTransaction(_connection));
        
        // Mode is read once here; the counters are then reset so each execution reports only its
        // own rows.
        String mode = _mode.strValue();
        _execCount = 0;
        // カウンタのリセット
        _updateCount.setValue(0);        
        _upsertUpdateCount.setValue(0);
        _upsertInsertCount.setValue(0);
        
        try {
            // If TableName now differs from the table built earlier, the Table and its column
            // setup are rebuilt before any row is written.
            if(_table.getName().equals(_tableName.strValue()) == false){
                doInit(context);
            }
            // 処理ごとにトランザクションを登録する.
            // 例)Update後,commitすれば,次の処理のためにUpdateを別途登録する.
            context.addTransaction(this); // for rollback
            
            if(mode.equals(MODE_INSERT)){
                doInsert(context);
            } else if(mode.equals(MODE_UPDATE)){
                doUpdate(context);
            } else if(mode.equals(MODE_INSERT_UPDATE)){
                doInsertUpdate(context);
            } else if(mode.equals(MODE_UPDATE_INSERT)){
                doUpdateInsert(context);
            } else if(mode.equals(MODE_DELETE)){
                doDelete(context);                
            } else {
                // Reached only for a Mode value outside the five names above.
                throw new IllegalStateException();
            }            
            // Written after the mode method returns, so it also includes rows flushed by the final
            // executeBatch.
            _updateCount.setValue(_execCount);
            if(context.isDebugInfoEnabled()){
                context.debugInfo(
                        getMessage(
                                UPDATE_COUNT, 
                                Integer.toString(_execCount)));                
            }
        } catch (SQLException e) {
            // 連鎖したSQLExceptionのメッセージを出力する
            if(context.isDebugInfoEnabled()){
                // Only the chained SQLException's message is logged in debug mode; the original
                // exception still propagates as a FlowSQLException.
                String msg = JDBCUtil.getNextExceptionMessage(e);
                if(msg != null){
                    context.debugInfo(getMessage(CHAINED_SQLEXCEPTION, msg));
                }
            }
            throw new FlowSQLException(e);
        } 
        // 処理できた
        passStream();
        // passStream has already forwarded the input stream to the output connector at this point.
        return true;
    }
    
    /**
     * Adds non-negative counts, for example 3 then 2 gives 5. A negative count forces -1, and once
     * the total is -1 later non-negative counts are ignored, so the total stays -1 for the rest of
     * the run.
     */
    private void updateExecCount(int cnt){
        if(cnt >= 0 && _execCount >= 0){
            _execCount += cnt;
        } else if(cnt < 0){
            _execCount = -1;
        }
    }
    
    /**
     * For every input stream, each record is written to the table as an insert and posted; after
     * all streams, executeBatch flushes rows still waiting in a partial batch.
     */
    private int doInsert(ExecuteContext context) 
    throws SQLException, FlowException {
        StreamDataObject[] streams = getInputConnector().getStreamArray();
        
        for(int i = 0; i < streams.length; i++){
            FieldDefinition fd = streams[i].getFieldDefinition();
            Record record = streams[i].getRecord();
            try {
                int len = fd.getFieldCount();
                while(record != null){
                    // Tableに値をセットする
                    _table.beginInsert();
                    // Fields map by position: stream field j goes to configured column j. If the
                    // stream has fields A and B and the configured columns are X and Y, X gets A's
                    // value and Y gets B's.
                    for(int j = 0; j < len; j++){
                        String name = fd.getField(j).getName();
                        _table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
                    }
                    // dbへ反映
                    updateExecCount(_table.post());
                    // Updated after every post so that the count property shows progress while the
                    // loop runs.
                    _updateCount.setValue(_execCount);
                    record = record.nextRecord();
                    context.notifyRunning();
                }
            } finally {
                // record is non-null here only when the loop ended with an exception, so the
                // remaining record resources are released only on that path.
                if(record != null){
                    record.closeResources();
                }
            }
        }
        // バッチ実行があれば実行する
        updateExecCount(_table.executeBatch());
        
        return _execCount;
    }
    
    /**
     * Same loop as doInsert, but each record is posted as an update.
     */
    private int doUpdate(ExecuteContext context) 
    throws SQLException, FlowException 
    {
        StreamDataObject[] streams = getInputConnector().getStreamArray();
        
        for(int i = 0; i < streams.length; i++){
            FieldDefinition fd = streams[i].getFieldDefinition();
            Record record = streams[i].getRecord();
            try {
                int len = fd.getFieldCount();
                while(record != null){
                    // Tableに値をセットする
                    _table.beginUpdate();
                    for(int j = 0; j < len; j++){
                        String name = fd.getField(j).getName();
                        _table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
                    }
                    // dbへ反映
                    updateExecCount(_table.post());
                    _updateCount.setValue(_execCount);
                    record = record.nextRecord();
                    context.notifyRunning();
                    
                }
            } finally {
                if(record != null){
                    record.closeResources();
                }
            }
        }
        // バッチ実行があれば実行する
        updateExecCount(_table.executeBatch());
        
        return _execCount;
    }
    
    /**
     * Same loop as doInsert, but each record is posted as a delete; every input field is set, as
     * in the other modes.
     */
    private int doDelete(ExecuteContext context) 
    throws SQLException, FlowException 
    {
        StreamDataObject[] streams = getInputConnector().getStreamArray();
        
        for(int i = 0; i < streams.length; i++){
            FieldDefinition fd = streams[i].getFieldDefinition();
            Record record = streams[i].getRecord();
            try {
                int len = fd.getFieldCount();
                while(record != null){
                    // Tableに値をセットする
                    _table.beginDelete();
                    for(int j = 0; j < len; j++){
                        String name = fd.getField(j).getName();
                        _table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
                    }
                    // dbへ反映
                    updateExecCount(_table.post());
                    _updateCount.setValue(_execCount);
                    record = record.nextRecord();
                    context.notifyRunning();
                }
            } finally {
                if(record != null){
                    record.closeResources();
                }
            }
        }
        // バッチ実行があれば実行する
        updateExecCount(_table.executeBatch());
        
        return _execCount;
    }
        
    /**
     * Tries an insert for each record; if that throws, it sets the same values as an update.
     * Counts are added directly, without updateExecCount's -1 rule, and no executeBatch runs
     * because this mode never sets a batch count. Example: three records, two inserted and one
     * update hitting one row, give insert 2, update 1, total 3.
     */
    private int doInsertUpdate(ExecuteContext context) 
    throws SQLException, FlowException
    {   
        long insertCount = 0;
        long updateCount = 0;
        
        StreamDataObject[] streams = getInputConnector().getStreamArray();
        
        for(int i = 0; i < streams.length; i++){
            FieldDefinition fd = streams[i].getFieldDefinition();
            Record record = streams[i].getRecord();
            try {
                int len = fd.getFieldCount();
                while(record != null){
                    // insertの設定
                    _table.beginInsert();
                    for(int j = 0; j < len; j++){
                        String name = fd.getField(j).getName();
                        _table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
                    }
                    try {
                        // 挿入を試みる
                        int cnt = _table.post();
                        _execCount += cnt;
                        insertCount += cnt;
                        _updateCount.setValue(_execCount);
                        _upsertInsertCount.setValue(insertCount);
                    } catch(SQLException e){
                        // 失敗した場合,更新を試みる.
                        _table.beginUpdate();
                        for(int j = 0; j < len; j++){
                            String name = fd.getField(j).getName();
                            _table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
                        }
                        int cnt = _table.post();
                        // If the update also matches no row, the original insert exception is
                        // rethrown, so that record's failure is not lost.
                        if(cnt == 0){
                            throw e;
                        }
                        _execCount += cnt;
                        updateCount += cnt;
                        _updateCount.setValue(_execCount);
                        _upsertUpdateCount.setValue(updateCount);
                    }
                    record = record.nextRecord();
                    context.notifyRunning();
                }
            } finally {
                if(record != null){
                    record.closeResources();
                }
            }
        }
        return _execCount;
    }
    
    /**
     * Tries an update for each record and falls back to an insert only when the update reports
     * zero rows. An exception from either post propagates, and the insert's count, even 0, is
     * recorded as inserted.
     */
    private int doUpdateInsert(ExecuteContext context) 
    throws SQLException, FlowException
    {         
        long insertCount = 0;
        long updateCount = 0;
        
        StreamDataObject[] streams = getInputConnector().getStreamArray();
        
        for(int i = 0; i < streams.length; i++){
            FieldDefinition fd = streams[i].getFieldDefinition();
            Record record = streams[i].getRecord();
            try {
                int len = fd.getFieldCount();
                while(record != null){
                    // updateの設定
                    _table.beginUpdate();
                    for(int j = 0; j < len; j++){
                        String name = fd.getField(j).getName();
                        _table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
                    }
                    int n = _table.post();
                    if(n == 0){
                        // 更新対象がなければ挿入を試みる.
                        _table.beginInsert();
                        for(int j = 0; j < len; j++){
                            String name = fd.getField(j).getName();
                            _table.setValue(_fields.getFieldName(j), record.getValue(name), _supportNvarchar);
                        }
                        n = _table.post();
                        insertCount += n;
                        _upsertInsertCount.setValue(insertCount);
                    } else {
                        updateCount += n;
                        _upsertUpdateCount.setValue(updateCount);
                    }
                    // Whichever post ran last supplies n, so each record adds to the total once.
                    _execCount += n;
                    _updateCount.setValue(_execCount);
                    record = record.nextRecord();
                    context.notifyRunning();
                }
            } finally {
                if(record != null){
                    record.closeResources();
                }
            }
        }
        return _execCount;
    }
    
    /**
     * After compilation, rejects Update, Insert/Update, Update/Insert and Delete setups that have
     * no key field, reporting error code 1; Insert alone needs no key. A PropertyException while
     * reading Mode skips the check.
     */
    protected class MyCompiler extends ComponentCompiler {
        
        public MyCompiler(JDBCPutComponent component){
            super(component);
        }
        
        protected void postCompile(){

            try {
                String mode = _mode.strValue();
                if(mode != null){
                    if((mode.indexOf(MODE_UPDATE) != -1) 
                    || (mode.equals(MODE_DELETE))){
                        if(_fields.getKeyList().size() == 0){
                            this.onComponentError(
                                    Integer.parseInt(KEY_FIELD_NOT_FOUND));
                        }
                    }
                } // end if(mode != null)
            } catch (PropertyException e) {
                // ignore
            }
        }
    }
    
    /**
     * Sends the text of each SQL statement the Table prepares to the flow's debug output; doInit
     * installs it only when debug info is enabled.
     */
    private static class MyListener implements TableSQLListener {
        private ExecuteContext _context;
        public MyListener(ExecuteContext context){
            _context = context;
        }
        public void sqlPrepared(String sql) {
            _context.debugInfo(sql);;
        }
    }
}
