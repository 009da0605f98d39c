/*
 * Presents the streams arriving on a component's input connector as virtual tables for the SQL
 * builder. getTableNames and getTable both rebuild the list of eligible upstream output connectors
 * through getComponentList, so "in[N]" names the same connector in both as long as the links do
 * not change between the calls. createTable turns a connector's field definition into a Table
 * whose columns are named by position ("field[1]", "field[2]", ...) and carry the field names as
 * display names. There is no schema, and query testing is not supported.
 */
package com.pelvonia.asteria.flowbuilder2.sqlbuilder;

import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.value.VariableList;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableProviderByInputStream implements TableProvider
{
	/**
	 * Input connector whose incoming links are the source of every table this provider reports.
	 */
	private ComponentInputConnector _con;
	
	public TableProviderByInputStream ( ComponentInputConnector con )
	{
		_con = con;
	}

	/*********************************************
	 * for TableProvider
	 *********************************************/
	public String getSchemaName ( )
	{
		return null;
	}

	public String [] getTableNames ( )
	{
		List list = getComponentList ( );
		
		String [] ret = new String [ list.size ( ) ];
		
		for ( int i = 0; i < list.size ( ); i ++ )
		{
			// Numbering is 1-based and counts only eligible connectors: if link 0 is ineligible
			// and link 1 is eligible, link 1 becomes "in[1]".
			ret[ i ] = "in[" + Integer.toString ( i + 1 ) + "]";
		}

		return ret;
	}

	/**
	 * Walks the links in order and keeps the output connector at each link's start; a link whose
	 * stream definition is null gets type 0 and is skipped.
	 */
	private List getComponentList ( )
	{
		List list = new ArrayList ( );

		for ( int i = 0; i < _con.getLinkCount ( ); i ++ )
		{
			ComponentOutputConnector ocon = 
			(ComponentOutputConnector) _con.getLink ( i ).getStartConnector ( );

			StreamDefinition sd = ocon.getStreamDefinition ( );
			
			int type = sd == null ? 0 : sd.getStreamType ( );
			
			// only stream types 16, 32 and 64 can be used as tables
			if ( type == 16 ||
			     type == 32 ||
			     type == 64 )
			{
				list.add ( ocon );
			}
		}
		
		return list;
	}
	
	public Table getTable ( String name )
	{
		// name = "in[N]" (N = 1, 2, 3, ...)
		
		int idx1 = name.indexOf  ( '[' );
		int idx2 = name.indexOf ( ']' );
		
		// Rejects names without '[' and names with nothing between the brackets; for "in[]", idx1
		// = 2 and idx2 = 3, and since 3 <= 3 the method returns null.
		if ( idx1 == -1 || idx2 <= idx1 + 1 )
		{
			return null;
		}
		
		try
		{
			// "in[2]" yields the substring "2" and n = 1, the second eligible connector; a
			// non-number such as "in[x]" falls into the catch below and returns null.
			int n = Integer.parseInt ( name.substring ( idx1 + 1, idx2 ) ) - 1;
			
			List list = getComponentList ( );

			// "in[0]" gives n = -1, and an index past the last eligible connector is also out of
			// range; both return null instead of throwing.
			if ( n < 0 || n >= list.size ( ) )
			{
				return null;
			}
			
			ComponentOutputConnector ocon = (ComponentOutputConnector) list.get ( n );
			
			return createTable ( ocon, n + 1 );
		}
		catch ( NumberFormatException e )
		{
			return null;
		}
	}
	
	private Table createTable ( ComponentOutputConnector ocon, int idx )
	{
		// The table name repeats the "in[idx]" form so getTable can find it again, and the owning
		// component's name becomes the visible label.
		Table table = new Table ( null , "in[" + idx + "]" );

		table.setDisplayName ( ocon.getOwnerObject ( ).getName ( ) );

		FieldDefinition fd = ocon.getStreamDefinition ( ).getFieldDefinition ( );

		for ( int i = 0; i < fd.size ( ); i ++ )
		{
			Field f = fd.getField ( i );

			// Value type indexes not listed in the switch keep this VARCHAR default.
			int type = Types.VARCHAR;
			
			// map the value type index to a JDBC type
			switch ( f.getType ( ).toValueType ( ).getIndex ( ) )
			{
			case 1:
				type = Types.BOOLEAN;
				break;
			case 2:
				type = Types.INTEGER;
				break;
			case 3:
				type = Types.DOUBLE;
				break;
			case 4:
				type = Types.DECIMAL;
				break;
			case 5:
				type = Types.VARCHAR;
				break;
			case 6:
				type = Types.INTEGER;
				break;
			case 7:
				type = Types.BINARY;
				break;
			}
			
			// The column name is the field's 1-based position, so renaming a field changes only
			// the display name, not the column name.
			Column col = new Column ( new ColumnInfo ( 
			                          "field[" + Integer.toString ( i + 1 ) + "]", type ) );
			col.setDisplayName ( f.getName ( ) );
			
			table.addColumn ( col );
		}
		
		return table;
	}
	
	public boolean isOracle ( )
	{
		return false;
	}
	
	public boolean isTestSupported ( )
	{
		return false;
	}
	public List selectTest ( String sql, VariableList params, int max,
			boolean bHeader ) throws SQLException
	{
		return selectTest ( sql, params, max, bHeader, null );
	}
	
	public List selectTest ( String sql, VariableList params, int max,
			boolean bHeader, Map sqlTypeMap ) throws SQLException
	{
		return null;
	}
	
	public SchemasInfo supportsSchemasInformation ( ) throws SQLException
	{
		return new SchemasInfo ( 0 );
	}
}
