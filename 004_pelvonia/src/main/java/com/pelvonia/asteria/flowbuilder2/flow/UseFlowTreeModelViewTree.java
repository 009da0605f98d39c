/*
 * Turns a list of results about flows that use a given flow into a Swing TreeModel. setRootFlow
 * names the root after that flow. setResults and addResults then build nested FlowHolder nodes
 * from UseFlowSearchResult lists, sorting them so the owner project's results come first and
 * merging results with the same project and flow into one node. The TreeModel methods read
 * straight from FlowHolder children, and refresh or clear tell listeners that the structure
 * changed at the root. setRootFlow must run before any non-null result list is set, because the
 * sort reads the owner project from the stored flow.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.swing.tree.TreeEditable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class UseFlowTreeModelViewTree implements TreeModel {
	public static enum LEAF_TYPE {
		ROOT, USEPROPERTY
	}

	private static final Icon ICON_FLOW_ROOT = IconConstants.getImageIcon("flow16.png");
	private static final Icon ICON_USEPROPERTY = IconConstants.getImageIcon("subflow16.png");
	/**
	 * Icon for the root node and for any holder whose type is neither ROOT nor USEPROPERTY;
	 * nothing here reassigns it.
	 */
	private Icon _icon = ICON_FLOW_ROOT;
	private EventListenerList _listenerList = new EventListenerList();
	private UseFlowTreeModelViewTree.FlowHolder _root;
	private Flow _flow;
	private String _name = null;

	public UseFlowTreeModelViewTree() {
		_root = new FlowHolder("root", LEAF_TYPE.ROOT);
	}

	private String getName() {
		if (_name == null)
			return UI.LABEL_FLOW;
		return _name;
	}

	/**
	 * The flow must be non-null, since its name is read at once; it is kept for the sort in
	 * setResultsToTree.
	 */
	public void setRootFlow(Flow flow) {
		_flow = flow;
		_name = flow.getName();
		_root.setName(flow.getName());
		_root.setTooltip(flow.getName());
	}
	
	/**
	 * Passing null drops every root child, and the following event makes listeners rebuild from
	 * the now-empty root.
	 */
	public void clear() {
		setResults(null);
		refresh();
	}

	public void refresh() {
		fireTreeStructureChanged();
	}

	/*
	 * projectName과 flow가 같으면, SearchResult를 합칠 수 있도록 한다.
	 */
	private void setTree(FlowHolder holder, UseFlowSearchResult sr, String ownerProjectName) {
		String projectName = sr.getProjectName();
		// If the parent already holds a node for the same project and flow, only that node's
		// result list grows and sr's own children are not added. Otherwise a new node is built,
		// its children are added recursively, and only then is it attached. For example, two
		// results for project P and flow F under the root give one node whose label carries the
		// count 2.
		FlowHolder sameFlowHolder = holder.getSameChild(sr);
		if (sameFlowHolder != null) {
			sameFlowHolder.addResult(sr.getResult());
		} else {
			FlowHolder flowHolder = new FlowHolder(sr);
			// The flag is copied from the search result; addResults clears it when that node's
			// children are filled in.
			flowHolder.setNeedNextSearch(sr.isNeedNextSearch());
			if (sr.getChildSize() > 0) {
				for (int i=0; i<sr.getChildSize(); i++) {
					setTree(flowHolder, sr.getChild(i), ownerProjectName);
				}
			}
			holder.addChild(flowHolder);
		}
		
	}
	

	private void setResultsToTree(FlowHolder holder, List<UseFlowSearchResult> searchResult) {
		// Existing children are dropped first, so each call replaces the node's children rather
		// than appending, and a null list leaves the node empty.
		holder.removeAllChild();

		if (searchResult == null) {
			return;
		}
		
		// Sorts the caller's list in place. Within one project, results are ordered by flow name.
		// Across projects, the owner project's results come first and the rest follow by project
		// name. With owner B, projects A, B and C come out as B, A, C.
		searchResult.sort(new Comparator<UseFlowSearchResult>() {
			@Override
			public int compare(UseFlowSearchResult sr1, UseFlowSearchResult sr2) {
				int projectRes = sr1.getProjectName().compareTo(sr2.getProjectName());
				if (projectRes == 0) {
					return sr1.getFlowName().compareTo(sr2.getFlowName());
				} else {
					if (sr1.getProjectName().equals(_flow.getOwnerProject().getName())) {
						return -1;
					} else if (sr2.getProjectName().equals(_flow.getOwnerProject().getName())) {
						return 1;						
					}
				}
				return projectRes;
			}
		});
		String ownerProjectName = _flow.getOwnerProject().getName();
		for (UseFlowSearchResult sr : searchResult) {
			setTree(holder, sr, ownerProjectName);
		}
	}

	public void setResults(List<UseFlowSearchResult> searchResult) {
		setResultsToTree(_root, searchResult);
	}

	/**
	 * Fills in one node's children later on; the flag is cleared first so the node is not marked
	 * for another search.
	 */
	public void addResults(FlowHolder holder, List<UseFlowSearchResult> searchResult) {
		holder.setNeedNextSearch(false);
		setResultsToTree(holder, searchResult);
	}

	@Override
	public Object getRoot() {
		return _root;
	}

	@Override
	public String toString() {
		// This is null until setRootFlow is called.
		return _name;
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof FlowHolder) {
			return ((FlowHolder) parent).getChild(index);
		}
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof FlowHolder) {
			return ((FlowHolder) parent).getChildSize();
		}
		return 0;
	}

	@Override
	public boolean isLeaf(Object node) {
		if (node instanceof FlowHolder) {
			// A holder with no children counts as a leaf even while it is still flagged for a next
			// search.
			if (((FlowHolder) node).getChildSize() == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// Only nodes that implement TreeEditable take edits. FlowHolder does not, so edits on
		// these nodes change nothing.
		Object o = path.getLastPathComponent();
		if (o instanceof TreeEditable)
			((TreeEditable) o).setValueByTree(newValue);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof FlowHolder && child instanceof FlowHolder) {
			// The index is found by name, so if two children share a name, the first one's index
			// is returned.
			return ((FlowHolder) parent).getChildIndex(((FlowHolder) child).getName());
		}
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		_listenerList.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		_listenerList.remove(TreeModelListener.class, l);
	}

	private void fireTreeStructureChanged() {
		// With no listeners registered, no event is built.
		TreeModelListener[] ls = _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}
		// The event path holds only the root node, so listeners rebuild the whole tree. Listeners
		// are notified last-added first.
		TreeModelEvent e = new TreeModelEvent(this, new TreePath(_root));
		for (int i = ls.length - 1; i >= 0; i--) {
			ls[i].treeStructureChanged(e);
		}
	}

	/**
	 * One tree node. It is either the root, which has only a name and a type, or a USEPROPERTY
	 * node built from a UseFlowSearchResult. Such a node keeps every merged SearchResult in
	 * _resultList and has a cursor, _index, for stepping through them.
	 */
	public class FlowHolder implements Comparable, NodeIconProvider {

		private static final String SEPARATOR = "/";
		private List<SearchResult> _resultList = new ArrayList<SearchResult>();
		private UseFlowSearchResult _userFlowSearchResult;
		private SearchResult _result;
		private String _name;
		private String _toolTip = "";
		private LEAF_TYPE _type;
		private List<FlowHolder> _child = new ArrayList<FlowHolder>();
		private boolean _needNextSearch = false;
		private int _index = 0;

		public FlowHolder(String name, LEAF_TYPE type) {
			_name = name;
			_type = type;
		}
		/**
		 * The first result seeds _resultList; initResult then sets the name and tooltip from it.
		 */
		public FlowHolder(UseFlowSearchResult searchResult) {
			_userFlowSearchResult = searchResult;
			_result = _userFlowSearchResult.getResult();

			_resultList.add(_result);
			initResult();
			_type = LEAF_TYPE.USEPROPERTY;
		}
		
		/**
		 * The name becomes "project.flow". The tooltip adds ".object" when the object name is
		 * non-empty and " : property" when a property name is present. Project P, flow F, object O
		 * and property X give the name "P.F" and the tooltip "P.F.O : X".
		 */
		private void initResult() {
			StringBuilder builder = new StringBuilder();
			SearchResult searchResult = _userFlowSearchResult.getResult();
			String projectName = _userFlowSearchResult.getProjectName();
			String flowName = _userFlowSearchResult.getFlowName();
			String objectName = searchResult.getObjectName1();
			builder.append(projectName).append(".").append(flowName);
			setName(builder.toString());

			if (! StringUtil.isEmpty(objectName)) {
				builder.append(".").append(objectName);
			}
			if (searchResult.getPropertyName() != null) {
				builder.append(" : ").append(searchResult.getPropertyName());
			}
			setTooltip(builder.toString());
		}

		/**
		 * Builds an HTML tooltip with one line per merged result, separated by <br>. Project and
		 * flow here come from each SearchResult, not from the holder's UseFlowSearchResult.
		 */
		private String createTooltip() {
			StringBuilder builder = new StringBuilder("<html>");
			for (int i=0; i<_resultList.size(); i++) {
				SearchResult result = _resultList.get(i);
				if (i != 0) {
					builder.append("<br>");
				}
				builder.append(result.getProjectName()).append(".");
				builder.append(result.getFlowName());

				if (result.getObjectName1() != null) {
					builder.append(".").append(result.getObjectName1());
				}

				if (result.getPropertyName() != null) {
					builder.append(" : ").append(result.getPropertyName());
				}
			}
			builder.append("</html>");
			return builder.toString();
		}

		public void setName(String name) {
			_name = name;
		}

		public void setTooltip(String value) {
			_toolTip = value;
		}

		private void addChild(FlowHolder c) {
			_child.add(c);
		}

		public int getChildSize() {
			return _child.size();
		}

		/**
		 * Matches on both name and type; the first match wins.
		 */
		public FlowHolder getChild(String name, LEAF_TYPE type) {
			for (FlowHolder ch : _child) {
				if (ch.getName().equals(name) && ch.getType() == type)
					return ch;
			}
			return null;
		}

		public FlowHolder getChild(String name) {
			for (FlowHolder ch : _child) {
				if (ch.getName().equals(name))
					return ch;
			}
			return null;
		}

		public int getChildIndex(String name) {
			for (int i=0; i<_child.size(); i++) {
				FlowHolder ch = _child.get(i);
				if (ch.getName().equals(name)) {
					return i;
				}
			}

			return -1;
		}

		public FlowHolder getChild(int index) {
			// Only the upper bound is checked, so a negative index reaches List.get and throws.
			if (index >= _child.size())
				return null;
			return _child.get(index);
		}

		public void removeAllChild() {
			_child.clear();
		}

		public void setNeedNextSearch(Boolean need) {
			_needNextSearch = need;
		}

		public boolean isNeedNextSearch() {
			return _needNextSearch;
		}

		/**
		 * Compares only project and flow names. Children without a UseFlowSearchResult, such as a
		 * root-type holder, are skipped.
		 */
		public FlowHolder getSameChild(UseFlowSearchResult result) {
			for (int i=0; i<_child.size(); i++) {
				FlowHolder ch = _child.get(i);
				UseFlowSearchResult searchResult = ch.getSearchResult();
				if (searchResult != null && searchResult.getProjectName().equals(result.getProjectName()) 
						&& searchResult.getFlowName().equals(result.getFlowName())) {
					return ch;
				}
			}
			return null;
		}

		public UseFlowSearchResult getSearchResult() {
			return _userFlowSearchResult;
		}

		public String getName() {
			return _name;
		}

		public SearchResult getResult() {
			return _result;
		}

		public int getResultSize() {
			return _resultList.size();
		}
		/**
		 * After a merge, the plain tooltip is replaced with the HTML list of all results.
		 */
		public void addResult(SearchResult result) {
			_resultList.add(result);
			_toolTip = createTooltip();
		}

		/**
		 * The cursor starts at 0, so the first call returns index 1 and wraps back to 0 past the
		 * end. With 3 results, the calls return 1, 2, 0, 1 and so on.
		 */
		public SearchResult getNextResult() {
			_index++;
			if (_resultList.size() <= _index) {
				_index = 0;
			}
			return getResult(_index);
		}

		/**
		 * Going back from index 0 wraps to the last result, so with 3 results the calls return 2,
		 * 1, 0, 2 and so on.
		 */
		public SearchResult getPreviousResult() {
			_index--;
			if (_index <= -1) {
				_index = _resultList.size() - 1;
			}
			return getResult(_index);
		}

		private SearchResult getResult(int index) {
			return _resultList.get(index);
		}
		
		public LEAF_TYPE getType() {
			return _type;
		}

		@Override
		public String toString() {
			if (_resultList.size() > 1) {
				return MessageFormat.format(UI.MSG_NAME_WITH_COUNT, _name, _resultList.size());
			}
			return _name;
		}

		public String getTooltip() {
			return _toolTip;
		}

		@Override
		public int compareTo(Object o) {
			// Any argument that is not a FlowHolder throws ClassCastException.
			FlowHolder h = (FlowHolder) o;
			return _name.compareTo(h.getName());
		}

		@Override
		public Icon getLeafIcon() {
			return getIcon();
		}

		@Override
		public Icon getOpenIcon() {
			return getIcon();
		}

		@Override
		public Icon getClosedIcon() {
			return getIcon();
		}

		/**
		 * Root nodes use the shared _icon, and result nodes use the subflow icon.
		 */
		private Icon getIcon() {
			if (_type == LEAF_TYPE.ROOT) {
				return _icon;
			} else if (_type == LEAF_TYPE.USEPROPERTY) {
				return ICON_USEPROPERTY;
			}
			return _icon;
		}
	}
}
