/*
 * Base class for every kind of trigger. It holds a fixed kind, a map from string keys to string
 * values, a new-definition flag and an optional variable list. Subclass accessors go through the
 * protected getParam and setParam family, which stores integers, booleans and dates as text and,
 * when reading, returns a default for missing or unparsable text. The flag starts as true and can
 * be cleared only through the package-private setNew; after that, checkKey rejects changes to key
 * items. Package code reaches the raw map and the variable list through getMap, getParams and
 * setParams.
 */
package com.pelvonia.asteria.flowengine2.thinclient.trigger;

import com.pelvonia.asteria.flowengine2.thinclient.FlowRequest;
import com.pelvonia.asteria.value.VariableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * イベントトリガの抽象クラス
 */
public abstract class Trigger {
	/**
	 * 通常実行
	 */
	public static final int MODE_NORMAL = 1;

	/**
	 * デバッグ実行
	 */
	public static final int MODE_DEBUG = 2;

	/**
	 * プロファイル実行
	 */
	public static final int MODE_PROFILE = 3;

	/**
	 * 高速実行
	 */
	public static final int MODE_HIGH = 6;

	/**
	 * Set only in the constructor. No setter exists, so the kind never changes.
	 */
	private TriggerType _type;
	/**
	 * Holds all settings as text under literal key names chosen by the subclasses. toString and
	 * getMap expose the whole content.
	 */
	private Map<String, String> _map = new HashMap<String, String>();
	/**
	 * True until setNew(false) is called; checkKey depends on it.
	 */
	private boolean _bNew = true;
	/**
	 * Stays null until set. ScheduleTrigger creates it on first use, and getParams returns null
	 * until then.
	 */
	protected VariableList _params = null;

	/**
	 * 派生クラス用のコンストラクタ
	 * @param type イベントトリガ種別
	 */
	protected Trigger(TriggerType type) {
		_type = type;
	}

	/**
	 * 種別を取得します。
	 * 種別自体は変更できません。
	 * @return 種別
	 */
	public TriggerType getType() {
		return _type;
	}

	/**
	 * 新規のトリガ定義か否かを取得します。
	 * 新規でない場合、キー項目は変更できません。
	 * @return 新規のトリガ定義(true)/登録済みのトリガ定義(false)
	 */
	public boolean isNew() {
		return _bNew;
	}

	/**
	 * Package-private, so only code in this package can mark a definition as registered.
	 */
	void setNew(boolean isNew) {
		_bNew = isNew;
	}

	/**
	 * Setters of key items call this before they write anything, so a rejected change leaves the
	 * map untouched.
	 */
	protected void checkKey() throws IllegalArgumentException {
		if (!_bNew) throw new IllegalArgumentException("The key value cannot be changed");
	}

	protected String getParam(String key) {
		return getParam(key, null);
	}

	/**
	 * A key stored with a null value is indistinguishable from a missing key, because get returns
	 * null in both cases. Setting a null value therefore makes the getter return the default.
	 */
	protected String getParam(String key, String defaultValue) {
		String ret = _map.get(key);
		return (ret == null) ? defaultValue : ret;
	}

	protected void setParam(String key, String value) {
		_map.put(key, value);
	}

	protected void removeParam(String key) {
		_map.remove(key);
	}

	protected int getParamInt(String key) {
		return getParamInt(key, -1);
	}

