/*
 * Shows, in a tree, which flows use a chosen flow, and opens the places those uses point to. The
 * pane follows a root context taken from tree selection events (valueChanged) and listens to that
 * context's connect and disconnect events when it is a HomeNode. setFlow fills the model with
 * UseFlowUtil.searchFlow results for the chosen flow within that context. Selecting a holder node
 * enables menu actions through setMenuEnable, and a double click, openTarget and openSelectedFlow
 * each hand a SearchResult to search, which switches the application's current context and selects
 * the found component or mapper object. Most actions do nothing while _root is null, so a root
 * context must be set before setFlow has any effect.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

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
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneEvent;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneListener;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.search.SearchUtil;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.swing.tree.JTreeEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class UseFlowPane 
	extends JPanel
	implements HomeNodeListener, 
			   ApplicationListener,
			   InspectorPaneListener,
			   PropertyChangeListener, 
			   TreeSelectionListener {

	/**
	 * Picks which result of a holder openTarget opens: HEAD uses getResult, while NEXT and
	 * PREVIOUS use getNextResult and getPreviousResult.
	 */
	public enum TARGET {
		HEAD,
		NEXT,
		PREVIOUS
	}
	private static int USE_DEEP_MAX = 3; 
	
	private DesignerApp    	_app;
	private UseFlowTreeModelViewTree _model;
	/**
	 * Root context searched by setFlow and used by the open actions; while it is null, setFlow,
	 * the menu and every open action do nothing.
	 */
	private RootContext     _root = null;
	private JTreeEx 		_tree;
	private UseFlowMenu		_menu;
	private JToolBar		_toolBar;
	/**
	 * Flow whose users are listed; reSearch passes it back to setFlow. It is null after a clear,
	 * or when the flow passed in had no owner project.
	 */
	private Flow			_flow;
	
	/**
	 * Called on disconnect: drops the root context and the flow along with the model contents, so
	 * later actions see _root as null and stay inert until a new root context arrives.
	 */
	private void treeClear() {	
		_tree.removeAll();
		
		_root = null;
		_flow = null;
		

		_model.clear();
		_tree.setRootVisible(false);
	
		_menu.calcEnabled(false, false);
	}
	
	/**
	 * Enables the menu only when a FlowHolder is selected. The first flag is on when the holder
	 * has at least one result and the second only when it has more than one, so 1 result gives
	 * (true, false) and 3 give (true, true); any other selection, or no root context, turns both
	 * off.
	 */
	public void setMenuEnable() {
		
		if (_root != null) {
			if (_tree.getSelectionPath() != null) {
				Object o = _tree.getSelectionPath().getLastPathComponent();
				if (o instanceof UseFlowTreeModelViewTree.FlowHolder) {
					UseFlowTreeModelViewTree.FlowHolder ch = (UseFlowTreeModelViewTree.FlowHolder)o;
					_menu.calcEnabled(
							ch.getResultSize() >= 1, 
							ch.getResultSize() > 1);
					return;
				}
			}
		}
		_menu.calcEnabled(false, false);
	}

	
	public UseFlowPane(DesignerApp app) {
		super(new BorderLayout());
		
		_app = app;
		_model = new UseFlowTreeModelViewTree();
		_tree = new UseFlowTreeEx(_app, _model);
		_tree.setRootVisible(false);
		_tree.setRightClickSelect(true);
		// Selection changes in this pane's own tree only recompute menu enablement; the pane's own
		// valueChanged, which switches the root context, is not attached here.
		_tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				UseFlowPane.this.doValueChanged(e.getPath());
			}
		});
		_tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click opens the selected holder's main result, the same as openTarget
				// with HEAD, and shows an error when search cannot locate it.
				if (e.getClickCount() == 2) {
					if (_root != null) {
						if (_tree.getSelectionPath() != null) {
							Object o = _tree.getSelectionPath().getLastPathComponent();
							UseFlowTreeModelViewTree.FlowHolder ch = null;
							
							if (o instanceof UseFlowTreeModelViewTree.FlowHolder) {
								ch = (UseFlowTreeModelViewTree.FlowHolder)o;
							}
							if (ch != null) {
								_app.setCurrentContext(_root);	
								if (ch.getResult() != null) {
									if (!search(_root, ch.getResult(), false)) {
										MessageDialog.showError(1016, UI.LABEL_FLOW, ch.getName());
									}
								}
							}
						}
					}
				}
			}
		});

		_menu = new UseFlowMenu(this);
		_tree.addMenuProvider(UseFlowTreeEx.class, _menu);
		_tree.setDragAction(TransferHandler.COPY | TransferHandler.MOVE);
		add(new JScrollPane(_tree));

	}

	/**
	 * Shared by all panes: writeTimer prints the milliseconds since the last startTimer call, and
	 * measures from 0 if startTimer was never called.
	 */
	private static long _start = 0;
	public static void startTimer() {
		_start = System.currentTimeMillis();
	}
	public static void writeTimer(String message) {
		System.out.println(String.format("%s : %d ms", message, System.currentTimeMillis() - _start));
	}
	
	public boolean hasFlow() { return _flow != null; }

	/**
	 * A null flow, or one without an owner project, empties the model and hides the root.
	 * Otherwise the flow becomes the model root, a search by its project and flow name fills the
	 * results, and both the result count and the elapsed time are posted as messages.
	 */
	public void setFlow(Flow flow) {
		if (_root == null)
			return;
		
		boolean existRoot = (flow != null && flow.getOwnerProject() != null);
		
		_tree.setRootVisible(existRoot);
		
		if (!existRoot)
		{
			_model.clear();
			_flow = null;
			
			_menu.calcEnabled(false, false);
			return;
		}		
		
		_menu.calcEnabled(false, false);
		long start = System.currentTimeMillis();
		_flow = flow;
	
		String targetOwnerprojectName = _flow.getOwnerProject().getName();
		String targetFlowName = _flow.getName();

		_model.setRootFlow(_flow);

		// Further levels are not fetched here; UseFlowTreeEx searches them when a holder that
		// needs a next search is expanded.
		List<UseFlowSearchResult> searchResult = UseFlowUtil.searchFlow(_root, targetOwnerprojectName, targetFlowName, 1);
		int allSize = searchResult.size();
		
		_model.setResults(searchResult);
		_model.refresh();

		// allSize counts only the results returned by this search; for example, 3 results produce
		// the formatted message with "3".
		if (allSize == 0)
			writeMessage(UI.MSG_NOT_USE_FLOW );
		else
			writeMessage(MessageFormat.format(UI.MSG_USE_FLOW, String.valueOf(allSize)));

		writeMessage(String.format("Use Flow search time : %d ms", (System.currentTimeMillis() - start)));
		
	}
	
	public RootContext getRootContext() { return _root; }
	
	/**
	 * Moves the HomeNode listener from the old root to the new one, so connect and disconnect
	 * events arrive only from the context being shown. Passing the same root again does nothing,
	 * so the listener is not registered twice and the state is not reset.
	 */
	private void setRootContext(RootContext root) {
		if (_root != root) {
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
			
			setupInitialState();
			setMenuEnable();
			setColor();
			
		}
	}
	
	/**
	 * Only a ServerHomeNode recolours the tree. Other roots, or null, leave the current colour in
	 * place, so switching from a server root to a plain one keeps the server colour.
	 */
	private void setColor() {
		
		if (_root != null) {
			if (_root instanceof ServerHomeNode) {
				ServerHomeNode serverHomeNode = (ServerHomeNode) _root;
				setServerBackgroundColor(getServerBackgroundColor(serverHomeNode));
			}
		}
	}
	
	/**
	 * Builds the toolbar from the provider's UseFlow actions. _toolBar stays null until this
	 * method runs, so collectProfile, setupProfile and getToolBar depend on it being called first.
	 */
	public void initMenuProvider(MenuProvider provider) {
		_menu.initMenuProvider(provider);
		
		_toolBar = new JToolBar();
		_toolBar.add(provider.getAction("UseFlow.Select"));
		_toolBar.add(provider.getAction("UseFlow.Refresh"));
		_toolBar.add(provider.getAction("UseFlow.OpenHead"));
		_toolBar.add(provider.getAction("UseFlow.OpenNext"));
		_toolBar.add(provider.getAction("UseFlow.OpenPrevious"));
		_toolBar.add(provider.getAction("UseFlow.OpenFlow"));
		

		add(_toolBar, BorderLayout.NORTH);
		
	}
	
	public JToolBar getToolBar() { return _toolBar; }

	public void collectProfile(UserProfile profile) {
		profile.set("UseFlowPane.toolBarVisible", _toolBar.isVisible());
	}
	
	public void setupProfile(UserProfile profile) {
		// The toolbar is shown by default when the profile has no stored value.
		_toolBar.setVisible(profile.getBoolean("UseFlowPane.toolBarVisible", true));
	}
	
	/**
	 * Repeats the search for the current flow; with no flow it clears the model, just as
	 * setFlow(null) does.
	 */
	public void reSearch() {
		setFlow(_flow);
	}
	
	/**
	 * Expands the first child of the model root, if there is one; the model object itself serves
	 * as the root node of the path.
	 */
	private void setupInitialState() {
		UseFlowTreeModelViewTree model = (UseFlowTreeModelViewTree)_tree.getModel();
		
		// Expand the first node below the model root
		TreePath path = new TreePath(model);
		Object obj = model.getChild(model, 0);
		
		if (obj != null) {
			path = path.pathByAddingChild(obj);
			_tree.expandPath(path);
		}
	}
	
	/**
	 * Returns white unless the node is a connected ServerHomeNode with a non-empty colour string,
	 * which is parsed as hex. A disconnected server therefore shows white even when it has a
	 * colour set.
	 */
	private Color getServerBackgroundColor(HomeNode node) {
		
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
	 * The cell renderer must be a DefaultTreeCellRenderer, or the cast throws. Both the tree
	 * background and the renderer's non-selection background are set, so unselected rows match the
	 * tree.
	 */
	public void setServerBackgroundColor(Color backgroundColor) {
		this._tree.setBackground(backgroundColor);
		TreeCellRenderer renderer = _tree.getCellRenderer();
		((DefaultTreeCellRenderer) renderer).setBackgroundNonSelectionColor(backgroundColor);
		_tree.setCellRenderer(renderer);
	}
	
	private void doValueChanged(TreePath path) {
		setMenuEnable();
	}
	
	private void writeMessage(String message) { writeMessage(message, 1); }
	/**
	 * The one-argument writeMessage posts with type 1.
	 */
	private void writeMessage(String message, int type) {
		_app.postMessage(new Message(message, type));
	}
	
	@Override
	public void stateChanged(ApplicationEvent e) {
	}
	@Override
	public void switchContext(ApplicationEvent e) {
		// The tree is disabled while the application's current root context differs from the one
		// this pane shows.
		_tree.setEnabled(_app.getCurrentRootContext() == _root);
	}
	
	@Override
	public void connected(HomeNodeEvent e) {
		e.getHomeNode();
		
		// After a reconnect the first level is expanded again and the menu state is recomputed;
		// the model content is left as it is.
		setupInitialState();
		setMenuEnable();
	}
	@Override
	public void disconnected(HomeNodeEvent e) {
		treeClear();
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
	
	
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Follows selections elsewhere: the root context that owns the selected object becomes
		// this pane's root, except that a HistoryContext clears it, so nothing is searched there.
		TreePath path = e.getPath(); 
		if (path == null) {
			return;
		}
		RootContext rc = TreeUtil.getRootContext(path.getLastPathComponent());
		if (rc instanceof HistoryContext) {
			
			setRootContext(null);
		} else {
			setRootContext(rc);
		}
	}


	/**
	 * For NEXT and PREVIOUS the holder supplies the neighbouring result. Whichever result is
	 * chosen, a failed search shows the same error with the holder's name.
	 */
	public void openTarget(TARGET target) {
		if (_root != null) {
			if (_tree.getSelectionPath() != null) {
				Object o = _tree.getSelectionPath().getLastPathComponent();
				UseFlowTreeModelViewTree.FlowHolder ch = null;
				
				if (o instanceof UseFlowTreeModelViewTree.FlowHolder) {
					ch = (UseFlowTreeModelViewTree.FlowHolder)o;
				}
				if (ch != null) {
					_app.setCurrentContext(_root);	

					if (ch.getResult() != null) {
						boolean res = false;
						if (target.equals(TARGET.HEAD)) {
							res = search(_root, ch.getResult(), false);
						} else {
							res = search(_root, (target.equals(TARGET.NEXT) ? ch.getNextResult() : ch.getPreviousResult()), false);
							
						}

						if (!res) {
							MessageDialog.showError(1016, UI.LABEL_FLOW, ch.getName());
						}						
					}
				}
			}
		}
	}
	
	/**
	 * Opens the flow that contains the selected use rather than the exact use. The result is
	 * cloned so the holder's own result is not altered. The clone gets the holder's project and
	 * flow names, loses its object name and is typed TYPE_FLOWVAR, so search takes its branch that
	 * opens the flow with an empty selection.
	 */
	public void openSelectedFlow() {
		if (_root != null) {
			if (_tree.getSelectionPath() != null) {
				Object o = _tree.getSelectionPath().getLastPathComponent();
				UseFlowTreeModelViewTree.FlowHolder ch = null;
				
				if (o instanceof UseFlowTreeModelViewTree.FlowHolder) {
					ch = (UseFlowTreeModelViewTree.FlowHolder)o;
				}
				if (ch != null) {
					_app.setCurrentContext(_root);	
					if (ch.getResult() != null) {
						UseFlowSearchResult useFlowSearchResult = ch.getSearchResult();
						SearchResult sr = (SearchResult)ch.getResult().clone();
						sr.setProjectName(useFlowSearchResult.getProjectName());
						sr.setFlowName(useFlowSearchResult.getFlowName());
						sr.setObjectName1(null);
						sr.setObjectType(SearchUtil.TYPE_FLOWVAR);
						if (!search(_root, sr, false)) {
							MessageDialog.showError(1016, UI.LABEL_FLOW, ch.getName());
						}						
					} else {
						// A holder without a result falls back to the pane's own flow, switching
						// to that flow's context only when one exists.
						if (_flow.hasContext()) {
							_app.setCurrentContext(_flow.getFlowContext());
						}
					}
					
				}
			}
		}
		
	}
	
	
	/**
	 * Runs later on the event thread. beginUpdate and endUpdate bracket the clear and the add as
	 * one update, and the finally block closes the bracket even if either of them throws. A null
	 * object leaves the selection empty.
	 */
	private void updateSelection(final Selection sel, final BaseObject obj) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				sel.beginUpdate();
				try {
					sel.clear();
					if (obj != null) {
						sel.addObject(obj);
					}
				} finally {
					sel.endUpdate();
				}
			}
		});
	}
	
	
	/**
	 * Opens the flow a trigger points at, found by project and flow name; a missing project or
	 * flow makes it return without doing anything.
	 */
	private void selectTriggerFlow(Trigger trigger) {
		String projectName = trigger.getTriggerObject().getProjectId().getName();
		String flowName = trigger.getTriggerObject().getFlowName();
		Project project = SearchUtil.getTargetProject(_root, projectName);
		
		if (project == null)
			return;
		
		Flow flow = project.getFlow(flowName);

		if (flow == null)
			return;
		
		Application app = Application.getInstance();
		app.setCurrentContext(flow.getContext());
	
	}

	/**
	 * Opens what a SearchResult points to and returns whether it was found. Non-project results
	 * and unknown projects or flows give false, and a result with no flow name opens the project's
	 * binder and gives true.
	 */
	private boolean search(RootContext rc, SearchResult sr, boolean bMapperMode) {
		Application app = Application.getInstance();
		if (sr == null)
			return false;
		
		if (sr.isProject()) {
			Project project = SearchUtil.getTargetProject(rc, sr);
			
			if (project == null)
				return false;

			// 프로젝트	
			if (sr.getFlowName() == null) {
				app.setCurrentContext(project.getBinderContext());
				return true;
			}

			Flow flow = project.getFlow(sr.getFlowName());	
			if (flow == null)
				return false;

			// An object name of type TYPE_FLOWVAR is skipped here so that only the flow opens,
			// which openSelectedFlow relies on.
			if (sr.getObjectName1() != null && 
					!SearchUtil.TYPE_FLOWVAR.equals(sr.getObjectType())) {
				
				Component c = (Component)flow.getObject(sr.getObjectName1());
				Mappings m = (c == null ? null : (Mappings)c.getAttribute(Mappings.KEY));

				// 매퍼	
				if (m != null && (sr.getObjectName2() != null || bMapperMode)) {
					// The mapper opens when the component has Mappings and either a mapper object
					// is named or mapper mode is on. If mapper mode alone chose this branch, no
					// object is selected and the method falls through to return true.
					app.setCurrentContext(m.getContext());
					if (sr.getObjectName2() != null) {
						
						Selection sel = m.getContext().getFrameContent().getSelection();
	
						BaseObject obj = m.getObject(sr.getObjectName2());
						if (obj != null) {
							// 보여주기
							m.getContext().getFrameContent().getPanel().scrollRectToVisible(obj);
							// 선택
							updateSelection(sel, obj);
						}

						// Gives false when the named mapper object is missing, even though the
						// mapper has already been opened.
						return obj != null;
					}
				// 플로우
				} else {
					
					// Otherwise the flow opens and its component is selected; the result is true
					// only when that component exists.
					app.setCurrentContext(flow.getContext());
					if(SearchUtil.TYPE_EXVAR.equals(sr.getObjectType())) {
						// External variable names are cut at the first dot, so "ev.field" looks up
						// the external variables component "ev"; a name without a dot is used
						// whole.
						String evName = sr.getObjectName1();
						int idx = evName.indexOf('.');
						if (idx != -1) {
							evName = evName.substring(0, idx);
						}
						c = flow.getExternalVariablesComponent(evName);
					}
					if (c != null) {
						Selection sel = flow.getContext().getFrameContent().getSelection();
						// 보여주기
						flow.getContext().getFrameContent().getPanel().scrollRectToVisible(c);
						// 선택
						updateSelection(sel, c);
					}				
					
					return c != null;
				}
				
			} else {
				// With no object to show, the flow opens with its selection cleared.
				app.setCurrentContext(flow.getContext());
				Selection sel = flow.getContext().getFrameContent().getSelection();

				updateSelection(sel, null);
			}

			return true;
		}

		return false;
	}
}
