/*
 * A notification event that carries no data; its only behaviour is a fixed toString text.
 */
package com.pelvonia.asteria.framework;

/**
 * ProcessManagerの停止が開始される際に送信される通知イベントです.<br>
 */
public class ProcessTerminateStartEvent implements IEvent {

	/**
	 * コンストラクタです.
	 */
	ProcessTerminateStartEvent() {
	}

	/**
	 * 表現を文字列で返します.
	 *
	 * @return	表現
	 */
	@Override
	public String toString() {
		return "ProcessTerminateStartEvent{}";
	}

}