	/**
	 * Missing or unparsable text returns the default. Through the one-argument overload, stored
	 * "abc" gives -1, the same as an unset key.
	 */
	protected int getParamInt(String key, int defaultValue) {
		String value = _map.get(key);
		if (value == null) return defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	protected void setParamInt(String key, int value) {
		_map.put(key, Integer.toString(value));
	}

	protected boolean getParamBoolean(String key) {
		return getParamBoolean(key, false);
	}

	protected boolean getParamBoolean(String key, boolean defaultValue) {
		String value = _map.get(key);
		if (value == null) return defaultValue;
		// The default applies only when the key is missing. Any stored text other than "true" (in
		// any case) gives false, even when the default is true.
		return Boolean.valueOf(value).booleanValue();
	}

	protected void setParamBoolean(String key, boolean value) {
		_map.put(key, Boolean.toString(value));
	}

	protected Date getParamDate(String key) {
		return getParamDate(key, null);
	}

	/**
	 * A new formatter is built on each call with a pattern that includes milliseconds and a
	 * time-zone name. Text that does not parse yields the default instead of an exception.
	 */
	protected Date getParamDate(String key, Date defaultValue) {
		String value = _map.get(key);
		if (value == null) return defaultValue;
		try {
			SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'.'SSS z");
			return format.parse(value);
		} catch (ParseException e) {
			return defaultValue;
		}
	}

	/**
	 * A null date removes the key, so later reads return the caller's default. Both directions use
	 * the same pattern so that written values parse back.
	 */
	protected void setParamDate(String key, Date value) {
		if (value == null) {
			_map.remove(key);
		} else {
			SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'.'SSS z");
			_map.put(key, format.format(value));
		}
	}

	/**
	 * トリガ定義の名前を設定します。
	 * @param name トリガ定義の名前
	 */
	public void setName(String name) {
		setParam("Name", name);
	}

	/**
	 * トリガ定義の名前を取得します。
	 * @return トリガ定義の名前
	 */
	public String getName() {
		return getParam("Name");
	}

	/**
	 * トリガ定義の説明を設定します。
	 * @param description トリガ定義の説明
	 */
	public void setDescription(String description) {
		setParam("Description", description);
	}

	/**
	 * トリガ定義の説明を取得します。
	 * @return トリガ定義の説明
	 */
	public String getDescription() {
		return getParam("Description");
	}

	/**
	 * イベントを受け取ったときの起動フローを設定します。
	 * @param project プロジェクト
	 * @param flow 起動フロー
	 */
	public void setFlow(String project, String flow) {
		// Stored in the same tab-joined form as the mail trigger's flows. getProjectName and
		// getFlowName split the value at the first tab.
		String value = project + '\t' + flow;
		setParam("Flow", value);
	}

	/**
	 * イベントを受け取ったときの起動フローのプロジェクト名を取得します。
	 * 未設定の場合nullが返ります。
	 * @return プロジェクト
	 */
	public String getProjectName() {
		String strFlow = getParam("Flow");
		if (strFlow == null) return null;
		int index = strFlow.indexOf('\t');
		if (index == -1) return null;
		return strFlow.substring(0, index);
	}

	/**
	 * イベントを受け取ったときの起動フローのフロー名を取得します。
	 * 未設定の場合nullが返ります。
	 * @return フロー名
	 */
	public String getFlowName() {
		String strFlow = getParam("Flow");
		if (strFlow == null) return null;
		int index = strFlow.indexOf('\t');
		if (index == -1) return null;
		return strFlow.substring(index + 1);
	}

	/**
	 * イベントトリガによる処理の実行モードを指定します。
	 * @param executeMode 実行モード
	 */
	public void setExecuteMode(int executeMode) {
		// The integer mode is stored as text through FlowRequest, and getExecuteMode converts it
		// back the same way.
		setParam("ExecuteMode", FlowRequest.modeToString(executeMode));
	}

	/**
	 * イベントトリガによる処理の実行モードを取得します。
	 * 省略されるとMODE_NORMALが返ります。
	 * @return 実行モード
	 */
	public int getExecuteMode() {
		String executeMode = getParam("ExecuteMode");
		// A missing value returns MODE_NORMAL directly, without calling strToMode.
		if (executeMode == null) return MODE_NORMAL;
		return FlowRequest.strToMode(executeMode);
	}

	/**
	 * イベントトリガによる起動フローのセッションのライフタイムを設定します。
	 * @param lifetime ライフタイム
	 */
	public void setSessionLifetime(int lifetime) {
		setParamInt("SessionLifetime", lifetime);
	}

	/**
	 * イベントトリガによる起動フローのセッションのライフタイムを取得します。
	 * 未設定の場合は-1が返ります。
	 * @return ライフタイム
	 */
	public int getSessionLifetime() {
		return getParamInt("SessionLifetime");
	}

	/**
	 * 起動ユーザを設定します。
	 * @param userName 起動ユーザ名
	 */
	public void setExecuteUserName(String userName) {
		setParam("ExecuteUserName", userName);
	}

	/**
	 * 起動ユーザを取得します。
	 * @return 起動ユーザ名
	 */
	public String getExecuteUserName() {
		return getParam("ExecuteUserName");
	}

	/**
	 * イベント受信の有効無効を設定します。
	 * @param enabled 有効(true)/無効(false)
	 */
	public void setEnabled(boolean enabled) {
		setParamBoolean("Enabled", enabled);
	}

	/**
	 * イベント受信の有効無効を取得します。
	 * 未設定の場合はtrueが返ります。
	 * @return 有効(true)/無効(false)
	 */
	public boolean isEnabled() {
		// This does not use getParamBoolean because the default here is true. A stored value other
		// than "true" still reads as false.
		String enabled = getParam("Enabled");
		if (enabled == null) return true;
		return Boolean.valueOf(enabled).booleanValue();
	}

	/**
	 * 起動フローが起動された累積回数を取得します。
	 * @return 累積回数
	 */
	public long getExecuteCount() {
		// This class only reads this key. A missing or malformed count is reported as 0.
		String count = getParam("ExecuteCount");
		if (count == null) return 0;
		try {
			return Long.parseLong(count);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 最終起動日時を取得します。
	 * 実行されていない場合nullが返ります。
	 * @return 最終起動日時
	 */
	public Date getLastExecuted() {
		return getParamDate("LastExecuted");
	}

	VariableList getParams() {
		return _params;
	}

	void setParams(VariableList params) {
		_params = params;
	}

	/**
	 * Returns the live map rather than a copy, so package code that changes it changes this
	 * trigger directly.
	 */
	Map<String, String> getMap() {
		return _map;
	}

    /**
     * Lists the kind, the new flag and each map entry on a tab-indented line, then any parameters.
     * Entries appear in HashMap iteration order.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("Trigger: ").append(_type);
        buf.append("\n\tisNew: ").append(_bNew);
        Iterator<Map.Entry<String, String>> it = _map.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            buf.append("\n\t").append(entry.getKey()).append(": ").append(entry.getValue());
        }
        if (_params != null) {
            buf.append("\n\tParameter:");

            for (int i = 0; i < _params.size(); i++) {
                buf.append("\n\t\t").append(_params.getName(i)).append(": ").append(_params.getValue(i));
            }
        }
        return buf.toString();
    }
}
