/*
 * Pushes a Table into a TableInfoPane based on where a mouse press or tree selection happened.
 * mousePressed looks for an enclosing TablePane first and otherwise uses the selected table of an
 * enclosing TableListPane. A null selection leaves the pane unchanged.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * 테이블컬럼팝업메뉴 이벤트 처리
 */
public class TableInfoHandler extends MouseAdapter implements
		TreeSelectionListener {
	private TableInfoPane _pane;
	public TableInfoHandler(TableInfoPane pane) {
		_pane = pane;
	}
	public void mousePressed(MouseEvent e) {
		// TablePane is checked first, so it wins when a component lies inside both kinds of
		// ancestor.
		TablePane tp = (TablePane)SwingUtilities.getAncestorOfClass(TablePane.class, e.getComponent());
		if (tp != null) {
			_pane.setTable(tp.getTable());
			return;
		}
		TableListPane tlp = (TableListPane)SwingUtilities.getAncestorOfClass(TableListPane.class, e.getComponent());
		if (tlp != null) {
			Table t = tlp.getSelectedTable();
			if (t != null) {
				_pane.setTable(t);
			}
			return;
		}
	}
	public void valueChanged(TreeSelectionEvent e) {
		// The event source must be a Component because of the cast.
		TableListPane tlp = (TableListPane)SwingUtilities.getAncestorOfClass(TableListPane.class, (Component)e.getSource());
		if (tlp != null) {
			Table t = tlp.getSelectedTable();
			if (t != null) {
				_pane.setTable(t);
			}
		}
	}
}
