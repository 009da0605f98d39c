/*
 * Runs a configured SQL statement or stored procedure over an RDB connection taken from the
 * execute context, in one of four modes. init fetches the connection, picks the result-set scroll
 * and concurrency types, and calls doInit to parse the SQL and prepare a matching Statement.
 * execute prepares again when needed, binds input parameters, runs the statement, and for the
 * record modes turns the ResultSet into the output stream; executeLoop then advances that
 * ResultSet one row per call. _statement, _resultSet, _loopStream and _paramList are shared
 * between these calls and are released by term.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSet;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.BooleanHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Abstract base for the JDBC SQL call components; subclasses can override getConnectionType to
 * accept another connection type.
 */
public abstract class JDBCSQLCallComponent extends SimpleComponent
{
	/**
	 * Message codes passed to ComponentExceptionByMessageCode; RECORD_NOT_FOUND is raised when a
	 * query returns no rows and CountZeroException is on.
	 */
	public static final String RECORD_NOT_FOUND = "3";
	public static final String PARAMETER_NOT_CLOSED = "901";
	public static final String PARAMETER_MISMATCH = "902";
	
	/**
	 * Values of the Mode property; the two record modes put the rows on the output stream, and
	 * only they can loop.
	 */
	public static final String MODE_SQL = "SQL";
	public static final String MODE_SQL_RECORD = "SQL-Record";
	public static final String MODE_PROCEDURE = "Procedure";
	public static final String MODE_PROCEDURE_RECORD = "ProcedureRecord";

	/**
	 * States attached to thrown exceptions; STATE_RECORD_NOT_FOUND is also what executeLoop
	 * returns once the rows run out.
	 */
	private static final int STATE_CONNECT = 1;
	private static final int STATE_RECORD_NOT_FOUND = 2;

	/**
	 * Called from the _connection field initializer, which runs before any subclass field is set,
	 * so an override should return a constant.
	 */
	protected String getConnectionType()
	{
		return "RDBConnection";
	}
	
	private ConnectionProperty _connection = new ConnectionProperty(getConnectionType(),"Connection");
	/**
	 * SQL text; execute compares it with _sqlString to detect a change since the statement was
	 * prepared.
	 */
	private StringProperty _sql = new StringProperty("SQL",true,true);
	private JDBCSQLParameterProperty _param = new JDBCSQLParameterProperty("SQLParameter");
	private EnumProperty _mode = new EnumProperty("Mode",true,false,MODE_SQL);
	/**
	 * Looping takes effect only in the record modes (see loopPossibility), and it keeps init from
	 * choosing a scrollable type on its own.
	 */
	private BooleanProperty _loop = new BooleanProperty("LoopProcess",false,false,false);
	/**
	 * Defaults to true, so an empty query result raises RECORD_NOT_FOUND instead of passing an
	 * empty stream.
	 */
	private BooleanProperty _zeroException = new BooleanProperty("CountZeroException",false,false,true);
	private ExceptionProperty _recordNotFound = new ExceptionProperty("RecordNotFoundException",STATE_RECORD_NOT_FOUND);
	private ExceptionProperty _connectException = new ExceptionProperty("ConnectException",STATE_CONNECT);
	/**
	 * Zero means setQueryTimeout is never called, so the driver default applies.
	 */
	private IntegerProperty _timeout = new IntegerProperty("QueryTimeout",false,true,0L);
	/**
	 * Reset to 0 at each execute and set only by executeSQL, so record and procedure modes report
	 * 0.
	 */
	private IntegerProperty _updateCount = new IntegerProperty("UpdateCount",false,true);
	/**
	 * When true, or when the connection entry is XA, the connection's transaction is added to the
	 * context on every execute and every loop step.
	 */
	private BooleanProperty _transaction = new BooleanProperty("Transaction",false,false,true);
	/**
	 * When false, the SQL text is used as written, and no parameters are bound or read back.
	 */
	private BooleanProperty _transformSQLParameter = new BooleanProperty("TransformSQLParameter",false,false,true);
	
	/**
	 * SQL text read from the property by doInit; when the SQL has no placeholders it is replaced
	 * by the parsed text that the plain Statement executes.
	 */
	private String _sqlString = null;
	/**
	 * Placeholder names in SQL order as found by parseSQL; entry i binds to JDBC index i + 1. Null
	 * when the SQL has no placeholders.
	 */
	private List<String> _paramList = null;
	
