package com.pelvonia.asteria.gather;

import com.pelvonia.asteria.framework.WorkInfo;

/**
 * I/F ワーカ起動情報クラス
 *
 */
class GatherWorkInfo extends WorkInfo
{
	/**
	 * Milliseconds read by the accepter after its wait; GatherWorker.run passes them to the
	 * database update as seconds.
	 */
	private long _now;

	/**
	 * コンストラクタ
	 * 
	 * @param now 取得時刻
	 */
	GatherWorkInfo(long now)
	{
		_now = now;
	}

	/**
	 * 取得時刻を返す
	 * 
	 * @return 取得時刻
	 */
	long getTime()
	{
		return _now;
	}
}
