/*
 * A node-path property whose value is a JSON path, edited through JsonPathPropertyEditor; loading
 * the class registers that editor under the "jsonPath" type. A sample JSON document is kept in a
 * sibling property on the same owner, named by the "sample" attribute read in setup, and is read
 * or written only when that sibling exists and has type "json".
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath;

import com.pelvonia.asteria.flowbuilder2.property.AbstractNodePathProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedFieldDefinition;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.editor.EditorCache;

import org.w3c.dom.Element;

public class JsonPathProperty extends AbstractNodePathProperty{

	public static final String PROPERTY_TYPE = "jsonPath";
	@Override
	public String getType() {
		return PROPERTY_TYPE;
	}
	
	/**
	 * Name of the owner's property that holds the sample document. Only setup sets it, and only
	 * from a non-empty "sample" attribute; while it is null, both sample accessors do nothing.
	 */
	private String _saveName = null;
	
	

	/**
	 * Runs once when the class loads, so the editor is registered before any property of this type
	 * is edited.
	 */
	static
	{
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE, JsonPathPropertyEditor.class);
	}
	
	public JsonPathProperty(PropertyHolder owner, String name) {
		super(owner, name);
	}

	public JsonPathProperty(String name) {
		super(name);
	}

	/**
	 * Returns null when no sample name is set, when the owner has no such property, or when that
	 * property's type is not "json".
	 */
	public String getSampleInstance()
	{
		if(_saveName == null) return null;

		Property prop = getOwner().getProperty(_saveName);
		if(prop == null || !prop.getType().equals("json")) return null;
		return (String)prop.getValue();
	}
	
	public void setSampleInstance(String doc)
	{
		if(_saveName == null) return;

		Property prop = getOwner().getProperty(_saveName);
		if(prop == null || !prop.getType().equals("json")) return;

		// A PropertyException is caught and ignored, so the caller gets no signal whether the
		// sample was stored.
		try {
			prop.setValue(doc, false);
		} catch (PropertyException e) {
			return;
		}
	}
	
	/**
	 * Returns null when the source definition is some other nested kind or is absent.
	 */
	public JSONFieldDefinition getJSON()
    {
		NestedFieldDefinition fieldDefinition = getSourceDefinition();
		if(fieldDefinition instanceof JSONFieldDefinition)
			return (JSONFieldDefinition)fieldDefinition;
		return null;
    }
		
	@Override
	public void setup(Element e)
	{
		// A DOM attribute that is missing reads as an empty string, so absent or empty attributes
		// leave the sample name and source as they were.
		String s = null;
		
		s = e.getAttribute("sample");
		if(s.length() > 0)
			_saveName = s;
		
		s = e.getAttribute("source");
		if(s.length() > 0)
			setSource(s);
	}
}
