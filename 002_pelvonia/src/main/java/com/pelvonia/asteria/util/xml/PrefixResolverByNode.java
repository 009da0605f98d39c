package com.pelvonia.asteria.util.xml;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM Node가 가진 namespace 선언 <code>xmlns:PREFIX</code> 정보를 이용해 namespace prefix 를 변환하는 {@link org.apache.xpath.PrefixResolver PrefixResolver}의 구현체<br><br>
 * {@link #PrefixResolverByNode(Node) 생성자}는 생성자내부에서만한번설정하므로 멀티쓰레드 환경에서 안전하다.
 */
public class PrefixResolverByNode extends PrefixResolverByMap {

	/**
	 * NS->URI 매핑을 갖는 Map을 생성한다.
	 * @param node Map 생성의 기초가 되는 Node.
	 * @return 매핑을 갖는 Map을 리턴한다.
	 */
	private static Map<String, String> createMap(Node node) {
		// Walks from the node upward through element and entity-reference ancestors, and stops at
		// the first other node type, such as the document. For an attribute or text node the map
		// stays empty.
		Map<String, String> map = new HashMap<String, String>();
		int type;

		while (node != null && ((type=node.getNodeType()) == Node.ELEMENT_NODE || type==Node.ENTITY_REFERENCE_NODE)) {
			if (type == Node.ELEMENT_NODE) {
				NamedNodeMap nnm = node.getAttributes();

				for (int i = 0; i < nnm.getLength(); i++) {
					Node attr = nnm.item(i);
					String aname = attr.getNodeName();

					// Only prefixed declarations are collected; a default namespace declared as
					// plain xmlns is not. substring(6) strips the "xmlns:" part.
					if (aname.startsWith("xmlns:")) {
						String prefix = aname.substring(6);
						String nsuri = attr.getNodeValue();

						if (!map.containsKey(prefix)) {
							map.put(prefix, nsuri);
						}
					}
				}
			}
			node = node.getParentNode();
		}
		return map;
	}

	/**
	 * NS->URI 매핑을 갖는 Map을 설정하고 {@link com.pelvonia.asteria.util.xml.PrefixResolverByNode PrefixResolverByNode}를 생성한다.<br>
	 * 생성시에 Map 을 설정하여 멀티쓰레드 환경에서 안전하다.
	 * @param node Namespace Map을 생성시 참조할 {@link org.w3c.dom.Node Node}.
	 */
	public PrefixResolverByNode(Node node) {
		super(createMap(node));
	}
}
