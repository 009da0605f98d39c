/*
 * Holds a PDFMapping as a required, non-mapable component property of type PDFMapping.
 * PDFMappingCompiler sets the mapping, and clone and assign each give the receiving property its
 * own PDFMapping.clone rather than a shared reference.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;

/**
 * PDFマッピング情報のプロパティ クラス
 */
public class PDFMappingProperty implements Property, Cloneable {
	// ---------------------------------------------------------------------
	public final static PropertyType PROPERTY_PDF_MAPPING
			= new PropertyType("PDFMapping");

	// ---------------------------------------------------------------------
	private String _name;
	/**
	 * Null until setMapping is called; clone and assign call clone on a mapping without a null
	 * check, so a mapping must be set first.
	 */
	private PDFMapping _mapping;

	// ---------------------------------------------------------------------
	public PDFMappingProperty(String name) {
		_name = name;
	}

	// ---------------------------------------------------------------------
	public String getName() {
		return _name;
	}

	// ---------------------------------------------------------------------
	public PropertyType getType() {
		return PROPERTY_PDF_MAPPING;
	}

	// ---------------------------------------------------------------------
	public boolean isRequired() {
		return true;
	}

	// ---------------------------------------------------------------------
	public boolean isMapable() {
		return false;
	}

	// ---------------------------------------------------------------------
	public String toString() {
		return _name;
	}

	// ---------------------------------------------------------------------
	public boolean isNull() {
		return false;
	}

	// ---------------------------------------------------------------------
	public Object clone() {
		try {
			PDFMappingProperty emp = (PDFMappingProperty) super.clone();
			// super.clone copied the reference, so it is replaced with a mapping clone.
			emp._mapping = (PDFMapping) emp._mapping.clone();

			return emp;
		} catch (CloneNotSupportedException e) {
		}

		throw new IllegalStateException();
	}

	// ---------------------------------------------------------------------
	public void assign(Property prop) {
		// Only a property with the same name can be assigned. The cast needs a PDFMappingProperty
		// and throws ClassCastException for another Property type.
		if (!prop.getName().equals(getName())) {
			throw new IllegalStateException();
		}

		_mapping = (PDFMapping) ((PDFMappingProperty) prop)._mapping.clone();
	}

	// ---------------------------------------------------------------------
	public void init(ExecuteContext context) {
	}

	// ---------------------------------------------------------------------
	void setMapping(PDFMapping mapping) {
		_mapping = mapping;
	}

	// ---------------------------------------------------------------------
	PDFMapping getMapping() {
		return _mapping;
	}
}
