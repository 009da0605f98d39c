/*
 * Keeps two ordered lists, one of cell mappings and one of record mappings, which the compiler
 * fills in document order and reads back by zero-based index. Each get casts the raw list entry,
 * so each list is filled only through its own add method.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.util.ArrayList;
import java.util.List;

/**
 * Excelのセル・レコードのマッピングを保持します.
 **/
public class ExcelMapping {
	private List _arrCell;
	private List _arrRec;
	
	public ExcelMapping() {
		_arrCell = new ArrayList();
		_arrRec = new ArrayList();
	}
	
	int getCellCount() {
		return _arrCell.size();
	}
	
	void addCellMapping(ExcelCellMapping ecm) {
		_arrCell.add(ecm);
	}
	
	ExcelCellMapping getCellMapping(int i) {
		return (ExcelCellMapping)_arrCell.get(i);
	}

	int getRecordCount() {
		return _arrRec.size();
	}
	
	void addRecordMapping(ExcelRecordMapping erm) {
		_arrRec.add(erm);
	}
	
	ExcelRecordMapping getRecordMapping(int i) {
		return (ExcelRecordMapping)_arrRec.get(i);
	}

}
