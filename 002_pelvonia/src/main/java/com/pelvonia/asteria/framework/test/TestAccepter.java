/*
 * Test accepter that, on each accept call, sleeps for a configured or random delay and then
 * returns a new TestWorkInfo. initializeStatic copies the manager's Parameter values into static
 * fields that all instances share, so it must run before accept for the settings to apply; until
 * then the field initial values are used. The other lifecycle hooks only print their own name when
 * printing is on. When both runtime and sleeptime are non-zero, accept alternates between an
 * active window and an idle window, counted from when the class was initialized.
 */
package com.pelvonia.asteria.framework.test;

import com.pelvonia.asteria.framework.Accepter;
import com.pelvonia.asteria.framework.AccepterManager;
import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.framework.WorkInfo;

/**
 * アクセプタスレッド実装のテストクラス
 */
public class TestAccepter extends Accepter
{
	/** ランダムフラグ */
	private static boolean _brandom = true;
	/** ランダム最大値 ms */
	private static long _random_max = 500;
	/** ランダム最小値 ms */
	private static long _random_min = 0;

	/** 出力フラグ */
	private static boolean _bprint = true;
	/** 開始時刻 */
	private static long _base_time = System.currentTimeMillis();
	/** 稼働時間 秒 */
	private static int _run_time = 0;
	/** 停止時間 秒 */
	private static int _sleep_time = 0;

	/**
	 * 静的初期化
	 *
	 * @param aman　親オブジェクト
	 */
	public static void initializeStatic(AccepterManager aman)
	{
		System.out.println("TestAccepter.initializeStatic");

		Parameter params = aman.getParameter();

		// ランダムフラグ
		_brandom = params.getBoolean("random", true);
		// When random is off, the wait parameter is stored in _random_max, and accept uses it as a
		// fixed delay; _random_min is left unchanged.
		if (_brandom) {
			// ランダムが有効な場合
			// ランダム最大値
			_random_max = params.getLong("random_max", 500);
			// ランダム最小値
			_random_min = params.getLong("random_min", 0);
		}
		else {
			// ランダムが無効な場合
			// 受付待ち時間
			_random_max = params.getLong("wait", 500);
		}

		// 稼働時間
		_run_time = params.getInt("runtime", 0);
		// 停止時間
		_sleep_time = params.getInt("sleeptime", 0);

		// 出力フラグ
		_bprint = params.getBoolean("print", true);
	}

	/**
	 * 各スレッド用初期化
	 */
	public void initialize()
	{
		if (_bprint)
			System.out.println("TestAccepter.initialize");
	}

	/**
	 * 各スレッド用終了処理
	 */
	public void terminate()
	{
		if (_bprint)
			System.out.println("TestAccepter.terminate");
	}

	/**
	 * 静的終了処理
	 *
	 * @param aman　親オブジェクト
	 */
	public static void terminateStatic(AccepterManager aman)
	{
		if (_bprint)
			System.out.println("TestAccepter.terminateStatic");
	}

	/**
	 * シャットダウン要求処理
	 */
	public void stopRequest()
	{
		if (_bprint)
			System.out.println("TestAccepter.stopRequest");

	}

	/**
	 * 静的シャットダウン要求処理
	 *
	 * @param aman　親オブジェクト
	 */
	public static void stopRequestStatic(AccepterManager aman)
	{
		if (_bprint)
			System.out.println("TestAccepter.stopRequestStatic");
	}

	/**
	 * 受付処理
	 *
	 * @return 起動オブジェクト
	 */
	public WorkInfo accept()
	{
		if (_bprint)
			System.out.println("TestAccepter.accept");

		// 待ち
		long sleeptime = 0;
		try {
			boolean runtime = true;
			if (_run_time != 0 && _sleep_time != 0) {
				// This is the number of whole seconds since _base_time, reduced modulo one full
				// cycle. Example: with runtime 10 and sleeptime 5, 27 s elapsed gives 27 % 15 =
				// 12.
				int mod = (int)(((System.currentTimeMillis() - _base_time) / 1000) % (_run_time + _sleep_time));
				// A position beyond the run window counts as idle. Continuing the example, 12 - 10
				// = 2, so sleeptime becomes 2000 ms.
				if (mod > _run_time) {
					// 待ち時間
					runtime = false;
					sleeptime = (mod - _run_time) * 1000;
				}
			}

			// In the random case, Math.random() in [0,1) scales the span and the cast truncates,
			// so the delay lies in [min, max). For example, min 100 and max 500 give 100 up to 499
			// ms.
			if (runtime) {
				// 稼働時間の場合
				if (_brandom) {
					// ランダムの場合
					Thread.sleep((long)(Math.random() * (_random_max - _random_min)) + _random_min);
				}
				else {
					// 最大値の場合
					if (_random_max > 0)
						Thread.sleep(_random_max);
				}
			}
			else {
				// 停止時間の場合
				if (sleeptime > 0)
					Thread.sleep(sleeptime);
			}
		}
		catch (Exception e) {
			;
		}

		// A fresh TestWorkInfo is returned every time, even when an exception cut the sleep short.
		return new TestWorkInfo();
	}
}
