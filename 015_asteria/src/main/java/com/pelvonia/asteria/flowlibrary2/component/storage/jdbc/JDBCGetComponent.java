/*
 * Runs a SELECT over a JDBC connection and hands the rows to the output connector as a stream,
 * either all at once or in batches across loop calls. init gets the RDB connection, picks the
 * result set scroll type and concurrency from the loop and filter settings, driver support and
 * connection parameters, then doInit compiles the SQL property into a plain Statement or a
 * PreparedStatement with an ordered list of parameter names. execute binds parameters, runs the
 * query and emits the first stream. executeLoop pulls later batches from the ResultSet kept in
 * _resultSet. term closes the result set and statement and clears per-run state.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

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
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSet;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.util.Pair;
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

/**
 * JDBC Utility 컴퍼넌트를 위한 부모 클래스이다.
 */
public abstract class JDBCGetComponent extends SimpleComponent {

    /**
     * Message codes for ComponentExceptionByMessageCode: 3 when the query returns no rows, 4 when
     * the StartRow/GetCount filter leaves none, and 902 when the parsed SQL names a parameter that
     * SQLParameter does not define.
     */
    public static final String RECORD_NOT_FOUND = "3";
    public static final String FILTER_RECORD_NOT_FOUND = "4";
    public static final String PARAMETER_NOT_CLOSED = "901";
    public static final String PARAMETER_MISMATCH = "902";
    private static final String MODE_SQL = "SQL";
    private static final String MODE_SQL_MANUAL = "SQL(Manual)";

    /**
     * Called from the _connection field initializer while the base class is being constructed, so
     * an override runs before the subclass's own fields are initialized and must not depend on
     * them.
     */
    protected String getConnectionType() {
        return "RDBConnection";
    }

    /**
     * State codes set on thrown exceptions so that the matching ExceptionProperty
     * (ConnectException or RecordNotFoundException) handles them.
     */
    private static final int STATE_CONNECT = 1;
    private static final int STATE_RECORD_NOT_FOUND = 2;

    private ConnectionProperty _connection = new ConnectionProperty(getConnectionType(), "Connection");
    private EnumProperty _mode = new EnumProperty("Mode", true, false, MODE_SQL);
    private StringProperty _sql = new StringProperty("SQL", true, true);
    private JDBCGetSQLParameter _param = new JDBCGetSQLParameter("SQLParameter");
    private BooleanProperty _loop = new BooleanProperty("LoopProcess", false, false, false);
    private BooleanProperty _zeroException = new BooleanProperty("CountZeroException", false, false, true);
    private IntegerProperty _recordCount = new IntegerProperty("RecordCount", false, true);
    private ExceptionProperty _recordNotFound = new ExceptionProperty("RecordNotFoundException", STATE_RECORD_NOT_FOUND);
    private ExceptionProperty _connectException = new ExceptionProperty("ConnectException", STATE_CONNECT);

    /**
     * QueryTimeout 0 leaves the driver's timeout untouched. RecordFilter enables the
     * StartRow/GetCount window, where GetCount 0 or less means no upper limit in loop mode.
     */
    private IntegerProperty _timeout = new IntegerProperty("QueryTimeout", false, true, 0L);
    private BooleanProperty _recordFilter = new BooleanProperty("RecordFilter", false, false, false);
    private IntegerProperty _startRow = new IntegerProperty("StartRow", false, true, 1L);
    private IntegerProperty _getCount = new IntegerProperty("GetCount", false, true, 0L);
    /**
     * Rows per loop output. A value of 1 selects a single-record stream that is re-read for each
     * row; larger values build batch streams.
     */
    private IntegerProperty _getByLoop = new IntegerProperty("GetByLoop", true, true, 1L);
    private BooleanProperty _transaction = new BooleanProperty("Transaction", false, false, true);
    /**
     * When false, the SQL text is executed as is through a plain Statement and no SQLParameter
     * values are bound.
     */
    private BooleanProperty _transformSQLParameter = new BooleanProperty("TransformSQLParameter", false, false, true);
    /**
     * Only a value of 0 or more is passed to setFetchSize. A negative value leaves the driver
     * default.
     */
    private IntegerProperty _fetchSize = new IntegerProperty("FetchSize", false, false, 1000L);
    // fields
    private String _sqlString = null;
    /**
     * Parameter names in placeholder order, used to bind position i+1. Null while a plain
     * Statement is in use.
     */
    private List<String> _paramList = null;
    private Statement _statement = null;
    private RDBConnection _rcon = null;
    /**
     * Copied from the flag that parseSQL sets. When true, execute recompiles the SQL on every run.
     */
    private boolean _useReplace = false;
    /**
     * Rows already emitted under RecordFilter in loop mode. Compared with GetCount to decide when
     * the loop ends.
     */
    private int _filterCount = 0;
    private boolean _supportNvarchar = false;
    /**
     * Result set kept open after execute so that executeLoop can keep reading it, or so that a
     * scrollable StreamDataResultSet can use it. Closed by the next execute or by term.
     */
    private ResultSet _resultSet = null;
    private StreamDataResultSetForLoop _loopStream = null;

