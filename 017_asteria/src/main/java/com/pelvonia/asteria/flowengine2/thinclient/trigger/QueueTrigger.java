package com.pelvonia.asteria.flowengine2.thinclient.trigger;

/**
 * キューイベント種別
 */
public class QueueTrigger extends PollingTrigger {
	/**
	 * 起動フローの実行前にメッセージを削除する
	 */
	public static final DeleteCondition DELETE_BEFORE = new DeleteCondition("Before");

	/**
	 * 起動フローが正常終了した場合にメッセージを削除する
	 */
	public static final DeleteCondition DELETE_NORMALEND = new DeleteCondition("NoermalEnd");

	/**
	 * 起動フローの終了後にメッセージを削除する
	 */
	public static final DeleteCondition DELETE_AFTER = new DeleteCondition("After");

	/**
	 * 削除条件の文字表現から削除条件を取得します。
	 * 以下の文字列が使用できます。
	 * <ul>
	 * <li>Before
	 * <li>NoermalEnd
	 * <li>After
	 * </ul>
	 * @param condition 削除条件の文字表現
	 * @return 削除条件
	 */
	public static DeleteCondition strToDeleteCondition(String condition) {
		// Null maps to DELETE_NORMALEND, and any other unknown string returns null. Matching is
		// case-sensitive against the exact names of the constants.
		if (condition == null) return DELETE_NORMALEND;
		DeleteCondition[] values = {DELETE_BEFORE, DELETE_NORMALEND, DELETE_AFTER};
		for (int i = 0; i < values.length; i++) {
			if (values[i].toString().equals(condition)) return values[i];
		}
		return null;
	}

	/**
	 * この種別のトリガを作成します。
	 */
	public QueueTrigger() {
		super(TriggerType.QUEUE);
	}

	/**
	 * メッセージを削除する条件を設定します。
	 * @param condition 削除条件
	 */
	public void setDeleteCondition(DeleteCondition condition) {
		setParam("DeleteCondition", condition.toString());
	}

	/**
	 * メッセージを削除する条件を取得します。
	 * @return 削除条件
	 */
	public DeleteCondition getDeleteCondition() {
		// A missing key reads as DELETE_NORMALEND. A stored unknown name yields null.
		String condition = getParam("DeleteCondition", DELETE_NORMALEND.toString());
		return strToDeleteCondition(condition);
	}

	/**
	 * 接続を取得します。
	 * @return 接続
	 */
	public String getConnectionName() {
		return getParam("Connection");
	}

	/**
	 * 接続を設定します。
	 * @param connection 接続
	 * @exception IllegalArgumentException 既にサービスに登録されているトリガ定義の場合
	 */
	public void setConnectionName(String connection) throws IllegalArgumentException {
		// The connection is a key item. Changing it after registration throws
		// IllegalArgumentException.
		checkKey();
		setParam("Connection", connection);
	}

	/**
	 * キュー名を取得します。
	 * @return キュー名
	 */
	public String getQueueName() {
		return getParam("QueueName");
	}

	/**
	 * キュー名を設定します。
	 * @param queueName キュー名
	 * @exception IllegalArgumentException 既にサービスに登録されているトリガ定義の場合
	 */
	public void setQueueName(String queueName) throws IllegalArgumentException {
		// The queue name is also a key item guarded by checkKey.
		checkKey();
		setParam("QueueName", queueName);
	}

	/**
	 * メッセージ識別条件を取得します。
	 * @return メッセージ識別条件
	 */
	public String getSelection() {
		return getParam("Selection");
	}

	/**
	 * メッセージ識別条件を設定します。
	 * @param selection メッセージ識別条件
	 */
	public void setSelection(String selection) {
		setParam("Selection", selection);
	}

	/**
	 * This is a different type from MailTrigger.DeleteCondition. The private constructor limits
	 * instances to the three constants here, so identity comparison is valid.
	 */
	public static class DeleteCondition {
		private String _name;

		private DeleteCondition(String name) {
			_name = name;
		}

		public String toString() {
			return _name;
		}
	}
}
