/*
 * Turns ResultHandler events into SAX ContentHandler and LexicalHandler calls. A start tag is held
 * open in a ResultBuffer so that attribute and namespaceDecl calls can add to it. The next event
 * of any kind calls flushElement, which sends startPrefixMapping for each pending declaration and
 * then startElement with the collected attributes. Each element pushes a namespace scope that
 * endElement closes with endPrefixMapping for every prefix recorded in it. With no content handler
 * set, events are dropped but namespace bookkeeping still runs, and SAX failures become an
 * XSLTException with the same fixed code everywhere.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.LexicalHandler;

public class SAXResultHandler implements ResultHandler, ResultBufferHandler {
	private ContentHandler	_contentHandler = null;
	private LexicalHandler	_lexicalHandler = null;
	private ResultBuffer	_resultBuffer = new ResultBuffer(this);
	private Name			_nameElement;		// LocalName is emptied once the start tag has been flushed

	public ContentHandler getContentHandler() {
		return _contentHandler;
	}

	public void setContentHandler(ContentHandler contentHandler) {
		_contentHandler = contentHandler;
	}

	public Object getProperty(String strName) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (strName.equals("http://xml.org/sax/handlers/LexicalHandler"))
			return _lexicalHandler;
		throw new SAXNotRecognizedException("");
	}

	public void setProperty(String strName, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
		// Only this property name is accepted; any other name throws SAXNotRecognizedException.
		if (strName.equals("http://xml.org/sax/properties/lexical-handler")) {
			_lexicalHandler = (LexicalHandler)value;
			return;
		}
		throw new SAXNotRecognizedException("");
	}

	public void start(Output output, int nType) throws XSLTException {
		try {
			if (_contentHandler != null)
				_contentHandler.startDocument();
		} catch (SAXException e) {
			throw new XSLTException((short)178, null, "");
		}
	}

	public void end() throws XSLTException {
		try {
			if (_contentHandler != null)
				_contentHandler.endDocument();
		} catch (SAXException e) {
			throw new XSLTException((short)178, null, "");
		}
	}

	public void startElement(Name name, ArrayList<Name> listNamespace) throws XSLTException {
		try {
			// Flushing first sends any still-open parent start tag, so the child's declarations
			// are not mixed into it.
			flushElement();
			_resultBuffer.setPending();
			_resultBuffer.pushNamespace();
			for (int i = 0; i != listNamespace.size(); i++)
				_resultBuffer.addNamespace(listNamespace.get(i));
			// Caller-supplied declarations are added first so fitNamespace can see them and skip a
			// redundant binding for the element's own prefix.
			_resultBuffer.fitNamespace(name, false);
			_nameElement = new Name(name);
		} catch (SAXException e) {
			throw new XSLTException((short)178, null, "");
		}
	}

	public void endElement(Name name) throws XSLTException {
		try {
			// An element with no content still gets its start tag here, before the end tag.
			flushElement();
			if (_contentHandler != null) {
				String	strLocalName = (String)name.second;
				int		n = strLocalName.indexOf(':');
				if (n != -1)
					strLocalName = strLocalName.substring(n + 1);
				_contentHandler.endElement((String)name.first, strLocalName, (String)name.second);
				ArrayList<Name>	l = _resultBuffer.getTopNamespaces();
				// Every prefix recorded in this element's scope, whether from the caller's list,
				// namespaceDecl or fitNamespace, is unmapped after endElement.
				for (int i = 0; i != l.size(); i++)
					_contentHandler.endPrefixMapping((String)l.get(i).first);
			}
			_resultBuffer.popNamespace();
		} catch (SAXException e) {
			throw new XSLTException((short)178, null, "");
		}
	}

	public boolean attribute(Name name, String strValue) throws XSLTException {
		// Outside a pending start tag the attribute is refused, and false tells the caller it was
		// not added.
		if (!_resultBuffer.isPending())
			return false;
		_resultBuffer.addAttribute(name, strValue);
		return true;
	}

	public boolean namespaceDecl(String strPrefix, String strURI) throws XSLTException {
		if (!_resultBuffer.isPending())
			return false;
		_resultBuffer.addNamespace(new Name(strPrefix, strURI));
		return true;
	}

	public void text(String strText, boolean bDisableOutputEscaping) throws XSLTException {
		try {
			flushElement();
			if (_contentHandler != null)
				_contentHandler.characters(strText.toCharArray(), 0, strText.length());
		} catch (SAXException e) {
			throw new XSLTException((short)178, null, "");
		}
	}

	public void comment(String strComment) throws XSLTException {
		try {
			flushElement();
			if (_lexicalHandler != null)
				_lexicalHandler.comment(strComment.toCharArray(), 0, strComment.length());
		} catch (SAXException e) {
			throw new XSLTException((short)178, null, "");
		}
	}

	public void processingInstruction(String strTarget, String strData) throws XSLTException {
		try {
			flushElement();
			if (_contentHandler!= null)
				_contentHandler.processingInstruction(strTarget, strData);
		} catch (SAXException e) {
			throw new XSLTException((short)178, null, "");
		}
	}

	/**
	 * Attributes reach SAX through the AttributesImpl built in flushElement, so nothing is done
	 * per attribute here.
	 */
	public void handleAttribute(Name name, String strValue) {
	}

	public void handleNamespace(Name name) throws XSLTException {
		try {
			if (_contentHandler != null)
				_contentHandler.startPrefixMapping((String)name.first, (String)name.second);
		} catch (SAXException e) {
			throw new XSLTException((short)178, null, "");
		}
	}

	private void flushElement() throws SAXException {
		// An emptied local name marks a start tag already sent, so a second flush for the same
		// element does nothing.
		if (_nameElement == null || _nameElement.second == null || ((String)_nameElement.second).length() == 0)
			return;
		// false keeps the attributes in the buffer long enough to build the AttributesImpl below;
		// they are cleared afterwards.
		_resultBuffer.flush(false);
		if (_contentHandler != null) {
			String		strLocalName = (String)_nameElement.second;
			// p:item gives the local name item; a name without a colon is used whole.
			int			n = strLocalName.indexOf(':');
			if (n != -1)
				strLocalName = strLocalName.substring(n + 1);
			AttributesImpl	attrs = new AttributesImpl(_resultBuffer.getAttributes());
			_contentHandler.startElement((String)_nameElement.first, strLocalName, (String)_nameElement.second, attrs);
		}
		_resultBuffer.clearAttribute();
		_nameElement.second = "";
	}
}
