/*
 * Runs one configured SQL statement or stored procedure on a relational connection as a flow
 * component, in one of four modes: update SQL, query SQL, procedure call, or procedure returning
 * rows. init gets the connection, picks the result-set scroll and concurrency types, and then
 * doInit parses the SQL and prepares a statement that stays open across executions. execute
 * re-prepares when the SQL text changed or the parse asked for it, then dispatches by mode; input
 * parameters are bound by position from the parsed name list, and procedure outputs are written
 * back into the parameter values. Rows go to the output connector as a stream. With LoopProcess
 * set in a record mode, execute emits the first row and each executeLoop call moves the shared
 * open result set on by one row; term closes the result set and statement and clears all per-run
 * state.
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
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSet;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.BooleanHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Keeps per-run JDBC state in instance fields, so init must run before execute and executeLoop,
 * and term releases that state.
 */
public class SQLCallComponent extends SimpleComponent {
    public static final String COMPONENT_NAME = "SQLCall";
    
    /**
     * Mode values; each selects one of the four execute methods, and the two Procedure modes make
     * doInit prepare through prepareCall.
     */
    public static final String MODE_SQL = "SQL";
    public static final String MODE_SQL_RECORD = "SQL-Record";
    public static final String MODE_PROCEDURE = "Procedure"; 
    public static final String MODE_PROCEDURE_RECORD = "ProcedureRecord";
    
    /**
     * State codes attached to thrown exceptions so the matching ExceptionProperty below can route
     * the failure.
     */
    private static final int STATE_CONNECT = 1;
    private static final int STATE_RECORD_NOT_FOUND = 2;

    public String getComponentName() {
        return COMPONENT_NAME;
    }
    
    private ConnectionProperty _connection = new ConnectionProperty("RDBConnection", "Connection");
    private StringProperty _sql = new StringProperty("SQL", true, true);
    private SQLParameterProperty _param = new SQLParameterProperty("SQLParameter");
    /**
     * Defaults to SQL; only the four values added in the constructor are enumerated.
     */
    private EnumProperty _mode = new EnumProperty("Mode", true, false, MODE_SQL); 
    /**
     * Takes effect only in the record modes, where setResultSet keeps the result set open and
     * execute returns false so executeLoop drives the rows.
     */
    private BooleanProperty _loop = new BooleanProperty("LoopProcess", false, false, false);
    /**
     * When true (the default), a query or procedure that yields no row throws with
     * STATE_RECORD_NOT_FOUND instead of sending an empty stream.
     */
    private BooleanProperty _zeroException = new BooleanProperty("CountZeroException", false, false, true);
    private ExceptionProperty _recordNotFound = new ExceptionProperty("RecordNotFoundException", STATE_RECORD_NOT_FOUND);
    private ExceptionProperty _connectException = new ExceptionProperty("ConnectException", STATE_CONNECT);
    /**
     * Zero (the default) leaves the driver's timeout untouched; any other value is passed to
     * setQueryTimeout before each execution.
     */
    private IntegerProperty _timeout = new IntegerProperty("QueryTimeout", false, true, 0L);
    /**
     * Reset to 0 on every execute and set to the affected row count only in SQL mode.
     */
    private IntegerProperty _updateCount = new IntegerProperty("UpdateCount", false, true);
    private BooleanProperty _transaction = new BooleanProperty("Transaction", false, false, true); 
    /**
     * When false the SQL text goes to the driver unchanged and no parameters are bound or read
     * back.
     */
    private BooleanProperty _transformSQLParameter = new BooleanProperty("TransformSQLParameter", false, false, true); 

