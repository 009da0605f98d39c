/*
 * Holds one flow's running state: a numeric status plus an optional owner, project, flow, current
 * component and status text. Only code in this package can construct it or set its fields, and
 * Parser fills it from the parsed keys.
 */
package com.pelvonia.asteria.flowengine2.thinclient.flow;

public class RunningStatus {
	/**
	 * フローの実行状態を表す定数です。
	 */
	public static final int STATE_QUEUE = 0;
	public static final int STATE_NORMAL_END = 1;
	public static final int STATE_SUSPEND = 2;
	public static final int STATE_ABORT = 3;
	public static final int STATE_RUNNING = 4;

	/**
	 * Accepts only 0 to 4, so 3 gives "Abort" and 5 throws IllegalArgumentException. These labels
	 * differ from the ones RequestInfo gives the same numbers.
	 */
	public static String statusToStr(int status) {
		if (status == STATE_QUEUE) { return "Queue"; }
		if (status == STATE_NORMAL_END) { return "NormalEnd"; }
		if (status == STATE_SUSPEND) { return "Suspend"; }
		if (status == STATE_ABORT) { return "Abort"; }
		if (status == STATE_RUNNING) { return "Running"; }
		throw new IllegalArgumentException();
	}

	/**
	 * Set from the parsed Status key with no range check, so it may hold a value that statusToStr
	 * rejects.
	 */
	private int _status;
	private String _owner = null;
	private String _projectname = null;
	private String _flowname = null;
	private String _component = null;
	private String _statusStr = null;

	RunningStatus(int status) {
		_status = status;
	}

	public int status() {
		return _status;
	}

	void setStatus(int v) {
		_status = v;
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

	/**
	 * 現在動作しているコンポーネント名を返します。
	 *
	 * @return コンポーネント名
	 */
	public String getComponentName() {
		return _component;
	}

	void setComponent(String v) {
		_component = v;
	}

	/**
	 * 文字列で状態を返します。
	 *
	 * @return 状態文字列
	 */
	public String getStatusStr() {
		return _statusStr;
	}

	void setStatusStr(String v) {
		_statusStr = v;
	}

	@Override
	public String toString() {
		// The first line calls statusToStr, so toString throws for such a status. Later lines
		// appear only for non-null fields.
		StringBuffer buf = new StringBuffer();
		buf.append("Status: ").append(statusToStr(_status));
		if (_owner != null) { buf.append("\nOwner: ").append(_owner); }
		if (_projectname != null) { buf.append("\nProject: ").append(_projectname); }
		if (_flowname != null) { buf.append("\nFlow: ").append(_flowname); }
		if (_component != null) { buf.append("\nComponent: ").append(_component); }
		if (_statusStr != null) { buf.append("\nStatusStr: ").append(_statusStr); }
		return buf.toString();
	}

}
