/*
 * Runs a prepared SQL query with the mapper inputs as parameters and maps the result to the main
 * output and, in split mode, to sub outputs. postCompile sizes the sub outputs from the SELECT
 * field list. init reads the zero-record and more-records actions and prepares the statement on
 * the named connection. execute binds the parameters and shapes the result, and term closes the
 * statement. So init must precede execute, and each init prepares a new statement that term
 * releases.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.util.rdb.RDBUtil;
import com.pelvonia.asteria.value.Value;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Mapper Library : TABLEDB
 * <p>
 * people can use sql query to mapper.
 * When the data is null, this funciton outputs null value.
 * </p>
 * <h2>Design Property</h2>
 * <p>
 * <table border='1'>
 *   <tr>
 *     <th>PropertyName</th><th>PropertyValue</th><th>Meaning</th><th>Other</th>
 *   </tr>
 *   <tr>
 *     <td>Connection</td><td>Connection Setting :: Connection</td><td>target connection setting name</td><td></td>
 *   </tr>
 *   <tr>
 *     <td>SQL</td><td>(sql)</td><td>used sql</td><td></td>
 *   </tr>
 *   <tr>
 *     <td>Delimita</td><td>(delimita string)</td><td>Concatinate Character</td><td></td>
 *   </tr>
 *   <tr>
 *     <td>Zero record</td><td>Key</td><td>in case of <text>in input count</text>=1, output <text>input[0]</text>.</p>
 *   </td><td></td>
 *   </tr>
 *   <tr>
 *     <td></td><td>Null</td><td>NULL</td><td></td>
 *   </tr>
 *   <tr>
 *     <td></td><td>DefaultValue</td><td> output <text>DefaultValue</text> property's value</td><td></td>
 *   </tr>
 *   <tr>
 *     <td></td><td>Exception</td><td> throws Exception</td><td></td>
 *   </tr>
 *   <tr>
 *     <td>More records</td><td>Exception</td><td>throws Exception</p></td><td></td>
 *   </tr>
 *   <tr>
 *     <td></td><td>null</td><td>NULL</td><td></td>
 *   </tr>
 *   <tr>
 *     <td></td><td>Concat</td><td>concatinate with delimita</td><td></td>
 *   </tr>
 *   <tr>
 *     <td>MultiFields</td><td>concat</td><td>concatinate multi fields with delimita</td><td>default</td>
 *   </tr>
 *   <tr>
 *     <td></td><td>split</td><td>output multi fields</td><td></td>
 *   </tr>
 * </table>
 * </p>
 */
public class TABLEDB extends MultiOutputFunction
{
    private static final String FUNCTION_NAME = "TABLEDB";
    
    private static final String PROPERTY_CONNECTION    = "Connection";
    private static final String PROPERTY_SQL           = "SQL";
    private static final String PROPERTY_DELIMITA      = "Delimita";
    private static final String PROPERTY_ZERO_RECORD   = "Zero record";
    private static final String PROPERTY_MORE_RECORDS  = "More records";
    private static final String PROPERTY_DEFAULT_VALUE = "DefaultValue";
    private static final String PROPERTY_MULTI_FIELDS  = "MultiFields";

    private static final String MULTI_OUTPUT   = "split";
    private static final String CONCATENATE    = "concat";

    private static final String TOO_MANY_RECORD = "1";
    private static final String RECORD_NOT_FOUND = "2";
    private static final String INVALID_LINK_COUNT = "3";
    
    /**
     * Actions for a result with more than one row: keep the first row, output null, throw, or join
     * all rows with the delimiter.
     */
    private static final int MR_FIRST_RECORD = 0;
    private static final int MR_NULL = 1;
    private static final int MR_EXCEPTION = 2;
    private static final int MR_CONCAT = 3;
    
    private boolean         _bMultiOutput;
    private int             _nullAction = TABLE.NULL_NULL;
    private int             _moreRecords = MR_FIRST_RECORD;
    private PreparedStatement _stmt = null;
    private boolean         _supportNvarchar = false;

    @Override
    public String getFunctionName() 
    {
        return FUNCTION_NAME;
    }
    
    public TABLEDB()
    {
        super(true);
    }
    
