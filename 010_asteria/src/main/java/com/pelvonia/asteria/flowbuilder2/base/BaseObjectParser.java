package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.constants.BaseConstants;
import com.pelvonia.asteria.flowbuilder2.constants.BuilderConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionParser;

import java.awt.Point;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base class of the parser to generate the BaseObject object
 */
public abstract class BaseObjectParser extends ParserBase
									   implements  BuilderConstants,
												   BaseConstants {

	private BaseHolder _holder;
	private DescriptionParser _descParser = null;

	/**
	 * Creates a parser with an target namespace
	 * @param base a target namespace
	 * @param holder a BaseObject capable to have
	 */
	public BaseObjectParser(String base, BaseHolder holder) {
		super(base);
		_holder = holder;
	}

	/**
	 * Returns the BaseObject capable to have
	 * @return the BaseObject capable to have
	 */
	protected BaseHolder getBaseHolder() {
		return _holder;
	}

	/**
	 * Sets the BaseObject as BaseHolder
	 * @param owner the BaseObject capable to have
	 */
	protected void setBaseHolder(BaseHolder owner) {
		_holder = owner;
	}

	/**
	 * Creates a BaseObject object
	 * @param type the object type
	 * @param name object name
	 * @return BaseObject object
	 */
	protected abstract BaseObject createBaseObject(String type, String name);

	/**
	 * Processes unknown element appeared in the definition.
	 * This can be overridden to process the uniquely extended element.
	 * @param el a node element of the definition
	 * @param obj a BaseObject object
	 */
	protected void processOtherElement(Element el, BaseObject obj) {

	}

	/**
	 * Returns the default layer name.
	 * This is used when the loaded layer data is missing or empty.
	 * @return the default layer name
	 */
	protected String getDefaultLayer() {
		return null;
	}

	/**
	 * Returns the parser for Description
	 * @return the parser of Description
	 * @see DescriptionParser
	 * @see Description
	 */
	private DescriptionParser getDescriptionParser() {
		// The description parser is created on first use and then reused for every Description
		// element.
		if (_descParser == null) {
			_descParser =
			       new DescriptionParser("http://www.pelvonia.com/asteria/flowbuilder");
		}
		return _descParser;
	}

	/**
	 * Parses the element and obtains a BaseObject object.
	 * Property elements in the flowbuilder namespace are applied to the system properties,
	 * Property and AdditionalProp elements of the target namespace to the object itself,
	 * and any other elements are passed to processOtherElement.
	 * @param el a BaseObject containing element
	 * @return BaseObject object
	 * @throws ParseException  when failed one of to process definition 
	 */
	public BaseObject parse(Element el) throws ParseException {
		String type = el.getAttribute("type");
		String name = el.getAttribute("name");
		BaseObject obj = createBaseObject(type,name);
		// Defaults are applied and loading begins before any value is read, so the values loaded
		// below overwrite the defaults. The holder is told about the object only when one is set.
		obj.applyLoadingDefault();
		obj.beginLoading();
		obj.setName(name);
		if (_holder != null) {
			obj.fireLoading(_holder);
		}

		try {
			// Integer.parseInt throws NumberFormatException on null as well as on non-numeric
			// text. A missing or bad x or y is therefore reported, and the icon location keeps
			// whatever value it had before.
			int x = Integer.parseInt(getBuilderAttribute(el, "x"));
			int y = Integer.parseInt(getBuilderAttribute(el, "y"));
			obj.setIconLocation(new Point(x,y));
		} catch (NumberFormatException e) {
			processError(2090, obj.getName(), 
                                         getBuilderAttribute(el, "x"), getBuilderAttribute(el, "y"));
		}

		for (Node node = el.getFirstChild(); node != null;
		                                    node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Property elements in the flowbuilder namespace are checked first and go to the
				// system properties. Property elements in the target namespace go to the object's
				// own properties.
				if (DOMUtil.isQName(node,"http://www.pelvonia.com/asteria/flowbuilder","Property")) {
					processProperty((Element)node,obj.getSystemProperties());
				} else if (isTarget(node,"Property")) {
					processProperty((Element)node,obj);
				} else if (isTarget(node,"AdditionalProp")) {
					processAdditionalProperty((Element)node, obj);
				} else if (isBuilderTarget(node, "Description")) {
					processDescription((Element)node, obj);
				} else {
					processOtherElement((Element)node,obj);
				}
			}
		}

		// When no layer information is attached,
		// default layer is set with getDefaultLayer method.
		String layer = null;
		// The plain "layer" attribute wins over the builder-namespace one. A missing or empty
		// value falls back to getDefaultLayer(), which may itself return null.
		if (el.getAttributeNode("layer") != null) {
			layer = el.getAttribute("layer");
		} else {
			layer = getBuilderAttribute(el, "layer");
		}
		if (layer == null || layer.length() == 0) {
			layer = getDefaultLayer();
		}
		obj.setLayer(layer);
		
		// Validation runs last, after all children and the layer are applied.
		validateObject(el, obj);

		return obj;
	}
	
	private void processAdditionalProperty(Element el, BaseObject obj) {
		String name = el.getAttribute("name");
		// An AdditionalProp with no name is ignored silently. A name the object does not already
		// declare is reported, because values are only assigned to existing additional properties.
		if (name.length() == 0) {
			return;
		}
		AdditionalPropertyInterface api = obj.getAdditionalProperty(name);
		if (api == null) {
			processError(2010, name);
			return;
		}
		api.assign(el);
	}

	private void processDescription(Element el, BaseObject obj) {
		Description desc = getDescriptionParser().parse(el);
		obj.setDescription(desc);
		// A missing "visible" attribute gives false.
		obj.setDescriptionVisible(Boolean.valueOf(el.getAttribute("visible")));
	}	

	protected void validateObject(Element el, BaseObject obj) {
		
	}

}
