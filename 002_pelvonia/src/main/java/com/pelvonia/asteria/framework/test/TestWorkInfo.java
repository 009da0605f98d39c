package com.pelvonia.asteria.framework.test;

import com.pelvonia.asteria.framework.WorkInfo;

/**
 * 起動情報テストクラス
 */
class TestWorkInfo extends WorkInfo
{
	/**
	 * 起動情報破棄
	 */
	public void dispose()
	{
	}
}
