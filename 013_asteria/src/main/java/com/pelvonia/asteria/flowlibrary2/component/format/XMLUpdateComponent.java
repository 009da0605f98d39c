/*
 * Applies delete, insert and update edits, each driven by XPath entries, to a copy of the incoming
 * XML document and outputs the edited copy. init picks one prefix resolver and builds a variable
 * provider over project, flow, session, system and local variables, then passes both to the three
 * XPathProperty instances so each entry compiles its XPath and target-node segments. The prefix
 * resolver comes from the field definition's namespace map, or from the input root element when
 * there is no map. execute then runs deletes, inserts and updates in that order on the clone, so
 * an update can reach nodes that an insert just created. Insert entries build new element or
 * attribute chains under each matched element.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.PrefixResolverByMap;
import com.pelvonia.asteria.util.xml.PrefixResolverByNode;
import com.pelvonia.asteria.util.xml.VariableProviderByMapable;

import java.util.Iterator;
import java.util.List;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUpdateComponent extends SimpleComponent {
	public static final String COMPONENT_NAME = "XMLUpdate";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public String getLicenseStr() {
		return "plan-standard";
	}

	/**
	 * Message code raised when an insert path matches something other than an element.
	 */
	private static final String MUST_ELEMENT = "1";

	private SimpleCategoryProperty _localVariables = new SimpleCategoryProperty("LocalVariables");
	/**
	 * The flags are (targetNodeRequired, nameRequired). Delete needs neither, so its TargetPath
	 * may fall back to Name. Insert needs both. Update needs a name, and its target node is
	 * optional.
	 */
	private XPathProperty _deleteProp = new XPathProperty("Delete", false, false);
	private XPathProperty _insertProp = new XPathProperty("Insert", true, true);
	private XPathProperty _updateProp = new XPathProperty("Update", false, true);

	private PrefixResolver _prefixResolver = null;

	public XMLUpdateComponent() {
		// 256: XML 스트림 타입
		getInputConnector().setAcceptType(256);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(256);

		registProperty(_localVariables);
		registProperty(_insertProp);
		registProperty(_updateProp);
		registProperty(_deleteProp);
	}

	public void init(ExecuteContext context) throws FlowException {
		StreamDataXML is = (StreamDataXML) getInputConnector().getStream();

		PrefixResolver defaultResolver = null;

		// A namespace map on the field definition takes precedence. This step reads the input
		// stream during init, so that stream must already be connected.
		XMLFieldDefinition xfd = (XMLFieldDefinition) is.getFieldDefinition();
		if (xfd != null && xfd.getNamespaceMap() != null) {
			defaultResolver = new PrefixResolverByMap(xfd.getNamespaceMap());
		}
		else {
			// 기본 리졸버 설정.
			defaultResolver = new PrefixResolverByNode(is.getDocument().getDocumentElement());
		}

		// Each variable scope is registered under its own name, so XPath expressions in the
		// entries can refer to those variables.
		VariableProviderByMapable vp = new VariableProviderByMapable();
		vp.addMapable("project", context.getProjectVariables());
		vp.addMapable("flow", context.getFlowVariables());
		vp.addMapable("session", context.getSessionVariables());
		vp.addMapable("system", context.getSystemVariables());
		vp.addMapable("local", _localVariables.getVariables());

		// The entries' compiled XPath and target-node lists are built here, so execute depends on
		// init having run first.
		_insertProp.init(defaultResolver, vp);
		_updateProp.init(defaultResolver, vp);
		_deleteProp.init(defaultResolver, vp);

		_prefixResolver = defaultResolver;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		StreamDataXML is = (StreamDataXML) getInputConnector().getStream();

		// 삭제, 삽입, 갱신하기 위해 복제 필요.
		Document doc = DOMUtil.cloneDocument(is.getDocument());

		processDelete(context, doc);
		processInsert(context, doc);
		processUpdate(context, doc);

		// The output wraps the clone, so the input stream's document is left as it was.
		setOutputStream(new StreamDataXML(doc));
		return true;
	}

	private void processDelete(ExecuteContext context, Document doc) throws FlowException {
		Iterator it = _deleteProp.values().iterator();
		while (it.hasNext()) {
			XPathProperty.Entry entry = (XPathProperty.Entry) it.next();

			// The root element is the context node, so relative paths resolve from the root
			// element.
			NodeList list = entry.selectNodes(doc.getDocumentElement());
			if (list == null) continue;

			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				// In DOM an attribute is not a child of its owner, and its getParentNode is null,
				// so it has to be removed through the owner element.
				if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
					Attr attr = (Attr) node;
					Element owner = attr.getOwnerElement();
					// 속성의 소유자(요소)를 얻어내어 명시적으로 삭제한다.
					owner.removeAttributeNode(attr);
				}
				else {
					Node parent = node.getParentNode();
					parent.removeChild(node);
				}
			}
		}
	}

	private void processInsert(ExecuteContext context, Document doc) throws FlowException {
		Iterator it = _insertProp.values().iterator();
		while (it.hasNext()) {
			XPathProperty.Entry entry = (XPathProperty.Entry) it.next();

			NodeList list = entry.selectNodes(doc.getDocumentElement());

			String value = entry.getValue().strValue();
			if (list == null) continue;

			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				// A single non-element match aborts the whole execute before any output stream is
				// set.
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					throw new ComponentExceptionByMessageCode(this, MUST_ELEMENT, entry.getTargetPath());
				}

				Element el = (Element)node;
				// Each matched element gets its own new chain. For example, a path matching three
				// elements with target node "a/@b" appends three separate <a b="value"/> children.
				processCreate(context, el, entry.getTargetNodeList(), value);
			}
		}
	}

	private void processUpdate(ExecuteContext context, Document doc) throws FlowException {
		Iterator it = _updateProp.values().iterator();
		while (it.hasNext()) {
			XPathProperty.Entry entry = (XPathProperty.Entry) it.next();

			NodeList list = entry.selectNodes(doc.getDocumentElement());
			String value = entry.getValue().strValue();
			if (list == null) continue;

			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				// An attribute takes the value as is, and an empty value leaves it as "".
				if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
					Attr attr = (Attr) node;
					attr.setNodeValue(value);
				}
				else if (node.getNodeType() == Node.ELEMENT_NODE) {
					// Children are removed from the last one until none remain. Text is appended
					// only for a non-empty value, so an empty value leaves an empty element.
					while (node.hasChildNodes()) {
						node.removeChild(node.getLastChild());
					}
					if (value.length() > 0) {
						node.appendChild(doc.createTextNode(value));
					}
				}
				else {
					// Other node types, such as text or comments, are replaced by a text node, or
					// removed when the value is empty.
					Node parent = node.getParentNode();
					if (value.length() == 0) {
						parent.removeChild(node);
					}
					else {
						parent.replaceChild(doc.createTextNode(value), node);
					}
				}
			}
		}
	}

	private void processCreate(ExecuteContext context, Element el, List list, String value) {

		Document doc = el.getOwnerDocument();

		Node target = el;

		for (int i = 0; i < list.size(); i++) {
			XPathProperty.TargetNode tn = (XPathProperty.TargetNode) list.get(i);
			boolean bXmlns = false;
			if (tn.getNamespaceURI() != null) {
				// The scope check runs against the current target, which is the parent of the node
				// about to be created.
				bXmlns = !DOMUtil.isNamespaceDeclared(target, tn.getPrefix(), tn.getNamespaceURI());
			}

			if (tn.isElement()) {
				Element child = doc.createElementNS(tn.getNamespaceURI(), tn.getQName());
				if (bXmlns) {
					// The declaration goes on the new element itself, so it covers that element
					// and everything later created under it.
					child.setAttribute("xmlns:"+tn.getPrefix(), tn.getNamespaceURI());
				}

				target.appendChild(child);
				target = child;
			}
			else {
				Attr attr = null;

				// An unprefixed segment resolves to no namespace, so a plain DOM Level 1 attribute
				// is created.
				if (tn.getNamespaceURI() == null) {
					attr = doc.createAttribute(tn.getQName());
				}
				else {
					attr = doc.createAttributeNS(tn.getNamespaceURI(), tn.getQName());
				}
				((Element)target).setAttributeNode(attr);
				// For an attribute, any needed prefix declaration is placed on its owner element.
				if (bXmlns) {
					((Element)target).setAttribute("xmlns:"+tn.getPrefix(), tn.getNamespaceURI());
				}

				target = attr;
			}
		}

		// A null or empty value leaves the created nodes empty. An element target receives a text
		// child, and an attribute target gets its value set directly.
		if (value != null && value.length() > 0) {
			if (target.getNodeType() == Node.ELEMENT_NODE) {
				target.appendChild(doc.createTextNode(value));
			}
			else {
				target.setNodeValue(value);
			}
		}
	}
}