    /**
     * Raw SQL property value at preparation time, which execute compares against the current
     * property; for a statement with no parameters it is replaced by the parsed text, because a
     * plain Statement is given its SQL on each execute call.
     */
    private String _sqlString = null;
    /**
     * Parameter names in statement order, so entry i binds to JDBC index i + 1; null when the SQL
     * has no parameters.
     */
    private List _paramList = null;
    /**
     * A plain Statement, PreparedStatement or CallableStatement depending on mode and parameters;
     * the execute methods test or cast its type.
     */
    private Statement _statement = null;
    private RDBConnection _rcon = null;
    /**
     * Copied from the parse flag; while true, every execute prepares the statement again.
     */
    private boolean _useReplace = false;
    /**
     * Taken from the connection; selects the setNString, getNString and getNClob calls.
     */
    private boolean _supportNvarchar = false;

    /**
     * Left open only for loop or scrollable streams that read it later; closed at the next execute
     * or in term.
     */
    private ResultSet _resultSet = null;
    private StreamDataResultSetForLoop _loopStream = null;
    
    /**
     * Instance fields despite the constant-style names; init resets them and doInit may lower
     * SCROLL_TYPE when the driver returns no statement.
     */
    private int SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY; 
    private int CONCUR_TYPE = ResultSet.CONCUR_READ_ONLY;
    
    
	/**
	 * Sets up the connectors to take a single input link and registers all properties; the Mode
	 * enumeration must hold all four mode strings for the dispatch in execute.
	 */
	public SQLCallComponent() {
		super();
		getInputConnector().setAcceptType(511);
        getInputConnector().setAcceptLinkCount(1);
        getOutputConnector().setAcceptType(511);
        _mode.addEnumeration(MODE_SQL);
        _mode.addEnumeration(MODE_SQL_RECORD);
        _mode.addEnumeration(MODE_PROCEDURE);
        _mode.addEnumeration(MODE_PROCEDURE_RECORD);
		
        registProperty(_recordNotFound);
        registProperty(_connectException);
        registProperty(_connection);
        registProperty(_sql);
        registProperty(_mode);
        registProperty(_param);
        registProperty(_loop);
        registProperty(_zeroException);
        registProperty(_timeout);
        registProperty(_updateCount);
        registProperty(_transaction);
        registProperty(_transformSQLParameter);
	}
	
	
    /**
     * True only when LoopProcess is set and the mode is one of the two record modes; a property
     * read failure counts as no loop.
     */
    public boolean loopPossibility() {
        try {
            String mode = _mode.strValue();
            return _loop.booleanValue() &&
            	   (mode.equals(MODE_SQL_RECORD) || mode.equals(MODE_PROCEDURE_RECORD));
        } catch (PropertyException e) {
            return false;
        }
    }

    private static boolean isProcedure(String mode) {
        return mode.equals(MODE_PROCEDURE) || mode.equals(MODE_PROCEDURE_RECORD);
    }
    
    private static boolean isRecord(String mode) {
        return mode.equals(MODE_SQL_RECORD) || mode.equals(MODE_PROCEDURE_RECORD);
    }


