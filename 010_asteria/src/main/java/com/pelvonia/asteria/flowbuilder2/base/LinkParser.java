/*
 * Builds a Link from a DOM element. It scans the element's children for builder Property elements,
 * Input and Output connector elements and a builder Line element. Each connector is resolved
 * against the holder's objects through the subclass's getConnector. The connectors are then handed
 * to a nested LinkLineParser, which takes the line's end points from them rather than from the
 * XML. Properties are applied once the Link exists, and the layer is settled last.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.constants.BaseConstants;
import com.pelvonia.asteria.flowbuilder2.constants.BuilderConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.line.LinkLineParser;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.StringProperty;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class LinkParser extends ParserBase
	implements BaseConstants, BuilderConstants
{
	/**
	 * Source of the flow objects that Input and Output elements name; parseConnector looks objects
	 * up here, so it must be set before parse runs.
	 */
	private BaseHolder _holder;
	private LineParser _lineParser;
	
	public LinkParser(String targetNamespace, BaseHolder holder)
	{
		super(targetNamespace);
		_holder = holder;
		_lineParser = new LineParser();
	}
	
	protected BaseHolder getBaseHolder()
	{
		return _holder;
	}
	
	protected void setBaseHolder(BaseHolder holder)
	{
		_holder = holder;
	}
	
	/**
	 * Layer given to a link whose element has no usable layer value; it is null here and
	 * subclasses may override it.
	 */
	protected String getDefaultLayer()
	{
		return null;
	}
	
	public Link parse(Element el) throws ParseException
	{
		String name = el.getAttribute("name");
		// A Link element without a name yields null rather than an error, so callers must check
		// the result.
		if (name.length() == 0) {
			return null;
		}
		ArrayList propList = null;
		Connector icon = null, ocon = null;
		Element lineEl = null;
		// Unrecognised children are ignored. If Input or Output occurs twice, the later one wins.
		// Property elements are kept in document order and applied only after the Link is built.
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isBuilderTarget(node, "Property")) {
				if (propList == null) {
					propList = new ArrayList();
				}
				propList.add(node);
			}
			else if (isTarget(node, "Input")) {
				icon = parseConnector((Element)node, true);
			}
			else if (isTarget(node, "Output")) {
				ocon = parseConnector((Element)node, false);
			}
			else if (isBuilderTarget(node, "Line")) {
				lineEl = (Element)node;
			}
		}
		// The connectors must be set before the line is parsed, because the line parser's
		// parsePosition reads them to place the line's ends.
		_lineParser.setInputConnector(icon);
		_lineParser.setOutputConnector(ocon);
		LinkLine line = _lineParser.parse(lineEl);
		Color c = line.getColor();
		Link ret = new Link(name, icon, ocon, line);
		if (propList != null) {
			for (int i=0; i<propList.size(); i++) {
				parseProperty((Element)propList.get(i), ret);
			}
		}
		// 프로퍼티 파싱시 Color가 설정되므로,
		// 재설정해 준다.
		ret.setColor(c);
		String layer = null;
		// A plain layer attribute takes precedence even when it is empty: layer="" skips the
		// builder-namespace attribute and falls through to getDefaultLayer below.
		if (el.getAttributeNode("layer") != null) {
			layer = el.getAttribute("layer");
		}
		else {
			layer = getBuilderAttribute(el, "layer");
		}
		if (layer == null || layer.length() == 0) {
			layer = getDefaultLayer();
		}
		ret.setLayer(layer);
		return ret;
	}
	
	protected void parseProperty(Element el, Link link)
	{
		String name = el.getAttribute("name");
		Property prop = link.getProperty(name);
		// Names the link doesn't already know are kept as unknown, read-only string properties, so
		// their values are still written back out by the serializer.
		if (prop == null) {
			FlowProperty fp = new FlowProperty(new StringProperty(name));
			fp.setUnknown(true);
			fp.setEditable(false);
			link.addProperty(fp);
			prop = fp;
		}
		prop.assign(el);
	}
	
	protected Connector parseConnector(Element el, boolean bInput) throws ParseException
	{
		String name = el.getAttribute("name");
		BaseObject obj = _holder.getObject(name);
		if (obj == null) {
			throw processError(2006, name);
		}
		String state = el.getAttribute("state");
		// Empty attributes map to defaults: STATE_DEFAULT for the state and null for the connector
		// name, which is how getConnector receives them.
		if (state.length() == 0) {
			state = ConnectorSet.STATE_DEFAULT;
		}
		String connector = el.getAttribute("connector");
		if (connector.length() == 0) {
			connector = null;
		}
		Connector ret = getConnector(obj, state, connector, bInput);
		// An unknown object and an object lacking the requested connector both raise error 2006
		// with the object name.
		if (ret == null) {
			throw processError(2006, name);
		}
		return ret;
	}
	
	protected abstract Connector getConnector(BaseObject obj, String state, String connector, boolean bInput);
	
	private static class LineParser extends LinkLineParser
	{
		private Connector _icon = null;
		private Connector _ocon = null;
		
		public LineParser()
		{
			super(
				"http://www.pelvonia.com/asteria/flowbuilder",
				DefaultLinkFactory.getInstance()
			);
		}
		
		public void setInputConnector(Connector con)
		{
			_icon = con;
		}
		
		public void setOutputConnector(Connector con)
		{
			_ocon = con;
		}
		
		/**
		 * The content of a position element is ignored: StartPos comes from the input connector
		 * and every other name from the output connector.
		 */
		protected LinkLineParser.PointInfo parsePosition(Element el, String name)
		{
			if (name.equals("StartPos")) {
				return parsePosition(_icon);
			}
			else {
				return parsePosition(_ocon);
			}
		}
		
		private LinkLineParser.PointInfo parsePosition(Connector con)
		{
			// The point is the connector's link point, and the direction is its location value.
			Point p = con.getLinkPoint();
			int d = con.getLocation();
			return new LinkLineParser.PointInfo(p, d);
		}
	}
}
