/*
 * Stand-in for com.extentech.formats.XLS.WorkBookException of ExtenXLS (Extentech), a commercial
 * Excel library that no public registry serves. Only the members the project calls are present.
 */
package com.extentech.formats.XLS;

public class WorkBookException extends RuntimeException {

	/** The error code of a workbook that cannot be read because the library is absent. */
	public static final int LIBRARY_NOT_PRESENT = -1;

	private int errorCode;

	public WorkBookException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
