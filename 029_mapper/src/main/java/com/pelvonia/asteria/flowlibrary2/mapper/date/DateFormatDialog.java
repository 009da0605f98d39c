/*
 * A modal dialog edits a date format property that holds either one format or several separated by
 * newlines. The header holds an editable combo box and a checkbox that switches multi-format mode.
 * The main panel, shown only in that mode, holds a list that Add, Delete and Enter in the combo
 * editor change. getValue returns the combo selection in single mode, or the list items joined by
 * "\n" in multi mode.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.swing.JDnDList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

class DateFormatDialog extends JDialog {
	public DateFormatDialog(JFrame owner, String title, BaseObject obj, ChoiceProperty prop) {
		super(owner, title, true);
		// The header must be built first, because createMainPanel and the next line read
		// _chkMultiFormat and _cmbFormat, which it creates.
		JPanel pnlHead = createHeaderPanel(obj, prop);
		_pnlMain = createMainPanel(prop);
		_pnlMain.setVisible(_chkMultiFormat.isSelected());
		_closer = new DialogCloser(this, true, true);
		getContentPane().add(pnlHead, BorderLayout.NORTH);
		getContentPane().add(_pnlMain);
		getContentPane().add(_closer, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}
	private DialogCloser _closer;
	private JPanel _pnlMain;
	private JComboBox _cmbFormat;
	private JCheckBox _chkMultiFormat;
	private DefaultListModel _list;
	private JPanel createHeaderPanel(BaseObject obj, ChoiceProperty prop) {
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);

		String value = prop.getValueAsString();
		// The mode comes from the stored value: "yyyy/MM/dd\nHH:mm" starts in multi mode,
		// "yyyy/MM/dd" in single mode.
		boolean bMulti = value.indexOf("\n") != -1;

		JLabel lblFormat = new JLabel(prop.getDisplayName());

		// In multi mode the combo gets the choice items from getChoiceItemInfo() and nothing is
		// selected, because the joined value is not one format; in single mode the current value
		// is selected.
		_cmbFormat = new JComboBox(bMulti ? prop.getChoiceItemInfo().getChoiceItems() : prop.getChoiceItems());
		_cmbFormat.setEditable(true);
		GuiUtil.adjustPreferredSize(_cmbFormat);

		if (!bMulti) {
			_cmbFormat.setSelectedItem(value);
		}

		_chkMultiFormat = new JCheckBox(obj.getMetaData().getResource("1"), bMulti);
		_chkMultiFormat.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Toggling only shows or hides the list, without clearing it, and re-packs so the
				// dialog resizes.
				_pnlMain.setVisible(_chkMultiFormat.isSelected());
				pack();
			}
		});

		panel.add(lblFormat);
		panel.add(_cmbFormat);
		panel.add(_chkMultiFormat);

		SpringLayoutUtil.makeLine(layout, panel, panel, panel, new Component[] {lblFormat, _cmbFormat}, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, panel, panel, _cmbFormat, new Component[] {_chkMultiFormat}, 5, 5, 5);
		// Tying the panel's south and east edges 5 pixels past the checkbox and combo gives
		// SpringLayout the panel's preferred size.
		layout.putConstraint(SpringLayout.SOUTH, panel, 5, SpringLayout.SOUTH, _chkMultiFormat);
		layout.putConstraint(SpringLayout.EAST, panel, 5, SpringLayout.EAST, _cmbFormat);

		return panel;
	}
	private JPanel createMainPanel(ChoiceProperty prop) {
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);

		JButton btnAdd = new JButton(UI.LABEL_ADD);
		JButton btnDel = new JButton(UI.LABEL_DELETE);
		_list = new DefaultListModel();
		final JDnDList list = new JDnDList(_list);
		if (_chkMultiFormat.isSelected()) {
			// Either character acts as a separator and empty tokens are skipped, so "a\r\nb" and
			// "a\n\nb" both load [a, b].
			StringTokenizer st = new StringTokenizer(prop.getValueAsString(), "\r\n");
			while (st.hasMoreTokens()) {
				String item = st.nextToken();
				_list.addElement(item);
			}
		}
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Appends the combo's selected item; duplicates are allowed.
				String item = (String)_cmbFormat.getSelectedItem();
				_list.addElement(item);
			}
		});
		btnDel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Removes only the selected row and does nothing when none is selected.
				int idx = list.getSelectedIndex();
				if (idx != -1) {
					_list.remove(idx);
				}
			}
		});
		// Enter appends the text typed in the combo editor and consumes the event. The listener
		// also works in single mode, where the list is hidden and getValue ignores it.
		_cmbFormat.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String item = ((JTextField)_cmbFormat.getEditor().getEditorComponent()).getText();
					_list.addElement(item);
					e.consume();
				}
			}
		});
		JScrollPane sc = new JScrollPane(list);

		panel.add(btnAdd);
		panel.add(btnDel);
		panel.add(sc);

		SpringLayoutUtil.makeLine(layout, panel, panel, panel, new Component[] {btnAdd, btnDel}, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, panel, panel, btnAdd, new Component[] {sc}, 5, 5, 5);
		// As with the header, these constraints fix the panel's preferred size around the scroll
		// pane.
		layout.putConstraint(SpringLayout.SOUTH, panel, 5, SpringLayout.SOUTH, sc);
		layout.putConstraint(SpringLayout.EAST, panel, 5, SpringLayout.EAST, sc);

		return panel;
	}
	public void setEditable(boolean b) {
		// Editability is stored only as the OK button's enabled state, which isEditable reads
		// back.
		_closer.getOKButton().setEnabled(b);
	}
	public boolean isEditable() {
		return _closer.getOKButton().isEnabled();
	}
	public boolean isOK() {
		return _closer.isOK();
	}
	public String getValue() {
		if (_chkMultiFormat.isSelected()) {
			// Joins without a trailing separator: [a, b, c] gives "a\nb\nc", and an empty list
			// gives "".
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < _list.size(); i++) {
				if (i != 0) {
					buf.append("\n");
				}
				buf.append(_list.get(i));
			}
			return buf.toString();
		} else {
			return (String)_cmbFormat.getSelectedItem();
		}
	}
}
