/*
 * Modal dialog that lists files in a checkbox table and lets the user toggle all rows at once. For
 * list kinds 2 and 5 it also adds a message area and one lock-related checkbox. The caller shows
 * it, checks isOK, then reads the selected files, message and checkbox state. The table model
 * keeps the row selection and the closer panel keeps the OK result.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.swing.table.CheckBoxCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumnModel;

/**
 * ファイル選択用ダイアログ。
 */
class FileSelectDialog extends JDialog {
	private DialogCloser _closer;
	private FileInfoTableModel _model;
	/**
	 * Created only for kinds 2 and 5; otherwise null, which getMessage turns into a null message.
	 */
	private JTextArea _text = null;
	private JCheckBox _checkBox1 = null;

	public FileSelectDialog(JFrame parent, String title,
								HomeNode hn, String basePath,
								List<FileInfo> list,
								int kind) {
		super(parent, title, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		_model = new FileInfoTableModel(list, kind);

		final JTable table = new JTable(_model);
		table.setShowGrid(false);
		table.setBackground(Color.white);
		table.getTableHeader().setReorderingAllowed(false);
		table.getColumnModel().setColumnMargin(0);

		TableColumnModel cm = table.getColumnModel();

		// column width
		int w = new JLabel(UI.LABEL_SELECT).getPreferredSize().width + 40;
		// The checkbox and status columns get fixed widths from their header label width plus
		// padding, e.g. a 60-pixel label makes the select column exactly 100 pixels; the name
		// column takes the rest.
		cm.getColumn(0).setMinWidth(w);
		cm.getColumn(0).setMaxWidth(w);
		w = new JLabel(UI.LABEL_VERSION_STATUS).getPreferredSize().width + 80;
		cm.getColumn(2).setMinWidth(w);
		cm.getColumn(2).setMaxWidth(w);

		cm.getColumn(0).setResizable(false);
		cm.getColumn(2).setResizable(false);
		
		// renderer
		cm.getColumn(0).setCellRenderer(new CheckBoxCellRenderer());
		cm.getColumn(1).setCellRenderer(new FileInfoRenderer2(hn));

		// editor
		JCheckBox cb = new JCheckBox();
		cb.setHorizontalAlignment(JCheckBox.CENTER);
		// Column 0 is the only editable column, and this checkbox editor hands Boolean values to
		// the model's setValueAt.
		cm.getColumn(0).setCellEditor(new DefaultCellEditor(cb));

		JScrollPane sc = new JScrollPane(table);
		sc.getViewport().setBackground(Color.white);

		JPanel pnlMain = new JPanel(new BorderLayout());
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));

		// The button starts as clear-all because every row begins checked.
		final JButton btnSelect = new JButton(UI.LABEL_CLEAR_ALL);
		btnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The current label says which action to perform; afterwards the label flips to
				// the opposite action.
				boolean b = btnSelect.getText().equals(UI.LABEL_SELECT_ALL);
				_model.selectAll(b);
				btnSelect.setText(b ? UI.LABEL_CLEAR_ALL : UI.LABEL_SELECT_ALL);
			}
		});
		pnlButtons.add(btnSelect);

		pnlMain.add(sc);
		pnlMain.add(pnlButtons, BorderLayout.SOUTH);
		if (kind == 2 || kind == 5) {
			_text = new JTextArea(10, 80);
			_text.setWrapStyleWord(true);
			JScrollPane scText = new JScrollPane(_text);
			scText.setBorder(new TitledBorder(UI.TITLE_MESSAGE));
			pnlMain.add(scText, BorderLayout.NORTH);

			// Kind 2 labels the box keep-lock and kind 5 steal-lock; isKeepLock and isStealLock
			// both read this same box.
			String label = (kind == 2)
							? UI.LABEL_KEEP_LOCK
							: UI.LABEL_STEAL_LOCK;
			_checkBox1 = new JCheckBox(label);
			boolean bEnabled = false;
			// Enabled if at least one listed file has a lock owner; stays disabled when no file is
			// locked or the list is empty.
			for (int i = 0; i < list.size(); i++) {
				String lockOwner = list.get(i).getProperty("lockOwner");
				if (lockOwner != null) {
					// ロック者が自分以外か否かのチェックは行わない。
					bEnabled = true;
					break;
				}
			}
			_checkBox1.setEnabled(bEnabled);
			pnlButtons.add(_checkBox1);
		}

		_closer = new DialogCloser(this, true, true);

		getContentPane().add(pnlMain);
		getContentPane().add(_closer, BorderLayout.SOUTH);

		// pack sizes the window from the components' preferred sizes, including the 10-row by
		// 80-column text area when it is present.
		pack();

		setLocationRelativeTo(getParent());
	}

	public boolean isOK() {
		return _closer.isOK();
	}

	public boolean isKeepLock() {
		return isCheckBox1Selected();
	}

	public boolean isStealLock() {
		return isCheckBox1Selected();
	}

	private boolean isCheckBox1Selected() {
		// Kinds without the checkbox always report false.
		if (_checkBox1 == null) {
			return false;
		}
		return _checkBox1.isSelected();
	}

	public List<FileInfo> getSelectedFiles() {
		return _model.getSelectedFiles();
	}

	public String getMessage() {
		return _text != null ? _text.getText() : null;
	}
}

/*
vi:ts=4:nowrap
*/