    /**
     * Chosen in init and used by doInit when it creates statements. If the driver returns no
     * statement, doInit falls back to forward-only.
     */
    private int SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
    private int CONCUR_TYPE = ResultSet.CONCUR_READ_ONLY;
    /**
     * Second element returned by the batch factory. executeLoop stops once it is false.
     */
    private boolean _hasNextRecord = true;

    /**
     * The input connector takes any number of links. Mode offers the two SQL choices, with
     * MODE_SQL as the default.
     */
    public JDBCGetComponent() {
        getInputConnector().setAcceptType(1023);
        getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
        getOutputConnector().setAcceptType(16);

        _mode.addEnumeration(MODE_SQL);
        _mode.addEnumeration(MODE_SQL_MANUAL);

        registerProperty(_recordNotFound);
        registerProperty(_connectException);
        registerProperty(_connection);
        registerProperty(_mode);
        registerProperty(_sql);
        registerProperty(_param);
        registerProperty(_loop);
        registerProperty(_zeroException);
        registerProperty(_recordCount);

        registerProperty(_timeout);
        registerProperty(_recordFilter);
        registerProperty(_startRow);
        registerProperty(_getCount);
        registerProperty(_getByLoop);
        registerProperty(_transaction);
        registerProperty(_transformSQLParameter);
        registerProperty(_fetchSize);
    }

    /**
     * Reflects LoopProcess. execute prepares loop state only when this is true.
     */
    public boolean loopPossibility() {
        return _loop.booleanValue();
    }

    public void init(ExecuteContext context) throws FlowException {
        // connect DB
        try {
            // A failure to get the connection is re-tagged with STATE_CONNECT so that the
            // ConnectException property handles it.
            _rcon = (RDBConnection) context.getConnection(_connection);
        } catch (FlowException e) {
            e.setState(STATE_CONNECT);
            throw e;
        }
        // nvarchar support
        _supportNvarchar = _rcon.supportNvarchar();

        try {
            // Reset on every init because the field survives from earlier runs.
            SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
            // scroll able
            if (!context.useFileBasedStreams()) {
                // Defaults to true, so a failing metadata call does not by itself rule out
                // scrolling.
                boolean supportsScrollInsensitive = true;

                try {
                    supportsScrollInsensitive = _rcon.getConnection().getMetaData().supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
                } catch (SQLException e) {
                    // Ignore
                }

                // Scroll-insensitive is used only when not looping, the driver is allowed by
                // FlowEngine, metadata reports support and RecordFilter is off. The loop and
                // filter paths walk the result with next().
                if (!_loop.booleanValue() && FlowEngine.canScrollJDBCDriver(_rcon.getDriverName()) && supportsScrollInsensitive && !_recordFilter.booleanValue()) {
                    SCROLL_TYPE = ResultSet.TYPE_SCROLL_INSENSITIVE;
                }

                // A connection parameter can override concurrency. Unrecognized values keep the
                // current CONCUR_TYPE, which init does not reset.
                if (_rcon.hasParameter("asteria_resultset_updatable")) {
                    String value = _rcon.getParameter("asteria_resultset_updatable");
                    if ("CONCUR_READ_ONLY".equals(value)) {
                        CONCUR_TYPE = ResultSet.CONCUR_READ_ONLY;
                        context.info("change resultset concurrency : CONCUR_READ_ONLY[" + CONCUR_TYPE + "]");
                    } else if ("CONCUR_UPDATABLE".equals(value)) {
                        CONCUR_TYPE = ResultSet.CONCUR_UPDATABLE;
                        context.info("change resultset concurrency : CONCUR_UPDATABLE[" + CONCUR_TYPE + "]");
                    }
                }

                // This is checked after the automatic choice, so it can force any type, including
                // scrolling in loop mode or with a filter.
                if (_rcon.hasParameter("asteria_resultset_scrollable")) {
                    String value = _rcon.getParameter("asteria_resultset_scrollable");
                    if ("TYPE_SCROLL_INSENSITIVE".equals(value)) {
                        SCROLL_TYPE = ResultSet.TYPE_SCROLL_INSENSITIVE;
                        context.info("change resultset type : TYPE_SCROLL_INSENSITIVE[" + SCROLL_TYPE + "]");
                    } else if ("TYPE_SCROLL_SENSITIVE".equals(value)) {
                        SCROLL_TYPE = ResultSet.TYPE_SCROLL_SENSITIVE;
                        context.info("change resultset type : TYPE_SCROLL_SENSITIVE[" + SCROLL_TYPE + "]");
                    } else if ("TYPE_FORWARD_ONLY".equals(value)) {
                        SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
                        context.info("change resultset type : TYPE_FORWARD_ONLY[" + SCROLL_TYPE + "]");
                    }
                }
            }

            // If compiling fails, term closes whatever was opened and clears state before the
            // exception is rethrown.
            doInit(context);
        } catch (FlowException e) {
            term(context);
            throw e;
        }
    }

