/*
 * Test process external manager that logs its constructor, initialize, terminate and fire calls to
 * standard output, including the text form of each event it receives. initialize returns true in
 * every case. fire returns false every time, so no event is ever reported as valid.
 */
package com.pelvonia.asteria.framework.test;

import com.pelvonia.asteria.framework.ExternalProcessManager;
import com.pelvonia.asteria.framework.IEvent;
import com.pelvonia.asteria.framework.IEventListener;

/**
 * プロセス外部連携マネージャテストクラス
 *
 */
public class TestExternalProcessManager extends ExternalProcessManager implements IEventListener
{
	/**
	 * デフォルトコンストラクタ
	 */
	public TestExternalProcessManager()
	{
		System.out.println("TestExternalProcessManager.<init>");
	}

	/**
	 * 初期化処理
	 * 
	 * @return 成否
	 */
	public boolean initialize()
	{
		System.out.println("TestExternalProcessManager.initialize");

		return true;
	}

	/**
	 * 終了処理
	 */
	public void terminate()
	{
		System.out.println("TestExternalProcessManager.terminate");
	}

	/**
	 * イベント通知
	 * 
	 * @param event イベント
	 * @return イベント有効フラグ (false = 無効/true = 有効)
	 */
	public boolean fire(IEvent event)
	{
		System.out.println("TestExternalProcessManager.fire");

		System.out.println(event);

		return false;
	}
}
