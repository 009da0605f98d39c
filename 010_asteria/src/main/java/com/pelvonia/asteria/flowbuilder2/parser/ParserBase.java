/*
 * Base for DOM parsers that match elements in a target namespace or the builder namespace, report
 * problems to registered ParserListeners, and read Property elements into a PropertyHolder. Each
 * processError and processWarning overload formats a message if given a code, wraps it in a
 * ParseException or ParseWarning, notifies the listeners and returns the exception, leaving the
 * caller to decide whether to throw it. Listeners can be handed on to child parsers with
 * copyParserListeners.
 */
package com.pelvonia.asteria.flowbuilder2.parser;

import com.pelvonia.asteria.flowbuilder2.event.ParserEvent;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.TypeSerializeProperty;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;

import javax.swing.event.EventListenerList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ParserBase
{
	private String _targetNamespace;
	/**
	 * Created on the first addParserListener; null means there is no one to notify.
	 */
	private EventListenerList _listenerList = null;

	protected ParserBase(String targetNamespace)
	{
		_targetNamespace = targetNamespace;
	}

	public String getTargetNamespace()
	{
		return _targetNamespace;
	}
	protected void setTargetNamespace(String nsuri)
	{
		_targetNamespace = nsuri;
	}
	public static
	String getBuilderAttribute(Element el, String name)
	{
		return el.getAttributeNS("http://www.pelvonia.com/asteria/flowbuilder", name);
	}
	protected boolean isTarget(Node node, String name)
	{
		// Non-element nodes are never matched, whatever their name.
		return node.getNodeType() == Node.ELEMENT_NODE && 
			   DOMUtil.isQName(node, _targetNamespace, name);
	}
	protected boolean isBuilderTarget(Node node, String name)
	{
		return node.getNodeType() == Node.ELEMENT_NODE && 
			   DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowbuilder", name);
	}
	public ParseException processError(int code)
	{
		return processError(code, null, null, null);
	}
	public ParseException processError(int code, Object arg1)
	{
		return processError(code, arg1, null, null);
	}
	public ParseException processError(int code, Object arg1, Object arg2)
	{
		return processError(code, arg1, arg2, null);
	}
	public ParseException processError(int code, Object arg1, Object arg2, Object arg3)
	{
		// Builds the same text that ParseException(code, ...) would, then goes through the common
		// reporting path.
		String msg = BuilderInfo.getInstance().getFormatString(code, arg1, arg2, arg3);
		return processError(new ParseException(msg));
	}
	public ParseException processError(String msg)
	{
		return processError(new ParseException(msg));
	}
	public ParseException processError(ParseException e)
	{
		fireParserListener(e.getMessage(), e.getEventId());
		return e;
	}
	public ParseException processWarning(int code)
	{
		return processWarning(code, null, null, null);
	}
	public ParseException processWarning(int code, Object arg1)
	{
		return processWarning(code, arg1, null, null);
	}
	public ParseException processWarning(int code, Object arg1, Object arg2)
	{
		return processWarning(code, arg1, arg2, null);
	}
	public ParseException processWarning(int code, Object arg1, Object arg2, Object arg3)
	{
		String msg = BuilderInfo.getInstance().getFormatString(code, arg1, arg2, arg3);
		// A ParseWarning carries event id 1, so the shared processError path sends it to
		// onWarning.
		return processError(new ParseWarning(msg));
	}
	public ParseException processWarning(String msg)
	{
		return processError(new ParseWarning(msg));
	}
	public void addParserListener(ParserListener l)
	{
		if (_listenerList == null) _listenerList = new EventListenerList();
		_listenerList.add(ParserListener.class, l);
	}
	public void removeParserListener(ParserListener l)
	{
		if (_listenerList != null) _listenerList.remove(ParserListener.class, l);
	}
	public void copyParserListeners(ParserBase child)
	{
		// Lets a nested parser report to the same listeners; does nothing when this parser has
		// none.
		if (_listenerList == null) return;
		ParserListener[] ls = (ParserListener[])_listenerList.getListeners(ParserListener.class);
		if (ls == null || ls.length == 0) return;
		for (int i = 0; i < ls.length; i++)
		{
			child.addParserListener(ls[i]);
		}
	}
	private void fireParserListener(String msg, int id)
	{
		if (_listenerList == null) return;
		ParserListener[] ls = (ParserListener[])_listenerList.getListeners(ParserListener.class);
		if (ls == null || ls.length == 0) return;
		
		// One event object is shared by every listener for this report.
		ParserEvent e = new ParserEvent(this, msg, id);
		for (int i = 0; i < ls.length; i++)
		{
			// 1 = warning, 2 = error
			switch (id)
			{
				case 1: ls[i].onWarning(e); break;
				case 2: ls[i].onError(e);	break;
			}
		}
	}

	public String toString()
	{
		// Yields the simple class name, e.g. "a.b.FlowParser" gives "FlowParser".
		String s = this.getClass().getName();
		int idx = s.lastIndexOf(".");
		if (idx != -1) s = s.substring(idx + 1);
		return s;
	}

	/**
	 * Hook for subclasses that need their own FlowProperty type for properties the holder does not
	 * already define.
	 */
	protected FlowProperty createUnknownPropertyWrapper(Property prop)
	{
		return new FlowProperty(prop);
	}
	protected void processProperty(Element el, PropertyHolder holder)
	{
		String name = el.getAttribute("name");
		// getAttribute gives an empty string when the attribute is absent, so unnamed Property
		// elements are skipped.
		if (name.length() == 0) return;
		
		Property prop = holder.getProperty(name);
		if (prop == null)
		{
			// The attribute node is checked because getAttribute cannot tell an absent type from
			// an empty one.
			if (el.getAttributeNode("type") != null)
			{
				prop = TypeSerializeProperty.createProperty(name, el.getAttribute("type"));
				if (prop != null) prop = createUnknownPropertyWrapper(prop);
			}
			if (prop == null)
			{
				// An unknown, untyped property with no content is dropped with no report.
				if (!el.hasChildNodes()) return;
				
				// The error is reported to listeners but parsing continues; the returned exception
				// is not used.
				processError(2010, name);
				FlowProperty fp = createUnknownPropertyWrapper(new StringProperty(name));
				fp.setUnknown(true);
				// A property found in the builder namespace is marked designer-only, so
				// SerializerBase writes it back as fb:Property.
				fp.setDesignerOnly("http://www.pelvonia.com/asteria/flowbuilder".equals(el.getNamespaceURI()));
				prop = fp;
			}
			holder.addProperty(prop);
		}

		// Boolean.valueOf is true only for "true" in any case; a missing attribute reads as false.
		final boolean bMacro = Boolean.valueOf(el.getAttribute("macro")).booleanValue();
		// For a macro, the element's child text is stored as the macro instead of being assigned
		// as a value, which requires prop to be a FlowProperty.
		if (bMacro)
		{
			((FlowProperty)prop).setMacro(DOMUtil.getChildText(el));
		}
		else
		{
			prop.assign(el);
		}
	}
}
