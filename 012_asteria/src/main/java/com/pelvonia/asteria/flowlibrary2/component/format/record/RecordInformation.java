/*
 * Describes a record block in a template sheet: its rows and columns plus a band of rows to
 * repeat. From these it derives how many copies of the band are needed and which columns lie
 * outside the block.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.record;

import java.util.ArrayList;
import java.util.List;

public class RecordInformation {

	private int _startRow = 0;
	private int _endRow = 0;
	private int _startColumn = 0;
	private int _endColumn = 0;
	private int _copyStartRow = 0;
	private int _copyEndRow = 0;

	public RecordInformation(int startRow, int endRow, int startColumn, int endColumn, int copyStartRow,
			int copyEndRow) {

		this._startRow = startRow;
		this._endRow = endRow;
		this._startColumn = startColumn;
		this._endColumn = endColumn;
		this._copyStartRow = copyStartRow;
		this._copyEndRow = copyEndRow;
	}

	public int getStartColumn() {
		return this._startColumn;
	}

	public int getEndColumn() {
		return this._endColumn;
	}

	public int getCopyStartRow() {
		return this._copyStartRow;
	}

	public int getCopyEndRow() {
		return this._copyEndRow;
	}

	public int getRowSize() {
		return (this._endRow - this._startRow + 1);
	}

	/**
	 * Band copies needed for rowCount rows, rounded up. For block rows 5..7 (size 3), a band of 2
	 * and rowCount 8: (8 - 3) / 2 = 2 with remainder 1, so 3 copies. A rowCount at or below the
	 * size gives 0.
	 */
	public int getCopyCount(int rowCount) {

		if (this.getRowSize() >= rowCount)
			return 0;

		int count = (rowCount - getRowSize()) / copyRowCount();
		int mod = (rowCount - getRowSize()) % copyRowCount();
		if (mod > 0) {
			count++;
		}

		return count;
	}

	public int copyRowCount() {
		return (this._copyEndRow - this._copyStartRow + 1);
	}

	/**
	 * Indices below lastCellNo that fall outside startColumn..endColumn: lastCellNo 6 with columns
	 * 2..3 gives 0, 1, 4, 5.
	 */
	public Integer[] getCopyColumnList(int lastCellNo) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < lastCellNo; i++) {
			if (i < this._startColumn || i > this._endColumn) {
				list.add(i);
			}
		}
		return list.toArray(new Integer[list.size()]);
	}

}
