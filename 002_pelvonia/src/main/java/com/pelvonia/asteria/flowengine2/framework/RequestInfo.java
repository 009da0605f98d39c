/*
 * Holds the state of one flow request: its ID, project, flow name, session, creation time,
 * assigned worker, status and queue type. Getters are public but setters are package-private, so
 * only classes in this framework package can change the state. A new instance starts with status
 * STATUS_WAITING, creation time 0 and every reference field null. Serialization relies on the
 * serialVersionUID declared at the end.
 */
package com.pelvonia.asteria.flowengine2.framework;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;

import java.io.Serializable;

/**
 * フローエンジンのリクエストの状態を表現するクラスです。
 * Workerの状態、リクエスト状態を表現します。
 * RequestInfoはシリアライズ可能です。
 */
public class RequestInfo implements Serializable {
	/**
	 * フロー待機中(どのWorkerにも委譲されていない状態です)。
	 */
	public static final int STATUS_WAITING = -1;
	/**
	 * 破棄
	 */
	public static final int STATUS_DISPOSE = 0;
	/**
	 * キュー待機
	 */
	public static final int STATUS_QUEUE = 1;
	/**
	 * 実行中
	 */
	public static final int STATUS_NORMAL = 2;
	/**
	 * 一時停止中
	 */
	public static final int STATUS_SUSPEND = 3;
	/**
	 * 終了
	 */
	public static final int STATUS_END = 4;
	
	//Workエントリ名	  
	private String _workername = null;
	//リクエスト状態
	private int _status = STATUS_WAITING;
	//リクエストを識別するID
	private String _requestId = null;
	//フロー実行対象のプロジェクトID
	private ProjectId _projectId = null;
	//フローエントリ名
	private String _flowname = null;
	//セッションID
	private String _sessionId = null;
	//作成時刻
	private long _created = 0;

	/**
	 * Takes a RequestQueue.TYPE; RequestQueue.getRequestQueueType(String) maps a name to one and
	 * falls back to DEFAULT for null or unknown names.
	 */
	private RequestQueue.TYPE _requestQueueType = null;

	public String getWorkerName() {
		return _workername;
	}

	/**
	 * The name is null until set, while the request starts in STATUS_WAITING, the status for a
	 * request not yet given to any worker.
	 */
	void setWorkerName(String v) {
		_workername = v;
	}

	public int status() {
		return _status;
	}

	void setStatus(int v) {
		this._status = v;
	}

	public String getRequestId() {
		return _requestId;
	}

	void setRequestId(String v) {
		_requestId = v;
	}

	public ProjectId getProjectId() {
		return _projectId;
	}

	void setProjectId(ProjectId v) {
		this._projectId = v;
	}

	public String getFlowName() {
		return _flowname;
	}

	void setFlowName(String v) {
		_flowname = v;
	}

	public String getSessionId() {
		return _sessionId;
	}

	void setSessionId(String v) {
		_sessionId = v;
	}
	
	public long getCreatedTime() {
		return _created;
	}
	
	void setCreatedTime(long v) {
		_created = v;
	}

	/**
	 * The queue the request was put in; null until setRequestQueueType() is called.
	 */
	public RequestQueue.TYPE getRequestQueueType() {
		return _requestQueueType;
	}

	void setRequestQueueType(RequestQueue.TYPE v) {
		_requestQueueType = v;
	}

	/* シリアライズ */
	static final long serialVersionUID = -7715838871173640487L;
}
