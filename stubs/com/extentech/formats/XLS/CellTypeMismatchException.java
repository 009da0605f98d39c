/*
 * Stand-in for the class of the same name in ExtenXLS (Extentech), a commercial Excel library
 * that no public registry serves. Only the members the project calls are present. The project
 * catches it; the POI-backed stand-ins of com.extentech.ExtenXLS put any value in, remove rows and
 * columns that hold no cells, and so never throw it.
 */
package com.extentech.formats.XLS;

public class CellTypeMismatchException extends RuntimeException {

	public CellTypeMismatchException(String message) {
		super(message);
	}
}
