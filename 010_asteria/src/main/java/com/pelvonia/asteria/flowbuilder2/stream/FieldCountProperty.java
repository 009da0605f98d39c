/*
 * Integer property that shows and edits the number of fields in a StreamDefinition. While a stream
 * definition is attached, the value is read live from the field definition's size. A change of the
 * value adds or removes fields through the property-change listener, which bundles the edits into
 * one CompoundEdit handed to the change event for undo. Without setStreamDefinition, the property
 * behaves as a plain IntegerProperty.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.property.IntegerProperty;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.NumberPropertyEditor;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.undo.UndoManager;

import javax.swing.undo.CompoundEdit;

public class FieldCountProperty extends IntegerProperty
{
	public final static String PROPERTY_TYPE = "FieldCount";
	
	public String getType ( )
	{
		return PROPERTY_TYPE;
	}

	static
	{
		EditorCache.getInstance ( ).registerEditor ( PROPERTY_TYPE,
		                                             NumberPropertyEditor.class );
	}

	private StreamDefinition _streamDef = null;
	
	public FieldCountProperty ( String name )
	{
		super ( name );

		init ( );
	}
	
	/**
	 * The listener is attached in init, not directly in the constructor, so clone can give each
	 * copy a listener bound to the copy itself.
	 */
	private void init ( )
	{
		addPropertyChangeListener ( new PropertyChangeListener ( )
		{
			public void propertyChanging ( PropertyChangeEvent event )
			{
			}
	
			public void propertyChanged ( PropertyChangeEvent event )
			{
				updateFieldDefinition ( event );
			}
		} );
	}
	
	void setStreamDefinition ( StreamDefinition sd )
	{
		_streamDef = sd;
	}
	
	public boolean isEditable ( )
	{
		// Read-only stream definitions and field definitions with locked names block editing,
		// since changing the count adds or removes fields.
		if ( _streamDef != null )
		{
			if ( _streamDef.isReadOnly ( ) )
			{
				return false;
			}
			
			FieldDefinition fd = _streamDef.getFieldDefinition ( );
			
			if ( fd != null && fd.isNameLock ( ) )
			{
				return false;
			}
		}
		
		return super.isEditable ( );
	}
	
	public Object getValue ( )
	{
		if ( _streamDef != null && _streamDef.getFieldDefinition ( ) != null )
		{
			// The value is the live field count wrapped in a Long, so it follows fields added or
			// removed elsewhere.
			return new Long ( (long) _streamDef.getFieldDefinition ( ).size ( ) );
		}
		
		return super.getValue ( );
	}
	
	public int intValue ( )
	{
		Object value = getValue ( );
		
		// Every non-null value is assumed to be a Long.
		return value == null ? 0 : ((Long) value).intValue ( );
	}
	
	public Object clone ( )
	{
		FieldCountProperty ret = (FieldCountProperty) super.clone ( );
		
		ret.init ( );
		
		return ret;
	}
	
	private void updateFieldDefinition ( PropertyChangeEvent e )
	{
		UndoManager um = UndoManager.getCurrentUndoManager ( );
		
		// Returns early while the undo manager is replaying an edit, so no new field edits are
		// made during undo or redo.
		if ( um != null && um.inProcess ( ) )
		{
			/*
			 * UndoManager에 의해 호출 될 때,
			 * 변경해야 할 값을 가지고 있기 때문에(foreign property=undo/redo 중에는 실행되지 않는다)
			 * 다시 값을 변경하지 않는다.
			 */
			return;
		}
		
		Object newValue = e.getNewValue ( );
		
		if ( _streamDef == null || newValue == null )
		{
			return;
		}
		
		int newCount = ((Long) newValue).intValue ( );
		
		FieldDefinition fd = _streamDef.getFieldDefinition ( );

		// An unchanged count produces no field edits and no undo entry.
		if ( fd.size ( ) == newCount )
		{
			return;
		}
		
		fd.beginUpdate ( );

		CompoundEdit undo = new CompoundEdit ( );
		
		if ( newCount < fd.size ( ) )
		{
			// Shrinking drops the trailing fields from index newCount to the end; going from 5 to
			// 3 removes the fourth and fifth fields.
			undo.addEdit ( fd.remove ( newCount, fd.size ( ) ) );
		}
		else
		{
			// Names start at size + 1 and skip names already in use. With fields field1, field2
			// and field4 and a new count of 5, idx starts at 4; "field4" is taken, so field5 and
			// then field6 are added.
			int idx = fd.size ( ) + 1;
			
			while ( fd.size ( ) < newCount )
			{
				String name = null;
				
				// find the next unused "fieldN" name
				for ( name = "field" + idx ++; fd.containsName ( name ); 
					  name = "field" + idx ++ );
				
				Field f = fd.createField ( name );
				
				undo.addEdit ( fd.add ( f ) );
			}
		}
		
		undo.end ( );
		
		// endUpdate wraps the compound edit, and the result is attached to the change event, so
		// one undo step reverts the whole count change.
		e.addUndo ( fd.endUpdate ( undo ) );
	}
}
