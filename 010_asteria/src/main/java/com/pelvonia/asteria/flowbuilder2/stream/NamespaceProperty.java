/*
 * Read-only property that shows an XML stream's namespace declarations as text and opens
 * NamespaceDialog to edit them. getValue formats the namespace list of the stream's
 * XMLFieldDefinition. The setters do nothing, so changes reach that list only through the dialog,
 * which the shared button editor launches.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Namespace;
import com.pelvonia.asteria.flowbuilder2.stream.field.NamespaceDialog;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldTableModel;
import com.pelvonia.gui.property.AbstractProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.swing.table.ButtonCellEditor;

import java.util.EventObject;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public class NamespaceProperty extends AbstractProperty
{
	/**
	 * One editor instance serves every NamespaceProperty; setProperty points it at the property
	 * being edited before its button is pressed.
	 */
	private static Editor EDITOR = new Editor ( );

	public final static String PROPERTY_TYPE = "Namespace";
	
	public String getType ( )
	{
		return PROPERTY_TYPE;
	}
	
	private StreamDefinition _streamDef;
	
	public NamespaceProperty ( StreamDefinition sd )
	{
		super ( sd, PROPERTY_TYPE );
		setDisplayName ( UI.LABEL_NAMESPACE );		
		_streamDef = sd;
		setEditor ( EDITOR );
	}

	public StreamDefinition getStreamDefinition ( )
	{
		return _streamDef;
	}
	
	/**
	 * Returns null and changes nothing; both setters leave edits to the dialog.
	 */
	public UndoableEdit setValue ( Object object, boolean undoable ) 
		throws PropertyException 
	{
		return null;
	}

	public UndoableEdit setValueAsString ( String string, boolean undoable )
		throws PropertyException 
	{
		return null;
	}
	
	public Object getValue ( )
	{
		// A stream whose field definition is not XML has no namespaces to show, and neither does
		// an empty list.
		if ( !( _streamDef.getFieldDefinition ( ) instanceof XMLFieldDefinition ) )
		{
			return null;
		}
		
		XMLFieldDefinition xfd = (XMLFieldDefinition) _streamDef.getFieldDefinition ( );
		
		List list = xfd.getNamespaceList ( );
		
		if ( list == null || list.size ( ) == 0 )
		{
			return null;
		}
		
		// Produces one "prefix: URI" line per namespace, joined by newlines; two entries give "a:
		// u1\nb: u2".
		StringBuffer buf = new StringBuffer ( );

		for ( int i = 0; i < list.size ( ); i ++ )
		{
			if ( i != 0 )
			{
				buf.append ( "\n" );
			}
			
			Namespace ns = (Namespace) list.get ( i );
			buf.append ( ns.getPrefix ( ) ).append ( ": " ).append ( ns.getURI ( ) );
		}
		
		return buf.toString ( );
	}
	
	private static class Editor extends ButtonCellEditor implements PropertyEditor
	{
		private Property _prop = null;
		
		public void setProperty ( Property prop )
		{
			_prop = prop;
		}
		
		protected void doButtonAction ( EventObject e )
		{
			// Ignores the button press when no NamespaceProperty has been set.
			if ( !( _prop instanceof NamespaceProperty ) )
			{
				return;
			}
			
			StreamDefinition sd = ((NamespaceProperty) _prop).getStreamDefinition ( );
			
			if ( !( sd.getFieldDefinition ( ) instanceof XMLFieldDefinition ) )
			{
				return;
			}
			
			XMLFieldDefinition xfd = (XMLFieldDefinition) sd.getFieldDefinition ( );

			Application app = Application.getInstance ( );

			XMLFieldTableModel model = (XMLFieldTableModel) xfd.getModel ( );

			// Hands the model the current context's undo manager before the dialog is shown.
			model.setUndoManager ( app.getCurrentContext ( ).getUndoManager ( ) );

			NamespaceDialog dlg = new NamespaceDialog ( app.getMainFrame ( ), model );

			dlg.setVisible ( true );
			
			// Cell editing ends once setVisible returns.
			stopCellEditing ( );
		}
	}
}
