/*
 * Unchecked exception whose message is formatted once, at construction, from a message code and up
 * to three arguments. It uses the `ExecuteInfo` message format, fetched when the class loads and
 * shared by every constructor.
 */
package com.pelvonia.asteria.flowlibrary2;

import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.util.resource.MessageFormat;

public class DeveloperException extends RuntimeException {

	private static final long serialVersionUID = -5655128950929228444L;

	private static final MessageFormat mf = ExecuteInfo.getInstance();

	/**
	 * @see ExecuteInfo
	 */
	public DeveloperException(int code) {
		super(mf.format(code));
	}

	/**
	 * @see ExecuteInfo
	 */
	public DeveloperException(int code, Object o1) {
		super(mf.format(code, o1));
	}

	/**
	 * @see ExecuteInfo
	 */
	public DeveloperException(int code, Object o1, Object o2) {
		super(mf.format(code, o1, o2));
	}

	/**
	 * @see ExecuteInfo
	 */
	public DeveloperException(int code, Object o1, Object o2, Object o3) {
		super(mf.format(code, o1, o2, o3));
	}

}
