/*
 * Stand-in for the class of the same name in ExtenXLS (Extentech), a commercial Excel library
 * that no public registry serves. Only the members the project calls are present; the POI-backed
 * stand-ins of com.extentech.ExtenXLS throw it.
 */
package com.extentech.formats.XLS;

public class FunctionNotSupportedException extends RuntimeException {

	public FunctionNotSupportedException(String message) {
		super(message);
	}
}
