/*
 * Runs a configured SQL query over a relational connection taken from the execution context and
 * publishes the rows as the component's output stream. init resolves the connection, picks the
 * result-set scroll and concurrency types from the loop and filter settings and from optional
 * connection parameters, then calls doInit. doInit builds a plain Statement or a
 * PreparedStatement, depending on whether named parameters were found in the SQL. execute runs the
 * query and either emits all rows at once or, in loop mode, emits the first row or batch and keeps
 * the ResultSet open so executeLoop can emit the rest. term closes the ResultSet and statement and
 * clears per-run state, and cancel aborts a running statement.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSet;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.RDBUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.BooleanHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class RDBGetComponent extends SimpleComponent
{
    public static final String COMPONENT_NAME = "RDB(Get)";

    public String getComponentName()
    {
        return COMPONENT_NAME;
    }

    /**
     * Message codes for ComponentExceptionByMessageCode: PARAMETER_MISMATCH when the SQL names a
     * parameter missing from SQLParameter, RECORD_NOT_FOUND when the query returns no row, and
     * FILTER_RECORD_NOT_FOUND when the start-row filter leaves nothing.
     */
    public static final String PARAMETER_NOT_CLOSED = "1";
    public static final String PARAMETER_MISMATCH = "2";
    public static final String RECORD_NOT_FOUND = "3";
    public static final String FILTER_RECORD_NOT_FOUND = "4";

    private static final String MODE_SQL = "SQL";
    private static final String MODE_SQL_MANUAL = "SQL(Manual)";

    /**
     * State codes attached to thrown exceptions, matching the states given to the two
     * ExceptionProperty fields below; executeLoop also returns STATE_RECORD_NOT_FOUND to signal
     * that no rows are left.
     */
    private static final int STATE_CONNECT = 1;
    private static final int STATE_RECORD_NOT_FOUND = 2;

    private ConnectionProperty _connection = new ConnectionProperty("RDBConnection", "Connection");
    private EnumProperty _mode = new EnumProperty("Mode", true, false, MODE_SQL);
    private StringProperty _sql = new StringProperty("SQL", true, true);
    private RDBGetSQLParameter _param = new RDBGetSQLParameter("SQLParameter");
    private BooleanProperty _loop = new BooleanProperty("LoopProcess", false, false, false);
    private BooleanProperty _zeroException = new BooleanProperty("CountZeroException", false, false, true);
    private IntegerProperty _recordCount = new IntegerProperty("RecordCount", false, true);
    private ExceptionProperty _recordNotFound = new ExceptionProperty("RecordNotFoundException", STATE_RECORD_NOT_FOUND);
    private ExceptionProperty _connectException = new ExceptionProperty("ConnectException", STATE_CONNECT);
    /**
     * A timeout of 0 leaves the statement's timeout as it is.
     */
    private IntegerProperty _timeout = new IntegerProperty("QueryTimeout", false, true, 0L);
    private BooleanProperty _recordFilter = new BooleanProperty("RecordFilter", false, false, false);
    /**
     * StartRow is 1-based and values below 1 are treated as 1; a GetCount of 0 or less means no
     * limit.
     */
    private IntegerProperty _startRow = new IntegerProperty("StartRow", false, true, 1L);
    private IntegerProperty _getCount = new IntegerProperty("GetCount", false, true, 0L);
    /**
     * Rows per loop iteration; 1 selects the mode in which each iteration reads the current row of
     * the open ResultSet directly instead of copying a batch.
     */
    private IntegerProperty _getByLoop = new IntegerProperty("GetByLoop", true, true, 1L);
    private BooleanProperty _transaction = new BooleanProperty("Transaction", false, false, true);
    private BooleanProperty _transformSQLParameter = new BooleanProperty("TransformSQLParameter", false, false, true);
    /**
     * A negative fetch size skips setFetchSize entirely.
     */
    private IntegerProperty _fetchSize = new IntegerProperty("FetchSize", false, false, 1000L);

    /**
     * SQL text the current statement was built from; in the plain Statement branch it is replaced
     * by the text actually executed.
     */
    private String _sqlString = null;
    /**
     * Parameter names in the order parseSQL found them, so entry i binds to position i + 1; null
     * when a plain Statement is used.
     */
    private List _paramList = null;

    private Statement _statement = null;
    private RDBConnection _rcon = null;
    /**
     * Set through the BooleanHolder filled by parseSQL; while true, execute rebuilds the statement
     * on every call.
     */
    private boolean _useReplace = false;

    /**
     * Rows already emitted in filtered loop mode, compared against GetCount to stop the loop.
     */
    private int _filterCount = 0;
    private boolean _supportNvarchar = false;

    private ResultSet _resultSet = null;
    private StreamDataResultSetForLoop _loopStream = null;
    /**
     * Chosen in init and used by doInit when creating the statement; reset to forward-only if the
     * driver hands back no statement for the requested type.
     */
    private int SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
    private int CONCUR_TYPE = ResultSet.CONCUR_READ_ONLY;
    /**
     * Whether the last batch factory reported more rows; executeLoop stops at once when it is
     * false.
     */
    private boolean _hasNextRecord = true;

    public RDBGetComponent()
    {
        //入力パラメタは全て入力可能とするが、出力は１つに限定する。
        getInputConnector().setAcceptType(511);
        getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
        getOutputConnector().setAcceptType(16);

        _mode.addEnumeration(MODE_SQL);
        _mode.addEnumeration(MODE_SQL_MANUAL);

        registProperty(_recordNotFound);
        registProperty(_connectException);
        registProperty(_connection);
        registProperty(_mode);
        registProperty(_sql);
        registProperty(_param);
        registProperty(_loop);
        registProperty(_zeroException);
        registProperty(_recordCount);
        registProperty(_timeout);
        registProperty(_recordFilter);
        registProperty(_startRow);
        registProperty(_getCount);
        registProperty(_getByLoop);
        registProperty(_transaction);
        registProperty(_transformSQLParameter);
        registProperty(_fetchSize);
    }

    /**
     * ループ処理が実行可能か否かを返す。
     *
     * @return 実行可能な場合はtrue。
     */
    public boolean loopPossibility()
    {
        return _loop.booleanValue();
    }

    @Override
    public void init(ExecuteContext context) throws FlowException
    {
        try
        {
            // The configured connection must be an RDBConnection, since the cast fails otherwise.
            _rcon = (RDBConnection)context.getConnection(_connection);
        }
        catch(FlowException e)
        {
            // Tagging the state lets the ConnectException property handle a failure to obtain the
            // connection.
            e.setState(STATE_CONNECT);
            throw e;
        }

        _supportNvarchar = _rcon.supportNvarchar();

        try
        {
            SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
            // A scrollable result set is requested only when there is no loop and no filter and
            // the driver supports scrolling; execute can then wrap it in StreamDataResultSet
            // instead of copying every row.
            if (!_loop.booleanValue() && FlowEngine.canScrollJDBCDriver(_rcon.getDriverName()) && !_recordFilter.booleanValue())
            {
                SCROLL_TYPE = ResultSet.TYPE_SCROLL_INSENSITIVE;
            }
            // Connection parameters override the defaults; an unrecognised value leaves the
            // current type unchanged.
            if (_rcon.hasParameter("asteria_resultset_updatable"))
            {
                String value = _rcon.getParameter("asteria_resultset_updatable");
                if ("CONCUR_READ_ONLY".equals(value))
                {
                    CONCUR_TYPE = ResultSet.CONCUR_READ_ONLY;
                    context.info("change resultset concurrency : CONCUR_READ_ONLY[" + CONCUR_TYPE + "]");
                }
                else if ("CONCUR_UPDATABLE".equals(value))
                {
                    context.info("change resultset concurrency : CONCUR_UPDATABLE[" + CONCUR_TYPE + "]");
                    CONCUR_TYPE = ResultSet.CONCUR_UPDATABLE;
                }
            }
            if (_rcon.hasParameter("asteria_resultset_scrollable"))
            {
                String value = _rcon.getParameter("asteria_resultset_scrollable");
                if ("TYPE_SCROLL_INSENSITIVE".equals(value))
                {
                    SCROLL_TYPE = ResultSet.TYPE_SCROLL_INSENSITIVE;
                    context.info("change resultset type : TYPE_SCROLL_INSENSITIVE[" + SCROLL_TYPE + "]");
                }
                else if ("TYPE_SCROLL_SENSITIVE".equals(value))
                {
                    SCROLL_TYPE = ResultSet.TYPE_SCROLL_SENSITIVE;
                    context.info("change resultset type : TYPE_SCROLL_SENSITIVE[" + SCROLL_TYPE + "]");
                }
                else if ("TYPE_FORWARD_ONLY".equals(value))
                {
                    SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
                    context.info("change resultset type : TYPE_FORWARD_ONLY[" + SCROLL_TYPE + "]");
                }
            }

            doInit(context);
        }
        catch(FlowException e)
        {
            // Releases anything doInit opened before failing, so no statement is left open after
            // the exception.
            term(context);
            throw e;
        }
    }

    /**
     * Closes the ResultSet before its Statement; close errors are only logged, so cleanup always
     * reaches the field resets.
     */
    public void term(ExecuteContext context)
    {
        if (_resultSet != null)
        {
            try {
                _resultSet.close();
            }
            catch (SQLException e)
            {
                context.error(e);
            }
            _resultSet = null;
        }
        if (_statement != null)
        {
            try
            {
                _statement.close();
            }
            catch (SQLException e)
            {
                context.error(e);
            }
            _statement = null;
        }
        _rcon = null;
        _sqlString = null;
        _paramList = null;
        _loopStream = null;
        _useReplace = false;
        _filterCount = 0;
    }

    /**
     * Builds _statement from the current SQL property; it can run more than once per run, because
     * execute calls it again when the SQL changes or replacement is needed.
     */
    private void doInit(ExecuteContext context) throws FlowException
    {
        _sqlString = _sql.strValue();
        _paramList = null;

        // Closes any earlier statement first, since doInit is called again from execute.
        if (_statement != null)
        {
            try
            {
                _statement.close();
            }
            catch (SQLException e)
            {
                context.error(e);
            }
            _statement = null;
        }
        try
        {
            Connection conn = _rcon.getConnection();

            // parseSQL fills arrList with the parameter names it finds and sets b when the SQL
            // needs replacement.
            ArrayList arrList = new ArrayList(_param.size());
            BooleanHolder b = new BooleanHolder(false);

            boolean transform = _transformSQLParameter.booleanValue();
            // With TransformSQLParameter off, the SQL is sent verbatim and no parameter binding
            // happens.
            String sql = transform ?
                RDBComponentHelper.parseSQL(_sqlString, arrList, _param, b) : _sqlString;
            context.debugInfo(sql);

            _useReplace = b.b;
            if (arrList.size() == 0 || transform == false)
            {
                //SQLの文法がNoPreparedStmtなら、PreparedStatementは発行してはいけない。
                _statement = conn.createStatement(SCROLL_TYPE, CONCUR_TYPE);
                // If the driver returns no statement for the requested type and concurrency, a
                // default statement is used and SCROLL_TYPE is set to forward-only so it reflects
                // what was actually created.
                if (_statement == null)
                {
                    SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
                    _statement = conn.createStatement();
                }
                _sqlString = sql;

                // Any failure to set the fetch size is logged at debug level and ignored, because
                // the fetch size is only a hint to the driver.
                if(_fetchSize.intValue() >= 0)
                {
                    try
                    {
                        _statement.setFetchSize(_fetchSize.intValue());
                        context.debug("FetchSize. value = " + _statement.getFetchSize());
                    }
                    catch (Exception ex)
                    {
                        context.debug("Set FetchSize Error.", ex);
                    }
                }
                return;
            }
            else
            {
                Set keySet = _param.keySet();

                //SQL中のパラメタは全てSQLParameterに定義されている必要がある。
                for(int i = 0; i < arrList.size(); i++)
                {
                    // Each name found in the SQL must be defined in SQLParameter, otherwise
                    // PARAMETER_MISMATCH is thrown before any statement is prepared.
                    if (!keySet.contains(arrList.get(i)))
                        throw new ComponentExceptionByMessageCode(this, PARAMETER_MISMATCH);
                }
                _paramList = arrList;
                _statement = conn.prepareStatement(sql, SCROLL_TYPE, CONCUR_TYPE);
                if (_statement == null)
                {
                    SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
                    _statement = conn.prepareStatement(sql);
                }

                if(_fetchSize.intValue() >= 0)
                {
                    try
                    {
                        _statement.setFetchSize(_fetchSize.intValue());
                        context.debug("FetchSize. value = " + _statement.getFetchSize());
                    }
                    catch (Exception ex)
                    {
                        context.debug("Set FetchSize Error.", ex);
                    }
                }
                return;
            }
        }
        catch(SQLException e)
        {
            // SQL errors are wrapped so callers only deal with FlowException.
            throw new FlowSQLException(e);
        }
    }

    public boolean execute(ExecuteContext context) throws FlowException
    {
        /*
         * ResultSetが残っている場合は閉じる。
         */
        if (_resultSet != null)
        {
            try
            {
                _resultSet.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            _resultSet = null;
        }

        // The connection's transaction is registered on every execute when the entry is XA or
        // Transaction is set; executeLoop repeats this for each iteration.
        if(_rcon.getEntry().isXA() || _transaction.booleanValue())
            context.addTransaction(context.getConnectionTransaction(_connection));

        /*
         * _statementがnullの場合は、何らかのタイミングで_statementが落とされている。
         * 落としているのは、term。
         */
        if(_useReplace || _statement == null || !_sqlString.equals(_sql.strValue()))
            doInit(context);

        // Before this point the statement is rebuilt when replacement is active, when term dropped
        // it, or when the SQL property differs from _sqlString.
        try
        {
            int timeout = _timeout.intValue();
            if(timeout != 0)
                _statement.setQueryTimeout(timeout);

            ResultSet rs = null;
            // The binding path applies only to a PreparedStatement with transformation on;
            // clearParameters drops the bindings from the previous run.
            if (_statement instanceof PreparedStatement && _transformSQLParameter.booleanValue())
            {
                PreparedStatement ps = (PreparedStatement)_statement;
                ps.clearParameters();
                for(int i = 0; i < _paramList.size(); i++)
                {
                    int idx = i + 1;
                    final String key = (String)_paramList.get(i);
                    final Value value = _param.getValue(key);
                    final Integer sqlType = _param.sqlTypeMap.get(key);
                    // Without a JavaType recorded for the parameter, the value is bound by its own
                    // Value type; otherwise by the recorded SQL type, with the NVARCHAR support
                    // flag passed along.
                    if (sqlType == null)
                    {
                        context.debugInfo("component property is old version. please resetup SQLParameter");
                        RDBUtil.setValueTypeParameter(ps, idx, value);
                    }
                    else
                    {
                        RDBUtil.setSQLTypeParameter(ps, idx, sqlType.intValue(), value, _supportNvarchar);
                    }
                }
                rs = ps.executeQuery();
            }
            else
            {
                rs = _statement.executeQuery(_sqlString);
            }

            // This first next() already puts the cursor on row 1, which every stream builder below
            // starts from.
            if(!rs.next())
            {
                // With CountZeroException set, an empty result throws in the record-not-found
                // state; otherwise an empty list stream is emitted, RecordCount is set to 0 and
                // true is returned as in non-loop mode.
                if(_zeroException.booleanValue())
                    throw new ComponentExceptionByMessageCode(this, RECORD_NOT_FOUND, STATE_RECORD_NOT_FOUND);
                else
                {
                    setOutputStream(new StreamDataRecordByList(new ArrayList()));
                    _recordCount.setValue(0L);
                    return true;
                }
            }

            StreamFactory factory = getOutputConnector().getStreamFactory();
            StreamDataObject obj = null;
            // Kept so that term, the next execute, and executeLoop can reach the open cursor.
            _resultSet = rs;

            boolean ret = true;
            if(_loop.booleanValue())
            {
                if (_recordFilter.booleanValue())
                {
                    int start = _startRow.intValue();
                    // Skips rows up to StartRow; for example, with StartRow 3 the cursor is on row
                    // 1, and the loop advances it for i = 1 and 2 to land on row 3.
                    if (start < 1) start = 1;
                    //==================================================
                    //1始まり。
                    //==================================================
                    if (start > 1)
                    {
                        for(int i = 1; i < start; i++)
                            if(!rs.next())
                            {
                                if(_zeroException.booleanValue())
                                    throw new ComponentExceptionByMessageCode(this, FILTER_RECORD_NOT_FOUND, STATE_RECORD_NOT_FOUND);
                                else
                                {
                                    setOutputStream(new StreamDataRecordByList(new ArrayList()));
                                    _recordCount.setValue(0L);
                                    return true;
                                }
                            }
                    }
                    // The row under the cursor is the first one emitted, so one row has been
                    // counted.
                    _filterCount = 1;
                    int cnt = _getCount.intValue();

                    // With GetCount 1 the limit is already reached and true is returned; with
                    // GetCount 0 there is no limit and false keeps the loop going.
                    ret = cnt <= 0 ? false : (_filterCount >= cnt);

                }
                else
                {
                    ret = false;
                }

                if(_getByLoop.intValue() == 1)
                {
                    // Wraps the live ResultSet; each executeLoop advances the cursor and re-inits
                    // this same stream on the new row.
                    _loopStream = new StreamDataResultSetForLoop(rs, factory.getFieldDefinition(), _supportNvarchar);
                    obj = _loopStream;
                }
                else
                {
                    int byLoop = _getByLoop.intValue();
                    if (_recordFilter.booleanValue())
                    {
                        int getCount = _getCount.intValue();
                        // The first batch is capped by GetCount; for example, GetCount 3 with
                        // GetByLoop 10 copies 3 rows, sets _filterCount to 3 and returns true.
                        if (getCount > 0 && getCount < byLoop) byLoop = getCount;
                        _filterCount = byLoop;
                        ret = getCount > 0 && (_filterCount >= getCount);
                    }
                    StreamDataRecordFactory srf = new StreamDataRecordFactory();
                    obj = srf.createStream(rs, factory.getFieldDefinition(), 1, byLoop, _supportNvarchar);
                    // Recorded so executeLoop can stop without touching the cursor once the
                    // factory has seen the end.
                    _hasNextRecord = srf.hasNext();
                    _recordCount.setValue((long)((StreamDataRecord)obj).getRecordCount());
                }
            }
            else
            {
                if (_recordFilter.booleanValue())
                {
                    int start = _startRow.intValue();
                    if (start < 1) start = 1;
                    int cnt = _getCount.intValue();
                    // StartRow below 1 becomes 1 and a negative GetCount becomes 0 before the
                    // factory selects the rows.
                    if (cnt < 0) cnt = 0;

                    StreamDataRecordFactory srf = new StreamDataRecordFactory();
                    obj = srf.createStream(rs, factory.getFieldDefinition(), start, cnt, _supportNvarchar);
                    _hasNextRecord = srf.hasNext();
                    // An empty filtered selection throws only with CountZeroException set;
                    // otherwise the empty stream is emitted.
                    if(((StreamDataRecord)obj).getRecordCount() == 0 && _zeroException.booleanValue())
                        throw new ComponentExceptionByMessageCode(this, FILTER_RECORD_NOT_FOUND, STATE_RECORD_NOT_FOUND);
                }
                else
                {
                    int type;
                    // A scrollable result set is wrapped and stays open in _resultSet; a
                    // forward-only one is copied into a list and closed at once, because nothing
                    // else reads it afterwards.
                    if((type = rs.getType()) == ResultSet.TYPE_SCROLL_INSENSITIVE || type == ResultSet.TYPE_SCROLL_SENSITIVE)
                    {
                        obj = new StreamDataResultSet(rs, factory.getFieldDefinition(), _supportNvarchar);
                    }
                    else
                    {
                        obj = new StreamDataRecordByList(rs, factory.getFieldDefinition(), _supportNvarchar);
                        rs.close();
                        _resultSet = null;
                    }
                }

                _recordCount.setValue((long)((StreamDataRecord)obj).getRecordCount());
            }
            // Applies the output factory's properties to the stream before publishing it on the
            // output connector.
            factory.setProperties(obj);
            getOutputConnector().setStream(obj);
            return ret;
        }
        catch(SQLException e)
        {
            throw new FlowSQLException(e);
        }
    }

    /**
     * Returns STATE_RECORD_NOT_FOUND when no rows remain, 1 when a row or batch was emitted and
     * more may follow, and 0 when the emitted one reaches GetCount.
     */
    public int executeLoop(ExecuteContext context) throws FlowException
    {
        try
        {
            if (!_hasNextRecord) return STATE_RECORD_NOT_FOUND;
            // Advancing first puts the cursor on the row that the single-row stream or the next
            // batch starts from.
            if(!_resultSet.next())
                return STATE_RECORD_NOT_FOUND;

            if(_rcon.getEntry().isXA() || _transaction.booleanValue())
                context.addTransaction(context.getConnectionTransaction(_connection));

            boolean ret = true;
            if(_getByLoop.intValue() == 1)
            {
                _loopStream.init();
                getOutputConnector().setStream(_loopStream);
                if (_recordFilter.booleanValue())
                {
                    // For example, with GetCount 3, execute counted row 1, the next call counts 2
                    // and returns 1, and the one after counts 3 and returns 0.
                    _filterCount++;
                    int cnt = _getCount.intValue();
                    if (cnt > 0)
                    {
                        ret = _filterCount < cnt;
                        return ret ? 1 : 0;
                    }
                }
            }
            else
            {
                int byLoop = _getByLoop.intValue();
                if (_recordFilter.booleanValue())
                {
                    int getCount = _getCount.intValue();
                    if (getCount > 0)
                    {
                        // Remaining rows decide the batch size; for example, with GetCount 25 and
                        // GetByLoop 10, execute emitted 10, the next call emits 10 (total 20,
                        // returns 1), then 5 (total 25, returns 0), and a further call returns
                        // STATE_RECORD_NOT_FOUND.
                        getCount -= _filterCount;
                        if (getCount <= 0) return STATE_RECORD_NOT_FOUND;
                        if (getCount < byLoop) byLoop = getCount;
                        _filterCount += byLoop;
                        ret = _filterCount < _getCount.intValue();
                    }
                }
                StreamFactory factory = getOutputConnector().getStreamFactory();
                StreamDataRecordFactory srf = new StreamDataRecordFactory();
                StreamDataObject obj = srf.createStream(_resultSet, factory.getFieldDefinition(), 1, byLoop, _supportNvarchar);
                _hasNextRecord = srf.hasNext();
                factory.setProperties(obj);
                getOutputConnector().setStream(obj);
           }
            return ret ? 1 : 0;
        }
        catch(SQLException e)
        {
            throw new FlowSQLException(e);
        }
    }

    /**
     * Returns whether a statement existed to cancel; an error from cancel is printed and not
     * propagated.
     */
    public boolean cancel()
    {
        if(_statement != null)
        {
            try
            {
                _statement.cancel();
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
           return true;
        }
        else
            return false;
    }

    /**
     * SQLParameter category that also records, for each parameter name, the JDBC type given by the
     * element's JavaType attribute.
     */
    class RDBGetSQLParameter extends SimpleCategoryProperty
    {
        RDBGetSQLParameter(String name) { super(name); }

        /**
         * Maps parameter name to a java.sql.Types code; a name without an entry is bound by its
         * Value type in execute.
         */
        HashMap<String, Integer> sqlTypeMap = new HashMap<String, Integer>();

        @Override
        public void compile(Element el) throws CompileException
        {
            super.compile(el);
            final String name = el.getAttribute("Name");
            final String javaType = el.getAttribute("JavaType");
            // An absent or empty JavaType leaves the name out of the map, which triggers the
            // old-style binding path.
            if (javaType != null && javaType.length() > 0)
            {
                sqlTypeMap.put(name, ColumnInfo.strToSQLType(javaType));
            }
        }

        @Override
        public void assign(Property prop)
        {
            // Types from the source are put on top of this map; existing entries the source lacks
            // are kept.
            super.assign(prop);
            RDBGetSQLParameter rsp = (RDBGetSQLParameter) prop;
            final HashMap<String, Integer> smap = rsp.sqlTypeMap;
            for (Iterator<String> itr = smap.keySet().iterator(); itr.hasNext(); )
            {
                String key = itr.next();
                sqlTypeMap.put(new String(key), smap.get(key));
            }
        }

        @Override
        public Object clone()
        {
            RDBGetSQLParameter ret = (RDBGetSQLParameter) super.clone();
            // The clone gets its own map, so later puts on one copy do not show up in the other.
            ret.sqlTypeMap = new HashMap<String, Integer>(sqlTypeMap.size());
            for (Iterator<String> itr = sqlTypeMap.keySet().iterator(); itr.hasNext(); )
            {
                String key = itr.next();
                ret.sqlTypeMap.put(new String(key), sqlTypeMap.get(key));
            }
            return ret;
        }
    }

}
