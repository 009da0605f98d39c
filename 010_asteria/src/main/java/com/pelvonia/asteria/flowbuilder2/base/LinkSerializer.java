/*
 * Writes a Link back to a DOM element, in the shape LinkParser reads. The element carries the link
 * name and the layer when it differs from the default. Properties are added as builder Property
 * children, followed by Input and Output elements that name the owning object, its state and its
 * connector, and finally the line element. The line is serialized by a LinkLineSerializer subclass
 * that omits both end positions.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.constants.BaseConstants;
import com.pelvonia.asteria.flowbuilder2.constants.BuilderConstants;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.line.LinkLineSerializer;
import com.pelvonia.gui.property.Property;

import java.awt.Color;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LinkSerializer extends SerializerBase
	implements BaseConstants, BuilderConstants
{
	private LinkLineSerializer _lineSerializer;
	
	public LinkSerializer(org.w3c.dom.Document doc)
	{
		super(doc);
		init(doc);
	}
	
	public LinkSerializer(org.w3c.dom.Document doc, String prefix, String nsuri)
	{
		super(doc, prefix, nsuri);
		init(doc);
	}
	
	protected String getDefaultLayer()
	{
		return null;
	}
	
	private void init(Document doc)
	{
		// Start and end positions are never written; LinkParser recomputes them from the Input and
		// Output connectors.
		_lineSerializer = new LinkLineSerializer(
			doc, "fb", "http://www.pelvonia.com/asteria/flowbuilder"
		) {
			protected Element processStartPos(LinkLine line)
			{
				return null;
			}
			protected Element processEndPos(LinkLine line)
			{
				return null;
			}
		};
	}
	
	public Element serialize(Link link)
	{
		Element el = createElement("Link");
		el.setAttribute("name", link.getName());
		String layer = link.getLayer();
		// Because the default layer is null, any non-null layer is written, and a null layer
		// writes nothing.
		if (layer != null && !layer.equals(getDefaultLayer())) {
			el.setAttribute("layer", layer);
		}
		Iterator it = link.getProperties();
		while (it.hasNext())
		{
			Property prop = (Property)it.next();
			// These three are not written as Property children; the name goes into the name
			// attribute and the color into the line element.
			if (
				prop.getName().equals("Name") ||
				prop.getName().equals("Color") ||
				prop.getName().equals("LineType")
			) {
				continue;
			}
			Element elProp = createBuilderElement("Property");
			elProp.setAttribute("name", prop.getName());
			prop.assignTo(elProp);
			el.appendChild(elProp);
		}
		el.appendChild(processConnector(link.getStartConnector(), createElement("Input")));
		el.appendChild(processConnector(link.getEndConnector(), createElement("Output")));
		LinkLine line = link.getLinkLine();
		// The line takes the link's color only while it is serialized and is then restored, so the
		// caller's LinkLine is left as it was.
		Color c = line.getColor();
		line.setColor(link.getColor());
		el.appendChild(_lineSerializer.serialize(line));
		line.setColor(c);
		return el;
	}
	
	protected Element processConnector(Connector con, Element el)
	{
		ConnectorSet cs = con.getOwner();
		if (cs != null) {
			BaseObject obj = cs.getOwner();
			if (obj != null) {
				el.setAttribute("name", obj.getName());
			}
			// State and connector are written only when they are not the default, matching the
			// defaults LinkParser applies to missing attributes.
			if (!ConnectorSet.STATE_DEFAULT.equals(cs.getState())) {
				el.setAttribute("state", cs.getState());
			}
		}
		if (!con.isDefaultConnector()) {
			el.setAttribute("connector", con.getName());
		}
		return el;
	}
}
