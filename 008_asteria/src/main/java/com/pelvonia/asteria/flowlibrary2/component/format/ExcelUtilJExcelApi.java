/*
 * Each call goes to one held delegate from the com.pelvonia.asteria.excel package, and what comes
 * back is converted to this package's types. Workbooks and sheets are wrapped in private adapters
 * that forward each call. Cell attributes are copied across in both directions by toExcel and
 * fromExcel, with maskOf rebuilding the attribute mask from the has-flags. A null from the
 * delegate stays null, and the delegate's unsupported-file exception is rethrown as this package's
 * own type with the same message.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.io.IOException;

/**
 * ExcelUtil backed by JExcelApi. Workbooks are handled by com.pelvonia.asteria.excel's
 * JExcelApi implementation; this class adapts its workbooks, sheets, colours and cell
 * attributes to the types of this package.
 */
public class ExcelUtilJExcelApi extends ExcelUtil {

	/**
	 * Created with the adapter and never replaced, so initialize, terminate and every workbook
	 * opened act on this one instance.
	 */
	private com.pelvonia.asteria.excel.ExcelUtilJExcelApi _util = new com.pelvonia.asteria.excel.ExcelUtilJExcelApi();

	@Override
	public boolean initialize() {
		return _util.initialize();
	}

	@Override
	public void terminate() {
		_util.terminate();
	}

	@Override
	public boolean booleanSupported() {
		return _util.booleanSupported();
	}

	@Override
	public boolean dateSupported() {
		return _util.dateSupported();
	}

	@Override
	public ExcelWorkbook openWorkbook(byte[] data, boolean readOnly) throws IOException {
		// An IOException from the delegate passes through unchanged; only the unsupported-file
		// case is translated, keeping its message.
		try {
			return wrap(_util.openWorkbook(data, readOnly));
		} catch (com.pelvonia.asteria.excel.ExcelUtil.UnsupportedExcelFileException e) {
			throw new UnsupportedExcelFileException(e.getMessage());
		}
	}

	@Override
	public ExcelWorkbook openWorkbook(String path, boolean readOnly) throws IOException {
		try {
			return wrap(_util.openWorkbook(path, readOnly));
		} catch (com.pelvonia.asteria.excel.ExcelUtil.UnsupportedExcelFileException e) {
			throw new UnsupportedExcelFileException(e.getMessage());
		}
	}

	/**
	 * A null workbook stays null rather than becoming a wrapper around null, so callers can keep
	 * testing the result for null.
	 */
	private static ExcelWorkbook wrap(com.pelvonia.asteria.excel.ExcelWorkbook book) {
		return (book == null) ? null : new ExcelWorkbookImpl(book);
	}

	private static ExcelWorksheet wrap(com.pelvonia.asteria.excel.ExcelWorksheet sheet) {
		return (sheet == null) ? null : new ExcelWorksheetImpl(sheet);
	}

	/**
	 * Sheets returned here go through the outer wrap overload, so a null sheet from the delegate
	 * reaches the caller as null.
	 */
	private static class ExcelWorkbookImpl implements ExcelWorkbook {
		private com.pelvonia.asteria.excel.ExcelWorkbook _book;

		ExcelWorkbookImpl(com.pelvonia.asteria.excel.ExcelWorkbook book) {
			_book = book;
		}

		/**
		 * The flags go to the delegate as given, and its byte array is returned unchanged.
		 */
		public byte[] close(String file, boolean isCheckedFile, boolean isCheckedBytes) throws IOException {
			return _book.close(file, isCheckedFile, isCheckedBytes);
		}

		public ExcelWorksheet getWorksheet(String worksheet) {
			return wrap(_book.getWorksheet(worksheet));
		}

		public ExcelWorksheet createWorksheet(String sheetName) {
			return wrap(_book.createWorksheet(sheetName));
		}

		public ExcelWorksheet copyWorksheet(String sourceSheetName, String newSheetName) {
			return wrap(_book.copyWorksheet(sourceSheetName, newSheetName));
		}

		public void setAutoCalculation(boolean enable) {
			_book.setAutoCalculation(enable);
		}

		public void setRoundUpFormula(boolean enable) {
			_book.setRoundUpFormula(enable);
		}
	}

	private static class ExcelWorksheetImpl implements ExcelWorksheet {
		private com.pelvonia.asteria.excel.ExcelWorksheet _sheet;

		ExcelWorksheetImpl(com.pelvonia.asteria.excel.ExcelWorksheet sheet) {
			_sheet = sheet;
		}

		public String getSheetName() {
			return _sheet.getSheetName();
		}

