/*
 * A notification event that carries no data and has only a fixed toString text.
 */
package com.pelvonia.asteria.framework;

/**
 * ProcessManagerの停止が終了した際に送信される通知イベントです.<br>
 */
public class ProcessTerminateEndEvent implements IEvent {

	/**
	 * コンストラクタです.
	 */
	ProcessTerminateEndEvent() {
	}

	/**
	 * 表現を文字列で返します.
	 *
	 * @return	表現
	 */
	@Override
	public String toString() {
		return "ProcessTerminateEndEvent{}";
	}

}
