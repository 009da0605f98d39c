/*
 * A field definition whose fields are Variables. By default it accepts seven field types and uses
 * a VariableTableModel as its table model. Three flags record whether access specifiers and
 * read-only are in use and whether it holds application variables, and equals compares them along
 * with the base comparison. When access specifiers are off, insert makes each inserted Variable
 * public. Variable.assignTo reads the same flag when writing XML.
 */
package com.pelvonia.asteria.flowbuilder2.variable;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldTableModel;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import javax.swing.undo.UndoableEdit;

/**
 * 변수 정의 탭에 대한 관리
 */
public class VariableDefinition extends FieldDefinition
{
	/**
	 * These column names are matched by Variable.getString to return access, default and read-only
	 * as text.
	 */
	public static final String COLNAME_ACCESS = "Access";
	public static final String COLNAME_DEFAULT = "Default";
	public static final String COLNAME_READONLY = "ReadOnly";

	private static final FieldType[] ACCEPT_TYPES = {FieldType.STRING, FieldType.INTEGER, FieldType.DOUBLE, FieldType.DECIMAL, FieldType.BOOLEAN, FieldType.DATETIME, FieldType.BINARY};

	private boolean _bUseAccessSpecifier = true;
	private boolean _bUseReadOnly = true;
	private boolean _bAppVar = false;

	public VariableDefinition()
	{
		super(ACCEPT_TYPES);
	}

	public VariableDefinition(FieldType[] acceptTypes)
	{
		super(acceptTypes);
	}

	public String getType()
	{
		return "Variable";
	}

	public String getNameLabel()
	{
		return UI.VARIABLE_NAME;
	}

	public FieldTableModel getModel()
	{
		return new VariableTableModel(this);
	}

	public Field createField(String name, FieldType type)
	{
		return new Variable(name, type);
	}

	public boolean isUseAccessSpecifier()
	{
		return _bUseAccessSpecifier;
	}

	/**
	 * Turning this off does not change the access of variables already held; insert applies it
	 * only to later inserts, while Variable.assignTo reads it each time it writes.
	 */
	public void setUseAccessSpecifier(boolean useAccessSpecifier)
	{
		_bUseAccessSpecifier = useAccessSpecifier;
	}

	public boolean isUseReadOnly()
	{
		return _bUseReadOnly;
	}

	public void setUseReadOnly(boolean useReadOnly)
	{
		_bUseReadOnly = useReadOnly;
	}

	public boolean isApplicationVariables()
	{
		return _bAppVar;
	}

	public void setApplicationVariables(boolean applicationVariables)
	{
		_bAppVar = applicationVariables;
	}

	/**
	 * 각 변수의 기본값(없으면 타입의 빈 값)으로 VariableList 를 만든다
	 */
	public VariableList toVariableList()
	{
		VariableList ret = new VariableList();
		// For example, an integer variable without a default is put in the list as an empty
		// integer Value under its name.
		for(int i = 0; i < size(); ++i)
		{
			Variable field = (Variable) getField(i);
			String name = field.getName();
			Value defaultValue = field.getDefaultValue();
			if(defaultValue == null)
				defaultValue = new Value(field.getType().toValueType());
			ret.putValue(name, defaultValue);
		}
		return ret;
	}

	public boolean equals(Object o)
	{
		if(!(o instanceof VariableDefinition))
			return false;
		VariableDefinition that = (VariableDefinition) o;
		// The flags are compared first, so any mismatch returns false before the base comparison
		// runs.
		if(_bUseAccessSpecifier != that._bUseAccessSpecifier
				|| _bUseReadOnly != that._bUseReadOnly
				|| _bAppVar != that._bAppVar)
			return false;
		return super.equals(o);
	}

	public UndoableEdit insert(Field field, int idx)
	{
		// This runs before the base insert, so the variable is already public when it joins the
		// definition; the edit from setAccessSpecifier is not returned.
		if(!_bUseAccessSpecifier && (field instanceof Variable))
			((Variable) field).setAccessSpecifier(Variable.PUBLIC);
		return super.insert(field, idx);
	}
}
