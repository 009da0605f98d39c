package com.pelvonia.asteria.flowengine2.execute.handler;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;

/**
 * フロー実行時の例外発生時に、例外処理を行う際の基底クラス。
 * このクラスを継承して、例外ハンドラクラスを作成する。
 */
public abstract class ExceptionHandler implements Cloneable {
	/**
	 * 例外発生時の処理実行メソッド。
	 * 例外ハンドラクラス固有の処理を行う。
	 * @param context 実行時のContext
	 * @param e 発生した例外オブジェクト
	 * @param component　例外発生元のコンポーネント
	 * @return 例外処理内で作成したEndComponentを返す。
	 * @exception FlowException 例外処理で例外が発生した場合スローする。
	 */
	public abstract EndComponent execute(
			ExecuteContext context, FlowException e, Component component)
				throws FlowException;
	
	/**
	 * Object.clone makes a shallow copy, so referenced objects are shared with the copy.
	 * CloneNotSupportedException cannot occur here because this class implements Cloneable.
	 */
	public Object clone()
	{
		try	{
			return super.clone();
		}catch(CloneNotSupportedException e)	{
			throw new IllegalStateException();
		}
	}
}
