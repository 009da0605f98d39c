/*
 * Shows the byte content of a command result as read-only text in a scrollable area. The content
 * is decoded with the caller's charset when one is given and supported, and with the platform
 * default otherwise. The constructor taking a JDialog parent makes the dialog modal; the one
 * taking a JFrame parent makes it modeless. Both store the encoding and then call init, which
 * builds the text area and an OK button, and binds Escape to the same close action.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.vc.command.CommandResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

class DiffDialog extends JDialog
{
	private JComboBox		_cmbEncoding;
	private JTextArea		_text;
	private CommandResult	_result;
	private String			_encoding = null;

	/**
	 * The true flag makes this variant modal. _encoding must be assigned before init runs, because
	 * init reads it to decode the content.
	 */
	public DiffDialog(JDialog parent, String title, CommandResult result, String contentsEncoding) {
		super(parent, title, true);
		_encoding = contentsEncoding;
		init(result);
	}

	public DiffDialog(JFrame parent, String title, CommandResult result, String contentsEncoding) {
		super(parent, title, false);
		_encoding = contentsEncoding;
		init(result);
	}

	private void init(CommandResult result)
	{
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		_result = result;
		_text = new JTextArea(40, 80);
		_text.setWrapStyleWord(true);
		String diffResultString = null;
		// A null encoding skips straight to the default decoding below. An unsupported charset
		// name leaves diffResultString null, so the same fallback runs.
		if (_encoding != null) {
			try {
				diffResultString = new String(result.getContent(), _encoding);
			}
			catch (UnsupportedEncodingException e) {
				// do nothing
			}
		}
		if (diffResultString == null) {
			// 失敗したら無変換で生成する
			diffResultString = new String(result.getContent());
		}
		_text.setText(diffResultString);
		_text.setEditable(false);

		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(new JScrollPane(_text));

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

		getContentPane().add(pnlMain);
		getContentPane().add(pnlFoot, "South");

		// Escape is bound on the root pane for any focused descendant and mapped to the OK
		// button's action, so both hide the dialog and dispose it.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", actClose);

		pack();

		// Calling setSize after pack replaces the packed size, which the 40-row by 80-column text
		// area would otherwise dictate. The dialog therefore always opens at 600x400 and is
		// centred on its parent.
		setSize(new Dimension(600, 400));

		setLocationRelativeTo(getParent());
	}
}
