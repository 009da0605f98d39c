/*
 * Carries one request's checkpoint record: its statuses, request identity, project and flow, owner
 * and executing user, check, start, restart and end times, retry settings and server IDs. The
 * constructor sets every field at once, and plain getters and setters then read or replace each
 * field one at a time with no validation. getProjectOwner is the only derived value, joining the
 * owner domain and owner name with a slash. The class is Serializable, so its set of fields and
 * its serialVersionUID decide whether stored instances can be read back.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.data;

import java.io.Serializable;
import java.util.Date;

/**
 * DBに保存するデータを保持しておきます。
 */
public class CheckPointInfo implements Serializable {
	/**
	 * Fixed serialization version: changing it, or changing the fields in an incompatible way,
	 * makes instances serialized before the change fail to deserialize with InvalidClassException.
	 */
	static final long serialVersionUID = 9153061126093054200L;

	/**
	 * The three status fields are free strings, and the class neither validates nor restricts
	 * their values.
	 */
	private String _requestStatus;
	private String _checkPointStatus;
	private String _checkPointReStartStatus;
	private String _requestId;
	private String _project;
	private String _flow;
	private String _ownerName;
	private String _ownerDomain;
	private String _executeUserName;
	/**
	 * Date fields are stored and returned by reference, so a caller that mutates a Date it passed
	 * in or got from a getter also changes this object's value.
	 */
	private Date _checkTime;
	private Date _start;
	private Date _reStart;
	private Date _end;
	private String _requestQueueTypeName;
	/**
	 * Retry count, maximum and interval are stored as given with no bounds checks, so a count
	 * above the maximum or a negative interval is kept unchanged.
	 */
	private int _retryCount;
	private int _maxRetryCount;
	private int _retryInterval;
	private Date _nextRetryTime;
	private String _ownerServerId;
	private String _startServerId;
	/**
	 * Exposed through canOtherServerRetry rather than a getter named with get or is, so bean-style
	 * tools that find properties by those prefixes will not see it.
	 */
	private boolean _otherServerRetry;

	/**
	 * コンストラクタ。 
	 * 
	 * @param requestStatus リクエストステータス
	 * @param checkPointStatus チェックポイントステータス
	 * @param checkPointReStartStatus チェックポイント再開始ステータス
	 * @param requestId リクエストID
	 * @param project プロジェクト名
	 * @param flow    フロー名
	 * @param ownerDomain リクエスト所有者ドメイン名
	 * @param ownerName リクエスト所有者ユーザー名
	 * @param executeUserName 実行ユーザー名
	 * @param checkTime チェック日時
	 * @param start 起動日時
	 * @param reStart REStart日時
	 * @param end 停止日時
	 * @param requestQueueTypeName RequestQueueのタイプ名（キューのオブジェクトタイプ名）
	 * @param retryCount 再実行回数
	 * @param maxRetryCount 最大再実行回数
	 * @param retryInterval 再実行間隔
	 * @param nextRetryTime 次回再実行予定日時
	 * @param ownerServerId リクエスト所有Server ID
	 * @param startServerId タスク実行Server ID
	 * @param otherServerRetry 異なるサーバーでの再実行を許可する場合はtrue
	 */
	public CheckPointInfo(String requestStatus,
			String checkPointStatus,
			String checkPointReStartStatus,
			String requestId,
			String project,
			String flow,
			String ownerDomain,
			String ownerName,
			String executeUserName,
			Date checkTime,
			Date start,
			Date reStart,
			Date end,
			String requestQueueTypeName,
			int retryCount,
			int maxRetryCount,
			int retryInterval,
			Date nextRetryTime,
			String ownerServerId,
			String startServerId,
			boolean otherServerRetry) {
		super();
		_requestStatus = requestStatus;
		_checkPointStatus = checkPointStatus;
		_checkPointReStartStatus = checkPointReStartStatus;
		_requestId = requestId;
		_project = project;
		_flow = flow;
		// The parameter list takes ownerDomain before ownerName, the reverse of the field order,
		// so callers must pass the domain first or the two values end up swapped.
		_ownerName = ownerName;
		_ownerDomain = ownerDomain;		
		_executeUserName = executeUserName;
		_checkTime = checkTime;
		_start = start;
		_reStart = reStart;
		_end = end;
		_requestQueueTypeName = requestQueueTypeName;
		_retryCount = retryCount;
		_maxRetryCount = maxRetryCount;
		_retryInterval = retryInterval;
		_nextRetryTime = nextRetryTime;
		_ownerServerId = ownerServerId;
		_startServerId = startServerId;
		_otherServerRetry = otherServerRetry;
	}


	/** リクエストステータスを取得します。 */
	public String getRequestStatus() { return _requestStatus; }
	
	/** リクエストステータスを設定します。 */
	public void setRequestStatus(String value) { _requestStatus = value; }

	/** チェックポイントステータスを取得します。 */
	public String getCheckPointStatus() { return _checkPointStatus; }
	
	/** チェックポイントステータスを設定します。 */
	public void setCheckPointStatus(String value) { _checkPointStatus = value; }

	/** チェックポイント再開始ステータスを取得します。 */
	public String getCheckPointReStartStatus() { return _checkPointReStartStatus; }
	