    @Override
    public void init(ExecuteContext context) throws FlowException {
        try {
            _rcon = (RDBConnection)context.getConnection(_connection);
        } catch (FlowException e) {
            e.setState(STATE_CONNECT);
            throw e;
        }
        _supportNvarchar = _rcon.supportNvarchar();

        try {
        	// Reset because the field keeps its value from the previous run.
        	SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY; 
	    	// Scrolling is requested only outside loop mode and only for drivers FlowEngine
	    	// reports as able to scroll; executeLoop reads forward with next().
	    	if (!_loop.booleanValue() &&
	    			FlowEngine.canScrollJDBCDriver(_rcon.getDriverName()))
	    	{
	    		SCROLL_TYPE 	= ResultSet.TYPE_SCROLL_INSENSITIVE;
	    	}	

	    	// A connection parameter can override the concurrency; any value other than the two
	    	// recognised names leaves it unchanged.
	    	if(_rcon.hasParameter("asteria_resultset_updatable")) {
	    		String value = _rcon.getParameter("asteria_resultset_updatable");
	    		if("CONCUR_READ_ONLY".equals(value)) {
		    		CONCUR_TYPE = ResultSet.CONCUR_READ_ONLY;
		    		context.info("change resultset concurrency : CONCUR_READ_ONLY" + "[" + CONCUR_TYPE + "]");
	    		} else if("CONCUR_UPDATABLE".equals(value)) {
	    			context.info("change resultset concurrency : CONCUR_UPDATABLE" + "[" + CONCUR_TYPE + "]");
	    			CONCUR_TYPE = ResultSet.CONCUR_UPDATABLE;
	    		}
	    	}
	    	
	    	// Checked after the default choice, so a recognised value here wins even in loop mode.
	    	if(_rcon.hasParameter("asteria_resultset_scrollable")) {
	    		String value = _rcon.getParameter("asteria_resultset_scrollable");
	    		if("TYPE_SCROLL_INSENSITIVE".equals(value)) {
	    			SCROLL_TYPE = ResultSet.TYPE_SCROLL_INSENSITIVE;
	    			context.info("change resultset type : TYPE_SCROLL_INSENSITIVE" + "[" + SCROLL_TYPE + "]");
	    		} else if ("TYPE_SCROLL_SENSITIVE".equals(value)) {
	    			SCROLL_TYPE = ResultSet.TYPE_SCROLL_SENSITIVE;
	    			context.info("change resultset type : TYPE_SCROLL_SENSITIVE" + "[" + SCROLL_TYPE + "]");
	    		} else if ("TYPE_FORWARD_ONLY".equals(value)) {
	    			SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
	    			context.info("change resultset type : TYPE_FORWARD_ONLY" + "[" + SCROLL_TYPE + "]");
	    		}
	    	}
            doInit(context);
        } catch (FlowException e) {
        	term(context);
            throw e;
        }
    }


    /**
     * Closes the result set before the statement, logs close errors instead of throwing so cleanup
     * always continues, and clears every per-run field; the connection is only dropped from this
     * component, not closed here.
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
    }
    
    /**
     * Asks the driver to stop the running statement; returns true whenever a statement exists,
     * even if cancel threw.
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
     * Closes any previous statement and parses the SQL into driver text plus an ordered list of
     * parameter names. With no names it creates a plain Statement, or a CallableStatement without
     * scroll arguments for procedures. Otherwise it checks every name against the SQLParameter
     * property and prepares a PreparedStatement or CallableStatement with the chosen scroll and
     * concurrency types. When the driver returns null for the typed call, it falls back to the
     * default call and resets SCROLL_TYPE.
     */
    private void doInit(ExecuteContext context) throws FlowException {
        // Stores the raw property text, which execute compares on later runs.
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

        String mode = _mode.strValue();

        try {
            Connection con = _rcon.getConnection();
            // parseSQL fills this list with the names found and sets bh, which becomes
            // _useReplace; with TransformSQLParameter off the list stays empty, so the
            // plain-Statement branch is always taken.
            List patameter = new ArrayList(_param.size());
            BooleanHolder bh = new BooleanHolder(false);
            
            String sql;
            if(_transformSQLParameter.booleanValue())
            	sql = RDBComponentHelper.parseSQL(_sqlString, patameter, _param, bh);
            else sql = _sqlString;
            context.debugInfo(sql);
            
            _useReplace = bh.b;

            
            // Example: "UPDATE t SET x = 1" yields no names, so in SQL mode a plain Statement is
            // created and the parsed text is kept for executeUpdate.
            if (patameter.size() == 0) {
            	if (isProcedure(mode)) {
                    _statement = con.prepareCall(sql);
                } else {
                	_statement = con.createStatement(SCROLL_TYPE, CONCUR_TYPE);
                	
                	// Fallback when the driver gives no statement for the typed call; the plain
                	// call then uses the driver's default types.
                	if(_statement == null) {
                		SCROLL_TYPE = 1003;
                		_statement = con.createStatement();
                	}
                    
                }
            	
            	_sqlString = sql;
            	return;
            }

            // Every parsed name must be defined in SQLParameter; one unknown name aborts with the
            // "RDB(Get)" message 2 before any statement is prepared, and _paramList stays null.
            Set keySet = _param.keySet();
            for (int i = 0; i < patameter.size(); i++) {
            	if (!keySet.contains(patameter.get(i))) {
            		String msg;
                    msg = FlowEngine.getComponentManager().
					      getMessage("RDB(Get)", "2");
            		throw new ComponentException(msg);
                }
            }

             _paramList = patameter;
             
             if (isProcedure(mode)) {
                 CallableStatement stmt = con.prepareCall(sql, SCROLL_TYPE, CONCUR_TYPE);
                 if(stmt == null) {
                	 SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
                	 stmt = con.prepareCall(sql);
                 }
                 _statement =  stmt;
             } else {
                 _statement = con.prepareStatement(sql, SCROLL_TYPE, CONCUR_TYPE);
                 if(_statement==null) {
                	 SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
                	 _statement = con.prepareStatement(sql);
                 }
             }
        } catch (SQLException e) {
            // Wrapped so JDBC failures reach the flow as FlowException.
            throw new FlowSQLException(e);
        }
    }


