package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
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

/**
 * search tree. 
 */
class FlowHierarchyTreeModelViewTree implements TreeModel {

	/** enum : leaf type */
	public static enum LEAF_TYPE {
        /** root node type */
        ROOT,
        /** flow leaf node type */
        FLOW,
        /** trigger leaf node type */
        TRIGGER
    }
 
	/** Flow ROOT Node Icon */
	private static final Icon ICON_FLOW_ROOT 		= IconConstants.getImageIcon("flow16.png");
	/** Flow Node Icon */
	private static final Icon ICON_FLOW 			= IconConstants.getImageIcon("flow16.png");
	/** Trigger Node Icon */
	private static final Icon ICON_TRIGGER 			= IconConstants.getImageIcon("tm_setting24.png");
	/** URL Trigger Node Icon */
	private static final Icon ICON_URL_TRIGGER 		= IconConstants.getImageIcon("urltrigger16.png");
	/** SOAP Trigger Node Icon */
	private static final Icon ICON_SOAP_TRIGGER		= IconConstants.getImageIcon("soaptrigger16.png");
	/** Ftp Trigger Node Icon */
	private static final Icon ICON_FTP_TRIGGER 		= IconConstants.getImageIcon("ftptrigger16.png");
	/** Mail Trigger Node Icon */
	private static final Icon ICON_MAIL_TRIGGER 	= IconConstants.getImageIcon("pop3trigger16.png");
	/** Queue Trigger Node Icon */
	private static final Icon ICON_MQ_TRIGGER		= IconConstants.getImageIcon("queuetrigger16.png");
	/** Schedule Trigger Node Icon */
	private static final Icon ICON_SCHEDULE_TRIGGER = IconConstants.getImageIcon("scheduletrigger16.png");
	/** Interval Trigger Node Icon */
	private static final Icon ICON_INTERVAL_TRIGGER = IconConstants.getImageIcon("intervaltrigger16.png");
	/** Daily Trigger Node Icon */
	private static final Icon ICON_DAILY_TRIGGER	= IconConstants.getImageIcon("dailytrigger16.png");
	/** Weekly Trigger Node Icon */
	private static final Icon ICON_WEEKLY_TRIGGER 	= IconConstants.getImageIcon("weeklytrigger16.png");
	/** Monthly Trigger Node Icon */
	private static final Icon ICON_MONTHLY_TRIGGER 	= IconConstants.getImageIcon("monthlytrigger16.png");

	/** Node Icon */
	private Icon _icon = ICON_FLOW_ROOT;
	/** ListenerList with drawing tree */
    private EventListenerList _listenerList = new EventListenerList();
    /** Root Holder */
	private FlowHolder _root;
	/** start flow */
	private Flow _flow;
	/** start flow name */
	private String _name = null;
	

	/** constructor */
	public FlowHierarchyTreeModelViewTree() {
		// The placeholder name "root" lasts only until setRootFlow.
		_root = new FlowHolder("root", LEAF_TYPE.ROOT);
	}

	/** Returns name of root node. */
	private String getName() {
		// Falls back to the generic flow label until a root flow is set.
		if (_name == null) {
			return UI.LABEL_FLOW;
		} else {
			return _name;
		}
	}

	/**
	 * set root node.
	 * @param flow	root(start) flow
	 */
	public void setRootFlow(Flow flow) {
		// The flow must not be null. It is read again whenever results are set, to find the owner
		// project.
		_flow = flow;
		
		_name = flow.getName();
		// Renames the root from its initial "root" to the start flow's name.
		_root.setName(flow.getName());
		_root.setTooltip(flow.getName());
	}

	/** 
	 * clears the tree. 
	 * <li> remove all of search node, notify tree listeners</li>
	 */
	public void clear() {
		// Passing null empties the root without touching _flow, so this works before setRootFlow.
		// The root's name stays.
		setResults(null);
		
		refresh();
	}

	/**
	 * refresh tree
	 */
	public void refresh() {
		fireTreeStructureChanged();
	}

