/*
 * Wraps an SQLException and stores its vendor error code as a string error code; serialisation
 * replaces it with a plain FlowException that carries the message and component.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

import com.pelvonia.asteria.flowlibrary2.FlowException;

import java.io.ObjectStreamException;
import java.sql.SQLException;

public class FlowSQLException extends FlowException {
	public FlowSQLException(SQLException e) {
		super(e);
		setErrorCode(Integer.toString(e.getErrorCode()));
	}
	private Object writeReplace() throws ObjectStreamException {
		FlowException ret = new FlowException(getMessage());
		ret.setComponent(getComponent());
		return ret;
	}

}
