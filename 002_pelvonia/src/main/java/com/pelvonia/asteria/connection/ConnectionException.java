/*
 * Reports connection errors in three forms: a plain message, a numeric code with up to three hint
 * objects formatted through a shared resource-bundle formatter, or a wrapped exception. getCode()
 * stays -1 unless the code constructors were used. Hints are serialized as strings, and a wrapped
 * exception's trace is printed after this one's.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.resource.ConnectionInfoResourceBundle;
import com.pelvonia.asteria.util.resource.ExceptionEx;
import com.pelvonia.asteria.util.resource.MessageFormat;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ResourceBundle;

public class ConnectionException extends ExceptionEx {

	/**
	 * Shared by every instance and built when the class loads; a missing bundle makes class
	 * initialization fail.
	 */
	private static MessageFormat mf = new MessageFormatByResource("ASCN", ResourceBundle.getBundle(ConnectionInfoResourceBundle.class.getName()));

	private int _code = -1;
	/**
	 * Transient so default serialization skips them; writeObject and readObject carry them
	 * instead.
	 */
	private transient Object _o1, _o2, _o3;
	/**
	 * Not serialized, so getException() returns null after deserialization.
	 */
	private transient Exception _exception = null;

	public ConnectionException(String msg) {
		super(msg);
	}
	public ConnectionException(int code) {
		this(code, null, null, null);
	}
	public ConnectionException(int code, Object o1) {
		this(code, o1, null, null);
	}
	public ConnectionException(int code, Object o1, Object o2) {
		this(code, o1, o2, null);
	}
	public ConnectionException(int code, Object o1, Object o2, Object o3) {
		super(mf, code, o1, o2, o3);
		_code = code;
		_o1 = o1;
		_o2 = o2;
		_o3 = o3;
	}
	public ConnectionException(Exception e) {
		// Falls back to toString() when there is no message, e.g. a bare NullPointerException
		// gives "java.lang.NullPointerException".
		super(e.getMessage() == null ? e.toString() : e.getMessage());
		_exception = e;
	}
	
	public int getCode() {
		return _code;
	}

	public Object getHint1() {
		return _o1;
	}
	public Object getHint2() {
		return _o2;
	}
	public Object getHint3() {
		return _o3;
	}
	public Exception getException() {
		return _exception;
	}

	public Object[] getHints() {
		// Always three slots, in hint order, with null where a hint is absent.
		Object[] ret = { _o1, _o2, _o3 };
		return ret;
	}
	public boolean hasHints() {
		return !(_o1 == null && _o2 == null && _o3 == null);
	}

	/*=========================================
	 * 例外処理用のオーバーライド
	 * ネストしたExceptionも含めて表示
	 *=========================================*/
	@Override
	public void printStackTrace() {
		super.printStackTrace();
		// The wrapped trace is printed separately rather than as a cause chain.
		if (_exception != null)         _exception.printStackTrace();
	}
	@Override
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (_exception != null)         _exception.printStackTrace(s);
	}
	@Override
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (_exception != null)         _exception.printStackTrace(s);
	}

	/*=========================================
	 * ヒントは文字列としてシリアライズ
	 *=========================================*/
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// Reads must follow the write order below; restored hints are Strings or null, not their
		// original types.
		_o1 = stream.readObject();
		_o2 = stream.readObject();
		_o3 = stream.readObject();
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		stream.writeObject(_o1 == null ? null : _o1.toString());
		stream.writeObject(_o2 == null ? null : _o2.toString());
		stream.writeObject(_o3 == null ? null : _o3.toString());
	}

	private static final long serialVersionUID = 6010228316211035127L;
}
