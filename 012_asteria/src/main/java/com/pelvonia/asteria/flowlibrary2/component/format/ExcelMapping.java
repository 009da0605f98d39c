/*
 * Holds cell, image and record mappings in insertion order. On first use it builds two execution
 * orderings: images by ascending _row0 and records by descending _row0. getShallowImageIndex and
 * getDeepRecordIndex map a position in those orderings back to the insertion index. Each ordering
 * is built once, when its list is still empty, so mappings added later are not included.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.util.ArrayList;
import java.util.List;

/**
 * Excel Mapping class
 * 
 */
public class ExcelMapping {
	private List<ExcelCellMapping> _arrCell = new ArrayList<ExcelCellMapping>();
	private List<ExcelImageMapping> _arrImage = new ArrayList<ExcelImageMapping>();
	private List<ExcelImageMapping> _execImageList = new ArrayList<ExcelImageMapping>();
	private List<ExcelRecordMapping> _arrRec = new ArrayList<ExcelRecordMapping>();
	private List<ExcelRecordMapping> _execRecList = new ArrayList<ExcelRecordMapping>();

	int getCellCount() {
		return _arrCell.size();
	}

	int getImageCount() {
		return _arrImage.size();
	}

	void addCellMapping(ExcelCellMapping ecm) {
		_arrCell.add(ecm);
	}

	void addImageMapping(ExcelImageMapping ecm) {
		_arrImage.add(ecm);
	}

	ExcelCellMapping getCellMapping(int i) {
		return _arrCell.get(i);
	}

	ExcelImageMapping getImageMapping(int i) {
		return _arrImage.get(i);
	}
	
	/**
	 * Builds the ordering by insertion sort. Equal rows keep insertion order because the
	 * comparison is strict. Example: rows 5, 2, 5 order as 2, 5, 5, so executeIndex 0 returns 1.
	 * An executeIndex outside the list throws IndexOutOfBoundsException.
	 */
	int getShallowImageIndex(int executeIndex) {
		if (_execImageList.size() == 0) {
			int newRow = 0;
			for (ExcelImageMapping mapping : _arrImage) {
				newRow = mapping._row0;
				boolean doAdd = true;
				for (int i=0; i<_execImageList.size(); i++) {
					int row = _execImageList.get(i)._row0;
					if (newRow < row) {
						_execImageList.add(i, mapping);
						doAdd = false;
						break;
					}
				}
				if (doAdd) {
					_execImageList.add(mapping);
				}
			}
		}
		return _arrImage.indexOf(_execImageList.get(executeIndex));
	}

	int getRecordCount() {
		return _arrRec.size();
	}
	
	/**
	 * Same scheme in descending row order. Example: rows 1, 4 order as 4, 1, so executeIndex 0
	 * returns 1.
	 */
	int getDeepRecordIndex(int executeIndex) {
		if (_execRecList.size() == 0) {
			int newRow = 0;
			for (ExcelRecordMapping mapping : _arrRec) {
				newRow = mapping._row0;
				boolean doAdd = true;
				for (int i=0; i<_execRecList.size(); i++) {
					int row = _execRecList.get(i)._row0;
					if (newRow > row) {
						_execRecList.add(i, mapping);
						doAdd = false;
						break;
					}
				}
				if (doAdd) {
					_execRecList.add(mapping);
				}
			}
		}
		return _arrRec.indexOf(_execRecList.get(executeIndex));
	}

	void addRecordMapping(ExcelRecordMapping erm) {
		_arrRec.add(erm);
	}

	ExcelRecordMapping getRecordMapping(int i) {
		return _arrRec.get(i);
	}

}