	/**
	 * set search result to tree
	 * @param holder		root holder
	 * @param sr			search result
	 * @param ownerProjectName  owner project
	 */
	private void setTree(FlowHolder holder, FlowHierarchySearchResult sr, String ownerProjectName) {
		String projectName = sr.getProjectName();
		FlowHolder sameFlowHolder = holder.getSameChild(sr.getResult());
		// Same project and flow as an existing sibling: only this result is appended to that node
		// and its count grows. This result's children and triggers are not added to the tree.
		if (sameFlowHolder != null) {
			sameFlowHolder.addResult(sr.getResult());
		} else {
			FlowHolder flowHolder;
			// A flow from a project other than the owner's gets a "project.flow" name, so it can
			// be told apart from owner flows with the same flow name.
			if(!ownerProjectName.equals(projectName))
				flowHolder = new FlowHolder(sr.getResult(), true);
			else
				flowHolder = new FlowHolder(sr.getResult(), false);
			
			// Marks a node whose subtree can be fetched later through addResults.
			flowHolder.setNeedNextSearch(sr.isNeedNextSearch());
			// Child results are placed under this flow before it is attached to the parent.
			if(sr.getChildSize() > 0) {
				for (int i = 0; i < sr.getChildSize(); i++) {
					setTree(flowHolder, sr.getChild(i), ownerProjectName);
				}
			}
			if(sr.getTriggerSize() > 0) {
				for (int i = 0; i < sr.getTriggerSize(); i++) {
					FlowHolder triggerHolder = new FlowHolder(sr.getTrigger(i));
					flowHolder.addChild(triggerHolder);
				}
			}
			holder.addChild(flowHolder);
		}
	}

	/**
	 * set search result to tree
	 * @param holder		root holder
	 * @param searchResult	search result 
	 */
	private void setResultsToTree(FlowHolder holder, List<FlowHierarchySearchResult> searchResult) {
		// Existing children are dropped even when the list is null, which is how clear() empties
		// the tree.
		holder.removeAllChild();
		if (searchResult == null) return;
		
		// Sorts the caller's list in place. Results from one project are ordered by flow name, and
		// the owner project's results come before all others. The rest are ordered by project
		// name. Needs setRootFlow to have been called first.
		searchResult.sort(new Comparator<FlowHierarchySearchResult>() {
			@Override
			public int compare(FlowHierarchySearchResult sr1, FlowHierarchySearchResult sr2) {
				int projectRes = sr1.getProjectName().compareTo(sr2.getProjectName());
				if(projectRes == 0){
					return sr1.getFlowName().compareTo(sr2.getFlowName());
				} else if(sr1.getProjectName().equals(_flow.getOwnerProject().getName())){
					return -1;
				} else if(sr2.getProjectName().equals(_flow.getOwnerProject().getName())){
					return 1;
				} else {
					return projectRes;
				}
			}
		});
		
		String ownerProjectName = _flow.getOwnerProject().getName();
		// Results are added in sorted order, so siblings appear in that order and a later
		// duplicate merges into the first one.
		for (FlowHierarchySearchResult sr : searchResult) {
			setTree(holder, sr, ownerProjectName);
		}
	}

	/**
	 * set search result to tree
	 * @param searchResult search result
	 */
	public void setResults(List<FlowHierarchySearchResult> searchResult) {
		setResultsToTree(_root, searchResult);
	}

	/**
	 * add search result to tree
	 * @param holder		root holder
	 * @param searchResult	search result 
	 * @param triggers		triggers
	 */
	public void addResults(FlowHolder holder, List<FlowHierarchySearchResult> searchResult, List<Trigger> triggers) {
		// The flag is cleared first. The children are then replaced by the new flow results, and
		// the triggers go after them in the given order.
		holder.setNeedNextSearch(false);
		setResultsToTree(holder, searchResult);
		if (triggers == null) return;
		
		for (Trigger trigger : triggers) {
			FlowHolder flowHolder = new FlowHolder(trigger);
			holder.addChild(flowHolder);
		}
	}

