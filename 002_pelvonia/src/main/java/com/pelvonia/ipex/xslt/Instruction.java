package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * XSLT 기본 instruction 객체
 */
public abstract class Instruction implements ElementHolder, InstructionEventConnectorHolder,
InstructionEventSource {
    private ElementImpl _elem;
    private InstructionEventConnector _eventConnector;

    /**
     * 주어진 element로 Instruction 객체 생성
     *
     * @param elem  XSLT instruction element
     */
    protected Instruction(ElementImpl elem) {
        _elem = elem;
        _eventConnector = null;
    }

    // com.pelvonia.ipex.xslt.ElementHolder 인터페이스
    public ElementHolder getElementHolder() {
        return this;
    }

    // com.pelvonia.ipex.xslt.InstructionEventSource 인터페이스
    public Instruction getSourceInstruction() {
        return this;
    }

    public Template getSourceTemplate() {
        return null;
    }

    /**
     * instruction을 수행하고 결과를 DOM 객체에 기록
     *
     * @param context   처리 컨텍스트
     * @param resultHandler    출력 DOM 객체 핸들러
     * @exception   XSLTException   instruction을 수행할 수 없을 때
     */
    public void process(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        // The hooks run in a fixed order. postProcess is skipped when doProcess throws, so a post
        // event fires only after a successful run.
        preProcess(context, resultHandler);
        doProcess(context, resultHandler);
        postProcess(context, resultHandler);
    }

    /**
     * Plain instructions take no child instructions. InstructionBase overrides this to return
     * itself.
     */
    public InstructionHolder getInstructionHolder() {
    	return null;
    }

    /**
     * instruction을 수행하기 전 처리
     *
     * @param context   처리 컨텍스트
     * @param resultHandler    출력 DOM 객체 핸들러
     * @exception   XSLTException   instruction을 수행할 수 없을 때
     */
    protected void preProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        // The connector is optional. Without one, no events are built at all.
        if (getEventConnector() != null) {
            getEventConnector().firePreEvent(new InstructionEvent(this, context));
        }
    }

    /**
     * instruction을 수행
     *
     * @param context   처리 컨텍스트
     * @param resultHandler    출력 DOM 객체 핸들러
     * @exception   XSLTException   instruction을 수행할 수 없을 때
     */
    public abstract void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException;

    /**
     * instruction을 수행한 후 처리
     *
     * @param context   처리 컨텍스트
     * @param resultHandler    출력 DOM 객체 핸들러
     * @exception   XSLTException   instruction을 수행할 수 없을 때
     */
    protected void postProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        if (getEventConnector() != null) {
            getEventConnector().firePostEvent(new InstructionEvent(this, context));
        }
    }

    /**
     * DOM Node를 출력
     *
     * @param context   처리 컨텍스트
     * @param node  노드
     * @param bDeep 계층적 처리 여부
     * @param resultHandler    출력 DOM 객체 핸들러
     * @exception   XSLTException   node를 처리할 수 없을 때
     */
    public void outputNode(ProcessContext context, Node node, boolean bDeep, ResultHandler resultHandler) throws XSLTException {
        // Writes a copy of a source node to the result handler. Only element, document and
        // entity-reference nodes go on to their children, and only when bDeep is set.
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                // A document node writes nothing itself. With bDeep set, only its children are
                // copied.
                break;
            case Node.ELEMENT_NODE:
            	ElementImpl elem = (ElementImpl)node;

                // Attributes and namespace nodes are sent right after startElement and before any
                // children, each with bDeep false.
                resultHandler.startElement(new Name(node.getNamespaceURI(), node.getNodeName()), new ArrayList());

                // attributes
                for (int nAttr = 0; nAttr < elem.getAttributeCount(); ++nAttr) {
                    outputNode(context, elem.getAttributeNode(nAttr), false, resultHandler);
                }

                // namespace nodes
                for (int nNS = 0; nNS < elem.getNamespaceCount(); ++nNS) {
                    outputNode(context, elem.getNamespaceNode(nNS), false, resultHandler);
                }

                break;
            case Node.ATTRIBUTE_NODE:
            	// Attribute nodes flagged as namespaces are not written as attributes. Namespaces
            	// reach the output through case 10007 instead.
            	if (!((AttrImpl)node).isNamespace()) {
                    if (!resultHandler.attribute(new Name(node.getNamespaceURI(), node.getNodeName()), node.getNodeValue())) {
                        // When bit 1 of the context flags is set, an attribute the handler rejects
                        // is dropped silently instead of raising.
                        if ((context.getFlags() & 1) == 0) {
                            throw new XSLTException((short) 54, getElement(), getElement().getAttribute("name"));
                        }
                    }

                    bDeep = false;
                }
                break;
            case 10007: // namespace node
                resultHandler.namespaceDecl(node.getNodeName(), node.getNodeValue());
                break;
            case Node.TEXT_NODE:
                // An empty text node writes nothing and returns early, so it never reaches the
                // child walk or endElement.
                if (node.getNodeValue().length() == 0) {
                    return;
                }

                resultHandler.text(node.getNodeValue(), false);
                bDeep = false;
                break;
            case Node.COMMENT_NODE:
                resultHandler.comment(node.getNodeValue());
                bDeep = false;
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                resultHandler.processingInstruction(node.getNodeName(), node.getNodeValue());
                bDeep = false;
                break;
            // A CDATA node writes its text. Entity-reference nodes write nothing themselves; with
            // bDeep set, their children are still walked.
            case Node.CDATA_SECTION_NODE:
                resultHandler.text(node.getNodeValue(), false);
                bDeep = false;
                break;
            case Node.ENTITY_REFERENCE_NODE:
                break;
        }

        // child nodes
        if (bDeep) {
            Node nodeChild = node.getFirstChild();
            while (nodeChild != null) {
                outputNode(context, nodeChild, bDeep, resultHandler);
                nodeChild = nodeChild.getNextSibling();
            }
        }

        // endElement comes after the children, so each startElement is closed only once its whole
        // subtree has been written.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            resultHandler.endElement(new Name(node.getNamespaceURI(), node.getNodeName()));
        }
    }

    public ElementImpl getElement() {
        return _elem;
    }

    public InstructionEventConnector getEventConnector() {
        return _eventConnector;
    }

    public void setEventConnector(InstructionEventConnector eventConnector) {
        _eventConnector = eventConnector;
    }
}
