package com.pelvonia.asteria.flowengine2.thinclient.flow;

import java.util.Date;

/**
 * Request 의 연쇄 실행 정보를 제공하는 auxiliary class
 *
 */
public class CheckPointInfo {
	/**
	 * Fields stay null, 0 or false until code in this package sets them. Instances are built only
	 * within the package, since the constructor is package-private.
	 */
	private String _requestStatus;
	private String _checkPointStatus;
	private String _checkPointReStartStatus;
	private String _requestId;
	private String _serverId;
	private String _project;
	private String _flow;
	private String _ownerName;
	private String _ownerDomain;
	private String _executeUserName;
	private Date _checkTime;
	private Date _start;
	private Date _reStart;
	private Date _end;
	private String _requestQueueTypeName;
	private int _retryCount;
	private int _maxRetryCount;
	private int _retryInterval;
	private Date _nextRetryTime;
	private String _startServerId;
	private boolean _otherServerRetry;
	
	/**
	 * 생성자
	 */
	CheckPointInfo() {
	}

	/**
	 * Request 의 상태를 구한다.
	 * @return Request 의 상태
	 */
	public String getRequestStatus() {
		// May be null; toString then prints "null" for it.
		return _requestStatus;
	}
	
	/* package private */ void setRequestStatus(String v) {
		_requestStatus = v;
	}
	
	/**
	 * CheckPoint 실행 중 상태를 구한다.
	 * @return CheckPoint 실행 중 상태
	 */
	public String getCheckPointStatus() {
		return _checkPointStatus;
	}
	
	/* package private */ void setCheckPointStatus(String v) {
		_checkPointStatus = v;
	}
	
	/**
	 * CheckPoint 재 실행 중 상태를 구한다.
	 * 
	 * @return String CheckPoint 재 실행 중 상태
	 */
	public String getCheckPointReStartStatus() {
		return _checkPointReStartStatus;
	}
	
	/* package private */ void setCheckPointReStartStatus(String v) {
		_checkPointReStartStatus = v;
	}
	
	/**
	 * Request 를 실행중인 서버의 ServerId 를 구한다.
	 * 
	 * @return Request 를 실행중인 서버의 ServerId
	 */
	public String getServerId() {
		return _serverId;
	}
	
	/* package private */ void setServerId(String v) {
		_serverId = v;
	}
	
	/**
	 * Request 의 Id를 구한다.
	 * @return Request Id
	 */
	public String getRequestId() {
		return _requestId;
	}
	
	/* package private */ void setRequestId(String v) {
		_requestId = v;
	}
	
	/**
	 * Request 의 작업소유자 이름을 구한다.
	 * 
	 * @return 작업소유자 이름
	 */
	public String getOwnerName() {
		return _ownerName;
	}
	
	/* package private */ void setOwnerName(String v) {
		_ownerName = v;
	}
	
	/**
	 * Request 의 작업소유자 도메인 이름을 구한다.
	 * 
	 * @return 작업소유자 도메인 이름
	 */
	public String getOwnerDomain() {
		return _ownerDomain;
	}
	
	/* package private */ void setOwnerDomain(String v) {
		_ownerDomain = v;
	}
	
	/**
	 * Request 의 Project 이름을 구한다.
	 * 
	 * @return Request 의 Project 이름
	 */
	public String getProjectName() {
		return _project;
	}
	
	/* package private */ void setProjectName(String v) {
		_project = v;
	}
	
	/**
	 * Request 의 Flow 이름을 구한다.
	 * 
	 * @return Request 의 Flow 이름
	 */
	public String getFlowName() {
		return _flow;
	}
	
	/* package private */ void setFlowName(String v) {
		_flow = v;
	}
	
	/**
	 * Request 에서 실행할 ExecuteUser 의 이름을 구한다.
	 *
	 * @return ExecuteUser 의 이름
	 */
	public String getExecuteUserName() {
		return _executeUserName;
	}
	
	/* package private */ void setExecuteUserName(String v) {
		_executeUserName = v;
	}
	
	/**
	 * Request가 스케쥴러가 체크한 시간을 구한다.
	 * 
	 * @return Request가 스케쥴러가 체크한 시간
	 */
	public Date getCheckTime() {
		// The stored Date is returned as is, so changing it changes this object.
		return _checkTime;
	}
	
	/* package private */ void setCheckTime(Date v) {
		// Keeps the caller's Date object without copying it.
		_checkTime = v;
	}
	
	/**
	 * Request의 시작시간을 구한다.
	 * 
	 * @return Request 의 시작 시간
	 */
	public Date getStart() {
		return _start;
	}
	
	/* package private */ void setStart(Date v) {
		_start = v;
	}
	
	/**
	 * Request의 재시작 시간을 구한다.
	 *
	 * @return Request 의 재 시작 시간
	 */
	public Date getReStart() {
		return _reStart;
	}
	
	/* package private */ void setReStart(Date v) {
		_reStart = v;
	}
	
