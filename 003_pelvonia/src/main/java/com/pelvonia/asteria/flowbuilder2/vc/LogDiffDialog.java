/*
 * Modal dialog listing the files changed between two revisions, with a compare button that diffs
 * the selected file between them. The two revision fields are read-only, and the table is backed
 * by ChangedFileInfoTableModel. A selection listener enables the button only for rows accepted by
 * isDiffTarget, and the button checks that rule again before creating a DiffAction with this
 * dialog as its parent. The home node is kept in a field so isDiffTarget can look up file nodes.
 * OK and Escape share one close action.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.vc.ChangedFileInfo;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class LogDiffDialog extends JDialog
{
	private HomeNode _hn;
	public LogDiffDialog(JDialog parent, String title, HomeNode hn,
		final String r1, final String r2, List<ChangedFileInfo> list)
	{
		// A title of "." is displayed as the home label.
		super(parent, UI.TITLE_DIFF_LIST + " - " + (".".equals(title) ? UI.LABEL_HOME : title), true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		_hn = hn;
		
		final JTextField txtRevision1 = createTextField();
		txtRevision1.setText(getRevisionStr(r1));
		final JTextField txtRevision2 = createTextField();
		txtRevision2.setText(getRevisionStr(r2));
		final JButton btnDiff = new JButton(UI.LABEL_COMPARE);
		btnDiff.setEnabled(false);
		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);
		pnlHead.add(txtRevision1);
		pnlHead.add(txtRevision2);
		pnlHead.add(btnDiff);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead,
			new Component[] { txtRevision1 }, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, txtRevision1,
			new Component[] { txtRevision2 }, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, txtRevision2,
			new Component[] { btnDiff }, 10, 10, 5);
		// Ties the panel's bottom edge, and so its preferred height in the NORTH slot, to 10
		// pixels below the compare button.
		layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10, SpringLayout.SOUTH, btnDiff);
		
		final ChangedFileInfoTableModel model =
			new ChangedFileInfoTableModel(2);
		model.setList(list);
		final JTable tblPath = new JTable(model);
		tblPath.setShowGrid(false);
		tblPath.setBackground(Color.white);
		tblPath.getTableHeader().setReorderingAllowed(false);
		JScrollPane scPath = new JScrollPane(tblPath);
		scPath.getViewport().setBackground(Color.white);
		
		tblPath.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events fired while a selection is still adjusting are ignored, and a cleared
				// selection leaves the button state as it was.
				if (e.getValueIsAdjusting()) return;
				int row = tblPath.getSelectedRow();
				if (row == -1) return;
				
				ChangedFileInfo info = model.getChangedFileInfo(row);
				btnDiff.setEnabled(isDiffTarget(info));
			}
		});
		btnDiff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = tblPath.getSelectedRow();
				if (row == -1) return;
				
				ChangedFileInfo info = model.getChangedFileInfo(row);
				// The rule is checked again on click, so a diff never starts for a row that
				// isDiffTarget rejects.
				if (!isDiffTarget(info)) return;
				
				// Both sides use the same path, with r1 and r2 as the revisions. Calling
				// actionPerformed directly with a null event starts the diff at once.
				DiffAction da = new DiffAction(hn, info.getPath(), r1,
					info.getPath(), r2, LogDiffDialog.this);
				da.actionPerformed(null);
			}
		});
		
		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOK = new JButton(UI.OK);
		AbstractAction actClose = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		};
		btnOK.addActionListener(actClose);
		pnlFoot.add(btnOK);
		
		getContentPane().add(pnlHead, BorderLayout.NORTH);
		getContentPane().add(scPath);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);
		
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", actClose);
		
		// Selecting the first row fires the listener, so the button state matches that row when
		// the dialog opens. With an empty list the button stays disabled.
		if (model.getRowCount() > 0) {
			tblPath.getSelectionModel().setSelectionInterval(0, 0);
		}

		pack();

		setSize(new Dimension(600, 400));
		setLocationRelativeTo(getParent());
	}
	
	/**
	 * For example, an 'M' or 'R' change to a file returns true and an 'A' change returns false.
	 * The root "." and any path whose node is a directory return false whatever the change type. A
	 * path with no node falls through to the change-type test.
	 */
	private boolean isDiffTarget(ChangedFileInfo info)
	{
		// ルートは対象外
		if (".".equals(info.getPath())) {
			return false;
		}
		// フォルダは対象外
		FileNode node = _hn.getFileNode(info.getPath());
		if (node != null && node.isDirectory()) {
			return false;
		}
		// Modify , Replace
		return (info.getChangeType() == 'M' || info.getChangeType() == 'R');
	}
	
	private JTextField createTextField()
	{
		JTextField text = new JTextField(40);
		text.setEditable(false);
		// The read-only field takes the content pane's background so it blends with the dialog.
		text.setBackground(getContentPane().getBackground());
		return text;
	}
	
	private String getRevisionStr(String n)
	{
		// "-5" stands for the working copy
		if (n == "-5"
			|| "-5".equals(n)) {
			return UI.LABEL_WORKING_COPY;
		}
		// Any other value, including null, is returned unchanged.
		return n;
	}
}
