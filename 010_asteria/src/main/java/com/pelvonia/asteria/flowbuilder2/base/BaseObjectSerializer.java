package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.constants.BaseConstants;
import com.pelvonia.asteria.flowbuilder2.constants.BuilderConstants;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionSerializer;
import com.pelvonia.gui.property.Property;

import java.awt.Point;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The base class of the serializer to generate definition of the BaseObject object
 */
public abstract class BaseObjectSerializer extends SerializerBase
								           implements BaseConstants,
												      BuilderConstants {

	private DescriptionSerializer _descSerializer = null;

	/** A constructor for NON-Namespace */
	public BaseObjectSerializer(Document doc) {
		super(doc);
	}

	/** A constructor for Namespace */
	public BaseObjectSerializer(Document doc,
								String prefix,
		                        String nsuri) {
		super(doc, prefix, nsuri);
	}

	/**
	 * This process should NOT include <code>Name</code> and <code>Location</code>
	 * into system properties.
	 * @param prop property
	 * @return <code>true</code> if the property should be ignored
	 */ 
	protected boolean isIgnoreSystemProperty(Property prop) {
		// Name and Location are left out because the name and the x/y attributes are already
		// written directly on the object element.
		String name = prop.getName();
		return (name.equals("Name") || name.equals("Location"));
	}

	/**
	 * Returns the serializer for Description
	 * @return the serializer of Description
	 * @see DescriptionSerializer
	 * @see Description
	 */
	private DescriptionSerializer getDescriptionSerializer() {
		if (_descSerializer == null) {
			_descSerializer = new DescriptionSerializer(
			                   getDocument(),
			                   "fb",
			                   "http://www.pelvonia.com/asteria/flowbuilder");
		}
		return _descSerializer;
	}

	/**
	 * Returns the default layer name. This returns `null` as default.
	 * @return the default layer name
	 */
	protected String getDefaultLayer() {
		return null;
	}

	/**
	 * Serialize the BaseObject object to physical definition
	 * @param obj BaseObject object
	 * @return definition
	 */
	public abstract Element serialize(BaseObject obj);

	protected void processBaseObject(BaseObject obj, Element el) {
		el.setAttribute("name", obj.getName());
		el.setAttribute("type", obj.getObjectName());

		Point p = obj.getIconLocation();
		setBuilderAttribute(el, "x", Integer.toString(p.x));
		setBuilderAttribute(el, "y", Integer.toString(p.y));

		// The layer is left out when it equals the default, and the parser restores it from
		// getDefaultLayer(). With the default null, any non-null layer is written.
		String layer = obj.getLayer();
		if (layer != null && !layer.equals(getDefaultLayer())) {
			el.setAttribute("layer", layer);
		}
		
		Description desc = obj.getDescription();
		// A description with no text and the default background is not saved. The object element
		// already carries the layer, so a "layer" attribute on the description element is removed.
		if (desc != null && !BaseUtil.isIgnorableDescription(desc)) {
			Element elDesc = getDescriptionSerializer().serialize(desc);
			elDesc.setAttribute("visible", Boolean.valueOf(obj.isDescriptionVisible()).toString());
			elDesc.removeAttribute("layer");
			el.appendChild(elDesc);
		}

		// System properties are written first as builder-namespace elements, then the object
		// properties, then the additional properties. The parser dispatches on each element's
		// name, not on its position.
		Iterator it = obj.getSystemProperties().getProperties();
		while (it.hasNext()) {
			Property prop = (Property)it.next();
			if (isIgnoreSystemProperty(prop)) {
				continue;
			}
			processProperty(prop, el, true);
		}

		it = obj.getProperties();
		while (it.hasNext()) {
			Property prop = (Property)it.next();
			processProperty(prop,el, false);
		}

		it = obj.getAdditionalProperties();
		while (it.hasNext()) {
			AdditionalPropertyInterface prop =
			             (AdditionalPropertyInterface)it.next();
			// Only additional properties that require saving are written. The "name" attribute is
			// what the parser uses to find the matching additional property again.
			if (prop.isSaveRequired()) {
	 			Element elProp = createElement("AdditionalProp");
				elProp.setAttribute("name", prop.getName());
				prop.assignTo(elProp);
				el.appendChild(elProp);
			}
		}
	}

	protected void processProperty(Property prop, Element el, boolean bBuilder) {
		Element elProp = bBuilder ? createBuilderElement("Property") : createElement("Property");
		// The element is appended only when assignToProperty wrote it.
		if (BaseUtil.assignToProperty(prop, elProp)) {
			el.appendChild(elProp);
		}

	}

}
