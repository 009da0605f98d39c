/*
 * ExecuteException that pairs the code given to ExecuteException with a status string, which
 * getStatus reads back.
 */
package com.pelvonia.asteria.flowengine2.execute;

public class RerunExecuteException extends ExecuteException {
	private static final long serialVersionUID = -6303137099000547699L;

	private String _status = null;
    
	public RerunExecuteException(int code, String status) {
		super(code);
		_status = status;
	}
	
	public String getStatus() {
		return _status;
	}
}
