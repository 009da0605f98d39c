/*
 * Builds a ResponseSender from a local-or-not flag. Only the local case produces a sender, which
 * is a DefaultResponseSender.
 */
package com.pelvonia.asteria.flowengine2.parallel.response;

/**
 * Response結果送信用ResponseSenderを生成します。
 */
public class ResponseSenderFactory {

	/**
	 * The private constructor limits the class to its static factory method.
	 */
	private ResponseSenderFactory() {};

    /**
     * isLocalSenderがtrueの場合DefaultResponseSenderをかえします。<br>
     * isLocalSenderがfalseの場合IllegalArgumentExceptionをスローします。
     * @param isLocalSender ローカル(VM内)であればtrue
     * @return ResponseSender
     */
    public static ResponseSender creaeteResponseSender(boolean isLocalSender) {
		if( isLocalSender ) {
			return new DefaultResponseSender();
		} else {
			throw new IllegalArgumentException("Unsupported ResponseSender type");
		}
	}

}
