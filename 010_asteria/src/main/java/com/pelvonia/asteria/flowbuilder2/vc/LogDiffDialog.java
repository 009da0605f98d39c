/*
 * A modal dialog that lists the files changed between two revisions and can open a diff for the
 * selected one. The header shows both revisions read-only, and the table is filled from the list
 * the caller passes in. Selection events enable the Compare button only for rows that pass
 * isDiffTarget, which is checked again on click. Compare starts a DiffAction on the same path at
 * revision1 and revision2. OK and Escape share one close action.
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

/**
 * 変更リストダイアログです。
 */
class LogDiffDialog extends JDialog {
	/**
	 * Held so that isDiffTarget, which runs outside the constructor, can look up file nodes.
	 */
	private HomeNode _hn;

	/**
	 * コンストラクタ
	 * @param parent 親ダイアログ
	 * @param title タイトル
	 * @param hn ホームノード
	 * @param revision1 リビジョン1
	 * @param revision2 リビジョン2
	 * @param list リスト
	 */
	public LogDiffDialog(JDialog parent, String title, final HomeNode hn, final long revision1, final long revision2, final List<ChangedFileInfo> list) {
		// A title of "." names the home root, so it is shown as the home label.
		super(parent, UI.TITLE_DIFF_LIST + " - " + (".".equals(title) ? UI.LABEL_HOME : title), true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		_hn = hn;

		final JTextField txtRevision1 = createTextField();
		txtRevision1.setText(getRevisionStr(revision1));

		final JTextField txtRevision2 = createTextField();
		txtRevision2.setText(getRevisionStr(revision2));

		final JButton btnDiff = new JButton(UI.LABEL_COMPARE);
		// Compare starts disabled and is enabled only by the selection listener.
		btnDiff.setEnabled(false);

		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);
		pnlHead.add(txtRevision1);
		pnlHead.add(txtRevision2);
		pnlHead.add(btnDiff);
		// Each makeLine call places one component to the right of the previous one, so the two
		// revision fields and the button run in a single row; the SOUTH constraint then sets the
		// panel height to sit under the button.
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead, new Component[] {txtRevision1}, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, txtRevision1, new Component[] {txtRevision2}, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, txtRevision2, new Component[] {btnDiff}, 10, 10, 5);
		layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10, SpringLayout.SOUTH, btnDiff);

		final ChangedFileInfoTableModel model = new ChangedFileInfoTableModel(2);
		model.setList(list);
		final JTable tblPath = new JTable(model);
		tblPath.setShowGrid(false);
		tblPath.setBackground(Color.white);
		tblPath.getTableHeader().setReorderingAllowed(false);

		JScrollPane scPath = new JScrollPane(tblPath);
		scPath.getViewport().setBackground(Color.white);

		tblPath.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events from a selection that is still changing are ignored, so the check runs
				// once, on the final row.
				if (e.getValueIsAdjusting())
					return;

				int row = tblPath.getSelectedRow();
				// When nothing is selected, the button keeps whatever state it had before.
				if (row == -1)
					return;

				ChangedFileInfo info = model.getChangedFileInfo(row);
				btnDiff.setEnabled(isDiffTarget(info));
			}
		});

		btnDiff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = tblPath.getSelectedRow();
				if (row == -1)
					return;

				final ChangedFileInfo info = model.getChangedFileInfo(row);
				// The target check is repeated here because the button state may lag behind the
				// current selection.
				if (!isDiffTarget(info))
					return;

				// The dialog calls the action directly with a null event and passes itself as the
				// parent of any window the diff opens.
				new DiffAction(hn,
									info.getPath(), revision1,
									info.getPath(), revision2,
									LogDiffDialog.this).actionPerformed(null);
			}
		});

		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOK = new JButton(UI.OK);
		// A single action object serves both the OK button and the Escape key binding registered
		// below.
		final AbstractAction actClose = new AbstractAction() {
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

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape close the dialog whatever control inside
		// it has focus.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");

		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", actClose);

		// Selecting the first row fires the listener, so the Compare state is right as soon as the
		// dialog opens.
		if (model.getRowCount() > 0)
			tblPath.getSelectionModel().setSelectionInterval(0, 0);

		pack();
		// The fixed 600x400 size set after pack replaces the packed size.
		setSize(new Dimension(600, 400));
		setLocationRelativeTo(getParent());
	}

	/**
	 * Only content changes can be compared. The home root "." and paths that resolve to
	 * directories are rejected, and only change types 'M' and 'R' pass. A path with no node in the
	 * home tree passes if its type matches.
	 */
	private boolean isDiffTarget(ChangedFileInfo info) {
		if (".".equals(info.getPath()))
			return false;

		FileNode node = _hn.getFileNode(info.getPath());
		if (node != null && node.isDirectory())
			return false;

		return (info.getChangeType() == 'M')
				|| (info.getChangeType() == 'R');
	}

	private JTextField createTextField() {
		JTextField text = new JTextField(40);
		text.setEditable(false);
		// Read-only fields take the content pane's background, so they read as labels instead of
		// inputs.
		text.setBackground(getContentPane().getBackground());
		return text;
	}

	private String getRevisionStr(long n) {
		// -5 は作業コピーを表す
		if (n == -5L)
			return UI.LABEL_WORKING_COPY;
		// Any other revision number, including other negative values, is shown as a plain decimal.
		return Long.toString(n);
	}

}
