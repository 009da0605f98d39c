/*
 * Shows and edits the variables of the current context in a tabbed area above a shared
 * VariableSearchView. switchContext, the listener entry point, rebuilds the tabs only when the
 * context object changes, then recomputes editability; stateChanged only recomputes editability.
 * The two VariableEditor instances, one for flow variables and one for function variables, are
 * created once and bound to the new context's model and undo manager on each rebuild. System and
 * external variables views are created anew on every rebuild. The font and the divider position
 * are kept in fields so that views made later, and the profile, can use them.
 */
package com.pelvonia.asteria.flowbuilder2.variable;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesView;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.namedef.NameDef;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Variables of the current context. For a flow: its flow variables, its system variables and
 * every external variables set it uses, one tab each; for a composite function: the function
 * variables. Below the tabs, a VariableSearchView lists where the selected variable is used.
 */
public class VariablePane extends JPanel implements ApplicationListener {

	/**
	 * Static, so every VariablePane shares the last divider position read from or saved to the
	 * profile; -1 means no position is known yet.
	 */
	private static int _dividerLocation = -1;

	private JideTabbedPane _tab;
	private JSplitPane _split;
	private VariableSearchView _searchView;
	private VariableEditor _flowEditor;
	private VariableEditor _functionEditor;
	/**
	 * Only the external variables views are tracked, so that rebuild can release them and
	 * setPropertyFont can reach them.
	 */
	private List<ExternalVariablesView> _exvarViews = new ArrayList<ExternalVariablesView>();
	private Context _context = null;
	/**
	 * Kept so that external variables views created by a later rebuild get the same font.
	 */
	private Font _font = null;

	public VariablePane() {
		super(new BorderLayout());

		_tab = new JideTabbedPane();
		_tab.setHideOneTab(true);
		_searchView = new VariableSearchView();

		_flowEditor = new VariableEditor(true);
		// Both editors report to the same search view, so there is a single result list below the
		// tabs.
		_flowEditor.setSearchView(_searchView);
		_functionEditor = new VariableEditor(false);
		_functionEditor.setSearchView(_searchView);

		_split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _tab, _searchView);
		_split.setDividerSize(3);
		// A resize weight of 1 gives all extra height to the tabs, so the search view keeps its
		// size when the pane grows.
		_split.setResizeWeight(1);
		add(_split, BorderLayout.CENTER);
	}

	public Font getPropertyFont() {
		return _font;
	}

	public void setPropertyFont(Font f) {
		_font = f;
		_flowEditor.setFont(f);
		_functionEditor.setFont(f);
		_searchView.setPropertyFont(f);
		for (ExternalVariablesView v : _exvarViews) {
			v.setPropertyFont(f);
		}
	}

	public void setupProfile(UserProfile profile, boolean bFirst) {
		// The table model's profile settings are static, so they are read only on the first call;
		// later calls only restore the divider.
		if (bFirst) {
			VariableTableModel.setupProfile(profile);
		}
		_dividerLocation = profile.getInt("VariablePane.divider", -1);
		// Without a saved positive value, the divider stays where the split pane places it.
		if (_dividerLocation > 0) {
			_split.setDividerLocation(_dividerLocation);
		}
	}

	public void collectProfile(UserProfile profile) {
		VariableTableModel.collectProfile(profile);
		// Before the pane is laid out, the divider location may not be positive; the last known
		// value, possibly -1, is then saved instead.
		if (_split.getDividerLocation() > 0) {
			_dividerLocation = _split.getDividerLocation();
		}
		profile.set("VariablePane.divider", _dividerLocation);
	}

	public void stateChanged(ApplicationEvent e) {
		calcEditable(e.getApplication());
	}

	public void switchContext(ApplicationEvent e) {
		Context c = (Context)e.getNewValue();
		// This is an identity check: the same context again only refreshes editability and keeps
		// the tabs as they are.
		if (c != _context) {
			_context = c;
			rebuild();
		}
		calcEditable(e.getApplication());
	}

	private void rebuild() {
		// A pending edit is committed first, while the editors are still bound to the old models.
		stopEditing();
		_tab.removeAll();
		for (ExternalVariablesView v : _exvarViews) {
			v.release();
		}
		_exvarViews.clear();
		// The old results belong to the previous context.
		_searchView.clear();

		FunctionContext fnc = ContextUtil.getFunctionContext(_context);
		FlowContext fc = ContextUtil.getFlowContext(_context);
		// The function context is checked first, so a context that yields both a function and a
		// flow shows only the function variables.
		if (fnc != null && fnc.getFunction() != null) {
			VariableDefinition vd = fnc.getFunction().getVariables();
			_functionEditor.setUndoManager(fnc.getUndoManager());
			_functionEditor.setModel(vd.getModel());
			_tab.addTab(UI.LABEL_FUNCTION_VARIABLES, new JScrollPane(_functionEditor));
		} else if (fc != null && fc.getFlow() != null) {
			Flow flow = fc.getFlow();
			_flowEditor.setUndoManager(fc.getUndoManager());
			_flowEditor.setModel(flow.getFlowVariables().getModel());
			_tab.addTab(UI.LABEL_FLOW_VARIABLES, new JScrollPane(_flowEditor));

			NameDef[] sv = flow.getSystemVariables();
			if (sv != null) {
				SystemVariablesView view = new SystemVariablesView(sv);
				view.setSearchView(_searchView);
				_tab.addTab(UI.LABEL_SYSTEM_VARIABLES, view);
			}

			// The list is raw and each element is cast to ExternalVariables; each set gets its own
			// tab, titled with its name.
			List evList = flow.getExternalVariables();
			if (evList != null) {
				for (int i = 0; i < evList.size(); i++) {
					ExternalVariables ev = (ExternalVariables)evList.get(i);
					ExternalVariablesView view = new ExternalVariablesView(ev);
					view.setSearchView(_searchView);
					if (_font != null) {
						view.setPropertyFont(_font);
					}
					_exvarViews.add(view);
					_tab.addTab(ev.getName(), view);
				}
			}
		}
		_tab.revalidate();
		_tab.repaint();
	}

	/**
	 * Variables are editable only outside debugging and in a context that is not read-only.
	 */
	private void calcEditable(Application app) {
		// A null application counts as not debugging, and a null context makes both editors
		// read-only; for example, a writable context during debugging gives false.
		boolean b = _context != null && !_context.isReadOnly() && !(app != null && app.isDebugging());
		_flowEditor.setEditable(b);
		_functionEditor.setEditable(b);
	}

	/**
	 * Commits a cell edit pending in a table of this pane.
	 */
	public void stopEditing() {
		TableCellEditor editor = getFocusedEditor();
		if (editor != null) {
			editor.stopCellEditing();
		}
	}

	/**
	 * Discards a cell edit pending in a table of this pane.
	 */
	public void cancelEditing() {
		TableCellEditor editor = getFocusedEditor();
		if (editor != null) {
			editor.cancelCellEditing();
		}
	}

	private TableCellEditor getFocusedEditor() {
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (c == null) {
			return null;
		}
		// The focus owner may be the table itself or an editor component inside a cell; in the
		// second case the enclosing table is looked up.
		JTable table = c instanceof JTable ? (JTable)c : (JTable)SwingUtilities.getAncestorOfClass(JTable.class, c);
		// A table outside this pane is left alone even when it has the focus.
		if (table == null || !SwingUtilities.isDescendingFrom(table, this)) {
			return null;
		}
		// JTable returns null when no cell is being edited, so stopEditing and cancelEditing then
		// do nothing.
		return table.getCellEditor();
	}
}
