package com.pelvonia.asteria.excel;

/**
 * <h1>ExcelWorksheet</h1>
 * Excel Package 의Worksheet 객체를 표현한다.
 * 기본적으로 open된 상태의 엑셀Worksheet객체를 읽을 수 있어야 하고, 쓸 수 있어야 한다.
 * 
 */
public interface ExcelWorksheet
{
	/**
	 * 시트의 이름을 반환한다.
	 * @return sheetName
	 * 
	 */
	String getSheetName();
	
	
	/**
	 * 엑셀문서의 셀주소에 해당하는 data를 가져온다.
	 * @param address
	 * @return Object
	 * 
	 */
	Object getValue(String address);
	
	
	/**
	 * 시트의 RowID에 해당하는 Row가 존재하는 지의 여부를 반환한다.
	 * @param row
	 * @return boolean
	 * 
	 */
	boolean existRow(int row);
	
	
	/**
	 * 엑셀문서의 셀주소에 해당하는 data를 쓴다.
	 * @param address
	 * @param value
	 * @param attr
	 */
	boolean setValue(String address, Object value, ExcelCellAttributes attr);
	
	
	/**
	 * 이미지넣을 cell을 확장한다.
	 * @param address
	 * @param imageName
	 * @return boolean
	 */
	boolean expandCellForImage(String address, String imageName);
	
	/**
	 * 엑셀문서의 셀에 이미지를 삽입한다.
	 * @param address 
	 * @param imageNum 이미지번호 -> 이미지테이블의 순서.
	 * @param browserPath
	 * @return boolean
	 */
	boolean setImage(String address, int imageNum, String browserPath);
	
	
	int expandRecord(int startRow, int startColumn, int endRow,
			int endColumn, String direction, int recordStart, int recordCount,
			int records);
	
	boolean clearValue(String address);

	/**
	 * The name is spelled getAttrbutes, and implementations must match it exactly. propertyMask is
	 * an int like the CELLATTR_* mask ExcelCellAttributes takes.
	 */
	ExcelCellAttributes getAttrbutes(String address, int propertyMask);
	
	String getFormattedValue(String address);
}
