/*
 * Forwards each finished result and its request number to the singleton ParallelRequestManager
 * through notifyFinish. It holds no state, so every instance behaves the same.
 */
package com.pelvonia.asteria.flowengine2.parallel.response;

import com.pelvonia.asteria.flowengine2.parallel.ParallelRequestManager;

/**
 * 実行終了結果をParallelRequestManagerへ通知するResponseSender実装クラス。<br>
 */
public class DefaultResponseSender implements ResponseSender {

	/**
	 * 実行終了結果をParallelRequestManagerに通知する。
	 */
	@Override
	public void send(long requestNo, ResponseInfo info) {
		ParallelRequestManager.getInstance().notifyFinish(requestNo, info);
	}

}
