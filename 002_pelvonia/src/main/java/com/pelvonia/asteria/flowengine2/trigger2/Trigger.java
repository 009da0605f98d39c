package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;

import java.io.Serializable;

/**
 * flow entryを起動するトリガ。
 * 
 * 
 */

public abstract class Trigger implements Serializable {
	private static final String STR_NORMAL = "normal";
	private static final String STR_DEBUG = "debug";
	private static final String STR_PROFILE = "profile";
	private static final String STR_TRACE = "trace";
	private static final String STR_BREAKABLE = "breakable";
	private static final String STR_HIGH = "high";

	/**
	 * Modes are 1 to 6; strToMode and modeToString map them to the STR_ names.
	 */
	public static final int MODE_NORMAL = 1;
	public static final int MODE_DEBUG = 2;
	public static final int MODE_PROFILE = 3;
	public static final int MODE_TRACE = 4;
	public static final int MODE_BREAKABLE = 5;
	public static final int MODE_HIGH = 6;

	/**
	 * 1800 seconds, i.e. 30 minutes.
	 */
	public static final long SESSION_LIFETIME_DEFAULT = 1800L;

	/**
	 * Set once in the constructor; there is no setter.
	 */
	private String _type; // トリガタイプ ("ftp", "schedule", etc)
	private int _mode = MODE_NORMAL;
	private String _name = null; // トリガの名称
	private String _executeUser = null; // フローを実行する際の名前
	private String _description = null;
	private long _sessionLifetime = SESSION_LIFETIME_DEFAULT; // セションの存続時間(sec)
	private boolean _bEnabled = true; // トリガの有効／無効設定
	// このトリガーで開始された総フロー数
	private long _execCount = 0;
	// 最新フローの実行開始時刻
	private long _lastExec = 0;
	// シリアライゼーション
	static final long serialVersionUID = -8147342851353776297L;

	/**
	 * コンストラクタ。<BR>
	 * 
	 * @param type
	 *            String トリガータイプ
	 */
	public Trigger(String type) {
		_type = type;
	}

	/**
	 * 種類を明示するキーを返す。<BR>
	 * 
	 * @return Object 種類間でユニークなキー
	 */
	public abstract Object getKey();

	/**
	 * 関連するオブジェクトを返す。<BR>
	 * 
	 * @return Object 関連するオブジェクト
	 */
	public abstract Object getRelatedObject();

	/**
	 * 詳細表示用のStringを返す。<BR>
	 * 
	 * @return String
	 */
	public abstract String getDetailString();
	
	/**
	 * このトリガーを起動するオーナーを返す。<BR>
	 * 
	 * @return String
	 */
	public abstract String getOwnerName();

	/**
	 * 関連するTriggerObjectを返す。<BR>
	 * 
	 * @return TriggerObject
	 */
	public abstract TriggerObject getTriggerObject();

	/** トリガーリスト上表示するキー情報（縦方向に表示） */
	public abstract String[] getKeyStrings();

	/**
	 * 文字列からモードに変換する。<BR>
	 * 
	 * @param modeName
	 *            String
	 * @return int
	 */
	public static final int strToMode(String modeName) {
		// modeName must not be null; "normal" and any unknown name give MODE_NORMAL.
		if (modeName.equals(STR_DEBUG))
			return MODE_DEBUG;
		else if (modeName.equals(STR_PROFILE))
			return MODE_PROFILE;
		else if (modeName.equals(STR_TRACE))
			return MODE_TRACE;
		else if (modeName.equals(STR_BREAKABLE))
			return MODE_BREAKABLE;
		else if (modeName.equals(STR_HIGH))
			return MODE_HIGH;
		return MODE_NORMAL;
	}

	/**
	 * モードから文字列に変換する。<BR>
	 * 
	 * @param mode
	 *            int
	 * @return String
	 */
	public static final String modeToString(int mode) {
		// An unknown value gives "normal", e.g. modeToString(99) gives "normal", which strToMode
		// turns back into 1.
		switch (mode) {
		case MODE_DEBUG:
			return STR_DEBUG;
		case MODE_PROFILE:
			return STR_PROFILE;
		case MODE_TRACE:
			return STR_TRACE;
		case MODE_BREAKABLE:
			return STR_BREAKABLE;
		case MODE_HIGH:
			return STR_HIGH;
		case MODE_NORMAL:
			return STR_NORMAL;
		}
		return STR_NORMAL;
	}

	/**
	 * トリガー内容の比較結果。<BR>
	 * 
	 */
	public enum COMPARISON_RESULT {
		/** Complete Same. */
		SAME,
		/** Different. */
		DIFFERENT,
		/** Unknown. (Classes are different, may be different) */
		UNKNOWN
	}

