/*
 * Abstract base for spreadsheet backends, plus static helpers. A backend reports whether it can
 * run, is prepared with initialize and released with terminate, opens workbooks from a path, a
 * byte array or a stream, and says whether it handles boolean and date cells. The helpers turn an
 * A1-style address into zero-based indices and test whether bytes form a ZIP package. main picks a
 * backend by numeric id through the provider, opens the named file and prints each sheet name.
 */
package com.pelvonia.asteria.excel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ExcelUtil {

	public static class UnsupportedExcelFileException extends IOException {
		private static final long serialVersionUID = 1L;

		public UnsupportedExcelFileException() {
		}

		public UnsupportedExcelFileException(String message) {
			super(message);
		}
	}

	public static class WriteException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public WriteException() {
		}

		public WriteException(String message) {
			super(message);
		}
	}

	public abstract boolean isAvailable();

	public abstract boolean initialize();

	public abstract void terminate();

	public abstract ExcelWorkbook openWorkbook(String filePath, boolean build) throws IOException;

	public abstract ExcelWorkbook openWorkbook(byte[] book, boolean build) throws IOException;

	public abstract ExcelWorkbook openWorkbook(InputStream inputStream, boolean build) throws IOException;

	public abstract boolean booleanSupported();

	public abstract boolean dateSupported();

	/**
	 * Returns {row, column}, both zero-based: the letters are read as a base-26 number with A=1,
	 * and the text after that many characters is parsed as the row. For "B3" the letter gives 2,
	 * minus one is 1, and "3" gives 2, so the result is {2, 1}; for "AA10" the letters give
	 * 1*26+1=27, so {9, 26}. Integer.parseInt throws NumberFormatException when no digits follow.
	 */
	public static int[] cellAddress(String addr) {

		int[] addrs = new int[2];

		String letter = "";
		int rowId = 0;
		int temp = 0;
		String number = "";

		for (int i = 0; i < addr.length(); i++) {

			char c = addr.charAt(i);

			if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))) {
				letter = letter.concat(String.valueOf(c));
			}

		}

		for (int i = 0; i < letter.length(); i++) {

			temp = convert(letter.charAt(i));

			if (letter.length() == 1) {
				rowId = temp;
			} else {
				// The double from Math.pow is narrowed back to int by the compound assignment; the
				// single-letter branch above gives the same value that 26^0 would.
				rowId += (temp * Math.pow(26, letter.length() - i - 1));
			}

		}

		rowId--;

		number = addr.substring(letter.length());

		addrs[1] = rowId;
		addrs[0] = Integer.parseInt(number) - 1;

		return addrs;

	}
	
    /**
     * Reports true as soon as the bytes yield one ZIP entry, the container form used by OOXML
     * files; bytes that hold no entry, or that throw IOException while being read, give false.
     */
    public static boolean isOOXML(byte[] inputBytes) {
        try {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(inputBytes));
            
            ZipEntry entry;
            if ((entry = zip.getNextEntry()) != null) {
                return true;
            }
            zip.close();
        }
        catch (IOException e) {
        }
        
        return false;
    }

	/**
	 * Upper-cases the letter and maps A to 1 through Z to 26.
	 */
	private static int convert(char c) {

		int i = 0;
		c = String.valueOf(c).toUpperCase().charAt(0);
		i = (c - (int) 'A') + 1;

		return i;

	}
	

	/**
	 * Expects a backend id in args[0] and a file path in args[1]; stops quietly when initialize
	 * returns false.
	 */
	public static void main(String[] args) throws IOException {

		int library = Integer.parseInt(args[0]);

		ExcelUtil util = ExcelUtilProvider.getInstance(library);

		if (!util.initialize()) {
			return;
		}

		ExcelWorkbook workbook = util.openWorkbook(args[1], true);

		System.out.println("opening workbook " + args[0] + " ==> " + (workbook != null));

		if (workbook != null) {

			ExcelWorksheet[] worksheets = workbook.getWorksheets();

			if (worksheets != null) {
				for (int i = 0; i < worksheets.length; ++i) {
					ExcelWorksheet worksheet = worksheets[i];

					System.out.println("  worksheet[" + i + "] : " + worksheet.getSheetName());
				}
			}
		}
	}

}
