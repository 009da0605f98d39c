/*
 * Lists, in a tree, each place in the current root context where a property refers to a chosen
 * connection entry, and opens that place in its editor on double-click. setConnectionEntry
 * searches property values for the connection name and keeps only hits whose property is a
 * connection property of the same type and name. It passes the remaining results to the tree model
 * and posts a usage message. The root context comes from selection events that reach valueChanged
 * and sets the search scope, the provider handed to the controller and the server background
 * colour. Home-node connect and disconnect events switch the controller's provider and recompute
 * menu enablement.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.ConnectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.ConnectionListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneEvent;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneListener;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.property.ConnectionProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.search.SearchUtil;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyDecorator;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.swing.tree.JTreeEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.dnd.DnDConstants;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class ConnectionHierarchyPane 
		extends JPanel 
		implements HomeNodeListener,
				   ApplicationListener,
				   InspectorPaneListener,
				   PropertyChangeListener, 
				   ConnectionListener, 
				   TreeSelectionListener 
{
	private DesignerApp _app;
	private ConnectionController _ctrl;
	private ConnectionHierarchyTreeModelViewTree _model;
	/**
	 * Scope for searches and navigation; only setRootContext assigns it, and that method also
	 * moves the home-node listener registration to match.
	 */
	private RootContext _root = null;
	private JTreeEx _tree;
	private ConnectionHierarchyMenu _menu;
	private JToolBar _toolBar;
	
	
	public ConnectionHierarchyPane(DesignerApp app) {
		super(new BorderLayout());
		_app = app;
		_ctrl = new ConnectionController(_app.getConnectionManager());
		_ctrl.addConnectionListener(this);
		
		_model = new ConnectionHierarchyTreeModelViewTree(_ctrl);

		_tree = new JTreeEx(_model);
		_tree.setRootVisible(false);
		_tree.setRightClickSelect(true);
		// Selection inside this pane's own tree only refreshes menu enablement through
		// doValueChanged; it never changes the root context.
		_tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				
				doValueChanged(e.getPath());
			}
		});
		//doubleclick
		_tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Reacts only to a double-click on a selected row while a root context is set; for
				// any node that is not a ConnectionHolder, ch stays null and nothing happens.
				if ( e.getClickCount()==2 && _root!=null && _tree.getSelectionPath() != null ) {
					Object o = _tree.getSelectionPath().getLastPathComponent();
					ConnectionHierarchyTreeModelViewTree.ConnectionHolder ch = null;
					if( o instanceof ConnectionHierarchyTreeModelViewTree.ConnectionHolder) {
						ch = (ConnectionHierarchyTreeModelViewTree.ConnectionHolder)o;
					}
					if ( ch!=null && ch.getResult()!=null ) {
						// The root context is made current before navigating so the editors opened
						// by search belong to it; if search cannot reach the flow, function or
						// object, an error dialog names the holder.
						_app.setCurrentContext(_root);
						if ( !search(_root, ch.getResult(), false) ) {
							MessageDialog.showError(1016, UI.LABEL_CONNECTION, ch.getName() );
						}					
						
					}
				}
			}
		});		
		_menu = new ConnectionHierarchyMenu(this);
		_tree.addMenuProvider(JTreeEx.class, _menu);
		_tree.setDragAction(DnDConstants.ACTION_COPY_OR_MOVE);
		
		add(new JScrollPane(_tree));
	}
	
	private ConnectionEntry _connectionEntry;
	
	/**
	 * A null entry is ignored, so reSearch does nothing before the first entry arrives. The entry
	 * and the model's name are stored before the licence check, so reSearch can repeat the call
	 * and the tree label changes even when the check stops the search.
	 */
	public void setConnectionEntry(ConnectionEntry connectionEntry) {
		if (connectionEntry == null) {
			return;
		}
		long start = System.currentTimeMillis();

		_connectionEntry = connectionEntry;
		
		String targetConnectionType = _connectionEntry.getConnectionType();
		String targetConnectionName = _connectionEntry.getName();
		_model.setName(targetConnectionName);
			
		// A false result from the model is reported as an unlicensed connection; the model keeps
		// its earlier results and the wait cursor is never set.
		if ( !_model.setConnectionType(targetConnectionType)) {
			this.writeMessage(String.format("This Connection is not licensed."), 3);
			return;
		}
		
		
		// The search matches property values equal to the connection name, case-sensitively and
		// without regular expressions. A name match alone does not show that the property is a
		// connection reference, so the loop below checks each hit.
		SearchEngine se = new SearchEngine(_root);
		SearchOptionEx option = new SearchOptionEx(2);
		option.setSearchDescription(false);
		option.setPowerSearch(false);
		option.setCaseSensitive(true);
		option.setUseRegexp(false);
		option.setSearchTarget(7);
		
		List<SearchResult> deleteList = new ArrayList<SearchResult>();
		
		try {
			
			Application.getInstance().getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			List res = se.searchProperty(targetConnectionName, 7, option);
			int resSize = res.size(); 
			// keep only results whose property really refers to the target connection
			for (int i = 0; i < resSize; ++i) {
				// A result is kept by continue and dropped by reaching deleteList.add; a result
				// that resolves to neither a flow nor a composite function also takes continue and
				// is kept.
				SearchResult sr = (SearchResult)res.get(i);
				Flow flow =  SearchUtil.getTargetFlow(_root, sr);
				if (flow != null) {
					Component component = flow.getComponent(sr.getObjectName1());
					String function = sr.getObjectName2();
					// A null second object name means the property belongs to the flow component
					// itself; otherwise it belongs to an object in that component's mapper, found
					// through the Mappings attribute.
					if ( function == null ) {
						Property prop = component.getProperty(sr.getPropertyName());
						if ( isTargetConnectionProperty(prop, targetConnectionName, targetConnectionType)) {
							continue;
						}
					}
					else {
						Property prop = ((FlowMappings)component.getAttribute(Mappings.KEY)).getObject(function).getProperty(sr.getPropertyName());
						if ( isTargetConnectionProperty(prop, targetConnectionName, targetConnectionType)) {
							continue;
						}
					}
				}
				else {
					// Results that do not resolve to a flow are looked up as objects inside a
					// composite function.
					CompositeFunction function = SearchUtil.getTargetFunction(_root, sr);
					if (function == null) {
						continue;
					}
					else {
						BaseObject functionObject = function.getObject(sr.getObjectName1());
						Property prop = functionObject.getProperty(sr.getPropertyName());
						if ( isTargetConnectionProperty(prop, targetConnectionName, targetConnectionType)) {
							continue;
						}
					}	
				}
				deleteList.add(sr);
			}
			// Removal waits until after the loop because the loop indexes res up to a fixed size;
			// removing inside it would shift later entries and skip them.
			res.removeAll(deleteList);
			
			// The constructor hides the root row; from the first completed search on it stays
			// visible.
			_tree.setRootVisible(true);
			_model.setConnections(res);
			_model.refresh();
			
			// Zero hits post MSG_CONNECTION_NOTUSE with the name; otherwise MSG_CONNECTION_USE
			// gets the name and the count as text, e.g. 3 hits give the arguments (name, "3").
			if ( res.size() == 0 ) {
				this.writeMessage(MessageFormat.format(UI.MSG_CONNECTION_NOTUSE, targetConnectionName));
			}
			else {
				this.writeMessage(MessageFormat.format(UI.MSG_CONNECTION_USE, targetConnectionName, String.valueOf(res.size())));
			}
			this.writeMessage(String.format("Connection hierarchy search time : %d ms", System.currentTimeMillis() - start));
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// The default cursor and the server colour are restored whether the search finished or
			// threw.
			Application.getInstance().getMainFrame().setCursor(Cursor.getDefaultCursor());
			setColor();
		}
		
	}
	
	/**
	 * Returns true only when the property's type is "connection", it is a PropertyDecorator
	 * wrapping a ConnectionProperty, and both the wrapped connection type and its string value
	 * equal the targets. Any other property shape returns false.
	 */
	private boolean isTargetConnectionProperty(Property prop, String targetConnectionName, String targetConnectionType) {
		String type = prop.getType();
		if ( "connection".equals(type)) {
			if( prop instanceof PropertyDecorator ) {
				PropertyDecorator pd = (PropertyDecorator)prop;
				if( pd.getWrappedProperty() instanceof ConnectionProperty) {
					ConnectionProperty cp = (ConnectionProperty)pd.getWrappedProperty();
					String connectionType = cp.getConnectionType();
					if(targetConnectionType.equals(connectionType) && targetConnectionName.equals(cp.getValueAsString())){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	
	public ConnectionController getController() {
		return _ctrl;
	}
	
	public RootContext getRootContext() {
		return _root;
	}
	
	/**
	 * Setting the same context again does nothing. Otherwise the home-node listener moves from the
	 * old root to the new one, so connect and disconnect events arrive only for the current root.
	 * The controller gets the new root's provider, or null when there is no root.
	 */
	private void setRootContext(RootContext root) {
		if (_root == root) return;
		if (_root != null) {
			if (_root instanceof HomeNode) {
				((HomeNode)_root).removeHomeNodeListener(this);
			}
		}
		_root = root;
		if (_root != null) {
			if (_root instanceof HomeNode) {
				((HomeNode)_root).addHomeNodeListener(this);
			}
		}
		ConnectionProvider cp = (_root == null ? null : _root.getConnectionProvider());
		_ctrl.setConnectionProvider(cp);
		// The first-level expansion and the menu state are rebuilt after the provider has changed,
		// because both depend on it.
		setupInitialState();
		_menu.calcEnabled();
	}
	
	/**
	 * Only a ServerHomeNode root changes the colour; with any other root or none, the tree keeps
	 * its current background.
	 */
	private void setColor() {
		if (_root != null) {
			if (_root instanceof ServerHomeNode) {
				ServerHomeNode serverHomeNode = (ServerHomeNode) _root;
				setServerBackgroundColor(
						getServerBackgroundColor(serverHomeNode)
				);
			}
		}
	}
	
	public void initMenuProvider(MenuProvider provider) {
		_menu.initMenuProvider(provider);
		
		_toolBar = new JToolBar();
		_toolBar.add(provider.getAction("ConnectionHierarchy.Select"));
		_toolBar.add(provider.getAction("ConnectionHierarchy.Refresh"));
		this.add(_toolBar, BorderLayout.NORTH);
	}
	
	public JToolBar getToolBar() {
		return _toolBar;
	}
	
	public void collectProfile(UserProfile profile) {
		profile.set("ConnectionHierarchyPane.toolBarVisible", _toolBar.isVisible());
	}
	
	public void setupProfile(UserProfile profile) {
		_toolBar.setVisible(profile.getBoolean("ConnectionHierarchyPane.toolBarVisible", true));
	}
	
	public void reSearch(){
		setConnectionEntry(_connectionEntry);
	}
	
	public ConnectionEntry getConnectionEntry(){
		return _connectionEntry;
	}
	
	/**
	 * Builds a path whose first element is the model object itself and expands its first child
	 * when getChild returns one.
	 */
	private void setupInitialState() {
		ConnectionHierarchyTreeModelViewTree model = (ConnectionHierarchyTreeModelViewTree)_tree.getModel();
		TreePath path = new TreePath(model);
		
		Object obj = model.getChild(model, 0);
		if (obj != null) {
			path = path.pathByAddingChild(obj);
			_tree.expandPath(path);
		}
	}
	/**
	 * Stays white unless the node is a connected ServerHomeNode with a non-empty colour string,
	 * which is parsed as hex; a disconnected server stays white even when a colour is set.
	 */
	private Color getServerBackgroundColor(
			HomeNode node
	) {
		Color backgroundColor = Color.WHITE;
		if (node instanceof ServerHomeNode) {
			ServerHomeNode serverHomeNode = (ServerHomeNode) node;
			String color = serverHomeNode.getBackgroundColorString();
			if (!StringUtil.isEmpty(color)) {
				if (serverHomeNode.isConnected()) {
					backgroundColor = ParserUtil.hexStringToColor(color);
				}
			}
		}
		return backgroundColor;
	}
	
	/**
	 * The renderer must be a DefaultTreeCellRenderer. Its non-selection background is set to the
	 * tree's, so unselected rows do not paint in the old colour, and the renderer is then
	 * installed again on the tree.
	 */
	public void setServerBackgroundColor(
			Color backgroundColor
	) {
		_tree.setBackground(backgroundColor);
		TreeCellRenderer renderer = _tree.getCellRenderer();
		
		((DefaultTreeCellRenderer) renderer).setBackgroundNonSelectionColor(
				backgroundColor
		);
		
		_tree.setCellRenderer(renderer);
	}
	
	private void doValueChanged(TreePath path) {
		_menu.calcEnabled();
	}

	/**
	 * Connection events are received, but none of them changes this pane's state.
	 */
	@Override
	public void providerChanged(ConnectionEvent e) {
		
	}

	@Override
	public void connectionAdded(ConnectionEvent e) {
		
	}

	@Override
	public void connectionChanged(ConnectionEvent e) {
		
	}

	@Override
	public void connectionUpdated(ConnectionEvent e) {
		
	}

	@Override
	public void connectionRemoved(ConnectionEvent e) {
		
	}
	
	/**
	 * Posts with message type 1; the two-argument form lets callers choose another type, as the
	 * licence message does with 3.
	 */
	private void writeMessage(String message) {
		writeMessage(message, 1);
	}	
	private void writeMessage(String message, int type) {
		_app.postMessage(new Message(message, type));
	}

	

	/**
	 * On connect, the controller takes the current root's provider, and the first-level expansion
	 * and menu enablement are rebuilt.
	 */
	@Override
	public void connected(HomeNodeEvent e) {
		
		HomeNode sender = e.getHomeNode();
		_ctrl.setConnectionProvider(_root.getConnectionProvider());		
		setupInitialState();		
		_menu.calcEnabled();
	}

	/**
	 * After a disconnect the controller has no provider until the next connect or root change.
	 */
	@Override
	public void disconnected(HomeNodeEvent e) {
		
		_ctrl.setConnectionProvider(null);
		_menu.calcEnabled();
	}

	@Override
	public void refreshed(HomeNodeEvent e) {
		
	}

	@Override
	public void propertyEditableChanging(InspectorPaneEvent e) {
		
	}

	@Override
	public void propertyEditableChanged(InspectorPaneEvent e) {
		
	}

	@Override
	public void propertyChanged(PropertyChangeEvent event) {
		
	}

	@Override
	public void propertyChanging(PropertyChangeEvent event)
			throws PropertyChangeVetoException {
				
	}

	/**
	 * Follows selection in any tree this pane is registered with: the root context owning the
	 * selected node becomes this pane's root, except that a HistoryContext sets it to null. A null
	 * path is ignored.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) {

		TreePath path = e.getPath();
		if ( path == null ) return;
		
		RootContext rc = TreeUtil.getRootContext(path.getLastPathComponent());
		
		if (rc instanceof HistoryContext) {
			setRootContext(null);
		}
		else {
			setRootContext(rc);
		}		
	}

	@Override
	public void stateChanged(ApplicationEvent e) {
		
	}

	/**
	 * The hierarchy tree is enabled only while the application's current root context is the one
	 * this pane searched.
	 */
	@Override
	public void switchContext(ApplicationEvent e) {
		_tree.setEnabled(_app.getCurrentRootContext() == _root);
	}
	
	/**
	 * Defers the change to a later event-queue turn, after the context switch the caller has just
	 * made. endUpdate sits in finally so a failure in clear or addObject does not leave the
	 * selection in update mode.
	 */
	private void updateSelection(final Selection sel, final BaseObject obj) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sel.beginUpdate();
				try {
					sel.clear();
					sel.addObject(obj);
				}
				finally {
					sel.endUpdate();
				}
			}
		});
	}
	
	/**
	 * Opens the editor for a search result, selects the matching object and returns false when the
	 * project, flow, component, mapper object, library, function or object cannot be found.
	 * bMapperMode forces the mapper to open even without a second object name; this pane passes
	 * false.
	 */
	private boolean search(
			RootContext rc, 
			SearchResult sr, 
			boolean bMapperMode
	) {
		Application app = Application.getInstance();
		
		if (sr == null) return false;
		
		if (sr.isProject()) {
			Project project = SearchUtil.getTargetProject(rc, sr);
			if (project == null) return false;
			
			if (sr.getFlowName() == null) {
				app.setCurrentContext(project.getBinderContext());
				return true;
			}

			Flow flow = project.getFlow(sr.getFlowName());
			if (flow == null) return false;
			
			// A flow-level hit or a flow variable opens the flow itself without selecting
			// anything.
			if (sr.getObjectName1() == null || SearchUtil.TYPE_FLOWVAR.equals(sr.getObjectType())) {
				app.setCurrentContext(flow.getContext());
				return true;
			}
			else {
				Component c = (Component) flow.getObject(sr.getObjectName1());
				
				Mappings m = (c == null ? null : (Mappings) c.getAttribute(Mappings.KEY));
				// With a mapper and a second object name, the mapper opens and that object is
				// scrolled to and selected. With bMapperMode and no second name, the mapper opens
				// and the result depends only on the component existing.
				if (m != null && (sr.getObjectName2() != null || bMapperMode)) {
					app.setCurrentContext(m.getContext());
					if (sr.getObjectName2() != null) {
						Selection sel = m.getContext().getFrameContent().getSelection();
						BaseObject obj = m.getObject(sr.getObjectName2());
						if (obj != null) {
							m.getContext().getFrameContent().getPanel().scrollRectToVisible(obj);
							updateSelection(sel, obj);
						}
						return (obj != null);
					}
				}
				else {
					app.setCurrentContext(flow.getContext());
					// A qualified external-variable name is cut at the first dot, e.g. "ev.field"
					// becomes "ev". The external variables component found under that name
					// replaces c as the object to select.
					if (SearchUtil.TYPE_EXVAR.equals(sr.getObjectType())) {
						String evName = sr.getObjectName1();
						int idx = evName.indexOf('.');
						if (idx != -1) evName = evName.substring(0, idx);
						c = flow.getExternalVariablesComponent(evName);
					}
					if (c != null) {
						Selection sel = flow.getContext().getFrameContent().getSelection();
						flow.getContext().getFrameContent().getPanel().scrollRectToVisible(c);
						updateSelection(sel, c);
					}
				}
				
				return (c != null);
			}
		}
		else if (sr.isFunctionLib()) {
			FunctionLib lib = SearchUtil.getTargetFunctionLib(rc, sr);
			if (lib == null) return false;
			
			if (sr.getFunctionName() == null) {
				app.setCurrentContext(lib.getBinderContext());
				return true;
			}
			
			CompositeFunction func = lib.getFunction(sr.getFunctionName());
			if (func == null) return false;
			
			app.setCurrentContext(func.getContext());
			
			// A function-level hit or a function variable needs no object selection.
			if (sr.getObjectName1() == null || SearchUtil.TYPE_FUNCVAR.equals(sr.getObjectType())) {
				app.setCurrentContext(func.getContext());
				return true;
			}
			else {
				BaseObject obj = func.getObject(sr.getObjectName1());
				if (obj != null) {
					Selection sel = func.getContext().getFrameContent().getSelection();
					func.getContext().getFrameContent().getPanel().scrollRectToVisible(obj);
					updateSelection(sel, obj);
				}
				return (obj != null);
			}			
		}
		return false;
	}	
	
}
