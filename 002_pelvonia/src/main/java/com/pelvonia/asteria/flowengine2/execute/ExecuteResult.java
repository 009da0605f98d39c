package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.isd.HTTPResponse;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSet;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Flow}의 실행 결과.
 * @see Flow
 * 
 */
public class ExecuteResult {
	/** 종료 상태 - 정상 종료 */
	public static final int END_RETURN = 0;
	
	/** 종료 상태 - 중단 */
	public static final int END_ABORT  = 1;
	
	/** 종료 상태 - 이어서 처리할 서브 플로우 존재 */
	public static final int END_CONTINUE  = 5;
	
	private Flow _flow;
	private int _endState = END_RETURN;
	private EndComponent _endComponent = null;
	private StreamDataObject _stream = null;
	private ArrayList<Exception> _exceptionList = null;
	/**
	 * Taken from the flow at construction. When it is non-null it wins over the end component's
	 * setting.
	 */
	private Boolean _bCloseSession = null;
	private List<ProfileItem>     _profileList = null;

	public ExecuteResult(Flow flow) {
		_flow = flow;
		_bCloseSession = flow.isCloseSession();
	}
	
	/**
	 * 실행 상태를 반환한다. {@link ExecuteResult#END_RETURN END_RETURN},
	 * {@link ExecuteResult#END_ABORT END_ABORT},
	 * {@link ExecuteResult#END_CONTINUE END_CONTINUE} 중 하나의 값을 반환한다.
	 * 
	 * @return 실행 상태 값
	 */
	public int status() {
		return _endState;
	}
	
	/**
	 * 실행 종료된 위치, 즉 {@link EndComponent}의 최종 stream을 반환한다.
	 * @return 실행 종료된 위치에서 stream
	 */
	public StreamDataObject getStream() {
		// Never returns null; without a stream the shared NULL instance is returned.
		return (_stream == null) ? StreamDataNULL.INSTANCE : _stream;
	}
	
	/**
	 * A result-set stream is replaced by a list-backed record built from it. If that fails the
	 * stream is dropped before rethrowing, so getStream then returns the NULL instance.
	 */
	void term() throws StreamException {
		if (_stream == null)
			return;
		
		try {
			if (_stream instanceof StreamDataResultSet || _stream instanceof StreamDataResultSetForLoop)
				_stream = new StreamDataRecordByList((StreamDataRecord)_stream);
		} catch (StreamException e) {
			_stream = null;
			throw e;
		}
	}

	/**
	 * With no end component the response is 500.
	 */
	public String getHTTPStatusLine() throws ComponentException {
		return (_endComponent == null) ? HTTPResponse.getStatusLine(500) : _endComponent.getHTTPStatusLine();
	}
	
	public int getHTTPStatusCode() throws ComponentException {
		return (_endComponent == null) ? 500 : _endComponent.getHTTPStatusCode();
	}
	
	public int getExceptionCount() {
		return (_exceptionList == null) ? 0 : _exceptionList.size(); 
	}
	
	public Exception getException(int index) {
		return (_exceptionList == null) ? null : _exceptionList.get(index); 
	}
	
	void setStatus(int value) {
		_endState = value;
	}
	
	public EndComponent getEndComponent() {
		return _endComponent;
	}
	
	/**
	 * ec must not be null; its final stream is captured at this moment.
	 */
	void setEndComponent(EndComponent ec) {
		_endComponent = ec;
		_stream = ec.getFinalStream();
	}
	
	/**
	 * 실행이 요청의 종료 시점인지 확인한다.
	 * 
	 * @return 요청의 종료면 true, 아니면 false
	 */
	public boolean isEndOfRequest() {
		// Only a normal return can end the request, and an exception end always does. Otherwise
		// the end component must report end of request and must not be a non-temporary end of this
		// same flow.
		if (_endState != END_RETURN)
			return false;
		
		if (_flow == null || _endComponent == null)
			return false;
		
		if (_endComponent.isException())
			return true;
		
		if ((_endComponent.getOwnerFlow() == _flow && !_endComponent.isTemporary()) || !_endComponent.isEndOfRequest())
			return false;
		return true;
	}
	
	/**
	 * {@link EndComponent EndComponent}의 반환값이 있는 경우, 그 값을 반환한다.
	 * @return {@link EndComponent EndComponent}의 반환값
	 */
	public String getReturnValue() {
		return (_endComponent == null) ? null : _endComponent.getReturnValue();
	}

	/**
	 * @return 에러 발생시 예외 처리 상태 값
	 */
	String getExceptionReturnState() {
		return (_endComponent == null) ? null : _endComponent.getExceptionReturnState();
	}
	
	/**
	 * @return 예외 처리되어 종료된 경우 참을, 아니면 거짓을 반환한다.
	 */
	boolean isExceptionReturn() {
		// Abort and continue states never count as an exception return.
		if (_endState != END_RETURN)
			return false;
		
		if (_endComponent == null)
			return false;
		
		return _endComponent.isExceptionReturn();
	}
	
	/**
	 * @return Connection Keep Alive 여부
	 */
	boolean isKeepConnection() {
		return (_endComponent == null) ? false : _endComponent.isKeepConnection();
	}
	
	/**
	 * 종료된 후 세션의 연결 종료 여부를 반환한다.
	 * @return 세션의 연결 종료 여부
	 */
	public boolean isCloseSession() {
		if (_bCloseSession != null)
			return _bCloseSession;

		if (_endComponent != null)
			return _endComponent.isCloseSession();
		else
			return false;
	}
	
	public void addException(Exception e) {
		if (_exceptionList == null)
			_exceptionList = new ArrayList<Exception>();
		_exceptionList.add(e);
	}
	
	public SubFlowProperty getNextFlowProperty() {
		if (_endComponent == null)
			return null;

		return _endComponent.getNextFlowProperty();
	}
	
	public boolean hasNextFlow() {
		SubFlowProperty ret = getNextFlowProperty();
		if (ret == null)
			return false;
		
		String flowName = ret.getFlowName();
		// A next flow exists only when its name is non-null and non-empty.
		return (flowName != null) && (flowName.length() > 0);
	}
	
	public String getLocation() {
		return (_endComponent == null) ? null : _endComponent.getLocation();		
	}

	public List<ProfileItem> getProfileList() {
		return _profileList;
	}
	
	public void setProfileList(List<ProfileItem> list) {
		_profileList = list;
	}
}
