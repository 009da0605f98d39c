package com.pelvonia.asteria.framework;

import com.pelvonia.asteria.monitor.util.Mutex;

/**
 * 작업수행기(쓰레드)
 */
abstract class BaseThread extends Thread {
	/** 쓰레드상태 : 완료 */
	static final int THREADSTAT_DONE = 0;
	/** 쓰레드상태 : 내부사용 */
	static final int THREADSTAT_INTERNAL = 1;
	/** 쓰레드상태 : 대기 */
	static final int THREADSTAT_WAIT = 2;
	/** 쓰레드상태 : 실행 */
	static final int THREADSTAT_RUN = 3;

	/** 작업관리자 */
	protected BaseManager _manager = null;
	/** 작업수행기 */
	protected BaseInstance _instance = null;

	/** 상태 */
	protected int _status = THREADSTAT_DONE;
	/** 종료요청여부 */
	protected volatile boolean _exit = false;

	/** 작업시작시간 */
	protected long _starttime = 0L;
	/** 마지막일감 수신시각 */
	private Object _lastnoticetime_mutex = new Object();
	/**
	 * Guarded by _lastnoticetime_mutex. Timeouts count from this time, which enterRun and
	 * noticeActivity move forward, not from _starttime.
	 */
	protected long _lastnoticetime = 0L;

	/** 작업타임아웃(밀리초) */
	protected long _timeout;
	/** 데이터동기용 Mutex */
	protected Mutex _mutex = new Mutex();
	/**
	 * 생성자
	 * @param manager
	 * @param instance
	 */
	public BaseThread(BaseManager manager, BaseInstance instance) {
		// The thread starts with the group name, and BaseManager.createThread renames it with its
		// number. The manager's thread group must already exist; a null group puts the thread in
		// the creating thread's group, outside terminate's wait.
		super(manager.getThreadGroup(), manager.getGroupName());

		_manager = manager;
		_instance = instance;
		// Converted once from seconds to milliseconds, e.g. 30 gives 30000; 0 disables the
		// timeout.
		_timeout = _manager.getTimeout() * 1000;
	}

	/**
	 * 작업수행기를 반환한다.
	 * @return
	 */
	BaseInstance getInstance() {
		return _instance;
	}

	/**
	 * 작업자 상태를 반환한다.
	 * @return
	 */
	int getStatus() {
		return _status;
	}

	/**
	 * 작업자 상태문자열을 반환한다.
	 * @return
	 */
	String getStatusString() {
		String s = "unknown";
		switch(_status) {
		case THREADSTAT_DONE:
			s = "done";
			break;
		case THREADSTAT_INTERNAL:
			s = "internal";
			break;
		case THREADSTAT_WAIT:
			s = "wait";
			break;
		case THREADSTAT_RUN:
			s = "run";
			break;
		}
		return s;
	}

	/**
	 * 시스템 정지 요청을 받는다.
	 */
	void stopRequest() {
		// Unlike willStop, this also forwards the request to the instance.
		_exit = true;
		_instance.stopRequest();
	}

	/**
	 * 작업수행기를 곧 소멸시킬 작업 강제종료를 요청한다.
	 */
	void willStop() {
		// Only sets the flag. The field is volatile, so the running thread sees it without
		// locking.
		_exit = true;
	}

	/**
	 * Mutex 락을 건다.
	 */
	void lock() {
		_mutex.lock();
	}

	/**
	 * Mutex 락을 푼다.
	 */
	void unlock() {
		_mutex.unlock();
	}

	/**
	 * 작업 수신시 처리수행
	 */
	void enterRun() {
		_manager.enterRun();
		// Resets the timeout clock for each new job.
		_starttime = System.currentTimeMillis();
		synchronized(_lastnoticetime_mutex) {
			_lastnoticetime = _starttime;
		}
	}

	/**
	 * 로직처리 나올때 처리
	 */
	void leaveRun() {
		_manager.leaveRun();
	}

	/**
	 * 작업타임아웃인지 확인한다.
	 * @param now
	 * @return
	 */
	boolean isTimeout(long now) {
		// Timed out only when strictly past the limit. With a last notice at 1000 and a timeout of
		// 30000, now 31000 is not timed out but 31001 is.
		if (_timeout == 0) return false;
		synchronized(_lastnoticetime_mutex) {
			return (now > (_lastnoticetime + _timeout));
		}
	}

	/**
	 * 통지시간을 갱신한다.
	 */
	void noticeActivity() {
		synchronized(_lastnoticetime_mutex) {
			_lastnoticetime = System.currentTimeMillis();
		}
	}

	public String toString() {
		return toString("");
	}

	public String toString(String s) {
		StringBuilder buff = new StringBuilder(128);
		buff.append(s).append("Thread[")
		.append("name=").append(getName()).append(',')
		.append("pri=").append(getPriority()).append(',')
		.append("group=").append(getThreadGroup() == null ? "" : getThreadGroup().getName()).append('.')
		.append("status=").append(getStatusString()).append(']');
		return buff.toString();
	}

}
