/*
 * Test external manager that prints a line on construction, initialize, terminate and fire, and
 * also prints each fired event through its toString. initialize always reports success. fire
 * always returns false, which by its return contract marks every event as not valid.
 */
package com.pelvonia.asteria.framework.test;

import com.pelvonia.asteria.framework.ExternalManager;
import com.pelvonia.asteria.framework.IEvent;
import com.pelvonia.asteria.framework.IEventListener;

/**
 * 外部連携マネージャテストクラス
 *
 */
public class TestExternalManager extends ExternalManager implements IEventListener
{
	/**
	 * デフォルトコンストラクタ
	 */
	public TestExternalManager()
	{
		System.out.println("TestExternalManager.<init>");
	}

	/**
	 * 初期化処理
	 *
	 * @return 成否
	 */
	public boolean initialize()
	{
		System.out.println("TestExternalManager.initialize");

		return true;
	}

	/**
	 * 終了処理
	 */
	public void terminate()
	{
		System.out.println("TestExternalManager.terminate");
	}

	/**
	 * イベント通知
	 * 
	 * @param event イベント
	 * @return イベント有効フラグ (false = 無効/true = 有効)
	 */
	public boolean fire(IEvent event)
	{
		System.out.println("TestExternalManager.fire");

		System.out.println(event);

		return false;
	}
}
