package com.pelvonia.asteria.gui.util;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class JOptionPaneUtil {

	// コンストラクタ
	private JOptionPaneUtil() {
	}

	/**
	 * JOptionPane のユーティリティ内部使用のメソッドです。
	 *
	 * @param parentComponent	親コンポーネント
	 * @param object			入力コンポーネント
	 * @param message		メッセージ
	 * @param title			タイトル
	 * @param messageType	メッセージタイプ
	 * @return OKした場合は true
	 */
	private static boolean showInputDialog(Component parentComponent,
			Object object, String message, String title, int messageType) {
		Object[] msg = {message, object};
		// The empty override keeps the pane from moving focus to its initial value when shown.
		JOptionPane pane = new JOptionPane(msg, messageType, JOptionPane.OK_CANCEL_OPTION) {
			private static final long serialVersionUID = 1L;
			@Override
			public void selectInitialValue() {
				// 初期フォーカスを設定しない
			}
		};
		JDialog dialog = pane.createDialog(parentComponent, title);
		UIUtil.showWindowFitOntoScreen(dialog);
		// The dialog is modal, so setVisible returns only after it closes and the value is the
		// user's choice.
		Object selectedValue = pane.getValue();
		if (selectedValue != null) {
			// Closing the window yields a null or non-Integer value, so only an explicit OK counts
			// as confirmation.
			if ((selectedValue instanceof Integer)
					&& (((Integer) selectedValue).intValue() == JOptionPane.OK_OPTION)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * テキスト入力のダイアログを開きます。
     * このメソッドはモーダルダイアログを開きます。
	 *
	 * @param parentComponent 親コンポーネント
	 * @param message メッセージ
	 * @param title タイトル
	 * @param messageType メッセージタイプ
	 * @return ユーザーが "OK" を選択した場合はテキスト, キャンセルした場合は null
	 */
	public static String showInputTextDialog(Component parentComponent,
			String message, String title, int messageType) {
		JTextField textField = new JTextField();
		if(showInputDialog(parentComponent, textField, message, title, messageType)) {
			// OK with an empty field gives an empty string, not null, so callers can tell it from
			// cancel.
			return textField.getText();
		}
		return null;
	}

	/**
	 * パスワード入力のダイアログを開きます。
     * このメソッドはモーダルダイアログを開きます。
	 *
	 * @param parentComponent 親コンポーネント
	 * @param message メッセージ
	 * @param title タイトル
	 * @param messageType メッセージタイプ
	 * @return ユーザーが "OK" を選択した場合はパスワード, キャンセルした場合は null
	 */
	public static String showInputPasswordDialog(Component parentComponent,
			String message, String title, int messageType) {
		JPasswordField passwordField = new JPasswordField();
		if (showInputDialog(parentComponent, passwordField, message, title, messageType)) {
			// OK with an empty field gives an empty string; null means cancel.
			return new String(passwordField.getPassword());
		}
		return null;
	}
}