	/**
	 * set triggers results to tree
	 * @param triggers		triggers
	 */
	public void setTriggers(List<Trigger> triggers) {
		// Appends to the root without clearing, so call it after setResults or triggers are
		// duplicated.
		if (triggers == null) return;
		
		for (Trigger trigger : triggers) {
			FlowHolder flowHolder = new FlowHolder(trigger);
			_root.addChild(flowHolder);
		}
	}

	/**
	 * Returns root node.
	 * @see javax.swing.tree.TreeModel#getRoot()
	 */
	public Object getRoot() {
		return _root;
	}
	
	/**
	 * Returns start flow name.
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return _name;
	}

	/** 
	 * @return child node
	 * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
	 */
	public Object getChild(Object parent, int index) {
		if (parent instanceof FlowHolder) {
			return ((FlowHolder) parent).getChild(index);
		}
		
		return null;
	}

	/** 
	 * @return child count
	 * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
	 */
	public int getChildCount(Object parent) {
		if (parent instanceof FlowHolder) {
			return ((FlowHolder) parent).getChildSize();
		}
		
		return 0;
	}

	/**
	 * @return is node leaf ? true : false
	 * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
	 */
	public boolean isLeaf(Object node) {
		if (node instanceof FlowHolder) {
			// Any holder without children counts as a leaf, including a flow still marked for a
			// further search.
			if (((FlowHolder) node).getChildSize() == 0) return true;
		}
		return false;
	}

	
	/**
	 * TreeEditable.setValueByTree(newValue)
	 * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		Object o =  path.getLastPathComponent();
		
		if (o instanceof TreeEditable) {
			((TreeEditable) o).setValueByTree(newValue);
		}
	}

	/**
	 * @return child node index
	 * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof FlowHolder && child instanceof FlowHolder) {
			// Matches by name, so when two siblings share a name both resolve to the first one's
			// index.
			return ((FlowHolder) parent).getChildIndex(((FlowHolder) child).getName());
		}
		
		return -1;
	}

	/**
	 * add tree model listener
	 * @see javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
	 */
	public void addTreeModelListener(TreeModelListener l) {
		_listenerList.add(TreeModelListener.class, l);
	}

	/**
	 * remove tree model listener
	 * @see javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
	 */
	public void removeTreeModelListener(TreeModelListener l) {
		_listenerList.remove(TreeModelListener.class, l);
	}
	
	/**
	 * enforces tree re-drawing. 
	 */
	private void fireTreeStructureChanged() {
        TreeModelListener[] ls = _listenerList.getListeners(TreeModelListener.class);
        if (ls == null || ls.length == 0) return;
        // One structure-changed event tells views to reread the whole tree.
        TreeModelEvent e = new TreeModelEvent(this, new TreePath(_root));
        // Listeners are notified from last added to first.
        for (int i = ls.length - 1; i >= 0; i--) {
            ls[i].treeStructureChanged(e);
        }
	}
	
	/**
	 * flow tree Holder
	 */
	public class FlowHolder implements Comparable, NodeIconProvider {
		/** flow tree node name separator */
		private static final String SEPARATOR = "/";
		/** Search Result List */
		private List<SearchResult> _resultList = new ArrayList<>();
		/** search result */
		private SearchResult _result;
		/** trigger holder */
		private Trigger _trigger;
		/** node Name */
		private String _name;
		/** node tooltip */
		private String _toolTip = "";
		/** node type : LEAF_TYPE */
		private LEAF_TYPE _type;
		/** Child Info : FlowHolder List*/
		private List<FlowHolder> _child = new ArrayList<>();
		/** Are you searching for more? */
		private boolean _needNextSearch = false;
		/** next Location */
		private int _index = 0;

		/**
		 * constructor : for root type node
		 */
		public FlowHolder(String name, LEAF_TYPE type) {
			_name = name;
			_type = type;
		}

