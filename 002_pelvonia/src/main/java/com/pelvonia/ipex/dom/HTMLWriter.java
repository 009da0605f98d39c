/*
 * Serializes a DOM tree as HTML text to the stream held by Writer. write() works out whether the
 * node sits inside an attribute or a script or style element, then writeNode dispatches on node
 * type to one writer per kind, and those writers recurse through children. Every writer returns
 * false at the first failed stream call, and that false travels back up and stops the whole write.
 * Indentation depends on the _nDepth counter, which is shared across the recursion; entity
 * escaping uses the text and attribute flag sets; CDATA sections and entity references produce no
 * output.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.stream.OutputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
  * Writer for HTML Mode  
  *
  */
public class HTMLWriter extends Writer {
	/**
	 * Defaults are double-quoted attributes, character references not in decimal form, depth zero,
	 * and fixed flag sets for text and attributes that go unchanged to the stream's escaping call.
	 */
	public HTMLWriter(OutputStream pStream, String pEncoding, boolean bIndent) {
		super(pStream, pEncoding);		
		_bIndent = bIndent;		
		_bAttrQuote = true;
		_nDepth = 0;
		_bCharRefDec = false;
		_nPreDefText = 7;
		_nPreDefAttr = 13;
	}
	
	public HTMLWriter(OutputStream pStream, String pEncoding) {
		this(pStream, pEncoding, true);
	}
	
	/**
	 * Indentation is on, and a null encoding is passed to Writer.
	 */
	public HTMLWriter(OutputStream pStream) {
		this(pStream, null, true);
	}
	
	/**
	 * Passes a null stream to Writer.
	 */
	public HTMLWriter() {
		this(null, null, true);
	}

	/**
	 * Returns false without writing anything when there is no stream. Text whose parent is an
	 * attribute is escaped with the attribute flags, and text whose parent is a script or style
	 * element is written raw.
	 */
	public boolean write(Node pNode, boolean bDeep) {
		if(stream() == null)
			return false;
		
		// A node without a parent gets neither context.
		NodeImpl pParentNode = (NodeImpl) pNode.getParentNode();
		boolean bInAttr = pParentNode != null  && pParentNode.getNodeType() == Node.ATTRIBUTE_NODE;
		// Compares the parent's local name as it stands, whereas writeElement lowercases it first.
		boolean bScriptOrStyle = pParentNode != null && pParentNode.getNodeType() == Node.ELEMENT_NODE && 
								(pParentNode.getLocalName().equals("script") || pParentNode.getLocalName().equals("style") == true);
		return writeNode((NodeImpl) pNode, _bIndent, bInAttr, bScriptOrStyle, bDeep);
	}
	
	public String getMethod() {
		return "html";
	}
	
	public void setIndent(boolean bIndent) {
		_bIndent = bIndent;
	}
	
	public void setPreDefText(int nPreDefEntity) {
		// Bits 1 and 4 are always forced on, whatever the caller passes.
		_nPreDefText = nPreDefEntity | 1 | 4;
	}
	
	public void setPreDefAttr(int nPreDefEntity) {
		// Also forces the quote bit that matches the current _bAttrQuote: 8 for double quotes, 16
		// for apostrophes.
		_nPreDefAttr = nPreDefEntity | 1 | 4 | ((_bAttrQuote) ? 8 : 16);
	}

	public void setAttrQuote(boolean bQuote) {
		// Only ORs in the new bit and never clears the old one, so switching from quote to
		// apostrophe leaves both 8 and 16 set until setPreDefAttr is called again.
		_bAttrQuote = bQuote;
		
		if(_bAttrQuote)
			_nPreDefAttr |= 8;
		else
			_nPreDefAttr |= 0x10;
	}
	
	public void setCharRefDec(boolean bDec) {
		_bCharRefDec = bDec;
	}

