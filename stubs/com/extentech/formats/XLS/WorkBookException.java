/*
 * Stand-in for com.extentech.formats.XLS.WorkBookException of ExtenXLS (Extentech), a commercial
 * Excel library that no public registry serves. Only the members the project calls are present.
 * The POI-backed WorkBookHandle throws it for bytes POI cannot read as a workbook.
 */
package com.extentech.formats.XLS;

public class WorkBookException extends RuntimeException {

	/**
	 * The code of a workbook that cannot be read. The project treats codes 0 (dual stream) and 5
	 * (small block) apart; POI reads such files, so no other code is given.
	 */
	public static final int UNREADABLE = 1;

	private int errorCode;

	public WorkBookException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
