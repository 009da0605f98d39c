package com.pelvonia.asteria.util.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * W3C '{@link org.w3c.dom.NodeList NodeList}'의 구현체<br>
 * NodeList 의 구현을 제공하면서 기존의 NodeList 를 결합하는 기능을 제공한다.
 */
public class NodeListImpl implements NodeList {
	/**
	 * 노드를 담는 ArrayList
	 */
	private ArrayList<Node> _list = new ArrayList<Node>();

	/**
	 * NodeList 를 생성한다.
	 */
	public NodeListImpl() {
		super();
	}

	/**
	 * 지정한 Node 를 목록에 추가한다.
	 * 
	 * @param node Node
	 */
	public void add(Node node) {
		// Duplicates and nulls are kept as given.
		_list.add(node);
	}

	/**
	 * NodeList 를 목록에 추가한다 (기존의 NodeList 를 결합한다).
	 * 
	 * @param list NodeList
	 */
	public void add(NodeList list) {
		// Copies the nodes present at call time. Later changes to a live source list are not
		// reflected here.
		for (int i = 0; i < list.getLength(); i++) {
			_list.add(list.item(i));
		}
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.NodeList#getLength()
	 */
	@Override
	public int getLength() {
		return _list.size();
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.NodeList#item(int)
	 */
	@Override
	public Node item(int idx) {
		// An index outside 0 to getLength()-1 throws IndexOutOfBoundsException from ArrayList.
		return _list.get(idx);
	}
}
