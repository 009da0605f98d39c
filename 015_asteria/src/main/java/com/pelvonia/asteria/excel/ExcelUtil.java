package com.pelvonia.asteria.excel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Base for a spreadsheet library backend, obtained through ExcelUtilProvider.
 */
public abstract class ExcelUtil
{
	public static class UnsupportedExcelFileException extends IOException
	{
		private static final long serialVersionUID = 1L;

		public UnsupportedExcelFileException()
		{
			
		}
		
		public UnsupportedExcelFileException(String s)
		{
			super(s);
		}
	}
	
	public static class WriteException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		
		public WriteException()
		{
			
		}
		
		public WriteException(String s)
		{
			super(s);
		}
	}
	
	/**
	 * 엑셀 라이브러리의 사용 가능 여부를 반환한다.
	 * @return
	 */
	public abstract boolean isAvailable();
	
	/**
	 * 엑셀 라이브러리를 초기화한다.
	 * @return
	 */
	public abstract boolean initialize();
	
	/**
	 * 엑셀 라이브러리를 종료한다.
	 */
	public abstract void terminate();

	/**
	 * 이 라이브러리에서 boolean type을 지원하는 지의 여부를 반환한다.
	 * @return
	 */
	public abstract boolean booleanSupported();

	/**
	 * 이 라이브러리에서 date type을 지원하는 지의 여부를 반환한다.
	 * @return
	 */
	public abstract boolean dateSupported();

	/**
	 * 엑셀경로셀 라이브러리의 workbook을 연다.
	 * @param filename
	 * @return
	 */
	public abstract ExcelWorkbook openWorkbook(String filename, boolean readOnly) throws IOException;

	/**
	 * 엑셀 라이브러리의 workbook을 연다.
	 * @param content
	 * @param readOnly
	 * @return
	 */
	public abstract ExcelWorkbook openWorkbook(byte[] content, boolean readOnly) throws IOException;
	
	/**
	 * 엑셀 라이브러리의 workbook을 연다.
	 * @param is
	 * @param readOnly
	 * @return
	 */
	public abstract ExcelWorkbook openWorkbook(InputStream is, boolean readOnly) throws IOException;

	/**
	 * 셀주소를 셀주소에 해당하는 ROW, COLUMN의 배열로 반환한다.
	 * @param address
	 * @return
	 */
	public static int[] cellAddress(String address)
	{
		// Returns {row, column}, both zero-based. For example "AB12" gives {11, 27}.
		int addrs[] = new int[2];

		String letter = "";
		int rowId=0;
		int temp;

		String number = "";

		// Letters are collected from anywhere in the string. The digits are later cut after that
		// many characters, so the letters must come first and only digits may follow.
		for(int i = 0 ; i<address.length() ; i++){

			char ch = address.charAt(i);

			if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
				letter = letter.concat(String.valueOf(ch));
			}
		}

		// Despite its name, rowId builds the column number in base 26 with A=1. For "AB" that is
		// 1*26 + 2 = 28.
		for(int i=0 ; i< letter.length() ; i++){
			temp = convert(letter.charAt(i));
			if(letter.length()==1){
				rowId=temp;
			}
			else{
				// Math.pow returns a double, and the compound += narrows the result back to int.
				rowId+=((temp)*Math.pow(26, letter.length()-i-1));
			}
		}

		rowId--;

		number = address.substring(letter.length());
		
		addrs[1] = rowId;
		// Throws NumberFormatException if no digits follow the letters.
		addrs[0] = Integer.parseInt(number)-1;

		return addrs;
	}

	/**
	 * 전달 받은 Byte데이터가 XLSX인 지의 여부를 반환한다.
	 * @param inputBytes
	 * @return
	 */
	public static boolean isOOXML(byte[] inputBytes)
	{
		try
		{
			// Returns true for any zip holding at least one entry, not only an xlsx. Empty or
			// non-zip bytes give false.
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(inputBytes));

			if(zip.getNextEntry() != null)
				return true;

			zip.close();
		}
		catch(IOException e)
		{
		}
		return false;
	}
	
	/**
	 * Convert a char to an Integer.
	 */
	private static int convert(char c){
		// Case-insensitive, so 'a' and 'A' give 1 and 'Z' gives 26.
		int i = 0;

		String s = String.valueOf(c);

		c = s.toUpperCase().charAt(0);

		i = (c) - 'A'+1;

		return i;
	}

	/**
	 * for test
	 * @throws IOException 
	 */
	public static void main(String[] argv) throws IOException
	{
		// argv[0] is the library id and argv[1] is the workbook path, opened read-only.
		int library = Integer.parseInt(argv[0]);

		ExcelUtil util = ExcelUtilProvider.getInstance(library);
		if (!util.initialize())
			return;

		ExcelWorkbook workbook = util.openWorkbook(argv[1], true);
		
		System.out.println("opening workbook " + argv[0] + " ==> " + (workbook != null));
		if (workbook != null)
		{
			ExcelWorksheet[] worksheets = workbook.getWorksheets();
			if (worksheets != null)
			{
				for (int i = 0; i < worksheets.length; i++)
				{
					ExcelWorksheet worksheet = worksheets[i];
					System.out.println("  worksheet[" + i + "] : "
							+ worksheet.getSheetName());

				}
			}
		}
	}
}