	/**
	 * Request의 종료시간을 구한다.
	 * 
	 * @return Request 의 종료 시간
	 */
	public Date getEnd() {
		return _end;
	}
	
	/* package private */ void setEnd(Date v) {
		_end = v;
	}
	
	/**
	 * Request Queue 의 QueueTypeName 을 구한다.
	 * @return QueueTypeName
	 */
	public String getRequestQueueTypeName() {
		return _requestQueueTypeName;
	}
	
	/* package private */ void setRequestQueueTypeName(String v) {
		_requestQueueTypeName = v;
	}
	
	/**
	 * Request 의 재 시작된 횟수를 구한다.
	 * 
	 * @return Request 의 재 시작된 횟수
	 */
	public int getRetryCount() {
		// Holds 0 both when unset and when no restart has happened; the two cases can't be told
		// apart.
		return _retryCount;
	}
	
	/* package private */ void setRetryCount(int v) {
		_retryCount = v;
	}
	
	/**
	 * Request 의 재 시작 최대 수를 구한다.
	 * 
	 * @return Request 의 재 시작 최대 수
	 */
	public int getMaxRetryCount() {
		return _maxRetryCount;
	}
	
	/* package private */ void setMaxRetryCount(int v) {
		_maxRetryCount = v;
	}
	
	/**
	 * Request 의 재 시작 간격을 구한다.
	 * @return RetryInterval
	 */
	public int getRetryInterval() {
		// The unit is whatever the setter was given; this class does not convert it.
		return _retryInterval;
	}
	
	/* package private */ void setRetryInterval(int v) {
		_retryInterval = v;
	}
	
	/**
	 * Request Queue 의 다음 재 시작 시간을 구한다.
	 * 
	 * @return Request Queue 의 다음 재 시작 시간
	 */
	public Date getNextRetryTime() {
		return _nextRetryTime;
	}
	
	/* package private */ void setNextRetryTime(Date v) {
		_nextRetryTime = v;
	}
	
	/**
	 * 먼저 실행된 서버의 Id를 구한다.
	 * @return 먼저 실행된 서버의 Id
	 */
	public String getStartServerId() {
		return _startServerId;
	}
	
	/* package private */ void setStartServerId(String v) {
		_startServerId = v;
	}
	
	/**
	 * 다른 서버에서 재 시작 되었는지 그 여부를 구한다.
	 * 
	 * @return 다른 서버에서 재 시작 되었는지 그 여부
	 */
	public boolean getOtherServerRetry() {
		return _otherServerRetry;
	}
	
	/* package private */ void setOtherServerRetry(boolean v) {
		_otherServerRetry = v;
	}
	

	/**
	 * CheckPointInfo 의 정보를 문자열로 변환해서 출력한다.
	 */
	@Override
	public String toString() {
		// RequestStatus is always the first line. Other text fields appear only when non-null, in
		// this fixed order.
		StringBuffer buf = new StringBuffer();
		buf.append("RequestStatus: ").append(_requestStatus);
		if (_checkPointStatus != null) {
			buf.append("\nCheckPointStatus: ").append(_checkPointStatus);
		}
		if (_checkPointReStartStatus != null) {
			buf.append("\nCheckPointReStartStatus: ").append(_checkPointReStartStatus);
		}
		if (_requestId != null) {
			buf.append("\nRequestId: ").append(_requestId);
		}
		if (_project != null) {
			buf.append("\nProject: ").append(_project);
		}
		if (_flow != null) {
			buf.append("\nFlow: ").append(_flow);
		}
		if (_ownerName != null) {
			buf.append("\nOwnerName: ").append(_ownerName);
		}
		if (_ownerDomain != null) {
			buf.append("\nOwnerDomain: ").append(_ownerDomain);
		}
		if (_checkTime != null) {
			buf.append("\nCheckTime: ").append(_checkTime);
		}
		if (_start != null) {
			buf.append("\nStart: ").append(_start);
		}
		if (_reStart != null) {
			buf.append("\nReStart: ").append(_reStart);
		}
		if (_end != null) {
			buf.append("\nEnd: ").append(_end);
		}
		if (_serverId != null) {
			buf.append("\nServerId: ").append(_serverId);
		}
		if (_requestQueueTypeName != null) {
			buf.append("\nRequestQueueTypeName: ").append(_requestQueueTypeName);
		}
		// The int fields have no null state, so these three lines are always printed.
		buf.append("\nRetryCount: ").append(_retryCount);
		buf.append("\nMaxRetryCount: ").append(_maxRetryCount);
		buf.append("\nRetryInterval: ").append(_retryInterval);
		if (_nextRetryTime != null) {
			buf.append("\nNextRetryTime: ").append(_nextRetryTime);
		}
		if (_startServerId != null) {
			buf.append("\nStartServerId: ").append(_startServerId);
		}
		if (_requestQueueTypeName != null) {
			buf.append("\nOtherServerRetry: ").append(_otherServerRetry);
		}
		return buf.toString();
	}
}
