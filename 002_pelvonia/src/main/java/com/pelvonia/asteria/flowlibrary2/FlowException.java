/*
 * Checked exception for flow execution that carries a state code, a wrapped exception, named
 * parameter values, the raising component, a stream, a map of named objects and an error code. The
 * wrapped exception is held in its own field rather than as the Throwable cause, so the
 * `printStackTrace` overrides print it after this trace, and the two root getters walk chains of
 * nested FlowExceptions. The component, stream, object map and wrapped exception are transient;
 * the component's name is copied into a separate field so it outlives serialization.
 */
package com.pelvonia.asteria.flowlibrary2;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class FlowException extends Exception {

	public static final int STATE_DEFAULT = 0;

	private int _state = STATE_DEFAULT;

	private transient Exception _exception;

	private VariableList _params = null;

	/**
	 * The component which raise this exception
	 */
	private transient Component _component = null;

	/**
	 * Name of the component; serialized, unlike the transient component.
	 */
	private String _componentName = null;

	private transient StreamDataObject _stream = null;

	private transient Map<String, Object> _objectMap = null;

	private String _errorCode = null;

	public FlowException(String message) {
		super(message);
	}

	public FlowException(String message, int state) {
		super(message);
		_state = state;
	}

	public FlowException(Exception e) {
		this(e, STATE_DEFAULT);
	}

	public FlowException(Exception e, int state) {
		// Falls back to `toString` when the wrapped exception has no message; for example, a
		// NullPointerException without a message yields "java.lang.NullPointerException".
		super(e.getMessage() == null ? e.toString() : e.getMessage());
		_state = state;
		_exception = e;
	}

	public int getState() {
		return _state;
	}

	public void setState(int state) {
		_state = state;
	}

	public Exception getOriginalException() {
		return _exception;
	}

	/**
	 * Follows wrapped FlowExceptions until it reaches one that is not a FlowException. For
	 * Flow(Flow(IOException)) it returns the IOException, and it returns null when the innermost
	 * FlowException wraps nothing.
	 */
	public Exception getRootException() {
		Exception ex = getOriginalException();
		if (ex != null && ex instanceof FlowException) {
			return ((FlowException)ex).getRootException();
		}
		return ex;
	}

	/**
	 * Returns the innermost FlowException in the chain: for this→F1→F2→IOException the result is
	 * F2. When this wraps a non-FlowException directly, that exception (or null) is returned
	 * instead of this.
	 */
	public Exception getRootFlowException() {
		Exception ex = getOriginalException();
		if (ex != null && ex instanceof FlowException) {
			Exception rootEx = ((FlowException)ex).getOriginalException();
			if (rootEx instanceof FlowException) {
				return ((FlowException)ex).getRootFlowException();
			}
			return ex;
		}
		return ex;
	}

	public void setOriginalException(Exception e) {
		_exception = e;
	}

	public void addParam(String name, Value value) {
		// The parameter list is created on the first `addParam`, so the getters below must handle
		// a null list.
		if (_params == null) {
			_params = new VariableList();
		}
		_params.putValue(name, value);
	}

	public VariableList getParams() {
		return _params;
	}

	protected void setParams(VariableList params) {
		_params = params;
	}

	public Value getParam(String name) {
		return (_params == null) ? null : _params.getValue(name);
	}

	public Value getParam(int idx) {
		return (_params == null) ? null : _params.getValue(idx);
	}

	public String getParamName(int idx) {
		return (_params == null) ? null : _params.getName(idx);
	}

	public int getParamCount() {
		return (_params == null) ? 0 : _params.size();
	}

	public void setComponent(Component component) {
		_component = component;
		// Requires a non-null component. Its name is kept separately because `_component` is
		// transient.
		_componentName = component.getName();
	}

	public Component getComponent() {
		return _component;
	}

	public String getComponentName() {
		return _componentName;
	}

	public void setStream(StreamDataObject stream) {
		_stream = stream;
	}

	public StreamDataObject getStream() {
		return _stream;
	}

	public void setObject(String name, Object o) {
		if (_objectMap == null) {
			_objectMap = new HashMap<String, Object>();
		}
		_objectMap.put(name, o);
	}

	public Object getObject(String name) {
		return (_objectMap == null) ? null : _objectMap.get(name);
	}

	public Map<String, Object> getObjectMap() {
		return _objectMap;
	}

	protected void setObjectMap(Map<String, Object> map) {
		_objectMap = map;
	}

	/**
	 * The name is prefixed in brackets with no space: component "Load1" and message "failed" give
	 * "[Load1]failed".
	 */
	public String getMessageWithComponentName() {
		String cname = getComponentName();
		if (cname == null) return super.getMessage();
		StringBuilder buf = new StringBuilder(128);
		buf.append('[').append(cname).append(']');
		buf.append(super.getMessage());
		return buf.toString();
	}

	@Override
	public void printStackTrace() {
		// The wrapped exception is not the Throwable cause, so without this its trace would not be
		// printed.
		super.printStackTrace();
		if (_exception != null) {
			_exception.printStackTrace();
		}
	}

	@Override
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (_exception != null) {
			_exception.printStackTrace(s);
		}
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (_exception != null) {
			_exception.printStackTrace(s);
		}
	}

	public String getErrorCode() {
		return _errorCode;
	}

	public void setErrorCode(String value) {
		_errorCode = value;
	}

	static final long serialVersionUID = 1599354797269267716L;
}
