/*
 * Stand-in for com.extentech.ExtenXLS.WorkSheetHandle of ExtenXLS (Extentech), a commercial Excel library that
 * no public registry serves. Only the members the project calls are present. Without the library
 * no workbook can be opened: the WorkBookHandle constructors throw WorkBookException, so no
 * handle of this class ever exists and its methods report that the library is absent.
 */
package com.extentech.ExtenXLS;

import com.extentech.formats.XLS.CellNotFoundException;
import com.extentech.formats.XLS.ColumnNotFoundException;
import com.extentech.formats.XLS.RowNotFoundException;

public class WorkSheetHandle {

	private WorkSheetHandle() {
	}

	public String getSheetName() { throw WorkBookHandle.absent(); }
	public int getFirstCol() { throw WorkBookHandle.absent(); }
	public int getLastCol() { throw WorkBookHandle.absent(); }
	public int getNumRows() { throw WorkBookHandle.absent(); }
	public void remove() { throw WorkBookHandle.absent(); }
	public CellHandle getCell(String address) throws CellNotFoundException { throw WorkBookHandle.absent(); }
	public CellHandle getCell(int row, int col) throws CellNotFoundException { throw WorkBookHandle.absent(); }
	public void removeCell(String address) { throw WorkBookHandle.absent(); }
	public CellHandle add(Object value, int row, int col) { throw WorkBookHandle.absent(); }
	public CellHandle add(Object value, String address) { throw WorkBookHandle.absent(); }
	public CellHandle fastAdd(Object value, int row, int col, int formatId) { throw WorkBookHandle.absent(); }
	public void setFastCellAdds(boolean fast) { throw WorkBookHandle.absent(); }
	public void insertRow(int row) { throw WorkBookHandle.absent(); }
	public void removeRow(int row) throws RowNotFoundException { throw WorkBookHandle.absent(); }
	public void insertCol(String col) { throw WorkBookHandle.absent(); }
	public void insertCol(int col) { throw WorkBookHandle.absent(); }
	public void removeCol(String col, boolean shiftLeft) throws ColumnNotFoundException { throw WorkBookHandle.absent(); }
}