	/**
	 * A plain Statement, a PreparedStatement or a CallableStatement, depending on mode and on
	 * whether placeholders were found.
	 */
	private Statement _statement = null;
	private RDBConnection _rcon = null;
	
	/**
	 * Set from the holder filled by parseSQL; while true, execute prepares the statement again on
	 * every call.
	 */
	private boolean _useReplace = false;
	
	/**
	 * Read from the connection in init; selects the N-string JDBC methods for the national
	 * character types.
	 */
	private boolean _supportNvarchar = false;
	
	public JDBCSQLCallComponent()
	{
		// The input accepts a single link.
		this.getInputConnector().setAcceptType(1023);
		
		this.getInputConnector().setAcceptLinkCount(1);

		this.getOutputConnector().setAcceptType(1023);
		
		_mode.addEnumeration(MODE_SQL);
		_mode.addEnumeration(MODE_SQL_RECORD);
		_mode.addEnumeration(MODE_PROCEDURE);
		_mode.addEnumeration(MODE_PROCEDURE_RECORD);
		
		registerProperty(_recordNotFound);
		registerProperty(_connectException);
		registerProperty(_connection);
		registerProperty(_sql);
		registerProperty(_mode);
		registerProperty(_param);
		registerProperty(_loop);
		registerProperty(_zeroException);
		registerProperty(_timeout);
		registerProperty(_updateCount);
		registerProperty(_transaction);
		registerProperty(_transformSQLParameter);
	}
	
	/**
	 * True only when LoopProcess is set and the mode is SQL-Record or ProcedureRecord; if a
	 * property cannot be read, the answer is false.
	 */
	public boolean loopPossibility()
	{
		try
		{
			String mode = _mode.strValue();
			if(_loop.booleanValue() && (mode.equals(MODE_SQL_RECORD) || mode.equals(MODE_PROCEDURE_RECORD)))
			{
				return true;
			}
		}
		catch (PropertyException e)
		{
			// プロパティが取得できない場合はループ不可とする
		}

		return false;
	}
	
