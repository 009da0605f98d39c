/*
 * Opens an XPath editing dialog from a table cell and writes the chosen expression back as the
 * cell value. getTableCellEditorComponent stores the screen position of the cell's lower-right
 * corner, and doButtonAction uses that point to place the dialog, so editing must begin before the
 * button action runs. The dialog is filled from the wrapped XPathProperty, including the variable
 * names that getVariables builds.
 */
package com.pelvonia.asteria.flowbuilder2.property.xpath;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.swing.table.ButtonTextCellEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

public class XPathPropertyEditor extends ButtonTextCellEditor
{
	/**
	 * Dialog size kept between openings; it stays null until the first dialog has been packed.
	 */
	private Dimension _size = null;
	private Point _point = null;
	
	public XPathPropertyEditor()
	{
		setClickCountToStart(2);
	}
	
	protected void doButtonAction(EventObject e) 
	{
		XPathProperty prop = (XPathProperty)PropertyUtil.getNakedProperty( getProperty() );
		
		XPathDialog dlg = new XPathDialog(Application.getInstance().getMainFrame(), getProperty().getDisplayName() );
		try 
		{
			if( _size == null )
			{
				dlg.pack();
				_size = dlg.getSize();
			}
			
			// The dialog's right edge lines up with the cell's right edge: a cell corner at (600,
			// 300) and a 400-wide dialog give x 200, y 300.
			dlg.setBounds(_point.x - _size.width, _point.y, _size.width, _size.height );
			dlg.setXML( prop.getXML() );
			// A sample that fails to import is printed and skipped, so the dialog still opens
			// without one.
			try 
			{
				dlg.setSampleInstance( prop.getSampleInstance() );
			}
			catch( ImportException ex )
			{
				// ignore
				ex.printStackTrace();
			}
			dlg.setXPath( prop.getValueAsString() );			
			dlg.setVariables( getVariables( prop ) );
			dlg.setSaveSampleInstance( dlg.getSampleInstance() != null );
			UIUtil.showWindowFitOntoScreen(dlg);
			
			if( dlg.isOK() )
			{
				setCellEditorValue( dlg.getXPath() );
				Document doc = null;
				// If saving is unchecked, the stored sample is set to null rather than left as it
				// was.
				if( dlg.isSaveSampleInstance() )
				{
					doc = dlg.getSampleInstance();
				}
				prop.setSampleInstance( doc );
			}
		}
		finally
		{
			
			// This runs even if an earlier step throws, so a size the user chose is remembered and
			// the window is released.
			_size = dlg.getSize();
			dlg.dispose();
		}
		
		stopCellEditing();
	}
	
	/**
	 * Returns $flow.<name> for each flow variable of the current flow context, then $local.<name>,
	 * then $<name> for additional variables. A flow field count gives $flow.count, and null or
	 * empty arrays add nothing.
	 */
	private String[] getVariables( XPathProperty prop )
	{
		Application app = Application.getInstance();
		ArrayList list = new ArrayList();
		
		FlowContext fc = ContextUtil.getFlowContext( app.getCurrentContext() );
		if( fc != null )
		{
			/* Flow Level Variables */
			VariableDefinition vd = fc.getFlow().getFlowVariables();
			for( int i = 0; i < vd.size(); i++ )
			{
				list.add("$flow." + vd.getField(i).getName());
			}
		}
		
		/* Local Variables */
		String[] lv = prop.getLocalVariables();
		if( lv != null && lv.length > 0 )
		{
			for( int i = 0; i < lv.length; i++ )
			{
				list.add("$local." + lv[i] );				
			}
		}
		
		/* Additional Variables */
		String[] av = prop.getAdditionalVariables();
		if( av != null && av.length > 0 )
		{
			for( int i = 0; i < av.length; i++ )
			{
				list.add("$" + av[i] );				
			}
		}
		
		return (String[])list.toArray( new String[ list.size() ] );
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column ) 
	{
		Rectangle r = table.getCellRect(row, column, true);
		Point p = new Point( r.x + r.width, r.y + r.height );
		SwingUtilities.convertPointToScreen(p, table);
		_point = p;
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}	
}
