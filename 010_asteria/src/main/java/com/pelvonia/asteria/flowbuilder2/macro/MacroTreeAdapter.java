/*
 * Inserts the macro of a double-clicked MacroTree item at the caret of the text component. Items
 * with children are ignored, so only paths ending at a leaf are inserted.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/**
 * マクロツリーアダプタ
 * マウスのダブルクリックイベントを処理して、選択されたマクロを 入力フィールドに追加する
 */
public class MacroTreeAdapter extends MouseAdapter {
	private JTextComponent _text;

	/**
	 * コンストラクタ
	 * @param text	テキストコンポーネント
	 */
	public MacroTreeAdapter(JTextComponent text) {
		_text = text;
	}

	/**
	 * ダブルクリックによって、選択されたマクロを 入力フィールドに追加する
	 * @param e マウスイベント
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() != 2) {
			return;
		}
		if (!(e.getSource() instanceof MacroTree)) {
			return;
		}
		MacroTree tree = (MacroTree) e.getSource();

		TreePath path = tree.getSelectionPath();
		if (path == null) {
			return;
		}
		Object o = path.getLastPathComponent();
		if (o instanceof MacroItem && ((MacroItem) o).hasItem()) {
			return;
		}
		String macro = tree.getMacro(path);
		if (macro == null) {
			return;
		}
		int pos = _text.getCaretPosition();
		try {
			// A position the document rejects leaves the text unchanged.
			_text.getDocument().insertString(pos, macro, null);
		} catch (BadLocationException ex) {
		}
	}
}
