/*
 * Detects cycles in a flow by walking from a starting component along its exit links into a
 * reduced graph of Node objects, then testing powers of that graph's adjacency matrix. addNodes
 * gives a node to components with no successor, with several successors, or with one successor but
 * several input links; other components are passed through, so their successor attaches to the
 * previous node. setup numbers the nodes, fills the matrix from their links and warns when the
 * walk reached a different number of components than the given list; exists then finds a looping
 * node, which errorComponentName reports by name.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.compile.HelperBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 순환 의존관계 체크 (flow componenet용)
 */
public class DAGComponentChecker2 extends HelperBase {

	private Component start;
	private IntMatrix matrix					= null;
	private Map<Node, Integer>	node2number				= null;
	private FlowCompiler compiler;
	
	/**
	 * constructor.
	 * @param sc 스타팅 컴퍼넌트
	 */
	public DAGComponentChecker2(FlowCompiler owner ,Component sc) {
		super(owner);
	
		start = sc;
		this.compiler = owner;
	}
	
	/**
	 * 순환 의존관계체크
	 * @param componentlist 컴퍼넌트 리스트
	 * @return 에러가 발생한 컴퍼넌트명
	 */
	public String check(List<Component> componentlist) {
		// check must run before errorComponentName or isCyclic, since matrix and node2number are
		// only created in setup.
		if(componentlist == null) {
			return null;
		}
		
		if(componentlist.size() == 0) {
			return null;
		}

		setup(componentlist);
		return errorComponentName();
	}

	
	/**
	 * 순환 의존관계가 존재하는 컴퍼넌트를 리턴한다.
	 * @return 에러가 발생한 컴퍼넌트명
	 */
	public String errorComponentName() {
		int idx = exists();
		if(idx != -1) {
			Iterator<Map.Entry<Node, Integer>> itr = node2number.entrySet().iterator();
			while(itr.hasNext()) {
				Map.Entry<Node, Integer> ent = itr.next();
				Integer i = ent.getValue();
				if(i.intValue() == idx) {
					Node nd = ent.getKey();
					return nd.getName();
				}
			}
		}
		return null;
	}
	
	/**
	 * 순환인가?
	 * @return -1 : not exits , otherwise 1..size
	 */
	private int exists() {
		// Power k of the adjacency matrix counts walks of length k, so a nonzero diagonal at some
		// power up to the node count shows a cycle through that node; for 1→2→3→1 the diagonal
		// first appears at power 3 and 1 is returned.
		IntMatrix mtrx = new IntMatrix(matrix.size());
		mtrx.unit();		
		for(int cnt=1; cnt <= mtrx.size();cnt++) {
			mtrx = mtrx.multiply(matrix);
			for(int jj=1;jj <= mtrx.size();jj++) {
				if(mtrx.get(jj,jj) != 0) {
					return jj;
				}
			}
		}
		return -1;
	}


	/**
	 * 순환 존재 체크를 실행하고 존재하면 true를 리턴한다.
	 * @return true:순환있음
	 */
	public boolean isCyclic() {
		return exists() != -1;
	}

	/**
	 * 서치용 셋업
	 */
	private void setup(List<Component> componentlist) {
		List<Component> checkedList = new ArrayList<Component>();
		List<Node> nodeList = createNodeList(start,checkedList);
		// componentlist is used only for its size; a mismatch with the components reached from
		// start only raises warning 1007, and the check goes on over the reached nodes.
		if(checkedList.size() != componentlist.size()) {
			compiler.onWarning(1007,0,compiler.getFlowName(),"CyclicCheck","component list size is not match.");
		}
		
		int size = nodeList.size();
		matrix = new IntMatrix(size);
		node2number = new HashMap<Node, Integer>(size);
		// Numbering follows the HashMap's value order, so which node of a cycle is reported
		// depends on that order.
		for(int cnt = 0;cnt < size; cnt++) {
			node2number.put(nodeList.get(cnt),cnt+1);
		}
		for(int nn=0; nn < size; nn++) {
			Node node = nodeList.get(nn);
			for(Node link : node.links()) {
				Integer i = node2number.get(link);
				if(i != null) {
					connect(nn+1,i.intValue());
				}
			}
		}
	}

	private List<Node> createNodeList(Component start,List<Component> checkedList) {
		Map<Component,Node> nodeMap = new HashMap<Component,Node>();
		Node node = new Node(start);
		nodeMap.put(start, node);
		addNodes(node,start,nodeMap,checkedList);
		return new ArrayList<Node>(nodeMap.values());
	}
	
	private void addNodes(Node prevNode,Component c,Map<Component,Node> nodeMap,List<Component> checkedComponents) {
		// A component seen before is not walked again; the previous node is linked to its existing
		// node, which is how a cycle closes in the reduced graph.
		if(checkedComponents.contains(c)) {
			prevNode.link(nodeMap.get(c));
			return;
		}else {
			checkedComponents.add(c);
		}
		int inputLink = countInput(c);
		
		List<Component> nextComponents = searchNextComponent(c);
		if(nextComponents.size() == 0) {
			Node nd = new Node(c);
			prevNode.link(nd);
			nodeMap.put(c, nd);
		}else if(nextComponents.size() == 1) {
			Component cmp = nextComponents.get(0);
			// With one successor and at most one input link, c gets no node and the walk continues
			// from prevNode, collapsing straight chains; several inputs make c a join that needs
			// its own node.
			if(inputLink > 1) {
				Node nd = new Node(c);
				prevNode.link(nd);
				nodeMap.put(c, nd);
				addNodes(nd,cmp,nodeMap,checkedComponents);
			}else {
				addNodes(prevNode,cmp,nodeMap,checkedComponents);
			}
		}else {
			// Several successors make c a branch node, and each successor is walked depth-first
			// from it; a component linked twice from c counts twice, since duplicates are kept.
			Node nd = new Node(c);
			prevNode.link(nd);
			nodeMap.put(c, nd);
			for(Component cmp : nextComponents) {
				addNodes(nd,cmp,nodeMap,checkedComponents);
			}
		}
	}

