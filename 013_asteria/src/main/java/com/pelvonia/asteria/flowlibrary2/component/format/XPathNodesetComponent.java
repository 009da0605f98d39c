/*
 * Splits an XML document into one output document per element matched by an XPath expression, and
 * hands them out one run at a time. execute evaluates the XPath against the document node, using
 * the context's named variables and the field definition's namespace provider when there is one.
 * It fails on an empty result or on any non-element match, and outputs the first element at once.
 * With more matches it queues the rest in _nodeList and returns false. executeLoop then outputs
 * one queued element per call until the queue is empty, and term drops the queue.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathNodesetComponent extends SimpleComponent {
	public static final String COMPONENT_NAME = "XPathNodeset";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public String getLicenseStr() {
		return "plan-standard";
	}

	/**
	 * Message codes passed to getMessage, for an empty result and for a non-element match.
	 */
	private static final String NODE_NOT_FOUND = "1";
	private static final String INVALID_NODE_TYPE = "2";
	private StringProperty _xpathProp = new StringProperty("XPath", true, true);

	/**
	 * Holds matches from index 1 onward. It is null when execute found a single match.
	 */
	private LinkedList _nodeList = null;

	public XPathNodesetComponent() {
		// 256: XML 스트림 타입
		getInputConnector().setAcceptType(256);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(256);

		registProperty(_xpathProp);
	}

	public boolean loopPossibility() {
		return true;
	}

	public void term(ExecuteContext context) {
		_nodeList = null;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		StreamDataXML is = (StreamDataXML) getInputConnector().getStream();

		XPathUtil xpath = XPathUtil.newInstance();

		xpath.setVariableProvider(context.getNamedVariables());

		XMLFieldDefinition fd = (XMLFieldDefinition) is.getFieldDefinition();
		if (fd != null) {
			xpath.setNamespaceProvider(fd.getNamespaceProvider());
		}

		// XPath Query를 진행한다
		// Document Node 이다.
		Document doc = is.getDocument();

		try {
			// The context is the Document node, so an absolute path and a path starting at the
			// root element both work.
			NodeList list = xpath.selectNodes(doc, _xpathProp.strValue());
			if (list == null || list.getLength() == 0) {
				// 해당 Xpath로 검색해서 값을 가져오지 못했다면,
				// 동작을 할 수 없다. Exception을 발생시키면서 템플릿을 다음으로 진행시키지 않는다.
				throw new ComponentException(getMessage(NODE_NOT_FOUND, _xpathProp.strValue()));
			}

			// Every match is checked before any output is set, so a non-element anywhere in the
			// result produces no output stream.
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					throw new ComponentException(getMessage(INVALID_NODE_TYPE, node.getNodeName()));
				}
			}

			// 처음 값을 넣어준다.
			getOutputConnector().setStream(createOutputStream((Element)list.item(0)));
			if (list.getLength() == 1) {
				// 검색된 노드가 하나인 경우는 루프가 필요하지 않다.
				return true;
			}

			// Example: with three matches, item 0 is already output and items 1 and 2 are queued
			// here.
			_nodeList = new LinkedList();

			for (int i = 1; i < list.getLength(); i++) {
				_nodeList.add(list.item(i));
			}

			// 초기 실행이 끝난다.
			return false;
		}
		catch (ProcessorException e) {
			throw new ComponentException(e);
		}
	}

	public int executeLoop(ExecuteContext context) throws FlowException {
		// With two items queued, the first call outputs item 1 and returns 1 because one item is
		// left. The second call outputs item 2 and returns 0.
		getOutputConnector().setStream(createOutputStream((Element)_nodeList.remove(0)));
		// 0: 다음으로 진행, 1: 같은 컴포넌트를 다시 실행
		return _nodeList.size() == 0 ? 0 : 1;
	}

	/**
	 * importNode deep-copies the element into a new document, leaving the input untouched.
	 * Namespace declarations held by ancestors are not part of that copy, so the loop below
	 * carries them over.
	 */
	public StreamDataXML createOutputStream(Element el) throws StreamException {
		DOMUtil dom = DOMUtil.newInstance();
		Document doc = dom.createDocument();

		// 상위 요소에 선언된 Namespace를 추가한다.
		Element root = (Element)doc.importNode(el, true);
		doc.appendChild(root);
		Node target = el.getParentNode();

		// The walk goes outward from the nearest parent and stops at the Document node.
		while (target != null && target.getNodeType() == Node.ELEMENT_NODE) {
			NamedNodeMap map = target.getAttributes();
			if (map != null && map.getLength() > 0) {
				for (int i = 0; i < map.getLength(); i++) {
					Node attr = map.item(i);

					// startsWith("xmlns") matches both the default declaration and prefixed ones.
					// An attribute already on root is never overwritten, so the element's own
					// declaration wins, and after it the nearest ancestor's.
					if (attr.getNodeName().startsWith("xmlns") && root.getAttributeNode(attr.getNodeName()) == null) {
						root.setAttribute(attr.getNodeName(), attr.getNodeValue());
					}
				}
			}
			target = target.getParentNode();
		}

		StreamFactoryXML factory = (StreamFactoryXML)(Object)getOutputConnector().getStreamFactory();
		return factory.create(doc);
	}
}
