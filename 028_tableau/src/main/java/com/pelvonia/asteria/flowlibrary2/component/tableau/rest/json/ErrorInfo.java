/*
 * Holds a single Error value, which stays null until setError assigns one.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

public class ErrorInfo {
	private Error error;
	
	public Error getError() {
		return error;
	}
	public void setError(Error error) {
		this.error = error;
	}
}
