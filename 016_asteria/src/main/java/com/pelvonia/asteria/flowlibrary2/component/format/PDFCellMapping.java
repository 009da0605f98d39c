/*
 * Cell placement in a PDF mapping: a text mapping that also reads a cell name, and whose text is
 * set from a Value.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.value.Value;

import org.w3c.dom.Element;

class PDFCellMapping extends PDFTextMapping implements Cloneable 
{
	private static final String _A_CELL_NAME = "name";
	private static final String _A_CELL_AREA = "area";

	private String _name;

	private Value _value;
	
	PDFCellMapping(PDFMapping mapping, PDFPageMapping page, Element elem) 
		throws PDFMappingException
	{
		super(mapping, page, elem);
	}
	
	/**
	 * Consumes name and area here, returning false for both; area's value is discarded. Every
	 * other attribute goes to the superclass.
	 */
	protected boolean parseTextAttr(String attrName, String attrValue)
		throws PDFMappingException
	{
		if (attrName.equals(_A_CELL_NAME))
		{
			_name = attrValue;
			return false;
		}
		if (attrName.equals(_A_CELL_AREA))
		{
			// the area attribute is accepted but not used
			return false;
		}
		return super.parseTextAttr(attrName, attrValue);
	}
	
	String getName()
	{ 
		return _name;
	}
	
	void setValue(Value value)
	{
		_value = value;
		
		// A null value sets null text; otherwise the value's string form becomes the text.
		setText(_value == null ? (String)null : _value.strValue());
	}
}
