/*
 * Accepter that releases one collection job at each interval boundary of the wall clock.
 * initializeStatic reads the interval in seconds (default 300) and stores it in the manager
 * context in milliseconds, where accept reads it back, so the static setup has to run first.
 * accept waits on this object's monitor until the next boundary and stamps a GatherWorkInfo with
 * the time after waking. stopRequest notifies the same monitor, so a pending wait ends early and
 * returns at once.
 */
package com.pelvonia.asteria.gather;

import com.pelvonia.asteria.framework.Accepter;
import com.pelvonia.asteria.framework.AccepterManager;
import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.framework.WorkInfo;

/**
 * データ収集アクセプタ実装クラス
 */
public class GatherAccepter extends Accepter
{
	private static final String CONTEXT_INTERVAL = "interval";

	/**
	 * 静的初期化
	 *
	 * @param aman アクセプタマネージャ
	 */
	public static void initializeStatic(AccepterManager aman)
	{
		Parameter params = aman.getParameter();
		long interval = getInterval(params);
		aman.getContext().setLong(CONTEXT_INTERVAL, interval * 1000);
		if (interval <= 0)
			throw new IllegalArgumentException("Invalid 'interval' parameter: " + interval);
	}

	/**
	 * インターバル取得
	 *
	 * @param params アクセプタパラメータ
	 * @return インターバル(sec)
	 */
	public static long getInterval(Parameter params)
	{
		return params.getLong("interval", 300);
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.asteria.framework.Accepter#stopRequest()
	 */
	public void stopRequest()
	{
		synchronized (this) {
			notify();
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.asteria.framework.Accepter#accept()
	 */
	public WorkInfo accept()
	{
		long interval = getContext().getLong(CONTEXT_INTERVAL, -1);
		synchronized (this) {
			try {
				// 現在時刻を取得
				long now = System.currentTimeMillis();
				// 待ち時間を推算
				long sleeptime = ((now / interval + 1) * interval) - now; // the next boundary, never now itself
				if (sleeptime > 0)
					wait(sleeptime);

				return new GatherWorkInfo(System.currentTimeMillis());
			}
			catch (InterruptedException e) {
				// An interrupted wait yields null instead of a work item.
				return null;
			}
		}
	}
}
