/*
 * Hosts the trigger management view: a split pane with a tabbed trigger tree on the left and a
 * TriggerTablePane on the right that shows either a table of triggers or one trigger's editor.
 * Tree selection drives the right pane through valueChanged and treeSelectionChanged. A controller
 * supplied by setController feeds both sides and reports added and removed triggers back through
 * the TriggerListener methods. The refresh action, the New actions and tree selection first call
 * checkEditing, which may ask to save pending edits. The divider position lives in a static field
 * shared by all instances and is read and written through the user profile.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.communication.LicenseInfo;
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
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.ServerNode;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.TriggerHolderNode;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.TriggerNode;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.TypeNode;
import com.pelvonia.asteria.tm.trigger.url.URLPanel;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.swing.menu.MenuUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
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
	implements TreeSelectionListener, TriggerListener{
	
	/**
	 * Values for the state argument of setInitialState.
	 */
	public static final int LIST_STATE = 0;
	public static final int NEW_STATE = 1;

	/**
	 * Loads the saved divider position into the shared static field; the default 0 later makes
	 * loadDividerLocation fall back to a 25% split.
	 */
	public static void setupProfile(UserProfile profile){
		_dividerLocation = profile.getInt("TriggerPane.divider", 0);
		TriggerTypeManager.setupProfile(profile);
		URLPanel.setupProfile(profile);
	}
	
	/**
	 * Writes back the divider position last tracked by the listener installed in
	 * loadDividerLocation, along with the trigger type and URL panel settings.
	 */
	public static void collectProfile(UserProfile profile){
		profile.set("TriggerPane.divider", _dividerLocation);
		TriggerTypeManager.collectProfile(profile);
		URLPanel.collectProfile(profile);
	}

	/**
	 * Reloads from the controller only after checkEditing lets the user save or discard pending
	 * edits; cancelling the prompt leaves everything unchanged.
	 */
	private Action _refreshAction = new AbstractAction(UI.LABEL_REFRESH){
		{
			this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
			this.putValue(Action.SMALL_ICON, IconConstants.getImageIcon("refresh.png"));
			this.putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REFRESH);
			this.putValue(UI.ACTION_SHORTNAME, UI.SHORTNAME_REFRESH);
		}
		public void actionPerformed(ActionEvent e) {
			if (!TriggerSettingPane.this.checkEditing()){
				return;
			}
			refresh(true);
		}
	};
	/**
	 * Timer-driven refresh that skips any tick unless the main pane reports mode 5; unlike the
	 * manual refresh it never calls checkEditing, so no save prompt appears.
	 */
	private AutoRefreshAction _autoRefreshAction = new AutoRefreshAction("off"){
		public void actionPerformed(ActionEvent e) {
			if (_pnlMain.getMode() != 5)
				return;
			TriggerSettingPane.this.refresh(true);
		}
	};
	private Action _importAction;
	private Action _exportAction;
	private Action _wsdlAction;
	
	/**
	 * Opens an empty editor for one trigger type; setController reads its license string to decide
	 * whether the action may be enabled.
	 */
	private class NewTriggerAction extends AbstractAction{
		private TriggerType _triggerType;
		
		public NewTriggerAction(TriggerType tt){
			super(tt.getTitle());
			this.putValue(Action.MNEMONIC_KEY, new Integer(tt.getMnemonicKey()));
			this.putValue(Action.SMALL_ICON, tt.getLargeIcon());
			this.putValue(Action.SHORT_DESCRIPTION, tt.getShortDescription());
			this.putValue(UI.ACTION_SHORTNAME, tt.getShortName());
			_triggerType = tt;
		}
		
		public void actionPerformed(ActionEvent e) {
			if (!TriggerSettingPane.this.checkEditing())
				return;
			_pnlMain.setTriggerView(_triggerType, null);
		}
		
		public String getLicense(){
			return _triggerType.getLicenseString();
		}
	}
		
	/**
	 * One entry per trigger type, in TriggerTypeManager index order.
	 */
	private Action[] _newTriggerActions;
	private JPopupMenu _popupMenu = new JPopupMenu();
	/**
	 * Stays hidden until treeSelectionChanged finds a selected node that yields a trigger type.
	 */
	private JMenuItem _newTriggerMenu = MenuUtil.createJMenuItem(UI.LABEL_NEW, 'N');
	private JMenuItem[] _controlMenus;
	private TriggerTablePane _pnlMain;
	private TriggerTabbedTree _tabbedTree;
	private TriggerSettingController _ctrl;
	/**
	 * Shared by every instance; kept current by the listener added in loadDividerLocation and
	 * persisted through setupProfile and collectProfile.
	 */
	private static int _dividerLocation;
	private boolean _dividerLocationLoaded = false;
	private boolean _refreshing = false;

	/**
	 * Builds the pane hidden and with its actions disabled; setController enables them once a
	 * controller is available.
	 */
	public TriggerSettingPane(Action newServerAction, Action exitAction) {
		super();
		this.setVisible(false);
		// These three fields must be assigned before getControlActions is called below, because
		// that method returns them.
		_importAction = new ImportAction(this);
		_exportAction = new ExportAction(this);
		_wsdlAction = new WSDLAction(this);
		Action[] controlActions = (Action[])this.getControlActions();
		for (int i=0; i < controlActions.length; i++){
			controlActions[i].setEnabled(false);
		}
		
		_newTriggerActions = new Action[TriggerTypeManager.getTriggerTypeCount()];
		for (int i=0; i < TriggerTypeManager.getTriggerTypeCount(); i++){
			TriggerType tt = TriggerTypeManager.getTriggerType(i);
			Action action = new NewTriggerAction(tt);
			action.setEnabled(false);
			_newTriggerActions[i] = action;
		}

		_autoRefreshAction.setEnabled(false);

		_pnlMain = new TriggerTablePane(exitAction);
		// Double-clicking a table row selects that trigger in the tree.
		_pnlMain.getTable().addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				doTableClicked(e);
			}
		});
		_pnlMain.initPopupMenu(_autoRefreshAction);
		
		_tabbedTree = new TriggerTabbedTree();
		_tabbedTree.setPopupMenu(_popupMenu);
		_tabbedTree.addTreeSelectionListener(this);
		
		_tabbedTree.setSelectedIndex(0);

		// Popup order: optional new-server item and separator, refresh, import, export, WSDL,
		// separator, the hidden New item, then the main pane's own control actions.
		if (newServerAction != null){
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

		// Unlike NewTriggerAction, this item takes its type from the current tree selection and
		// does not call checkEditing first.
		_newTriggerMenu.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				TriggerType tt = null;
				
				TreePath path = _tabbedTree.getSelectionPath();
				
				if (path != null){
					Object o = path.getLastPathComponent();
					if (o instanceof TriggerNode)
						tt = ((TriggerNode)o).getTriggerType();
					else if (o instanceof TypeNode)
						tt = ((TypeNode)o).getTriggerType();
				}

				if (tt != null){
					_pnlMain.setTriggerView(tt, null);
				}
			}
		});
		
		Action[] actions = _pnlMain.getControlActions();
		_controlMenus = new JMenuItem[actions.length];
		for (int i=0; i < actions.length; i++)
			_popupMenu.add(_controlMenus[i] = MenuUtil.createJMenuItem(actions[i]));
		
		this.setLeftComponent(_tabbedTree);
		this.setRightComponent(_pnlMain);
		
		// Auto refresh runs only while the pane is shown: showing restarts it with an immediate
		// refresh unless the mode is "off", and hiding stops it.
		this.addComponentListener(new ComponentAdapter(){
			public void componentShown(ComponentEvent e) {
				String autoRefreshMode = _autoRefreshAction.getAutoRefreshMode();
				if ((autoRefreshMode != null) && !autoRefreshMode.equals("off")) //$NON-NLS-1$
					startAutoRefresh();
			}

			public void componentHidden(ComponentEvent e) {
				stopAutoRefresh();
			}
		});
	}

	/**
	 * Acts only on a double-click over a row (rowAtPoint gives -1 below the last row); selecting
	 * the trigger's tree path then opens its editor through valueChanged.
	 */
	private void doTableClicked(MouseEvent e){
		if (e.getClickCount() != 2)
			return;

		JTable table = (JTable)e.getSource();
		int row = table.rowAtPoint(e.getPoint());
		if (row == -1)
			return;
		
		TriggerTableModel model = (TriggerTableModel)table.getModel();
		Trigger t = model.getTrigger(row);
		if (t != null){
			TriggerTreeModel treeModel = (TriggerTreeModel)_tabbedTree.getTreeModel();
			TriggerTreeNode[] selNodes = treeModel.getPathForObject(t);
			// A null path means the trigger has no node in the current tree, so the selection is
			// left as it is.
			if (selNodes != null){
				TreePath path = new TreePath(selNodes);
				_tabbedTree.setSelectionPath(path);
				_tabbedTree.expandPath(path);
				_tabbedTree.makeVisible(path);
			}
		}
	}
	
	/**
	 * Refreshes from the controller at once, then starts the timer.
	 */
	public void startAutoRefresh(){
		this.refresh(true);
		_autoRefreshAction.startAutoRefresh();
	}
	
	public void stopAutoRefresh(){
		_autoRefreshAction.stopAutoRefresh();
	}
	
	/**
	 * When the type lookup gives null, shows the list for the named project's node, or the root if
	 * that is not found. A known type in LIST_STATE selects its type node and, when a project is
	 * given, the matching table entry. In NEW_STATE an existing trigger with the same type,
	 * project and flow is opened for editing; otherwise a new one is started, prefilled with the
	 * project and flow.
	 */
	public void setInitialState(int state, String triggerType,
			String projectName, String flowName) {
		
		TriggerType tt = TriggerTypeManager.getTriggerType(triggerType);
		if (state == LIST_STATE || tt == null) {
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
					_pnlMain.selectTargetNode(projectName,flowName);
			}
		} else if (state == NEW_STATE) {
			if (tt != null) {
				Trigger t = getTargetTrigger(triggerType, projectName, flowName);
				if (t == null) {
					_tabbedTree.selectTypeNode(tt);
					_pnlMain.setTriggerView(tt, projectName, flowName);
				} else {
					_tabbedTree.selectTriggerNode(t);
					_pnlMain.setTriggerView(tt, t);
				}
			}
		}
	}

	/**
	 * Linear scan of the controller's triggers for the first whose type string, project name and
	 * flow name all match; any null argument gives null, and triggers without a project id never
	 * match.
	 */
	private Trigger getTargetTrigger(String type, String projectName, String flowName){
		if ((type == null) || (projectName == null) || (flowName == null))
			return null;
		
		for (int i=0; i < _ctrl.getTriggerCount(); i++){
			Trigger t = _ctrl.getTrigger(i);
			if (!t.getType().equals(type))
				continue;
			
			TriggerObject to = t.getTriggerObject();
			if ((to.getProjectId() != null) && 
					projectName.equals(to.getProjectId().getName()) &&
					flowName.equals(to.getFlowName())){
				return t;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns false only when the user cancels or when the save chosen with Yes fails (register's
	 * result); any other answer, or a mode other than 3 or 4, returns true without saving.
	 */
	public boolean checkEditing(){
		int mode = _pnlMain.getMode();
		
		if (mode != 5){
			AbstractTriggerPanel panel = _pnlMain.getTriggerPanel();
			if (panel != null){
				if (panel.isParamSupported()){
					// Committing the in-progress parameter edit can change the mode, so the mode
					// is read again before deciding whether to prompt.
					panel.stopParamEditing();
					mode = _pnlMain.getMode();
				}
			}
		}
		
		if ((mode == 4) || (mode == 3)){
			String msg = MessageUtil.getFormatString(UI.CONFIRM_SAVE_TRIGGER,
					_pnlMain.getCommonSettingPanel().getTriggerName()
					);
			int n = MessageDialog.showConfirm(msg, JOptionPane.YES_NO_CANCEL_OPTION);
			if (n == JOptionPane.CANCEL_OPTION)
				return false;
			else if (n == JOptionPane.YES_OPTION)
				return _pnlMain.register();
		}
		
		return true;
	}
	
	
	public Action[] getNewTriggerActions(){
		return _newTriggerActions;
	}
	
	/**
	 * Builds a new array on each call; the constructor and setController use it to toggle all four
	 * pane-level actions together.
	 */
	public Action[] getControlActions(){
		return new Action[]{
				_refreshAction,
				_importAction,
				_exportAction,
				_wsdlAction
		};
	}

	public Action[] getTriggerActions(){
		return _pnlMain.getControlActions();
	}
	
	/**
	 * Runs once per instance. A stored 0 means no saved position, so the divider starts at 25% of
	 * the pane; a stored 240 places it at 240 pixels. Afterwards every divider move is copied into
	 * the static field.
	 */
	public void loadDividerLocation(){
		if (_dividerLocationLoaded)
			return;
		_dividerLocationLoaded = true;
		
		if (_dividerLocation != 0){
			this.setDividerLocation(_dividerLocation);
		} else {
			this.setDividerLocation(0.25);
		}
		this.addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent e) {
				_dividerLocation = getDividerLocation();
			}
		});
	}

	public TriggerSettingController getController() {
		return _ctrl;
	}

	/**
	 * Clears the right pane and resets to the list view, then moves this pane's trigger listener
	 * from the old controller to the new one so events from the old controller stop arriving.
	 */
	public void setController(TriggerSettingController ctrl) {
		if (_ctrl == ctrl)
			return;
		
		_pnlMain.cleanup();
		setInitialState(LIST_STATE, null, null, null);
		
		if (_ctrl != null)
			_ctrl.removeTriggerListener(this);
			
		_ctrl = ctrl;
			
		if (_ctrl != null)
			ctrl.addTriggerListener(this);
			
		_tabbedTree.setController(ctrl);
		_pnlMain.setController(ctrl);

		Action[] actions = (Action[])this.getControlActions();
		for (int i=0; i < actions.length; i++){
			actions[i].setEnabled(ctrl != null);
		}
		// Overrides the blanket enable above, since WSDL availability is computed from the
		// controller.
		_wsdlAction.setEnabled(WSDLAction.calcEnabled(ctrl));
		// A New action is enabled when a controller is set and either it has no license info, the
		// type has no license string, or that license is held; a controller whose info lacks the
		// type's license string leaves the action disabled.
		for (int i=0; i < _newTriggerActions.length; i++){
			LicenseInfo licenseInfo = (ctrl != null) ? ctrl.getLicenseInfo() : null;
			String license;
			if ((licenseInfo == null) || StringUtil.isEmpty(license=((NewTriggerAction)_newTriggerActions[i]).getLicense()) || licenseInfo.hasLicense(license))
				_newTriggerActions[i].setEnabled(ctrl != null);
			else
				_newTriggerActions[i].setEnabled(false);
		}
		_autoRefreshAction.setEnabled(ctrl != null);
		// False skips reloading the controller and only rebuilds the views from the data the new
		// controller already holds.
		refresh(false);
		
		_tabbedTree.setSelectionRow(0);
	}
	
	/**
	 * With bCtrl true the controller reloads its data first; false only rebuilds the tree and
	 * table. Does nothing while no controller is set.
	 */
	public void refresh(boolean bCtrl){
		if (_ctrl == null)
			return;
		
		/**
		 * Save the state before refresh.
		 */
		Object selObj = null;
		// The selection is remembered by user object rather than by node so it can be found again
		// in the rebuilt tree model.
		TreePath selPath = _tabbedTree.getSelectionPath();
		if (selPath != null){
			TriggerTreeNode selNode = (TriggerTreeNode)selPath.getLastPathComponent();
			selObj = selNode.getUserObject();
		}
		if (bCtrl)
			_ctrl.refresh();
		_wsdlAction.setEnabled(WSDLAction.calcEnabled(_ctrl));

		/**
		 * Do refresh
		 */
		_refreshing = true;
		// The flag is cleared in finally, so an exception during the rebuild cannot leave it set.
		try{
			_tabbedTree.refresh();
			TriggerTreeModel treeModel = (TriggerTreeModel)_tabbedTree.getTreeModel();

			/**
			 * Reset state after refresh
			 */
			if (selObj != null){
				TriggerTreeNode[] selNodes = treeModel.getPathForObject(selObj);
				if (selNodes != null){
					TreePath path = new TreePath(selNodes);
					_tabbedTree.setSelectionPath(path);
					_tabbedTree.expandPath(path);
					_tabbedTree.makeVisible(path);
					// Called directly so the right pane matches the restored node even if setting
					// the selection raised no selection event; this path skips checkEditing.
					treeSelectionChanged(selNodes[selNodes.length-1]);
				}
			}
			_pnlMain.refresh();
		} finally {
			_refreshing = false;
		}
	}

	/**
	 * If the user cancels the save prompt, the right pane keeps its current view.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		if (!checkEditing())
			return;
		
		Object o = e.getPath().getLastPathComponent();
		treeSelectionChanged(o);
	}
	
	/**
	 * Only nodes below a ServerNode produce a view; the loop walks up parents until it finds one
	 * or passes the root. A TriggerNode opens that trigger's editor, a holder node shows its
	 * triggers as a table, and the New item is shown only when the node yields a trigger type.
	 */
	private void treeSelectionChanged(Object o){
		_pnlMain.cleanup();
		TriggerType tt = null;
		if (o instanceof TriggerTreeNode){
			TriggerTreeNode serverNode = (TriggerTreeNode)o;
			while ((serverNode != null) && !(serverNode instanceof ServerNode)){
				serverNode = (TriggerTreeNode)serverNode.getParent();
			}

			if (serverNode != null){
				if (o instanceof TriggerNode){
					Trigger t = ((TriggerNode)o).getTrigger();
					tt = ((TriggerNode)o).getTriggerType();
					if (tt != null)
						_pnlMain.setTriggerView(tt, t);
				} else if (o instanceof TriggerHolderNode){
					_pnlMain.setTableView((TriggerHolderNode)o);
					if (o instanceof TypeNode)
						tt = ((TypeNode)o).getTriggerType();
				}
			}
		}
		_newTriggerMenu.setVisible(tt != null);
		_pnlMain.validate();
	}
	
	public boolean register(){
		return _pnlMain.register();
	}

	/**
	 * Selecting the new trigger's path opens it through valueChanged; WSDL availability is
	 * recalculated because the set of triggers changed.
	 */
	public void triggerAdded(TriggerEvent e) {
		TriggerTreeModel model = (TriggerTreeModel)_tabbedTree.getTreeModel();
		TriggerTreeNode[] path = model.getTriggerPath(e.getTrigger());
		if (path != null){
			TreePath treePath = new TreePath(path);
			_tabbedTree.makeVisible(treePath);
			_tabbedTree.setSelectionPath(treePath);
		}
		_wsdlAction.setEnabled(WSDLAction.calcEnabled(_ctrl));
	}

	/**
	 * In mode 5 only the table reloads; otherwise the removed trigger's parent is expanded and
	 * selected, which moves the right pane off the deleted trigger.
	 */
	public void triggerRemoved(TriggerEvent e) {
		if (_pnlMain.getMode() == 5){
			_pnlMain.refresh();
		} else {
			TriggerTreeModel model = (TriggerTreeModel)_tabbedTree.getTreeModel();
			TriggerTreeNode[] path = model.getTriggerParentPath(e.getTrigger());
			if (path != null){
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
	
	public TreeModel getTreeModel(){
		return _tabbedTree.getTreeModel();
	}
}