	/**
	 * 2つのトリガーの内容を比較する。
	 * 
	 */
	public COMPARISON_RESULT compareContents(Trigger trigger) {
		// Base answer; subclasses such as ScheduleTrigger override this to return SAME or
		// DIFFERENT.
		return COMPARISON_RESULT.UNKNOWN;
	}

	/**
	 * トリガータイプを返す。<BR>
	 * 
	 * @return String トリガータイプ
	 */
	public String getType() {
		return _type;
	}

	/**
	 * 名称を返す。未設定の場合null<BR>
	 * 
	 * @return String
	 */
	public String getName() {
		return _name;
	}

	/**
	 * 名称を設定する。<BR>
	 * 
	 * @param s
	 *            String
	 */
	public void setName(String s) {
		_name = s;
	}

	/**
	 * モードを返す。
	 * 
	 * @return int
	 */
	public int getMode() {
		return _mode;
	}

	/**
	 * モードを設定する。
	 * 
	 * @param mode
	 *            int
	 */
	public void setMode(int mode) {
		_mode = mode;
	}

	/**
	 * フローを実行する際のユーザ名を返す。<br>
	 * 
	 * @return String
	 */
	public String getExecuteUserName() {
		return _executeUser;
	}

	/**
	 * フローを実行する際の名前を設定する。<br>
	 * 
	 * @param value
	 *            String
	 * @see #getExecuteUserName()
	 */
	public void setExecuteUserName(String value) {
		_executeUser = value;
	}

	/**
	 * 説明を返す。
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * 説明を設定する。
	 */
	public void setDescription(String s) {
		_description = s;
	}

	/**
	 * セッションの存続時間を返す。
	 * 
	 * @return long
	 */
	public long getSessionLifetime() {
		return _sessionLifetime;
	}

	/**
	 * セッションの存続時間を設定する。
	 * 
	 * @param t
	 *            long
	 */
	public void setSessionLifetime(long t) {
		_sessionLifetime = t;
	}

	/**
	 * 有効／無効を返す。
	 * 
	 * @return boolean
	 */
	public boolean isEnabled() {
		return _bEnabled;
	}

	/**
	 * 有効／無効を設定する。
	 * 
	 * @param b
	 *            boolean
	 */
	public void setEnabled(boolean b) {
		_bEnabled = b;
	}

	/**
	 * このトリガーで開始された総フロー数を返す。
	 * 
	 * @return long
	 * @see #countUp()
	 */
	public long getExecuteCount() {
		return _execCount;
	}

	/**
	 * 総フロー数を設定する。
	 */
	void setExecuteCount(long n) {
		// Package-private, so only this package can restore counters, e.g. when reloading
		// triggers.
		_execCount = n;
	}

	/**
	 * フロー開始数を計算する。同時に最終フロー開始時刻も記録する。<br>
	 */
	public synchronized void countUp() {
		// Synchronized so concurrent flow starts do not lose increments and the count and time
		// change together.
		_execCount++;
		_lastExec = System.currentTimeMillis();
	}

	/**
	 * 引数のProjectIdのFlowに関係したトリガーかどうかを調べる
	 * 
	 * @param id
	 *            ProjectId
	 * @return boolean
	 */
	public boolean isRelated(ProjectId id) {
		TriggerObject to = getTriggerObject();
		if (to == null) {
			return false;
		}
		// id must not be null; a trigger without a trigger object is never related.
		return (id.equals(to.getProjectId()));
	}

	/**
	 * 最新フローの実行開始時刻（millisec.）を返す。
	 * 
	 * @return long
	 * @see #countUp()
	 */
	public long getLastExecuted() {
		return _lastExec;
	}

	/**
	 * 最終フローの開始時刻を設定する。
	 */
	void setLastExecuted(long n) {
		_lastExec = n;
	}

	/**
	 * 有効なTriggerObjectを返す。
	 * <p>
	 * 基本実装ではgetTriggerObjectのものだけを配列に入れて返す。
	 * 
	 * @return TriggerObject[]
	 */
	public TriggerObject[] getAllTriggerObjects() {
		// Returns null, not an empty array, when there is no trigger object.
		TriggerObject to = getTriggerObject();
		if (to == null) {
			return null;
		}
		TriggerObject[] ret = new TriggerObject[1];
		ret[0] = to;
		return ret;
	}

	/**
	 * 指定されたTriggerObjectを削除
	 * <p>
	 * 基本実装では何もしない。
	 * 
	 * @param to
	 */
	public void removeTriggerObject(TriggerObject to) {
		// do nothing;
		return;
	}
}
