/*
 * Stand-in for com.extentech.ExtenXLS.CellHandle of ExtenXLS (Extentech), a commercial Excel
 * library that no public registry serves. Only the members the project calls are present; they
 * hand on to an Apache POI cell.
 */
package com.extentech.ExtenXLS;

import com.extentech.formats.XLS.CellTypeMismatchException;
import com.extentech.formats.XLS.FormulaNotFoundException;
import com.extentech.formats.XLS.FunctionNotSupportedException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaParsingWorkbook;
import org.apache.poi.ss.formula.FormulaRenderingWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.WorkbookDependentFormula;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.NamePtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CellHandle {

	// Cell types as the project compares them; 4 and 6 are types it does not name.
	private static final int TYPE_BLANK = -1;
	private static final int TYPE_STRING = 0;
	private static final int TYPE_FLOAT = 1;
	private static final int TYPE_INT = 2;
	private static final int TYPE_FORMULA = 3;
	private static final int TYPE_BOOLEAN = 4;
	private static final int TYPE_ERROR = 6;

	final WorkSheetHandle sheet;
	final Cell cell;

	CellHandle(WorkSheetHandle sheet, Cell cell) {
		this.sheet = sheet;
		this.cell = cell;
	}

	/**
	 * A number is an int cell when it is whole and fits an int, otherwise a float cell.
	 */
	public int getCellType() {
		switch (cell.getCellType()) {
		case STRING:
			return TYPE_STRING;
		case NUMERIC:
			double d = cell.getNumericCellValue();
			return d == (int) d ? TYPE_INT : TYPE_FLOAT;
		case FORMULA:
			return TYPE_FORMULA;
		case BOOLEAN:
			return TYPE_BOOLEAN;
		case ERROR:
			return TYPE_ERROR;
		default:
			return TYPE_BLANK;
		}
	}

	public int getRowNum() {
		return cell.getRowIndex();
	}

	public int getColNum() {
		return cell.getColumnIndex();
	}

	/**
	 * A String, Double or Boolean; "" for a blank cell, the error text such as "#DIV/0!" for an
	 * error. A formula gives its result, evaluated now unless the workbook calculates explicitly.
	 */
	public Object getVal() {
		CellType type = cell.getCellType();
		if (type == CellType.FORMULA) {
			if (sheet.book.calculatesAlways()) {
				sheet.book.evaluator().evaluateFormulaCell(cell);
			}
			type = cell.getCachedFormulaResultType();
		}
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			return Double.valueOf(cell.getNumericCellValue());
		case BOOLEAN:
			return Boolean.valueOf(cell.getBooleanCellValue());
		case ERROR:
			return FormulaError.forInt(cell.getErrorCellValue()).getString();
		default:
			return "";
		}
	}

	/** The number the cell holds or a formula gives; NaN for text that is no number. */
	public double getDoubleVal() {
		Object val = getVal();
		if (val instanceof Double) {
			return ((Double) val).doubleValue();
		}
		try {
			return Double.parseDouble(String.valueOf(val));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * Puts a value in place of the cell's value or formula, keeping its format: null blanks the
	 * cell, numbers, booleans and dates go in as such, anything else as its text.
	 */
	public void setVal(Object value) throws CellTypeMismatchException {
		if (cell.getCellType() == CellType.FORMULA) {
			cell.removeFormula();
		}
		if (value == null) {
			cell.setBlank();
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			cell.setCellValue(((Boolean) value).booleanValue());
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else if (value instanceof Calendar) {
			cell.setCellValue((Calendar) value);
		} else {
			cell.setCellValue(value.toString());
		}
		sheet.book.changed();
	}

	/** Sets a formula such as "=A1*2"; one POI cannot parse gives FunctionNotSupportedException. */
	public void setFormula(String formula) throws FunctionNotSupportedException {
		try {
			cell.setCellFormula(formula.startsWith("=") ? formula.substring(1) : formula);
		} catch (FormulaParseException e) {
			throw new FunctionNotSupportedException(e.getMessage());
		}
		sheet.book.changed();
	}

	public FormulaHandle getFormulaHandle() throws FormulaNotFoundException {
		if (cell.getCellType() != CellType.FORMULA) {
			throw new FormulaNotFoundException(new org.apache.poi.ss.util.CellReference(cell).formatAsString());
		}
		return new FormulaHandle(this);
	}

	public int getFormatId() {
		return cell.getCellStyle().getIndex();
	}

	public void setFormatId(int formatId) {
		cell.setCellStyle(sheet.book.wb.getCellStyleAt(formatId));
	}

	public FormatHandle getFormatHandle() {
		return new FormatHandle(this);
	}

	public void setFormatHandle(FormatHandle format) {
		cell.setCellStyle(format.style());
	}

	/** The address of the cell's link, or null. */
	public String getURL() {
		Hyperlink link = cell.getHyperlink();
		return link == null ? null : link.getAddress();
	}

	public void setURL(String url) {
		Hyperlink link = sheet.book.wb.getCreationHelper().createHyperlink(HyperlinkType.URL);
		link.setAddress(url);
		cell.setHyperlink(link);
	}

	/** The merged area the cell lies in, or null. */
	public CellRange getMergedCellRange() {
		for (CellRangeAddress area : sheet.sheet.getMergedRegions()) {
			if (area.isInRange(cell)) {
				return new CellRange(sheet, area);
			}
		}
		return null;
	}

	/**
	 * The formula cells of the workbook whose formulas refer to this cell, directly or through a
	 * named range.
	 */
	public List calculateAffectedCells() {
		Workbook wb = sheet.book.wb;
		FormulaParsingWorkbook parsing = wb instanceof HSSFWorkbook
				? HSSFEvaluationWorkbook.create((HSSFWorkbook) wb) : XSSFEvaluationWorkbook.create((XSSFWorkbook) wb);
		List<CellHandle> affected = new ArrayList<CellHandle>();
		for (Sheet s : wb) {
			for (Row r : s) {
				for (Cell c : r) {
					if (c.getCellType() == CellType.FORMULA && refersHere(parsing, wb.getSheetIndex(s), c.getCellFormula())) {
						affected.add(new CellHandle(new WorkSheetHandle(sheet.book, s), c));
					}
				}
			}
		}
		return affected;
	}

	private boolean refersHere(FormulaParsingWorkbook parsing, int sheetIndex, String formula) {
		Ptg[] ptgs;
		try {
			ptgs = FormulaParser.parse(formula, parsing, FormulaType.CELL, sheetIndex);
		} catch (FormulaParseException e) {
			return false;
		}
		String sheetName = sheet.book.wb.getSheetName(sheetIndex);
		for (Ptg ptg : ptgs) {
			String ref;
			if (ptg instanceof WorkbookDependentFormula) {
				ref = ((WorkbookDependentFormula) ptg).toFormulaString((FormulaRenderingWorkbook) parsing);
			} else if (ptg instanceof RefPtgBase || ptg instanceof AreaPtgBase) {
				ref = ptg.toFormulaString();
			} else {
				continue;
			}
			if (ptg instanceof NamePtg) {
				Name name = sheet.book.wb.getName(ref);
				if (name == null || name.getRefersToFormula() == null) {
					continue;
				}
				ref = name.getRefersToFormula();
			}
			String refSheet = sheetName;
			int bang = ref.lastIndexOf('!');
			if (bang >= 0) {
				refSheet = ref.substring(0, bang).replaceAll("^'|'$", "").replace("''", "'");
				ref = ref.substring(bang + 1);
			}
			try {
				if (refSheet.equals(sheet.getSheetName()) && CellRangeAddress.valueOf(ref).isInRange(cell)) {
					return true;
				}
			} catch (RuntimeException e) {
				// not a plain cell or area reference
			}
		}
		return false;
	}

	/**
	 * Removes the cell; without clearFormat the cell stays blank with its format.
	 */
	public void remove(boolean clearFormat) {
		if (clearFormat) {
			cell.getRow().removeCell(cell);
		} else {
			setVal(null);
		}
		sheet.book.changed();
	}
}