    /**
     * Closes the result set left by the previous run, enlists the connection's transaction when
     * needed, prepares again if required, and clears UpdateCount before dispatching by mode. It
     * returns false only from a record mode in loop mode after a row was found, which leaves the
     * rest of the rows to executeLoop.
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        if (_resultSet != null) {
            try {
                _resultSet.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            _resultSet = null;
        }

        // Enlisted on every execute when the connection is XA or Transaction is set; executeLoop
        // repeats this for each further row.
        if (_rcon.getEntry().isXA() || _transaction.booleanValue()) {
            context.addTransaction(context.getConnectionTransaction(_connection));
        }
        // Example: if the SQL property changed from "A" to "B" since the last preparation, the
        // stored text no longer matches and doInit prepares "B" before executing.
        if (_useReplace || !_sqlString.equals(_sql.strValue())) {
            doInit(context);
        }
        _updateCount.setValue(0L);
        String mode = _mode.strValue();
        if (mode.equals(MODE_SQL)) {
            return executeSQL(context);
        }
        if (mode.equals(MODE_SQL_RECORD)) {
            return executeSQLRecord(context);
        }
        if (mode.equals(MODE_PROCEDURE)) {
            return executeProcedure(context);
        }
        if (mode.equals(MODE_PROCEDURE_RECORD)) {
            return executeProcedureRecord(context);
        }
        // Reached only if Mode holds a value outside the four enumerated ones.
        throw new IllegalStateException();
    }


    /**
     * Runs an update through the prepared statement with fresh bindings, or hands the stored text
     * to a plain Statement, and publishes the row count in UpdateCount before calling passStream.
     */
    private boolean executeSQL(ExecuteContext context) throws FlowException {
        try {
            int timeout;
            timeout = _timeout.intValue();
            if (timeout != 0) {
                _statement.setQueryTimeout(timeout);
            }

            int ret = 0;
            if (_statement instanceof PreparedStatement) {
                PreparedStatement stmt = (PreparedStatement)_statement;
                // Clears bindings from the previous execution so none carry over.
                stmt.clearParameters();
                if(_transformSQLParameter.booleanValue())
                	setInputParameter(stmt);
                ret = stmt.executeUpdate();
            } else {
                ret = _statement.executeUpdate(_sqlString);
            }
            
            _updateCount.setValue(ret);
        } catch (SQLException e) {
            throw new FlowSQLException(e);
        }
        passStream();
        return true;
    }

    /**
     * Runs a query the same way as executeSQL and hands the result set to setResultSet, whose
     * return value becomes this method's result.
     */
    private boolean executeSQLRecord(ExecuteContext context) throws FlowException {
        try {
            int timeout;
            timeout = _timeout.intValue();
            if (timeout != 0) {
                _statement.setQueryTimeout(timeout);
            }

            ResultSet rs = null;
            if (_statement instanceof PreparedStatement) {
                PreparedStatement stmt = (PreparedStatement)_statement;
                stmt.clearParameters();
                if(_transformSQLParameter.booleanValue())
                	setInputParameter(stmt);
                rs = stmt.executeQuery();
            } else {
                rs = _statement.executeQuery(_sqlString);
            }
            return setResultSet(rs);
        } catch (SQLException e) {
            throw new FlowSQLException(e);
        }
    }

