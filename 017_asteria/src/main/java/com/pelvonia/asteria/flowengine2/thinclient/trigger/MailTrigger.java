/*
 * Configures a mail-polling trigger by storing every setting as text in the parameter map
 * inherited from Trigger, with typed getters parsing that text back. The HTML-mail handling and
 * the delete condition are fixed instances of two nested classes: they are written with toString
 * and read back through the strTo lookups, which turn a missing value into a default and an
 * unrecognised one into null. The attachment and exception flows store a project and a flow joined
 * by a tab and split again at the first tab. The connection name is a key item, so its setter
 * calls checkKey and works only while the trigger is still new.
 */
package com.pelvonia.asteria.flowengine2.thinclient.trigger;

/**
 * メールイベント種別
 */
public class MailTrigger extends PollingTrigger {
	/**
	 * HTMLメールの起動フローにテキストメールを引き渡す
	 */
	public static final HtmlMailAction HTMLMAIL_TEXT = new HtmlMailAction("Text");

	/**
	 * HTMLメールの起動フローにHTMLメールを引き渡す
	 */
	public static final HtmlMailAction HTMLMAIL_HTML = new HtmlMailAction("HTML");

	/**
	 * HTMLメールの起動フローにHTMLメールの添付ファイルを引き渡す
	 */
	public static final HtmlMailAction HTMLMAIL_ATTACHMENT = new HtmlMailAction("Attachment");

	/**
	 * 起動フローが正常終了した場合、メールを削除する
	 */
	public static final DeleteCondition DELETE_NORMALEND = new DeleteCondition("Normal");

	/**
	 * 起動フローの戻り値に応じてメールを削除する
	 */
	public static final DeleteCondition DELETE_RETURNVALUE = new DeleteCondition("ReturnValue");

	/**
	 * メールを削除しない
	 */
	public static final DeleteCondition DELETE_NONE = new DeleteCondition("None");

