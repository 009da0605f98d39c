/*
 * Edits a list of external diff commands shown in a table, with buttons to add, delete and edit
 * entries through DiffCommandDialog. setupProfile builds the table model from the profile, so it
 * has to run before any button action or collectProfile, which all use _commandModel. Delete and
 * Edit are disabled once the table becomes empty and are enabled again after a successful add.
 */
package com.pelvonia.asteria.flowbuilder2.config.ui;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.diff.DiffCommand;
import com.pelvonia.asteria.flowbuilder2.diff.DiffInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

public class VersionControlPanel extends ConfigPanel {

	private CommandTableModel _commandModel;
	private JTable _tblCommand;

	public VersionControlPanel(){
		super(UI.LABEL_VERSION_CONTROL);
		setLayout(new BorderLayout());

		_tblCommand = new JTable();
		_tblCommand.setRowSelectionAllowed(true);
		JScrollPane scCommand = new JScrollPane(_tblCommand);

		setBorder(new TitledBorder(UI.LABEL_EXTERNAL_DIFF_COMMAND));

		SpringLayout layout = new SpringLayout();
		JPanel pnlButtons = new JPanel(layout);
		final JButton btnAdd = new JButton(UI.LABEL_ADD);
		final JButton btnDel = new JButton(UI.LABEL_DELETE);
		final JButton btnEdit = new JButton(UI.LABEL_EDIT);

		btnAdd.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Null pattern and command open the dialog with empty input for a new entry.
				DiffCommandDialog dlg = new DiffCommandDialog(Application.getInstance().getMainFrame(),
						UI.LABEL_EXTERNAL_DIFF_COMMAND, null, null);
				try{
					// isOK is read right after setVisible returns, which relies on the dialog
					// blocking until it is closed.
					dlg.setVisible(true);
					if(dlg.isOK()){
						_commandModel.addInfo(dlg.getDiffInfo());
						btnDel.setEnabled(true);
						btnEdit.setEnabled(true);
					}
				} finally {
					// Disposing in finally frees the dialog even if adding the entry throws.
					dlg.dispose();
				}
			}
		});

		btnDel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				int idx = _tblCommand.getSelectedRow();
				// Nothing is selected when getSelectedRow returns -1.
				if(idx == -1) return;
				// Removes the entry object found at the selected row rather than removing by
				// index.
				_commandModel.removeInfo(_commandModel.getInfo(idx));
				if(_commandModel.getRowCount() == 0){
					btnDel.setEnabled(false);
					btnEdit.setEnabled(false);
				}
			}
		});

		btnEdit.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				int idx = _tblCommand.getSelectedRow();
				if(idx == -1) return;
				DiffInfo info = _commandModel.getInfo(idx);
				DiffCommandDialog dlg = new DiffCommandDialog(Application.getInstance().getMainFrame(),
						UI.LABEL_EXTERNAL_DIFF_COMMAND, info.getPattern(), info.getCommand());
				try{
					dlg.setVisible(true);
					// The edited entry replaces the one at the same row index.
					if(dlg.isOK()) _commandModel.setInfo(dlg.getDiffInfo(), idx);
				} finally {
					dlg.dispose();
				}
			}
		});

		pnlButtons.add(btnAdd);
		pnlButtons.add(btnDel);
		pnlButtons.add(btnEdit);
		SpringLayoutUtil.makeLine(layout, pnlButtons, pnlButtons, pnlButtons, new Component[]{btnAdd}, 10, 10, 10);
		SpringLayoutUtil.makeLine(layout, pnlButtons, pnlButtons, btnAdd, new Component[]{btnDel}, 10, 10, 10);
		SpringLayoutUtil.makeLine(layout, pnlButtons, pnlButtons, btnDel, new Component[]{btnEdit}, 10, 10, 10);
		// Pinning the panel's east edge 10 pixels past btnDel gives the button column its width.
		layout.putConstraint(SpringLayout.EAST, pnlButtons, 10, SpringLayout.EAST, btnDel);

		add(scCommand);
		add(pnlButtons, BorderLayout.EAST);
	}


	@Override
	public void setupProfile(UserProfile profile) {
		// When the profile has no "Diff.Command" array, the default command patterns are passed as
		// the fallback.
		String[] commands = profile.getArray("Diff.Command", DiffCommand.getDefaultCommandPattern());
		// A new model replaces the table's contents on each call.
		_commandModel = new CommandTableModel(commands);
		_tblCommand.setModel(_commandModel);
	}

	@Override
	public void collectProfile(UserProfile profile) {
		profile.set("Diff.Command", _commandModel.toStringArray());
	}

}