	/**
	 * An unknown node type returns false, which aborts the write of the enclosing tree.
	 */
	protected boolean writeNode(Node pNode, boolean bIndent, boolean bInAttr, boolean bInScriptOrStyle, boolean bDeep) {
		if(pNode.getNodeType() == Node.DOCUMENT_NODE)
			return writeDocument((DocumentImpl) pNode, bDeep, bIndent);

		else if(pNode.getNodeType() == Node.ELEMENT_NODE)
			return writeElement((ElementImpl) pNode, bDeep, bIndent);

		else if(pNode.getNodeType() == Node.ATTRIBUTE_NODE)
			return writeAttribute((AttrImpl) pNode, bDeep);

		// namespace nodes are not written
		else if(pNode.getNodeType() == 10007)
			return true;

		else if(pNode.getNodeType() == Node.TEXT_NODE)
			return writeText((TextImpl) pNode, bInAttr, bInScriptOrStyle);
		
		else if(pNode.getNodeType() == Node.CDATA_SECTION_NODE)
			return writeCDATASection((CDATASectionImpl) pNode);

		else if(pNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
			return writeProcessingInstruction((ProcessingInstructionImpl) pNode);

		else if(pNode.getNodeType() == Node.COMMENT_NODE)
			return writeComment((CommentImpl) pNode);

		else if(pNode.getNodeType() == 10003)
			return writeCharacterReference((CharacterReference) pNode);

		else if(pNode.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
			return writeDocumentFragment((DocumentFragmentImpl) pNode, bDeep, bIndent);

		else if(pNode.getNodeType() == Node.ENTITY_REFERENCE_NODE)
			return writeEntityReference((EntityReferenceImpl) pNode);

		else if(pNode.getNodeType() == Node.DOCUMENT_TYPE_NODE)
			return writeDocumentType((DocumentTypeImpl) pNode);
		
		return false;
	}
	
	/**
	 * Without bDeep nothing is written; top-level children start with no attribute or script
	 * context.
	 */
	protected boolean writeDocument(Document pDocument, boolean bDeep, boolean bIndent) {
		if(bDeep == true) {
			for(NodeImpl pChild = (NodeImpl) pDocument.getFirstChild(); pChild != null; pChild = (NodeImpl) pChild.getNextSibling())
				if(!writeNode(pChild, bIndent, false, false, bDeep))
					return false;
		}
			
		return true;
	}
	
	/**
	 * Writes the start tag with each attribute preceded by a space, closes it, writes the
	 * children, then writes the end tag.
	 */
	protected boolean writeElement(Element pElement, boolean bDeep, boolean bIndent) {
		int	nIndex = 0;
		
		if(stream().outputStartTagMarkBegin() && stream().outputString(pElement.getTagName())) {
			//Attribute
			for(nIndex=0; nIndex<((ElementImpl) pElement).getAttributeCount(); nIndex++)
				if(stream().space() == false || writeAttribute(((ElementImpl) pElement).getAttributeNode(nIndex), true) == false)
					return false;
			
			boolean bSingle = false;
			
			// An element is written without an end tag only if it has no children, no namespace
			// and a lowercased name in this list. For example, an empty br gives "<br>", but a br
			// with a text child still gets "</br>".
			if(pElement.hasChildNodes() == false && pElement.getNamespaceURI() == null) {
				String lowerName = com.pelvonia.ipex.util.Character.toLower(pElement.getLocalName());
				bSingle = (lowerName.equals("area") || lowerName.equals("base") || lowerName.equals("basefont")
						 || lowerName.equals("br") || lowerName.equals("col") || lowerName.equals("frame")
						 || lowerName.equals("hr") || lowerName.equals("img") || lowerName.equals("input")
						 || lowerName.equals("isindex") || lowerName.equals("link") || lowerName.equals("meta")
						 || lowerName.equals("param"));
			}
		
			if(stream().outputStartTagMarkEnd(false) == false)
				return false;
				
			if(bSingle == false) {
				if(bDeep == true && pElement.hasChildNodes() == true) {
					String lowerName = com.pelvonia.ipex.util.Character.toLower(pElement.getLocalName());
					boolean bScriptOrStyle = (lowerName.equals("script") || lowerName.equals("style"));
					
					// If any child is text-like, indentation is turned off for all children so no
					// whitespace lands inside mixed text. Otherwise a newline follows the start
					// tag and the depth goes up by one.
					if(bIndent == true) {
						NodeImpl	pChild = (NodeImpl) pElement.getFirstChild();
						
						while(pChild != null && isText(pChild) == false)
							pChild = (NodeImpl) pChild.getNextSibling();
						
						if(pChild == null) {
							if(stream().crlf() == false)
								return false;
								
							++_nDepth;

							bIndent = true;
						}
						else
							bIndent = false;
					}
					
					NodeImpl pChild = (NodeImpl) pElement.getFirstChild();
					
					while(pChild != null) {
						// With indentation on, each child sits on its own line, preceded by
						// _nDepth tabs.
						if(bIndent == true && indent() == false)
							return false;
							
						// Nested elements inherit this element's indent decision, while the script
						// or style flag reaches only direct children.
						if(writeNode(pChild, bIndent, false, bScriptOrStyle, bDeep) == false)
							return false;
							
						if(bIndent == true && stream().crlf() == false)
							return false;
							
						pChild = (NodeImpl) pChild.getNextSibling();
					}
					
					// The decrement mirrors the increment above, so the end tag lines up with the
					// start tag and with its siblings.
					if(bIndent == true) {
						--_nDepth;
						
						indent();
					}
				}

				// Childless elements outside the void list still get an end tag, so an empty p
				// gives "<p></p>".
				if(stream().outputEndTagMarkBegin() == false || stream().outputString(pElement.getTagName()) == false || stream().outputEndTagMarkEnd() == false)
					return false;
			}
		
			return true;
		}
		
		return false;
	}

	/**
	 * When the value equals the name, as in checked="checked", only the name is written.
	 */
	protected boolean writeAttribute(Attr pAttr, boolean bDeep) {
		if(stream().outputString(pAttr.getNodeName()) == false)
			return false;
			
		if(pAttr.getNodeValue().equals(pAttr.getNodeName()) == false) {
			if(stream().outputEqual() == false)
				return false;
		
			if((_bAttrQuote == true && stream().quote() == false) || (_bAttrQuote == false && stream().apos() == false))
				return false;
			
			// The value comes from the attribute's child nodes with bInAttr set, so text uses the
			// attribute flags and no indentation.
			NodeImpl pChild = (NodeImpl) pAttr.getFirstChild();
		
			while(pChild != null) {
				if(writeNode(pChild, false, true, false, true) == false)
					return false;
					
				pChild = (NodeImpl) pChild.getNextSibling();
			}

			if((_bAttrQuote == true && stream().quote() == false) || (_bAttrQuote == false && stream().apos() == false))
				return false;
		}
			
		return true;
	}
	
	/**
	 * Unlike attribute text, the namespace value goes through outputString without entity
	 * handling.
	 */
	protected boolean writeNamespace(Namespace pNamespace) {
		if(stream().outputNamespacePrefix(pNamespace.getNodeName()) == false)
			return false;
			
		if(stream().outputEqual() == false)
			return false;
		
		if((_bAttrQuote == true && stream().quote() == false) || (_bAttrQuote == false && stream().apos() == false))
			return false;
			
		if(stream().outputString(pNamespace.getNodeValue()) == false)
			return false;

		if((_bAttrQuote == true && stream().quote() == false) || (_bAttrQuote == false && stream().apos() == false))
			return false;
			
		return true;
	}
	
	/**
	 * Script or style text and nodes marked to disable escaping are written raw. Everything else
	 * is escaped with the attribute or text flags, and the last two arguments swap on whether the
	 * text is inside an attribute.
	 */
	protected boolean writeText(Text pText, boolean bAttrOrBothQuote, boolean bScriptOrStyle) {
		if(bScriptOrStyle == true || ((TextImpl) pText).isDisableEscaping() == true)
			return stream().outputString(pText.getNodeValue());
		else
			return stream().outputStringWithEntity(pText.getNodeValue(), _bCharRefDec, (bAttrOrBothQuote) ? _nPreDefAttr : _nPreDefText , !bAttrOrBothQuote, bAttrOrBothQuote);
	}
	
	/**
	 * CDATA sections are skipped but still count as success.
	 */
	protected boolean writeCDATASection(CDATASection pCDATASection) {
		return true;
	}
	
	protected boolean writeProcessingInstruction(ProcessingInstruction pProcessingInstruction) {
		if(stream().outputPITagMarkBegin() && stream().outputString(pProcessingInstruction.getNodeName())) {
			// The space and the data are written only when the data is non-empty, so a PI with
			// empty data gets only its marks and target.
			if(pProcessingInstruction.getNodeValue().length() > 0) {
				if(stream().space() == false || stream().outputString(pProcessingInstruction.getNodeValue()) == false)
					return false;
			}
			
			if(stream().outputPITagMarkEnd(true) == false)
				return false;
			
			return true;
		}
		
		return false;
	}

	protected boolean writeComment(Comment pComment) {
		return stream().outputCommentTagMarkBegin() && stream().outputString(pComment.getNodeValue()) &&
			   stream().outputCommentTagMarkEnd();		
	}
	
	protected boolean writeCharacterReference(CharacterReference pCharacterReference) {
		// Writes only the first character of the node value, as a reference whose form follows
		// _bCharRefDec.
		return stream().outputCharacterReferenceString(pCharacterReference.getNodeValue().charAt(0), _bCharRefDec);
	}
	
	/**
	 * Works like the loop over an element's children but without changing depth or writing tabs. A
	 * newline follows each child only when no child is text-like.
	 */
	protected boolean writeDocumentFragment(DocumentFragment pDocumentFragment, boolean bDeep, boolean bIndent) {
		if(bDeep == true) {
			if(bIndent == true) {
				NodeImpl	pChild = (NodeImpl) pDocumentFragment.getFirstChild();
						
				while(pChild != null && isText(pChild) == false)
					pChild = (NodeImpl) pChild.getNextSibling();
					
				bIndent = (pChild == null);
			}
					
			NodeImpl pChild = (NodeImpl) pDocumentFragment.getFirstChild();
					
			while(pChild != null) {
				if(writeNode(pChild, bIndent, false, false, bDeep) == false)
					return false;
					
				if(bIndent == true && stream().crlf() == false)
					return false;
					
				pChild = (NodeImpl) pChild.getNextSibling();
			}
		}
		
		return true;
	}
	
	/**
	 * Entity references produce no output.
	 */
	protected boolean writeEntityReference(EntityReference pEntityReference) {
		return true;
	}
	
	/**
	 * Identifier type 1 fails before anything is written. Type 3 writes only the system id, type 2
	 * writes the public id plus the system id when present, and any other type fails after the DTD
	 * start is already out.
	 */
	protected boolean writeDocumentType(DocumentType pDocumentType) {
		if(((DocumentTypeImpl) pDocumentType).getIdentifierType() == 1)
			return false;

		if(stream().outputDTDTagMarkBegin(pDocumentType.getName()) && stream().space()) {
			if(((DocumentTypeImpl) pDocumentType).getIdentifierType() == 3) {
				if(stream().outputSystemString(pDocumentType.getSystemId()) == false)
					return false;
			}
			else if(((DocumentTypeImpl) pDocumentType).getIdentifierType() == 2) {
				if(pDocumentType.getSystemId() == null) {
					if(stream().outputPublicString(pDocumentType.getPublicId()) == false)
						return false;
				}
				else {
					if(stream().outputPublicString(pDocumentType.getPublicId(), pDocumentType.getSystemId()) == false)
						return false;
				}
			}
			else
				return false;
				
			// The declaration is closed with the end-tag closing mark, followed by a newline.
			if(stream().outputEndTagMarkEnd() == false || stream().crlf() == false)
				return false;
			
			return true;
		}
		
		return false;
	}

	private boolean indent() {
		for(int nIndex=0; nIndex<_nDepth; nIndex++)
			if(stream().outputString("\t") == false)
				return false;
			
		return true;
	}
	
	/**
	 * These kinds count as text; having any of them as a child turns off indentation for that
	 * parent's children.
	 */
	private boolean isText(NodeImpl pNode) {
		short nNodeType = pNode.getNodeType();
		
		return (nNodeType == Node.TEXT_NODE || nNodeType == Node.CDATA_SECTION_NODE || nNodeType == 10003 ||
				nNodeType == Node.ENTITY_REFERENCE_NODE);
	}
	
	private boolean		_bIndent;			// do indent ?
	/**
	 * Changed only by writeElement, which increments and decrements it around indented children.
	 */
	private int			_nDepth;			// how deep ?

	private boolean		_bAttrQuote;		// quote or apos
	/**
	 * Bit flags passed to outputStringWithEntity for text and attribute content respectively.
	 */
	private int			_nPreDefText;		// predefined character entity flags of text
	private int			_nPreDefAttr;		// predefined character entity flags of attribute
	private boolean		_bCharRefDec;		// decimal or hexadecimal character reference
}
