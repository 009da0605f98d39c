/*
 * Condition-evaluation failure built from a plain message, a wrapped exception, or a numeric
 * message code. A code is resolved through the shared ExecuteInfo message format with up to three
 * arguments, and the shorter code constructors pass null for the arguments they omit.
 */
package com.pelvonia.asteria.flowlibrary2.condition;

import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.util.resource.MessageFormat;

public class ConditionException extends FlowException {

	private static final long serialVersionUID = -6325176122967813598L;

	private static final MessageFormat mf = ExecuteInfo.getInstance();

	public ConditionException(String msg){super(msg); }
	public ConditionException(Exception e){super(e); }
	public ConditionException(int code){this(code, null, null, null); }
	public ConditionException(int code, Object o1){this(code, o1, null, null); }
	public ConditionException(int code, Object o1, Object o2){this(code, o1, o2, null); }
	public ConditionException(int code, Object o1, Object o2, Object o3){super(mf.getMessage(code, o1, o2, o3)); }

}
