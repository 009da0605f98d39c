/*
 * Builds an in-memory XSLT stylesheet DOM holding two built-in templates and wires matching
 * Template and instruction objects to it. One template applies templates for the document and for
 * elements; the other outputs a text node's string value. getMatchedTemplate chooses between them
 * by node type, and returns null for any other node or when only imported templates are requested.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.IPEXDocument;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Name;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 지정된 stylesheet가 없을 경우 사용하는 default template들을 가진 객체.
 */
class DefaultStylesheet extends Stylesheet {
	/**
	 * Each instance owns its own document, which creates the template elements and holds them.
	 */
	private Document _doc = IPEXDocument.createDocumentObject();
	//default template 객체
	private Template _templateAll, _templateText;
    
    /**
     * 객체를 생성한다.
     * @param eventConnector 실행 이벤트가 전달될 event connector
     */
	public DefaultStylesheet(InstructionEventConnector eventConnector) {
		super(null);

		// The XSLT-namespace root is appended first so both templates have a document element to
		// attach to.
		_doc.appendChild(_doc.createElementNS("http://www.w3.org/1999/XSL/Transform",
				"stylesheet"));

		//text 이외의 노드를 위한 templeate.
		ElementImpl elemTemplateAll = (ElementImpl) _doc.createElementNS(
				"http://www.w3.org/1999/XSL/Transform", "template");
		// This match pattern only sits on the DOM; getMatchedTemplate picks a template by node
		// type, not by this attribute.
		elemTemplateAll.setAttribute("match", "*|/");
		ElementImpl elemApplyTemplates = (ElementImpl) _doc.createElementNS(
				"http://www.w3.org/1999/XSL/Transform", "apply-templates");
		elemTemplateAll.appendChild(elemApplyTemplates);
		_doc.getDocumentElement().appendChild(elemTemplateAll);

		//text 노드를 위한 template.
		ElementImpl elemTemplateText = (ElementImpl) _doc.createElementNS(
				"http://www.w3.org/1999/XSL/Transform", "template");
		elemTemplateText.setAttribute("match", "text()");
		ElementImpl elemValueOf = (ElementImpl) _doc.createElementNS(
				"http://www.w3.org/1999/XSL/Transform", "value-of");
		elemValueOf.setAttribute("select", ".");
		elemTemplateText.appendChild(elemValueOf);
		_doc.getDocumentElement().appendChild(elemTemplateText);

		// The elements only give each Template and instruction its source element; an empty Name
		// serves as the mode, and the event connector is set only when one was passed.
		_templateAll = new Template(this, elemTemplateAll,
				new Name(), false, true); //mode None
        if (eventConnector != null) {
            _templateAll.setEventConnector(eventConnector);
        }
		InstructionApplyTemplates iat
			= new InstructionApplyTemplates(elemApplyTemplates,
					null, new Name(), true, false); //mode None
        if (eventConnector != null) {
            iat.setEventConnector(eventConnector);
        }
		// Appending the DOM element earlier does not make it run; only adding the instruction
		// object to the template does.
		_templateAll.addInstruction(iat);

		_templateText = new Template(this, elemTemplateText,
				new Name(), false, true); //mode None
        if (eventConnector != null) {
            _templateText.setEventConnector(eventConnector);
        }
		com.pelvonia.ipex.xpath.Creator creator = new com.pelvonia.ipex.xpath.Creator();
		// "." is compiled with the value-of element as its source, so the text template writes the
		// current text node's value.
		Expr expr = creator.createExpr(".", null, elemValueOf, null);
		InstructionValueOf pivo = new InstructionValueOf(elemValueOf, expr,
				false, false);
        if (eventConnector != null) {
            pivo.setEventConnector(eventConnector);
        }
		_templateText.addInstruction(pivo);
	}
	public boolean isDefault() {
		return true;
	}
	public Template getMatchedTemplate(ProcessContext pContext,
			boolean bImportedOnly) throws XSLTException {
		if (! bImportedOnly) {
			// Example: an attribute or comment node matches neither branch and gets null.
			if (pContext.getNode().getNodeType() == Node.DOCUMENT_NODE ||
					pContext.getNode().getNodeType() == Node.ELEMENT_NODE) {
				return _templateAll;
			} else if (pContext.getNode().getNodeType() == Node.TEXT_NODE) {
				return _templateText;
			}
		}
		return null;
	}
	public int getTemplateCount() {
		return 2;
	}
	public Template getTemplate(int nIndex) {
		// Indexes 0 and 1 agree with a count of 2; any other index, negative included, gives null.
		return (nIndex == 0) ? _templateAll :
			(nIndex == 1) ? _templateText : null;
	}
}
