/*
 * Base for writers that build a DOM document in a target namespace and prefix, optionally
 * declaring the builder namespace under the prefix fb. Subclasses make elements through
 * createElement, which applies the prefix, and write PropertyHolder contents as Property elements
 * with processProperties. The finished node can be written to a file or to indented text through
 * XMLWriter.
 */
package com.pelvonia.asteria.flowbuilder2.parser;

import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.ipex.stream.OutputStreamByFile;
import com.pelvonia.ipex.stream.OutputStreamByString;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SerializerBase
{
	private String _nsuri;
	private String _prefix;
	private Document _doc;
	/**
	 * When false, createBuilderElement and setBuilderAttribute throw IllegalStateException; the
	 * constructors that take a Document leave it true.
	 */
	private boolean  _bUseBuilderNamespace = true;

	public SerializerBase(String prefix, String nsuri, String rootName)
	{
	   this(prefix, nsuri, rootName, true);
	}
	public SerializerBase(String prefix, String nsuri, String rootName, boolean bUseBuilderNamespace)
	{
		_nsuri  = nsuri;
		_prefix = prefix;
		_bUseBuilderNamespace = bUseBuilderNamespace;
		// An empty namespace or prefix is treated as null, meaning no namespace or no prefix.
		if (_nsuri != null && _nsuri.length() == 0)
		{
			_nsuri = null;
		}
		if (_prefix != null && _prefix.length() == 0)
		{
			_prefix = null; 
		}
		// This must come after the fields are set, because createDocument reads the prefix, the
		// namespace and the builder flag.
		_doc = createDocument(rootName);
	}
	protected SerializerBase(Document doc)
	{
		_doc = doc;
		// Prefix and namespace are taken from the existing root element.
		Element root = doc.getDocumentElement();
		_nsuri  = root.getNamespaceURI();
		_prefix = root.getPrefix();
		if (_nsuri != null && _nsuri.length() == 0)
		{
			_nsuri = null;
		}
		if (_prefix != null && _prefix.length() == 0)
		{
			_prefix = null;
		}
	}
	protected SerializerBase(Document doc, String prefix, String nsuri)
	{
		// Values are stored as given, without turning empty strings into null.
		_doc    = doc;
		_nsuri  = nsuri;
		_prefix = prefix;
	}

	public String getPrefix()
	{
		return _prefix;
	}

	public String getNamespaceURI()
	{
		return _nsuri;
	}

	protected Document getDocument()
	{
		return _doc;
	}

	protected void setDocument(Document doc)
	{
		_doc = doc;
	}

	protected void setNamespace(String prefix, String nsuri)
	{
		_prefix = prefix;
		_nsuri  = nsuri;
	}

	private Document createDocument(String localName)
	{
		Document doc = DOMUtil.newInstance().createDocument();
		// For example, prefix "x" with local name "Flow" gives "x:Flow".
		String qname = _prefix == null ? localName: _prefix + ":" + localName;
		Element root = doc.createElementNS(_nsuri, qname);
		
		if (_nsuri != null) // declare the target namespace
		{
			// Declares the target namespace as the default one when there is no prefix, or binds
			// it to the prefix otherwise.
			if (_prefix == null) root.setAttribute("xmlns", _nsuri);
			else                 root.setAttribute("xmlns:" + _prefix, _nsuri);
		}
		if (_bUseBuilderNamespace)
		{
			// This binding matches the "fb:" names used by createBuilderElement and
			// setBuilderAttribute.
			root.setAttribute("xmlns:fb", "http://www.pelvonia.com/asteria/flowbuilder");
		}
		doc.appendChild(root);
		return doc;
	}

	protected Element createElement(String localName)
	{
		String qname = _prefix == null ? localName: _prefix + ":" + localName;
		return _doc.createElementNS(_nsuri, qname);
	}

	protected Element createBuilderElement(String name)
	{
		if (!_bUseBuilderNamespace) throw new IllegalStateException();
		return _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "fb:" + name);
	}
	
	protected void setBuilderAttribute(Element el, String name, String value)
	{
		if (!_bUseBuilderNamespace) throw new IllegalStateException();
		el.setAttributeNS("http://www.pelvonia.com/asteria/flowbuilder", "fb:" + name, value);
	}

	public static
	void saveToFile(Node node, File f) throws IOException
	{
		saveToFile(node, f, true);
	}
	public static
	void saveToFile(Node node, File f, boolean bIndent) throws IOException
	{
		OutputStreamByFile os = new OutputStreamByFile(f);
		try
		{
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(bIndent);
			writer.write(node);
		}
		finally
		{
			// The stream is closed even if writing fails.
			os.close();
		}
	}
	protected String getText(Node node)
	{
		OutputStreamByString os = new OutputStreamByString();
		String ret = null;
		try
		{
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(node);
			ret = os.getString();
		}
		finally
		{
			os.close();
		}
		return ret;
	}
	protected void processProperties(Element target, PropertyHolder holder)
	{
		Iterator it = holder.getProperties();
		while (it.hasNext())
		{
			Property prop = (Property)it.next();
			// The Name property is never written, and a FlowProperty is skipped unless it reports
			// that saving is required.
			if (prop.getName().equals("Name") ||
				(prop instanceof FlowProperty && !((FlowProperty)prop).isSaveRequired())) continue;
			
			Element elProp = null;
			// Designer-only properties go out as fb:Property, which ParserBase.processProperty
			// marks designer-only again on reading; this path needs the builder namespace flag.
			if (prop instanceof FlowProperty &&
				((FlowProperty)prop).isDesignerOnly()) 
			{
				elProp = createBuilderElement("Property");
			}
			else
			{
				elProp = createElement("Property");
			}
			// The name is set first; assignTo then writes the property's value into the element.
			elProp.setAttribute("name", prop.getName());
			prop.assignTo(elProp);

			target.appendChild(elProp);
		}
	}
}