	/**
	 * 文字表現からHtmlMailActionオブジェクトを取得します。
	 * @param action HtmlMailAction値
	 * @return HtmlMailActionオブジェクト
	 */
	public static HtmlMailAction strToHtmlMailAction(String action) {
		// A null string maps to HTMLMAIL_TEXT. Matching uses equals, so it is case-sensitive:
		// "HTML" returns HTMLMAIL_HTML, but "html" returns null.
		if (action == null) return HTMLMAIL_TEXT;
		HtmlMailAction[] actions = {HTMLMAIL_TEXT, HTMLMAIL_HTML, HTMLMAIL_ATTACHMENT};
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].toString().equals(action)) return actions[i];
		}
		// Unlike the null case, a string that matches none of the three names yields null rather
		// than a default, and getHtmlMailAction passes that null on.
		return null;
	}

	/**
	 * 文字表現からDeleteConditionオブジェクトを取得します。
	 * @param action DeleteCondition値
	 * @return DeleteConditionオブジェクト
	 */
	public static DeleteCondition strToDeleteCondition(String action) {
		// A null string maps to DELETE_NORMALEND, which is the same default that
		// getDeleteCondition supplies for a missing key.
		if (action == null) return DELETE_NORMALEND;
		DeleteCondition[] actions = {DELETE_NORMALEND, DELETE_RETURNVALUE, DELETE_NONE};
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].toString().equals(action)) return actions[i];
		}
		return null;
	}

	/**
	 * この種別のトリガを作成します。
	 */
	public MailTrigger() {
		super(TriggerType.MAIL);
	}

	/**
	 * 添付ファイルを実行するプロジェクト/フローを設定します。
	 * @param project 実行するプロジェクト名
	 * @param flow 実行するフロー名
	 */
	public void setAttachmentFlow(String project, String flow) {
		// For project "P" and flow "F" the stored value is "P\tF". String concatenation turns a
		// null argument into the text "null", so nulls are not rejected here.
		String value = project + '\t' + flow;
		setParam("AttachmentFlow", value);
	}

	/**
	 * 添付ファイルを実行するプロジェクト名を取得します。
	 * 指定しない場合はnullが返ります。
	 * @return プロジェクト名
	 */
	public String getAttachmentProjectName() {
		String attachmentFlow = getParam("AttachmentFlow");
		if (attachmentFlow == null) return null;
		// Both parts come from the position of the first tab. A stored value without a tab makes
		// the getter return null.
		int index = attachmentFlow.indexOf('\t');
		if (index == -1) return null;
		return attachmentFlow.substring(0, index);
	}

	/**
	 * 添付ファイルを実行するフロー名を取得します。
	 * 指定しない場合はnullが返ります。
	 * @return フロー名
	 */
	public String getAttachmentFlowName() {
		String attachmentFlow = getParam("AttachmentFlow");
		if (attachmentFlow == null) return null;
		int index = attachmentFlow.indexOf('\t');
		if (index == -1) return null;
		// For "P\tF" this returns "F". An empty flow name comes back as an empty string, not as
		// null.
		return attachmentFlow.substring(index + 1);
	}

	/**
	 * 異常終了時に実行するプロジェクト/フローを設定します。
	 * @param project 実行するプロジェクト名
	 * @param flow 実行するフロー名
	 */
	public void setExceptionFlow(String project, String flow) {
		String value = project + '\t' + flow;
		setParam("ExceptionFlow", value);
	}

	/**
	 * 異常終了時に実行するプロジェクト名を取得します。
	 * 指定しない場合はnullが返ります。
	 * @return プロジェクト名
	 */
	public String getExceptionProjectName() {
		String exceptionFlow = getParam("ExceptionFlow");
		if (exceptionFlow == null) return null;
		int index = exceptionFlow.indexOf('\t');
		if (index == -1) return null;
		return exceptionFlow.substring(0, index);
	}

	/**
	 * 異常終了時に実行するフロー名を取得します。
	 * 指定しない場合はnullが返ります。
	 * @return フロー名
	 */
	public String getExceptionFlowName() {
		String exceptionFlow = getParam("ExceptionFlow");
		if (exceptionFlow == null) return null;
		int index = exceptionFlow.indexOf('\t');
		if (index == -1) return null;
		return exceptionFlow.substring(index + 1);
	}

	/**
	 * HTMLメールの場合の処理方法を設定します。
	 * HTMLメールの場合の処理方法を、HTMLMAIL_TEXT/HTMLMAIL_HTML/HTMLMAIL_ATTACHMENTで設定します。
	 * @param action 処理方法
	 */
	public void setHtmlMailAction(HtmlMailAction action) {
		// The stored value is the constant's name, so the action must not be null. The getter
		// recovers the constant by matching that name.
		setParam("HtmlMailAction", action.toString());
	}

	/**
	 * HTMLメールの場合の処理方法を取得します。
	 * HTMLメールの場合の処理方法を、HTMLMAIL_TEXT/HTMLMAIL_HTML/HTMLMAIL_ATTACHMENTで取得します。
	 * 省略した場合、HTMLMAIL_TEXTが返ります。
	 * @return 処理方法
	 */
	public HtmlMailAction getHtmlMailAction() {
		// The default makes a missing key resolve to HTMLMAIL_TEXT. Stored text that matches no
		// constant still yields null.
		String action = getParam("HtmlMailAction", HTMLMAIL_TEXT.toString());
		return strToHtmlMailAction(action);
	}

	/**
	 * メールを削除する条件を設定します。
	 * @param condition 削除条件
	 */
	public void setDeleteCondition(DeleteCondition condition) {
		setParam("DeleteCondition", condition.toString());
	}

	/**
	 * メールを削除する条件を取得します。
	 * 省略した場合、DELETE_NORMALENDが返ります。
	 * @return 削除条件
	 */
	public DeleteCondition getDeleteCondition() {
		String condition = getParam("DeleteCondition", DELETE_NORMALEND.toString());
		return strToDeleteCondition(condition);
	}

	/**
	 * 起動フローと同一のトランザクションで処理するか否かを取得します。
	 * @return 起動フローと同一のトランザクションで処理する(true)/しない(false)
	 */
	public boolean isTransaction() {
		// If the key is missing, or its text is anything other than "true" in any letter case, the
		// result is false.
		return getParamBoolean("Transaction");
	}

	/**
	 * 起動フローと同一のトランザクションで処理する/しないを設定します。
	 * @param transaction 起動フローと同一のトランザクションで処理する(true)/しない(false)
	 */
	public void setTransaction(boolean transaction) {
		setParamBoolean("Transaction", transaction);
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
		// Once the trigger is no longer new, this throws IllegalArgumentException before anything
		// is written, so the connection stays fixed.
		checkKey();
		setParam("Connection", connection);
	}

	/**
	 * DELETE_RETURNVALUE で削除の判定に使う戻り値を取得します。
	 * @return 削除の判定に使う戻り値
	 */
	public String getDeleteReturnValue() {
		return getParam("DeleteReturnValue");
	}

	/**
	 * DELETE_RETURNVALUE で削除の判定に使う戻り値を設定します。
	 * @param returnValue 削除の判定に使う戻り値
	 */
	public void setDeleteReturnValue(String returnValue) {
		setParam("DeleteReturnValue", returnValue);
	}

	/**
	 * The constructor is private, so the three constants above are the only instances. Callers can
	 * therefore compare them by identity. This type is separate from DeleteCondition below and
	 * from the QueueTrigger type of the same name.
	 */
	public static class HtmlMailAction {
		private String _name;

		private HtmlMailAction(String name) {
			_name = name;
		}

		public String toString() {
			return _name;
		}
	}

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
