/*
 * Unchecked exception that stores a message code and up to three arguments, then formats its
 * message from them each time `getMessage` is called. Subclasses can override `getMessageFormat`
 * to use another catalog. The arguments are transient and are written through custom
 * serialization, so after a round trip they are the strings their `toString` produced.
 */
package com.pelvonia.asteria.flowlibrary2;

import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.util.resource.MessageFormat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FlowRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -7610964392248064130L;

	private int _code;
	private transient Object _o1;
	private transient Object _o2;
	private transient Object _o3;

	/**
	 * @see ExecuteInfo
	 */
	public FlowRuntimeException(int code) {
		this(code, null, null, null);
	}

	/**
	 * @see ExecuteInfo
	 */
	public FlowRuntimeException(int code, Object o1) {
		this(code, o1, null, null);
	}

	/**
	 * @see ExecuteInfo
	 */
	public FlowRuntimeException(int code, Object o1, Object o2) {
		this(code, o1, o2, null);
	}

	/**
	 * @see ExecuteInfo
	 */
	public FlowRuntimeException(int code, Object o1, Object o2, Object o3) {
		_code = code;
		_o1 = o1;
		_o2 = o2;
		_o3 = o3;
	}

	protected MessageFormat getMessageFormat() {
		return ExecuteInfo.getInstance();
	}

	@Override
	public String getMessage() {
		// With no arguments, the code-only format overload is used. Otherwise all three slots are
		// passed, nulls included: code 12 with "x" calls format(12, "x", null, null).
		if (_o1 == null && _o2 == null && _o3 == null) {
			return getMessageFormat().format(_code);
		} else {
			return getMessageFormat().format(_code, _o1, _o2, _o3);
		}
	}

	public int getCode() {
		return _code;
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Reads the three arguments in the same order `writeObject` writes them; changing one side
		// without the other breaks deserialization.
		stream.defaultReadObject();
		_o1 = stream.readObject();
		_o2 = stream.readObject();
		_o3 = stream.readObject();
	}

	// Message arguments are serialized as strings.
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		stream.writeObject(_o1 == null ? null : _o1.toString());
		stream.writeObject(_o2 == null ? null : _o2.toString());
		stream.writeObject(_o3 == null ? null : _o3.toString());
	}
}