    /**
     * doInit prepares every Procedure mode through prepareCall, so the cast holds. Inputs are
     * bound and outputs registered before execute, and output values are read only after it.
     */
    private boolean executeProcedure(ExecuteContext context) throws FlowException {
        try {
            int timeout;
            timeout = _timeout.intValue();
            if (timeout != 0) {
                _statement.setQueryTimeout(timeout);
            }
            CallableStatement stmt = (CallableStatement)_statement;
            stmt.clearParameters();

            boolean transform = _transformSQLParameter.booleanValue();
            if(transform){
	            setInputParameter(stmt);
	            prepareOutParameter(stmt);
            }
            
            stmt.execute();
            
        	if(transform)
        		setOutputParameter(stmt);
        } catch (SQLException e) {
            throw new FlowSQLException(e);
        }
        passStream();
        return true;
    }

    /**
     * Like executeProcedure, but also takes a result set: from getResultSet when no cursor
     * parameter is named, or from the output parameter at the returned index. Example: with names
     * [a, cur, b] and cur as the result-set parameter, idx is 2 and getObject(2) supplies the
     * rows.
     */
    private boolean executeProcedureRecord(ExecuteContext context) throws FlowException {
        try {
            int timeout;
            timeout = _timeout.intValue();
            if (timeout != 0) {
                _statement.setQueryTimeout(timeout);
            }
            CallableStatement stmt = (CallableStatement)_statement;
            stmt.clearParameters();

            boolean transform = _transformSQLParameter.booleanValue();
            if(transform){
            	setInputParameter(stmt);
            	prepareOutParameter(stmt);
            }
            
            stmt.execute();
            ResultSet rs = null;
            int idx = getResultSetIndex();
            if (idx == 0) {
                rs = stmt.getResultSet();
            }
            else {
                rs = (ResultSet) stmt.getObject(idx);
            }
            // The result set is turned into a stream before the output parameters are copied back.
            boolean ret = setResultSet(rs);
            if(transform)
            	setOutputParameter(stmt);
            return ret;
        } catch (SQLException e) {
            throw new FlowSQLException(e);
        }
    }

    /**
     * Moves to the first row; with no result set or no row it throws when CountZeroException is
     * set, or sends an empty record stream and returns true. Otherwise it builds the output stream
     * from one of three cases: the loop stream or a StreamDataResultSet both read the live result
     * set, so it stays in _resultSet; a forward-only result set is turned into a
     * StreamDataRecordByList and closed here. Returns false only in loop mode.
     */
    private boolean setResultSet(ResultSet rs) throws SQLException, FlowException {
        _resultSet = rs;
        // This next() consumes the first row, so each stream is built while the result set sits on
        // that row.
        if (rs != null && rs.next()) {
            StreamFactory factory = getOutputConnector().getStreamFactory();
            StreamDataRecord stream = null;
            StreamDataObject o;
            if (_loop.booleanValue()) {
                _loopStream = new StreamDataResultSetForLoop(rs, factory.getFieldDefinition(), _supportNvarchar);
                o = _loopStream;
            } 
            else {
                // The type the driver actually returned decides this case, which can differ from
                // the SCROLL_TYPE that was requested.
                int rt = rs.getType();
                if( rt == ResultSet.TYPE_SCROLL_INSENSITIVE ||
                	rt == ResultSet.TYPE_SCROLL_SENSITIVE)
                {
                	o = new StreamDataResultSet(rs, factory.getFieldDefinition(), _supportNvarchar);
                }
                else {
                    o = new StreamDataRecordByList(rs, factory.getFieldDefinition(), _supportNvarchar);
                    rs.close();
                    _resultSet = null;
                }
            }
            
            factory.setProperties(o);
            getOutputConnector().setStream(o);
            
            // False in loop mode tells the caller further rows come through executeLoop.
            return !_loop.booleanValue();
        }
        
        if (_zeroException.booleanValue()) {
	        String msg;
	        msg = FlowEngine.getComponentManager().
		      getMessage("RDB(Get)", "3");
            throw new ComponentException(msg, STATE_RECORD_NOT_FOUND);
	    }
        // Reached only when CountZeroException is off; downstream gets an empty stream instead of
        // an error.
        setOutputStream(new StreamDataRecordByList(new ArrayList()));
        return true;
    }

