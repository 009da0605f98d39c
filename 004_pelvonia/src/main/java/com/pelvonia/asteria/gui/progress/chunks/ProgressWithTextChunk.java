/*
 * Progress item pairing an integer progress value with text; it keeps the inherited skip flag, so
 * it may be skipped.
 */
package com.pelvonia.asteria.gui.progress.chunks;

public class ProgressWithTextChunk extends ProgressChunk {
	private int _value = 0;
	private String _text = "";

	// コンストラクタ
	public ProgressWithTextChunk(int progressValue, String text) {
		_value = progressValue;
		_text = text;
	}

	// 進捗ゲッター
	public int
	getProgressValue() {
		return _value;
	}

	// 文字列ゲッター
	public String
	getText() {
		return _text;
	}
}
