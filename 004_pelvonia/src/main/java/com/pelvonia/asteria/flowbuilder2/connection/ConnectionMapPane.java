/*
 * Shows, as a tree, the connection-typed properties set on the objects of the flow or composite
 * function picked in another tree, and lets the user jump to where a connection is used. When
 * notified through valueChanged, the pane resolves the RootContext and swaps its HomeNode listener
 * and the controller's ConnectionProvider. It then rebuilds leaf maps through setFlow or
 * setCompositeFunction, both of which use getConnectionEntryData, and hands them to the tree
 * model. Selecting a leaf in the inner tree caches its ConnectionEntry for the menu.
 * Double-clicking a property leaf looks up the project or function library by name and switches
 * the application's current context there.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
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
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.property.ConnectionProperty;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchUtil;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.swing.tree.JTreeEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class ConnectionMapPane extends JPanel implements HomeNodeListener, ApplicationListener,
		InspectorPaneListener, PropertyChangeListener, ConnectionListener, TreeSelectionListener {
	/**
	 * Used here only to post messages and to reach the connection manager at construction.
	 */
	private DesignerApp _app;

	/**
	 * Wraps the application's connection manager; its ConnectionProvider is replaced whenever the
	 * root or connection state changes, and both leaf building and doValueChanged read it.
	 */
	private ConnectionController _ctrl;

	/**
	 * Receives the leaf maps built by setFlow or setCompositeFunction and is refreshed after each
	 * rebuild.
	 */
	private ConnectionMapTreeModelViewTree _model;

	/**
	 * Home Node 의 RootContext
	 */
	private RootContext _root = null; //Home Node

	private JTreeEx _tree;

	private ConnectionMapMenu _menu;

	private JToolBar _toolBar;

	/**
	 * After setFlow or setCompositeFunction, at most one of _flow and _function is non-null, and
	 * reSearch relies on this to decide which one to rebuild.
	 */
	private Flow _flow;

	private CompositeFunction _function;

	public ConnectionMapPane(DesignerApp app) {
		super(new BorderLayout());
		_app = app;
		_ctrl = new ConnectionController(_app.getConnectionManager());
		// The pane registers for connection events, but every ConnectionListener callback below is
		// empty.
		_ctrl.addConnectionListener(this);
		_model = new ConnectionMapTreeModelViewTree(_ctrl);
		_tree = new JTreeEx(_model);
		_tree.setRootVisible(false);
		_tree.setRightClickSelect(true);

		// Selection in this pane's own tree only updates the cached ConnectionEntry; root-context
		// switching comes through the public valueChanged.
		_tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				doValueChanged(e.getPath());
			}
		});

		_tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Navigation needs a double click, a current root and a selected row.
				if (e.getClickCount() == 2 && _root != null && _tree.getSelectionPath() != null) {
					Object o = _tree.getSelectionPath().getLastPathComponent();
					ConnectionMapTreeModelViewTree.ConnectionHolder ch = null;
					if (o instanceof ConnectionMapTreeModelViewTree.ConnectionHolder) {
						ch = (ConnectionMapTreeModelViewTree.ConnectionHolder) o;
					}

					// Only PROPERTY leaves can be navigated; other holder types and plain nodes
					// are ignored.
					if(ch == null || ch.getType() != ConnectionMapTreeModelViewTree.LEAF_TYPE.PROPERTY) {
						return;
					}
					String projectName = ch.getProjectName();
					String functionLibName = ch.getFuncLibName();
					String flowName = ch.getFlowName();
					String componentName = ch.getComponentName();
					String functionName = ch.getFunctionName();
					String functionObjectName = ch.getFunctionObjectName();
					// A non-empty project name means the leaf came from a flow; otherwise it is
					// treated as a function-library leaf. Either way, error 1016 is shown with the
					// leaf name when the search returns false.
					if (!StringUtil.isEmpty(projectName)) {
						if(!searchProject(_root, projectName, flowName, componentName, functionName)){
							MessageDialog.showError(1016, UI.LABEL_CONNECTION, ch.getName());
						}
					} else {
						if(!searchFunctionLib(_root, functionLibName, functionName, functionObjectName)){
							MessageDialog.showError(1016, UI.LABEL_CONNECTION, ch.getName());
						}
					}
				}
			}
		});

		_menu = new ConnectionMapMenu(this);
		_tree.addMenuProvider(JTreeEx.class, _menu);
		_tree.setDragAction(3);
		add(new JScrollPane(_tree));
	}

	/**
	 * Rebuilds the leaf list for a flow and clears any composite function so reSearch rebuilds
	 * this flow.
	 */
	public void setFlow(Flow flow) {
		_flow = flow;
		_function = null;
		_model.setFlow(_flow);
		List<Map<String, Object>> treeData = new ArrayList<>();
		// Without an owner project the list stays empty, but the model is still reset below.
		if (_flow != null && _flow.getOwnerProject() != null) {
			BaseObject baseObject;
			Property prop;
			Iterator iterator = _flow.objects();
			while (iterator.hasNext()) {
				String propType;
				Object popValue;
				baseObject = (BaseObject) iterator.next();
				if (baseObject instanceof Component) {
					Component component = (Component) baseObject;
					// A component carrying a Mappings attribute has the properties of its mapped
					// functions scanned instead of its own; the continue at the end of this block
					// skips the component's own properties.
					Object mapObject = component.getAttribute(Mappings.KEY);
					if (mapObject != null) {
						FlowMappings flowMappings = (FlowMappings) mapObject;
						Iterator functionIterator = flowMappings.objects();
						while (functionIterator.hasNext()) {
							Function function = (Function) functionIterator.next();
							Iterator propIterator = function.getProperties();
							while (propIterator.hasNext()) {
								prop = (Property) propIterator.next();
								propType = prop.getType();
								popValue = prop.getValue();
								// Only properties whose type is "connection" and whose value is
								// non-null become leaves.
								if (popValue != null && "connection".equals(propType)) {
									Map<String, Object> leafData = new HashMap<>();
									// Assumes the property is a FlowProperty wrapping a
									// ConnectionProperty, which supplies the connection type.
									String connectionType = ((ConnectionProperty) ((FlowProperty)prop).getWrappedProperty()).getConnectionType();
									String connectionName = popValue.toString();
									leafData = getConnectionEntryData(connectionType, connectionName, prop.getName(),
											component.getName(), function.getName(), null);
									// A null result (no provider, unknown entry or failed lookup)
									// drops the leaf silently.
									if (leafData != null) {
										treeData.add(leafData);
									}
								}
							}
						}
						continue;
					}
					Iterator propIterator = component.getProperties();
					while (propIterator.hasNext()) {
						prop = (Property) propIterator.next();
						propType = prop.getType();
						popValue = prop.getValue();
						if (popValue != null && "connection".equals(propType)) {
							Map<String, Object> leafData = new HashMap<>();
							String connectionType = ((ConnectionProperty) ((ComponentProperty)prop).getWrappedProperty()).getConnectionType();
							String connectionName = popValue.toString();
							leafData = getConnectionEntryData(connectionType, connectionName, prop.getName(),
									component.getName(), null, null);
							if (leafData != null) {
								treeData.add(leafData);
							}
						}
					}
				}
			}
		}
		// The root is shown even when no leaves were found, unlike setCompositeFunction.
		_tree.setRootVisible(true);
		_model.setData(treeData);
		_model.refresh();
	}

	/**
	 * Rebuilds the leaf list for a composite function and clears any flow. A null function yields
	 * an empty list, which is how reSearch empties the tree when both fields are null.
	 */
	public void setCompositeFunction(CompositeFunction function) {
		_flow = null;
		_function = function;
		_model.setFunction(_function);
		List<Map<String, Object>> treeData = new ArrayList<>();
		if (_function != null && _function.getOwnerLib() != null) {
			BaseObject baseObject;
			Property prop;
			Iterator iterator = _function.objects();
			while (iterator.hasNext()) {
				String propType;
				Object popValue;
				baseObject = (BaseObject) iterator.next();
				// Only Function objects inside the composite are scanned; their name goes into the
				// funcObject slot, not the function slot.
				if (baseObject instanceof Function) {
					Function func = (Function) baseObject;
					Iterator propIterator = func.getProperties();
					while (propIterator.hasNext()) {
						prop = (Property) propIterator.next();
						propType = prop.getType();
						popValue = prop.getValue();
						if (popValue != null && "connection".equals(propType)) {
							Map<String, Object> leafData = new HashMap<>();
							String connectionType = ((ConnectionProperty) ((FlowProperty)prop).getWrappedProperty()).getConnectionType();
							String connectionName = popValue.toString();
							leafData = getConnectionEntryData(connectionType, connectionName, prop.getName(), null,
									null, func.getName());
							if (leafData != null) {
								treeData.add(leafData);
							}
						}
					}
				}
			}
		}
		// The root is hidden when there are no leaves.
		_tree.setRootVisible(treeData.size() != 0);
		_model.setData(treeData);
		_model.refresh();
	}

	/**
	 * Builds one leaf map with "type", "connection", "property" and "connectionOwnerType" ("user"
	 * or "system" from the entry), plus "component", "function" and "funcObject" only when given.
	 * For example, type "jdbc", name "main", property "ds" and component "c1" produce {type=jdbc,
	 * connection=main, component=c1, property=ds, connectionOwnerType=user} for a user-defined
	 * entry.
	 */
	private Map<String, Object> getConnectionEntryData(String connectionType, String connectionName, String propertyName,
					String componentName, String functionName, String functionObjectName) {
		Map<String, Object> leafData = new HashMap<>();
		try {
			ConnectionProvider connectionProvider = _ctrl.getConnectionProvider();
			// A disconnected pane has no provider, so every leaf is dropped until connected
			// installs one.
			if (connectionProvider == null) {
				return null;
			}
			ConnectionEntry entry = connectionProvider.getConnectionEntry(connectionType, connectionName);
			if (entry == null) {
				return null;
			}
			if(entry.isUserDefined()) {
				leafData.put("connectionOwnerType", "user");
			}else {
				leafData.put("connectionOwnerType", "system");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		leafData.put("type", connectionType);
		leafData.put("connection", connectionName);
		if (componentName != null) {
			leafData.put("component", componentName);
		}
		if (functionName != null) {
			leafData.put("function", functionName);
		}
		if (functionObjectName != null) {
			leafData.put("funcObject", functionObjectName);
		}
		leafData.put("property", propertyName);
		return leafData;
	}

	public ConnectionController getController() {
		return _ctrl;
	}

	public RootContext getRootContext() {
		return _root;
	}

	/**
	 * Listener, provider and reset work happens only when the root actually changes; the flow or
	 * function is reloaded on every call when the selected object has one.
	 */
	private void setRootContext(RootContext root, Object object) {
		if (_root != root) {
			if (_root != null && _root instanceof HomeNode) {
				((HomeNode) _root).removeHomeNodeListener(this);
			}

			_root = root;

			if (_root != null && _root instanceof HomeNode) {
				((HomeNode) _root).addHomeNodeListener(this);
			}

			// The provider comes from the new root, so a null root leaves the controller without
			// one.
			ConnectionProvider cp = _root == null
					? null
					: _root.getConnectionProvider();

			_ctrl.setConnectionProvider(cp);
			// Empties the tree and disables the menu before the new object, if any, is loaded
			// below.
			setupInitialState();
		}
		if (object instanceof FlowContext) {
			setFlow(((FlowContext) object).getFlow());
		} else if (object instanceof FunctionContext) {
			setCompositeFunction(((FunctionContext) object).getFunction());
		}
		// Recomputes menu state after the reload, since setupInitialState may have disabled it.
		_menu.calcEnabled();
	}

	private void setColor() {
		// Only server home nodes get a custom background.
		if(_root != null &&_root instanceof ServerHomeNode) {
			ServerHomeNode serverHomeNode = (ServerHomeNode)_root;
			setServerBackgroundColor(getServerBackgroundColor(serverHomeNode));
		}
	}

	/**
	 * Must run before getToolBar, collectProfile or setupProfile are used, because _toolBar is
	 * only created here.
	 */
	public void initMenuProvider(MenuProvider provider) {
		_menu.initMenuProvider(provider);
		_toolBar = new JToolBar();
		_toolBar.add(provider.getAction("ConnectionMap.Select"));
		_toolBar.add(provider.getAction("ConnectionMap.Refresh"));
		add(_toolBar, BorderLayout.NORTH);
	}

	public JToolBar getToolBar() {
		return _toolBar;
	}

	public void collectProfile(UserProfile profile) {
		// Stores toolbar visibility under a pane-specific key.
		profile.set("ConnectionMapPane.toolBarVisible", _toolBar.isVisible());
	}

	public void setupProfile(UserProfile profile) {
		// Defaults to visible when the profile has no stored value.
		_toolBar.setVisible(profile.getBoolean("ConnectionMapPane.toolBarVisible", true));
	}

	/**
	 * Re-reads the current flow or function so the leaves reflect the current properties and
	 * provider.
	 */
	public void reSearch() {
		if (_flow != null) {
			setFlow(_flow);
		} else {
			setCompositeFunction(_function);
		}
	}

	/**
	 * Clearing both fields first makes reSearch call setCompositeFunction(null), which empties the
	 * tree.
	 */
	private void setupInitialState() {
		_flow = null;
		_function = null;
		reSearch();
		_menu.enable(false);
	}

	/**
	 * Falls back to white unless the node is a connected ServerHomeNode with a non-empty color
	 * string, which is parsed as hex.
	 */
	private Color getServerBackgroundColor(HomeNode node) {
		Color backgroundColor = Color.WHITE;
		if(node instanceof ServerHomeNode) {
			ServerHomeNode serverHomeNode = (ServerHomeNode) node;
			String color = serverHomeNode.getBackgroundColorString();
			if(!StringUtil.isEmpty(color) && serverHomeNode.isConnected()) {
				backgroundColor = ParserUtil.hexStringToColor(color);
			}
		}
		return backgroundColor;
	}

	public void setServerBackgroundColor(Color backgroundColor) {
		_tree.setBackground(backgroundColor);
		// Assumes the renderer is a DefaultTreeCellRenderer; setting it again makes the tree pick
		// up the new non-selection color.
		TreeCellRenderer renderer = _tree.getCellRenderer();
		((DefaultTreeCellRenderer)renderer).setBackgroundNonSelectionColor(backgroundColor);
		_tree.setCellRenderer(renderer);
	}

	/**
	 * Entry of the connection selected in this pane's tree, or null; the menu reads it through
	 * canShowConnection and getConnectionEntry.
	 */
	private ConnectionEntry _targetConnectionEntry = null;

	/**
	 * 트리에서 ConnectionHolder가 선택되어 접속 엔트리를 얻은 경우에만 true를 반환한다.
	 */
	public boolean canShowConnection() {
		return _targetConnectionEntry != null;
	}

	public ConnectionEntry getConnectionEntry() {
		return _targetConnectionEntry;
	}

	private void doValueChanged(TreePath path) {
		// Cleared first so that a non-connection row, a missing type, no provider or an
		// IOException all leave it null.
		_targetConnectionEntry = null;

		if (path != null) {
			Object pathObject = path.getLastPathComponent();

			if (pathObject instanceof ConnectionMapTreeModelViewTree.ConnectionHolder) {
				ConnectionMapTreeModelViewTree.ConnectionHolder connectionHolder = (ConnectionMapTreeModelViewTree.ConnectionHolder) pathObject;

				String connectionType = connectionHolder.getConnectionTypeName();

				if (connectionType != null) {
					String connectionName = connectionHolder.getConnectionName();
					try {
						ConnectionProvider connectionProvider = _ctrl.getConnectionProvider();
						if (connectionProvider != null) {
							_targetConnectionEntry = connectionProvider
									.getConnectionEntry(connectionType, connectionName);
						}
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		// Menu state follows the new selection even when no entry was found.
		_menu.calcEnabled();
	}

	private void writeMessage(String message) {
		writeMessage(message, 1);
	}

	/**
	 * Wraps the text in a Message of the given type and posts it through the application; the
	 * one-argument form uses type 1.
	 */
	private void writeMessage(String message, int type) {
		_app.postMessage(new Message(message, type));
	}

	public void stateChanged(ApplicationEvent e) {
	}

	public void switchContext(ApplicationEvent e) {
	}

	public void providerChanged(ConnectionEvent e) {
	}

	public void connectionAdded(ConnectionEvent e) {
	}

	public void connectionChanged(ConnectionEvent e) {
	}

	public void connectionUpdated(ConnectionEvent e) {
	}

	public void connectionRemoved(ConnectionEvent e) {
	}

	/**
	 * Called only while _root is a HomeNode this pane listens to, so _root is non-null here; the
	 * provider is reloaded and the tree reset.
	 */
	public void connected(HomeNodeEvent e) {
		e.getHomeNode();
		_ctrl.setConnectionProvider(_root.getConnectionProvider());
		setupInitialState();
		_menu.calcEnabled();
	}

	/**
	 * Drops the provider so later lookups return nothing; the existing leaves stay until the next
	 * rebuild.
	 */
	public void disconnected(HomeNodeEvent e) {
		_ctrl.setConnectionProvider(null);
		_menu.calcEnabled();
	}

	public void refreshed(HomeNodeEvent e) {
	}

	public void propertyEditableChanging(InspectorPaneEvent e) {
	}

	public void propertyEditableChanged(InspectorPaneEvent e) {
	}
	@Override
	public void propertyChanged(PropertyChangeEvent event) {
	}
	@Override
	public void propertyChanging(PropertyChangeEvent event) throws PropertyChangeVetoException {
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// 선택 변경 시 선택된 경로의 RootContext를 사용
		TreePath path = e.getPath();
		// A selection event without a path is ignored and keeps the current root.
		if (path == null) {
			return;
		}
		RootContext rc = TreeUtil.getRootContext(path.getLastPathComponent());
		// History contexts clear the root, which empties the tree, and no object is loaded.
		if (rc instanceof HistoryContext) {
			setRootContext(null, null);
		} else {
			setRootContext(rc, path.getLastPathComponent());
		}
	}

	/**
	 * Deferred with invokeLater; beginUpdate and endUpdate bracket the change so the clear and add
	 * form one batch, and finally closes the batch even if addObject throws.
	 */
	private void updateSelection(final Selection sel, final BaseObject obj) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sel.beginUpdate();
				try {
					sel.clear();
					sel.addObject(obj);
				} finally {
					sel.endUpdate();
				}
			}
		});
	}

	/**
	 * Opens the deepest level that has a name: a blank flow name opens the project binder and a
	 * blank component name opens the flow, both returning true. A named level that is missing
	 * returns false. For example, project "p" with flow "f" and no component opens f's context and
	 * returns true.
	 */
	private boolean searchProject(RootContext rc, String projectName, String flowName, String componentName,
			String functionName) {
		Application app = Application.getInstance();
		if (StringUtil.isEmpty(projectName)) {
			return false;
		}
		Project project = SearchUtil.getTargetProject(rc, projectName);
		if (project == null) {
			return false;
		}
		if (StringUtil.isEmpty(flowName)) {
			app.setCurrentContext(project.getBinderContext());
			return true;
		}
		Flow flow = project.getFlow(flowName);
		if (flow == null) {
			return false;
		}
		if (StringUtil.isEmpty(componentName)) {
			app.setCurrentContext(flow.getContext());
			return true;
		}

		// With a Mappings attribute and a function name, the mapping context opens and the
		// function is scrolled to and selected. Otherwise the flow context opens and the component
		// is selected when it exists.
		Component c = (Component) flow.getObject(componentName);
		Mappings m = c == null ? null : (Mappings) c.getAttribute(Mappings.KEY);
		if (m != null && functionName != null) {
			app.setCurrentContext(m.getContext());
			if (functionName != null) {
				Selection sel = m.getContext().getFrameContent().getSelection();
				BaseObject obj = m.getObject(functionName);
				if (obj != null) {
					m.getContext().getFrameContent().getPanel().scrollRectToVisible(obj);
					updateSelection(sel, obj);
				}
				return obj != null;
			}
		} else {
			app.setCurrentContext(flow.getContext());
			if (c != null) {
				Selection sel = flow.getContext().getFrameContent().getSelection();
				flow.getContext().getFrameContent().getPanel().scrollRectToVisible(c);
				updateSelection(sel, c);
			}
		}
		// Reached only outside the mapping branch, so the result reports whether the component was
		// found.
		return c != null;
	}

	/**
	 * Works like searchProject for function libraries: the library binder opens for a blank
	 * function name, the function context for a blank object name, and otherwise the named object
	 * is scrolled to and selected. The result is false when any named level is missing.
	 */
	private boolean searchFunctionLib(RootContext rc, String functionLibName, String functionName, String objectName) {
		Application app = Application.getInstance();
		if (StringUtil.isEmpty(functionLibName)) {
			return false;
		}
		FunctionLib lib = SearchUtil.getTargetFunctionLib(rc, functionLibName);
		if (lib == null) {
			return false;
		}
		if (StringUtil.isEmpty(functionName)) {
			app.setCurrentContext(lib.getBinderContext());
			return true;
		}
		CompositeFunction func = lib.getFunction(functionName);
		if (func == null) {
			return false;
		}
		// The function context opens before the object lookup, so it stays open even when the
		// object is not found and false is returned.
		app.setCurrentContext(func.getContext());
		if (StringUtil.isEmpty(objectName)) {
			app.setCurrentContext(func.getContext());
			return true;
		}
		BaseObject obj = func.getObject(objectName);
		if (obj != null) {
			Selection sel = func.getContext().getFrameContent().getSelection();
			func.getContext().getFrameContent().getPanel().scrollRectToVisible(obj);
			updateSelection(sel, obj);
		}
		return obj != null;
	}
}