	private static boolean isProcedure(String mode)
	{
		if(mode.equals(JDBCSQLCallComponent.MODE_PROCEDURE) ||
				mode.equals(JDBCSQLCallComponent.MODE_PROCEDURE_RECORD))
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets the connection, settles SCROLL_TYPE and CONCUR_TYPE, then prepares the statement;
	 * doInit must come last because it uses both types.
	 */
	@Override
	public void init(ExecuteContext context_) throws FlowException 
	{
		try
		{
			_rcon = (RDBConnection)context_.getConnection(_connection);
		}
		catch(FlowException e_)
		{
			// Connection failures carry STATE_CONNECT, which ties them to the ConnectException
			// property.
			e_.setState(STATE_CONNECT);
			throw e_;
		}
		
		_supportNvarchar = _rcon.supportNvarchar();
		
		try 
		{
			// Reset to forward-only on each init so the previous run's choice does not carry over;
			// file-based streams always stay forward-only.
			SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
			if (!context_.useFileBasedStreams())
			{
				//JDBC Driverが対応しているか判断
				boolean supportsScrollInsensitive = true;
				try
				{
					// If the driver metadata cannot be queried, scroll-insensitive support is
					// assumed.
					supportsScrollInsensitive = _rcon.getConnection().getMetaData().supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
				}
				catch (SQLException e)
				{
					// 判断できない場合は対応しているものとみなす
				}
				//ループ処理の場合は、TYPE_FORWARD_ONLYを設定する
				if (!_loop.booleanValue() && FlowEngine.canScrollJDBCDriver(_rcon.getDriverName()) && supportsScrollInsensitive)
				{
					// Scroll-insensitive is chosen only without looping, for a driver the engine
					// lists as scrollable that also reports support.
					SCROLL_TYPE = ResultSet.TYPE_SCROLL_INSENSITIVE;
				}
				//接続先の設定に応じてCONCURの設定を変える
				if(_rcon.hasParameter("asteria_resultset_updatable"))
				{
					// The connection parameter overrides the concurrency; values other than the
					// two names leave CONCUR_TYPE as it was.
					String value =_rcon.getParameter("asteria_resultset_updatable");
					
					if("CONCUR_READ_ONLY".equals(value))
					{
						CONCUR_TYPE = ResultSet.CONCUR_READ_ONLY;
						context_.info("change resultset concurrency : CONCUR_READ_ONLY[" + CONCUR_TYPE + "]");
					}
					else if("CONCUR_UPDATABLE".equals(value))
					{
						CONCUR_TYPE = ResultSet.CONCUR_UPDATABLE;
						context_.info("change resultset concurrency : CONCUR_UPDATABLE[" + CONCUR_TYPE + "]");
					}
				}
				//接続先の設定に応じてスクロール種別を変える
				if(_rcon.hasParameter("asteria_resultset_scrollable"))
				{
					// Applied after the automatic choice, so it wins even with LoopProcess on; for
					// example, loop plus TYPE_SCROLL_INSENSITIVE ends as scroll-insensitive.
					String value = _rcon.getParameter("asteria_resultset_scrollable");
					
					if("TYPE_SCROLL_INSENSITIVE".equals(value))
					{
						SCROLL_TYPE = ResultSet.TYPE_SCROLL_INSENSITIVE;
						context_.info("change resultset type : TYPE_SCROLL_INSENSITIVE[" + SCROLL_TYPE + "]");
					}
					else if("TYPE_SCROLL_SENSITIVE".equals(value))
					{
						SCROLL_TYPE = ResultSet.TYPE_SCROLL_SENSITIVE;
						context_.info("change resultset type : TYPE_SCROLL_SENSITIVE[" + SCROLL_TYPE + "]");
					}
					else if("TYPE_FORWARD_ONLY".equals(value))
					{
						SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
						context_.info("change resultset type : TYPE_FORWARD_ONLY[" + SCROLL_TYPE + "]");
					}
				}
			}

			doInit(context_);
		}
		catch(FlowException e_)
		{
			// Releases any statement or result set already created before the exception
			// propagates.
			term(context_);
			throw e_;
		}
	}
	
	/**
	 * Closes the result set before its statement, logging close errors instead of throwing, then
	 * clears per-run state so the next init starts fresh; SCROLL_TYPE and CONCUR_TYPE are not
	 * reset here.
	 */
	public void term(ExecuteContext context_) 
	{
		if (_resultSet != null)
		{
			try
			{
				_resultSet.close();
			}
			catch (SQLException e)
			{
				context_.error(e);
			}
			_resultSet = null;
		}
		
		if(_statement != null)
		{
			try
			{
				_statement.close();
			}
			catch(SQLException e_)
			{
				context_.error(e_);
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
	 * Returns true whenever a statement exists, even if its cancel call threw, and false when
	 * nothing has been prepared.
	 */
	public boolean cancel()
	{
		if (_statement != null)
		{
			try
			{
				_statement.cancel();
			}
			catch (SQLException e_)
			{
				e_.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Closes any previous statement, parses the SQL into placeholder names, and prepares the
	 * statement type the mode and parameters call for.
	 */
	private void doInit(ExecuteContext context_) throws FlowException 
	{
		_sqlString = _sql.strValue();
		_paramList = null;
		
		if(_statement != null)
		{
			try
			{
				_statement.close();
			}
			catch(SQLException e_)
			{
				context_.error(e_);
			}
			_statement = null;
		}

		String mode = _mode.strValue();
		
		try
		{
			Connection con = _rcon.getConnection();

			// Filled by parseSQL with placeholder names in order; the holder reports whether the
			// statement must be prepared again on each execute.
			ArrayList<String> list = new ArrayList<String>(_param.size());
			BooleanHolder holder = new BooleanHolder(false);
			String sql = _transformSQLParameter.booleanValue() ? 
					JDBCComponentHelper.parseSQL(this,_sqlString,list,_param,holder) : _sqlString;
					
			context_.debugInfo(sql);		
					
			_useReplace = holder.b;
			// Without placeholders, procedures still need a CallableStatement, but plain SQL uses
			// a Statement and is run by passing _sqlString at execute time.
			if(list.size() == 0)
			{
				if(isProcedure(mode))
				{
					_statement = con.prepareCall(sql);
				}
				else
				{
					// 指定の種別で生成できない場合は既定の種別で生成し直す
					_statement = con.createStatement(SCROLL_TYPE, CONCUR_TYPE);
					// Falls back to a default forward-only Statement, and records that in
					// SCROLL_TYPE.
					if(_statement == null)
					{
						SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
						_statement = con.createStatement();
					}
				}
				_sqlString = sql;
				return;
			}
			
			// Every placeholder must name a defined parameter; for example, SQL using "id" when
			// only "name" is defined fails with PARAMETER_MISMATCH before anything is prepared.
			Set<String> keySet = _param.keySet();
			for(int i=0; i<list.size(); i++)
			{
				if(! keySet.contains(list.get(i)))
				{
					throw new ComponentExceptionByMessageCode
						(this, JDBCSQLCallComponent.PARAMETER_MISMATCH);
				}
			}

			_paramList = list;
			// 指定の種別で生成できない場合は既定の種別で生成し直す
			if(isProcedure(mode))
			{	
				// Procedures with parameters are prepared with the chosen types, and fall back to
				// forward-only if the driver returns null.
				CallableStatement stmt = con.prepareCall(sql, SCROLL_TYPE, CONCUR_TYPE);
				if(stmt == null)
				{
					SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
					stmt = con.prepareCall(sql);
				}
				_statement = stmt;
			}
			else
			{		
				PreparedStatement stmt = con.prepareStatement(sql, SCROLL_TYPE, CONCUR_TYPE);
				if(stmt == null){
					 SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
					 stmt = con.prepareStatement(sql);
				}
				_statement = stmt;
			}
		}
		catch(SQLException e_)
		{
			throw new FlowSQLException(e_);
		}
	}
	
	/**
	 * Closes any previous result set, adds the transaction if required, prepares the statement
	 * again when needed, and dispatches on Mode. The return value comes from the mode handler:
	 * false only when a looping record result was started.
	 */
	public boolean execute(ExecuteContext context_) throws FlowException 
	{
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
		
		if(_rcon.getEntry().isXA() || _transaction.booleanValue())
		{
			context_.addTransaction(context_.getConnectionTransaction(_connection));
		}

		// Prepares again when the SQL property changed since the last prepare or when parseSQL
		// asked for it.
		if(_useReplace || ! _sqlString.equals(_sql.strValue()))
		{
			doInit(context_);
		}
		
		_updateCount.setValue(0L);
		
		String mode = _mode.strValue();
		if(mode.equals(MODE_SQL))
		{
			return executeSQL(context_);
		}
		else if(mode.equals(MODE_SQL_RECORD))
		{
			return executeSQLRecord(context_);
		}
		else if(mode.equals(MODE_PROCEDURE))
		{
			return executeProcedure(context_);
		}
		else if(mode.equals(MODE_PROCEDURE_RECORD))
		{
			return executeProcedureRecord(context_);
		}
		else
		{
			// Mode holds a value that none of the four branches handles.
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Runs an update; the affected row count goes to UpdateCount and the input stream is passed on
	 * unchanged.
	 */
	private boolean executeSQL(ExecuteContext context_) throws FlowException 
	{
		try
		{
			int timeout = _timeout.intValue();
			if(timeout != 0)
			{
				_statement.setQueryTimeout(timeout);
			}
			int ret = 0;
			// A PreparedStatement exists only when placeholders were found; clearParameters drops
			// values bound by the previous run.
			if(_statement instanceof PreparedStatement)
			{
				PreparedStatement stmt = (PreparedStatement)_statement;
				stmt.clearParameters();
				if(_transformSQLParameter.booleanValue())
				{
					setInputParameter(stmt);
				}
				ret = stmt.executeUpdate();
			}
			else
			{
				// The plain Statement carries no SQL of its own, so the stored text is passed
				// here.
				ret =_statement.executeUpdate(_sqlString);
			}
			_updateCount.setValue(ret);
		}
		catch(SQLException e_)
		{
			throw new FlowSQLException(e_);
		}
			
		passStream();
		return true;
	}
	
	/**
	 * Runs a query and hands the ResultSet to setResultSet, whose result becomes the return value.
	 */
	private boolean executeSQLRecord(ExecuteContext context_) throws FlowException 
	{
		try
		{
			int timeout = _timeout.intValue();
			if(timeout != 0)
			{
				_statement.setQueryTimeout(timeout);
			}
			ResultSet rs = null;
			if(_statement instanceof PreparedStatement)
			{
				PreparedStatement stmt = (PreparedStatement)_statement;
				stmt.clearParameters();
				if(_transformSQLParameter.booleanValue())
				{
					setInputParameter(stmt);
				}
				rs = stmt.executeQuery();
			}
			else
			{
				rs = _statement.executeQuery(_sqlString);
			}
			return setResultSet(rs);
		}
		catch(SQLException e_)
		{
			throw new FlowSQLException(e_);
		}
	}

	/**
	 * Order matters: inputs are bound and OUT parameters registered before execute, and OUT values
	 * are read only after it.
	 */
	private boolean executeProcedure(ExecuteContext context_) throws FlowException 
	{
		try
		{
			int timeout = _timeout.intValue();
			if(timeout != 0)
			{
				_statement.setQueryTimeout(timeout);
			}
			CallableStatement stmt = (CallableStatement) _statement;
			stmt.clearParameters();
			boolean transform = _transformSQLParameter.booleanValue();
			if(transform)
			{
				setInputParameter(stmt);
				prepareOutParameter(stmt);
			}
			stmt.execute();
			if(transform)
			{
				setOutputParameter(stmt);
			}
		}
		catch(SQLException e_)
		{
			throw new FlowSQLException(e_);
		}
		
		passStream();
		return true;
	}
	
	/**
	 * Takes the rows from the statement's own ResultSet or from the OUT parameter chosen by
	 * getResultSetIndex. setResultSet runs before the OUT values are read.
	 */
	private boolean executeProcedureRecord(ExecuteContext context_) throws FlowException 
	{
		try
		{
			int timeout = _timeout.intValue();
			if(timeout != 0)
			{
				_statement.setQueryTimeout(timeout);
			}
			CallableStatement stmt = (CallableStatement) _statement;
			stmt.clearParameters();
			boolean transform = _transformSQLParameter.booleanValue();
			if(transform)
			{
				setInputParameter(stmt);
				prepareOutParameter(stmt);
			}
			stmt.execute();
			
			ResultSet rs = null;
			int idx = getResultSetIndex();
			if(idx == 0)
			{
				rs = stmt.getResultSet();
			}
			else
			{
				// The selected OUT parameter is expected to hold a ResultSet.
				rs = (ResultSet) stmt.getObject(idx);
			} 
			boolean ret = setResultSet(rs);
			if(transform)
			{
				setOutputParameter(stmt);
			}
			return ret;
		}
		catch(SQLException e_)
		{
			throw new FlowSQLException(e_);
		}	
	}
	
	/**
	 * Open result set kept between execute and executeLoop; set to null once a forward-only result
	 * has been copied and closed.
	 */
	private ResultSet _resultSet = null;
	/**
	 * Loop stream reused by executeLoop for every following row.
	 */
	private StreamDataResultSetForLoop _loopStream = null;
	
	/**
	 * Result-set type and concurrency used when preparing; init and the prepare fallbacks can
	 * change them.
	 */
	private int SCROLL_TYPE = ResultSet.TYPE_FORWARD_ONLY;
	private int CONCUR_TYPE = ResultSet.CONCUR_READ_ONLY;

	/**
	 * The first next() both tests for rows and moves to the first row; a null ResultSet counts as
	 * empty. Returns false when looping, otherwise true; an empty result either raises
	 * RECORD_NOT_FOUND or sends an empty record list.
	 */
	private boolean setResultSet(ResultSet rs_) throws SQLException, FlowException
	{
		_resultSet = rs_;
		
		if(rs_ != null && rs_.next())
		{
			StreamFactory factory = this.getOutputConnector().getStreamFactory();
			StreamDataObject stream = null;
			
			if(_loop.booleanValue())
			{
				// The loop stream wraps the live ResultSet, so it must stay open for executeLoop.
				_loopStream = new StreamDataResultSetForLoop(
									rs_,factory.getFieldDefinition(),_supportNvarchar);
				stream = _loopStream;
			}
			else
			{
				// スクロールできない場合はレコードを読み込んでからResultSetを閉じる
				int type = rs_.getType();
				// A scrollable result is wrapped live. A forward-only result is copied into
				// records by the factory and then closed, so _resultSet becomes null.
				if(type == ResultSet.TYPE_SCROLL_INSENSITIVE
						|| type == ResultSet.TYPE_SCROLL_SENSITIVE)
				{
					stream = new StreamDataResultSet(
								rs_,factory.getFieldDefinition(),_supportNvarchar);
				}
				else
				{
					stream = ((StreamFactoryRecord)factory).create(rs_,_supportNvarchar);
					rs_.close();
					_resultSet = null;
				}

			}
			factory.setProperties(stream);
			getOutputConnector().setStream(stream);
			return _loop.booleanValue() ? false : true;
		}
		else
		{
			if(_zeroException.booleanValue())
			{
				throw new ComponentExceptionByMessageCode(this,JDBCSQLCallComponent.RECORD_NOT_FOUND, STATE_RECORD_NOT_FOUND);
			}
			setOutputStream(new StreamDataRecordByList(new ArrayList<>()));
			return true;
		}
	}
	
	/**
	 * setResultSet already moved to the first row, so each call here moves to the next one.
	 * Returns STATE_RECORD_NOT_FOUND at the end, or 1 after resetting the loop stream for the new
	 * row.
	 */
	public int executeLoop(ExecuteContext context_) throws FlowException 
	{
		try
		{
			if(! _resultSet.next())
			{
				return STATE_RECORD_NOT_FOUND;
			}
			
			if(_rcon.getEntry().isXA() || _transaction.booleanValue())
			{
				context_.addTransaction(context_.getConnectionTransaction(_connection));
			}
			
			_loopStream.init();
			getOutputConnector().setStream(_loopStream);
		}
		catch(SQLException e_)
		{
			throw new FlowSQLException(e_);
		}

		return 1;
	}

	/**
	 * Binds each input parameter by its position in _paramList, skipping those whose IO is 2; a
	 * null value is bound with setNull and the declared SQL type.
	 */
	private void setInputParameter(PreparedStatement stmt_) throws SQLException
	{
		if(_paramList == null)  return; //引数はないので何もしない

		for(int paramIndex = 0;paramIndex < _paramList.size();paramIndex++)
		{
			// JDBC indexes are 1-based: for _paramList ["a","b"], a binds to 1 and b to 2.
			int idx = paramIndex + 1;
			String paramName = _paramList.get(paramIndex);
			
			if( _param.getParameterIO(paramName) == 2)
			{
				continue; //入力プロパティではないので何もしない
			}
			
			int parameterType = _param.getParameterType(paramName);
			Value val = _param.getParameterValue(paramName);
			
			if(val.isNull())
			{
				stmt_.setNull(idx,parameterType);
			}
			else
			{
				switch(parameterType)
				{
					case Types.BIT:
					case Types.BOOLEAN:
						stmt_.setBoolean(idx,val.booleanValue());
						break;
					case Types.NUMERIC:
					case Types.DECIMAL:
						stmt_.setBigDecimal(idx,val.decimalValue());
						break;
					case Types.TINYINT:
						stmt_.setByte(idx,(byte)val.intValue());
						break;
					case Types.SMALLINT:
						stmt_.setShort(idx,(short)val.intValue());
						break;
					case Types.INTEGER:
						// INTEGER is read as a long and narrowed to int.
						stmt_.setInt(idx,(int)val.longValue());
						break;
					case Types.BIGINT:
						stmt_.setLong(idx,val.longValue());
						break;
					case Types.FLOAT:
						stmt_.setDouble(idx,val.doubleValue());
						break;
					case Types.REAL:
					case Types.DOUBLE:
						stmt_.setDouble(idx,val.doubleValue());
						break;
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
					case Types.CLOB:
						stmt_.setString(idx,val.strValue());
						break;
					case Types.BINARY:
					case Types.VARBINARY:
					case Types.LONGVARBINARY:
					case Types.BLOB:
						stmt_.setBytes(idx,val.byteValue());
						break;
					case Types.DATE:
						stmt_.setDate(idx, new java.sql.Date(val.dateValue().getTime()));
						break;
					case Types.TIME:
						stmt_.setTime(idx, new java.sql.Time(val.dateValue().getTime()));
						break;
					case Types.TIMESTAMP:
						stmt_.setTimestamp(idx, new java.sql.Timestamp(val.dateValue().getTime()));
						break;
						case Types.NCHAR:
						case Types.NVARCHAR:
						case Types.LONGNVARCHAR:
						case Types.NCLOB:
						{
							String strVal = val.strValue();
							// Drivers that support N types get setNString, with setString as the
							// fallback if it throws.
							if(_supportNvarchar)
							{
								try
								{
									stmt_.setNString(idx, strVal);
								}
								catch(SQLException e_)
								{
									// 下位で例外が発生する場合は通常のsetStringを使う。
									stmt_.setString(idx, strVal);
								}
							}
							else
							{
								stmt_.setString(idx, strVal);
							}
						}
						break;
					case Types.NULL:
					case Types.OTHER:
					case Types.JAVA_OBJECT:
					case Types.DISTINCT:
					case Types.STRUCT:
					case Types.ARRAY:
					case Types.REF:
					case Types.DATALINK:
						// Any type not listed above stops execution with IllegalStateException.
						throw new IllegalStateException();
					default:
						throw new IllegalStateException();
				}
			}
		}
	}
	
	/**
	 * Registers every parameter whose IO is not 1 as OUT with its declared SQL type; this must run
	 * before execute.
	 */
	private void prepareOutParameter(CallableStatement stmt_) throws SQLException
	{
		if(_paramList == null)  return; //引数はないので何もしない
					
		for(int paramIndex = 0;paramIndex < _paramList.size();paramIndex++)
		{				
			int idx = paramIndex + 1;
			String paramName = _paramList.get(paramIndex);
			
			if( _param.getParameterIO(paramName) == 1)
			{
				continue; //出力プロパティではないので何もしない
			}
			
			stmt_.registerOutParameter(idx, _param.getParameterType(paramName));
		}
	}

	/**
	 * アウトプロパティのセットを行う。<br>
	 * 
	 * @param stmt_
	 * @throws SQLException
	 */
	private void setOutputParameter(CallableStatement stmt_) throws SQLException, StreamException
	{
		// Copies OUT values back into the parameter Values after execute, using the same positions
		// that were used for binding.
		if(_paramList == null) return; //引数はないので何もしない
		
		for(int paramIndex = 0;paramIndex < _paramList.size();paramIndex++)
		{
			int idx = paramIndex + 1;
			String paramName = _paramList.get(paramIndex);
			
			if( _param.getParameterIO(paramName) == 1)
			{
				continue; //出力プロパティではないので何もしない
			}
			
			int parameterType = _param.getParameterType(paramName);
			
			//CURSOR型(-10)の場合は何もしない
			if(parameterType == -10)
			{
				continue;
			}
			
			Value val = _param.getParameterValue(paramName);
			switch(parameterType)
			{
				case Types.BIT:
				case Types.BOOLEAN:
					val.setValue(stmt_.getBoolean(idx));
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					val.setValue(stmt_.getBigDecimal(idx));
					break;
				case Types.TINYINT:
					val.setValue(stmt_.getByte(idx));
					break;
				case Types.SMALLINT:
					val.setValue(stmt_.getShort(idx));
					break;
				case Types.INTEGER:
					val.setValue(stmt_.getInt(idx));
					break;
				case Types.BIGINT:
					val.setValue(stmt_.getLong(idx));
					break;
				case Types.FLOAT:
					val.setValue(stmt_.getDouble(idx));
					break;
				case Types.REAL:
				case Types.DOUBLE:
					val.setValue(stmt_.getDouble(idx));
					break;		
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					val.setValue(stmt_.getString(idx));
					break;
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
					val.setValue(stmt_.getBytes(idx));
					break;
				case Types.DATE:
					{
						java.sql.Date date = stmt_.getDate(idx);
						
						if(date == null)
						{
							val.setNull();
						}
						else
						{
							val.setValue(new java.util.Date(date.getTime()));
						}
					}
					break;
				case Types.TIME:
					{
						java.sql.Time time = stmt_.getTime(idx);

						if(time == null)
						{
							val.setNull();
						}
						else
						{
							val.setValue(new java.util.Date(time.getTime()));
						}
					}
					break;
				case Types.TIMESTAMP:
					{
						java.sql.Timestamp timestamp = stmt_.getTimestamp(idx);

						if(timestamp == null)
						{
							val.setNull();
						}
						else
						{
							val.setValue(new java.util.Date(timestamp.getTime()));
						}
					}
					break;
				case Types.BLOB:
					{
						java.sql.Blob blob = stmt_.getBlob(idx);
						
						if(blob == null)
						{
							val.setNull();
						}
						else
						{
							// The content is read into a single array, so a length above
							// Integer.MAX_VALUE raises StreamException 2126 with the parameter
							// name and length.
							long blobLength = blob.length();
							
							if( blobLength > Integer.MAX_VALUE)
							{
								throw new StreamException(2126,paramName,Long.toString(blobLength));
							}

							try
							{
								InputStream input = blob.getBinaryStream();
								try
								{
									byte[] bytes = new byte[(int)blobLength];
		
									//配列のバッファサイズ分を読み切るまで読み込む。
									int offset = 0;
									int count;
									// A read can return fewer bytes than asked, so reading repeats
									// until the array is full or read returns no data.
									while(offset < bytes.length && (count = input.read(bytes, offset, bytes.length - offset)) > 0)
									{
										offset += count;
									}
									val.setValue(bytes);
								}
								finally
								{
									input.close();
								}
							}
							catch(IOException e)
							{
								throw new StreamException(e);
							}
						}
					}
					break;
				case Types.CLOB:
					{
						java.sql.Clob clob = stmt_.getClob(idx);
						
						if(clob == null)
						{
							val.setNull();
						}
						else
						{
							// Same length limit and fill loop as for BLOB, read through a
							// character stream.
							long clobLength = clob.length();
							
							if( clobLength > Integer.MAX_VALUE)
							{
								throw new StreamException(2126,paramName,Long.toString(clobLength));
							}

							try
							{
								Reader reader = clob.getCharacterStream();
								try
								{
									char[] chars = new char[(int)clobLength];
		
									//配列のバッファサイズ分を読み切るまで読み込む。
									int offset = 0;
									int count;
									while(offset < chars.length && (count = reader.read(chars, offset, chars.length - offset)) > 0)
									{
										offset += count;
									}
									val.setValue(new String(chars));
								}
								finally
								{
									reader.close();
								}
							}
							catch(IOException e)
							{
								throw new StreamException(e);
							}
						}
					}
					break;
						case Types.NCHAR:
						case Types.NVARCHAR:
						case Types.LONGNVARCHAR:
						{
							// getNString is used when supported, and getString is the fallback if
							// the driver throws.
							if(_supportNvarchar)
							{
								try
								{
									val.setValue(stmt_.getNString(idx));
								}
								catch(SQLException e_)
								{
									// 下位で例外が発生する場合は通常のgetStringを使う。
									val.setValue(stmt_.getString(idx));
								}
							}
							else
							{
								val.setValue(stmt_.getString(idx));
							}
						}
							break;
						case Types.NCLOB:
						{
							java.sql.Clob nclob = null;
							// getNClob is tried first when supported; any exception falls back to
							// getClob.
							if(_supportNvarchar)
							{
								try
								{
									nclob = stmt_.getNClob(idx);
								}
								catch(Exception e)
								{
									// 下位で例外が発生する場合は通常のgetClobを使う。
									nclob = stmt_.getClob(idx);
								}
							}
							else
							{
								nclob = stmt_.getClob(idx);
							}
							if(nclob == null)
							{
								val.setNull();
							}
							else
							{
								long nclobLength = nclob.length();
								
								if( nclobLength > Integer.MAX_VALUE)
								{
									throw new StreamException(2126,paramName,Long.toString(nclobLength));
								}

								try
								{
									java.io.Reader reader = nclob.getCharacterStream();
									try
									{
										char[] chars = new char[(int)nclobLength];
			
										//配列のバッファサイズ分を読み切るまで読み込む。
										int offset = 0;
										int count;
										while(offset < chars.length && (count = reader.read(chars, offset, chars.length - offset)) > 0)
										{
											offset += count;
										}
										val.setValue(new String(chars));
									}
									finally
									{
										reader.close();
									}
								}
								catch(IOException e)
								{
									throw new StreamException(e);
								}
							}
						}
							break;
				case Types.NULL:
				case Types.OTHER:
				case Types.JAVA_OBJECT:
				case Types.DISTINCT:
				case Types.STRUCT:
				case Types.ARRAY:
				case Types.REF:
				case Types.DATALINK:
					throw new IllegalStateException();
				default:
					throw new IllegalStateException();
			}
			
			// Primitive getters return 0 or false for SQL NULL, so wasNull is checked after each
			// read; an INTEGER OUT that is NULL reads 0 and then becomes null here.
			if(stmt_.wasNull())
			{
				val.setNull();
			}
		}
	}
	
	/**
	 * Returns 0 to mean the statement's own ResultSet, otherwise the 1-based position of the named
	 * result-set parameter. For _paramList ["in1","cur"] and name "cur" the result is 2; a name
	 * that is not in the list gives -1 + 1 = 0.
	 */
	private int getResultSetIndex()
	{
		if(_paramList == null)
		{
			return 0;
		}
		String name = _param.getResultSetParameterName();
		if(name == null)
		{
			return 0;
		}
		return _paramList.indexOf(name) + 1;
	}
}
