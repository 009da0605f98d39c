/*
 * One undoable change to a single property of a field or variable, selected by a mode constant.
 * Each constructor stores the mode and the before and after values in the slots that fit that kind
 * of value: strings, a FieldType, ints or Values. Undo and redo switch on the mode and pass the
 * old or new value to the matching setter. For properties that only those types carry, they first
 * cast the field to FieldFixedLength or Variable.
 */
package com.pelvonia.asteria.flowbuilder2.stream.command;

import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.Value;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class FieldChangeCommand 
	extends AbstractUndoableEdit 
{
	/**
	 * Which mode uses which pair: CHANGE_NAME and CHANGE_DESCRIPTION use the string pair and
	 * CHANGE_TYPE the FieldType pair. Start position, length, fraction length, access specifier,
	 * kind and read-only use the int pair, and CHANGE_DEFAULT_VALUE uses the Value pair.
	 */
	public static final int CHANGE_NAME = 1;
	public static final int CHANGE_TYPE = 2;
	public static final int CHANGE_SPOS = 3;
	public static final int CHANGE_LENGTH = 4;
	public static final int CHANGE_FRACTION_LENGTH = 5;
	
	public static final int CHANGE_ACCESS_SPECIFIER = 6;
	public static final int CHANGE_DEFAULT_VALUE = 7;
	public static final int CHANGE_READONLY = 8;
	public static final int CHANGE_KIND = 9;
	public static final int CHANGE_DESCRIPTION = 10;

	private Field _field;

	private int _mode;
	
	private String _oldStr = null;
	private String _newStr = null;
	
	private FieldType _oldType = null;
	private FieldType _newType = null;
	
	/**
	 * For CHANGE_READONLY, 1 means read-only and any other value means not read-only. For example,
	 * old 0 and new 1 makes undo call setReadOnly(false).
	 */
	private int _oldValue = 0;
	private int _newValue = 0;

	private Value _oldDefault = null;
	private Value _newDefault = null;

	
	/**
	 * Shortcut for a rename; it delegates with CHANGE_NAME.
	 */
	public FieldChangeCommand( Field f, String oldName, String newName ) 
	{
		this( f, CHANGE_NAME, oldName, newName );
	}
	
	/**
	 * The mode passed here should be CHANGE_NAME or CHANGE_DESCRIPTION, since only those branches
	 * read the string pair.
	 */
	public FieldChangeCommand( Field f, int mode, String oldStr, String newStr )
	{
		_mode = mode;
		_field = f;
		
		_oldStr = oldStr;
		_newStr = newStr;
	}
	
	
	public FieldChangeCommand( Field f, FieldType oldType, FieldType newType )
	{
		_mode = CHANGE_TYPE;
		_field = f;

		_oldType = oldType;
		_newType = newType;
	}

	/**
	 * The mode decides the cast applied later. The field must be a FieldFixedLength for the start,
	 * length and fraction modes, and a Variable for access specifier, kind and read-only, or undo
	 * and redo throw ClassCastException.
	 */
	public FieldChangeCommand( Field f, int mode, int oldValue, int newValue )
	{
		_mode = mode;
		_field = f;
		
		_oldValue = oldValue;
		_newValue = newValue;
	}

	/**
	 * The Variable is stored in _field, and the setDefaultValue branch casts it back to Variable
	 * to reach the setter.
	 */
	public FieldChangeCommand( Variable f, Value oldDefault, Value newDefault )
	{
		_mode = CHANGE_DEFAULT_VALUE;
		_field = f;
		
		_oldDefault = oldDefault;
		_newDefault = newDefault;
	}
	
	/**
	 * @see javax.swing.undo.UndoableEdit#undo()
	 */
	public void undo() throws CannotUndoException
	{
		// super.undo() throws CannotUndoException when the edit is not undoable, before any setter
		// runs.
		super.undo();
		
		switch( _mode )
		{
			case CHANGE_NAME:
				_field.setName( _oldStr );
				break;

			case CHANGE_TYPE:
				_field.setType( _oldType );
				break;
			case CHANGE_SPOS:
				((FieldFixedLength) _field).setStartPos( _oldValue );
				break;
			case CHANGE_LENGTH:
				((FieldFixedLength) _field).setLength( _oldValue );
				break;
			case CHANGE_FRACTION_LENGTH:
				((FieldFixedLength) _field).setFractionLength( _oldValue );
				break;

			case CHANGE_ACCESS_SPECIFIER:
				((Variable) _field).setAccessSpecifier( _oldValue );
				break;

			case CHANGE_DEFAULT_VALUE:
				((Variable) _field).setDefaultValue( _oldDefault );
				break;

			case CHANGE_READONLY:
				((Variable) _field).setReadOnly( _oldValue == 1 );
				break;

			case CHANGE_KIND:
				((Variable) _field).setKind( _oldValue );
				break;

			case CHANGE_DESCRIPTION:
				_field.setDescription( _oldStr );
				break;
				
			default :
				// A mode outside the ten constants is not rejected when the edit is built; it
				// fails only here, when undo or redo runs.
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
			case CHANGE_NAME:
				_field.setName( _newStr );
				break;
			case CHANGE_TYPE:
				_field.setType( _newType );
				break;
			case CHANGE_SPOS:
				((FieldFixedLength) _field).setStartPos( _newValue );
				break;
			case CHANGE_LENGTH:
				((FieldFixedLength) _field).setLength( _newValue );
				break;
			case CHANGE_FRACTION_LENGTH:
				((FieldFixedLength) _field).setFractionLength( _newValue );
				break;
				
			case CHANGE_ACCESS_SPECIFIER:
				((Variable) _field).setAccessSpecifier( _newValue );
				break;

			case CHANGE_DEFAULT_VALUE:
				((Variable) _field).setDefaultValue( _newDefault );
				break;

			case CHANGE_KIND:
				((Variable) _field).setKind( _newValue );
				break;
			case CHANGE_READONLY:
				((Variable) _field).setReadOnly( _newValue == 1 );
				break;

			case CHANGE_DESCRIPTION:
				_field.setDescription( _newStr );
				break;
			default :
				throw new IllegalStateException();
		}
	}
}
