/*
 * Stand-in for com.extentech.ExtenXLS.ExcelTools of ExtenXLS (Extentech), a commercial Excel
 * library that no public registry serves. Only the address helpers the project calls are present;
 * they work without the library.
 */
package com.extentech.ExtenXLS;

public class ExcelTools {

	private ExcelTools() {
	}

	/**
	 * Column letters for a zero-based column: 0 gives "A", 25 "Z", 26 "AA".
	 */
	public static String getAlphaVal(int col) {
		StringBuilder sb = new StringBuilder();
		int n = col + 1;
		while (n > 0) {
			int rem = (n - 1) % 26;
			sb.insert(0, (char)('A' + rem));
			n = (n - 1) / 26;
		}
		return sb.toString();
	}

	/**
	 * An address for a zero-based {row, column}: {0, 0} gives "A1".
	 */
	public static String formatLocation(int[] rowcol) {
		return getAlphaVal(rowcol[1]) + (rowcol[0] + 1);
	}

	/**
	 * The zero-based {row, column} of an address such as "B3", "$B$3" or "Sheet1!B3"; {2, 1} for
	 * "B3". Throws IllegalArgumentException for text that is not an address.
	 */
	public static int[] getRowColFromString(String address) {
		String a = address;
		int bang = a.lastIndexOf('!');
		if (bang != -1) {
			a = a.substring(bang + 1);
		}
		a = a.replace("$", "").trim().toUpperCase();
		int i = 0;
		int col = 0;
		while (i < a.length() && a.charAt(i) >= 'A' && a.charAt(i) <= 'Z') {
			col = col * 26 + (a.charAt(i) - 'A' + 1);
			i++;
		}
		if (i == 0 || i == a.length()) {
			throw new IllegalArgumentException("not a cell address: " + address);
		}
		int row;
		try {
			row = Integer.parseInt(a.substring(i));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a cell address: " + address);
		}
		return new int[] { row - 1, col - 1 };
	}
}
