/*
 * Changes one attribute of an XML field node: the repeat flag, the node type or the label. Each
 * constructor takes the edited field plus a second FieldXML holding the prior values, stores only
 * the new value for its mode, and sets the mode. Undo copies the attribute back from that second
 * object, and redo writes the stored new value.
 */
package com.pelvonia.asteria.flowbuilder2.stream.command;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Command - on changing attribute of XML node
 */
public class FieldXMLChangeCommand extends AbstractUndoableEdit
{
	public static final int CHANGE_REPEAT = 0;
	public static final int CHANGE_NODE_TYPE = 1;
	public static final int CHANGE_LABEL = 2;
	
	private FieldXML _field;
	/**
	 * Prior values are read from this object only when undo runs, so it must keep its state after
	 * the edit is recorded. If the edited field itself were passed here, undo would write back the
	 * current value.
	 */
	private FieldXML _old;
	
	private int _mode;
	private boolean _newRepeat = false;
	/**
	 * The initial 1 is only a placeholder for the other modes, since redo reads _newNodeType only
	 * under CHANGE_NODE_TYPE.
	 */
	private int _newNodeType = 1;
	private String _newLabel = null;

	
	public FieldXMLChangeCommand( FieldXML f, FieldXML old, boolean bRepeat )
	{
		_field = f;
		_old = old;

		_newRepeat = bRepeat;
		_mode = CHANGE_REPEAT;
	}

	public FieldXMLChangeCommand( FieldXML f, FieldXML old, int nodeType )
	{
		_field = f;
		_old = old;
		
		_newNodeType = nodeType;
		_mode = CHANGE_NODE_TYPE;
	}

	public FieldXMLChangeCommand( FieldXML f, FieldXML old, String label )
	{
		_field = f;
		_old = old;
		
		_newLabel = label;
		_mode = CHANGE_LABEL;
	}
	
	/**
	 * @see javax.swing.undo.UndoableEdit#undo()
	 */
	public void undo() throws CannotUndoException
	{
		super.undo();
		// The mode picks which attribute of _old is copied back; any value other than the three
		// constants throws IllegalStateException.
		switch( _mode )
		{
			case CHANGE_REPEAT:
				_field.setRepeat( _old.isRepeat() );
				break;
			case CHANGE_NODE_TYPE:
				_field.setNodeType( _old.getNodeType() );
				break;
			case CHANGE_LABEL:
				_field.setLabel( _old.getLabel() );
				break;
			default :
				throw new IllegalStateException();
		}
	}

	/**
	 * @see javax.swing.undo.UndoableEdit#redo()
	 */
	public void redo() throws CannotRedoException
	{
		super.redo();
		
		// redo
		switch( _mode )
		{
			case CHANGE_REPEAT:
				_field.setRepeat( _newRepeat );
				break;
			case CHANGE_NODE_TYPE:
				_field.setNodeType( _newNodeType );
				break;
			case CHANGE_LABEL:
				_field.setLabel( _newLabel );
				break;
			default :
				throw new IllegalStateException();
		}
	}
}