		/**
		 * FlowHolder.FlowHolder
		 * @param result SearchResult
		 */
		public FlowHolder(SearchResult result, boolean hideProjectName) {
			_result = result;
			_resultList.add(_result);
			
			initResult(hideProjectName);
			_type = LEAF_TYPE.FLOW;
		}

		/**
		 * FlowHolder.FlowHolder
		 * @param trigger Trigger
		 */
		public FlowHolder(Trigger trigger) {
			_trigger = trigger;
			_name = trigger.getName();
			
			setTooltip(_name);
			_type = LEAF_TYPE.TRIGGER;
		}
		
		/**
		 * withProjectName = true<br>
		 *  name => projectName.flowName<br>
		 * 
		 * withProjectName = false<br>
		 *  name => flowName<br>
		 * 
		 * tooltip (always) => projectName.flowName.objectName1 : propertyName<br>
		 */
		private void initResult(boolean withProjectName) {
			StringBuilder builder = new StringBuilder();
			if (withProjectName) {
				builder.append(_result.getProjectName()).append(".");
			}
			
			builder.append(_result.getFlowName());
			// The name is taken before object and property are appended, so only the tooltip
			// carries them.
			setName(builder.toString());
			
			if (_result.getObjectName1() != null) {
				builder.append(".").append(_result.getObjectName1());
			}
			if(!withProjectName){
				// Insert "." first and then the project name so the tooltip always starts with
				// "project.". Example: project P, flow F, object O, property x, no prefix gives
				// name "F" and tooltip "P.F.O : x".
				builder.insert(0, ".").insert(0, _result.getProjectName());
			}
			if (_result.getPropertyName() != null) {
				builder.append(" : ").append(_result.getPropertyName());
			}
			
			setTooltip(builder.toString());
		}
		
		/**
		 * create tooltip (html, one line per result)
		 * 		=>  projectName.flowName.objectName1 : propertyName1
		 * <br>projectName.flowName.objectName2 : propertyName2
		 * <br>...
		 * @return Tooltip
		 */
		private String createTooltip() {
			// One line per result, each starting with the project name whether or not the node
			// name shows it.
			StringBuilder builder = new StringBuilder("<html>");
			for(int i = 0; i < _resultList.size(); i++) {
				SearchResult result = _resultList.get(i);
				if (i != 0) builder.append("<br>");
				
				builder.append(result.getProjectName()).append(".");
				builder.append(result.getFlowName());
				if (result.getObjectName1() != null) builder.append(".").append(result.getObjectName1());
				if (result.getPropertyName() != null) builder.append(" : ").append(result.getPropertyName());
				
			}
			builder.append("</html>");
			
			return builder.toString();
		}

		/** set node name */
		public void setName(String name) {
			_name = name;
		}
		
		/** set node tooltip */
		public void setTooltip(String value) {
			_toolTip = value;
		}

		/** add child node */
		private void addChild(FlowHolder c) {
			_child.add(c);
		}
		
		/** 
		 * @return child node size
		 */
		public int getChildSize() {
			return _child.size();
		}
		
		/**
		 * search child node name, type equals, return that child.
		 * @param name	search name
		 * @param type	search type
		 * @return 		search result
		 */
		public FlowHolder getChild(String name, LEAF_TYPE type) {
			for (FlowHolder ch : _child) {
				if (ch.getName().equals(name) && ch.getType() == type) return ch;
			}
			
			return null;
		}
		
		/**
		 * search child node name, return that child.
		 * @param name	search name
		 * @return 		search result;
		 */
		public FlowHolder getChild(String name) {
			for (FlowHolder ch : _child) {
				if (ch.getName().equals(name)) return ch;
			}
			
			return null;
		}
		
		/**
		 * search child node name, return index.
		 * @param name	search name
		 * @return 		search index(not find: -1)
		 */
		public int getChildIndex(String name) {
			for (int i = 0 ; i < _child.size() ; i ++) {
				FlowHolder ch = _child.get(i);
				if (ch.getName().equals(name)) return i;
			}
			
			return -1;
		}
		
