/*
 * Modal dialog for picking one table and a subset of its columns from a TableProvider. The left
 * tree lists the provider's tables; choosing a node, or entering a name through the add-by-name
 * button, loads that table into the right-hand info pane, where columns are ticked one by one or
 * with select-all and clear-all. setup preloads a previously stored table and column choice. After
 * the dialog closes, the caller reads isOK, getSelectedTable and getTableNameForProperty, and the
 * schema checkbox decides whether the stored name carries its schema.
 */
package com.pelvonia.asteria.flowbuilder2.sqlbuilder;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.sqlbuilder.menu.AddTableAction;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.ui.TableInfoPane;
import com.pelvonia.asteria.sqlbuilder.ui.TableListPane;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class TableSelectDialog extends JDialog implements TreeSelectionListener
{
	private TableProvider    _provider;
	private TableListPane    _list;
	private TableInfoPane    _tableInfo;
	private DialogCloser     _closer;
	private JCheckBox        _chkAddSchema;
	
	public TableSelectDialog ( JFrame parent, String title, TableProvider tp )
	{
		super ( parent, title, true );
		init ( tp );
		setLocationRelativeTo ( parent );
	}

	public TableSelectDialog ( JDialog parent, String title, TableProvider tp )
	{
		super ( parent, title, true );
		init ( tp );
		setLocationRelativeTo ( parent );
	}
	
	/**
	 * The select-all and clear-all listeners are registered before _tableInfo is created; this
	 * works because they read the field only when clicked.
	 */
	private void init ( TableProvider tp )
	{
		_provider = tp;
	    _list = new TableListPane ( _provider, false );
	    _list.getTree ( ).addTreeSelectionListener ( this );
	    
	    JPanel pnlMain = new JPanel ( new BorderLayout ( ) );
	    
	    JPanel pnlHead = new JPanel ( new FlowLayout ( FlowLayout.LEFT ) );
	    JButton btnSelectAll = new JButton ( UI.LABEL_SELECT_ALL );
	    btnSelectAll.addActionListener ( new ActionListener ( )
	    {
	    	public void actionPerformed ( ActionEvent e )
	    	{
				_tableInfo.selectAll ( true );
			}
	    } );
	    JButton btnClearAll = new JButton ( UI.LABEL_CLEAR_ALL );
	    btnClearAll.addActionListener ( new ActionListener ( )
	    {
	    	public void actionPerformed ( ActionEvent e )
	    	{
				_tableInfo.selectAll ( false );
			}
	    } );

	    JButton btnTable = new JButton ( UI.SQL_ADD_TABLE_BY_NAME );
	    btnTable.addActionListener ( new ActionListener ( )
	    {
	    	public void actionPerformed ( ActionEvent e )
	    	{
				doSelectTable ( );
			}
	    } );
	    
	    pnlHead.add ( btnSelectAll );
	    pnlHead.add ( btnClearAll );
	    pnlHead.add ( Box.createHorizontalGlue ( ) );
	    pnlHead.add ( btnTable );

	    JPanel pnlHead2 = new JPanel ( new FlowLayout ( FlowLayout.LEFT ) );

	    _chkAddSchema = new JCheckBox ( UI.SQL_ADD_SCHEMA, true );
	    pnlHead2.add ( _chkAddSchema );
	    
	    JPanel pnlHeadContainer = new JPanel ( );
	    
	    BoxLayout boxLayout = new BoxLayout ( pnlHeadContainer, BoxLayout.Y_AXIS );
	    pnlHeadContainer.setLayout ( boxLayout );
	    
	    pnlHeadContainer.add ( pnlHead );
	    pnlHeadContainer.add ( pnlHead2 );
	    
	    _tableInfo = new TableInfoPane ( true );
	    
	    pnlMain.add ( pnlHeadContainer, BorderLayout.NORTH );
	    pnlMain.add ( _tableInfo );
	    
	    JSplitPane split = new JSplitPane ( JSplitPane.HORIZONTAL_SPLIT, _list, pnlMain );
	    
	    getContentPane ( ).add ( split );
	    
	    // OK/cancel bar; the enabled state of its OK button is also the editable flag read by
	    // isEditable.
	    _closer = new DialogCloser ( this, true, true );
	    
	    getContentPane ( ).add ( _closer, BorderLayout.SOUTH );
	    
	    pack ( );
	}

	public boolean isOK ( )
	{
		return _closer.isOK ( );
	}

	public boolean isAddSchema ( )
	{
		return _chkAddSchema.isSelected ( );
	}
	
	/**
	 * With the checkbox ticked, the canonical name is returned. Otherwise a table in the
	 * provider's own schema (compared case-insensitively) gets its bare name, and for any other
	 * schema the provider's SchemasInfo decides: canonical when schemas are supported in
	 * manipulation statements, bare otherwise. A provider whose schema name is null, such as
	 * TableProviderByInputStream, goes straight to that SchemasInfo check.
	 */
	public String getTableNameForProperty ( Table table )
	{
		if ( isAddSchema ( ) )
		{
			return table.getCanonicalName ( );
		}
		
		String schema = _provider.getSchemaName ( );
		if ( schema != null && schema.equalsIgnoreCase ( table.getSchema ( ) ) )
		{
			return table.getName ( );
		}
		
		try
		{
			SchemasInfo info = _provider.supportsSchemasInformation ( );
			
			if ( info.supportsInManipulation ( ) )
			{
				return table.getCanonicalName ( );
			}
			
			return table.getName ( );
		}
		catch ( SQLException e )
		{
			// fall back to the canonical name
		}
		
		return table.getCanonicalName ( );
	}
	
	private void doSelectTable ( )
	{
		String name = AddTableAction.showInputDialog ( );

		// A null name leaves the current table in place.
		if ( name == null )
		{
			return;
		}
		
		Table t = _provider.getTable ( name );
		
		// An unknown name and a table with no columns both get the same error message, which shows
		// the entered name, and the pane keeps its previous table.
		if ( t == null || t.getColumnCount ( ) <= 0 )
		{
			MessageDialog.showError ( 2301,
			                          name );
			return;
		}
		_tableInfo.setTable ( t );
	}
	
	public Table getSelectedTable ( )
	{
		// Returns the table cut down to the ticked columns, as the info pane builds it.
		return _tableInfo.getSelectedSubset ( );
	}
	
	public void valueChanged ( TreeSelectionEvent e )
	{
		Table t = _list.getSelectedTable ( );
		
		// A selection that yields no table leaves the pane showing its previous table.
		if ( t != null )
		{
			_tableInfo.setTable ( t );
		}
	}

	public void setup ( String tableName, String [] selectedFields )
	{
		if ( tableName == null || tableName.length ( ) == 0 )
		{
			return;
		}
		
		// A stored name containing a dot, such as "SALES.ORDERS", ticks the schema checkbox;
		// "ORDERS" clears it.
		_chkAddSchema.setSelected ( tableName.indexOf ( '.' ) != -1 );

		// Unless the provider is a connection-based one reporting HSQLDB, an unqualified name gets
		// the provider's schema as a prefix before lookup; for example, "ORDERS" with schema
		// "SALES" is looked up as "SALES.ORDERS".
		if ( !_chkAddSchema.isSelected ( ) && 
		      ( !(_provider instanceof TableProviderByConnection) ||
		        !((TableProviderByConnection) _provider).isHSQLDB ( ) ) )
		{
			String schema = _provider.getSchemaName ( );
			
			if ( schema != null && schema.length ( ) > 0 )
			{
				// tableName에는 schema명이 붙어있지 않지만, 해당 schema는 유지되어야 한다.
				tableName = schema + "." + tableName;
			}
		}
		
		Table table = _provider.getTable ( tableName );

		// An unknown table leaves the info pane unchanged and ignores selectedFields.
		if ( table == null )
		{
			return;
		}
		
		_tableInfo.setTable ( table );

		// With null selectedFields, the columns keep whatever selection the info pane gives a
		// newly set table.
		if ( selectedFields == null )
		{
			return;
		}
		
		// 선택 필드 복원.
		//
		List list = Arrays.asList ( selectedFields );
		
		// Each column is ticked exactly when its name appears in selectedFields. Names in
		// selectedFields that match no column are ignored, and matching uses equals, so the case
		// must agree.
		for ( int i = 0; i < table.getColumnCount ( ); i ++ )
		{
			Column column = table.getColumn ( i );
			
			boolean selected = list.indexOf ( column.getName ( ) ) != -1;
			
			_tableInfo.setColumnSelected ( column.getName ( ), selected );
		}
	}
	
	public void setEditable ( boolean editable )
	{
		// Disabling OK lets the dialog be shown for viewing without it being confirmed through
		// that button.
		_closer.getOKButton ( ).setEnabled ( editable );
	}
	
	public boolean isEditable ( )
	{
		return _closer.getOKButton ( ).isEnabled ( );
	}
}
