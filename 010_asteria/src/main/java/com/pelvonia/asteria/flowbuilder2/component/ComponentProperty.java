/*
 * Wraps a Property as a flow property that a mapper can list, adding a mapping-type code and a
 * macro flag; the two static methods convert that code to and from its text form, and macros count
 * as enabled only when the mapping type allows mapping.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.gui.property.Property;

import javax.swing.Icon;

public class ComponentProperty extends FlowProperty implements MappingItem
{
	public static int strToMappingType(String value)
	{
		// Matching ignores case; "readonly" gives the same code as "input", and "writeonly" the
		// same as "output", so they are written back as "input" and "output". Any other text, such
		// as "both", gives 3.
		if( value.equalsIgnoreCase( "false" ) )
			return 0;
		else if( value.equalsIgnoreCase( "input" ) )
			return 1;
		else if( value.equalsIgnoreCase( "output" ) )
			return 2;
		else if( value.equalsIgnoreCase( "readonly" ) )
			return 1;
		else if( value.equalsIgnoreCase( "writeonly" ) )
			return 2;
		else
			return 3;
	}
	public static String mappingTypeToStr(int type)
	{
		// Only codes 0 to 3 are valid; any other code throws IllegalStateException.
		if( type == 0 )
			return "false";
		else if( type == 1 )
			return "input";
		else if( type == 2 )
			return "output";
		else if( type == 3 )
			return "both";
		else
			throw new IllegalStateException();
	}
	private boolean _bEnableMacro = true;
	/**
	 * Defaults to 3, so a new property is mappable and takes macros.
	 */
	private int _mapping = 3;
	
	public ComponentProperty(Property prop)
	{
		super( prop );
	}
	public String getId()
	{
		return getName();
	}
	public int getMappingType()
	{
		return _mapping;
	}
	public void setMappingType(int type)
	{
		_mapping = type;
	}
	/**
	 * setEnableMacro
	 * @param enable
	 */
	public void setEnableMacro( boolean enable )
	{
		_bEnableMacro = enable;
	}
	public boolean isEnableMacro()
	{
		// Both checks must pass: with mapping type 1, macros stay off even after
		// setEnableMacro(true).
		return _bEnableMacro && isEnableMapping();
	}
	public boolean isEnableMapping()
	{
		return _mapping == 3
				|| _mapping == 2;
	}
	/**
	 * Always component property serialized.
	 */
	public boolean isIgnoreSerialize()
	{
		return false;
	}
	/**
	 * getIcon
	 * @return
	 */
	public Icon getIcon()
	{
		return MappingIcons.ICON_PROPERTY;
	}
}
