/*
 * Extends the base Field with a kind (constants, request, session, application or none), an access
 * specifier, a read-only flag and an optional typed default value. Each setter returns null when
 * nothing changes. Otherwise it returns a FieldChangeCommand, which the owner, when one is set,
 * may replace through fireEvent before it is returned. setType also converts any default to the
 * new type and bundles both edits into one CompoundEdit. assignTo and assign write and read the
 * access, default and readonly attributes of an XML element; kind is not among them.
 */
package com.pelvonia.asteria.flowbuilder2.variable;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.command.FieldChangeCommand;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.gui.util.IconProvider;

import javax.swing.Icon;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * 변수 내부구성
 */
public class Variable extends Field implements IconProvider
{
	public static final Icon CONSTANTS_ICON = IconConstants.getImageIcon("constants16.png");
	public static final Icon REQUEST_ICON = IconConstants.getImageIcon("requestVar16.png");
	public static final Icon SESSION_ICON = IconConstants.getImageIcon("sessionVar16.png");
	public static final Icon APPLICATION_ICON = IconConstants.getImageIcon("applicationVar16.png");

	private static final String STR_DEFAULT = "default";
	private static final String STR_ACCESS = "access";
	private static final String STR_READONLY = "readonly";

	public static final int KIND_NONE = 0;
	public static final int KIND_CONSTANTS = 1;
	public static final int KIND_REQUEST = 2;
	public static final int KIND_SESSION = 3;
	public static final int KIND_APPLICATION = 4;

	public static final int PUBLIC = 1;
	public static final int PRIVATE = 2;

	/**
	 * Returns null for KIND_NONE and for any unknown code; the instance getIcon then falls back to
	 * the base Field icon.
	 */
	public static Icon getIcon(int kind)
	{
		switch(kind)
		{
			case KIND_CONSTANTS:
				return CONSTANTS_ICON;
			case KIND_REQUEST:
				return REQUEST_ICON;
			case KIND_SESSION:
				return SESSION_ICON;
			case KIND_APPLICATION:
				return APPLICATION_ICON;
		}
		return null;
	}

	/**
	 * Only the exact, case-sensitive texts "private" and "public" are accepted; any other text,
	 * including an empty one, throws, which is why assign calls this only for a non-empty
	 * attribute.
	 */
	public static int strToAccessSpecifier(String text)
	{
		if(text.equals("private"))
			return PRIVATE;
		else if(text.equals("public"))
			return PUBLIC;
		else
			throw new IllegalStateException();
	}

	public static String accessSpecifierToStr(int accessSpecifier)
	{
		if(accessSpecifier == PUBLIC)
			return "public";
		else if(accessSpecifier == PRIVATE)
			return "private";
		else
			throw new IllegalStateException();
	}

	/**
	 * Unknown text maps to KIND_NONE instead of throwing, unlike strToAccessSpecifier.
	 */
	public static int strToKind(String text)
	{
		if(text.equals("constants"))
			return KIND_CONSTANTS;
		else if(text.equals("request"))
			return KIND_REQUEST;
		else if(text.equals("session"))
			return KIND_SESSION;
		else if(text.equals("application"))
			return KIND_APPLICATION;
		else
			return KIND_NONE;
	}

	public static String kindToStr(int kind)
	{
		if(kind == KIND_CONSTANTS)
			return "constants";
		else if(kind == KIND_REQUEST)
			return "request";
		else if(kind == KIND_SESSION)
			return "session";
		else if(kind == KIND_APPLICATION)
			return "application";
		else
			return null;
	}

	public static String kindToLabel(int kind)
	{
		if(kind == KIND_CONSTANTS)
			return UI.LABEL_CONSTANTS;
		else if(kind == KIND_REQUEST)
			return UI.LABEL_REQUEST_VARIABLES;
		else if(kind == KIND_SESSION)
			return UI.LABEL_SESSION_VARIABLES;
		else if(kind == KIND_APPLICATION)
			return UI.LABEL_APPLICATION_VARIABLES;
		else
			return null;
	}

