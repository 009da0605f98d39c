/*
 * Builds a Swing tree model that lists the connections used by either a flow or a composite
 * function. setFlow or setFunction relabels and empties the single root holder. setData then folds
 * flat row maps into a hierarchy of connection type, connection, an optional component and
 * function object, and property, reusing nodes that already exist so repeated rows merge. Views
 * read the hierarchy through the TreeModel methods, which delegate to the nested holder class, and
 * they see changes only after refresh fires a structure-changed event. setData reads the current
 * flow or function when it builds property nodes, so one of the two setters must be called first.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.swing.tree.TreeEditable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ConnectionMapTreeModelViewTree implements TreeModel{
	/**
	 * Keys read from each row map passed to setData.
	 */
	public static final String CONNECTION_TYPE_NAME = "type";
	public static final String CONNECTION_NAME = "connection";
	public static final String CONNECTION_OWNER_TYPE = "connectionOwnerType";
	public static final String COMPONENT_NAME = "component";
	public static final String FUNCTION_NAME = "function";
	public static final String FUNCTION_OBJECT_NAME = "funcObject";
	public static final String PROPERTY_NAME = "property";
	
	/**
	 * Values of the owner-type key: only the system value picks the system icon, and any other
	 * value, including a missing one, picks the user icon.
	 */
	public static final String CONNECTION_OWNER_TYPE_USER = "user";
	public static final String CONNECTION_OWNER_TYPE_SYSTEM = "system";
	
	/**
	 * Node kinds that getIcon and isLeaf branch on; only PROPERTY nodes count as leaves.
	 */
	public enum LEAF_TYPE{
		FLOW,
		CONNECTIONTYPE,
		CONNECTION,
		COMPONENT,
		FUNCTION,
		FUNCTION_OBJECT,
		PROPERTY
	}
	
	private static final Icon ICON_FLOW = IconConstants.getImageIcon("flow16.png");
	private static final Icon ICON_CONNECTION_SYSTEM = IconConstants.getImageIcon("connection_system.png");
	private static final Icon ICON_CONNECTION_USER = IconConstants.getImageIcon("connection_user.png");
	private static final Icon ICON_COMPONENT = IconConstants.getImageIcon("component16.png");
	private static final Icon ICON_FUNCTION = IconConstants.getImageIcon("func16.png");
	private static final Icon ICON_FUNCTION_OBJECT = IconConstants.getImageIcon("function16.png");
	
	private EventListenerList _listenerList = new EventListenerList();
	/**
	 * Created once in the constructor and never replaced; init renames and retypes it, so getRoot
	 * keeps returning the same object.
	 */
	private ConnectionHolder _root; 
	private ConnectionController _ctrl;
	private Flow _flow = null;
	private CompositeFunction _function = null;
	private String _name = null;
	private String _connectionType = null;
	
	public ConnectionMapTreeModelViewTree(ConnectionController ctrl){
		_ctrl = ctrl;
		_root = new ConnectionHolder("flow", LEAF_TYPE.FLOW);
	}

	private String getName(){
		if(_name == null)
			return UI.LABEL_CONNECTION;
		return _name;
	}
	
	/**
	 * Flow의 트리 시작
	 * @param flow
	 */
	public void setFlow(Flow flow){
		init(flow, null);
	}
	
	/**
	 * Function의 트리 시작
	 * @param function
	 */
	public void setFunction(CompositeFunction function){
		init(null, function);
	}
	
	/**
	 * Clears the tree without notifying listeners, so call refresh afterwards. When flow is null
	 * the root is typed FUNCTION even if function is also null.
	 */
	private void init(Flow flow, CompositeFunction function){
		_flow = flow;
		_function = function;
		
		// A flow takes priority; with neither argument the name becomes null.
		_name = (_flow!=null)? _flow.getName() : (function!=null)? function.getName() : null; 
		_root.setName(_name);
		_root.setType(_flow!= null? LEAF_TYPE.FLOW : LEAF_TYPE.FUNCTION);
		
		_root.removeAllChild();
	}

	
	public void refresh(){
		fireTreeStructureChanged();
	}
	
	/**
	 * Each row adds only the nodes it is missing and never updates or removes existing ones. For
	 * example, rows (DB, main, comp1, -, url) and (DB, main, comp1, -, user) give one DB node, one
	 * main node and one comp1 node, with url and user as its two property children.
	 */
	public void setData(List<Map<String, Object>> treeData){
		for(Map<String, Object> data : treeData){
			String typeName = (String)data.get(CONNECTION_TYPE_NAME);
			ConnectionMetaData meta = _ctrl.getMetaData(typeName);
			Icon icon = meta.getIcon();
			
			//connectionType
			ConnectionHolder connectionType = _root.getChild(typeName, LEAF_TYPE.CONNECTIONTYPE);
			if(connectionType == null){
				connectionType = new ConnectionHolder(typeName, LEAF_TYPE.CONNECTIONTYPE);
				connectionType.setIcon(icon);
				_root.addChild(connectionType);
			}

			//connection
			String connectionName = (String)data.get(CONNECTION_NAME);
			ConnectionHolder connection = connectionType.getChild(connectionName);
			if(connection == null){
				connection = new ConnectionHolder(connectionName, LEAF_TYPE.CONNECTION);
				String connectionOwnerType = (String)data.get(CONNECTION_OWNER_TYPE);
				if(CONNECTION_OWNER_TYPE_SYSTEM.equals(connectionOwnerType)){
					connection.setIcon(ICON_CONNECTION_SYSTEM);
				}else{
					connection.setIcon(ICON_CONNECTION_USER);
				}
				connection.setConnectionData(typeName, connectionName);
				connectionType.addChild(connection);
			}

			ConnectionHolder target = null;
			//component + function
			String componentName = (String)data.get(COMPONENT_NAME);
			String functionName = null;
			// A non-empty component name makes the component the property parent. It is narrowed
			// to a function node when FUNCTION_NAME is also set, and that node is still typed
			// FUNCTION_OBJECT.
			if(!StringUtil.isEmpty(componentName)){
				ConnectionHolder component = connection.getChild(componentName);
				if(component == null){
					component = new ConnectionHolder(componentName, LEAF_TYPE.COMPONENT);
					component.setConnectionData(typeName, connectionName);
					connection.addChild(component);
				}
				target = component;
				
				functionName = (String)data.get(FUNCTION_NAME);
				if(!StringUtil.isEmpty(functionName)){
					ConnectionHolder function = component.getChild(functionName); 
					if(function == null){
						function = new ConnectionHolder(functionName, LEAF_TYPE.FUNCTION_OBJECT);
						function.setConnectionData(typeName, connectionName);
						component.addChild(function);
					}
					target = function;
				}
			}else{
				//function objet
				functionName = (String)data.get(FUNCTION_OBJECT_NAME);
				if(!StringUtil.isEmpty(functionName)){
					ConnectionHolder function = connection.getChild(functionName); 
					if(function == null){
						function = new ConnectionHolder(functionName, LEAF_TYPE.FUNCTION_OBJECT);
						function.setConnectionData(typeName, connectionName);
						connection.addChild(function);
					}
					target = function;
				}
			}
			
			//property
			if(target != null){
				String propertyName = (String)data.get(PROPERTY_NAME);
				ConnectionHolder property = target.getChild(propertyName);
				if(property == null){
					property = new ConnectionHolder(propertyName, LEAF_TYPE.PROPERTY);
					
					// In flow mode the property records the project, flow, component and function.
					// In function mode it records the library, the composite function and the
					// row's function name, which came from either FUNCTION_NAME or
					// FUNCTION_OBJECT_NAME depending on the branch above.
					if(_flow!=null){
						property.setData(_flow.getOwnerProject().getName(), _flow.getName(), componentName, functionName);
					}else{
						property.setData(_function.getOwnerLib().getName(), _function.getName(), functionName);
					}
					
					// Properties share the icon of their connection type, taken from the
					// controller's metadata.
					property.setIcon(icon);
					property.setConnectionData(typeName, connectionName);
					target.addChild(property);
				}
			}
		}
	}

	@Override
	public Object getRoot() {
		return _root;
	}
	
	@Override
	public String toString(){
		return _name;
	}

	@Override
	public Object getChild(Object parent, int index) {
		if(parent instanceof ConnectionHolder){
			return ((ConnectionHolder)parent).getChild(index);
		}else{
			return null;
		}
	}

	@Override
	public int getChildCount(Object parent) {
		if(parent instanceof ConnectionHolder){
			return ((ConnectionHolder)parent).getChildSize();
		}else{
			return 0;
		}
	}

	@Override
	public boolean isLeaf(Object node) {
		if(node instanceof ConnectionHolder){
			return ((ConnectionHolder)node).getType() == LEAF_TYPE.PROPERTY;
		}
		return false;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		Object o = path.getLastPathComponent();
		if(o instanceof TreeEditable){
			((TreeEditable)o).setValueByTree(newValue);
		}
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if(parent instanceof ConnectionHolder && child instanceof ConnectionHolder){
			return ((ConnectionHolder)parent).getChildIndex(((ConnectionHolder)child).getName());
		}else{
			return -1;
		}
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		_listenerList.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		_listenerList.remove(TreeModelListener.class, l);
	}
	
	/**
	 * Returns early when nothing is registered and otherwise notifies listeners from last to
	 * first. The event path holds the model object itself.
	 */
	private void fireTreeStructureChanged() {
        TreeModelListener[] ls;
        ls = _listenerList.getListeners(TreeModelListener.class);
        if((ls == null) || (ls.length == 0)){
            return;
        }
        TreeModelEvent e = new TreeModelEvent(this, new TreePath(this));
        for (int i = ls.length - 1; i >= 0; i--) {
            ls[i].treeStructureChanged(e);
        }
    }

	/**
	 * Tree node holding a display name, a kind, an icon, children kept in insertion order, and the
	 * context that callers read back from property nodes.
	 */
	public class ConnectionHolder implements Comparable, NodeIconProvider{
		private String _name;
		private LEAF_TYPE _type;
		private List<ConnectionHolder> _child; 
		private Icon _icon;
		
		/**
		 * Filled only on property nodes. The flow overload of setData leaves the library and
		 * function-object names null, and the function overload leaves the project, flow and
		 * component names null.
		 */
		private String _projectName;
		private String _funcLibName;
		private String _flowName;
		private String _componentName;
		private String _functionName;
		private String _functionObjectName;
		
		/**
		 * Set on every node below the type level so that any selected node can name its
		 * connection.
		 */
		private String _connectionTypeName = null;
		private String _connectionName = null;
		
		public ConnectionHolder(String name, LEAF_TYPE type) {
			_child = new ArrayList<ConnectionMapTreeModelViewTree.ConnectionHolder>();
			_name = name;
			_type = type;
			// Starts with the flow icon until setIcon replaces it; getIcon ignores the stored icon
			// for some kinds anyway.
			_icon = ICON_FLOW;
		}
		
		public void setConnectionData(String connectionTypeName, String connectionName){
			_connectionTypeName = connectionTypeName;
			_connectionName = connectionName;
		}
		
		public void setData(String projectName, String flowName, String componentName, String functionName){
			_projectName = projectName;
			_flowName = flowName;
			_componentName = componentName;
			_functionName = functionName;
		}
		
		public void setData(String funcLibName, String functionName, String functionObjectName){
			_funcLibName = funcLibName;
			_functionName = functionName;
			_functionObjectName = functionObjectName;
		}
		
		public void setName(String name){
			_name = name;  
		}
		
		public String getName(){
			return _name;
		}
		
		public void setType(LEAF_TYPE type){
			_type = type;
		}
		
		public LEAF_TYPE getType(){
			return _type;
		}
		
		public String getConnectionTypeName() {
			return _connectionTypeName;
		}
		
		public String getConnectionName() {
			return _connectionName;
		}

		public String getProjectName() {
			return _projectName;
		}

		public String getFuncLibName() {
			return _funcLibName;
		}


		public String getFlowName() {
			return _flowName;
		}
		
		public String getComponentName() {
			return _componentName;
		}
		
		public String getFunctionName() {
			return _functionName;
		}

		public String getFunctionObjectName() {
			return _functionObjectName;
		}

		/**
		 * Private, so children are added only through the enclosing model's setData.
		 */
		private void addChild(ConnectionHolder c){
			_child.add(c);
		}
		
		public int getChildSize(){
			return _child.size();
		}
		
		/**
		 * Returns the first child matching both name and kind, or null.
		 */
		public ConnectionHolder getChild(String name, LEAF_TYPE type){
			for(ConnectionHolder ch : _child){
				if(ch.getName().equals(name) && ch.getType() == type){
					return ch;
				}
			}
			return null;
		}
		/**
		 * Returns the first child matching by name regardless of kind, or null.
		 */
		public ConnectionHolder getChild(String name){
			for(ConnectionHolder ch : _child){
				if(ch.getName().equals(name)){
					return ch;
				}
			}
			return null;
		}
		
		public int getChildIndex(String name){
			for(int i=0; i<_child.size(); i++){
				ConnectionHolder ch = _child.get(i);
				if(ch.getName().equals(name)){
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Only the upper bound is checked; a negative index reaches List.get and throws
		 * IndexOutOfBoundsException.
		 */
		public ConnectionHolder getChild(int index){
			if(index >= _child.size()){
				return null;
			}
			return _child.get(index);
		}
		
		public void removeAllChild(){
			_child.clear();
		}
		
		public String toString(){
			return _name;
		}

		@Override
		public int compareTo(Object o) {
			ConnectionHolder h = (ConnectionHolder)o;
			return _name.compareTo(h.getName());
		}

		public void setIcon(Icon icon){
			_icon = icon;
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
		
		private Icon getIcon(){
			// Flow, function, function-object and component nodes get fixed icons, so setIcon has
			// no visible effect on them. Connection-type, connection and property nodes show the
			// icon stored on them. A root in function mode therefore shows the function icon.
			if(_type == LEAF_TYPE.FLOW){
				return ICON_FLOW;
			}else if(_type == LEAF_TYPE.CONNECTIONTYPE){
				return _icon;
			}else if(_type == LEAF_TYPE.PROPERTY){
				return _icon;
			}else if(_type == LEAF_TYPE.FUNCTION){
				return ICON_FUNCTION; 
			}else if(_type == LEAF_TYPE.FUNCTION_OBJECT){
				return ICON_FUNCTION_OBJECT;
			}else if(_type == LEAF_TYPE.COMPONENT){
				return ICON_COMPONENT;
			}else if(_type == LEAF_TYPE.CONNECTION){
				return _icon;
			}else{
				return _icon;
			}
		}
	}
}
