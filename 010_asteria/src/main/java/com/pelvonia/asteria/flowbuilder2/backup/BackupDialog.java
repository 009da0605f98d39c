/*
 * Modal dialog that asks whether to keep an automatic backup and lets the user type a comment for
 * it. Both buttons and the Escape key share one close action. That action hides the dialog and
 * records whether the save button was the event source. The caller shows the dialog, which blocks
 * until it is hidden, then reads isOK and getComment.
 */
package com.pelvonia.asteria.flowbuilder2.backup;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * バックアップダイアログ<br>
 */
public class BackupDialog extends JDialog {
	/** テキストエリア */
	private JTextArea _txtComment;
	/** OKボタンが押下されたらtrue */
	private boolean _bOK = false;
	
	/**
	 * コンストラクタ
	 */
	public BackupDialog(JFrame parent, String filepath) {
		super(parent, UI.LABEL_SAVE_BACKUP + " - " + filepath, true);
		
		// コンポーネントの初期化
		_txtComment = new JTextArea(10, 40);
		_txtComment.setWrapStyleWord(true);
		_txtComment.setBorder(new TitledBorder(UI.LABEL_DESCRIPTION));
		JButton btnOK = new JButton(UI.LABEL_SAVE);
		JButton btnCancel = new JButton(UI.LABEL_DISPOSE_BACKUP);
		Action closeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Escape fires this same action with a source other than btnOK, so it counts as a
				// discard, the same as the cancel button.
				_bOK = (e.getSource() == btnOK);
				setVisible(false);
			}
		};
		btnOK.addActionListener(closeAction);
		btnCancel.addActionListener(closeAction);
		
		// コンポーネントの配置
		JPanel pnlFoot = new JPanel();
		pnlFoot.add(btnOK);
		pnlFoot.add(btnCancel);
		getContentPane().add(_txtComment);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);

		// キーマッピングの設定
		getRootPane().setDefaultButton(btnOK);
		// The binding is on the root pane for the whole focused-ancestor chain, so Escape works
		// while the text area has focus.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", closeAction);
	}
	
	/**
	 * OKボタンが押下されたかどうかを返します。<br>
	 * @return	OKボタンが押下されたらtrue
	 */
	public boolean isOK() {
		return _bOK;
	}
	
	/**
	 * コメントを返します。<br>
	 */
	public String getComment() {
		// Returns the text even after a cancel, so callers should check isOK first.
		return _txtComment.getText();
	}
}
