package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;

/**
 * 実行順序チェック(ExecuteOrderChecker)の経過を受け取るハンドラ。
 */
public interface OrderCheckHandler {
	/** フローのチェック開始 */
	public void onStart(Flow flow);
	/** コンポーネントの実行 */
	public void onExecute(Component c);
	/** ループの警告 */
	public void onLoopWarning(Component c);
	/** 分岐の開始 */
	public void onBranchStart(Component c, String state);
	/** 経路の終了 */
	public void onEnd(Component c);
}
