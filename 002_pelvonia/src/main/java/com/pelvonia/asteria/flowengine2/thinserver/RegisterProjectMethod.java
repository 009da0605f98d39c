/*
 * Registers a project definition sent inline in the request. While the SAX parser runs, the
 * handler switches into capture mode at the Project element in the flowengine namespace. It copies
 * that element and everything inside it into a fresh DOM Document, element by element, with
 * attributes, text and namespace declarations. Everything outside that subtree goes to the
 * inherited handler. execute then compiles the captured document for the logged-in user and
 * replies true when the compile result has no Fatal child.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.interfaces.FlowDeployInterface;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Web Service Method Handler
 * 
 * 
 */
public class RegisterProjectMethod extends AbstractMethodHandler
{
	public static final String METHOD_NAME = "RegisterProject";
	
	/**
	 * True while the parser is inside the captured Project subtree.
	 */
	private boolean _bXfp = false;
	private Document _doc = null;
	/**
	 * Element currently receiving children and text; it moves down on each start tag and back up
	 * on each end tag.
	 */
	private Element _targetEl = null;
	/**
	 * Namespace declarations announced by startPrefixMapping since the last captured element.
	 * Mappings seen on enclosing elements before the Project element also collect here and end up
	 * declared on the Project root.
	 */
	private Map<String, String> _prefixMap=new HashMap<String, String>(); 
	

	public RegisterProjectMethod()
	{
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
		throws SAXException
	{
		if( _bXfp )
		{
			// Text buffered before a child starts is flushed first, so mixed content stays in
			// document order.
			if( _buf.length() > 0 ) {
				_targetEl.appendChild(_doc.createTextNode(_buf.toString()));
				_buf.setLength(0);
			}
			
			Element el = _doc.createElementNS(namespaceURI, qName);
			process(el, atts);
			_targetEl.appendChild(el);
			_targetEl = el;
		}
		else
		{
			if( "http://www.pelvonia.com/asteria/flowengine".equals(namespaceURI) && "Project".equals(localName) )
			{
				_doc = DOMUtil.newInstance().createDocument(namespaceURI, qName, null);
				_targetEl = _doc.getDocumentElement();
				process(_targetEl, atts);
				_bXfp = true;
			}
			else
				super.startElement(namespaceURI, localName, qName, atts);
		}
	}

	private void process(Element el, Attributes atts)
	{
		if( atts != null ) 
		{
			for(int i=0; i<atts.getLength(); i++)
			{
				String uri = atts.getURI(i);
				String aname = atts.getQName(i);
				String avalue = atts.getValue(i);
				el.setAttributeNS(uri, aname, avalue);
			}
		}
		
		if( _prefixMap.size() > 0 )
		{
			Iterator<Map.Entry<String, String>> it = _prefixMap.entrySet().iterator();
			while( it.hasNext() )
			{
				Map.Entry<String, String> entry = it.next();
				String prefix = entry.getKey();
				String uri = entry.getValue();
				// A null or empty prefix is the default namespace and becomes a plain xmlns
				// attribute.
				if( prefix == null || prefix.length() == 0 )
					el.setAttribute("xmlns", uri);
				else
					el.setAttribute("xmlns:"+prefix, uri);
			}			
			// Cleared so each declaration is written only on the element it arrived with.
			_prefixMap.clear();
		}
	}
	
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		_prefixMap.put(prefix, uri);
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if( _bXfp ) 
		{
			if( _buf.length() > 0 ) {
				_targetEl.appendChild(_doc.createTextNode(_buf.toString()));
				_buf.setLength(0);
			}
			
        	Node parent = _targetEl.getParentNode();
        	// For the Project root the parent is the Document node, not an element, so the cursor
        	// stays on the root.
        	if( parent != null && parent.getNodeType() == Node.ELEMENT_NODE )
        		_targetEl = (Element) parent;
			
			// Leaving the Project element ends capture, so later elements go back to the inherited
			// handler.
			if( "http://www.pelvonia.com/asteria/flowengine".equals(namespaceURI) && "Project".equals(localName) )
				_bXfp = false;
		}
		else
			super.endElement(namespaceURI, localName, qName);
	}
	
	public Document execute(String sessionId) throws Exception
	{
		FlowSession loginSession = getLoginSession(sessionId);
		
		User user = loginSession.getUser();
		
		// Relies on parsing having captured a Project element into _doc before execute runs.
		Document compileDoc = FlowDeployInterface.doCompile(user, _doc);
		
		if( log.isDebugEnabled() )
			log.debug(DOMUtil.getAsString(compileDoc, true));
		
		Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
		// Success means only that the compile result's root has no Fatal child.
		ResponseUtil.setBooleanResponse(ret, "return", 
				(DOMUtil.getChild(compileDoc.getDocumentElement(), "Fatal") == null));
		return ret.getOwnerDocument();
	}
}
