/*
 * Modal dialog for editing a Description's text, font and colors. setDescription loads the text
 * area and setting panel. OK builds a clone carrying the edited values and copies it into the
 * original through assign. Cancel leaves the original untouched. Both buttons only hide the
 * dialog, and isOK tells the caller which one ended it. Enter triggers OK and Escape triggers
 * Cancel through the root pane.
 */
package com.pelvonia.gui.description;

import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class DescriptionEditor extends JDialog {
	private final static ResourceBundle RESOURCE = ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");
	private final static String EDIT_DESCRIPTION = "DescriptionEditor.EDIT_DESCRIPTION";
	private final static String OK = "DescriptionEditor.OK";
	private final static String CANCEL = "DescriptionEditor.CANCEL";
	
	private Description _desc;

	public static DescriptionEditor newInstance(Window parent) {
		return newInstance(parent, RESOURCE.getString(EDIT_DESCRIPTION));
	}

	/**
	 * Chooses the Frame or Dialog constructor by the parent's type; any other window, or null,
	 * gets an ownerless dialog.
	 */
	public static DescriptionEditor newInstance(Window parent, String title) {
		if (parent instanceof Frame)
			return new DescriptionEditor((Frame)parent, title);
		else if (parent instanceof Dialog)
			return new DescriptionEditor((Dialog)parent, title);
		return new DescriptionEditor((Frame)null, title);
	}
	
	/**
	 * Changed only by the button handlers, so closing the window by its frame keeps the last
	 * value.
	 */
	private boolean _bOK = false;
	
	private JTextArea _text = new JTextArea(10, 40);
	private DescriptionSettingPanel _pnlSetting = new DescriptionSettingPanel();
	private JButton _btnOK = new JButton(RESOURCE.getString(OK));
	private JButton _btnCancel = new JButton(RESOURCE.getString(CANCEL));
	
	public DescriptionEditor(Frame parent) {
		this(parent, RESOURCE.getString(EDIT_DESCRIPTION));
	}
	
	public DescriptionEditor(Frame parent, String title) {
		super(parent, title, true);
		init();
	}
	
	public DescriptionEditor(Dialog parent) {
		this(parent, RESOURCE.getString(EDIT_DESCRIPTION));
	}
	
	public DescriptionEditor(Dialog parent, String title) {
		super(parent, title, true);
		init();
	}
	
	private void init() {
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		
		_text.setWrapStyleWord(true);
		_text.setLineWrap(true);

		_btnOK.setMnemonic('o');
		_btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_desc != null) {
					// The edits go onto a clone, which is then assigned back, so the caller's
					// object is updated in place rather than replaced.
					Description d = (Description)_desc.clone();
					d.setText(_text.getText());
					d.setFont(_pnlSetting.getSelectedFont());
					d.setForeground(_pnlSetting.getForeColor());
					d.setBackground(_pnlSetting.getBackColor());
					_desc.assign(d);
				}
				// If no Description was set, OK still reports success.
				_bOK = true;
				setVisible(false);
			}
		});
		_btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_bOK = false;
				setVisible(false);
			}
		});
		
		JPanel pnlMain = new JPanel();
		pnlMain.setLayout(new JideBoxLayout(pnlMain, JideBoxLayout.Y_AXIS));
		
		// VARY gives spare height to the text area, while FIX keeps the setting panel at its own
		// size.
		pnlMain.add(new JScrollPane(_text), JideBoxLayout.VARY);
		pnlMain.add(_pnlSetting, JideBoxLayout.FIX);
		
		JPanel pnlFoot = new JPanel(new FlowLayout());
		pnlFoot.add(_btnOK);
		pnlFoot.add(_btnCancel);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlMain, BorderLayout.CENTER);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		pack();

		// キーバインドの設定
		getRootPane().setDefaultButton(_btnOK);

		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");

        ActionMap amap = getRootPane().getActionMap();
        amap.put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Escape goes through the Cancel button's click, so both paths run the same
				// handler.
				_btnCancel.doClick();
			}
		});
        
		// Overrides the size computed by pack with a fixed 600 by 400.
		setSize(600, 400);
	}

	/**
	 * メッセージエリアに表示対象となる Description オブジェクトを設定する。
	 * 編集後、OK を押して終了した場合のみ、設定された Description オブジェクトの実体の
	 * 内容が変更される。
	 * @param desc
	 */
	public void setDescription(Description desc) {
		_desc = desc;
		// A null argument clears _desc but leaves the text area and panel showing the previous
		// values.
		if (desc != null) {
			_text.setText(desc.getText());
			_pnlSetting.setDescription(desc);
		}
	}

	public boolean isOK() {
		return _bOK;
	}
	
	public static void main(String[] args) {
		DescriptionEditor editor = new DescriptionEditor((Frame)null);
		editor.setDescription(new Description("hoge"));
		// For a modal dialog, setVisible blocks until the dialog is hidden, and only then does the
		// process exit.
		editor.setVisible(true);
		System.exit(0);
	}
}
