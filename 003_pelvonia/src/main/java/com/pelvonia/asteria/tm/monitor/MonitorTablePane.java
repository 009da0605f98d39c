/*
 * Shows worker and request lists in tabs that share one JTable, and lets the user pause, resume or
 * kill the flow of the selected request. Switching tabs runs stateChanged, which moves the table
 * into the chosen tab and swaps in that tab's model. refresh asks the MonitorController to
 * re-fetch the current list, reloads the model and restores the selection. Selection changes
 * recompute which flow actions are enabled, and each action passes a command and a request ID to
 * the controller. Static fields share the auto refresh mode and the selected tab with the user
 * profile, so setupProfile must run before a pane is built.
 */
package com.pelvonia.asteria.tm.monitor;

import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.tm.gui.AutoRefreshAction;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ColumnConfigureAction;
import com.pelvonia.asteria.tm.table.ColumnSizeListener;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.table.RefreshableTableModel;
import com.pelvonia.swing.menu.MenuUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MonitorTablePane extends JPanel implements ChangeListener, ListSelectionListener
{
	public static void setupProfile(UserProfile profile)
	{
		// These are read during construction: the auto refresh action is created from
		// _autoRefreshMode in a field initializer, and the tab title is looked up at the end of
		// the constructor.
		_autoRefreshMode = profile.getString("MonitorPane.autoRefresh");
		_selectedTableTitle = profile.getString("MonitorPane.selectedTable");
	}
	
	public static void collectProfile(UserProfile profile)
	{
		profile.set("MonitorPane.autoRefresh", _autoRefreshMode);
		// A null title, which means the first tab, writes nothing, so the stored entry keeps
		// whatever value it had before.
		if (_selectedTableTitle != null)
			profile.set("MonitorPane.selectedTable", _selectedTableTitle);
	}
	
	/**
	 * Static, so every pane shares one auto refresh mode and one selected tab title, and both
	 * outlive any single pane.
	 */
	private static String _autoRefreshMode;
	private static String _selectedTableTitle;
	
	private MonitorController _ctrl;
	/**
	 * One model per list; the single JTable switches between them in stateChanged, and
	 * setController gives each of them the controller.
	 */
	private MonitorTableModel _requestTableModel = new RequestTableModel();
	private MonitorTableModel _workerTableModel = new WorkerTableModel();
	private MonitorTableModel _sessionTableModel = new SessionTableModel();
	private JTable _table;
	private TitledBorder _tableBorder = BorderFactory.createTitledBorder("");
	private JTabbedPane _tabbedPane = new JTabbedPane();
	private JPopupMenu _popupMenu;
	/**
	 * Built with the static mode that setupProfile read; each trigger of the action refreshes the
	 * list of the current tab.
	 */
	private AutoRefreshAction _autoRefreshAction = new AutoRefreshAction(_autoRefreshMode) {
		{
			putValue(UI.ACTION_SHORTNAME, UI.SHORTNAME_REFRESH);
		}

		public void actionPerformed(ActionEvent e)
		{
			MonitorTablePane.this.refresh();
		}
	};

	public MonitorTablePane(Action exitAction)
	{
		super(new BorderLayout());

		// Disabled until a model is installed; the stateChanged run at the end of this constructor
		// sets it from that model's refreshable().
		_autoRefreshAction.setEnabled(false);
		
		// Keeps the static mode in step with the action, so collectProfile saves the mode the
		// action holds at that time.
		_autoRefreshAction.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				_autoRefreshMode = _autoRefreshAction.getAutoRefreshMode();
			}
		});

		// One listener on the table, its header and both scroll panes, so the popup menu opens
		// over rows, over headers or over the empty area below them.
		MouseListener mouseListener = new MouseListener();
		
		_table = new JTable(_workerTableModel);
		_table.addMouseListener(mouseListener);
		_table.getSelectionModel().addListSelectionListener(this);
		_table.getColumnModel().addColumnModelListener(new ColumnSizeListener(_table));
		_table.getTableHeader().addMouseListener(mouseListener);
		
		// Each tab holds a scroll pane that starts empty; stateChanged puts the shared table into
		// the one that is selected.
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.addMouseListener(mouseListener);

		_tabbedPane.add(UI.LABEL_WORKER_TAB,scrollPane);

		scrollPane = new JScrollPane();
		scrollPane.addMouseListener(mouseListener);
		_tabbedPane.add(UI.LABEL_REQUEST_TAB,scrollPane);

		_tabbedPane.addChangeListener(this);
		
		ConfigurableColumnInfo[] ccArray = { WorkerInfoColumns.getInstance(),
			RequestInfoColumns.getInstance(),
		};
		
		_popupMenu = new JPopupMenu();
		_popupMenu.add(MenuUtil.createJMenuItem(_autoRefreshAction));
		_popupMenu.add(_autoRefreshAction.createAutoRefreshMenu());
		_popupMenu.addSeparator();
		_popupMenu.add(MenuUtil.createJMenuItem(_pauseFlowAction));
		_popupMenu.add(MenuUtil.createJMenuItem(_resumeFlowAction));
		_popupMenu.add(MenuUtil.createJMenuItem(_killFlowAction));
		_popupMenu.addSeparator();
		Action columnConfigureAction = new ColumnConfigureAction(_table,ccArray);
		_popupMenu.add(MenuUtil.createJMenuItem(columnConfigureAction));

		// Only one of the two refresh buttons is visible at a time. Pausing stops auto refresh and
		// shows the resume button. Resuming refreshes at once, restarts auto refresh and shows
		// pause again.
		_btnPauseRefresh.setToolTipText(UI.TOOLTIP_PAUSE_REFRESH);
		_btnPauseRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				_autoRefreshAction.stopAutoRefresh();
				_btnResumeRefresh.setVisible(true);
				_btnPauseRefresh.setVisible(false);
			}
		});
		
		_btnResumeRefresh.setToolTipText(UI.TOOLTIP_RESUME_REFRESH);
		_btnResumeRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				refresh();
				_autoRefreshAction.startAutoRefresh();
				_btnResumeRefresh.setVisible(false);
				_btnPauseRefresh.setVisible(true);
			}
		});

		// The flow buttons show text only; the icons remain on the actions themselves.
		JButton btnPause = new JButton(_pauseFlowAction);
		btnPause.setIcon(null);
		JButton btnResume = new JButton(_resumeFlowAction);
		btnResume.setIcon(null);
		JButton btnKill = new JButton(_killFlowAction);
		btnKill.setIcon(null);
		
		JPanel pnlButtons = new JPanel();
		pnlButtons.add(_btnPauseRefresh);
		pnlButtons.add(_btnResumeRefresh);
		_btnResumeRefresh.setVisible(false);
		pnlButtons.add(Box.createHorizontalStrut(50));
		pnlButtons.add(btnPause);
		pnlButtons.add(btnResume);
		pnlButtons.add(Box.createHorizontalStrut(50));
		pnlButtons.add(btnKill);
		// The exit button appears only when the caller passes an action.
		if (exitAction != null) {
			pnlButtons.add(Box.createHorizontalStrut(50));
			pnlButtons.add(new JButton(exitAction));
		}
		
		add(_tabbedPane,BorderLayout.CENTER);		
		add(pnlButtons,BorderLayout.SOUTH);
		
		// Going through -1 makes the next call fire a change event even for index 0, which the
		// first added tab already holds, so stateChanged installs the table. The -1 event also
		// reaches saveTabSelection, so the stored tab is looked up before it.
		int selectedTab = loadTabSelection();
		_tabbedPane.setSelectedIndex(-1);
		_tabbedPane.setSelectedIndex(selectedTab);
	}
	
	public Action[] getControlActions()
	{
		// Builds a new array on each call, with the auto refresh action first.
		return new Action[] {_autoRefreshAction, _pauseFlowAction,_resumeFlowAction,_killFlowAction };
	}
	
	public void startAutoRefresh()
	{
		// Refreshes once before the action's auto refresh starts, so the table is current as soon
		// as it is shown.
		refresh();
		_autoRefreshAction.startAutoRefresh();
	}
	
	public void stopAutoRefresh()
	{
		_autoRefreshAction.stopAutoRefresh();
	}

	private int loadTabSelection()
	{
		String s = _selectedTableTitle;
		// A null or empty title, or one that no tab has, falls back to index 0, the worker tab.
		if (s == null || s.length() == 0) return 0;
		
		for (int i=0; i<_tabbedPane.getTabCount(); i++) {
			if (_tabbedPane.getTitleAt(i).equals(s)) return i;
		}
		
		return 0;
	}
	
	private void saveTabSelection()
	{
		int i = _tabbedPane.getSelectedIndex();
		
		// Index 0 and the -1 used during construction both store null, so only a tab other than
		// the first is remembered. For example, selecting the request tab at index 1 stores its
		// title.
		if (i <= 0) _selectedTableTitle = null;
		else _selectedTableTitle = _tabbedPane.getTitleAt(i);
	}
	
	public void setController(MonitorController ctrl)
	{
		// Setting the same controller again does nothing. Otherwise all three models get the new
		// controller, refresh is re-enabled from the current model, and the list is reloaded.
		if (_ctrl != ctrl) {
			_ctrl = ctrl;

			_workerTableModel.setMonitorController(ctrl);
			_sessionTableModel.setMonitorController(ctrl);
			_requestTableModel.setMonitorController(ctrl);
			
			RefreshableTableModel model = (RefreshableTableModel)_table.getModel();
			if (model != null) {
				_autoRefreshAction.setEnabled(model.refreshable());				
			}
			
			refresh();
		}
	}
	
	/**
	 * Removes the tabs, and with them the shared table, then lays out and repaints the panel
	 * again.
	 */
	public void cleanup()
	{
		remove(_tabbedPane);
		validate();
		repaint();
	}
	
	/**
	 * These are declared below the constructor, but Java runs every field initializer before the
	 * constructor body. So these buttons and the flow actions already exist when the constructor
	 * wires them.
	 */
	private JButton _btnPauseRefresh = new JButton(UI.LABEL_PAUSE_REFRESH);
	private JButton _btnResumeRefresh = new JButton(UI.LABEL_RESUME_REFRESH);
	
	/**
	 * Each flow action sends its MonitorController command for the selected row through
	 * controlFlow; calcButtonEnabled decides when each one is enabled.
	 */
	private Action _pauseFlowAction = new AbstractAction(UI.LABEL_PAUSE_FLOW) {
		{
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
			putValue(SMALL_ICON, IconConstants.getImageIcon("debugsuspend.png"));
			putValue(SHORT_DESCRIPTION, UI.TOOLTIP_PAUSE_FLOW);
			putValue(UI.ACTION_SHORTNAME, UI.SHORTNAME_PAUSE_FLOW);
		}

		public void actionPerformed(ActionEvent e)
		{
			MonitorTablePane.this.controlFlow(MonitorController.SUSPEND);
		}
	};

	private Action _resumeFlowAction = new AbstractAction(UI.LABEL_RESUME_FLOW) {
		{
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_M));
			putValue(SMALL_ICON, IconConstants.getImageIcon("debugresume.png"));
			putValue(SHORT_DESCRIPTION, UI.TOOLTIP_RESUME_FLOW);
			putValue(UI.ACTION_SHORTNAME, UI.SHORTNAME_RESUME_FLOW);
		}

		public void actionPerformed(ActionEvent e)
		{
			MonitorTablePane.this.controlFlow(MonitorController.RESUME);
		}
	};

	private Action _killFlowAction = new AbstractAction(UI.LABEL_KILL_FLOW) {
		{
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
			putValue(SMALL_ICON, IconConstants.getImageIcon("debugstop.png"));
			putValue(SHORT_DESCRIPTION, UI.TOOLTIP_KILL_FLOW);
			putValue(UI.ACTION_SHORTNAME, UI.SHORTNAME_KILL_FLOW);
		}

		public void actionPerformed(ActionEvent e)
		{
			MonitorTablePane.this.controlFlow(MonitorController.KILL);
		}
	};	
	
	private void calcButtonEnabled()
	{
		int row = _table.getSelectedRow();
		// row is -1 when nothing is selected and is passed to the model as it is; only a
		// RequestInfo with a request ID can enable any flow action.
		Object rowObj = ((RefreshableTableModel)_table.getModel()).getRowObject(row);
		
		if (!(rowObj instanceof RequestInfo)
				|| ((RequestInfo)rowObj).getRequestId() == null) {
			_pauseFlowAction.setEnabled(false);
			_resumeFlowAction.setEnabled(false);
			_killFlowAction.setEnabled(false);
			return;
		}

		// Example: status 3 enables resume and kill only. Status -1, which RequestInfoColumns
		// shows as waiting, enables kill only, because it is neither 1 nor 2, is not 3, and is
		// neither 0 nor 4.
		int status = ((RequestInfo)rowObj).status();
		
		// status: 0 disposed, 1 queued, 2 running, 3 suspended, 4 ended
		_pauseFlowAction.setEnabled(status == 2
				|| status == 1);
		_resumeFlowAction.setEnabled(status == 3);
		_killFlowAction.setEnabled(status != 4
				&& status != 0);
	}

	private class MouseListener extends MouseAdapter
	{
		private void showPopup(MouseEvent e)
		{
			_popupMenu.show(e.getComponent(), e.getX(), e.getY());
			
			// Copies the action's current mode into the static field so that the profile sees it.
			_autoRefreshMode = _autoRefreshAction.getAutoRefreshMode();
		}
		
		/**
		 * Popup triggers arrive on mouse press on some platforms and on release on others, so both
		 * events are checked.
		 */
		public void mousePressed(MouseEvent e)
		{
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}
		
		public void mouseReleased(MouseEvent e)
		{
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}
	}
	
	private void controlFlow(int command)
	{
		int row = _table.getSelectedRow();
		// With no selected row, no command is sent.
		if (row == -1) return;

		String reqID = null;
		
		RefreshableTableModel tableModel = (RefreshableTableModel)_table.getModel();
		// Only the worker and request models supply a request ID; any other model, or a row
		// without an ID, sends nothing.
		if (tableModel instanceof WorkerTableModel)
			reqID = ((WorkerTableModel)tableModel).getRequestID(row);
		else if (tableModel instanceof RequestTableModel)
			reqID = ((RequestTableModel)tableModel).getRequestID(row);
		
		if (reqID == null) return;
		
		_ctrl.controlFlow(command,reqID);
	}
	
	public void refresh()
	{
		// There is nothing to load until setController supplies a controller.
		if (_ctrl == null) return;
		
		RefreshableTableModel tableModel = (RefreshableTableModel)_table.getModel();
		int row = _table.getSelectedRow();
		// The selected row's object is taken before the reload so the same entry can be selected
		// again afterwards.
		Object selObj = tableModel.getRowObject(row);
		
		int i;
		// A model that is not refreshable is left unchanged.
		if (!tableModel.refreshable()) return;
		
		// Only the list behind the shown tab is re-fetched from the controller, and then that
		// model is reloaded.
		if (tableModel == _sessionTableModel) {
			_ctrl.refreshSessionList();
			_sessionTableModel.refresh();
		} else if (tableModel == _requestTableModel) {
			_ctrl.refreshRequestList();
			_requestTableModel.refresh();
		} else if (tableModel == _workerTableModel) {
			_ctrl.refreshWorkerList();
			_workerTableModel.refresh();
		}
		
		if (selObj != null) {
			for (i=0; i<tableModel.getRowCount(); i++) {
				// Request rows are matched by request ID, so a request that moved from row 2 to
				// row 0 is selected again at row 0. Failing that, equals is tried on the same row.
				// If no row matches, the selection is left as the reload left it.
				if (selObj instanceof RequestInfo) {
					String id = ((RequestInfo)selObj).getRequestId();
					if (id != null)
						if (tableModel.getRowObject(i) instanceof RequestInfo)
							if (id.equals(((RequestInfo)tableModel.getRowObject(i)).getRequestId())) {
								_table.setRowSelectionInterval(i, i);
								return;
							}
				}
				if (selObj.equals(tableModel.getRowObject(i))) {
					_table.setRowSelectionInterval(i, i);
					return;
				}
			}
		}
	}
	
	public void valueChanged(ListSelectionEvent e)
	{
		calcButtonEnabled();
	}

	public void stateChanged(ChangeEvent e)
	{
		// The selection is saved before the -1 check so that a cleared selection also stores null.
		saveTabSelection();
		
		int i = _tabbedPane.getSelectedIndex();
		if (i==-1) return;
		
		// A Swing component can have only one parent, so placing the table in this viewport takes
		// it out of the tab that held it before.
		JScrollPane scrollPane = (JScrollPane)_tabbedPane.getComponentAt(i);
		
		scrollPane.setViewportView(_table);
		scrollPane.setBorder(_tableBorder);
		
		RefreshableTableModel model = null;
		String title = _tabbedPane.getTitleAt(i);
		
		if (title.equals(UI.LABEL_WORKER_TAB)) {
			_tableBorder.setTitle(MessageUtil.getFormatString(UI.LABEL_WORKER_LIST));
			model = _workerTableModel;
		}
		else if (title.equals(UI.LABEL_SESSION_TAB)) {
			_tableBorder.setTitle(MessageUtil.getFormatString(UI.LABEL_SESSION_LIST));
			model = _sessionTableModel;
		}
		else if (title.equals(UI.LABEL_REQUEST_TAB)) {
			_tableBorder.setTitle(MessageUtil.getFormatString(UI.LABEL_REQUEST_LIST));
			model = _requestTableModel;
		}
		
		// The tab title may match none of the known tables; leave the table model unchanged then.
		if (model != null) {
			_table.setModel(model);
			
			_autoRefreshAction.setEnabled(model.refreshable());				
		}
		
		// The new model holds different rows, so the flow actions are recomputed for whatever row
		// is now selected.
		calcButtonEnabled();
	}
}
