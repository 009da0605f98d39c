package com.pelvonia.gui.hint;

import java.util.EventListener;

/**
 * ヒント関連イベントを受け取るためのリスナ
 */
public interface HintManagerListener extends EventListener {
	/**
	 * ヒントがユーザに要求された場合に実行されます（モーダルダイアログはまだOPENされていません）。
	 * @param evt
	 */
	void hintRequested(HintEvent evt);

	/**
	 * ヒントがユーザに表示された場合に実行されます（モーダルダイアログはCLOSEされています）。
	 * @param evt
	 */
	void hintShown(HintEvent evt);

}