		public Object getValue(String position) {
			return _sheet.getValue(position);
		}

		/**
		 * The setter is converted by toExcel first; a null setter reaches the delegate as null.
		 */
		public boolean setValue(String position, Object val, ExcelCellAttributes setter) {
			return _sheet.setValue(position, val, toExcel(setter));
		}

		public boolean clearValue(String position) {
			return _sheet.clearValue(position);
		}

		public ExcelCellAttributes getAttrbutes(String position, int selectparam) {
			// The same selectparam becomes the mask of the returned attributes, so the result
			// reports what was asked for.
			return fromExcel(_sheet.getAttrbutes(position, selectparam), selectparam);
		}
	}

	/**
	 * The attribute mask bits of both packages have the same values.
	 */
	private static com.pelvonia.asteria.excel.ExcelCellAttributes toExcel(ExcelCellAttributes a) {
		// Null in gives null out, so setValue can be called without attributes.
		if (a == null) {
			return null;
		}
		// The mask is rebuilt from the has-flags rather than copied, which works because both
		// packages use the same bit values.
		com.pelvonia.asteria.excel.ExcelCellAttributes e = new com.pelvonia.asteria.excel.ExcelCellAttributes(maskOf(a));
		// A colour is copied only when it is flagged and non-null, and it crosses by index: the
		// delegate gets its own colour with the same index.
		if (a.hasBackgroundColor() && a.getBackgroundColor() != null) {
			e.setBackgroundColor(com.pelvonia.asteria.excel.ExcelColor.getColor(a.getBackgroundColor().getIndex()));
		}
		if (a.hasForegroundColor() && a.getForegroundColor() != null) {
			e.setForegroundColor(com.pelvonia.asteria.excel.ExcelColor.getColor(a.getForegroundColor().getIndex()));
		}
		if (a.hasFontName()) {
			e.setFontName(a.getFontName());
		}
		if (a.hasFontSize()) {
			e.setFontSize(a.getFontSize());
		}
		if (a.hasFontStyle()) {
			e.setFontStyle(a.getFontStyle());
		}
		if (a.hasFormatPattern()) {
			e.setFormatPattern(a.getFormatPattern());
		}
		if (a.hasFormula()) {
			e.setFormula(a.getFormula());
		}
		if (a.hasComment()) {
			e.setComment(a.getComment());
		}
		return e;
	}

	private static ExcelCellAttributes fromExcel(com.pelvonia.asteria.excel.ExcelCellAttributes e, int mask) {
		if (e == null) {
			return null;
		}
		// The mask comes from the caller's selectparam, not from the delegate's object.
		ExcelCellAttributes a = new ExcelCellAttributes(mask);
		if (e.getBackgroundColor() != null) {
			a.setBackgroundColor(ExcelColor.getColor(e.getBackgroundColor().getIndex()));
		}
		if (e.getForegroundColor() != null) {
			a.setForegroundColor(ExcelColor.getColor(e.getForegroundColor().getIndex()));
		}
		// These fields are copied whatever the mask says; only the colours need a null check,
		// because their index is read.
		a.setFontName(e.getFontName());
		a.setFontSize(e.getFontSize());
		a.setFontStyle(e.getFontStyle());
		a.setFormatPattern(e.getFormatPattern());
		a.setFormula(e.getFormula());
		a.setComment(e.getComment());
		return a;
	}

	/**
	 * For example, attributes flagged only for font name and comment give CELLATTR_FONT_NAME |
	 * CELLATTR_COMMENT.
	 */
	private static int maskOf(ExcelCellAttributes a) {
		int mask = 0;
		if (a.hasBackgroundColor()) mask |= ExcelCellAttributes.CELLATTR_BACKGROUND_COLOR;
		if (a.hasForegroundColor()) mask |= ExcelCellAttributes.CELLATTR_FOREGROUND_COLOR;
		if (a.hasFontName()) mask |= ExcelCellAttributes.CELLATTR_FONT_NAME;
		if (a.hasFontSize()) mask |= ExcelCellAttributes.CELLATTR_FONT_SIZE;
		if (a.hasFontStyle()) mask |= ExcelCellAttributes.CELLATTR_FONT_STYLE;
		if (a.hasFormatPattern()) mask |= ExcelCellAttributes.CELLATTR_FORMAT;
		if (a.hasFormula()) mask |= ExcelCellAttributes.CELLATTR_FORMULA;
		if (a.hasComment()) mask |= ExcelCellAttributes.CELLATTR_COMMENT;
		return mask;
	}
}
