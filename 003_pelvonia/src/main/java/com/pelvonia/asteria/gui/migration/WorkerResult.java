/*
 * Holds a background run's success flag and, after a failure, the Throwable. getErrorMessage
 * returns an empty string when there is no error; otherwise it returns "Error: " plus the message,
 * or the throwable's toString when the message is null.
 */
package com.pelvonia.asteria.gui.migration;

class WorkerResult {
	
	/** スレッド処理結果を格納します。 */
	private Boolean _result;
	/** エラーが発生した場合、保持します。 */
	private Throwable _error = null;
	
	public WorkerResult( Boolean result ) {
		this( result, null );
	}
	
	public WorkerResult( Boolean result, Throwable error ) {
		_result = result;
		_error = error;
	}
	
	public Boolean getResult() {
		return _result;
	}
	
	public Throwable getError() {
		return _error;
	}
	
	public String getErrorMessage() {
		if( _error == null ) {
			return "";
		}
		
		StringBuilder msg = new StringBuilder("Error: ");
		String s = _error.getMessage();
		if( s == null ) {
			msg.append( _error.toString() );
		} else {
			msg.append( s );
		}
		return msg.toString();
	}
}