	/**
	 * 컴퍼넌트의 인풋커넥터에 접속된 링크를 카운트한다.
	 * @param c 컴퍼넌트
	 * @return 인풋Connector의 링크 수
	 */
	private int countInput(Component c) {
		ComponentEntrance ent = c.getComponentEntrance();
		// Sums link counts of the default and every sub input connector, casting each sub
		// connector to InputConnector.
		int count = ent.getDefaultConnector().getLinkCount();
		Iterator<Connector> it = ent.subConnectors();
		while(it.hasNext()) {
			InputConnector sub = (InputConnector)it.next();
			count += sub.getLinkCount();
		}
		return count;
	}

	/**
	 * 컴퍼넌트의 exit에 접속되어있는 컴퍼넌트를 리턴한다.
	 * @param c 컴퍼넌트
	 * @return exit에 접속된 컴퍼넌트
	 */
	private List<Component> searchNextComponent(Component c) {
		List<Component> nextComponents = new ArrayList<Component>();
		// States whose exit is null are skipped; each link on the default and sub output
		// connectors adds the owner of its exit connector, duplicates included.
		String[] states = c.getStateArray();
		for(String state : states) {
			ComponentExit exit = c.getComponentExit(state);
			if(exit != null) {
				OutputConnector ocon = exit.getDefaultConnector();
				appendLinkedComponent(nextComponents,ocon);
				
				Iterator<Connector> itr = exit.subConnectors();
				while(itr.hasNext()) {
					Connector con = itr.next();
					appendLinkedComponent(nextComponents,con);
				}
			}
		}
		return nextComponents;
	}
	
	private void appendLinkedComponent(List<Component> cmpList,Connector con) {
		for(int cc=0;cc < con.getLinkCount();cc++) {
			ComponentLink link = con.getLink(cc);
			cmpList.add(link.getExitConnector().getOwnerComponent());
		}
	}
	
	/**
	 * 접속
	 */
	private void connect(int x,int y) {
		matrix.set(x,y,1);
	}
	
	/**
	 * Node class
	 * DAG용으로 Component 객체를 끈으로한다.
	 */
	class Node {
		private Component component;
		private Map<String,Node> linkMap = new HashMap<String,Node>();
		
		public Node(Component c) {
			component = c;
		}
		
		/**
		 * 이름을 리턴.
		 * @return 컴퍼넌트명
		 */
		public String getName() {
			return component.getName();
		}
		
		/**
		 * 유일키기준의 중복배제 접속
		 * @param n 링크할 Node
		 */
		public void link(Node n) {
			// Links are keyed by component name, so the same node linked twice, or two nodes whose
			// components share a name, keep one entry, the last.
			linkMap.put(n.getName(), n);
		}
		
		/**
		 * 접속된 Node 리턴
		 * @return 접속된 Node 리턴
		 */
		public Collection<Node> links() {
			return linkMap.values();
		}
		
		public String toString() {
			StringBuilder buf = new StringBuilder(component.getName());
			buf.append("\tlinks:");
			Iterator<Node> itr = linkMap.values().iterator();
			while(itr.hasNext()) {
				Node n = itr.next();
				buf.append(n.getName()).append("\t");
			}
			return buf.toString();
		}
	}

	/**
	 * 매트릭스용 클래스
	 */
	public static class IntMatrix {
		/**
		 * Square matrix with 1-based indices: set and get subtract 1 from each index, and multiply
		 * returns a new product without changing its operands.
		 */
		private int[][] matrix = null;

		public IntMatrix(int size) {
			matrix = new int[size][size];

			for(int kk=1; kk <= size;kk++) {
				for(int ll =1;ll<= size; ll++) {
					set(kk,ll,0);
				}
			}
		}
		
		public int size() {
			return matrix.length;
		}
		
		public void set(int x,int y,int i) {
			matrix[x-1][y-1] = i;
		}
		public int get(int x,int y) {
			return matrix[x-1][y-1];
		}
		

		/**
		 * Sets only the diagonal, giving the identity on the freshly zeroed matrix that exists
		 * creates.
		 */
		public void unit() {			
			for(int cnt=1; cnt <= size(); cnt++) {
				set(cnt,cnt,1);
			}
		}
		
		public IntMatrix multiply(IntMatrix a) {
			int size = size();
			IntMatrix ret = new IntMatrix(size);
			for(int ii=1;ii<=size;ii++) {
				for(int jj=1;jj <= size;jj++) {
					int s = 0;
					for(int kk=1;kk <= size;kk++) {
						s += get(ii,kk)*a.get(kk,jj);
					}
					ret.set(ii,jj,s);
				}
			}
			return ret;
		}
		
		public String toString() {
			StringBuilder buf = new StringBuilder();
			for(int cnt=1; cnt <= size(); cnt++) {
				for(int kk=1; kk <= size(); kk++){
					buf.append(get(cnt,kk)).append(" ");
				}
				buf.append("\n");
			}
			return buf.toString();
		}
	}
	
	
	
}
