package com.pelvonia.asteria.flowengine2.framework;

import com.pelvonia.asteria.framework.BasicQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * フローの処理リクエストを管理するキュー。
 * リクエストIDでリクエストを参照できるようにした。
 */
public class RequestQueue extends BasicQueue {
	/**
	 * キューの種類。名前がキューのキーになる。
	 */
	public enum TYPE {
		DEFAULT,
		HIGH_PRIORITY,
		PARALLEL
	}

	/**
	 * The queue type of the given name; DEFAULT when the name is empty or names no type.
	 */
	public static TYPE getRequestQueueType(String name) {
		if (name != null) {
			for (TYPE t : TYPE.values()) {
				if (t.name().equals(name)) {
					return t;
				}
			}
		}
		return TYPE.DEFAULT;
	}

	//リクエストIDからリクエストを引くためのマップ
	private HashMap _map = new HashMap();

	/**
	 * リクエストを追加する。
	 * @param info 追加するリクエスト
	 */
	public synchronized void addWorkInfo(FlowWorkInfo info) {
		// A duplicate request ID replaces the map entry, but the queue gets a second element.
		_map.put(info.getRequestId(), info);
		add(info);
	}

	/**
	 * リクエストを取得する。
	 * リクエストのステータスは変更しない。
	 * @param requestId リクエストID
	 * @return リクエスト
	 */
	public synchronized FlowWorkInfo getWorkInfo(String requestId) {
		return (FlowWorkInfo)_map.get(requestId);
	}

	/**
	 * 処理終了後リクエストを削除する
	 * @param requestId リクエストID
	 */
	public synchronized void finish(String requestId) {
		// Only the lookup map is changed here.
		_map.remove(requestId);
	}

	/**
	 * リクエスト一覧を取得する。
	 * @return リクエストリスト
	 */
	public synchronized List getWorkInfoList() {
		// Returns a copy, so callers can iterate without holding the lock.
		return new ArrayList(_map.values());
	}
}
