/*
 * A split pane that shows a tabbed trigger tree on the left and a table or trigger editor on the
 * right, both backed by one TriggerSettingController. Selecting a tree node drives what the right
 * pane shows. Tree selection changes, refreshes and new-trigger actions first go through
 * checkEditing, which can prompt to save unsaved edits. setController swaps the controller, moves
 * the trigger listener registration and enables actions according to controller presence and
 * licenses. refresh rebuilds the tree and restores the previous selection by its user object. The
 * divider position is static, so it is shared by every instance and saved through the user
 * profile.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.tm.event.TriggerEvent;
import com.pelvonia.asteria.tm.event.TriggerListener;
import com.pelvonia.asteria.tm.gui.AutoRefreshAction;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.menu.ExportAction;
import com.pelvonia.asteria.tm.trigger.menu.ImportAction;
import com.pelvonia.asteria.tm.trigger.menu.WSDLAction;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTabbedTree;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeModel;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode;
import com.pelvonia.asteria.tm.trigger.url.URLPanel;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.swing.menu.MenuUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TriggerSettingPane
		extends JSplitPane
		implements TreeSelectionListener,
				   TriggerListener {

	public static final int LIST_STATE = 0;
	public static final int NEW_STATE  = 1;
	public static final int EDIT_STATE = 2;

	/**
	 * Shared by all instances; 0 means no stored position, and loadDividerLocation then falls back
	 * to a quarter of the width.
	 */
	private static int _dividerLocation;
	
	/**
	 * Must run before loadDividerLocation for the saved divider position to take effect.
	 */
	public static void setupProfile(UserProfile profile) {
		_dividerLocation = profile.getInt("TriggerPane.divider", 0);

		TriggerTypeManager.setupProfile(profile);
		URLPanel.setupProfile(profile);
	}
	
	public static void collectProfile(UserProfile profile) {
		profile.set("TriggerPane.divider", _dividerLocation);

		TriggerTypeManager.collectProfile(profile);
		URLPanel.collectProfile(profile);
	}
	
	/**
	 * Runs checkEditing first, so choosing Cancel in the save prompt aborts the refresh and keeps
	 * the edits.
	 */
	private Action _refreshAction = new AbstractAction(UI.LABEL_REFRESH) {
		{
			putValue(Action.MNEMONIC_KEY, new Integer('R'));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("refresh.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REFRESH);
			putValue(UI.ACTION_SHORTNAME, UI.SHORTNAME_REFRESH);
		}

		public void actionPerformed(ActionEvent e) {
			if (!checkEditing())
				return;

			refresh(true);
		}
	};
	/**
	 * Each tick reloads only when the right pane is in mode 5; in any other mode the tick is
	 * skipped, so an open editor is not overwritten.
	 */
	private AutoRefreshAction _autoRefreshAction = new AutoRefreshAction("off") {
		public void actionPerformed(ActionEvent e) {
			if (_pnlMain.getMode() != 5)
				return;

			TriggerSettingPane.this.refresh(true);
		}
	};
	private Action _importAction;
	private Action _exportAction;
	private Action _wsdlAction;
	private Action[] _newTriggerActions;
	/**
	 * Opens an empty editor for its trigger type; getLicense is used by setController to decide
	 * whether the action may be enabled.
	 */
	private class NewTriggerAction extends AbstractAction {
		private TriggerType _triggerType;
		public NewTriggerAction(TriggerType tt) {
			super(tt.getTitle());
			putValue(Action.MNEMONIC_KEY, new Integer(tt.getMnemonicKey()));
			putValue(Action.SMALL_ICON, tt.getLargeIcon());
			putValue(Action.SHORT_DESCRIPTION, tt.getShortDescription());
			putValue(UI.ACTION_SHORTNAME, tt.getShortName());

			_triggerType = tt;
		}
		public void actionPerformed(ActionEvent e) {
			if (!checkEditing())
				return;

			_pnlMain.setTriggerView(_triggerType, null);
		}
		public String getLicense() {
			return _triggerType.getLicenseString();
		}
	};

	/**
	 * Popup shared with the tree; its New item is shown only while a trigger node or type node is
	 * selected.
	 */
	private JPopupMenu _popupMenu = new JPopupMenu();
	private JMenuItem _newTriggerMenu = MenuUtil.createJMenuItem(UI.LABEL_NEW, 'N');

	private JMenuItem[] _controlMenus;

	private TriggerTablePane _pnlMain;
	private TriggerTabbedTree _tabbedTree;
	private TriggerSettingController _ctrl;

	private boolean _dividerLocationLoaded = false;
	private boolean _refreshing = false;
	
	/**
	 * Every action starts disabled and is only enabled once setController receives a non-null
	 * controller.
	 */
	public TriggerSettingPane(Action newServerAction, Action exitAction) {
		setVisible(false);

		_importAction = new ImportAction(this);
		_exportAction = new ExportAction(this);
		_wsdlAction = new WSDLAction(this);
		Action[] actions = getControlActions();
		for (int i=0; i<actions.length; i++)
			actions[i].setEnabled(false);
		// One action per registered trigger type, stored at the same index that TriggerTypeManager
		// uses.
		_newTriggerActions = new Action[TriggerTypeManager.getTriggerTypeCount()];
		for (int i=0; i<TriggerTypeManager.getTriggerTypeCount(); i++) {
			TriggerType tt = TriggerTypeManager.getTriggerType(i);
			Action action = new NewTriggerAction(tt);
			action.setEnabled(false);
			_newTriggerActions[i] = action;
		}
		_autoRefreshAction.setEnabled(false);

		_pnlMain = new TriggerTablePane(exitAction);
		_pnlMain.getTable().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				doTableClicked(e);
			}
		});
		_pnlMain.initPopupMenu(_autoRefreshAction);

		_tabbedTree = new TriggerTabbedTree();
		_tabbedTree.setPopupMenu(_popupMenu);
		_tabbedTree.addTreeSelectionListener(this);
		_tabbedTree.setSelectedIndex(0);
		
		// The optional server action goes at the top of the popup, followed by a separator.
		if (newServerAction != null) {
			_popupMenu.add(newServerAction);
			_popupMenu.addSeparator();
		}
		_popupMenu.add(MenuUtil.createJMenuItem(_refreshAction));
		_popupMenu.add(MenuUtil.createJMenuItem(_importAction));
		_popupMenu.add(MenuUtil.createJMenuItem(_exportAction));
		_popupMenu.add(MenuUtil.createJMenuItem(_wsdlAction));
		_popupMenu.addSeparator();
		_popupMenu.add(_newTriggerMenu);
		_newTriggerMenu.setVisible(false);
		// Takes the trigger type from the selected trigger node or type node; any other selection
		// leaves the type null and does nothing.
		_newTriggerMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!checkEditing())
					return;

				TriggerType tt = null;
				TreePath path = _tabbedTree.getSelectionPath();
				if (path != null) {
					Object o = path.getLastPathComponent();
					if (o instanceof TriggerTreeNode.TriggerNode)
						tt = ((TriggerTreeNode.TriggerNode) o).getTriggerType();
					else if (o instanceof TriggerTreeNode.TypeNode)
						tt = ((TriggerTreeNode.TypeNode) o).getTriggerType();
				}
				if (tt != null)
					_pnlMain.setTriggerView(tt, null);
			}
		});
		// The right pane's trigger control actions are appended to the tree popup, and the menu
		// items are kept in _controlMenus.
		actions = _pnlMain.getControlActions();
		_controlMenus = new JMenuItem[actions.length];
		for (int i=0; i<actions.length; i++)
			_popupMenu.add(_controlMenus[i] = MenuUtil.createJMenuItem(actions[i]));

		setLeftComponent(_tabbedTree);
		setRightComponent(_pnlMain);
		
		// Auto-refresh restarts on show unless its mode is off, and stops on hide so no refreshes
		// run while the pane is invisible.
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				String autoRefreshMode = _autoRefreshAction.getAutoRefreshMode();
				if (autoRefreshMode != null && !autoRefreshMode.equals("off"))
					startAutoRefresh();
			}
			public void componentHidden(ComponentEvent e) {
				stopAutoRefresh();
			}
		});
	}
	/**
	 * Only a double-click on a row is handled; rowAtPoint returns -1 below the last row. The row's
	 * trigger node is then selected in the tree, and that selection change updates the right pane.
	 */
	private void doTableClicked(MouseEvent e) {
		if (e.getClickCount() != 2)
			return;

		JTable table = (JTable) e.getSource();
		int row = table.rowAtPoint(e.getPoint());
		if (row == -1)
			return;

		TriggerTableModel model = (TriggerTableModel) table.getModel();
		Trigger t = model.getTrigger(row);
		if (t != null) {
			TriggerTreeModel treeModel = (TriggerTreeModel) _tabbedTree.getTreeModel();
			TriggerTreeNode[] selNodes = treeModel.getPathForObject(t);
			if (selNodes != null) {
				TreePath path = new TreePath(selNodes);
				_tabbedTree.setSelectionPath(path);
				_tabbedTree.expandPath(path);
				_tabbedTree.makeVisible(path);
			}
		}
	}

	/**
	 * Refreshes once immediately so the data is current before the periodic refresh starts.
	 */
	public void startAutoRefresh() {
		refresh(true);
		_autoRefreshAction.startAutoRefresh();
	}
	public void stopAutoRefresh() {
		_autoRefreshAction.stopAutoRefresh();
	}
	/**
	 * Passes triggerType as the trigger type name, with no schedule id or trigger name, so an
	 * existing trigger can only match by type, project and flow.
	 */
	public void setInitialState(int state, String triggerType, String projectName, String flowName) {
		setInitialState(state, triggerType, triggerType, null, null, projectName, flowName);
	}
	/**
	 * Always uses EDIT_STATE. It opens the matching trigger if one exists, and otherwise a new
	 * editor for the given project and flow.
	 */
	public void setNewTrigger(String triggerType, String type, String scheduleId, String triggerName, String projectName, String flowName) {
		setInitialState(EDIT_STATE, triggerType, type, scheduleId, triggerName, projectName, flowName);
	}
	/**
	 * An unknown type name is treated like LIST_STATE. For example, NEW_STATE with an unknown type
	 * selects the project's target node, or the root if that is missing, and shows its table. A
	 * known type in LIST_STATE selects the type node and highlights the project/flow row.
	 * NEW_STATE or EDIT_STATE opens the found trigger or a new editor. Any other state value does
	 * nothing.
	 */
	private void setInitialState(int state, String triggerType, String type, String scheduleId, String triggerName, String projectName, String flowName) {
		TriggerType tt = TriggerTypeManager.getTriggerType(triggerType);
		if ((state == LIST_STATE) || (tt == null)) {
			if (tt == null) {
				TriggerTreeNode.TriggerHolderNode node = null;
				if (projectName != null)
					node = _tabbedTree.selectTargetNode(projectName);
				if (node == null)
					node = _tabbedTree.selectRootNode();
				if (node != null)
					_pnlMain.setTableView(node);
			} else {
				_tabbedTree.selectTypeNode(tt);
				if (projectName != null)
					_pnlMain.selectTargetNode(projectName, flowName);
			}
		} else if ((state == NEW_STATE) || (state == EDIT_STATE)) {
			 Trigger t = getTargetTrigger(scheduleId, type, triggerName, projectName, flowName);
			 if (t == null) {
				_tabbedTree.selectTypeNode(tt);
				_pnlMain.setTriggerView(tt, projectName, flowName);
			 } else {
				 _tabbedTree.selectTriggerNode(t);
				 _pnlMain.setTriggerView(tt, t);
			 }
		}
	}
	/**
	 * Returns null unless a schedule id or type is given and both project and flow are given. It
	 * then returns the first of the controller's triggers, in index order, that matches.
	 */
	private Trigger getTargetTrigger(String scheduleId, String type, String triggerName, String projectName, String flowName) {
		if (scheduleId == null && type == null)
			return null;
		if (projectName == null || flowName == null)
			return null;

		for (int i=0; i<_ctrl.getTriggerCount(); i++) {
			Trigger t = _ctrl.getTrigger(i);
			// With a non-empty schedule id, a schedule trigger matches by id alone. Every other
			// case falls to the matching by type, project, flow and optional name below.
			if ((t instanceof ScheduleTrigger) && !StringUtil.isEmpty(scheduleId)) {
				if (((ScheduleTrigger) t).getScheduleId().equals(scheduleId))
					return t;
			} else {
				if (t.getType().equals(type)) {
					TriggerObject to = t.getTriggerObject();
					if (to.getProjectId() != null && (triggerName == null || t.getName().equals(triggerName))) {
						if (projectName.equals(to.getProjectId().getName()) && flowName.equals(to.getFlowName()))
							return t;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns true when the caller may go on. If the mode is not 5, it first stops any parameter
	 * editing, because that can change the mode, and then reads the mode again. In mode 3 or 4 it
	 * asks Yes/No/Cancel: Yes returns the result of register, Cancel returns false, and No drops
	 * the edits and returns true.
	 */
	public boolean checkEditing() {
		int mode = _pnlMain.getMode();
		if (mode != 5) {
			AbstractTriggerPanel panel = _pnlMain.getTriggerPanel();
			if (panel != null && panel.isParamSupported()) {
				panel.stopParamEditing();
				mode = _pnlMain.getMode();
			}
		}
		if (mode == 4 || mode == 3) {
			String msg = MessageUtil.getFormatString(UI.CONFIRM_SAVE_TRIGGER, 
			                               _pnlMain.getCommonSettingPanel().getTriggerName());
			int n = MessageDialog.showConfirm(msg, JOptionPane.YES_NO_CANCEL_OPTION);
			if (n == JOptionPane.YES_OPTION)
				return _pnlMain.register();
			else if (n == JOptionPane.CANCEL_OPTION)
				return false;
		}
		return true;
	}

	public Action[] getNewTriggerActions() {
		return _newTriggerActions;
	}
	/**
	 * Builds a new array on each call, but it always holds the same four action instances.
	 */
	public Action[] getControlActions() {
		return new Action[] { _refreshAction, _importAction, _exportAction, _wsdlAction };
	}
	public Action[] getTriggerActions() {
		return _pnlMain.getControlActions();
	}

	/**
	 * Runs once per instance. It uses the saved pixel position, or 25% when none is saved. The
	 * listener is added after that placement and keeps the static field current for
	 * collectProfile.
	 */
	public void loadDividerLocation() {
		if (_dividerLocationLoaded)
			return;
		_dividerLocationLoaded = true;
		
		if (_dividerLocation != 0)
			setDividerLocation(_dividerLocation);
		else
			setDividerLocation(0.25);
		
		addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				_dividerLocation = getDividerLocation();
			}
		});
	}

	public TriggerSettingController getController() {
		return _ctrl;
	}
	/**
	 * Does nothing when the same controller is passed again. The right pane is cleared and reset
	 * to the list view before the listener registration moves to the new controller.
	 */
	public void setController(TriggerSettingController ctrl) {
		if (_ctrl != ctrl) {
			_pnlMain.cleanup();
			setInitialState(LIST_STATE, null, null, null);

			if (_ctrl != null)
				_ctrl.removeTriggerListener(this);
			_ctrl = ctrl;
			if (_ctrl != null)
				ctrl.addTriggerListener(this);

			_tabbedTree.setController(ctrl);
			_pnlMain.setController(ctrl);

			Action[] actions = getControlActions();
			for (int i=0; i<actions.length; i++)
				actions[i].setEnabled(ctrl != null);
            
            // Overrides the blanket enable above, so the WSDL action follows
            // WSDLAction.calcEnabled.
            _wsdlAction.setEnabled(WSDLAction.calcEnabled(ctrl));

			// A new-trigger action is enabled only with a controller, and only when there is no
			// license info, the trigger type needs no license, or the license is held. For
			// example, license info that lacks a type's license disables that type's action.
			for (int i=0; i<_newTriggerActions.length; i++) {
				LicenseInfo licenseInfo = ctrl != null ? ctrl.getLicenseInfo() : null;
				String license;
				if (licenseInfo == null || StringUtil.isEmpty(license = ((NewTriggerAction) _newTriggerActions[i]).getLicense()) || licenseInfo.hasLicense(license))
					_newTriggerActions[i].setEnabled(ctrl != null);
				else
					_newTriggerActions[i].setEnabled(false);
			}
			_autoRefreshAction.setEnabled(ctrl != null);

			// Passes false because the controller was just set, so only the views are rebuilt, and
			// then the first tree row is selected.
			refresh(false);
			_tabbedTree.setSelectionRow(0);
		}
	}

	/**
	 * Does nothing without a controller; bCtrl true also reloads the controller's data first. The
	 * selection is remembered by user object because rebuilding the tree replaces its nodes.
	 */
	public void refresh(boolean bCtrl) {
		if (_ctrl == null)
			return;

		Object selObj = null;
		TreePath selPath = _tabbedTree.getSelectionPath();
		if (selPath != null) {
			TriggerTreeNode selNode = (TriggerTreeNode) selPath.getLastPathComponent();
			selObj = selNode.getUserObject();
		}

		if (bCtrl)
			_ctrl.refresh();

		_wsdlAction.setEnabled(WSDLAction.calcEnabled(_ctrl));

		_refreshing = true;
		try {
			_tabbedTree.refresh();

			TriggerTreeModel treeModel = (TriggerTreeModel) _tabbedTree.getTreeModel();
			// If the remembered object is no longer in the model, the selection is not restored.
			if (selObj != null) {
				TriggerTreeNode[] selNodes = treeModel.getPathForObject(selObj);
				if (selNodes != null) {
					TreePath path = new TreePath(selNodes);
					_tabbedTree.setSelectionPath(path);
					_tabbedTree.expandPath(path);
					_tabbedTree.makeVisible(path);
					// Redisplays the right pane for the restored node directly, without the save
					// check done in valueChanged.
					treeSelectionChanged(selNodes[selNodes.length - 1]);
				}
			}

			_pnlMain.refresh();
		} finally {
			_refreshing = false;
		}
	}
	
	/**
	 * If the user cancels the save prompt, the right pane keeps its current content.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		if (!checkEditing())
			return;

		Object o = e.getPath().getLastPathComponent();
		treeSelectionChanged(o);
	}
	/**
	 * Walks up to a ServerNode ancestor; a node outside any server shows nothing. A trigger node
	 * opens its editor, a holder node shows its table, and a type node also supplies the type that
	 * shows the New menu item.
	 */
	private void treeSelectionChanged(Object o) {
		_pnlMain.cleanup();

		TriggerType tt = null;
		if (o instanceof TriggerTreeNode) {
			TriggerTreeNode node = (TriggerTreeNode) o;
			TriggerTreeNode serverNode = node;
			while (!(serverNode == null || (serverNode instanceof TriggerTreeNode.ServerNode)))
				serverNode = (TriggerTreeNode) serverNode.getParent();
			if (serverNode != null) {
				if (o instanceof TriggerTreeNode.TriggerNode) {
					Trigger t = ((TriggerTreeNode.TriggerNode) o).getTrigger();
					tt = ((TriggerTreeNode.TriggerNode) o).getTriggerType();
					if (tt != null)
						_pnlMain.setTriggerView(tt, t);
				} else if (o instanceof TriggerTreeNode.TriggerHolderNode) {
					_pnlMain.setTableView((TriggerTreeNode.TriggerHolderNode) o);
					if (o instanceof TriggerTreeNode.TypeNode)
						tt = ((TriggerTreeNode.TypeNode) o).getTriggerType();
				}
			}
		}
		_newTriggerMenu.setVisible(tt != null);

		_pnlMain.validate();
	}
	
	public boolean register() {
		return _pnlMain.register();
	}
	/**
	 * Selecting the new trigger's node also updates the right pane through valueChanged. The WSDL
	 * state is then recomputed because the set of triggers changed.
	 */
	public void triggerAdded(TriggerEvent e) {
		TriggerTreeModel model = (TriggerTreeModel) _tabbedTree.getTreeModel();
		TriggerTreeNode[] path = model.getTriggerPath(e.getTrigger());
		if (path != null) {
			TreePath treePath = new TreePath(path);
			_tabbedTree.makeVisible(treePath);
			_tabbedTree.setSelectionPath(treePath);
		}
		_wsdlAction.setEnabled(WSDLAction.calcEnabled(_ctrl));
	}
	/**
	 * In mode 5 only the table is reloaded; otherwise the removed trigger's parent node is
	 * expanded and selected.
	 */
	public void triggerRemoved(TriggerEvent e) {
		if (_pnlMain.getMode() == 5) {
			_pnlMain.refresh();
		} else {
			TriggerTreeModel model = (TriggerTreeModel) _tabbedTree.getTreeModel();
			TriggerTreeNode[] path = model.getTriggerParentPath(e.getTrigger());
			if (path != null) {
				TreePath treePath = new TreePath(path);
				_tabbedTree.expandPath(treePath);
				_tabbedTree.setSelectionPath(treePath);
			}
		}
		_wsdlAction.setEnabled(WSDLAction.calcEnabled(_ctrl));
	}
	public void triggerUpdated(TriggerEvent e) {
	}

	public TriggerTabbedTree getTabbedTree() {
		return _tabbedTree;
	}
	public TreeModel getTreeModel() {
		return _tabbedTree.getTreeModel();
	}
}