    @Override
    protected void internalInit() 
    {
        registProperty( PROPERTY_CONNECTION   , Value.TYPE_STRING, true );
        registProperty( PROPERTY_SQL          , Value.TYPE_STRING, true );
        registProperty( PROPERTY_DELIMITA     , Value.TYPE_STRING, false );
        registProperty( PROPERTY_ZERO_RECORD  , Value.TYPE_STRING, true );
        registProperty( PROPERTY_MORE_RECORDS , Value.TYPE_STRING, true );
        registProperty( PROPERTY_DEFAULT_VALUE, Value.TYPE_STRING, false );
        registProperty( PROPERTY_MULTI_FIELDS , Value.TYPE_STRING, false, new Value( CONCATENATE ) );
    }

    @Override
    public int getMaxInputCount()
    {
        return -1;
    }
    
    @Override
    public int getMinInputCount()
    {
        return 0;
    }
    
    @Override
    protected void postCompile(AbstractCompiler compiler ) 
    {
    	String multiFields = getPropertyString( PROPERTY_MULTI_FIELDS ); 
        // In split mode each field of the SELECT list after the first gets a sub output, as
        // counted by TableDBUtil.getSelectFieldList: three fields give two sub outputs, one or
        // none give zero. Concat mode, the default, has no sub outputs.
        if( MULTI_OUTPUT.equalsIgnoreCase( multiFields ) ) {
            ArrayList<String> sqlFields = new ArrayList<String>();
            TableDBUtil.getSelectFieldList(getPropertyString( PROPERTY_SQL ), sqlFields);
            if(sqlFields.size() <= 1) {
            	setSubValueCount(0);
            } else {
            	setSubValueCount(sqlFields.size() - 1);
            }
        } else {
        	setSubValueCount(0);
        }
    }

    @Override
    public void init( MapperComponent parent, ExecuteContext context ) throws MapperException
    {
        super.init( parent, context );

        // zero record
        _nullAction = TABLE.strToNullAction( getPropertyString( PROPERTY_ZERO_RECORD ) );
        // more records (two or more records)
        String mr = getPropertyString( PROPERTY_MORE_RECORDS );
        // Comparison ignores case; "null", "Exception" and "Concat" pick their action, and any
        // other text keeps the first-row default.
        if( mr.equalsIgnoreCase( "null" ) ) {
            _moreRecords = MR_NULL;
        } else if( mr.equalsIgnoreCase( "Exception" ) ) {
            _moreRecords = MR_EXCEPTION;
        } else if( mr.equalsIgnoreCase( "Concat" ) ) {
            _moreRecords = MR_CONCAT;
        }

        // Execute時に接続
        ConnectionProperty cp = new ConnectionProperty( "RDBConnection", PROPERTY_CONNECTION );
        cp.setValue(getPropertyString( PROPERTY_CONNECTION ));
        try {
            // The connection is looked up by its setting name through the execution context, and
            // its national character support is kept for result reading. The statement is prepared
            // once here and reused by every execute until term closes it.
            RDBConnection rcon = (RDBConnection)context.getConnection(cp);
            _supportNvarchar = rcon.supportNvarchar();
            Connection con = rcon.getConnection();
            _stmt = con.prepareStatement( getPropertyString( PROPERTY_SQL ) );
        } catch( FlowException fe ) {
            throw new MapperException( fe );
        } catch (SQLException e) {
            throw new MapperException(e);
        }

        // This repeats the split test from postCompile so execute knows whether columns go to
        // separate outputs.
        _bMultiOutput   = MULTI_OUTPUT.equalsIgnoreCase( getPropertyString( PROPERTY_MULTI_FIELDS ) );
    }
    
    @Override
    public void term( MapperComponent parent, ExecuteContext context )
    {
        super.term(parent, context);
        
        // prepared statement kill
        if( _stmt != null ) {
            // Closing errors are ignored and the field is cleared, so a second term call does
            // nothing.
            try {
                _stmt.close();
            } catch( SQLException e ) {
            }
            _stmt = null;
        }
    }
        