    /**
     * Closes the result set before its statement. Close errors are only logged, so term never
     * throws. The connection reference is dropped but not closed here, and SCROLL_TYPE,
     * CONCUR_TYPE and _hasNextRecord are left as they are.
     */
    public void term(ExecuteContext context) {
        if (_resultSet != null) {
            try {
                _resultSet.close();
            } catch (SQLException e) {
                context.error(e);
            }
            _resultSet = null;
        }
        if (_statement != null) {
            try {
                _statement.close();
            } catch (SQLException e) {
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
     * SQL 을 해석하여 Statement 또는 PreparedStatement 를 준비한다.
     * @param context
     * @throws FlowException
     */
    private void doInit(ExecuteContext context) throws FlowException {
        // _sqlString keeps the raw property text so that execute can detect a changed SQL
        // property. Any previous statement is closed before a new one is created.
        _sqlString = _sql.strValue();
        _paramList = null;

        if (_statement != null) {
            try {
                _statement.close();
            } catch (SQLException e) {
                context.error(e);
            }
            _statement = null;
        }

        try {
            Connection con = _rcon.getConnection();
            // parseSQL fills this list with the parameter name for each placeholder, in order.
            ArrayList<String> list = new ArrayList<String>(_param.size());
            BooleanHolder bh = new BooleanHolder(false);
            boolean transform = _transformSQLParameter.booleanValue();

            // Example: with TransformSQLParameter off, the raw text is used unchanged, the list
            // stays empty and a plain Statement results.
            String sql = (transform) ? JDBCComponentHelper.parseSQL(this, _sqlString, list, _param, bh) : _sqlString;
            context.debugInfo(sql);
            _useReplace = bh.b;

            // A plain Statement is used when there are no placeholders or transformation is off.
            // Its SQL is later passed to executeQuery(String).
            if (list.size() == 0 || !transform) {
                // Statement
                _statement = con.createStatement(SCROLL_TYPE, CONCUR_TYPE);
                if (_statement == null) {
                    SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
                    _statement = con.createStatement();
                }

                _sqlString = sql;

                // Drivers that reject setFetchSize only cause a debug message, so statement
                // creation still succeeds.
                if (_fetchSize.intValue() >= 0) {
                    try {
                        _statement.setFetchSize(_fetchSize.intValue());
                        context.debug("FetchSize. value = " + _statement.getFetchSize());
                    } catch (Exception e) {
                        // an exception can be thrown if the JDBC driver does not support setFetchSize
                        context.debug("Set FetchSize Error.", e);
                    }
                }

                return;
            } else {
                // check parameter
                Set<String> keySet = _param.keySet();
                for (int i = 0; i < list.size(); i++) {
                    if (!keySet.contains(list.get(i))) {
                        throw new ComponentExceptionByMessageCode(this, PARAMETER_MISMATCH);
                    }
                }

                _paramList = list;
                // PreparedStatement
                _statement = con.prepareStatement(sql, SCROLL_TYPE, CONCUR_TYPE);
                if (_statement == null) {
                    SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
                    _statement = con.prepareStatement(sql);
                }

                if (_fetchSize.intValue() >= 0) {
                    try {
                        _statement.setFetchSize(_fetchSize.intValue());
                        context.debug("FetchSize. value = " + _statement.getFetchSize());
                    } catch (Exception e) {
                        // an exception can be thrown if the JDBC driver does not support setFetchSize
                        context.debug("Set FetchSize Error.", e);
                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors from statement creation are wrapped as FlowSQLException.
            throw new FlowSQLException(e);
        }
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        // close previous result set
        if (_resultSet != null) {
            try {
                _resultSet.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            _resultSet = null;
        }

        // The connection's transaction is joined when the connection is XA or Transaction is on.
        // executeLoop does the same on every iteration.
        if (_rcon.getEntry().isXA() || _transaction.booleanValue()) {
            context.addTransaction(context.getConnectionTransaction(_connection));
        }

        // check
        if (_useReplace || _statement == null || !_sqlString.equals(_sql.strValue())) {
            // recompile sql
            doInit(context);
        }
        try {
            int timeout = _timeout.intValue();
            if (timeout != 0) {
                _statement.setQueryTimeout(timeout);
            }
            ResultSet rs = null;
            // Binds each name in _paramList at position i+1. clearParameters drops values from the
            // previous run first.
            if (_statement instanceof PreparedStatement && _transformSQLParameter.booleanValue()) {
                PreparedStatement stmt = (PreparedStatement) _statement;
                stmt.clearParameters();
                for (int i = 0; i < _paramList.size(); i++) {
                    int idx = i + 1;
                    String key = _paramList.get(i);
                    Value v = _param.getValue(key);
                    Integer sqlType = _param.sqlTypeMap.get(key);
                    // A parameter without an entry in sqlTypeMap, because its element had no
                    // JavaType, is bound using the Value's own type.
                    if (sqlType == null) {
                        // SQL 타입 정보가 없는 이전 버전 프로퍼티는 Value 의 타입으로 설정한다.
                        context.debugInfo("component property is old version. please resetup SQLParameter");
                        RDBUtil.setValueTypeParameter(stmt, idx, v);
                    } else {
                        RDBUtil.setSQLTypeParameter(stmt, idx, sqlType, v, _supportNvarchar);
                    }
                }

                rs = stmt.executeQuery();
            } else {
                rs = _statement.executeQuery(_sqlString);
            }

            // This first next() both tests for an empty result and leaves the cursor on row 1. The
            // row counting below starts from there. An empty result throws code 3 when
            // CountZeroException is on; otherwise it outputs an empty record list with RecordCount
            // 0.
            if (rs.next() == false) {
                if (_zeroException.booleanValue()) {
                    throw new ComponentExceptionByMessageCode(this, RECORD_NOT_FOUND, STATE_RECORD_NOT_FOUND);
                } else {
                    setOutputStream(new StreamDataRecordByList(new ArrayList()));
                    _recordCount.setValue(0L);
                }
                return true;
            }

            StreamFactory factory = getOutputConnector().getStreamFactory();
            StreamDataObject stream = null;

            _resultSet = rs;

            boolean ret = true;

            // Loop mode. A return of true means no further loop output is expected, and false
            // means executeLoop should continue.
            if (_loop.booleanValue()) {
                if (_recordFilter.booleanValue()) {
                    // StartRow below 1 is treated as 1.
                    int start = _startRow.intValue();
                    if (start < 1) {
                        start = 1;
                    }
                    if (start > 1) {
                        // Moves the cursor to row start. For StartRow 3, next() is called twice.
                        // Running out first gives code 4, or an empty stream when
                        // CountZeroException is off.
                        for (int current = 1; current < start; current++) {
                            if (rs.next() == false) {
                                if (_zeroException.booleanValue()) {
                                    throw new ComponentExceptionByMessageCode(this, FILTER_RECORD_NOT_FOUND, STATE_RECORD_NOT_FOUND);
                                } else {
                                    setOutputStream(new StreamDataRecordByList(new ArrayList()));
                                    _recordCount.setValue(0L);
                                }
                                return true;
                            }
                        }
                    }
                    // The row under the cursor counts as emitted. With GetCount 1, ret becomes
                    // true at once; with GetCount 0 or less, ret is false and there is no limit.
                    _filterCount = 1;
                    int cnt = _getCount.intValue();
                    if (cnt <= 0) {
                        ret = false;
                    } else {
                        ret = (_filterCount >= cnt);
                    }
                } else {
                    ret = false;
                }

                // Single-record mode wraps the live ResultSet in a stream that executeLoop
                // re-inits for each row. RecordCount is not set on this path.
                if (_getByLoop.intValue() == 1) {
                    _loopStream = new StreamDataResultSetForLoop(rs, factory.getFieldDefinition(), _supportNvarchar);
                    stream = _loopStream;
                } else {
                    // A batch is capped at GetCount when GetCount is smaller. For GetByLoop 10 and
                    // GetCount 4, the batch is 4 rows, _filterCount becomes 4 and ret is true.
                    int getCountByLoop = _getByLoop.intValue();
                    if (_recordFilter.booleanValue()) {
                        int getAllCount = _getCount.intValue();
                        if (getAllCount > 0 && getAllCount < getCountByLoop) {
                            getCountByLoop = getAllCount;
                        }
                        _filterCount = getCountByLoop;
                        if (getAllCount <= 0) {
                            ret = false;
                        } else {
                            ret = (_filterCount >= getAllCount);
                        }
                    }
                    // Assumes the output factory is a StreamFactoryRecord. The Boolean it returns
                    // is stored so that executeLoop knows whether to read further.
                    Pair<StreamDataObject, Boolean> streamAndStatus = ((StreamFactoryRecord) factory).create(rs, 1, getCountByLoop, _supportNvarchar);
                    stream = streamAndStatus.first;
                    _hasNextRecord = streamAndStatus.second;
                    _recordCount.setValue(stream.getRecordCount());
                }
            } else {
                // Filter without loop: a StartRow below 1 becomes 1 and a negative GetCount
                // becomes 0 before the factory builds the window. An empty window throws code 4
                // only when CountZeroException is on.
                if (_recordFilter.booleanValue()) {
                    int start = _startRow.intValue();
                    if (start < 1) {
                        start = 1;
                    }
                    int cnt = _getCount.intValue();
                    if (cnt < 0) {
                        cnt = 0;
                    }
                    Pair<StreamDataObject, Boolean> streamAndStatus = ((StreamFactoryRecord) factory).create(rs, start, cnt, _supportNvarchar);
                    stream = streamAndStatus.first;
                    _hasNextRecord = streamAndStatus.second;
                    if (stream.getRecordCount() == 0 && _zeroException.booleanValue()) {
                        throw new ComponentExceptionByMessageCode(this, FILTER_RECORD_NOT_FOUND, STATE_RECORD_NOT_FOUND);
                    }
                } else {
                    // A scrollable result is wrapped live as StreamDataResultSet and stays in
                    // _resultSet. A forward-only result is turned into a stream by the factory and
                    // closed at once, so _resultSet is cleared.
                    int rt = rs.getType();
                    if (rt == ResultSet.TYPE_SCROLL_INSENSITIVE || rt == ResultSet.TYPE_SCROLL_SENSITIVE) {
                        stream = new StreamDataResultSet(rs, factory.getFieldDefinition(), _supportNvarchar);
                    } else {
                        stream = ((StreamFactoryRecord) factory).create(rs, _supportNvarchar);
                        rs.close();
                        _resultSet = null;
                    }
                }
                _recordCount.setValue(stream.getRecordCount());
            }
            // Applies the factory's settings to the stream before publishing it on the output
            // connector.
            factory.setProperties(stream);
            getOutputConnector().setStream(stream);
            return ret;
        } catch (SQLException e) {
            throw new FlowSQLException(e);
        }
    }

    /**
     * Returns 2 when there is nothing more to output, 1 when a stream was output and more may
     * follow, and 0 when the stream output is the last one allowed by GetCount.
     */
    public int executeLoop(ExecuteContext context) throws FlowException {
        try {
            // next() advances the cursor onto the first row of this iteration. It is skipped once
            // the previous batch has reported that no rows remain.
            if (!_hasNextRecord || !_resultSet.next()) {
                return 2;
            }
            // transaction add
            if (_rcon.getEntry().isXA() || _transaction.booleanValue()) {
                context.addTransaction(context.getConnectionTransaction(_connection));
            }
            int ret = 1;
            // Single-record mode reuses _loopStream on the new current row. With GetCount 3,
            // execute sets _filterCount to 1, and the two loop calls raise it to 2 (return 1) and
            // then 3 (return 0).
            if (_getByLoop.intValue() == 1) {
                _loopStream.init();
                getOutputConnector().setStream(_loopStream);
                if (_recordFilter.booleanValue()) {
                    _filterCount++;
                    int cnt = _getCount.intValue();
                    if (cnt > 0) {
                        ret = (_filterCount < cnt) ? 1 : 0;
                    }
                }

                return ret;
            }
            int cnt = _getByLoop.intValue();

            // The batch is limited to the rows GetCount still allows. With GetCount 25 and
            // GetByLoop 10, execute emits 10, the first loop call emits 10 more (_filterCount 20,
            // return 1), the second emits 5 (return 0), and the next call finds 0 left and returns
            // 2.
            if (_recordFilter.booleanValue()) {
                int getCnt = _getCount.intValue();
                if (getCnt > 0) {
                    getCnt -= _filterCount;
                    if (getCnt <= 0) {
                        return 2;
                    }
                    if (getCnt < cnt)
                        cnt = getCnt;
                    _filterCount += cnt;
                    ret = (_filterCount < _getCount.intValue()) ? 1 : 0;
                }
            }

            StreamFactory factory = getOutputConnector().getStreamFactory();
            Pair<StreamDataObject, Boolean> streamAndStatus = ((StreamFactoryRecord) factory).create(_resultSet, 1, cnt, _supportNvarchar);
            StreamDataObject stream = streamAndStatus.first;
            _hasNextRecord = streamAndStatus.second;
            factory.setProperties(stream);
            getOutputConnector().setStream(stream);
            return ret;
        } catch (SQLException e) {
            throw new FlowSQLException(e);
        }
    }

    /**
     * Returns true whenever a statement exists, even if the driver's cancel throws, since that
     * error is only printed.
     */
    public boolean cancel() {
        if (_statement != null) {
            try {
                _statement.cancel();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Category property for the SQL parameters that also records a java.sql.Types code for each
     * parameter name. execute uses that code to pick the binding method.
     */
    protected class JDBCGetSQLParameter extends SimpleCategoryProperty {
        protected JDBCGetSQLParameter(String name) {
            super(name);
        }

        /**
         * 파라미터 이름별 SQL 타입 맵핑.
         */
        HashMap<String, Integer> sqlTypeMap = new HashMap<String, Integer>();
        /**
         * A name gets an entry in sqlTypeMap only when its element has a non-empty JavaType. Names
         * without one fall back to binding by Value type.
         */
        @Override
        public void compile(Element el) throws CompileException {
            super.compile(el);

            String name = el.getAttribute("Name");
            String javaType = el.getAttribute("JavaType");

            if (javaType != null && javaType.length() > 0) {
                sqlTypeMap.put(name, ColumnInfo.strToSQLType(javaType));
            }
        }

        /**
         * Requires prop to be a JDBCGetSQLParameter. Its entries are added on top of the existing
         * map, overwriting equal names, while names it lacks stay in this map.
         */
        @Override
        public void assign(Property prop) {
            super.assign(prop);

            JDBCGetSQLParameter rsp = (JDBCGetSQLParameter) prop;
            HashMap<String, Integer> smap = rsp.sqlTypeMap;

            Iterator<String> itr = smap.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                sqlTypeMap.put(new String(key), Integer.valueOf(smap.get(key)));
            }
        }

        /**
         * Gives the clone its own map, so type entries added to one copy do not appear in the
         * other.
         */
        public Object clone() {
            JDBCGetSQLParameter ret = (JDBCGetSQLParameter) super.clone();
            ret.sqlTypeMap = new HashMap<String, Integer>(this.sqlTypeMap.size());

            Iterator<String> itr = sqlTypeMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                ret.sqlTypeMap.put(new String(key), Integer.valueOf(sqlTypeMap.get(key)));
            }
            return ret;
        }
    }
}
