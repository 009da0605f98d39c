/*
 * Stand-in for com.extentech.ExtenXLS.Cell of ExtenXLS (Extentech), a commercial Excel library that
 * no public registry serves. The project only looks this class up by name to learn that the
 * library is present; the stand-ins of this package hand the work on to Apache POI.
 */
package com.extentech.ExtenXLS;

public class Cell {

	private Cell() {
	}
}