		/** return child node */
		public FlowHolder getChild(int index) {
			// An index at or past the end gives null; a negative index is not guarded and fails in
			// the list.
			if (index >= _child.size()) return null;
			return _child.get(index);
		}
		
		/** remove all child node */
		public void removeAllChild() {
			_child.clear();
		}
		
		/** set more search */
		public void setNeedNextSearch(Boolean need) {
			// The Boolean is unboxed into the field, so null is not accepted.
			_needNextSearch = need;
		}
		
		/** More search? */
		public boolean isNeedNextSearch() {
			return _needNextSearch;
		}
		
		/**
		 * search same node(project, flow), return child node.
		 * @param result	search Result
		 * @return			child node
		 */
		public FlowHolder getSameChild(SearchResult result) {
			for (int i = 0 ; i < _child.size() ; i ++) {
				FlowHolder ch = _child.get(i);
				SearchResult searchResult  = ch.getResult();
				// Trigger and root holders carry no result and are never merged into.
				if (searchResult == null) continue;
				if (searchResult.getProjectName().equals(result.getProjectName()) && searchResult.getFlowName().equals(result.getFlowName())) {
					return ch;
				}
			}
			
			return null;
		}
		
		/** return node name */
		public String getName() {
			return _name;
		}
		
		/** return current result object */
		public SearchResult getResult() {
			return _result;
		}
		
		/** return result size. */
		public int getResultSize() {
			return _resultList.size();
		}
		
		/**
		 * add result
		 */
		public void addResult(SearchResult result) {
			_resultList.add(result);
			// Once a second result is merged, the plain tooltip is replaced by an HTML one with a
			// line per result.
			_toolTip = createTooltip();
		}
		
		/** current location+1 , return SearchResult. */
		public SearchResult getNextResult() {
			// Wraps around, and the first call moves past index 0. Example: with 3 results,
			// successive calls return 1, 2, 0, 1. Only FLOW holders have a non-empty list.
			_index ++;
			if (_resultList.size() <= _index) {
				_index = 0;
			}
			return getResult(_index);
		}
		
		/** current location-1 , return SearchResult. */
		public SearchResult getPreviousResult() {
			// Wraps backward, so from index 0 it jumps to the last result.
			_index --;
			if (_index <= -1) {
				_index = _resultList.size() - 1;
			}
			
			return getResult(_index);
		}
		
		/** returns the value in the specified index. */
		private SearchResult getResult(int index) {
			return _resultList.get(index);
		}
		
		/** return trigger object */
		public Trigger getTrigger() {
			return _trigger;
		}
		
		/** return leaf type. */
		public LEAF_TYPE getType() {
			return _type;
		}
		
		/**
		 * if node result size > 1 , name + result size
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// in case of the same flow is linked many times
			if (_resultList.size() > 1) {
				// Shows how many times the same flow was found.
				return MessageFormat.format(UI.MSG_NAME_WITH_COUNT, _name, _resultList.size());
			}
			
			return _name;
		}
		
		/** return tooltip*/
		public String getTooltip() {
			return _toolTip;
		}
		
		/**
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object o) {
			FlowHolder h = (FlowHolder) o;
			
			// Orders by node name only; anything other than a FlowHolder fails the cast.
			return _name.compareTo(h.getName());
		}
		
		/**
		 * @see com.pelvonia.swing.tree.NodeIconProvider#getLeafIcon()
		 */
		public Icon getLeafIcon() {
			return getIcon();
		}

		/**
		 * @see com.pelvonia.swing.tree.NodeIconProvider#getOpenIcon()
		 */
		public Icon getOpenIcon() {
			return getIcon();
		}

		/**
		 * @see com.pelvonia.swing.tree.NodeIconProvider#getClosedIcon()
		 */
		public Icon getClosedIcon() {
			return getIcon();
		}
		
