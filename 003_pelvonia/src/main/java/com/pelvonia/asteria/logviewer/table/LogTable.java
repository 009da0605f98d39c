/*
 * A JTable for log pages that installs one LogItemRenderer for LogItem cells and sizes visible
 * columns from the widths stored in LogTableModel. Widths are kept per model column, so the
 * constructor, loadWidths and saveWidths all translate each view index through getModelIndex.
 * Tooltips and getLogMessage expose the full message of a row.
 */
package com.pelvonia.asteria.logviewer.table;

import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.logviewer.menu.CopyLogPageAction;
import com.pelvonia.gui.description.MultilineToolTip;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class LogTable extends JTable {
    private LogItemRenderer _renderer = new LogItemRenderer(); 
	
	public LogTable(LogTableModel model) {
		super(model);
		setDefaultRenderer(LogItem.class, _renderer);
		setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		getTableHeader().setReorderingAllowed(false);
		// Ctrl-C style "copy" requests go to CopyLogPageAction instead of the default JTable copy.
		getActionMap().put("copy", new CopyLogPageAction(this)); //$NON-NLS-1$

		// set column widths
		TableColumnModel cm = getColumnModel();
		// A stored width of -1 leaves the column at its default width.
		for (int i = 0; i < cm.getColumnCount(); i++) {
			int idx = LogTableModel.getModelIndex(i);
			int w = LogTableModel.getColumnWidth(idx);
            TableColumn col = cm.getColumn(i);
            if (w != -1) {
                col.setPreferredWidth(w);
                col.setWidth(w);
            }
        }
	}

	public void loadWidths() {
		TableColumnModel cm = getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn col = cm.getColumn(i);
			int idx = LogTableModel.getModelIndex(i);
			int w = LogTableModel.getColumnWidth(idx);
            if (w != -1) {
                col.setPreferredWidth(w);
                col.setWidth(w);
            }
        }
	}

	/**
	 * Only visible columns are read back; hidden columns keep their previously stored widths.
	 */
	public void saveWidths() {
		TableColumnModel cm = getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			TableColumn col = cm.getColumn(i);
			int idx = LogTableModel.getModelIndex(i);

			LogTableModel.setColumnWidth(idx, col.getWidth());
		}
	}

	public LogItemRenderer getRenderer() {
		return _renderer;
	}

	public JToolTip createToolTip() {
		MultilineToolTip tip = new MultilineToolTip();
		tip.getDescription().setWidthLimit(Integer.MAX_VALUE);
		tip.setComponent(this);

		return tip;
	}

	/**
	 * Every cell in a row holds the same LogItem, so column 0 is enough; the tooltip shows the
	 * full multi-line message.
	 */
	public String getToolTipText(MouseEvent e) {
		Point p = e.getPoint();
		int row = rowAtPoint(p);
		if (row == -1) {
			return null;
		}

		LogItem item = (LogItem)getValueAt(row, 0);
        return item.getMessage();
	}

	public String getLogMessage() {
		LogTable table = this;
		int[] rows = table.getSelectedRows();
		// Returns an empty string unless exactly one row is selected.
		if (rows.length != 1) {
            return "";
		}
		return ((LogItem)table.getValueAt(rows[0], 0)).getMessage();
	}
}
