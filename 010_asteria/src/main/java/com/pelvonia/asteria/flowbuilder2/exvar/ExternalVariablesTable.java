/*
 * Shows one ExternalVariables model as a single-selection table whose rows come from
 * ExternalVariablesTableModel and are all drawn by one shared renderer. Clicking the first column
 * of a group header toggles that group's expansion and refreshes the table. Hovering a variable
 * row shows its description as a multiline tooltip. Once a search view is attached, selecting a
 * variable row searches for its qualified name, and a docking-customized popup menu opens unless
 * menus are disabled.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableSearchView;
import com.pelvonia.gui.description.MultilineToolTip;
import com.pelvonia.gui.jide.DockingMenuCustomizer;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

class ExternalVariablesTable extends JTable implements MouseListener
{
	/**
	 * Shared by all instances; getCellRenderer returns it for every cell.
	 */
	private static final TableCellRenderer RENDERER = new ExternalVariablesRenderer();
	private boolean _bMenuEnabled = true;

	public ExternalVariablesTable(ExternalVariables ev)
	{
		super(new ExternalVariablesTableModel(ev));
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// ※タブキーを使用可能に
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
								Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
								Collections.EMPTY_SET);

		// ★イベント・リスナ設定
		setGridColor(UIProfile.TABLE_LINE_COLOR);
		addMouseListener(this);
		// Any non-null text registers the table with the tooltip manager; the text actually shown
		// comes from getToolTipText.
		setToolTipText("Dummy");
	}

	public JToolTip createToolTip()
	{
		JToolTip tip = new MultilineToolTip();
		tip.setComponent(this);
		return tip;
	}

	public String getToolTipText(MouseEvent e)
	{
		Point p = e.getPoint();
		int row = rowAtPoint(p);
		int col = columnAtPoint(p);
		// A point outside any cell shows no tooltip.
		if(row == -1 || col == -1) return null;

		Object o = getValueAt(row,col);
		if(o instanceof Variable) {
			Variable v = (Variable)o;
			// Falls back to the variable name when there is no description.
			return v.getDescription()!=null ? v.getDescription() : v.getName(); 
		}

		return null;
	}

	public void mouseClicked(MouseEvent e)
	{
		if(e.getSource() != this) 
			return;
		Point p = e.getPoint();
		int rowIndex = rowAtPoint(p);
		int colIndex = columnAtPoint(p);
		
		// Only column 0 toggles, which is where the renderer draws the expand icon.
		if(colIndex != 0)
			return;

		ExternalVariablesTableModel model = (ExternalVariablesTableModel)getModel();
		Object o = model.getValueAt(rowIndex,colIndex);
		if(o instanceof ExternalVariablesTableModel.Info) {
			ExternalVariablesTableModel.Info info = 
							(ExternalVariablesTableModel.Info)o;
			info.setExpand(!info.isExpand());
			// The whole table is refreshed, not just the clicked row.
			model.fireTableDataChanged();
		}
	}

	public void mousePressed(MouseEvent e)
	{
		// Checked on both press and release because platforms differ in which of the two events is
		// the popup trigger.
		if(e.isPopupTrigger())
			showPopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		if(e.isPopupTrigger())
			showPopup(e);
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public boolean isPopupMenuEnabled()
	{
		return _bMenuEnabled;
	}

	public void setPopupMenuEnabled(boolean b)
	{
		_bMenuEnabled = b;
	}

	private void showPopup(MouseEvent e)
	{
		if(!_bMenuEnabled)
			return;

		if(e.getSource() instanceof Component) {
			Component source = (Component)e.getSource();
			Point p = e.getPoint();
			if(source != this)
				p = SwingUtilities.convertPoint(source,p,this);

			JPopupMenu menu = new JPopupMenu();
			DockingMenuCustomizer.customize(menu,this);
			// The menu is shown relative to the event source, at the event's own coordinates.
			menu.show(source,e.getX(),e.getY());
		}
	}

	public TableCellRenderer getCellRenderer(int row,int column)
	{
		return RENDERER;
	}

	public void setSearchView(final VariableSearchView view)
	{
		// Each call adds another listener; the view is held by that listener, not stored in a
		// field.
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e)
			{
				// 自動変更されたときに一度だけにする
				if(e.getValueIsAdjusting()) return;
				doSearch(view);
			}
		});
	}

	public void doSearch(VariableSearchView view)
	{
		int row = getSelectedRow();
		if(row == -1) return;

		ExternalVariablesTableModel model = (ExternalVariablesTableModel)getModel();
		// The row's object is read from column 0; header rows fail the Variable check and start no
		// search.
		Object o = model.getValueAt(row,0);
		if(o instanceof Variable) {
			Variable v = (Variable)o;
			ExternalVariables ev = model.getExternalVariables();
			if(ev != null) {
				// The query joins the variables' name and the variable's name with a slash, e.g.
				// "Ext/count".
				String str = ev.getName() + "/" + v.getName(); 
				view.search(12,str);
			}
		}
	}
}
