/*
 * Test external processes manager that writes a trace line for its constructor, initialize,
 * terminate and fire, and prints every event passed to fire. initialize unconditionally reports
 * success. fire unconditionally answers false, which under its documented contract flags each
 * event as invalid.
 */
package com.pelvonia.asteria.framework.test;

import com.pelvonia.asteria.framework.ExternalProcessesManager;
import com.pelvonia.asteria.framework.IEvent;
import com.pelvonia.asteria.framework.IEventListener;

/**
 * 外部連携プロセスマネージャテストクラス
 *
 */
public class TestExternalProcessesManager extends ExternalProcessesManager implements IEventListener
{
	/**
	 * デフォルトコンストラクタ
	 */
	public TestExternalProcessesManager()
	{
		System.out.println("TestExternalProcessesManager.<init>");
	}

	/**
	 * 初期化処理
	 * 
	 * @return 成否
	 */
	public boolean initialize()
	{
		System.out.println("TestExternalProcessesManager.initialize");

		return true;
	}

	/**
	 * 終了処理
	 */
	public void terminate()
	{
		System.out.println("TestExternalProcessesManager.terminate");
	}

	/**
	 * イベント通知
	 * 
	 * @param event イベント
	 * @return イベント有効フラグ (false = 無効/true = 有効)
	 */
	public boolean fire(IEvent event)
	{
		System.out.println("TestExternalProcessesManager.fire");

		System.out.println(event);

		return false;
	}
}
