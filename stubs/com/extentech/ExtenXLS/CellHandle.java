/*
 * Stand-in for com.extentech.ExtenXLS.CellHandle of ExtenXLS (Extentech), a commercial Excel library that
 * no public registry serves. Only the members the project calls are present. Without the library
 * no workbook can be opened: the WorkBookHandle constructors throw WorkBookException, so no
 * handle of this class ever exists and its methods report that the library is absent.
 */
package com.extentech.ExtenXLS;

import com.extentech.formats.XLS.CellTypeMismatchException;
import com.extentech.formats.XLS.FormulaNotFoundException;
import com.extentech.formats.XLS.FunctionNotSupportedException;

import java.util.List;

public class CellHandle {

	private CellHandle() {
	}

	public int getCellType() { throw WorkBookHandle.absent(); }
	public int getRowNum() { throw WorkBookHandle.absent(); }
	public int getColNum() { throw WorkBookHandle.absent(); }
	public Object getVal() { throw WorkBookHandle.absent(); }
	public double getDoubleVal() { throw WorkBookHandle.absent(); }
	public void setVal(Object value) throws CellTypeMismatchException { throw WorkBookHandle.absent(); }
	public void setFormula(String formula) throws FunctionNotSupportedException { throw WorkBookHandle.absent(); }
	public FormulaHandle getFormulaHandle() throws FormulaNotFoundException { throw WorkBookHandle.absent(); }
	public int getFormatId() { throw WorkBookHandle.absent(); }
	public void setFormatId(int formatId) { throw WorkBookHandle.absent(); }
	public FormatHandle getFormatHandle() { throw WorkBookHandle.absent(); }
	public void setFormatHandle(FormatHandle format) { throw WorkBookHandle.absent(); }
	public String getURL() { throw WorkBookHandle.absent(); }
	public void setURL(String url) { throw WorkBookHandle.absent(); }
	public CellRange getMergedCellRange() { throw WorkBookHandle.absent(); }
	public List calculateAffectedCells() { throw WorkBookHandle.absent(); }
	public void remove(boolean clearFormat) { throw WorkBookHandle.absent(); }
}
