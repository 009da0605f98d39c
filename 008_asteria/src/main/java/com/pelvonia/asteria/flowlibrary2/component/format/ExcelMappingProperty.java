/*
 * Named, always-required property that carries one ExcelMapping built at compile time. The
 * compiler stores it with setMapping in preCompile and reads it with getMapping in postCompile;
 * until then it is null. clone is shallow, so a copy shares the same ExcelMapping.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;

public class ExcelMappingProperty implements Property, Cloneable {
	public static final PropertyType PROPERTY_EXCEL_MAPPING = new PropertyType("ExcelMapping");
	
	private String _name;
	private ExcelMapping _mapping;
	
	public ExcelMappingProperty(String name) {
		_name = name;
	}
	
	public String getName() {
		return _name;
	}

	public PropertyType getType() {
		return PROPERTY_EXCEL_MAPPING;
	}

	public boolean isRequired() {
		return true;
	}

	public boolean isMapable() {
		return false;
	}

	public String toString() {
		return _name;
	}

	public boolean isNull() {
		return false;
	}
	
	public Object clone() {
		try {
			ExcelMappingProperty emp = (ExcelMappingProperty)super.clone();
			return emp;
		}
		catch(CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}
	
	public void assign(Property prop) {
		if(!prop.getName().equals(getName())) {
			throw new IllegalStateException();
		}
		// Only the name is checked; the cast takes the other property to be of this class, and the
		// mapping object is then shared, not copied.
		_mapping = ((ExcelMappingProperty)prop)._mapping;
	}
	
	public void init(ExecuteContext context) {
		// 何もしない.
	}
	
	void setMapping(ExcelMapping mapping) {
		_mapping = mapping;
	}
	
	ExcelMapping getMapping() {
		return _mapping;
	}
}
