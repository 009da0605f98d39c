/*
 * Shows each search run as a closable tab holding a result table, with a footer for searching
 * again and for replacing matches. addSearchResult wraps a result list in a ResultView, attaches
 * the shared mouse and document listeners and opens it as a numbered tab, showing the enclosing
 * dockable frame if it is hidden; closing the last tab hides the frame again. Double-clicking a
 * row calls search, which switches the application to the project, flow, mapper or function
 * library object that the result points at and selects it. The replace buttons follow the active
 * view's replace info and checked rows, and while _inReplacing is set the activation and click
 * handlers keep them disabled.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.swing.menu.PopupMenuAdapter;
import com.pelvonia.swing.menu.PopupMenuProvider;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.DocumentComponentAdapter;
import com.jidesoft.document.DocumentComponentEvent;
import com.jidesoft.document.DocumentComponentListener;
import com.jidesoft.document.DocumentPane;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

public class SearchResultPane extends JPanel {

	private DocumentPane _docPane;
	/**
	 * Running number appended to each tab title; it starts at 1 and only grows, so a closed tab's
	 * number is never reused.
	 */
	private int _index = 1;
	/**
	 * One popup adapter shared by this panel and every ResultView, so each of them offers the same
	 * docking menu.
	 */
	private PopupMenuAdapter _menuAdapter;
	/**
	 * Built in createFootPanel together with _mouseAdapter, because both need the footer controls
	 * that are created there.
	 */
	private DocumentComponentListener _docAdapter;
	private MouseAdapter _mouseAdapter;
	private JTextField _txtReplace;
	private JButton _btnReplace;
	private JButton _btnReplaceAll;
	/**
	 * True while the one-by-one replace dialog runs.
	 */
	private boolean _inReplacing = false;
	
	public SearchResultPane(Action searchPropAction) {
		super(new BorderLayout());
		_docPane = new DocumentPane();
		// Each tab gets its own close button and no tab scroll buttons.
		_docPane.setTabbedPaneCustomizer(new DocumentPane.TabbedPaneCustomizer() {
			@Override
			public void customize(JideTabbedPane tabbedPane) {
				tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
				tabbedPane.setShowCloseButton(true);
				tabbedPane.setShowCloseButtonOnTab(true);
				tabbedPane.setShowTabButtons(false);
			}
		});
		JPanel pnlFoot = createFootPanel(searchPropAction);
		add(_docPane);
		add(pnlFoot, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(400, 200));

		// A new menu is built on every right-click and filled with this pane's docking items.
		PopupMenuProvider pmp = new PopupMenuProvider() {
			public JPopupMenu getPopupMenu(Object source, Point pt) {
				JPopupMenu menu = new JPopupMenu();
				DockingMenuCustomizer.customize(menu, SearchResultPane.this);
				return menu;
			}
		};
		_menuAdapter = new PopupMenuAdapter(pmp);
		addMouseListener(_menuAdapter);
	}

	/**
	 * Also creates _docAdapter and _mouseAdapter, because they drive the footer buttons and field
	 * made here.
	 */
	private JPanel createFootPanel(Action searchPropAction) {
		SpringLayout layout = new SpringLayout();
		JPanel pnlFoot = new JPanel(layout);
		
		JButton btnPropSearch = new JButton(searchPropAction);
		btnPropSearch.setText(UI.POPUPMENU_SEARCH_PROPERTY);
		
		JButton btnAgain = new JButton(UI.LABEL_SEARCH_AGAIN);
		btnAgain.setIcon(IconConstants.getImageIcon("find_again.png"));
		
		JLabel lblReplace = new JLabel(UI.LABEL_REPLACE_STRING);
		JTextField txtReplace = new JTextField(10);
		_txtReplace = txtReplace;
		
		JButton btnReplace = new JButton(UI.LABEL_REPLACE, IconConstants.getImageIcon("replace.png"));
		JButton btnReplaceAll = new JButton(UI.LABEL_REPLACE_ALL, IconConstants.getImageIcon("replaceAll.png"));
		
		lblReplace.setLabelFor(txtReplace);
		
		pnlFoot.add(btnPropSearch);
		pnlFoot.add(btnAgain);
		pnlFoot.add(lblReplace);
		pnlFoot.add(txtReplace);
		pnlFoot.add(btnReplace);
		pnlFoot.add(btnReplaceAll);

		_btnReplace = btnReplace;
		_btnReplaceAll = btnReplaceAll;
		
		SpringLayoutUtil.makeLine(layout, pnlFoot, pnlFoot, pnlFoot, new Component[] { btnPropSearch, btnAgain }, 5, 5, 5);
		layout.putConstraint(SpringLayout.NORTH, lblReplace, 12, SpringLayout.NORTH, pnlFoot);
		layout.putConstraint(SpringLayout.NORTH, txtReplace, 10, SpringLayout.NORTH, pnlFoot);
		layout.putConstraint(SpringLayout.NORTH, btnReplace, 5, SpringLayout.NORTH, pnlFoot);
		layout.putConstraint(SpringLayout.NORTH, btnReplaceAll, 5, SpringLayout.NORTH, pnlFoot);
		
		// The replace controls are chained from the east edge leftward: Replace All sits 5 px from
		// the edge and each earlier control sits 5 px left of the next one.
		layout.putConstraint(SpringLayout.EAST, btnReplaceAll, -5, SpringLayout.EAST, pnlFoot);
		layout.putConstraint(SpringLayout.EAST, btnReplace, -5, SpringLayout.WEST, btnReplaceAll);
		layout.putConstraint(SpringLayout.EAST, txtReplace, -5, SpringLayout.WEST, btnReplace);
		layout.putConstraint(SpringLayout.EAST, lblReplace, -5, SpringLayout.WEST, txtReplace);
		
		// The footer height follows the property-search button plus a 5 px bottom margin.
		layout.putConstraint(SpringLayout.SOUTH, pnlFoot, 5, SpringLayout.SOUTH, btnPropSearch);

		// Reruns the active view's SearchAgain and puts the new list in the view; if rerunning is
		// disabled, or the rerun throws IOException after the error is shown, the view gets an
		// empty list instead.
		btnAgain.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ResultView view = getCurrentView();
				if (view == null || view.getSearchAgain() == null) {
					btnAgain.setEnabled(false);
					return;
				}
				SearchAgain sa = view.getSearchAgain();
				List ret = Collections.emptyList();
				if (!sa.isEnabled()) {
					btnAgain.setEnabled(false);
				}
				else {
					try {
						ret = sa.getResult();
					}
					catch (IOException ex) {
						MessageDialog.showError(ex);
					}
				}
				view.setList(ret);
				ReplaceInfo ri = view.getReplaceInfo();
				// Replace input is offered only when the view has enabled ReplaceInfo and the
				// rerun found at least one hit; both replace buttons stay off until a row is
				// checked.
				boolean bReplace = (ri != null && ri.isEnabled() && ret.size() > 0);
				lblReplace.setEnabled(bReplace);
				txtReplace.setEnabled(bReplace);
				btnReplace.setEnabled(false);
				btnReplaceAll.setEnabled(false);
			}
		});
		btnReplace.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doReplace(false);
			}
		});
		btnReplaceAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doReplace(true);
			}
		});
		// Tab activation rebuilds the footer state from that view: search again needs an enabled
		// SearchAgain, replace input needs enabled ReplaceInfo and a non-empty list, and the
		// replace buttons also need a checked row and no running replace dialog.
		_docAdapter = new DocumentComponentAdapter() {
			public void documentComponentActivated(DocumentComponentEvent e) {
				ResultView view = (ResultView)e.getDocumentComponent().getComponent();
				SearchAgain sa = view.getSearchAgain();
				btnAgain.setEnabled(sa != null && sa.isEnabled());
				ReplaceInfo ri = view.getReplaceInfo();
				boolean bReplace = (ri != null && ri.isEnabled() && view.getList().size() > 0);
				lblReplace.setEnabled(bReplace);
				txtReplace.setEnabled(bReplace);
				btnReplace.setEnabled(bReplace && view.getSelectedCount() > 0 && !_inReplacing);
				btnReplaceAll.setEnabled(btnReplace.isEnabled());
			}
			// Closing the last tab hides the enclosing frame, the reverse of addSearchResult
			// showing it.
			public void documentComponentClosed(DocumentComponentEvent e) {
				if (_docPane.getDocumentCount() == 0) {
					DockableFrame frame = (DockableFrame)SwingUtilities.getAncestorOfClass(DockableFrame.class, SearchResultPane.this);
					if (frame != null && !frame.isHidden()) {
						frame.getDockingManager().hideFrame(frame.getKey());
					}
				}
			}
		};
		// Attached to every result table. In replace mode a double click on column 0 toggles the
		// check box on its first click, then navigates on the second.
		_mouseAdapter = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JTable table = (JTable)e.getSource();
				Point p = e.getPoint();
				// Uses the model index, so a sorted table still maps the click to the right
				// result.
				int row = getRowAtPoint(table, p);
				int col = table.columnAtPoint(p);
				
				if (row == -1) {
					return;
				}
				SearchResultTableModel model = (SearchResultTableModel)table.getModel();
				if (model.isReplaceMode() && col == 0 && e.getClickCount() == 1) {
					// Toggle the replace check box of a result that can still be replaced
					SearchResult ret = model.getValueAt(row);
					// Only replaceable rows whose status is still NONE can be checked or
					// unchecked.
					if (ret.isReplaceable() && ret.getReplaceStatus() == ReplaceStatus.NONE) {
						ret.setSelected(!ret.isSelected());
						model.fireTableCellUpdated(row, col);
						btnReplace.setEnabled(model.getSelectedCount() > 0 && !_inReplacing);
						btnReplaceAll.setEnabled(btnReplace.isEnabled());
					}
					return;
				}
				if (e.getClickCount() != 2) {
					return;
				}
				
				RootContext rc = model.getRootContext();
				SearchResult sr = model.getValueAt(row);
				search(rc, sr, model.isMapperMode());
			}
		};
		return pnlFoot;
	}
	/**
	 * -1 is returned before conversion because it is not a valid view index.
	 */
	private int getRowAtPoint(JTable table, Point p) {
		int row = table.rowAtPoint(p);
		if (row == -1) {
			return -1;
		}
		return table.convertRowIndexToModel(row);
	}
	
	/**
	 * Public entry point; navigation from here never uses mapper mode.
	 */
	public boolean search(RootContext rc, SearchResult sr) {
		return search(rc, sr, false);
	}

	/**
	 * Switches the current context step by step down to the result's target and returns false when
	 * a named project, flow, function or object no longer exists. The context may already have
	 * changed by the time false is returned.
	 */
	private boolean search(RootContext rc, SearchResult sr, boolean bMapperMode) {
		Application app = Application.getInstance();

		if (sr.isProject()) {
			Project project = SearchUtil.getTargetProject(rc, sr);
			if (project == null) {
				return false;
			}
			if (sr.getFlowName() == null) {
				app.setCurrentContext(project.getBinderContext());
				return true;
			}
			Flow flow = project.getFlow(sr.getFlowName());
			if (flow == null) {
				return false;
			}
			if (sr.getObjectName1() == null || SearchUtil.TYPE_FLOWVAR.equals(sr.getObjectType())) {
				app.setCurrentContext(flow.getContext());
				return true;
			}
			
			com.pelvonia.asteria.flowbuilder2.component.Component c = (com.pelvonia.asteria.flowbuilder2.component.Component)flow.getObject(sr.getObjectName1());
			Mappings m = (c == null)? null : (Mappings)c.getAttribute(Mappings.KEY);
			// Stays at flow level when the component has no Mappings, or when the result names no
			// inner object and the table is not in mapper mode.
			if (m == null || (sr.getObjectName2() == null && !bMapperMode)) {
				app.setCurrentContext(flow.getContext());
				if (SearchUtil.TYPE_EXVAR.equals(sr.getObjectType())) {
					String evName = sr.getObjectName1();
					// External variable names are cut at the first dot, e.g. "ev1.field" becomes
					// "ev1", before the owning component is looked up.
					int idx = evName.indexOf('.');
					if (idx != -1) {
						evName = evName.substring(0, idx);
					}
					c = flow.getExternalVariablesComponent(evName);
				}
				if (c != null) {
					Selection sel = flow.getContext().getFrameContent().getSelection();
					flow.getContext().getFrameContent().getPanel().scrollRectToVisible(c);
					updateSelection(sel, c);
				}
				return (c != null);
			}
			// Otherwise opens the mapper; with no inner object name, opening it is the whole
			// result.
			app.setCurrentContext(m.getContext());
			if (sr.getObjectName2() == null) {
				return true;
			}
			
			Selection sel = m.getContext().getFrameContent().getSelection();
			BaseObject obj = m.getObject(sr.getObjectName2());
			if (obj != null) {
				m.getContext().getFrameContent().getPanel().scrollRectToVisible(obj);
				updateSelection(sel, obj);
			}
			return (obj != null);
		}
		else if (sr.isFunctionLib()) {
			FunctionLib lib = SearchUtil.getTargetFunctionLib(rc, sr);
			if (lib == null) {
				return false;
			}
			if (sr.getFunctionName() == null) {
				app.setCurrentContext(lib.getBinderContext());
				return true;
			}
			CompositeFunction func = lib.getFunction(sr.getFunctionName());
			if (func == null) {
				return false;
			}
			// The function context is entered before the object check, so both the early return
			// and the object path end inside the function.
			app.setCurrentContext(func.getContext());
			if (sr.getObjectName1() == null || SearchUtil.TYPE_FUNCVAR.equals(sr.getObjectType())) {
				app.setCurrentContext(func.getContext());
				return true;
			}
			BaseObject obj = func.getObject(sr.getObjectName1());
			if (obj != null) {
				Selection sel = func.getContext().getFrameContent().getSelection();
				func.getContext().getFrameContent().getPanel().scrollRectToVisible(obj);
				updateSelection(sel, obj);
			}
			return (obj != null);
		}
		return false;
	}

	/**
	 * Returns null when no tab is active; every open tab holds a ResultView.
	 */
	private ResultView getCurrentView() {
		DocumentComponent doc = _docPane.getActiveDocument();
		if (doc == null) {
			return null;
		}
		return (ResultView)doc.getComponent();
	}

	/**
	 * Collects the checked rows in list order and does nothing if none are checked. Replace All
	 * asks for confirmation, runs the engine on each row, stores each row's status and reports how
	 * many reached EXECUTED. Single replace hands the rows to ReplaceConfirmDialog.
	 */
	private void doReplace(boolean bAll) {
		ResultView view = getCurrentView();
		if (view == null) {
			return;
		}
		List list = view.getList();
		LinkedList<SearchResult> selList = new LinkedList<SearchResult>();
		for (int i = 0; i < list.size(); i++) {
			SearchResult sr = (SearchResult)list.get(i);
			if (sr.isSelected()) {
				selList.add(sr);
			}
		}
		if (selList.size() == 0) {
			return;
		}
		ReplaceEngine engine = new ReplaceEngine(view.getRootContext(), view.getReplaceInfo().getPattern(), _txtReplace.getText());
		if (bAll) {
 			// Continues only when the confirmation returns 0.
 			if (MessageDialog.showConfirm(2311, view.getReplaceInfo().getPattern(), _txtReplace.getText(), 0) != 0) {
 				return;
			}
			int cnt = 0;
			for (Iterator<SearchResult> it = selList.iterator(); it.hasNext(); ) {
				SearchResult sr = it.next();
				ReplaceStatus ret = engine.execute(sr);
				sr.setReplaceStatus(ret);
				if (ret == ReplaceStatus.EXECUTED) {
					cnt++;
				}
			}
 			view.getModel().fireTableDataChanged();
 			// After the batch run the buttons reflect how many rows are still checked.
 			_btnReplace.setEnabled(view.getSelectedCount() > 0);
 			_btnReplaceAll.setEnabled(_btnReplace.isEnabled());
			MessageDialog.showMessage(2304, Integer.toString(cnt));
		}
		else {
			// The flag is set before the dialog opens so the buttons are disabled first; next()
			// then moves the dialog to the first result.
			setInReplacing(true);
			JFrame frame = Application.getInstance().getMainFrame();
			ReplaceConfirmDialog dlg = new ReplaceConfirmDialog(frame, this, engine, selList);
			dlg.setVisible(true);
			dlg.next();
		}
	}
	
	/**
	 * Also repaints the active table so its rows show the new state.
	 */
	void setInReplacing(boolean b) {
		_inReplacing = b;
		ResultView view = getCurrentView();
		_btnReplace.setEnabled(view != null && view.getSelectedCount() > 0 && !_inReplacing);
		_btnReplaceAll.setEnabled(_btnReplace.isEnabled());
		if (view != null) {
			view.getModel().fireTableDataChanged();
		}
	}

	void setReplaceButtonEnabled(boolean b) {
		_btnReplace.setEnabled(b);
		_btnReplaceAll.setEnabled(b);
	}

	boolean isInReplacing() {
		return _inReplacing;
	}
	
	/**
	 * Passes no replace info, so the replace controls stay disabled for this tab.
	 */
	public void addSearchResult(RootContext rc, String title, List list, boolean bMapper, SearchAgain sa) {
		addSearchResult(rc, title, list, bMapper, sa, null);
	}
	
	/**
	 * Each call opens a new tab titled UI.LABEL_SEARCH plus the running number, e.g. the third
	 * call gets number 3. The title becomes the tooltip, the tab is made active and a hidden
	 * enclosing frame is shown.
	 */
	public void addSearchResult(RootContext rc, String title, List list, boolean bMapper, SearchAgain sa, ReplaceInfo ri) {
		ResultView view = new ResultView(rc, title, list, bMapper, _menuAdapter, sa, ri);
		view.getTable().addMouseListener(_mouseAdapter);
		DocumentComponent doc = new DocumentComponent(view, UI.LABEL_SEARCH + Integer.toString(_index++));
		doc.addDocumentComponentListener(_docAdapter);
		doc.setTooltip(title);
		_docPane.openDocument(doc);
		_docPane.setActiveDocument(doc.getName());
		DockableFrame frame = (DockableFrame)SwingUtilities.getAncestorOfClass(DockableFrame.class, SearchResultPane.this);
		if (frame != null && frame.isHidden()) {
			frame.getDockingManager().showFrame(frame.getKey(), true);
		}
	}

	/**
	 * Deferred with invokeLater so it runs after the current event has finished switching
	 * contexts; beginUpdate and endUpdate wrap clear and add in one batch, and the finally block
	 * ends the batch even if adding fails.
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
}
