/*
 * A modal dialog that lists one lock result per file through LockResultListModel. Beneath the
 * list, a label shows the title and the number of files that succeeded. OK only hides the dialog,
 * so the caller disposes it once setVisible returns.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * ロックのダイアログです。
 */
class LockDialog extends JDialog {
	/**
	 * コンストラクタ
	 * @param parent 親フレーム
	 * @param title タイトル
	 * @param result CommandResult
	 */
	public LockDialog(JFrame parent, String title, CommandResult result) {
		super(parent, title, true);
		// Closing by the window frame disposes the dialog; the caller's later dispose call then
		// has no further effect.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JList list = new JList(new LockResultListModel(result));

		JPanel pnlLabel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlLabel.add(getLabel(title, result));

		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(new JScrollPane(list));
		pnlMain.add(pnlLabel, BorderLayout.SOUTH);

		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOK = new JButton(UI.OK);
		// OK hides rather than disposes, which lets the blocked setVisible call in the caller
		// return normally.
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		pnlFoot.add(btnOK);
		// Making OK the default button lets Enter close the dialog.
		getRootPane().setDefaultButton(btnOK);

		getContentPane().add(pnlMain);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(getParent());
	}

	/**
	 * Counts the entries that have no "message" property, which are the ones LockResultListModel
	 * shows as succeeded; for example, three results with one message give "title: 2".
	 */
	private JLabel getLabel(String title, CommandResult result) {
		int cnt = 0;
		for (int i = 0; i < result.getList().size(); i++) {
			FileInfo info = (FileInfo)result.getList().get(i);
			if (info.getProperty("message") == null)
				cnt++;
		}

		return new JLabel(title + ": " + Integer.toString(cnt));
	}

}
