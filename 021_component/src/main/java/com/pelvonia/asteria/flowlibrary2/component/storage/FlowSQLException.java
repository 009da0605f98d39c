/*
 * Wraps a SQLException as a FlowException, keeping its error code as a string; when serialized,
 * writeReplace substitutes a plain FlowException with the same message and component.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowlibrary2.FlowException;

import java.io.ObjectStreamException;
import java.sql.SQLException;

public class FlowSQLException extends FlowException {
	/**
	 * @see FlowException#FlowException(Throwable)
	 */
	public FlowSQLException(SQLException e) {
		super(e);
		this.setErrorCode(Integer.toString(e.getErrorCode()));
	}

    private Object writeReplace() throws ObjectStreamException {
		FlowException ret = new FlowException(getMessage());
		ret.setComponent(this.getComponent());
		return ret;
	}
}
