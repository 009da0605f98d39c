/*
 * A modal dialog for editing one property value as free text, with an optional description above
 * it. The caller reads getValue and isOK after the dialog closes.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * プロパティの編集ダイアログです。
 */
class PropertyEditDialog extends JDialog {
	private DialogCloser _closer;
	private JTextArea _text;

	/**
	 * コンストラクタ
	 * @param parent 親フレーム
	 * @param title タイトル
	 * @param value 値
	 * @param desc 説明
	 */
	public PropertyEditDialog(JFrame parent, String title, String value, String desc) {
		super(parent, title, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The area is sized at 10 rows by 80 columns, which sets the packed size of the dialog.
		_text = new JTextArea(10, 80);
		_text.setWrapStyleWord(true);

		// A null value leaves the text area empty.
		if (value != null)
			_text.setText(value);

		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(new JScrollPane(_text));
		if (desc != null)
			pnlMain.add(new JLabel(desc), BorderLayout.NORTH);

		// DialogCloser supplies the bottom button bar, and isOK reports its outcome.
		_closer = new DialogCloser(this, true, true);

		getContentPane().add(pnlMain);
		getContentPane().add(_closer, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(getParent());
	}

	/**
	 * 値を返します。
	 * @return 値
	 */
	public String getValue() {
		// The text is returned whether or not OK was pressed, so callers check isOK first.
		return _text.getText();
	}

	/**
	 * OKボタンが押されたかを返します。
	 * @return OKボタンが押されていればtrue
	 */
	public boolean isOK() {
		return _closer.isOK();
	}

}
