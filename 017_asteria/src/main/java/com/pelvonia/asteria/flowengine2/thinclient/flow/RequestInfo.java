/*
 * Holds one entry from a request list: a numeric status plus an optional worker, request id,
 * owner, project, flow, session and creation time, any of which may stay null. The setters and the
 * constructor are package-private, so only code in this package, such as Parser, can build and
 * fill it.
 */
package com.pelvonia.asteria.flowengine2.thinclient.flow;

import java.util.Date;

public class RequestInfo {
	public static final int STATUS_WAITING = -1;
	public static final int STATUS_DISPOSE = 0;
	public static final int STATUS_QUEUE = 1;	// キューイング待ち
	public static final int STATUS_NORMAL = 2;	// 正常稼動
	public static final int STATUS_SUSPEND = 3;	// サスペンド
	public static final int STATUS_END = 4;		// 終了状態

	/**
	 * Maps each of the six status constants to a label, for example 2 to "Normal". Any other
	 * value, such as 7, throws IllegalArgumentException.
	 */
	public static String statusToStr(int status) {
		if (status == STATUS_WAITING) { return "Waiting"; }
		if (status == STATUS_DISPOSE) { return "Dispose"; }
		if (status == STATUS_QUEUE) { return "Queue"; }
		if (status == STATUS_NORMAL) { return "Normal"; }
		if (status == STATUS_SUSPEND) { return "Suspend"; }
		if (status == STATUS_END) { return "End"; }
		throw new IllegalArgumentException();
	}

	private String _workername = null;
	/**
	 * The constructor always replaces this default with its argument.
	 */
	private int _status = STATUS_WAITING;
	private String _requestId = null;
	private String _owner = null;
	private String _projectname = null;
	private String _flowname = null;
	private String _sessionId = null;
	private Date _created = null;

	RequestInfo(int status) {
		_status = status;
	}

	public String getWorkerName() {
		return _workername;
	}

	void setWorkerName(String v) {
		_workername = v;
	}

	public int status() {
		return _status;
	}

	void setStatus(int v) {
		_status = v;
	}

	public String getRequestId() {
		return _requestId;
	}

	void setRequestId(String v) {
		_requestId = v;
	}

	public String getOwnerName() {
		return _owner;
	}

	void setOwnerName(String v) {
		_owner = v;
	}

	public String getProjectName() {
		return _projectname;
	}

	void setProjectName(String v) {
		_projectname = v;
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

	public Date getCreatedTime() {
		return _created;
	}

	void setCreatedTime(Date v) {
		_created = v;
	}

	@Override
	public String toString() {
		// Because statusToStr runs first, toString throws for a status outside -1 to 4. Each
		// optional field is printed on its own line only when it is non-null.
		StringBuffer buf = new StringBuffer();
		buf.append("Status: ").append(statusToStr(_status));
		if (_workername != null) { buf.append("\nWorker: ").append(_workername); }
		if (_requestId != null) { buf.append("\nRequestId: ").append(_requestId); }
		if (_owner != null) { buf.append("\nOwner: ").append(_owner); }
		if (_projectname != null) { buf.append("\nProject: ").append(_projectname); }
		if (_flowname != null) { buf.append("\nFlow: ").append(_flowname); }
		if (_sessionId != null) { buf.append("\nSessionId: ").append(_sessionId); }
		if (_created != null) { buf.append("\nCreated: ").append(_created); }
		return buf.toString();
	}

}
