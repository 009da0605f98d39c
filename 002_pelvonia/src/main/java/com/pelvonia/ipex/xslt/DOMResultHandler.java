/*
 * Collects the nodes a transformation emits into a DOM tree built in the given document, and picks
 * a writer, doctype and document info for serializing it. Emitted nodes go through appendNode:
 * under the innermost open element if there is one, otherwise at the top level, where a second
 * top-level node turns the result into a document fragment. Open elements are kept on a stack that
 * startElement pushes and endElement pops, and attributes are accepted only until the top element
 * gets a child. The writer, doctype and document-info getters read _output, so start must first
 * have been called with a non-null Output.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.DocumentImpl;
import com.pelvonia.ipex.dom.DocumentInfo;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.HTMLWriter;
import com.pelvonia.ipex.dom.Namespace;
import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.TextImpl;
import com.pelvonia.ipex.dom.TextWriter;
import com.pelvonia.ipex.dom.Writer;
import com.pelvonia.ipex.dom.XMLWriter;
import com.pelvonia.ipex.util.Character;
import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Builds the transformation result as DOM nodes of the given document.
 */
public class DOMResultHandler implements ResultHandler
{
	public DOMResultHandler(Document doc)
	{
		_doc = doc;
		_node = null;
		_stackElement = new ArrayList<Element>();
	}
	
	public Node getNode() 
	{ 		
		return _node; 
	}


	/**
	 * Creates a writer for the output method; an unspecified method is
	 * derived from the result tree.
	 * @param nodeRoot
	 * @return 
	 */
	public Writer getWriter(Node nodeRoot)
	{
		Writer writer = null;
		// method: 1 unspecified, 2 xml, 3 html, 4 text
		short method = _output.getMethod();
		// An unspecified method is resolved from the result tree, so html becomes 3 and anything
		// else becomes 2.
		if(method == 1)
			method = getDefaultMethod(nodeRoot);
		
		// Any method code other than 2, 3 or 4 leaves writer null, and null is returned.
		if(method != 1)
		{
			if(method == 2)
			{
				// flags: 128 indent, 4 encoding, 8 omit-xml-declaration, 16 standalone
				XMLWriter pXMLWriter = new XMLWriter();
				if(_output.isSpecified((short) 128))
					pXMLWriter.setIndent(_output.isIndent());
				if(_output.isSpecified((short) 4))
					pXMLWriter.setEncoding(_output.getEncoding());
				if(_output.isSpecified((short) 8))
					pXMLWriter.setXMLDeclaration(!_output.isOmitXmlDeclaration());
				if(_output.isSpecified((short) 16))
					pXMLWriter.setOutputStandaloneNo(true);
				pXMLWriter.setCDataSection(_output.getCDATASection());
				writer = pXMLWriter;
			}
			else if(method == 3)
			{
				HTMLWriter pHTMLWriter = new HTMLWriter();
				if(_output.isSpecified((short) 128))
					pHTMLWriter.setIndent(_output.isIndent());
				if(_output.isSpecified((short) 4))
					pHTMLWriter.setEncoding(_output.getEncoding());
				writer = pHTMLWriter;
			}
			else if(method == 4)
			{
				TextWriter textWriter = new TextWriter();
				if(_output.isSpecified((short) 4))
					textWriter.setEncoding(_output.getEncoding());
				writer = textWriter;
			}
		}
		
		return writer;
	}
	
  /**
   * @param elem
   * @return 
   */
	public DocumentType getDoctype(Element elem)
	{
		// The doctype is named after elem, and its owner document must be a DocumentImpl to create
		// it.
		if(elem == null) return null;
		Document doc = elem.getOwnerDocument();
		short method = _output.getMethod();
		if(method == 1)
			method = getDefaultMethod(elem);
		
		// flags: 32 doctype-public, 64 doctype-system
		DocumentType doctype = null;
		if(method == 2)
		{
			// For xml a doctype needs a system identifier and only adds the public one if that is
			// also given; for html either identifier alone is enough.
			if(!_output.isSpecified((short) 64))
				return null;
			else if(_output.isSpecified((short) 32))
				doctype = ((DocumentImpl)doc).createDocumentType(
																    elem.getNodeName(),
																		_output.getDoctypePublic(), 
																		_output.getDoctypeSystem() );
  		else
  			doctype = ((DocumentImpl)doc).createDocumentType(
																     elem.getNodeName(), 
																	   _output.getDoctypeSystem() );
		}
		else if(method == 3)
		{
			if(_output.isSpecified((short) 32))
				doctype = ((DocumentImpl)doc).createDocumentType(
																     elem.getNodeName(), 
																		 _output.getDoctypePublic(), 
																		 _output.getDoctypeSystem() );
			else if(_output.isSpecified((short) 64))
  			doctype = ((DocumentImpl)doc).createDocumentType(
																     elem.getNodeName(), 
                                     _output.getDoctypeSystem() );
		}
		
		return doctype;
	}
	
