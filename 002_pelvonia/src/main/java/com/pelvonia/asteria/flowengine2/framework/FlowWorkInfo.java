/*
 * Carries one flow request through the engine: its id, flow, session, parameters, result, variable
 * lists, checkpoint and retry settings, and a run status. A parent can attach a child with
 * setChild. The child then shares the parent's _mutex, and the status, cancel and suspend queries
 * and resume are answered by the deepest child. Two monitors are used. The object's own lock
 * covers waitExecute and dispose. _mutex carries the suspend, resume, step and finish handshake
 * between the executing thread and a controlling thread. dispose, and finish on a non-child,
 * report the request as finished to the request queue manager for _queueType.
 */
package com.pelvonia.asteria.flowengine2.framework;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlowWorkInfo extends WorkInfo {
	/**
	 * The base id and counter are shared by a request and all its sub-requests, so their ids are
	 * numbered from one sequence.
	 */
	private static class SubRequestInfo {
		public int num;
		public String base;

		public SubRequestInfo(String base) {
			this.base = base;
		}
	}

	/**
	 * The initializer of _status uses the literal 1, which is STATUS_QUEUE, and waitExecute tests
	 * the literal 0, which is STATUS_DISPOSE.
	 */
	public final static int STATUS_DISPOSE = 0;
	public final static int STATUS_QUEUE = 1;
	public final static int STATUS_NORMAL = 2;
	public final static int STATUS_SUSPEND = 3;
	public final static int STATUS_END = 4;

	// タイムアウトしない場合.
	// waitExecute() に渡す.
	public final static int INFINITE = -1;

	private String _requestId = null;
	private FlowSession _session = null;
	private StreamDataObject _stream = null;
	private Mapable _param = null;
	/**
	 * This field is volatile because setExecuteResult stores it without a lock, while waitExecute
	 * and finish read it.
	 */
	private volatile ExecuteResult _result = null;
	private int _mode = 1;
	private Flow _flow = null;
	private int _status = 1;
	private SystemVariables _systemVariables = null;
	private boolean _bCancel = false;
	private boolean _bSuspend = false;
	/**
	 * setChild replaces a child's _mutex with its parent's, so a whole chain waits and notifies on
	 * one monitor.
	 */
	private Object _mutex = new Object();
	private List<BreakInfo> _breakInfoList = null;
	private Trigger _trigger = null;
	private Mapable _outParam = null;
	private SubRequestInfo _subRequestInfo = null;
	private Object _debugLock = null;
	private FlowWorkInfo _child = null;
	private boolean _bChild = false;
	private String _dateForChekPoint = null;
	private String _checkPointStatus = null;
	private Date _checkPointStart = null;
	private Map<String, Object> _independentMap = null;
	private VariableList _projectVariables = null;
	private VariableList _flowVariables = null;
	private VariableList _pastSessionVariables = null;
	private String _statusValue = null;
	private boolean _bCleanResultOnFinish = false;

	private int _maxRetryCount = 0;
	private int _retryInterval = 0;
	private int _retryCount = 0;
	private boolean _otherServerRetry = true;
	private boolean _autoRetry = false;
	private File _checkPointDataFileDirectory = null;
	private RequestQueue.TYPE _queueType = RequestQueue.TYPE.DEFAULT;
	private ParentInfo _parentInfo = null;
	/**
	 * ConcurrentHashMap allows unsynchronized put and get, and it rejects null keys and values
	 * with NullPointerException.
	 */
	private Map<String, Object> _additionalProperty = new ConcurrentHashMap<String, Object>();

	public class ParentInfo {
		String _projectName = null;
		String _flowName = null;

		public ParentInfo(String projectName, String flowName) {
			_projectName = projectName;
			_flowName = flowName;
		}

		public String getProjectName() {
			return _projectName;
		}

		public String getFlowName() {
			return _flowName;
		}
	}

	public FlowWorkInfo() {
		this((String) null);
	}

	public FlowWorkInfo(String id) {
		// A null id gets a freshly generated UUID string.
		_requestId = (id == null) ? new UUID().toString() : id;
	}

	public FlowWorkInfo createSubWorkInfo() {
		if (_subRequestInfo == null) {
			_subRequestInfo = new SubRequestInfo(_requestId);
		}
		// Example: for request "abc", successive calls give "abc-1" and "abc-2". A sub-request of
		// "abc-1" shares the counter, so it gets "abc-3", not "abc-1-1".
		FlowWorkInfo ret = new FlowWorkInfo(_subRequestInfo.base + "-"
				+ Integer.toString(++_subRequestInfo.num));
		ret._subRequestInfo = _subRequestInfo;
		return ret;
	}

	public String getRequestId() {
		return _requestId;
	}

	public boolean isCanceled() {
		FlowWorkInfo child = _child;
		// The answer comes from the deepest child, so a parent's own flag is ignored while a child
		// is attached.
		return (child == null) ? _bCancel : child.isCanceled();
	}

	void setCanceled(boolean value) {
		// The flag is set on this object and on every object down the child chain.
		_bCancel = value;
		FlowWorkInfo child = _child;
		if (child != null) {
			child.setCanceled(value);
		}
	}

	public void setFlow(Flow value) {
		_flow = value;
	}

	public Flow getFlow() {
		return _flow;
	}

	public void setSession(FlowSession value) {
		_session = value;
	}

	public FlowSession getSession() {
		return _session;
	}

	public void setStream(StreamDataObject value) {
		_stream = value;
	}

	public StreamDataObject getStream() {
		return _stream;
	}

	public void setParam(Mapable value) {
		_param = value;
	}

	public Mapable getParam() {
		return _param;
	}

	public void setMode(int value) {
		_mode = value;
	}

	public int getMode() {
		return _mode;
	}

	public void setSystemVariables(SystemVariables value) {
		_systemVariables = value;
	}

	public SystemVariables getSystemVariables() {
		return _systemVariables;
	}

	public void setBreakInfoList(List<BreakInfo> list) {
		_breakInfoList = list;
	}

	public List<BreakInfo> getBreakInfoList() {
		return _breakInfoList;
	}

	/**
	 * トリガーをセットする.
	 *
	 * @param t セットするトリガー.
	 */
	public void setTrigger(Trigger t) {
		_trigger = t;
	}

	/**
	 * セットされているトリガーを取得する。
	 *
	 * @return セットされているトリガー。
	 */
	public Trigger getTrigger() {
		return _trigger;
	}

	void setExecuteResult(ExecuteResult value) {
		_result = value;
	}

	public ExecuteResult getExecuteResult() {
		return _result;
	}

	/**
	 * Returns at once if a result exists. Otherwise it waits on this object until a result
	 * appears, the status becomes dispose, the timeout passes or the thread is interrupted. It
	 * returns null if no result was set. Example: with t=500 it waits about 500 ms, unless it is
	 * woken by a notifyAll on this object such as dispose sends.
	 */
	public synchronized ExecuteResult waitExecute(long t) {
		if (_result != null) {
			return _result;
		}
		long wakeupTime = System.currentTimeMillis() + t;
		while (_result == null && _status != 0) {
			try {
				if (isForever(t)) {
					// 無限待ち.
					wait();
				} else {
					// 残り待ち時間を算出.
					long sleepTime = wakeupTime - System.currentTimeMillis();
					if (sleepTime > 0) {
						wait(sleepTime);
					} else {
						// The deadline has already passed, so the loop waits a short 100 ms, then
						// the deadline check below breaks out.
						wait(100);
					}
				}
			} catch (InterruptedException err) {
				err.printStackTrace();
				break;
			}
			if (_result != null) {
				break;
			}
			if (isForever(t) == false) {
				// 無限待ちでない場合のみタイムアウトを有効とする.
				if (System.currentTimeMillis() >= wakeupTime) {
					break;
				}
			}
		}
		return _result;
	}

	private boolean isForever(long timeout) {
		return (timeout == INFINITE || timeout == 0);
	}

	/**
	 * _bChild makes finish skip reporting to the queue manager, because the parent's own finish
	 * does that. Passing null detaches the child, and the old child keeps the shared mutex.
	 */
	public synchronized void setChild(FlowWorkInfo child) {
		_child = child;
		if (_child != null) {
			_child._mutex = _mutex;
			_child._bChild = true;
		}
	}

	public int status() {
		FlowWorkInfo child = _child;
		return (child == null) ? _status : child.status();
	}

	synchronized void start() {
		_status = STATUS_NORMAL;
	}

	void setOutParam(Mapable value) {
		_outParam = value;
	}

	public Mapable getOutParam() {
		return _outParam;
	}

	@Override
	public synchronized void dispose() {
		// Setting STATUS_DISPOSE ends the waitExecute loop, and notifyAll wakes any caller waiting
		// there.
		_status = STATUS_DISPOSE;
		FlowEngine.getRequestQueueManager().finishRequest(_queueType, _requestId);
		notifyAll();
	}

	public boolean isSuspended() {
		FlowWorkInfo child = _child;
		if (child == null) {
			// A canceled request never reports itself as suspended, whatever the suspend flag
			// holds.
			return _bSuspend && _bCancel == false;
		}
		return child.isSuspended();
	}

	/**
	 * The call returns the previous flag and stores the new value on the deepest child only.
	 */
	public synchronized boolean setSuspended(boolean value) {
		FlowWorkInfo child = _child;
		if (child == null) {
			boolean ret = _bSuspend;
			_bSuspend = value;
			return ret;
		}
		return child.setSuspended(value);
	}

	/**
	 * first is the previous flag, and second tells whether the value was applied to a child.
	 */
	public synchronized Pair<Boolean, Boolean> setSuspendedReturnIsChild(boolean value) {
		Pair<Boolean, Boolean> ret = new Pair<Boolean, Boolean>();
		FlowWorkInfo child = _child;
		if (child == null) {
			ret.first = _bSuspend;
			ret.second = false;
			_bSuspend = value;
			return ret;
		}
		ret.first = child.setSuspended(value);
		ret.second = true;
		return ret;
	}

	/**
	 * The call waits only while the status is NORMAL, and at most timeout ms. As with Object.wait,
	 * a timeout of 0 means no limit. It returns the status after waking, such as SUSPEND or END.
	 */
	int waitSuspend(int timeout) {
		synchronized (_mutex) {
			if (status() == STATUS_NORMAL) {
				try {
					_mutex.wait(timeout);
				} catch (InterruptedException err) {
					err.printStackTrace();
				}
			}
		}
		return status();
	}

	/**
	 * Marks the request suspended and wakes threads in waitSuspend or step. It then blocks on
	 * _mutex until resume, step or finish notifies it. An interrupt also releases it.
	 */
	public void suspend() {
		synchronized (_mutex) {
			_status = STATUS_SUSPEND;
			_mutex.notifyAll();
			try {
				_mutex.wait();
			} catch (InterruptedException err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * サスペンドしているスレッドを再開させる.
	 */
	public void resume() {
		FlowWorkInfo child = _child;
		if (child == null) {
			synchronized (_mutex) {
				_bSuspend = false;
				_status = STATUS_NORMAL;
				_mutex.notifyAll();
			}
		} else {
			child.resume();
		}
	}

	/**
	 * 親の状態を停止の状態から再開に変更し、子があれば子も再開させる
	 */
	public void resumeParentAndChild() {
		// Calling resume while holding _mutex does not deadlock, because a child shares this same
		// reentrant monitor.
		synchronized (_mutex) {
			_bSuspend = false;
			_status = STATUS_NORMAL;
			resume();
		}
	}

	/**
	 * The status change and wake-up happen for parents and children alike. Only a top-level
	 * request reports to the queue manager and optionally cleans the result stream.
	 */
	void finish() {
		synchronized (_mutex) {
			_status = STATUS_END;
			_mutex.notifyAll();
		}
		if (_bChild == false) {
			FlowEngine.getRequestQueueManager().finishRequest(_queueType, _requestId);
			if (_bCleanResultOnFinish) {
				if (_result != null) {
					if (_result.getStream() != null) {
						_result.getStream().clean();
					}
				}
			}
		}
	}

	boolean step(int timeout) {
		// _bSuspend is set before the suspended thread is released.
		_bSuspend = true;
		synchronized (_mutex) {
			_status = STATUS_NORMAL;
			_mutex.notifyAll();
		}
		boolean end = true;
		synchronized (_mutex) {
			// Two separate lock blocks are used, so the executing thread may already have
			// suspended or finished in between. The check avoids waiting for a notify that has
			// already been sent.
			if (_status == STATUS_NORMAL) {
				try {
					_mutex.wait(timeout);
				} catch (InterruptedException err) {
					err.printStackTrace();
				}
			}
			// STATUS_NORMAL 以外だったらフローエンジンに
			// コントロールが戻ったことになる.
			end = (_status == STATUS_SUSPEND || _status == STATUS_END);
		}
		return end;
	}

	/**
	 * The lock is created lazily under this object's lock, so every caller gets the same instance.
	 */
	public synchronized Object getDebugLock() {
		if (_debugLock == null) {
			_debugLock = new Object();
		}
		return _debugLock;
	}

	public boolean isCheckPoint() {
		// A request counts as a checkpoint exactly when a checkpoint date string has been set.
		return getDateForCheckPoint() != null;
	}

	public void setDateForChekPoint(String value) {
		_dateForChekPoint = value;
	}

	public String getDateForCheckPoint() {
		return _dateForChekPoint;
	}

	public void setCheckPointStatus(String status) {
		_checkPointStatus = status;
	}

	public String getCheckPointStatus() {
		return _checkPointStatus;
	}

	public void setCheckPointStart(Date start) {
		_checkPointStart = start;
	}

	public Date getCheckPointStart() {
		return _checkPointStart;
	}

	public void setMaxRetryCount(int count) {
		_maxRetryCount = count;
	}

	public int getMaxRetryCount() {
		return _maxRetryCount;
	}

	/**
	 * リトライまでのインターバルを設定する
	 *
	 * @param value インターバル
	 */
	public void setRetryInterval(int value) {
		_retryInterval = value;
	}

	/**
	 * リトライまでのインターバルを取得する
	 *
	 * @return インターバル
	 */
	public int getRetryInterval() {
		return _retryInterval;
	}

	/**
	 * 実施済みのリトライ回数を設定する。
	 *
	 * @param count 実施回数
	 */
	public void setRetryCount(int count) {
		_retryCount = count;
	}

	/**
	 * 実施したリトライ回数を取得する
	 *
	 * @return 実施したリトライ回数
	 */
	public int getRetryCount() {
		return _retryCount;
	}

	/**
	 * 自動リトライするか否か
	 *
	 * @param value 自動リトライするか否か
	 */
	public void setAutoRetry(boolean value) {
		_autoRetry = value;
	}

	/**
	 * 自動リトライ可能か
	 *
	 * @return 自動リトライする場合はtrue、しない場合はfalse
	 */
	public boolean isAutoRetry() {
		return _autoRetry;
	}

	/**
	 * 他フローサービスでのリトライ可
	 *
	 * @param value true:他フローサービスでのリトライ可、false:本フローサービスでのリトライ
	 */
	public void setOtherServerRetry(boolean value) {
		_otherServerRetry = value;
	}

	/**
	 * リトライ実施時に他のフローサービスで処理可。
	 *
	 * @return true:他フローサービスでのリトライ可、false:本フローサービスでのリトライ
	 */
	public boolean canOtherServerRetry() {
		return _otherServerRetry;
	}

	public void setCheckPointDataFileDir(File dir) {
		_checkPointDataFileDirectory = dir;
	}

	public File getCheckPointDataFileDir() {
		return _checkPointDataFileDirectory;
	}

	public void setIndependentMap(Map<String, Object> data) {
		_independentMap = data;
	}

	public Map<String, Object> getIndependentMap() {
		return _independentMap;
	}

	public void setProjectVariables(VariableList list) {
		_projectVariables = list;
	}

	public VariableList getProjectVariables() {
		return _projectVariables;
	}

	public void setFlowVaribales(VariableList list) {
		_flowVariables = list;
	}

	public VariableList getFlowVaribales() {
		return _flowVariables;
	}

	public void setPastSessionVariables(VariableList list) {
		_pastSessionVariables = list;
	}

	public VariableList getPastSessionVariables() {
		return _pastSessionVariables;
	}

	public void setStatusValue(String status) {
		_statusValue = status;
	}

	public String getStatusValue() {
		return _statusValue;
	}

	public void setRequestQueueType(RequestQueue.TYPE type) {
		_queueType = type;
	}

	public RequestQueue.TYPE getRequestQueueType() {
		return _queueType;
	}

	public void setParentInfo(String projectName, String flowName) {
		// Each call replaces the previous ParentInfo with a new one.
		_parentInfo = new ParentInfo(projectName, flowName);
	}

	public void putAdditionalProperty(String key, Object value) {
		_additionalProperty.put(key, value);
	}

	public Object getAdditionalProperty(String key) {
		return _additionalProperty.get(key);
	}

	public ParentInfo getParentInfo() {
		return _parentInfo;
	}

	public void setCleanResultOnFinish(boolean cleanResultOnFinish) {
		// When set, finish cleans the result's stream after reporting a top-level request
		// finished.
		_bCleanResultOnFinish = cleanResultOnFinish;
	}

	public boolean cleanResultOnFinish() {
		return _bCleanResultOnFinish;
	}
}
