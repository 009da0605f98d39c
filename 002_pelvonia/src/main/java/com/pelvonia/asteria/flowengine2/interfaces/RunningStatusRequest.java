/*
 * Serializable holder of options for a status request identified by a request id. Boolean flags
 * choose which groups of variables and properties come back. It also holds an optional list of
 * system variable names, a stream return type and size, and dump settings. Each setter stores its
 * value as given, and no field is checked against another.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import java.io.Serializable;

/**
 * <code>RunningStatusRequest</code>는 엔진에 리퀘스트한 작업의 상태 정보를 가져오기 위한 요청정보를 담기 위한 클래스 이다.
 */
public class RunningStatusRequest implements Serializable {
	/**
	 * Values meant for _streamReturnType; setStreamReturnType accepts any int, so these two are
	 * not enforced.
	 */
	public static final int STREAM_ALL = 1;
	public static final int STREAM_PART = 2;

	/**
	 * By default every group except system variables is returned until a setter turns it off.
	 */
	private boolean _bProjectVariables = true;
	private boolean _bFlowVariables = true;
	private boolean _bSessionVariables = true;
	private boolean _bExternalVariables = true;
	private boolean _bComponentProperties = true;
	private boolean _bSystemVariables = false;
	/**
	 * Null until set; the setter keeps the caller's array reference rather than a copy.
	 */
	private String[] _returnSystemVariableNames = null;
	private boolean _bStream = true;
	private boolean _bDumpMapping = false;
	/**
	 * Starts at -1; the setter stores any int, negative values included.
	 */
	private int _iDumpByteSize = -1;

	/**
	 * Dump limits default to enabled, a size of 100 and 10000 records; this class fixes no unit
	 * for them.
	 */
	private boolean _bLimitDumpFile = true;
	private long _lLimitDumpFileSize = 100;
	private int _iLimitDumpRecordCount = 10000;

	private int _streamReturnType = STREAM_ALL;
	private int _streamReturnSize = 2048;
	private String _requestId;

	/**
	 * Explicit serialization id; changing it makes instances serialized under the old id fail to
	 * deserialize with InvalidClassException.
	 */
	static final long serialVersionUID = 6435541346610600492L;

	/**
	 * Only the request id is set here; every other field keeps the default declared above.
	 */
	public RunningStatusRequest(String requestId) {
		_requestId = requestId;
	}

	public void setRequestId(String id) {
		_requestId = id;
	}

	public String getRequestId() {
		return _requestId;
	}

	public void setReturnProjectVariables(boolean b) {
		_bProjectVariables = b;
	}

	public boolean isReturnProjectVariables() {
		return _bProjectVariables;
	}

	public void setReturnFlowVariables(boolean b) {
		_bFlowVariables = b;
	}

	public boolean isReturnFlowVariables() {
		return _bFlowVariables;
	}

	public void setReturnSessionVariables(boolean b) {
		_bSessionVariables = b;
	}

	public boolean isReturnSessionVariables() {
		return _bSessionVariables;
	}

	public void setReturnExternalVariables(boolean b) {
		_bExternalVariables = b;
	}

	public boolean isReturnExternalVariables() {
		return _bExternalVariables;
	}

	public void setReturnComponentProperties(boolean b) {
		_bComponentProperties = b;
	}

	public boolean isReturnComponentProperties() {
		return _bComponentProperties;
	}

	public void setReturnSystemVariables(boolean b) {
		_bSystemVariables = b;
	}

	public boolean isReturnSystemVariables() {
		return _bSystemVariables;
	}

	public void setReturnSystemVariableNames(String[] names) {
		_returnSystemVariableNames = names;
	}

	public String[] getReturnSystemVariableNames() {
		return _returnSystemVariableNames;
	}

	public void setReturnStream(boolean b) {
		_bStream = b;
	}

	public boolean isReturnStream() {
		return _bStream;
	}

	public void setStreamReturnType(int n) {
		_streamReturnType = n;
	}

	public int getStreamReturnType() {
		return _streamReturnType;
	}

	public void setStreamReturnSize(int n) {
		_streamReturnSize = n;
	}

	public int getStreamReturnSize() {
		return _streamReturnSize;
	}

	public void setDumpMapping(boolean b) {
		_bDumpMapping = b;
	}

	public boolean isDumpMapping() {
		return _bDumpMapping;
	}

	public void setDumpByteSize(int i) {
		_iDumpByteSize = i;
	}

	public int getDumpByteSize() {
		return _iDumpByteSize;
	}

	public void setLimitDumpFile(boolean b) {
		_bLimitDumpFile = b;
	}

	public boolean isLimitDumpFile() {
		return _bLimitDumpFile;
	}

	public void setLimitDumpFileSize(long size) {
		_lLimitDumpFileSize = size;
	}

	public long getLimitDumpFileSize() {
		return _lLimitDumpFileSize;
	}

	public void setLimitDumpRecordCount(int recordCount) {
		_iLimitDumpRecordCount = recordCount;
	}

	public int getLimitDumpRecordCount() {
		return _iLimitDumpRecordCount;
	}
}