	public DocumentInfo getDocumentInfo()
	{
		DocumentInfo documentInfo = null; 
		// Null means no standalone attribute was requested; a DocumentInfo is made only when the
		// flag is specified, and standalone is set only when its value is yes.
		if(_output.isSpecified((short) 16))
		{
			documentInfo = new DocumentInfo();
			if(_output.isStandalone())
			  documentInfo.setStandalone(true);
		}
		return documentInfo;
	}
  
	public void start(Output output,int nFlags) throws XSLTException
	{
    // Copying the output settings means later changes to the caller's Output object do not affect
    // this handler.
    if(output != null) 
      _output = new Output(output);
	}
	
	public void end() throws XSLTException
	{
	}

  /**
   * @param nameElement 
   * @param vecNamespace
   */
	public void startElement(Name nameElement, ArrayList<Name> vecNamespace) throws XSLTException
	{
    // The name's first part is passed as the namespace URI and its second as the qualified name.
    ElementImpl elem = (ElementImpl)_doc.createElementNS((String)nameElement.first, (String)nameElement.second);
    for(int it = 0;it != vecNamespace.size();it++)
    {
    	Name n = vecNamespace.get(it);
    	// A null or empty prefix declares the default namespace as "xmlns"; any other prefix p
    	// becomes "xmlns:p".
    	elem.setAttribute(n.first==null || ((String)n.first).length()==0 ? "xmlns" : "xmlns:"+n.first, (String)n.second);
    }
    // The element is attached to its parent before it is pushed, so appendNode places it under the
    // previous top of the stack, not under itself.
    appendNode(elem);
    _stackElement.add(elem);
	}
	
	public void endElement(Name nameElement) throws XSLTException
	{
		// Pops the innermost open element without checking its name, so calls must pair with
		// startElement in nesting order.
		_stackElement.remove(_stackElement.size()-1);
	}
	
	public boolean attribute(Name nameAttr, String strValue) throws XSLTException
	{
    // False means the attribute was not placed: there is no open element, or the open element
    // already has a child.
    if(_stackElement.isEmpty()) return false;
    Element elem = _stackElement.get(_stackElement.size()-1);
    if(elem.hasChildNodes()) return false;
    elem.setAttributeNS((String)nameAttr.first, (String)nameAttr.second, strValue);
    return true;
	}

  /**
   * @param strPrefix
   * @param strURI
   * @return 
   */
	public boolean namespaceDecl(String strPrefix, String strURI) throws XSLTException
	{
    // As with attributes, declarations are accepted only on an open element that has no children
    // yet; otherwise false is returned.
    if(_stackElement.isEmpty()) return false;
    ElementImpl elem = (ElementImpl)_stackElement.get(_stackElement.size()-1);
    if(elem.hasChildNodes()) return false;
    elem.setAttribute(strPrefix==null || strPrefix.length()==0 ? "xmlns" : "xmlns:"+strPrefix, strURI);
    return true;
	}

  /**
   * @param strText
   * @param bDisableOutputEscaping
   * @throws XSLTException
   */
	public void text(String strText, boolean bDisableOutputEscaping) throws XSLTException
	{
    TextImpl text = (TextImpl)_doc.createTextNode(strText);
    // The flag is stored on the text node so the writer can output the text without escaping.
    if(bDisableOutputEscaping) 
      text.setDisableEscaping(true);
    appendNode(text);
	}
	
	public void comment(String strComment) throws XSLTException
	{
    Comment comment = _doc.createComment(strComment);
    appendNode(comment);
	}

	public void processingInstruction(String strTarget, String strData) throws XSLTException
	{
    ProcessingInstruction pPI = _doc.createProcessingInstruction(strTarget, strData);
    appendNode(pPI);
	}
	