	public Variable(String name, FieldType type)
	{
		super(name, type);
	}

	/**
	 * Gives the copy its own Value for the default, so edits to one variable's default do not
	 * reach the other; kind is not copied, so the copy starts at KIND_NONE.
	 */
	public Variable(Variable v)
	{
		super(v);
		_accessSpecifier = v._accessSpecifier;
		_bReadOnly = v._bReadOnly;

		if(v._defaultValue != null)
			_defaultValue = new Value(v._defaultValue);
	}

	/**
	 * Each call makes a fresh UUID string, so two variables never receive the same generated id.
	 */
	protected String generateId()
	{
		return new UUID().toString();
	}

	private Value _defaultValue = null;
	/**
	 * New variables start as PRIVATE. However, assignTo omits the attribute for PUBLIC and assign
	 * reads a missing attribute as PUBLIC, so in XML public is the default.
	 */
	private int _accessSpecifier = PRIVATE;
	private boolean _bReadOnly = false;
	private int _kind = KIND_NONE;

	public int getAccessSpecifier()
	{
		return _accessSpecifier;
	}

	/**
	 * The old and new codes go into the command, and the owner's fireEvent receives the old code
	 * so that listeners can compare the two.
	 */
	public UndoableEdit setAccessSpecifier(int accessSpecifier)
	{
		if(accessSpecifier == _accessSpecifier)
			return null;

		int old = _accessSpecifier;
		_accessSpecifier = accessSpecifier;
		UndoableEdit undo = new FieldChangeCommand(this, 6, old, accessSpecifier);
		if(_owner != null)
			undo = _owner.fireEvent(31, this, undo, old);
		return undo;
	}

	public int getKind()
	{
		return _kind;
	}

	public UndoableEdit setKind(int kind)
	{
		if(kind == _kind)
			return null;

		int old = _kind;
		_kind = kind;
		UndoableEdit undo = new FieldChangeCommand(this, 9, old, kind);
		if(_owner != null)
			undo = _owner.fireEvent(34, this, undo, old);
		return undo;
	}

	public Icon getIcon()
	{
		Icon ret = getIcon(_kind);
		return ret != null ? ret : super.getIcon();
	}

	public boolean isReadOnly()
	{
		return _bReadOnly;
	}

	/**
	 * The flag is stored as 0 and 1 in the command: turning read-only on from off records old 0
	 * and new 1, and fireEvent gets the old value false.
	 */
	public UndoableEdit setReadOnly(boolean readOnly)
	{
		if(_bReadOnly == readOnly)
			return null;

		_bReadOnly = readOnly;
		UndoableEdit undo = new FieldChangeCommand(this, 8, (readOnly ? 0 : 1), (readOnly ? 1 : 0));
		if(_owner != null)
			undo = _owner.fireEvent(33, this, undo, !readOnly);
		return undo;
	}

	/**
	 * Returns 1 when the variable is read-only and 3 otherwise.
	 */
	public int getMappingType()
	{
		return _bReadOnly ? 1 : 3;
	}

	public Value getDefaultValue()
	{
		return _defaultValue;
	}

	public UndoableEdit setDefaultValue(Value value)
	{
		// Two nulls count as equal, and a non-null default is compared with Value.equals, so
		// setting an equal value yields no edit; passing null clears an existing default.
		if((_defaultValue == null && value == null) || (_defaultValue != null && _defaultValue.equals(value)))
			return null;

		Value old = _defaultValue;
		_defaultValue = value;
		UndoableEdit undo = new FieldChangeCommand(this, old, value);
		if(_owner != null)
			undo = _owner.fireEvent(32, this, undo, old);
		return undo;
	}

	public UndoableEdit setDefaultValue(String text) throws ValueConvertException
	{
		// The text is parsed with the variable's current type, and a ValueConvertException
		// propagates before any state changes.
		Value value = new Value(getType().toValueType(), text);
		return setDefaultValue(value);
	}

