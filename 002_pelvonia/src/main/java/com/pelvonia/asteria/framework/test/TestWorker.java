/*
 * Test worker that simulates jobs of random length. Depending on static settings, it also starts
 * stray threads, throws a test exception, or sleeps for twice the manager's timeout so that it
 * appears hung. initializeStatic loads these settings from the worker manager's Parameter into
 * static fields shared by every instance, and run reads them on each call. The lifecycle hooks
 * only print their names when printing is enabled.
 */
package com.pelvonia.asteria.framework.test;

import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.framework.Worker;
import com.pelvonia.asteria.framework.WorkerManager;

/**
 * 作業スレッド実装のテストクラス
 */
public class TestWorker extends Worker
{
	/** ランダムフラグ */
	private static boolean _brandom = true;
	/** ランダム最大値 ms */
	private static long _random_max = 10000;
	/** ランダム最小値 ms */
	private static long _random_min = 0;

	/** スレッド生成数最大値 */
	private static int _threadnum = 0;

	/** 出力フラグ */
	private static boolean _bprint = true;

	/** 例外フラグ */
	private static boolean _bexception = true;
	/** 例外パラメータ */
	private static int _exceptionparam = 9900;

	/** デッドフラグ */
	private static boolean _bdead = true;
	/** デッドパラメータ */
	private static int _deadparam = 9990;

	/**
	 * 静的初期化
	 *
	 * @param wman　親オブジェクト
	 */
	public static void initializeStatic(WorkerManager wman)
	{
		System.out.println("TestWorker.initializeStatic");

		Parameter params = wman.getParameter();

		// ランダムフラグ
		_brandom = params.getBoolean("random", true);
		// When random is off, the wait parameter becomes the fixed per-job delay held in
		// _random_max; _random_min is not touched.
		if (_brandom) {
			// ランダムが有効な場合
			// ランダム最大値
			_random_max = params.getLong("random_max", 10000);
			// ランダム最小値
			_random_min = params.getLong("random_min", 0);
		}
		else {
			// ランダムが無効な場合
			// 作業待ち時間
			_random_max = params.getLong("wait", 10000);
		}

		// スレッド生成数最大値
		_threadnum = params.getInt("threadnum", 0);

		// 例外フラグ
		_bexception = params.getBoolean("exception", true);
		// 例外パラメータ
		_exceptionparam = params.getInt("exceptionParam", 9900);

		// デッドフラグ
		_bdead = params.getBoolean("dead", true);
		// デッドパラメータ
		_deadparam = params.getInt("deadParam", 9990);

		// 出力フラグ
		_bprint = params.getBoolean("print", true);
	}

	/**
	 * 各スレッド用初期化
	 */
	public void initialize()
	{
		if (_bprint)
			System.out.println("TestWorker.initialize");
	}

	/**
	 * 各スレッド用終了処理
	 */
	public void terminate()
	{
		if (_bprint)
			System.out.println("TestWorker.terminate");
	}

	/**
	 * 静的終了処理
	 *
	 * @param wman　親オブジェクト
	 */
	public static void terminateStatic(WorkerManager wman)
	{
		if (_bprint)
			System.out.println("TestWorker.terminateStatic");
	}

	/**
	 * シャットダウン要求処理
	 */
	public void stopRequest()
	{
		if (_bprint)
			System.out.println("TestWorker.stopRequest");
	}

	/**
	 * 静的シャットダウン要求処理
	 *
	 * @param wman　親オブジェクト
	 */
	public static void stopRequestStatic(WorkerManager wman)
	{
		if (_bprint)
			System.out.println("TestWorker.stopRequestStatic");
	}

	/**
	 * 実行
	 * 
	 * @param winfo 起動情報
	 * @exception Exception 各種例外
	 */
	public void run(WorkInfo winfo)
	throws Exception
	{
		if (_bprint)
			System.out.println("TestWorker.run");

		// Each run starts _threadnum extra threads, and each one sleeps a random time below 600 s.
		// Roughly half are made daemon; the non-daemon ones can keep the JVM alive until their
		// sleep ends.
		for (int i = 0; i < _threadnum; i++) {
			// [0,600)秒の乱数を生成
			Thread thread = new WaitThread((long)(Math.random() * 600 * 1000));
			thread.setName("WaitThread" + i);
			if (Math.random() > 0.5)
				thread.setDaemon(true);
			thread.start();
		}

		// [0,10000)の乱数を生成
		if (_bexception) {
			// 例外処理の有効時
			if ((int)(Math.random() * 10000) > _exceptionparam)
				throw new Exception("test exception");
		}

		// Both random checks draw 0 to 9999 and fire only above the parameter. With the default
		// exceptionParam 9900, the 99 draws 9901 to 9999 (about 1%) throw before this point. With
		// deadParam 9990, only 9 draws in 10000 lead to a sleep of getTimeout() * 2 seconds, for
		// example 60 s when the timeout is 30.
		try {
			// [0,10000)の生成
			if (_bdead && (int)(Math.random() * 10000) > _deadparam) {
				// デッドロックの発生設定時
				Thread.sleep(getManager().getTimeout() * 2L * 1000L);
			}
			else {
				// デッドロック未発生時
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
		}
		catch (Exception e) {
			// An interrupted or failed sleep ends the job normally instead of propagating.
			;
		}
	}

	/**
	 * Stray thread that prints its name, tagged (daemon) when it is one, at start and at end, and
	 * sleeps the given milliseconds in between. An interrupt only shortens the sleep.
	 */
	private static class WaitThread extends Thread
	{
		private long _wait = 0;

		public WaitThread(long wait)
		{
			_wait = wait;
		}

		public void run()
		{
			System.out.print(getName());
			if (isDaemon())
				System.out.print("(daemon)");
			System.out.println(": start");
			try {
				Thread.sleep(_wait);
			}
			catch (InterruptedException e) {
				;
			}
			System.out.print(getName());
			if (isDaemon())
				System.out.print("(daemon)");
			System.out.println(": end");
		}
	}
}