		/**
		 * return leaf node type
		 * <li> ROOT : {@link FlowHierarchyTreeModelViewTree#_icon}</li>
		 * <li> FLOW : {@link FlowHierarchyTreeModelViewTree#ICON_FLOW}</li>
		 * <li> TRIGGER : {@link FlowHierarchyTreeModelViewTree#ICON_TRIGGER} | {@link FlowHierarchyTreeModelViewTree#ICON_URL_TRIGGER} | {@link FlowHierarchyTreeModelViewTree#ICON_SOAP_TRIGGER} | {@link FlowHierarchyTreeModelViewTree#ICON_FTP_TRIGGER} | {@link FlowHierarchyTreeModelViewTree#ICON_MAIL_TRIGGER} | {@link FlowHierarchyTreeModelViewTree#ICON_MQ_TRIGGER} | {@link FlowHierarchyTreeModelViewTree#ICON_SCHEDULE_TRIGGER} | {@link FlowHierarchyTreeModelViewTree#ICON_INTERVAL_TRIGGER} | {@link FlowHierarchyTreeModelViewTree#ICON_DAILY_TRIGGER} | {@link FlowHierarchyTreeModelViewTree#ICON_WEEKLY_TRIGGER} | {@link FlowHierarchyTreeModelViewTree#ICON_MONTHLY_TRIGGER} </li>
		 */
		private Icon getIcon() {
			// The root uses the model's icon; flows share one icon regardless of project.
			if (_type == LEAF_TYPE.ROOT) return _icon;
			if (_type == LEAF_TYPE.FLOW) return ICON_FLOW;
			else if (_type == LEAF_TYPE.TRIGGER) {
				String triggerType = _trigger.getType();
				// A trigger type not listed here, including a schedule with no matching repeat
				// kind, ends at the generic ICON_TRIGGER below.
				switch (triggerType) {
				case "url":
					return ICON_URL_TRIGGER;
				case "soap":
					return ICON_SOAP_TRIGGER;
				case "ftp":
					return ICON_FTP_TRIGGER;
				case "pop":
					return ICON_MAIL_TRIGGER;
				case "queue":
					return ICON_MQ_TRIGGER;
				case "schedule":
					// Relies on every trigger of type "schedule" being a ScheduleTrigger; any
					// other class would fail this cast.
					ScheduleInfo scheduleInfo = ((ScheduleTrigger) _trigger).getScheduleInfo();
					if (scheduleInfo.getRepeat() != null) {
						ScheduleRepeat.RepeaterType reoeaterType = scheduleInfo.getRepeat().getRepeaterType();
						ScheduleRepeat.IteratorType iteratorType = scheduleInfo.getRepeat().getIteratorType();
						if (iteratorType != null) {
							if (iteratorType.equals(ScheduleRepeat.IteratorType.MONTHLY)) {
								return ICON_MONTHLY_TRIGGER;
							} else if (iteratorType.equals(ScheduleRepeat.IteratorType.WEEKLY)) {
								// daily : reapeat count : 11111110
								long day = scheduleInfo.getRepeat().getIterator().toLongArray()[0];
								// 254 is 11111110 in binary: bits 1 to 7 of the first word all set
								// and bit 0 clear. Any other pattern, such as fewer days or extra
								// bits, gets the weekly icon.
								if(day == 254) {
									return ICON_DAILY_TRIGGER;
								} else {
									return ICON_WEEKLY_TRIGGER;
								}
							}
						}
						// Reached when there is no iterator type, or it is neither MONTHLY nor
						// WEEKLY. A repeater type other than INTERVAL or ITERATOR falls through to
						// the generic trigger icon.
						if (reoeaterType.equals(ScheduleRepeat.RepeaterType.INTERVAL)) {
							return ICON_INTERVAL_TRIGGER;
						} else if (reoeaterType.equals(ScheduleRepeat.RepeaterType.ITERATOR)) {
							return ICON_SCHEDULE_TRIGGER;
						}
					} else {
						return ICON_SCHEDULE_TRIGGER;
					}
				}
				return ICON_TRIGGER;
			}
			return _icon;
		}
	}
}