	/**
	 * Returns the result wrapped in a document fragment.
	 */
  public DocumentFragment getDocumentFragment()
  {
    // A null result or one that is already a fragment is returned as is; a single top-level node
    // is moved into a new fragment, which then replaces _node.
    if(_node == null || _node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
    	return (DocumentFragment)_node;
    DocumentFragment df = _doc.createDocumentFragment();
    df.appendChild(_node);
    _node = df;
    return (DocumentFragment)_node;
  	
  }
  
  /**
   * Declares the namespaces of the element and its prefixed attributes
   * where they are not already in scope.
   */
	private void fitNamespace(ElementImpl elem)
	{
		// The element's namespace is declared when the binding in scope for its prefix points to
		// another URI, or when the prefix is unbound but the element has a namespace.
		Namespace namespace = elem.getInscopeNamespaceByPrefix(elem.getPrefix());
		if((namespace!=null && !elem.isNamespaceURI(namespace.getURI())) || (namespace==null && !elem.isNamespaceURI(null)) )
		{
			elem.setNamespace(elem.getPrefix(), elem.getNamespaceURI());
		}
		
	 	for(int n = 0;n < elem.getAttributeCount();n++)
  	{
			AttrImpl attr = (AttrImpl)elem.getAttributeNode(n);
    	String strPrefix = attr.getPrefix();
			// Unprefixed attributes are skipped because they are in no namespace and need no
			// declaration.
			if(strPrefix == null || strPrefix.length() == 0) continue;
			namespace = attr.getInscopeNamespaceByPrefix(strPrefix);
			if(namespace==null || !attr.isNamespaceURI(namespace.getURI()) )
			{
				elem.setNamespace(attr.getPrefix(), attr.getNamespaceURI());
			}
  	}
	}
	
  public void appendNode(Node node)
  {
    if(!_stackElement.isEmpty())
    {
    	// The parent's namespaces are fixed up every time a child is appended, so attributes it
    	// received through attribute() are covered before content follows.
    	fitNamespace((ElementImpl)_stackElement.get(_stackElement.size()-1));
      _stackElement.get(_stackElement.size()-1).appendChild(node);
    }
    else if(_node != null)
    {
        // A second top-level node turns the single root into a fragment holding both, for example
        // text followed by an element.
        if(_node.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE)
        {
          Node p = _node;
          _node = _doc.createDocumentFragment();
          _node.appendChild(p);
        }
        _node.appendChild(node);
    }
    else
    	_node = node;
  }

	/**
	 * Returns 3 (html) for an unqualified root element named html, else 2 (xml).
	 */
	public short getDefaultMethod(Node nodeRoot)
	{
		if(nodeRoot != null)
		{
			if(nodeRoot.getNodeType() == Node.DOCUMENT_NODE || nodeRoot.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
			{
				// The first element child decides; non-blank text before it forces xml, while
				// comments, processing instructions and whitespace-only text are skipped. Example:
				// whitespace, then an unqualified HTML element, gives 3.
				for(Node node = nodeRoot.getFirstChild();node != null;node = node.getNextSibling())
				{
					if(node.getNodeType() == Node.ELEMENT_NODE)
					{
						if(((NodeImpl)node).isNamespaceURI(null) && Character.toLower(node.getLocalName()).equals("html"))
						  return 3;
						return 2;
					}
					else if(node.getNodeType() == Node.TEXT_NODE && Character.trimWhitespace(node.getNodeValue()).length() != 0)
						return 2;
				}
			}
			else if(nodeRoot.getNodeType() == Node.ELEMENT_NODE)
			{
				// The local name is passed through Character.toLower before the comparison, so an
				// unqualified HTML or Html element also gives 3.
				if(((NodeImpl)nodeRoot).isNamespaceURI(null) && Character.toLower(nodeRoot.getLocalName()).equals("html"))
				  return 3;
				else
				  return 2;
			}
			
		}
		// Null, empty containers and other node types all default to xml.
		return 2;
	}
  
  /**
   * Owner document that every result node is created in.
   */
  private Document		_doc;
  /**
   * Top-level result: null, a single node, or a fragment once there are several nodes.
   */
  private Node				_node;
  /**
   * Open elements, innermost last; new nodes are appended to the last entry.
   */
  private ArrayList<Element> _stackElement;
  /**
   * Copy of the output settings taken in start.
   */
  private Output			_output;
  
}
