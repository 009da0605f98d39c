package com.pelvonia.asteria.flowlibrary2.component.kintone.plugin;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.value.VariableList;

/**
 * Kintoneのテストプラグインメソッドです。<br>
 *
 */
public interface PluginMethod {
	/**
	 * プラグインメソッド処理を行います。<br>
	 *
	 * @param context テストコンテキスト
	 * @param param   プラグインメソッドパラメータ
	 * @throws FlowException フローエンジンに関する例外が発生した場合
	 * @return PluginResponse レスポンスのDocument
	 */
	public PluginResponse executeApi(TestContext context, VariableList param) throws FlowException;
}
