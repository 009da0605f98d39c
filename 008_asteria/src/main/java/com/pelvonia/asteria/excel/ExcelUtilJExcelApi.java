/*
 * Implements ExcelUtil on JExcelApi for .xls data. openWorkbook turns a path or a byte array into
 * an ExcelWorkbookImpl, which hands out ExcelWorksheetImpl views of its sheets. The views read
 * cells and, when the workbook is writable, write them into a WritableWorkbook that serializes
 * into an in-memory buffer. close then delivers the result, or the original bytes when read-only,
 * to a file, a returned array or a stream. toRowCol turns A1 addresses into zero-based row and
 * column; JExcelApi takes them column first. The views read the workbook's merge and rounding
 * flags on each call.
 */
package com.pelvonia.asteria.excel;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.FormulaCell;
import jxl.Hyperlink;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.biff.formula.FormulaException;
import jxl.format.Border;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.read.biff.BiffException;
import jxl.write.DateTime;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableHyperlink;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * ExcelUtil backed by JExcelApi. It handles only the binary .xls format. A read-only workbook is
 * read directly; otherwise a writable copy is built and serialized on close. JExcelApi does not
 * evaluate formulas, so formula cells give the result saved in the file.
 */
public class ExcelUtilJExcelApi extends ExcelUtil {

