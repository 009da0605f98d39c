package com.pelvonia.asteria.excel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ExcelUtil
{
	/**
	 * One digit before the point and 16 after gives 17 significant digits, followed by "E" and the
	 * exponent.
	 */
	private static final DecimalFormat format17 = new DecimalFormat("0.0000000000000000E0"); // used to represent as 17 sig. digs.

	/**
	 * Rounds the value's mantissa to 14 places after the decimal point.
	 * @param d double - the double input value to be rounded.
	 * @return Double - the rounded value.
	 */
	public static Double round16(final double d)
	{
		// A leading minus sign shifts every substring cut below by one character.
		int minus = d < 0 ? 1 : 0;
		String s;
		synchronized (format17) {
			s = format17.format(d);
		}
		// Take the mantissa part (sign, leading digit, point and 16 digits).
		BigDecimal bd = new BigDecimal(s.substring(0, 18 + minus));
		// Round to 14 after the decimal.
		bd = bd.setScale(14, BigDecimal.ROUND_HALF_UP); // round half up.
		// Append the exponent part.
		return new Double(bd.toString() + s.substring(18 + minus));
	}

	/**
	 * A class to indicate that the Excel file is unsupported.
	 */
	public static class UnsupportedExcelFileException extends IOException
	{
		private static final long serialVersionUID = 1L;

		public UnsupportedExcelFileException()
		{
			super();
		}

		public UnsupportedExcelFileException(final String text)
		{
			super(text);
		}
	}

	/**
	 * A class to indicate an unsupported Excel file containing a dual stream.
	 */
	public static class DualStreamException extends UnsupportedExcelFileException
	{
		/**
		 * As a subclass, this is also caught by handlers for UnsupportedExcelFileException and
		 * IOException, and so is SmallBlockException.
		 */
		private static final long serialVersionUID = 1L;

		public DualStreamException()
		{
			super();
		}

		public DualStreamException(final String text)
		{
			super(text);
		}
	}

	/**
	 * A class to indicate an unsupported small block stream.
	 */
	public static class SmallBlockException extends UnsupportedExcelFileException
	{
		private static final long serialVersionUID = 1L;

		public SmallBlockException()
		{
			super();
		}

		public SmallBlockException(final String text)
		{
			super(text);
		}
	}

	/**
	 * A runtime exception used to indicate that writing failed.
	 */
	public static class WriteException extends RuntimeException
	{
		/**
		 * Unchecked, so it can pass through methods that declare no exceptions.
		 */
		private static final long serialVersionUID = 1L;

		public WriteException() { super(); }

		public WriteException(final String text)
		{
			super(text);
		}
	}

	/**
	 * Checks whether the supplied bytes are a zip archive with at least one entry, as OOXML files are.
	 * @param inputBytes byte[] - the bytes to test.
	 * @return boolean - whether it is an OOXML file.
	 */
	public static boolean isOOXML(byte[] inputBytes)
	{
		// Returns true once any entry is read. Data that is not a zip either yields no entry or
		// throws IOException, and both give false. A null array throws NullPointerException, which
		// is not caught.
		try
		{
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(inputBytes));
			ZipEntry entry;
			if ((entry = zip.getNextEntry()) != null)
				return true;
			zip.close();
		}
		catch (IOException e)
		{
		}
		return false;
	}

	public ExcelUtil()
	{
	}

	/**
	 * @return boolean - whether the class is available.
	 */
	public abstract boolean isAvailable();

	/**
	 * One-time initialization.
	 * @return <code>true</code> if it is OK to continue, <code>false</code> if the initialization failed.
	 */
	public abstract boolean initialize();

	/**
	 * Terminate all class variables.
	 */
	public abstract void terminate();

	/**
	 *
	 * @return boolean - whether booleans are supported by this ExcelUtil.
	 */
	public abstract boolean booleanSupported();

	/**
	 *
	 * @return boolean - whether dates are supported by this ExcelUtil.
	 */
	public abstract boolean dateSupported();

	/**
	 *
	 * @param fileBytes byte[] the contents of the file.
	 * @param readOnly boolean - whether the file is read-only.
	 * @return ExcelWorkBook - the ExcelWorkbook object read.
	 * @throws IOException - if the workbook cannot be opened.
	 */
	public abstract ExcelWorkbook openWorkbook(final byte[] fileBytes, final boolean readOnly) throws IOException;

	/**
	 * Open a workbook.
	 * @param fileName String the name of the file to open.
	 * @param readOnly boolean - whether the file is read-only.
	 * @return ExcelWorkBook - the ExcelWorkbook object read.
	 * @throws IOException - if the workbook cannot be opened.
	 */
	public abstract ExcelWorkbook openWorkbook(final String fileName, final boolean readOnly) throws IOException;

	/**
	 * Open a workbook from a stream, which is read to its end (and not closed).
	 * @param inputStream InputStream the contents of the file.
	 * @param readOnly boolean - whether the file is read-only.
	 * @return ExcelWorkBook - the ExcelWorkbook object read.
	 * @throws IOException - if the stream cannot be read or the workbook cannot be opened.
	 */
	public ExcelWorkbook openWorkbook(final InputStream inputStream, final boolean readOnly) throws IOException
	{
		return openWorkbook(inputStream.readAllBytes(), readOnly);
	}

	/**
	 * Parses a cell address such as "AB12" into zero-based {row, column}, here {11, 27}. Letters
	 * must come first; a missing row number throws NumberFormatException.
	 * @param address String - the cell address.
	 * @return int[] - {row, column}.
	 */
	public static int[] cellAddress(final String address)
	{
		int letters = 0;
		int column = 0;
		while (letters < address.length() && Character.isLetter(address.charAt(letters)))
		{
			column = column * 26 + (Character.toUpperCase(address.charAt(letters)) - 'A' + 1);
			letters++;
		}
		return new int[] { Integer.parseInt(address.substring(letters)) - 1, column - 1 };
	}

	/**
	 * args[0] is the integer passed to ExcelUtilProvider and args[1] is the workbook file name.
	 * Missing arguments throw ArrayIndexOutOfBoundsException, and a non-numeric first argument
	 * throws NumberFormatException.
	 */
	public static void main(String[] args) throws IOException
	{
		int libraryValue = Integer.parseInt(args[0]);
		ExcelUtil excelUtilInstance = ExcelUtilProvider.getInstance(libraryValue);
		// A failed initialization ends the run without output.
		if (!excelUtilInstance.initialize())
			return;

		// Opened read-only. Only the worksheet names are printed.
		ExcelWorkbook wb = excelUtilInstance.openWorkbook(args[1], true);
		System.out.println("opening workbook " + args[0] + " ==> " + (wb != null));
		if (wb != null)
		{
			ExcelWorksheet[] wss = wb.getWorksheets();
			if (wss != null)
				for (int i = 0; i < wss.length; i++)
				{
					ExcelWorksheet ws = wss[i];
					System.out.println("  worksheet[" + i + "] : " + ws.getSheetName());
				}
		}
	}
}