	public UndoableEdit setType(FieldType type)
	{
		if(type.equals(_type))
			return null;

		FieldType old = _type;
		_type = type;
		UndoableEdit undo = new FieldChangeCommand(this, old, type);
		// The default is assigned into an empty Value of the new type; if that conversion fails,
		// the default is cleared. setDefaultValue fires its own owner event first, and the type
		// event follows, so one undo of the CompoundEdit restores both.
		if(_defaultValue != null)
		{
			Value converted = new Value(type.toValueType());
			try
			{
				converted.assign(_defaultValue);
			}
			catch(ValueConvertException e)
			{
				converted = null;
			}
			UndoableEdit undo2 = setDefaultValue(converted);
			if(undo2 != null)
			{
				CompoundEdit ce = new CompoundEdit();
				ce.addEdit(undo);
				ce.addEdit(undo2);
				ce.end();
				undo = ce;
			}
		}

		if(_owner != null)
			undo = _owner.fireEvent(2, this, undo, old);
		return undo;
	}

	public void assignTo(Element element)
	{
		super.assignTo(element);

		// The cast requires the owner to be a VariableDefinition. With no owner the attribute is
		// still written, and a public variable never gets an access attribute.
		if(_accessSpecifier != PUBLIC && (_owner == null || ((VariableDefinition) _owner).isUseAccessSpecifier()))
			element.setAttribute(STR_ACCESS, accessSpecifierToStr(_accessSpecifier));
		if(_defaultValue != null)
			element.setAttribute(STR_DEFAULT, _defaultValue.toString());
		// The readonly attribute is written only when the flag is true, since assign leaves the
		// flag unchanged when the attribute is missing.
		if(_bReadOnly)
			element.setAttribute(STR_READONLY, new Boolean(_bReadOnly).toString());
	}

	public void assign(Element element)
	{
		super.assign(element);

		// A missing access attribute means PUBLIC, matching assignTo, which omits the attribute
		// for public variables.
		String s = element.getAttribute(STR_ACCESS);
		if(s.length() > 0)
			_accessSpecifier = strToAccessSpecifier(s);
		else
			_accessSpecifier = PUBLIC;

		s = element.getAttribute(STR_DEFAULT);
		// A missing default, or one that fails to convert, leaves the previous _defaultValue in
		// place.
		if(s.length() > 0)
			try
			{
				_defaultValue = new Value(getType().toValueType(), s);
			}
			catch(ValueConvertException e)
			{
			}
		s = element.getAttribute(STR_READONLY);
		if(s.length() > 0)
			_bReadOnly = Boolean.valueOf(s).booleanValue();
	}

	public boolean equalsIgnoreId(Field field)
	{
		if(! super.equalsIgnoreId(field))
			return false;
		Variable other = (Variable) field;
		// Beyond the base comparison, only access, kind and default take part, with two null
		// defaults counted as equal.
		return _accessSpecifier == other._accessSpecifier && _kind == other._kind && (_defaultValue == null && other._defaultValue == null || (_defaultValue != null && _defaultValue.equals(other._defaultValue)));
	}

	public Object clone()
	{
		Variable ret = (Variable) super.clone();
		// The clone gets its own copy of the default Value, so editing one does not change the
		// other.
		if(_defaultValue != null)
			ret._defaultValue = new Value(_defaultValue);
		return ret;
	}

	public boolean isPublic()
	{
		return _accessSpecifier == PUBLIC;
	}

	public boolean isPrivate()
	{
		return _accessSpecifier == PRIVATE;
	}

	/**
	 * Maps the three variable column names to text and sends any other column name to the base
	 * Field.
	 */
	public String getString(String name)
	{
		if(VariableDefinition.COLNAME_ACCESS.equals(name))
			return accessSpecifierToStr(getAccessSpecifier());
		if(VariableDefinition.COLNAME_DEFAULT.equals(name))
			return getDefaultValue() == null ? null : getDefaultValue().toString();
		if(VariableDefinition.COLNAME_READONLY.equals(name))
			return (new Boolean(isReadOnly())).toString();
		return super.getString(name);
	}
}