	/**
	 * Loads jxl.Workbook by name, so a missing JExcelApi library gives false instead of a
	 * class-loading error later.
	 */
	public boolean isAvailable() {
		try {
			Class.forName("jxl.Workbook");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	public boolean initialize() {
		return true;
	}

	public void terminate() {
	}

	public boolean dateSupported() {
		return true;
	}

	public boolean booleanSupported() {
		return true;
	}

	/**
	 * Settings used to read workbooks; subclasses may change them.
	 */
	protected WorkbookSettings createWorkbookSettings() {
		WorkbookSettings ws = new WorkbookSettings();
		ws.setSuppressWarnings(true);
		return ws;
	}

	/**
	 * Null bytes create a new workbook holding one empty sheet.
	 */
	public ExcelWorkbook openWorkbook(byte[] inputBytes, boolean readOnly) throws IOException {
		// OOXML data is rejected before JExcelApi tries to parse it as BIFF.
		if (inputBytes != null && ExcelUtil.isOOXML(inputBytes)) {
			throw new UnsupportedExcelFileException("xlsx format is not supported.");
		}
		WorkbookSettings ws = createWorkbookSettings();
		Workbook source = null;
		if (inputBytes != null) {
			try {
				// A BiffException, meaning the bytes are not a workbook JExcelApi can read,
				// becomes UnsupportedExcelFileException. I/O errors pass through unchanged.
				source = Workbook.getWorkbook(new ByteArrayInputStream(inputBytes), ws);
			} catch (BiffException e) {
				throw new UnsupportedExcelFileException(e.getMessage());
			}
		}
		// Only an existing source can be read-only. Null bytes with readOnly set still produce a
		// new writable workbook.
		if (readOnly && source != null) {
			return new ExcelWorkbookImpl(source, null, null, inputBytes);
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		WritableWorkbook book;
		if (source == null) {
			// A new workbook starts with "Sheet1" at index 0, so it is never without a sheet;
			// removeWorksheet keeps that rule.
			book = Workbook.createWorkbook(buffer, ws);
			book.createSheet("Sheet1", 0);
		} else {
			// The writable copy is built from the source, and the source is kept so that close can
			// close it.
			book = Workbook.createWorkbook(buffer, source, ws);
		}
		return new ExcelWorkbookImpl(source, book, buffer, inputBytes);
	}

	/**
	 * A null path or a path that does not exist yields a new workbook instead of an error.
	 */
	public ExcelWorkbook openWorkbook(String filepath, boolean readOnly) throws IOException {
		if (filepath == null) {
			return openWorkbook((byte[])null, readOnly);
		}
		// The extension check rejects .xlsx before any reading. Other names are checked by content
		// in the byte-array overload.
		if (filepath.toLowerCase().endsWith(".xlsx")) {
			throw new UnsupportedExcelFileException("xlsx format is not supported.");
		}
		File inputFile = new File(filepath);
		if (!inputFile.exists()) {
			return openWorkbook((byte[])null, readOnly);
		}
		// The buffer is sized from the file length, cast to int.
		byte[] inputBytes = new byte[(int)inputFile.length()];
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(inputFile));
		try {
			int off = 0;
			int n;
			// read may return fewer bytes than asked, so the loop continues until the buffer is
			// full or read returns no more data.
			while (off < inputBytes.length && (n = is.read(inputBytes, off, inputBytes.length - off)) > 0) {
				off += n;
			}
			// If fewer bytes arrive than the file length promised, an error is thrown rather than
			// parsing a truncated workbook.
			if (off < inputBytes.length) {
				throw new IOException("cannot read " + filepath);
			}
		} finally {
			is.close();
		}
		return openWorkbook(inputBytes, readOnly);
	}

	/**
	 * Splits an A1 address, optionally with $ signs, into a zero-based {row, column}; null when
	 * it is not an address.
	 */
	static int[] toRowCol(String addr) {
		if (addr == null) {
			return null;
		}
		// Normalising first makes "$b$12" become "B12".
		String a = addr.replace("$", "").trim().toUpperCase();
		int i = 0;
		int col = 0;
		while (i < a.length() && a.charAt(i) >= 'A' && a.charAt(i) <= 'Z') {
			// Letters are read as base 26 with A=1: "AB" gives 1*26+2=28, which becomes column
			// index 27.
			col = col * 26 + (a.charAt(i) - 'A' + 1);
			i++;
		}
		// Text with no leading letters, such as "12", or with no digits, such as "AB", is not an
		// address.
		if (i == 0 || i == a.length()) {
			return null;
		}
		try {
			int row = Integer.parseInt(a.substring(i));
			// Row numbers start at 1, so "A0" and "A-1" give null, while "C5" gives {4, 2}.
			if (row < 1) {
				return null;
			}
			return new int[] { row - 1, col - 1 };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Either a read-only workbook (book null) or a writable one built on the buffer.
	 */
	private static class ExcelWorkbookImpl implements ExcelWorkbook {
		/**
		 * Null for a new workbook.
		 */
		private Workbook _source;
		/**
		 * Null for a read-only workbook; isWritable tests this field.
		 */
		private WritableWorkbook _book;
		/**
		 * Receives _book's serialized bytes when close calls write.
		 */
		private ByteArrayOutputStream _buffer;
		/**
		 * The bytes originally opened; a read-only close returns them as they are.
		 */
		private byte[] _inputBytes;
		/**
		 * Read by ExcelWorksheetImpl.getValue and findCell on every call, so a change applies to
		 * views already handed out.
		 */
		private boolean _roundUpFormula = false;
		private boolean _mergedCellValueFromParent = false;

		ExcelWorkbookImpl(Workbook source, WritableWorkbook book, ByteArrayOutputStream buffer, byte[] inputBytes) {
			_source = source;
			_book = book;
			_buffer = buffer;
			_inputBytes = inputBytes;
		}

		boolean isWritable() {
			return _book != null;
		}

		/**
		 * A read-only workbook returns, and saves, the bytes it was read from.
		 */
		public byte[] close(String filepath, boolean bSave, boolean bGetBytes) throws IOException {
			byte[] bytes = new byte[0];
			if (_book != null) {
				try {
					// write must come before close, because it is write that serializes the
					// workbook into _buffer. A WriteException is rethrown as an IOException.
					_book.write();
					_book.close();
				} catch (jxl.write.WriteException e) {
					throw new IOException(e.getMessage(), e);
				}
				bytes = _buffer.toByteArray();
			} else if (_inputBytes != null) {
				bytes = _inputBytes;
			}
			// The source is closed only after the writable copy has been written.
			if (_source != null) {
				_source.close();
			}
			if (bSave) {
				final File file = new File(filepath);
				File parent = file.getParentFile();
				// Missing parent directories are created; if that fails, an IOException is thrown
				// before any file is opened.
				if (parent != null && !parent.exists() && !parent.mkdirs()) {
					throw new IOException("cannot create directory," + parent.getAbsolutePath());
				}
				final FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(bytes);
				} finally {
					fos.close();
				}
			}
			// The bytes are produced in every case, because writing happens regardless. They are
			// returned only when saving or when asked for; otherwise an empty array is returned.
			return (bSave || bGetBytes) ? bytes : new byte[0];
		}

		public void close(String filepath, boolean bSave, boolean bGetBytes, OutputStream outputStream) throws IOException {
			byte[] bytes = close(filepath, bSave, bGetBytes);
			// The stream receives the bytes only when bGetBytes is set; saving to a file alone
			// writes nothing to it.
			if (outputStream != null && bGetBytes) {
				outputStream.write(bytes);
			}
		}

		private Sheet[] sheets() {
			// A writable workbook is read through _book, so edits show up in sheet lists and
			// lookups.
			return (_book != null) ? _book.getSheets() : _source.getSheets();
		}

		public int getWorksheetCount() {
			return sheets().length;
		}

		public ExcelWorksheet[] getWorksheets() {
			Sheet[] sheets = sheets();
			// No sheets gives null here, whereas getWorksheetNames gives an empty array.
			if (sheets == null || sheets.length == 0) {
				return null;
			}
			ExcelWorksheet[] worksheets = new ExcelWorksheet[sheets.length];
			for (int i = 0; i < sheets.length; i++) {
				worksheets[i] = new ExcelWorksheetImpl(this, sheets[i]);
			}
			return worksheets;
		}

		public String[] getWorksheetNames() {
			Sheet[] sheets = sheets();
			String[] names = new String[sheets.length];
			for (int i = 0; i < sheets.length; i++) {
				names[i] = sheets[i].getName();
			}
			return names;
		}

		private int indexOf(String sheetName) {
			Sheet[] sheets = sheets();
			for (int i = 0; i < sheets.length; i++) {
				// Names are compared exactly, with case, and the first match wins.
				if (sheets[i].getName().equals(sheetName)) {
					return i;
				}
			}
			return -1;
		}

		public boolean hasWorksheet(String sheetName) {
			return indexOf(sheetName) != -1;
		}

		public ExcelWorksheet getWorksheet(String sheetName) {
			int i = indexOf(sheetName);
			// Each call wraps the sheet in a new view. Views hold only the workbook and the sheet,
			// so several views of one sheet behave the same.
			return (i == -1) ? null : new ExcelWorksheetImpl(this, sheets()[i]);
		}

		/**
		 * Null for a read-only workbook or a name already in use.
		 */
		public ExcelWorksheet createWorksheet(String sheetName) {
			if (_book == null || hasWorksheet(sheetName)) {
				return null;
			}
			return new ExcelWorksheetImpl(this, _book.createSheet(sheetName, _book.getNumberOfSheets()));
		}

		/**
		 * The copy is added at the end. Null for a read-only workbook, an unknown source or a
		 * target name already in use.
		 */
		public ExcelWorksheet copyWorksheet(String fromName, String toName) {
			if (_book == null || !hasWorksheet(fromName) || hasWorksheet(toName)) {
				return null;
			}
			// After copying, the copy is found by name so the caller gets a view of it.
			_book.copySheet(fromName, toName, _book.getNumberOfSheets());
			return getWorksheet(toName);
		}

		/**
		 * The workbook must keep at least one sheet.
		 */
		public boolean removeWorksheet(String sheetName) {
			int i = indexOf(sheetName);
			// Removal is refused for a read-only workbook, an unknown name, or the last remaining
			// sheet.
			if (_book == null || i == -1 || _book.getNumberOfSheets() <= 1) {
				return false;
			}
			_book.removeSheet(i);
			return true;
		}

		public void setAutoCalculation(boolean bAuto) {
			// JExcelApi does not evaluate formulas; the saved results are always used.
		}

		public void setForceFormulaRecalculation(boolean bRecalculate) {
			// JExcelApi does not evaluate formulas.
		}

		public void setRoundUpFormula(boolean bRoundUp) {
			_roundUpFormula = bRoundUp;
		}

		public void setMergedCellValueFromParent(boolean bParent) {
			_mergedCellValueFromParent = bParent;
		}

		/**
		 * The range is written as "Sheet!A1:B2" or "Sheet!A1"; other forms are ignored.
		 */
		public void createNamedRange(String rangeName, String range) {
			if (_book == null || range == null) {
				return;
			}
			// The area is taken after the last '!'. A result of 0 or less means there is no '!' or
			// the sheet name is empty.
			int bang = range.lastIndexOf('!');
			if (bang <= 0) {
				return;
			}
			String sheetName = range.substring(0, bang);
			// Quotes around the sheet name are removed: "'My Sheet'!A1:B2" names the sheet My
			// Sheet.
			if (sheetName.length() > 1 && sheetName.startsWith("'") && sheetName.endsWith("'")) {
				sheetName = sheetName.substring(1, sheetName.length() - 1);
			}
			WritableSheet sheet = _book.getSheet(sheetName);
			String area = range.substring(bang + 1);
			int colon = area.indexOf(':');
			int[] first = toRowCol(colon == -1 ? area : area.substring(0, colon));
			// A single address names a one-cell range.
			int[] last = (colon == -1) ? first : toRowCol(area.substring(colon + 1));
			if (sheet == null || first == null || last == null) {
				return;
			}
			// addNameArea takes columns before rows: "Sheet1!B2:C4" covers columns 1 to 2 and rows
			// 1 to 3.
			_book.addNameArea(rangeName, sheet, first[1], first[0], last[1], last[0]);
		}

		public void calculateFormulas() {
			// JExcelApi does not evaluate formulas.
		}
	}

	private static class ExcelWorksheetImpl implements ExcelWorksheet {
		private ExcelWorkbookImpl _book;
		private Sheet _sheet;

		ExcelWorksheetImpl(ExcelWorkbookImpl book, Sheet sheet) {
			_book = book;
			_sheet = sheet;
		}

		public String getSheetName() {
			return _sheet.getName();
		}

		/**
		 * Null when the address is outside the used area.
		 */
		private Cell findCell(String addr) {
			int[] rc = toRowCol(addr);
			// Addresses past the sheet's row or column count give null instead of calling getCell.
			if (rc == null || rc[0] >= _sheet.getRows() || rc[1] >= _sheet.getColumns()) {
				return null;
			}
			Cell cell = _sheet.getCell(rc[1], rc[0]);
			// With the flag set, any cell inside a merged range resolves to that range's top-left
			// cell, which holds the value. B3 inside a merge of A2:C4 reads A2.
			if (_book._mergedCellValueFromParent) {
				Range[] ranges = _sheet.getMergedCells();
				for (int i = 0; i < ranges.length; i++) {
					Cell tl = ranges[i].getTopLeft();
					Cell br = ranges[i].getBottomRight();
					if (rc[0] >= tl.getRow() && rc[0] <= br.getRow() && rc[1] >= tl.getColumn() && rc[1] <= br.getColumn()) {
						return tl;
					}
				}
			}
			return cell;
		}

		/**
		 * The displayed text of the cell, or null for a missing or empty cell.
		 */
		public String getFormattedValue(String addr) {
			Cell cell = findCell(addr);
			if (cell == null || cell.getType() == CellType.EMPTY) {
				return null;
			}
			return cell.getContents();
		}

		/**
		 * A missing or empty cell gives null, an error cell too. Whole-valued numbers come back
		 * as Long, other numbers as Double; formula results follow the same rules.
		 */
		public Object getValue(String addr) {
			Cell cell = findCell(addr);
			if (cell == null) {
				return null;
			}
			CellType type = cell.getType();
			// Checked in order: text, then boolean, date and number, each counting its formula
			// form as well. Any other type ends in null.
			if (type == CellType.LABEL || type == CellType.STRING_FORMULA) {
				return cell.getContents();
			} else if (type == CellType.BOOLEAN || type == CellType.BOOLEAN_FORMULA) {
				return Boolean.valueOf(((jxl.BooleanCell)cell).getValue());
			} else if (type == CellType.DATE || type == CellType.DATE_FORMULA) {
				return ((DateCell)cell).getDate();
			} else if (type == CellType.NUMBER || type == CellType.NUMBER_FORMULA) {
				double d = ((jxl.NumberCell)cell).getValue();
				boolean formula = (type == CellType.NUMBER_FORMULA);
				// Rounding applies only to formula results when setRoundUpFormula is on and the
				// decimal text is longer than 15 characters. For example, 0.30000000000000004 has
				// 19 characters, so it goes through round16.
				if (formula && _book._roundUpFormula && String.valueOf(d).length() > 15) {
					d = round16(d).doubleValue();
				}
				// A whole value comes back as Long: 3.0 gives 3L.
				if (d == (long)d) {
					return Long.valueOf((long)d);
				}
				// A positive formula result of at least 1e7, or from 1e-9 up to but not including
				// 1e-3, comes back as a plain-notation String rather than a Double. For example,
				// 0.0005, whose String.valueOf is "5.0E-4", becomes "0.00050".
				if (formula && (d >= 10000000.0 || (d < 1.0E-3 && d >= 1.0E-9))) {
					return new BigDecimal(String.valueOf(d)).toPlainString();
				}
				return Double.valueOf(d);
			}
			return null;
		}

		public boolean existRow(int row) {
			// A row counts as existing only inside the used rows and only when at least one of its
			// cells is not empty.
			if (row < 0 || row >= _sheet.getRows()) {
				return false;
			}
			Cell[] cells = _sheet.getRow(row);
			for (int i = 0; i < cells.length; i++) {
				if (cells[i].getType() != CellType.EMPTY) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Writes the value keeping the cell's format unless attributes replace it. False for a
		 * read-only workbook, a bad address, formula or hyperlink, or a write failure.
		 */
		public boolean setValue(String addr, Object value, ExcelCellAttributes attr) {
			int[] rc = toRowCol(addr);
			// Writability is checked first; only after that is the sheet cast to WritableSheet,
			// and writable views are built over _book's sheets.
			if (!_book.isWritable() || rc == null) {
				return false;
			}
			WritableSheet sheet = (WritableSheet)_sheet;
			int row = rc[0];
			int col = rc[1];
			CellFormat oldFormat = null;
			// The old format can only be read inside the used area; outside it, the cell gets
			// either the attribute format or none.
			if (row < sheet.getRows() && col < sheet.getColumns()) {
				oldFormat = sheet.getCell(col, row).getCellFormat();
			}
			try {
				WritableCellFormat format = null;
				if (attr != null && attr.hasCellFormat()) {
					// The attribute format starts as a copy of the old format, so settings the
					// attributes leave out are kept.
					format = (oldFormat == null) ? new WritableCellFormat() : new WritableCellFormat(oldFormat);
					format = updateFormat(format, attr);
				}
				CellFormat useFormat = (format != null) ? format : oldFormat;
				WritableCell cell;
				if (attr != null && attr.hasFormula()) {
					String formula = attr.getFormula();
					// A leading "=" is dropped: "=SUM(A1:A3)" is stored as "SUM(A1:A3)".
					if (formula.startsWith("=")) {
						formula = formula.substring(1);
					}
					cell = (useFormat == null) ? new Formula(col, row, formula) : new Formula(col, row, formula, useFormat);
				} else {
					cell = createCell(col, row, value, useFormat);
				}
				// addCell puts the new cell in place of whatever was at that address.
				sheet.addCell(cell);
				if (attr != null && attr.hasHyperlink()) {
					String link = attr.getHyperlink();
					URL url;
					try {
						url = new URL(link);
					} catch (MalformedURLException e) {
						// The cell has already been written at this point; the false result
						// concerns only the hyperlink.
						return false;
					}
					sheet.addHyperlink(new WritableHyperlink(col, row, url));
				}
			} catch (jxl.write.WriteException e) {
				return false;
			}
			return true;
		}

		private static WritableCell createCell(int col, int row, Object value, CellFormat format) {
			// Numbers are written as double, Booleans and Dates keep their type, and anything else
			// is written as text from toString. A null value becomes an empty label.
			if (value instanceof Number) {
				double d = ((Number)value).doubleValue();
				return (format == null) ? new jxl.write.Number(col, row, d) : new jxl.write.Number(col, row, d, format);
			} else if (value instanceof Boolean) {
				boolean b = ((Boolean)value).booleanValue();
				return (format == null) ? new jxl.write.Boolean(col, row, b) : new jxl.write.Boolean(col, row, b, format);
			} else if (value instanceof Date) {
				if (format == null) {
					return new DateTime(col, row, (Date)value);
				}
				return new DateTime(col, row, (Date)value, format);
			}
			String s = (value == null) ? "" : value.toString();
			return (format == null) ? new Label(col, row, s) : new Label(col, row, s, format);
		}

		/**
		 * Applies only attributes marked present. Only indexed colours are used; RGB colours fall
		 * back to a white background and a black font. Style bit 1 sets bold, bit 2 italic.
		 */
		private static WritableCellFormat updateFormat(WritableCellFormat format, ExcelCellAttributes attr) throws jxl.write.WriteException {
			if (attr.hasBackgroundColor()) {
				ExcelColor c = attr.getBackgroundColor();
				int index = (c instanceof ExcelColorIndexed) ? c.getIndex() : ExcelColor.getWhiteColor().getIndex();
				format.setBackground(Colour.getInternalColour(index));
			}
			if (attr.hasFontFormat() || attr.hasDecorationFormat()) {
				// The new font starts as a copy of the format's current font, so font settings not
				// given in the attributes stay.
				WritableFont font = new WritableFont(format.getFont());
				if (attr.hasForegroundColor()) {
					ExcelColor c = attr.getForegroundColor();
					int index = (c instanceof ExcelColorIndexed) ? c.getIndex() : ExcelColor.getBlackColor().getIndex();
					font.setColour(Colour.getInternalColour(index));
				}
				if (attr.hasFontName()) {
					// Setting a name builds a new font, so the size, style and other settings
					// below apply to that copy.
					font = copyWithName(font, attr.getFontName());
				}
				if (attr.hasFontSize()) {
					font.setPointSize(attr.getFontSize());
				}
				if (attr.hasFontStyle()) {
					int style = attr.getFontStyle();
					font.setBoldStyle((style & ExcelCellAttributes.BOLD) != 0 ? WritableFont.BOLD : WritableFont.NO_BOLD);
					font.setItalic((style & ExcelCellAttributes.ITALIC) != 0);
				}
				if (attr.hasStruckOut()) {
					font.setStruckout(attr.getStruckOut());
				}
				if (attr.hasUnderlineStyle()) {
					font.setUnderlineStyle(UnderlineStyle.getStyle(attr.getUnderlineStyle()));
				}
				format.setFont(font);
			}
			if (attr.hasFormatPattern()) {
				// The display format is fixed at construction, so a patterned format is built and
				// the other settings are carried over.
				WritableCellFormat patterned = new WritableCellFormat(new WritableFont(format.getFont()), new jxl.write.NumberFormat(attr.getFormatPattern()));
				// These copies carry the earlier settings over to the patterned format: background
				// and pattern, the colour and line of all four borders, orientation, indentation,
				// shrink-to-fit, locking, alignment and wrapping.
				patterned.setBackground(format.getBackgroundColour(), format.getPattern());
				Border[] sides = { Border.LEFT, Border.RIGHT, Border.TOP, Border.BOTTOM };
				for (int i = 0; i < sides.length; i++) {
					patterned.setBorder(sides[i], format.getBorderLine(sides[i]), format.getBorderColour(sides[i]));
				}
				patterned.setOrientation(format.getOrientation());
				patterned.setIndentation(format.getIndentation());
				patterned.setShrinkToFit(format.isShrinkToFit());
				patterned.setLocked(format.isLocked());
				patterned.setAlignment(format.getAlignment());
				patterned.setVerticalAlignment(format.getVerticalAlignment());
				patterned.setWrap(format.getWrap());
				return patterned;
			}
			return format;
		}

		private static WritableFont copyWithName(WritableFont font, String name) throws jxl.write.WriteException {
			// Bold weight becomes either BOLD or NO_BOLD, with 700 as the threshold; a weight of
			// 600, for example, becomes normal. Italic, underline, colour and strike-out are
			// copied.
			WritableFont named = new WritableFont(WritableFont.createFont(name), font.getPointSize(),
					font.getBoldWeight() >= 700 ? WritableFont.BOLD : WritableFont.NO_BOLD, font.isItalic(),
					font.getUnderlineStyle(), font.getColour());
			named.setStruckout(font.isStruckout());
			return named;
		}

		public boolean expandCellForImage(String address, String imageName) {
			// Images are not supported with JExcelApi.
			return false;
		}

		public boolean setImage(String address, int imageNum, String browserPath) {
			// Images are not supported with JExcelApi.
			return false;
		}

		public int expandRecord(int startRow, int startColumn, int endRow, int endColumn, String direction,
				int recordStart, int recordCount, int records) {
			// Record expansion is not supported with JExcelApi.
			return -1;
		}

		/**
		 * Keeps the cell's format by leaving an empty cell behind. Always true.
		 */
		public boolean clearValue(String address) {
			int[] rc = toRowCol(address);
			// An address with nothing to clear (read-only workbook, bad address, or outside the
			// used area) still counts as success.
			if (!_book.isWritable() || rc == null || rc[0] >= _sheet.getRows() || rc[1] >= _sheet.getColumns()) {
				return true;
			}
			WritableSheet sheet = (WritableSheet)_sheet;
			Cell old = sheet.getCell(rc[1], rc[0]);
			if (old.getType() == CellType.EMPTY) {
				return true;
			}
			CellFormat format = old.getCellFormat();
			try {
				if (format != null) {
					// A Blank cell with the old format replaces the value and keeps the cell's
					// appearance.
					sheet.addCell(new jxl.write.Blank(rc[1], rc[0], format));
				} else {
					sheet.addCell(new jxl.write.Blank(rc[1], rc[0]));
				}
			} catch (jxl.write.WriteException e) {
			}
			return true;
		}

		/**
		 * Null for a missing cell. Only the parts selected by mask are filled in.
		 */
		public ExcelCellAttributes getAttrbutes(String address, int mask) {
			Cell cell = findCell(address);
			if (cell == null) {
				return null;
			}
			ExcelCellAttributes attr = new ExcelCellAttributes(mask);
			CellFormat format = cell.getCellFormat();
			// Colours that ExcelColor does not know fall back to a white background and a black
			// font.
			if (attr.hasCellFormat() && format != null) {
				ExcelColor bg = ExcelColor.getColor(format.getBackgroundColour().getValue());
				attr.setBackgroundColor(bg != null ? bg : ExcelColor.getWhiteColor());
				jxl.format.Font font = format.getFont();
				ExcelColor fg = ExcelColor.getColor(font.getColour().getValue());
				attr.setForegroundColor(fg != null ? fg : ExcelColor.getBlackColor());
				attr.setFontName(font.getName());
				attr.setFontSize(font.getPointSize());
				// The style is a sum: a weight of 700 or more adds BOLD, and italic adds ITALIC.
				attr.setFontStyle((font.getBoldWeight() >= 700 ? ExcelCellAttributes.BOLD : 0) + (font.isItalic() ? ExcelCellAttributes.ITALIC : 0));
				attr.setStruckOut(font.isStruckout());
				attr.setUnderlineStyle(font.getUnderlineStyle().getValue());
				attr.setFormatPattern(format.getFormat().getFormatString());
			}
			// Formula text is filled in only for formula cells; a FormulaException leaves it
			// unset.
			if (attr.hasFormula() && cell instanceof FormulaCell) {
				try {
					attr.setFormula(((FormulaCell)cell).getFormula());
				} catch (FormulaException e) {
				}
			}
			if (attr.hasHyperlink()) {
				Hyperlink[] links = _sheet.getHyperlinks();
				for (int i = 0; i < links.length; i++) {
					// The first URL hyperlink whose anchor row and column match the cell is used.
					// With merged-from-parent on, that cell is the merge's top-left cell.
					if (links[i].getRow() == cell.getRow() && links[i].getColumn() == cell.getColumn() && links[i].isURL()) {
						attr.setHyperlink(links[i].getURL().toString());
						break;
					}
				}
			}
			return attr;
		}
	}
}
