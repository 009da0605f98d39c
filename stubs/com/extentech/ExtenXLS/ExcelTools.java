/*
 * Stand-in for com.extentech.ExtenXLS.ExcelTools of ExtenXLS (Extentech), a commercial Excel
 * library that no public registry serves. Only the address helpers the project calls are present;
 * they hand on to Apache POI's CellReference.
 */
package com.extentech.ExtenXLS;

import org.apache.poi.ss.util.CellReference;

public class ExcelTools {

	private ExcelTools() {
	}

	/**
	 * Column letters for a zero-based column: 0 gives "A", 25 "Z", 26 "AA".
	 */
	public static String getAlphaVal(int col) {
		return CellReference.convertNumToColString(col);
	}

	/**
	 * An address for a zero-based {row, column}: {0, 0} gives "A1".
	 */
	public static String formatLocation(int[] rowcol) {
		return new CellReference(rowcol[0], rowcol[1]).formatAsString();
	}

	/**
	 * The zero-based {row, column} of an address such as "B3", "$B$3" or "Sheet1!B3"; {2, 1} for
	 * "B3". Throws NumberFormatException for text that is not a cell address.
	 */
	public static int[] getRowColFromString(String address) {
		CellReference ref;
		try {
			ref = new CellReference(address.trim());
		} catch (RuntimeException e) {
			throw new NumberFormatException("not a cell address: " + address);
		}
		if (ref.getRow() < 0 || ref.getCol() < 0) {
			throw new NumberFormatException("not a cell address: " + address);
		}
		return new int[] { ref.getRow(), ref.getCol() };
	}
}