    @Override
    public void execute( ExecuteContext context, Value[] in, Value out ) throws MapperException
    {
        // 変数のセット
        try {
            // Parameters from the previous call are cleared, then input i is bound to parameter
            // i+1 by its value type index. Integers are bound as int when RDBUtil.isAccess reports
            // true for the connection and as long otherwise. A type index outside 1 to 7 binds
            // nothing for that parameter.
            _stmt.clearParameters();
            for( int i = 0; i < in.length; i++ ) {
                int idx = i + 1;
                Value v = in[i];
                
                switch( v.getType().getIndex() ) {
                case 1 : // boolean
                    _stmt.setBoolean( idx, v.booleanValue() );
                    break;
                case 2 : // int
                    if (RDBUtil.isAccess(_stmt.getConnection())) {
                        _stmt.setInt( idx, v.intValue() );
                    } else {
                        _stmt.setLong( idx, v.longValue() );
                    }
                    break;
                case 3 : // double
                    _stmt.setDouble( idx, v.doubleValue() );
                    break;
                case 4 : // decimal
                    _stmt.setBigDecimal( idx, v.decimalValue() );
                    break;
                case 5 : // string
                    _stmt.setString( idx, v.strValue() );
                    break;
                case 6 : // date
                    _stmt.setTimestamp( idx, new Timestamp( v.dateValue().getTime() ) );
                    break;
                case 7 : // bytes
                    _stmt.setBytes( idx, v.byteValue() );
                    break;
                }
            }
        } catch(ArrayIndexOutOfBoundsException ae) {
            // An index error while binding is reported as an invalid link count, with the original
            // exception attached.
            MapperException e = new MapperException( getMessage(INVALID_LINK_COUNT) );
            e.setOriginalException(ae);
            throw e;
        } catch( SQLException e ) {
            throw new MapperException(e);
        }
        
        try {
            ResultSet rs = _stmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            
            int subnum = getSubValueCount();
            int cnum = rsmd.getColumnCount();
            
            // A result with no columns sets the main output and every sub output to a null string
            // and returns at once.
            if( cnum == 0 ) {
                // 項目なし
                out.setValue((String)null);
                for(int i = 0; i < subnum; i++) {
                    getSubValue(i).setValue((String)null);
                }
                return;
            } else if( rs.next() ) {
            	// Columns are copied as typed values only when rows are not concatenated and there
            	// is one column or split mode is on. Column 1 goes to the main output and column
            	// ci to sub output ci-2; columns past the sub outputs are ignored. Example: three
            	// columns and two sub outputs fill out, sub 0 and sub 1.
            	if( _moreRecords != MR_CONCAT && ( cnum == 1 || _bMultiOutput ) ) {
                    for( int ci=1; ci<=cnum; ci++ ) {
                        Value ov = (ci==1)?(out):((ci-2 < subnum)?getSubValue(ci-2):null);
                        if( ov != null ) {
                            RDBUtil.setValueFromResultSet( rs, ci, rsmd.getColumnType( ci ), ov, _supportNvarchar );
                        }
                    }
            	} else {
            		// Otherwise values are joined as strings with the Delimita property; without
            		// Concat only the first row is read, so only its columns are joined.
            		String delimita = getPropertyString(PROPERTY_DELIMITA);
            	    boolean bNext = false;
            	    if( ! _bMultiOutput ) {
                		// Without split, every column of every row read goes into one string, with
                		// the delimiter between columns and between rows alike. Example with
                		// delimiter "," and Concat: rows (a,b) and (c,d) give "a,b,c,d". A null
                		// column adds nothing but still gets its delimiter.
                		StringBuilder buff = new StringBuilder( 128 );
    	                do {
        	    			for( int i = 1; i <= cnum; i++ ) {
            	                if( bNext || i != 1 ) {
                                    buff.append( delimita );
            	                }
        	    				String s = getString( rs, rsmd, i );
        	    				if( s != null ) {
        	    					buff.append( s );
        	    				}
        	    			}
        	    			if( _moreRecords == MR_CONCAT ) {
        	    			    bNext = rs.next();
        	    			}
        	    		} while( bNext );
            			out.setValue(buff.toString());
            	    } else {
            	    	// In split mode with Concat each column has its own buffer and rows are
            	    	// joined per column: rows (a,b) and (c,d) give "a,c" to the main output
            	    	// and "b,d" to sub output 0.
            	    	StringBuilder[] buffs = new StringBuilder[cnum];
            	    	for( int i = 0; i < cnum; i++ ) {
            	    		buffs[i] = new StringBuilder( 128 );
            	    	}
    	                do {
        	    			for( int i=1; i<=cnum; i++ ) {
            		    		if( bNext ) {
                                    buffs[i-1].append( delimita );
            		    		}
        	    				String s = getString( rs, rsmd, i );
        	    				if( s != null )
        	    					buffs[i-1].append( s );
        	    			}
        	    			if( _moreRecords == MR_CONCAT ) {
        	    			    bNext = rs.next();
        	    			}
        	    		} while( bNext );
            	    	
        	    		for( int i=1; i<=cnum; i++ ) {
        	    			if(i == 1) {
        	    				out.setValue( buffs[i-1].toString() );
        	    			} else if(i-2 < subnum) {
        	    				getSubValue(i-2).setValue( buffs[i-1].toString() );
        	    			}
        	    		}
            	    }
            	}
                // After the first row, a second row triggers the More records action; the
                // first-row action leaves the values set above. Under Concat the rows were already
                // consumed, so the check is skipped.
                if( _moreRecords != MR_CONCAT && rs.next() ) {
                    if( _moreRecords == MR_EXCEPTION ) { 
                        // Exception
                        throw new MapperException(getMessage(TOO_MANY_RECORD));
                    } else if (_moreRecords == MR_NULL) {
                        // null
                        out.setNull();
                        for (int i = 0; i < subnum; i++) {
                            getSubValue(i).setNull();
                        }
                    }
                }
            } else {
                // With no rows the Zero record action decides. Key copies input 0 to the main
                // output and input i+1 to sub output i, nulling sub outputs that have no input;
                // DefaultValue copies the property to every output.
                switch( _nullAction ) {
                case TABLE.NULL_NULL:
                    out.setNull();
                    for(int i = 0; i < subnum; i++) {
                        getSubValue(i).setNull();
                    }
                    break;
                case TABLE.NULL_KEY:
                    out.setValue(in[0].getValue());
                    for(int i = 0; i < subnum; i++) {
                        if(i + 1 < in.length) {
                            getSubValue(i).setValue(in[i+1].getValue());
                        } else {
                            getSubValue(i).setNull();
                        }
                    }
                    break;
                case TABLE.NULL_DEFAULT:
                    String defval = getPropertyString( PROPERTY_DEFAULT_VALUE );
                    out.setValue(defval);
                    for(int i = 0; i < subnum; i++) {
                        getSubValue(i).setValue(defval);
                    }
                    break;
                case TABLE.NULL_EXCEPTION:
                    // レコードが存在しません
                    throw new MapperException(getMessage(RECORD_NOT_FOUND));
                }
            }
            
            // The result set is closed once the outputs are set; the statement stays open for the
            // next call.
            if( rs != null ) {
                // resultset close
                rs.close();
            }
        } catch( NullPointerException e ) {
        	// A NullPointerException during the query is reported as an invalid link count when
        	// RDBUtil.isDrSum reports true for the statement's connection, and otherwise wrapped
        	// as it is; if the connection cannot be read, the original exception is wrapped.
        	try {
				if( RDBUtil.isDrSum( _stmt.getConnection() ) ) {
				    MapperException ue = new MapperException(getMessage(INVALID_LINK_COUNT));
				    ue.setOriginalException(e);
				    throw ue;
				}
				throw new MapperException(e);
			} catch (SQLException e1) {
				throw new MapperException(e);
			}
        } catch( SQLException e ) {
            throw new MapperException(e);
        }
    }
    
    /**
     * National character columns are read with getNString when the connection supports them. For
     * any other column type, a connection without that support, a failed getNString or a null
     * result, the plain getString value is used.
     */
    private String getString( ResultSet rs, ResultSetMetaData rsmd, int index ) throws SQLException
    {
        String s = null;
        switch( rsmd.getColumnType( index ) ) {
        case -15: // NCHAR
        case -16: // LONGNVARCHAR
        case -9:  // NVARCHAR
        case 2011: // NCLOB
            if (_supportNvarchar) {
                try {
                    s = rs.getNString( index );
                } catch (SQLException e) {
                    // fall back to getString below
                }
            }
            break;
        }
        if (s == null) {
            s = rs.getString( index );
        }
        return s;
    }
}