    /**
     * Called after execute returned false in loop mode; the first row was already sent by execute,
     * so each call advances one row, re-enlists the transaction, reinitialises the same loop
     * stream object on the new row and sets it as the output again.
     */
    public int executeLoop(ExecuteContext context) throws FlowException {
        try {
            if (!_resultSet.next()) {
                // end of loop
                return 2;
            }
            if (_rcon.getEntry().isXA() || _transaction.booleanValue()) {
                context.addTransaction(context.getConnectionTransaction(_connection));
            }
            _loopStream.init();
            getOutputConnector().setStream(_loopStream);
        } catch (SQLException e) {
            throw new FlowSQLException(e);
        }
        // still in the loop
        return 1;
    }


    /**
     * Binds each non-output parameter by position using the setter for its declared JDBC type,
     * with setNull for null values; a declared type outside the handled set throws
     * IllegalStateException. Example: names [id, name] bind id at 1 and name at 2.
     */
    private void setInputParameter(PreparedStatement stmt) throws SQLException {
        // Null when the SQL had no parameters, so there is nothing to bind.
        if (_paramList == null) return;
        
        for (int i = 0; i < _paramList.size(); i++) {
            int idx = i + 1;
            String key = (String)_paramList.get(i);
            // output-only parameters get no input value
            if (_param.getParameterIO(key) == 2) continue;
            int parameterType = _param.getParameterType(key);
            Value v = _param.getParameterValue(key);
            if (v.isNull()) {
                stmt.setNull(idx, parameterType);
            } 
            else {
                switch (parameterType) {
                case Types.TINYINT:
                    stmt.setByte(idx, (byte)v.intValue());
                    break;
                case Types.SMALLINT:
                    stmt.setShort(idx, (short)v.intValue());
                    break;
                case Types.INTEGER:
                    stmt.setInt(idx, (int)v.longValue());
                    break;
                case Types.BIGINT:
                    stmt.setLong(idx, v.longValue());
                    break;
                case Types.FLOAT:
                    stmt.setDouble(idx, v.doubleValue());
                    break;
                case Types.REAL:
                case Types.DOUBLE:
                    stmt.setDouble(idx, v.doubleValue());
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    stmt.setBigDecimal(idx, v.decimalValue());
                    break;
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.CLOB:
                    stmt.setString(idx, v.strValue());
                    break;
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.NCLOB:
                	
                	String s = v.strValue();
                	
                	// Tries setNString when the connection supports N types and falls back to
                	// setString if the driver rejects it.
                	if(_supportNvarchar) {
                		try {
                			stmt.setNString(idx, s);
                		} catch (SQLException e) {
                			stmt.setString(idx, s);
                		}
                	} else {
                		stmt.setString(idx, s);
                	}
                	
                    break;
                case Types.DATE:
                    // The value's millisecond time is wrapped in the java.sql type the setter
                    // needs; the same holds for TIME and TIMESTAMP.
                    stmt.setDate(idx, new Date(v.dateValue().getTime()));
                    break;
                case Types.TIME:
                    stmt.setTime(idx, new Time(v.dateValue().getTime()));
                    break;
                case Types.TIMESTAMP:
                    stmt.setTimestamp(idx, new Timestamp(v.dateValue().getTime()));
                    break;
                case Types.BOOLEAN:
                case Types.BIT:
                    stmt.setBoolean(idx, v.booleanValue());
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    stmt.setBytes(idx, v.byteValue());
                    break;
                case Types.NULL:
                case Types.DISTINCT:
                case Types.JAVA_OBJECT:
                case Types.STRUCT:
                case Types.ARRAY:
                case Types.REF:
                case Types.DATALINK:
                case Types.OTHER:
                default:
                    throw new IllegalStateException();
                }
            }
        }        
    }


