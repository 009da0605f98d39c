/*
 * Lists the mapper's layers in a modal, single-selection table. The model copies nothing: each
 * call reads MapperContainer again, so row i is layer index i. The row of the current layer is
 * selected at start. OK and a double click on a row both go through doOK, which makes the selected
 * row's layer current by name and hides the dialog. Cancel only hides it.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Modal list of the mapper's layers with their condition and description. OK or a double click
 * makes the selected layer current.
 */
class ListLayerDialog extends JDialog {

	private MapperContainer _mc;
	private JTable _table;

	public ListLayerDialog(MapperContainer mc) {
		super(SwingUtilities.getWindowAncestor(mc), UI.LIST_LAYER, ModalityType.APPLICATION_MODAL);
		_mc = mc;

		final String[] columns = { UI.LABEL_LAYER, UI.LABEL_CONDITION, UI.LABEL_DESCRIPTION };
		_table = new JTable(new AbstractTableModel() {
			public int getRowCount() {
				return _mc.getLayerCount();
			}

			public int getColumnCount() {
				return columns.length;
			}

			public String getColumnName(int column) {
				return columns[column];
			}

			public Object getValueAt(int row, int column) {
				// getLayer may give null. The name column still shows getLayerName, but condition
				// and description stay blank.
				Layer l = _mc.getLayer(row);
				switch (column) {
				case 0:
					return _mc.getLayerName(row);
				case 1:
					return l == null ? null : l.getCondition();
				// Reached for column 2, the description column.
				default:
					return l == null ? null : l.getDescription();
				}
			}
		});
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.getTableHeader().setReorderingAllowed(false);
		// indexOfLayer gives -1 when no current layer is found, and then no row is preselected.
		int current = _mc.indexOfLayer(_mc.getCurrentLayer());
		if (current != -1) {
			_table.setRowSelectionInterval(current, current);
		}
		_table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click below the last row hits no row and is ignored.
				if (e.getClickCount() == 2 && _table.rowAtPoint(e.getPoint()) != -1) {
					doOK();
				}
			}
		});

		JButton btnOK = new JButton(UI.OK);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doOK();
			}
		});
		JButton btnCancel = new JButton(UI.CANCEL);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel pnlButton = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButton.add(btnOK);
		pnlButton.add(btnCancel);

		getContentPane().add(new JScrollPane(_table), BorderLayout.CENTER);
		getContentPane().add(pnlButton, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOK);
		setSize(500, 300);
		setLocationRelativeTo(mc);
	}

	private void doOK() {
		// With nothing selected, the current layer is left as it was and the dialog still closes.
		int row = _table.getSelectedRow();
		if (row != -1) {
			// The layer is passed by its name, not by its row index.
			_mc.setCurrentLayer(_mc.getLayerName(row));
		}
		setVisible(false);
	}
}
