/*
 * Progress item carrying message text; both constructors clear the skip flag, and useDialog is
 * true unless the item was built with postMessageOnly set to true.
 */
package com.pelvonia.asteria.gui.progress.chunks;

public class ProgressDialogMessageChunk extends ProgressChunk {
	private String _text;
	private boolean _postMessageOnly = false;

	// コンストラクタ
	public ProgressDialogMessageChunk(String text) {
		setSkip(false);
		_text = text;
	}

	// コンストラクタ
	public ProgressDialogMessageChunk(String text, boolean postMessageOnly) {
		setSkip(false);
		_text = text;
		_postMessageOnly = postMessageOnly;
	}

	// 文字列ゲッター
	public String
	getText() {
		return _text;
	}

	// ダイアログ使用判定
	public boolean
	useDialog() {
		return !_postMessageOnly;
	}
}