    /**
     * Registers every parameter that is not input-only, with its declared type, at its position;
     * this must happen before execute for the driver to return outputs.
     */
    private void prepareOutParameter(CallableStatement stmt) throws SQLException {
        if (_paramList == null) return;
        for (int i = 0; i < _paramList.size(); i++) {
            int idx = i + 1;
            String key = (String)_paramList.get(i);
            // input-only parameters are not registered
            if (_param.getParameterIO(key) == 1) continue;
            stmt.registerOutParameter(idx, _param.getParameterType(key));
        }        
    }


    /**
     * Reads each output parameter by position and writes it into the Value that the SQLParameter
     * property returns for that name. Date and time values become java.util.Date, and LOBs are
     * read fully into memory. A LOB longer than Integer.MAX_VALUE raises StreamException with code
     * 2126.
     */
    private void setOutputParameter(CallableStatement stmt)
            throws SQLException, StreamException
    {
        if (_paramList == null) return;

        for (int i = 0; i < _paramList.size(); i++) {
            int idx = i + 1;
            String key = (String)_paramList.get(i);
            // input-only parameters have no output value
            if (_param.getParameterIO(key) == 1) continue;
            int parameterType = _param.getParameterType(key);
            // cursor parameters are read as the result set
            if (parameterType == -10) continue;
            Value v = _param.getParameterValue(key);
            switch (parameterType) {
            case Types.TINYINT:
                v.setValue(stmt.getByte(idx));
                break;
            case Types.SMALLINT:
                v.setValue(stmt.getShort(idx));
                break;
            case Types.INTEGER:
                v.setValue(stmt.getInt(idx));
                break;
            case Types.BIGINT:
                v.setValue(stmt.getLong(idx));
                break;
            case Types.FLOAT:
                v.setValue(stmt.getDouble(idx));
                break;
            case Types.REAL:
            case Types.DOUBLE:
                v.setValue(stmt.getDouble(idx));
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                v.setValue(stmt.getBigDecimal(idx));
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                v.setValue(stmt.getString(idx));
                break;
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            	
            	// Same fallback as binding: getNString first when supported, getString if that
            	// fails.
            	if(_supportNvarchar) {
            		try {
            			v.setValue(stmt.getNString(idx));
            		} catch (SQLException e) {
            			v.setValue(stmt.getString(idx));
            		}
            	} else {
            		v.setValue(stmt.getString(idx));
            	}
            	
                break;
                
            case Types.BOOLEAN:
            case Types.BIT:
                v.setValue(stmt.getBoolean(idx));
                break;
            case Types.DATE:
                {
                    Date d = stmt.getDate(idx);
                    if (d == null) {
                        v.setNull();
                    } 
                    else {
                        v.setValue(new java.util.Date(d.getTime()));
                    }
                }
                break;
            case Types.TIME:
                {
                    Time t = stmt.getTime(idx);
                    if (t == null) {
                        v.setNull();
                    } 
                    else {
                        v.setValue(new java.util.Date(t.getTime()));
                    }
                }
                break;
            case Types.TIMESTAMP:
                {
                    Timestamp t = stmt.getTimestamp(idx);
                    if (t == null) {
                        v.setNull();
                    } 
                    else {
                        v.setValue(new java.util.Date(t.getTime()));
                    }
                }
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                v.setValue(stmt.getBytes(idx));
                break;
            case Types.BLOB:
                {
                    Blob blob = stmt.getBlob(idx);
                    if (blob == null) {
                        v.setNull();
                    } 
                    else {
                        // The length is checked before the int cast so a LOB that would not fit in
                        // one array is refused.
                        long len = blob.length();
                        if (len > Integer.MAX_VALUE) {
                            throw new StreamException(2126,
                            						  key, Long.toString(len));
                        }
                        try {
	                        InputStream is = blob.getBinaryStream();
	                        try {
	                            byte[] b = new byte[(int)len];
	                            int read=0;
		                        // read may return fewer bytes than asked, so it repeats until len
		                        // is reached or the stream ends. Example: len 10, a first read of
		                        // 6, then a second read fills offsets 6 to 9.
		                        while (read< (int)len) {
		                            int delta = is.read(b, read, (int)len - read);
		                            if(delta==-1) break;
		                            read+=delta;
		                        } 
	                            v.setValue(b);
	                        } finally {
	                            is.close();
	                        }
                        } catch (IOException e) {
                        	throw new StreamException(e);
                        }
                    }
                }
                break;
            case Types.CLOB:
                {
                    Clob clob = stmt.getClob(idx);
                    if (clob == null) {
                        v.setNull();
                    } 
                    else {
                        long len = clob.length();
                        if (len > Integer.MAX_VALUE) {
                            throw new StreamException(2126,
							  						  key, Long.toString(len));
                        }
                        try {
	                        Reader is = clob.getCharacterStream();
	                        try {
	                            char[] b = new char[(int)len];
	                            int read=0;
		                        while (read< (int)len) {
		                            int delta = is.read(b, read, (int)len - read);
		                            if(delta==-1) break;
		                            read+=delta;
		                        } 
	                            v.setValue(new String(b));
	                        } finally {
	                            is.close();
	                        }
                        } catch (IOException e) {
                        	throw new StreamException(e);
                        }
                    }
                }
                break;
            case Types.NCLOB:
            	// Any exception from getNClob, not only SQLException, falls back to getClob.
            	Clob nclob = null;
            	
            	if(_supportNvarchar) {
            		try {
            			nclob = stmt.getNClob(idx);
            		} catch (Exception e) {
            			nclob = stmt.getClob(idx);
            		}
            	} else {
            		nclob = stmt.getClob(idx);
            	}
            	if (nclob == null) {
                    v.setNull();
                }
            	else {
            		long len = nclob.length();
                    if (len > Integer.MAX_VALUE) {
                        throw new StreamException(
                                    2126,
                                    key, Long.toString(len));
                    }
                    
                    try {
                        Reader is = nclob.getCharacterStream();
                        try {
                            char[] b = new char[(int)len];
                            int read=0;
	                        while (read< (int)len) {
	                            int delta = is.read(b, read, (int)len - read);
	                            if(delta==-1) break;
	                            read+=delta;
	                        } 
                            v.setValue(new String(b));
                        } 
                        finally {
                            is.close();
                        }
                    }
                    catch (IOException e) {
                        throw new StreamException(e);
                    }
            	}
                break;
            case Types.NULL:
            case Types.OTHER:
            case Types.DISTINCT:
            case Types.JAVA_OBJECT:
            case Types.STRUCT:
            case Types.ARRAY:
            case Types.REF:
            case Types.DATALINK:
            default:
                throw new IllegalStateException();
            }
            // Primitive getters return 0 or false for SQL NULL, so wasNull after each read sets
            // the value to null instead.
            if (stmt.wasNull()) v.setNull();
        }        
    }


    /**
     * Returns 0 to mean "use getResultSet", otherwise the 1-based position of the named result-set
     * parameter. A name missing from _paramList gives indexOf -1, so the result is 0 and
     * getResultSet is used.
     */
    private int getResultSetIndex() {
        if (_paramList == null)
            return 0;
        String name = _param.getResultSetParameterName();
        if (name == null)
            return 0;
        return _paramList.indexOf(name) + 1;
    }

}