	/** チェックポイント再開始ステータスを設定します。 */
	public void setCheckPointReStartStatus(String value) { _checkPointReStartStatus = value; }

	/** リクエストIDを取得します。 */
	public String getRequestId() { return _requestId; }
	
	/** リクエストIDを設定します。 */
	public void setRequestId(String value) { _requestId = value; }

	/** プロジェクト名を取得します。 */
	public String getProject() { return _project; }
	
	/** プロジェクト名を設定します。 */
	public void setProject(String value) { _project = value; }

	/** フロー名を取得します。 */
	public String getFlow() { return _flow; }
	
	/** フロー名を設定します。 */
	public void setFlow(String value) { _flow = value; }

	/** プロジェクトオーナーを取得します。 */
	public String getProjectOwner() { 
		// Builds domain, then '/', then name, and treats a domain of exactly "/" as empty so the
		// root does not produce a double slash: domain "/" with name "user1" gives "/user1", and
		// domain "/sales" gives "/sales/user1". A null domain throws NullPointerException, while a
		// null name is appended as "null".
		return new StringBuilder(128).append((_ownerDomain.equals("/") ? "" : _ownerDomain)).append('/').append(_ownerName).toString(); 
	}

	/** 所有者ドメインを取得します。 */
	public String getOwnerDomain() { return _ownerDomain; }
	
	/** 所有者ドメインを設定します。 */
	public void setOwnerDomain(String value) { _ownerDomain = value; }

	/** 所有者ユーザー名を取得します。 */
	public String getOwnerName() { return _ownerName; }
	
	/** 所有者ユーザー名を設定します。 */
	public void setOwnerName(String value) { _ownerName = value; }

	/** 実行ユーザー名を取得します。 */
	public String getExecuteUserName() { return _executeUserName; }
	
	/** 実行ユーザー名を設定します。 */
	public void setExecuteUserName(String value) { _executeUserName = value; }

	/** チェック日時を取得します。 */
	public Date getCheckTime() { return _checkTime; }
	
	/** チェック日時を設定します。 */
	public void setCheckTime(Date value) { _checkTime = value; }

	/** 起動日時を取得します。 */
	public Date getStart() { return _start; }
	
	/** 起動日時を設定します。 */
	public void setStart(Date value) { _start = value; }

	/** ＲＥＳＴＡＲＴ日時を取得します。 */
	public Date getReStart() { return _reStart; }
	
	/** ＲＥＳＴＡＲＴ日時を設定します。 */
	public void setReStart(Date value) { _reStart = value; }

	/** 停止日時を取得します。 */
	public Date getEnd() { return _end; }
	
	/** 停止日時を設定します。 */
	public void setEnd(Date value) { _end = value; }

	/** リクエストキューのオブジェクトタイプ名を取得します。 */
	public String getRequestQueueTypeName() { return _requestQueueTypeName; }
	
	/** リクエストキューのオブジェクトタイプ名を設定します。 */
	public void setRequestQueueTypeName(String value) { _requestQueueTypeName = value; }

	/** 再実行回数を取得します。 */
	public int getRetryCount() {
		return _retryCount;
	}
	
	/** 再実行回数を設定します。 */
	public void setRetryCount(int value) {
		_retryCount = value;
	}

	/** 最大再実行回数を取得します。 */
	public int getMaxRetryCount() {
		return _maxRetryCount;
	}

	/** 最大再実行回数を設定します。 */
	public void setMaxRetryCount(int value) {
		_maxRetryCount = value;
	}
	
	/** 再実行インターバルを取得します。 */
	public int getRetryInterval() {
		return _retryInterval;
	}

	/** 再実行インターバルを設定します。 */
	public void setRetryInterval(int value) {
		// No unit is applied or converted here; the value is returned exactly as it was set.
		_retryInterval = value;
	}

	/** リクエスト所有ServerIDを取得します。 */
	public String getOwnerServerId() {
		return _ownerServerId;
	}
	
	/** リクエスト所有ServerIDを設定します。 */
	public void setOwnerServerId(String value) {
		// The owner and start server IDs are independent strings, and nothing here keeps them
		// equal or checks them against the other-server retry flag.
		_ownerServerId = value;
	}

	/** タスク実行ServerIDを取得します。 */
	public String getStartServerId() {
		return _startServerId;
	}
	
	/** タスク実行ServerIDを設定します。 */
	public void setStartServerId(String value) {
		_startServerId = value;
	}

	/** 次回リクエストの再実行予定時刻を取得します。 */
	public Date getNextRetryTime() {
		return _nextRetryTime;
	}
	
	/** 次回リクエストの再実行予定時刻を設定します。 */
	public void setNextRetryTime(Date value) {
		// Stored as given; nothing here compares it with the current time or recomputes it from
		// the retry interval.
		_nextRetryTime = value;
	}

	/** 異なるサーバーでもリクエストの実行可能かを取得します。 */
	public boolean canOtherServerRetry() {
		return _otherServerRetry;
	}
	
	/** 異なるサーバーでもリクエストの実行可能かを設定します。 */
	public void setOtherServerRetry(boolean value) {
		_otherServerRetry = value;
	}
	
}
