/*
 * Declares the single send call that passes a request's finished result on to its receiver.
 */
package com.pelvonia.asteria.flowengine2.parallel.response;

/**
 * 実行要求フロー実行完了時の結果を送信する<br>
 */
public interface ResponseSender {

	public void send(long requestNo, ResponseInfo info );

}
