/*
 * Builds one DOM document from a workgroup flow definition by copying SAX events into DOM nodes.
 * Wherever a FlowRef element in the flowbuilder namespace appears, the file named by its ref
 * attribute is parsed in place of that element. A child handler parses each referenced file and
 * shares the document, the current insertion node and the map of declarations already written. As
 * a result, referenced content lands where the FlowRef stood, and nested references resolve
 * against their own file's folder. Namespace declarations reported before an element are queued
 * and written onto it as xmlns attributes.
 */
package com.pelvonia.asteria.flowbuilder2.convert;

import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.SAXUtil;
import com.pelvonia.imime.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ワークグループプロジェクトの &lt;FlowRef&gt; 要素を処理するハンドラ。
 */
class XFPHandler extends DefaultHandler
{
	private static final String NSURI = "http://www.pelvonia.com/asteria/flowbuilder";
	private static final String A_REF = "ref";
	private static final String E_FLOWREF = "FlowRef";

	private Document _doc = null;
	/**
	 * Node that new elements and text are appended to. It moves down on each start tag and back up
	 * on each end tag.
	 */
	private Node _target = null;
	private File _file = null;
	/**
	 * Declarations not yet written. Each handler has its own list, which is flushed onto the next
	 * element that handler creates.
	 */
	private ArrayList _nsList = new ArrayList();
	/**
	 * Maps an xmlns attribute name to its URI for declarations already written. It is shared with
	 * child handlers, so expanded files do not repeat a declaration with the same value.
	 */
	private HashMap _nsMap = null;

	public XFPHandler(File file)
	{
		_doc = DOMUtil.newInstance().createDocument();
		_target = _doc;
		_file = file;
		_nsMap = new HashMap();
	}

	/**
	 * Handler for a referenced file. It starts appending at the parent's current node, and because
	 * its start and end tags balance, the parent's own _target is still correct when the child
	 * finishes.
	 */
	public XFPHandler(File file, XFPHandler handler)
	{
		_doc = handler._doc;
		_target = handler._target;
		_file = file;
		_nsMap = handler._nsMap;
	}

	public Document getDocument()
	{
		return _doc;
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		throws SAXException
	{
		if (NSURI.equals(namespaceURI) && E_FLOWREF.equals(localName))	// 他のフロー定義を展開
		{
			XMLReader reader = SAXUtil.newInstance().newXMLReader();
			// The ref value is resolved against the folder of the file being parsed, not the
			// working directory.
			File file = new File(_file.getParentFile(), atts.getValue(A_REF));
			XFPHandler handler = new XFPHandler(file, this);
			reader.setContentHandler(handler);

			InputStream is;
			try
			{
				is = new BufferedInputStream(new FileInputStream(file));
				try
				{
					reader.parse(new InputSource(is));
				}
				finally
				{
					is.close();
				}
			}
			catch (IOException e)
			{
				// IOExceptions are wrapped because this callback can only throw SAXException.
				throw new SAXException(EngineInfo.getInstance().getMessage(
					2104,
					e));
			}
		}
		else	// その他の要素は DOM ドキュメントに入れる。
		{
			Element el = _doc.createElementNS(namespaceURI, qName);
			for (int i = 0; i < atts.getLength(); i++)
			{
				el.setAttributeNS(atts.getURI(i), atts.getQName(i), atts.getValue(i));
			}

			if (_nsList.size() > 0)
			{
				for (int i = 0; i < _nsList.size(); i++)
				{
					Pair pair = (Pair)_nsList.get(i);
					el.setAttribute((String)pair.first, (String)pair.second);
					_nsMap.put(pair.first, pair.second);
				}
				_nsList.clear();
			}

			_target.appendChild(el);
			_target = el;
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException
	{
		// A FlowRef added no node in startElement, so its end tag must not move _target up.
		if (!NSURI.equals(namespaceURI) || !E_FLOWREF.equals(localName))
		{
			_target = _target.getParentNode();
		}
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		Text text = _doc.createTextNode(new String(ch, start, length));
		_target.appendChild(text);
	}

	/**
	 * 名前空間宣言の属性名をキーにして、次の要素に付ける宣言を記録しておく。
	 * 既に同じ値で宣言済みのものは記録しない。
	 */
	public void startPrefixMapping(String prefix, String uri)
		throws SAXException
	{
		// For example, prefix fb gives xmlns:fb, and a null or empty prefix gives xmlns.
		String xmlns = (prefix == null || prefix.length() == 0)? "xmlns": "xmlns:" + prefix;
		String value = (String)_nsMap.get(xmlns);
		if (value == null || !value.equals(uri))
		{
			_nsList.add(new Pair(xmlns, uri));
		}
	}
}
