/*
 * Builds, each time the action runs, a tabbed dialog with one tab per column info; each tab holds
 * a check box for every registered column, ticked when that column is currently selected. On OK,
 * the ticked names of each tab are written back to its info with setSelectedColumnNames, and that
 * info tells its listeners only if the choice really changed. Cancel or closing the dialog leaves
 * every info untouched.
 */
package com.pelvonia.asteria.tm.table;

import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.tm.resource.UI;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

/**
 * Lets the user choose the shown columns of each column set in a dialog with one tab per set.
 * The choice goes to the column sets, whose listeners rebuild the tables.
 */
public class ColumnConfigureAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private JTable _table;
	private ConfigurableColumnInfo[] _infos;

	public ColumnConfigureAction(JTable table, ConfigurableColumnInfo[] infos) {
		super(UI.LABEL_SELECT_COLUMNS);
		_table = table;
		_infos = infos;
	}

	public void actionPerformed(ActionEvent e) {
		JTabbedPane tabs = new JTabbedPane();
		// Holds one list of check boxes per info, at the same index as in _infos, so the
		// write-back loop can pair them by position.
		List<List<JCheckBox>> boxes = new ArrayList<List<JCheckBox>>();
		for (int i = 0; i < _infos.length; i++) {
			ConfigurableColumnInfo info = _infos[i];
			List<String> selected = info.getSelectedColumnNames();
			List<String> names = info.getColumnNames();
			// Zero rows with one column stacks any number of check boxes vertically.
			JPanel list = new JPanel(new GridLayout(0, 1));
			List<JCheckBox> checks = new ArrayList<JCheckBox>();
			for (String name : names) {
				JCheckBox chk = new JCheckBox(name, selected.contains(name));
				checks.add(chk);
				list.add(chk);
			}
			boxes.add(checks);
			JPanel page = new JPanel(new BorderLayout(5, 5));
			page.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			page.add(new JLabel(MessageUtil.getFormatString(UI.SELECT_XXX_COLUMNS_TO_DISPLAY, info.getTitle())),
					BorderLayout.NORTH);
			page.add(new JScrollPane(list), BorderLayout.CENTER);
			tabs.addTab(info.getTitle(), page);
		}

		int ret = JOptionPane.showConfirmDialog(_table, tabs, UI.SELECT_COLUMNS,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Any answer but OK, including closing the dialog, returns before any info is changed.
		if (ret != JOptionPane.OK_OPTION) {
			return;
		}
		for (int i = 0; i < _infos.length; i++) {
			List<String> names = new ArrayList<String>();
			for (JCheckBox chk : boxes.get(i)) {
				if (chk.isSelected()) {
					// The box text is the column name it was built from, which is what
					// setSelectedColumnNames matches against the registered names.
					names.add(chk.getText());
				}
			}
			_infos[i].setSelectedColumnNames(names);
		}
	}
}
