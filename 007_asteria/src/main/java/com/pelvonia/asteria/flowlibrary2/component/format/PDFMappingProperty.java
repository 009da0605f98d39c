/*
 * Required component property that holds a parsed PDFMapping. The mapping comes from
 * setMappingForPreview, which parses an element, or is handed in directly by setMapping. clone and
 * assign copy the mapping through PDFMapping.clone, so property copies never share page mappings.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;

import org.w3c.dom.Element;

/**
 * PDFMergeComponent에서 사용할 프로퍼티, pdf매핑정보를 가지고 있다.
 * 
 * 
 */
public class PDFMappingProperty
	implements Property, Cloneable
{
	public static final PropertyType PROPERTY_PDF_MAPPING = new PropertyType("PDFMapping");

	private String _name;
	private PDFMapping _mapping;

	public PDFMappingProperty(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public PropertyType getType()
	{
		return PROPERTY_PDF_MAPPING;
	}

	public boolean isRequired()
	{
		return true;
	}

	public boolean isMapable()
	{
		return false;
	}

	public String toString()
	{
		return _name;
	}

	public boolean isNull()
	{
		// Reports non-null even while _mapping is still unset.
		return false;
	}

	public Object clone()
	{
		try
		{
			PDFMappingProperty emp = (PDFMappingProperty)super.clone();
			if (emp._mapping != null)
				emp._mapping = (PDFMapping)emp._mapping.clone();
			return emp;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * Names must match, or IllegalStateException is thrown. The source must be a
	 * PDFMappingProperty with a mapping set, because its mapping is cloned without a null check.
	 */
	public void assign(Property prop)
	{
		if (!prop.getName().equals(getName()))
			throw new IllegalStateException();
		_mapping = (PDFMapping)((PDFMappingProperty)prop)._mapping.clone();
	}

	public void init(ExecuteContext context)
	{
	}
	
	/**
	 * element로부터 pdf 매핑 정보를 만들어 이 프로퍼티에 설정한다.
	 * @param element
	 * @throws PDFMappingException
	 */
	public void setMappingForPreview(Element element)
	throws PDFMappingException
	{
		// A parse failure throws before setMapping runs, so the previous mapping stays in place.
		setMapping(new PDFMapping(element));
	}
	
	void setMapping(PDFMapping mapping)
	{
		_mapping = mapping;
	}

	PDFMapping getMapping()
	{
		return _mapping;
	}

}
