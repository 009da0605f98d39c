/*
 * Fills a CategoryProperty from its definition element. It reads the columns from the child
 * Property elements first, then the key and value columns, mapping types, and read-only, save,
 * delete and visible flags. Column properties come from the parent parser's factory. A column that
 * fails to build is reported as an error and skipped, and the parse goes on.
 */
package com.pelvonia.asteria.flowbuilder2.property.category;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFactory;
import com.pelvonia.asteria.flowbuilder2.util.SaveType;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CategoryMetaDataParser extends ParserBase implements DefinitionConstants {
	/**
	 * Attribute that names the key column; its value is looked up among the columns built from the
	 * child elements.
	 */
	private static final String A_KEY = "key";
	private static final String A_VALUE = "value";
	private static final String A_DELETE = "delete";
	
	private PropertyFactory _propFactory;
	private CategoryProperty _target;
	private BaseObjectMetaData _meta;
	
	public CategoryMetaDataParser(BaseObjectMetaData meta, BaseObjectMetaDataParser parentParser, CategoryProperty target) {
		super("http://www.pelvonia.com/asteria/flowengine/definition");
		_propFactory = parentParser.getPropertyFactory();
		_meta = meta;
		_target = target;
		parentParser.copyParserListeners(this);
	}
	
	/**
	 * Columns are added before the key and value lookups, because getProperty finds a column by
	 * name only among those already added.
	 */
	public void setup(Element el) {
		if (el.getAttributeNode("displayName") != null) {
			_target.setDisplayName(el.getAttribute("displayName"));
		}
		
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, "Property")) {
				processPropertyElement((Element) node);
			}
		}
		
		_target.setKeyProperty(_target.getProperty(el.getAttribute(A_KEY)));
		_target.setValueProperty(_target.getProperty(el.getAttribute(A_VALUE)));
		
		if (el.getAttributeNode("mapping") != null) {
			_target.setMappingType(ComponentProperty.strToMappingType(el.getAttribute("mapping")));
		} else {
			// Default mapping type when the element has no mapping attribute.
			_target.setMappingType(3);
		}

		if (el.getAttributeNode("streamVariables") != null) {
			_target.setSyncConnectorName(el.getAttribute("streamVariables"));

			// With streamVariables set, type 3 becomes 2 and 1 becomes 0. The help type starts
			// from the type before this change: an explicit helpMapping wins, else 3 becomes 1 and
			// 2 becomes 0. For example, a definition with no mapping attribute ends with mapping
			// type 2 and help type 1.
			int n = _target.getMappingType();
			int mappingTyepForHelp = n;
			if (n == 3) {
				n = 2;
			} else if (n == 1) {
				n = 0;
			}
			_target.setMappingType(n);

			if (el.getAttributeNode("helpMapping") != null) {
				mappingTyepForHelp = ComponentProperty.strToMappingType(el.getAttribute("helpMapping"));
			} else if (mappingTyepForHelp == 3) {
				mappingTyepForHelp = 1;
			} else if (mappingTyepForHelp == 2) {
				mappingTyepForHelp = 0;
			}
			_target.setMappingTypeForHelp(mappingTyepForHelp);
		}
		
		if (el.getAttributeNode("readonly") != null) {
			// Boolean.valueOf is true only for "true" in any case; any other text gives false.
			_target.setReadOnly(Boolean.valueOf(el.getAttribute("readonly")));	
		}
		
		if (el.getAttributeNode("save") != null) {
			// Saving is required unless the save attribute resolves to type 1.
			_target.setSaveRequired(SaveType.strToSaveType(el.getAttribute("save")) != 1);
		}

		if (el.getAttributeNode(A_DELETE) != null) {
			_target.setDeletable(Boolean.valueOf(el.getAttribute(A_DELETE)));	
		}
		
		if (el.getAttributeNode("visible") != null) {
			_target.setVisible(Boolean.valueOf(el.getAttribute("visible")));
		}
	}
	
	//Property
	private void processPropertyElement(Element el) {
		PropertyFactory factory = _propFactory;
		//Create property.
		try {
			Property prop = factory.getProperty(el);
			if (prop != null) {
				_target.addProperty(prop);
			}
		} catch (PropertyException e) {
			// The error reads "metaName.categoryName: message", and the meta prefix is left out
			// when there is no meta.
			StringBuilder buf = new StringBuilder();
			if (_meta != null) {
				buf.append(_meta.getName()).append(".");
			}
			buf.append(_target.getName()).append(": ")
				.append(e.getMessage());
			processError(buf.toString());
		}
	}
}
