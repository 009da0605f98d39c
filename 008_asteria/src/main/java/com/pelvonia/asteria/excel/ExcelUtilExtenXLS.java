/*
 * Adapts the ExtenXLS library to the ExcelUtil workbook, worksheet and cell-attribute interfaces,
 * and rejects OOXML (.xlsx) input. openWorkbook reads a file or byte array into a WorkBookHandle
 * and wraps it in ExcelWorkbookImpl. That wrapper hands out ExcelWorksheetImpl objects that share
 * its handle and its two reading flags, and getAttrbutes fills ExcelCellAttributesImpl objects
 * with format, formula and link data. initialize sets JVM-wide system properties for the license
 * key and duplicate-string sharing, and the existing comment there says the sharing mode applies
 * to new workbooks, so it belongs before workbooks are opened.
 */
package com.pelvonia.asteria.excel;

import com.extentech.ExtenXLS.CellHandle;
import com.extentech.ExtenXLS.CellRange;
import com.extentech.ExtenXLS.ExcelTools;
import com.extentech.ExtenXLS.FormatHandle;
import com.extentech.ExtenXLS.FormulaHandle;
import com.extentech.ExtenXLS.WorkBookHandle;
import com.extentech.ExtenXLS.WorkSheetHandle;
import com.extentech.formats.XLS.CellNotFoundException;
import com.extentech.formats.XLS.CellTypeMismatchException;
import com.extentech.formats.XLS.FormulaNotFoundException;
import com.extentech.formats.XLS.WorkBookException;
import com.extentech.formats.XLS.WorkSheetNotFoundException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;

public class ExcelUtilExtenXLS extends ExcelUtil {
	private static final String EXTENXLS_LICENSE_PROPERTY = "com.extentech.extenxls.licensekey";
	private static final String EXTENXLS_UNLIMITED_CPU_LICENSE_KEY = "YOUR_EXTENXLS_LICENSE_KEY";
	/**
	 * JVM-wide flag guarded by the class lock in setExtenXLSLicense, so the property check runs at
	 * most once per loaded class.
	 */
	private static boolean _licenseSet = false;

	/**
	 * Sets the license property only when nothing has set it yet, so a value supplied on the
	 * command line or by earlier code wins.
	 */
	public static synchronized void setExtenXLSLicense() {
		if (!_licenseSet) {
			_licenseSet = true;
			if (System.getProperty(EXTENXLS_LICENSE_PROPERTY) == null) {
				System.setProperty(EXTENXLS_LICENSE_PROPERTY, EXTENXLS_UNLIMITED_CPU_LICENSE_KEY);
			}
		}
	}

	/**
	 * Fixed at true here; it drives both the sharedupes system property in initialize and the
	 * per-book setDupeStringMode call in openWorkbook, where true maps to 1 and false to 0.
	 */
	private boolean _shareDupeStringCell = true;

	/**
	 * Availability is decided only by whether the ExtenXLS Cell class can be loaded, so without
	 * the library jar ExcelUtilProvider discards this adapter.
	 */
	public boolean isAvailable() {
		try {
			Class.forName("com.extentech.ExtenXLS.Cell");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Always returns true; the license step is idempotent, but the sharedupes property is
	 * rewritten on every call.
	 */
	public boolean initialize() {
		setExtenXLSLicense();

		// Set dupe string mode for optimization.
		// The mode is applied to new workbook instances.
		System.setProperty("com.extentech.ExtenXLS.sharedupes", String.valueOf(_shareDupeStringCell));
		return true;
	}

	public void terminate() {
	}

	@Override
	public boolean dateSupported() {
		return false;
	}

	@Override
	public boolean booleanSupported() {
		return true;
	}

	/**
	 * A null array creates a new empty workbook, and OOXML bytes are rejected before parsing. The
	 * WorkBookHandle constructor runs under the class lock, so parsing is serialized across all
	 * adapter instances and threads. A book whose worksheet array is null yields null rather than
	 * an exception. WorkBookException code 0 becomes DualStreamException, code 5 becomes
	 * SmallBlockException, and any other code becomes UnsupportedExcelFileException carrying the
	 * library message.
	 */
	public ExcelWorkbook openWorkbook(byte[] inputBytes, boolean readOnly) throws IOException {
		try {
			if (inputBytes != null && ExcelUtil.isOOXML(inputBytes)) {
				throw new UnsupportedExcelFileException("xlsx format is not supported.");
			}
			WorkBookHandle book;
			synchronized (ExcelUtilExtenXLS.class) {
			  book = (inputBytes == null) ? new WorkBookHandle() : new WorkBookHandle(inputBytes);
			}
			if (book.getWorkSheets() == null) {
				return null;
			}

			book.setDupeStringMode(_shareDupeStringCell ? 1 : 0);
			book.setStringEncodingMode(0);
			return new ExcelWorkbookImpl(book);
		} catch (WorkBookException wbe) {
			if (wbe.getErrorCode() == 0) {
				throw new DualStreamException();
			} else if (wbe.getErrorCode() == 5) {
				throw new SmallBlockException();
			}
			throw new UnsupportedExcelFileException(wbe.getLocalizedMessage());
		}
	}

	/**
	 * Turns a path into bytes for the byte-array overload. A null path or a file that does not
	 * exist yields a new empty workbook. A name ending in .xlsx, in any letter case, is rejected
	 * before the file is opened.
	 */
	public ExcelWorkbook openWorkbook(String filepath, boolean readOnly) throws IOException {
		if (filepath == null) {
			return openWorkbook((byte[])null, readOnly);
		}
		if (filepath.toLowerCase().endsWith(".xlsx")) {
			throw new UnsupportedExcelFileException("xlsx format is not supported.");
		}
		File inputFile = new File(filepath);
		if (!inputFile.exists()) {
			return openWorkbook((byte[])null, readOnly);
		}
		final BufferedInputStream is = new BufferedInputStream(new FileInputStream(inputFile));
		// The whole file goes into one array sized from File.length, and a single read that
		// returns fewer bytes raises IOException.
		byte[] inputBytes = new byte[(int)inputFile.length()];
		if (is.read(inputBytes) < inputBytes.length) {
			throw new IOException();
		}
		is.close();
		return openWorkbook(inputBytes, readOnly);
	}

	/**
	 * Holds one WorkBookHandle and two reading options, which every worksheet wrapper it creates
	 * consults through its back-reference.
	 */
	private static class ExcelWorkbookImpl implements ExcelWorkbook {
		private WorkBookHandle _book;
		private boolean _roundUpForumla = false;
		private boolean _mergedCellValueFromParent = false;

		ExcelWorkbookImpl(WorkBookHandle book) {
			_book = book;
		}

		public void setAutoCalculation(boolean enabled) {
			_book.setFormulaCalculationMode(enabled ? 0 : 1);
		}

		public void setForceFormulaRecalculation(boolean enabled) {
			// Not supported.
		}

		/**
		 * Read by ExcelWorksheetImpl.getValue, which then checks double formula results for more
		 * than 15 significant digits.
		 */
		public void setRoundUpFormula(boolean enabled) {
			_roundUpForumla = enabled;
		}

		public boolean getRoundUpFormula() {
			return _roundUpForumla;
		}

		/**
		 * Read by getValue: when on, a cell inside a merged range of more than one cell reports
		 * the range's first cell instead of its own value.
		 */
		public void setMergedCellValueFromParent(boolean enabled) {
			_mergedCellValueFromParent = enabled;
		}

		public boolean mergedCellValueFromParent() {
			return _mergedCellValueFromParent;
		}

		/**
		 * Returns an empty array without writing anything when neither saving nor bytes are
		 * requested. Small books (estimated under 5000 cells) are serialized in memory with
		 * getBytes and also written to filepath when saving. Larger books are streamed to
		 * filepath, or to a temporary astmp*.xls file that is deleted afterwards, and then read
		 * back. The bytes are returned whenever saving or bytes were requested.
		 */
		public byte[] close(String filepath, boolean bSave, boolean bGetBytes) throws IOException {
			if (!bSave && !bGetBytes) {
				return new byte[0];
			}

			final boolean isOOXML = false;

			if (!isOOXML) {
				long nCells = 0;
				try {
					WorkSheetHandle[] sheets = _book.getWorkSheets();
					if (sheets != null) {
						for (int i = 0; i < sheets.length; i++) {
							// Each sheet adds (last column minus first column) times its row
							// count. For example, columns 0 to 10 over 400 rows add 4000 and stay
							// in memory, while 600 rows add 6000 and go through a file. Any
							// exception stops the count and keeps the partial sum.
							nCells += (long)((sheets[i].getLastCol() - sheets[i].getFirstCol())
							                * sheets[i].getNumRows());
						}
					}
				} catch (Exception e) {
				}

				// Small workbooks are serialized in memory.
				if (nCells < 5000) {
					byte[] bytes = _book.getBytes();
					if (bSave) {
						final File file = new File(filepath);
						File parent = file.getParentFile();
						// Missing parent directories are created, and a failure to create them
						// raises IOException before anything is written.
						if (parent != null && !parent.exists() && !parent.mkdirs()) {
							throw new IOException("cannot create directory," + parent.getAbsolutePath());
						}
						final FileOutputStream fos = new FileOutputStream(file);
						final BufferedOutputStream bos = new BufferedOutputStream(fos);
						bos.write(bytes);
						bos.close();
					}
					return bytes;
				}
			}

			final File file;
			if (bSave) {
				file = new File(filepath);
				File parent = file.getParentFile();
				if (parent != null && !parent.exists() && !parent.mkdirs()) {
					throw new IOException("cannot create directory," + parent.getAbsolutePath());
				}
			} else {
				file = File.createTempFile("astmp", ".xls");
			}
			final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			if (isOOXML) {
				try {
					_book.writeXLSXBytes(bos);
				} catch (Exception excp) {
					throw new IOException("cannot save to XLSX", excp);
				}
			} else {
				_book.write(bos);
			}
			bos.close();
			byte[] bytes = new byte[(int)file.length()];
			final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			bis.read(bytes);
			bis.close();

			if (!bSave) {
				file.delete();
			}
			return bytes;
		}

		/**
		 * Copies the bytes to outputStream only when bytes were requested and a stream was given;
		 * the stream is left open for the caller.
		 */
		public void close(String filepath, boolean bSave, boolean bGetBytes, OutputStream outputStream) throws IOException {
			byte[] bytes = close(filepath, bSave, bGetBytes);
			if (outputStream != null && bGetBytes) {
				outputStream.write(bytes);
			}
		}

		public String[] getWorksheetNames() {
			WorkSheetHandle[] sheets = _book.getWorkSheets();
			if (sheets == null) {
				return new String[0];
			}
			String[] names = new String[sheets.length];
			for (int i = 0; i < sheets.length; i++) {
				names[i] = sheets[i].getSheetName();
			}
			return names;
		}

		public boolean hasWorksheet(String sheetName) {
			return getWorksheet(sheetName) != null;
		}

		public void createNamedRange(String rangeName, String rangeLocation) {
			_book.createNamedRange(rangeName, rangeLocation);
		}

		public void calculateFormulas() {
			_book.calculateFormulas();
		}

		public int getWorksheetCount() {
			return _book.getNumWorkSheets();
		}

		/**
		 * Unlike getWorksheetNames, which returns an empty array, this returns null when the book
		 * has no sheets.
		 */
		public ExcelWorksheet[] getWorksheets() {
			WorkSheetHandle[] sheets = _book.getWorkSheets();
			if (sheets == null || sheets.length == 0) {
				return null;
			} else {
				ExcelWorksheet[] worksheets = new ExcelWorksheet[sheets.length];
				for (int i = 0; i < sheets.length; i++) {
					worksheets[i] = new ExcelWorksheetImpl(this, sheets[i]);
				}
				return worksheets;
			}
		}

		/**
		 * A missing name yields null instead of an exception, and hasWorksheet relies on that.
		 */
		public ExcelWorksheet getWorksheet(String sheetName) {
			try {
				return new ExcelWorksheetImpl(this, _book.getWorkSheet(sheetName));
			} catch (WorkSheetNotFoundException e) {
				return null;
			}
		}

		public ExcelWorksheet createWorksheet(String sheetName) {
			return new ExcelWorksheetImpl(this, _book.createWorkSheet(sheetName));
		}

		public ExcelWorksheet copyWorksheet(String fromName, String toName) {
			try {
				return new ExcelWorksheetImpl(this, _book.copyWorkSheet(fromName, toName));
			} catch (WorkSheetNotFoundException e) {
				return null;
			}
		}

		/**
		 * The lookup runs first, so an unknown name returns false even in a one-sheet book; a
		 * known name is removed only when at least two sheets exist.
		 */
		public boolean removeWorksheet(String sheetName) {
			try {
				final WorkSheetHandle sheet = _book.getWorkSheet(sheetName);
				if (_book.getNumWorkSheets() <= 1) {
					// The workbook must keep at least 1 sheet.
					return false;
				}
				sheet.remove();
			} catch (WorkSheetNotFoundException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Wraps one WorkSheetHandle and reaches back to the parent wrapper for its reading flags and,
	 * when building new formats, for its WorkBookHandle; ExcelTools parses string addresses into
	 * row and column.
	 */
	private static class ExcelWorksheetImpl implements ExcelWorksheet {
		private ExcelWorkbookImpl _book;
		private WorkSheetHandle _sheet;

		/**
		 * Both flags are constant here and steer setValue's choice to clear a cell before writing
		 * a String. With these values, a String written into a blank cell is set in place, while
		 * one written over an existing string cell clears the cell and re-adds it.
		 */
		private boolean _keepStringCell = true;
		private boolean _updateStringCell = false;

		private static final int BLANK_CELL = -1;
		private static final int STRING_CELL = 0;
		private static final int FLOAT_CELL = 1;
		private static final int INT_CELL = 2;
		private static final int FORMULA_CELL = 3;
		private static final int OBJECT_CELL = 5;

		ExcelWorksheetImpl(ExcelWorkbookImpl book, WorkSheetHandle sheet) {
			_book = book;
			_sheet = sheet;
		}

		public String getSheetName() {
			return _sheet.getSheetName();
		}

		public String getFormattedValue(String addr) {
			return null;
		}

		/**
		 * Returns null for a missing cell. Float values are re-read as Double, and whole-number
		 * doubles become Long, so 3.0 gives 3. Non-integral formula results of at least 1e7, or
		 * between 1e-9 and 1e-3, become a plain-notation String, so callers must handle Double,
		 * Long, String or whatever getVal returned.
		 */
		public Object getValue(String addr) {
			Object value = null;
			try {
				CellHandle cell = _sheet.getCell(addr);
				if (_book.mergedCellValueFromParent()) {
					CellRange mr = cell.getMergedCellRange();
					if (mr != null) {
						CellHandle[] mcs = mr.getCells();
						if (mcs.length > 1) {
							// Use the top-left cell of the merged range.
							cell = mcs[0];
						}
					}
				}
				final int cellType = cell.getCellType();
				value = cell.getVal();
				if (value instanceof java.lang.Float) {
					value = new Double(cell.getDoubleVal());
				}
				if (value instanceof Double) {
					Double d = (Double)value;
					if (_book.getRoundUpFormula() && cellType == FORMULA_CELL) {
						// Significant digits are estimated from the Double.toString text.
						// 0.30000000000000004 has 19 characters, or 18 without the point, so it
						// goes to round16. 1.2345678901234567E-5 has 18 characters before the E,
						// or 17 without the point, and is passed to round16 as well.
						final String s = String.valueOf(d.doubleValue());
						int l;
						if ((l = s.length()) > 15) {
							int expo;
							if ((expo = s.indexOf('e')) != -1 ||
							    (expo = s.indexOf('E')) != -1) {
							  // "the number of digits left of 'e'" is reusable for "significant digit".
								l = expo;
							}
							int period;
							if ((period = s.indexOf('.')) != -1 &&
							    (expo == -1 || period < expo)) {
							  // '.' is not a significant digit.
								l--;
							}
							int minus;
							if ((minus = s.indexOf('-')) != -1 &&
							    (expo == -1 || minus < expo)) {
							  // minus is not a significant digit.
								l--;
							}
							if (l > 15) {
								d = round16(d);
							}
						}
					}

					if (d.doubleValue() == d.longValue()) {
						value = new Long(d.longValue());
					} else if (cellType == FORMULA_CELL) {
						double dv = d.doubleValue();
						// Very large or very small formula results are returned in plain notation.
						if (dv >= 10000000.0 || (dv < 1.0E-3 && dv >= 1.0E-9)) {
							value = new BigDecimal(String.valueOf(dv)).toPlainString();
						}
					}
				}
			} catch (CellNotFoundException e) {
			}
			return value;
		}

		/**
		 * Reuses the existing cell when its type fits the value; otherwise the cell is removed and
		 * a new one added. The old format id is captured first, so a re-created cell keeps its
		 * formatting. Returns false only when a formula cannot be set or the hyperlink is not a
		 * valid URL, and in both cases the value has already been written.
		 */
		public boolean setValue(String addr, Object value, ExcelCellAttributes attr) {
			FormatHandle formatHandle = null;
			int format = 0;

			// get old cell attributes
			CellHandle cell = null;
			int[] rowcol = ExcelTools.getRowColFromString(addr);
			int row = rowcol[0], col = rowcol[1];
			try {
				Object oldValue = null;
				cell = _sheet.getCell(row, col);
				int type = cell.getCellType();
				if (value instanceof String && ((String)value).length() == 0 && attr == null) {
					// getValue(addr) returns "" for an empty cell, so do not change the value
					// if no need to set attributes.
					oldValue = cell.getVal();
					if (oldValue instanceof String && ((String)oldValue).length() == 0) {
						return true;
					}
				} else {
					if (type == STRING_CELL) {
						oldValue = cell.getVal();
					}
				}

				// Store int-sized Long values as Integer in integer cells.
				if (type == INT_CELL && value instanceof Long) {
					// An int-range Long becomes Integer. A larger one, such as 3000000000, becomes
					// Double, which the removal test below then treats as not fitting an integer
					// cell.
					if (((Long)value).longValue() == ((Long)value).intValue()) {
						value = new Integer(((Long)value).intValue());
					} else {
						value = new Double(((Long)value).doubleValue());
					}
				}

				// We must create FormatHandles before clearing out the cells.
				format = cell.getFormatId();
				if (attr != null && attr.hasCellFormat()) {
					formatHandle = new FormatHandle(cell);
					updateFormatHandle(formatHandle, attr);
					formatHandle.pack();
				}

				// Remove old cell if its type does not fit the new value
				if (   !(_updateStringCell && type == STRING_CELL && value instanceof String)
					&& (   (!(_keepStringCell && type == BLANK_CELL) && value instanceof String)
						|| (type != BLANK_CELL && type != FLOAT_CELL && type != OBJECT_CELL &&
						                          (value instanceof Double || value instanceof Float))
						|| (type != BLANK_CELL && type != INT_CELL && (value instanceof Integer || value instanceof Long)))) {
					// Reached, for instance, when writing 1.5 over a string cell or abc over an
					// integer cell. Format is not kept here because the local format already holds
					// the old id for the re-add below.
					clearValue(addr, false);
					cell = null; // Mark as removed.
				}

				// Set new value and formula
				if (cell != null) {
					cell.setVal(value);
					if (attr != null && attr.hasFormula()) {
						try {
							String formula = attr.getFormula();
							// A leading = is added when missing; getFormula in the attributes
							// class strips it again.
							if (!formula.startsWith("=")) {
								formula = "=" + formula;
							}
							cell.setFormula(formula);
						} catch (Exception e) {
							return false;
						}
					}
					if (attr != null && attr.hasHyperlink()) {
						String link = attr.getHyperlink();
						try {
							// The URL constructor serves only as a syntax check, and the unchanged
							// string is what gets stored.
							new URL(link);
						} catch (MalformedURLException e) {
							return false;
						}
						cell.setURL(link);
					}

					if (formatHandle != null) {
						cell.setFormatHandle(formatHandle);
					} else if (attr != null && attr.hasFormula()) {
						// No attributes but "hasFormula",
						// an existing cell whose value is a formula,
						// is re-created only for formula update.
						cell.setFormatId(format);
					}
				}
			} catch (CellNotFoundException e) {
				// A missing cell leaves format at 0, so the newly added cell gets no copied format
				// id.
				cell = null;
			} catch (CellTypeMismatchException e) {
				// A value that the existing cell rejects by type is handled like any other misfit:
				// the cell is removed and re-created below.
				clearValue(addr, false);
				cell = null;
			}

			// Create if cell did not exist.
			if (cell == null) {
				// With attributes, the cell is added first and then decorated. A format built from
				// the old cell is reused; otherwise the new cell's own handle, or a fresh
				// workbook-level one, is updated.
				if (attr != null && attr.hasAttributes()) {
					cell = _sheet.add(value, row, col);
					if (attr.hasFormula()) {
						try {
							String formula = attr.getFormula();
							if (!formula.startsWith("=")) {
								formula = "=" + formula;
							}
							cell.setFormula(formula);
						} catch (Exception e) {
							return false;
						}
					}
					if (attr.hasHyperlink()) {
						String hyperlink = attr.getHyperlink();
						try {
							new URL(hyperlink);
						} catch (MalformedURLException e) {
							return false;
						}
						cell.setURL(hyperlink);
					}
					if (attr.hasCellFormat()) {
						if (formatHandle == null) {
							formatHandle = cell.getFormatHandle();
							if (formatHandle == null) {
								formatHandle = new FormatHandle(_book._book);
							}
						}
						updateFormatHandle(formatHandle, attr);
						formatHandle.pack();
						cell.setFormatHandle(formatHandle);
					} else {
						if (format != 0) {
							cell.setFormatId(format);
						}
					}
				} else {
					// Without attributes, the fast add paths are used: fast cell adds are switched
					// on only around a plain add when there is no format to keep, and fastAdd
					// carries the old format id otherwise.
					if (format == 0) {
						_sheet.setFastCellAdds(true);
						_sheet.add(value, row, col);
						_sheet.setFastCellAdds(false);
					} else {
						_sheet.fastAdd(value, row, col, format);
					}
				}
			}
			return true;
		}

		/**
		 * Copies only the attributes whose has-flags are set. Only indexed colors are applied, and
		 * any other color falls back to a white background or a black font. Font size in points is
		 * stored in twentieths of a point, so 11 becomes 220. Style bit 1 sets bold and bit 2 sets
		 * italic, so 3 sets both.
		 */
		private void updateFormatHandle(FormatHandle format, ExcelCellAttributes attr) {
			if (attr.hasBackgroundColor()) {
				if (attr.getBackgroundColor() instanceof ExcelColorIndexed) {
					format.setCellBackgroundColor(attr.getBackgroundColor().getIndex());
				} else {
					format.setCellBackgroundColor(ExcelColor.getWhiteColor().getIndex()); // RGB is not supported
				}
			}
			if (attr.hasForegroundColor()) {
				if (attr.getForegroundColor() instanceof ExcelColorIndexed) {
					format.setFontColor(attr.getForegroundColor().getIndex());
				} else {
					format.setFontColor(ExcelColor.getBlackColor().getIndex()); // RGB is not supported
				}
			}
			if (attr.hasFontName()) {
				format.setFontName(attr.getFontName());
			}
			if (attr.hasFontSize()) {
				format.setFontHeight(attr.getFontSize() * 20);
			}
			if (attr.hasFontStyle()) {
				final int style = attr.getFontStyle();
				format.setBold((style & 1) != 0);
				format.setItalic((style & 2) != 0);
			}
			if (attr.hasStruckOut()) {
				format.setStricken(attr.getStruckOut());
			}
			if (attr.hasUnderlineStyle()) {
				format.setUnderlineStyle(attr.getUnderlineStyle());
			}
			if (attr.hasFormatPattern()) {
				format.setFormatPattern(attr.getFormatPattern());
			} else if (format.getFormatPattern() == null){
				format.setFormatPattern("General");
			}
		}

		public boolean existRow(int row) {
			return row >= 0 && row < _sheet.getNumRows();
		}

		public boolean expandCellForImage(String address, String imageName) {
			// Images are not supported with ExtenXLS.
			return false;
		}

		public boolean setImage(String address, int imageNum, String browserPath) {
			// Images are not supported with ExtenXLS.
			return false;
		}

		public int expandRecord(int startRow, int startColumn, int endRow, int endColumn, String direction,
				int recordStart, int recordCount, int records) {
			// Record expansion is not supported with ExtenXLS.
			return -1;
		}

		public boolean clearValue(String addr) {
			return clearValue(addr, true);
		}

		/**
		 * With keepFormat, a cell already holding an empty string is left untouched. Otherwise its
		 * format id is saved, the cell is removed, and an empty string cell with that id is
		 * re-added. setValue passes false and only removes. A missing cell is not an error, and
		 * every path returns true.
		 */
		private boolean clearValue(String addr, boolean keepFormat) {
			int format = 0;
			int[] rowcol = ExcelTools.getRowColFromString(addr);
			int row = rowcol[0], col = rowcol[1];
			try {
				CellHandle cell = _sheet.getCell(row, col);
				if (keepFormat) {
					Object oldValue = cell.getVal();
					// if old value is "", do not change anything.
					if (oldValue instanceof String && ((String)oldValue).length() == 0) {
						return true;
					}
					format = cell.getFormatId();
				}
				_sheet.removeCell(addr);
			} catch (CellNotFoundException e) {
			}

			// With id 0 nothing is re-added and the address stays empty.
			if (format > 0) {
				// keep formatting.
				CellHandle cell = _sheet.add("", row, col);
				cell.setFormatId(format);
			}

			return true;
		}

		/**
		 * Returns null for a missing cell; otherwise the mask decides which of format, formula and
		 * hyperlink are loaded. A cell without a formula leaves the formula unset, so getFormula
		 * returns null.
		 */
		public ExcelCellAttributes getAttrbutes(String addr, int mask) {
			CellHandle cell = null;
			try {
				cell = _sheet.getCell(addr);
			} catch (CellNotFoundException e){
			}
			if (cell == null) {
				return null;
			}
			ExcelCellAttributesImpl attr = new ExcelCellAttributesImpl(mask);
			if (attr.hasCellFormat()) {
				attr.initFormatHandle(cell.getFormatHandle());
			}
			if (attr.hasFormula()) {
				try {
					attr.initFormulaHandle(cell.getFormulaHandle());
				}
				catch(FormulaNotFoundException e) {
				}
			}
			if (attr.hasHyperlink()) {
				attr.initHyperlink(cell.getURL());
			}
			return attr;
		}
	}

	/**
	 * The font, size, style and pattern getters read _format, which is set only when the mask
	 * asked for cell format.
	 */
	private static class ExcelCellAttributesImpl extends ExcelCellAttributes {
		private FormatHandle _format;
		private FormulaHandle _formula;
		private ExcelColor _background;
		private ExcelColor _foreground;
		private String _url;

		ExcelCellAttributesImpl(int mask) {
			super(mask);
		}

		/**
		 * Background colors that ExcelColor cannot map become white; foreground index 0 or an
		 * unmapped index becomes black.
		 */
		void initFormatHandle(FormatHandle format) {
			_background = ExcelColor.getColor(format.getCellBackgroundColor());
			if (_background == null) {
				_background = ExcelColor.getWhiteColor();
			}
			final int foreIndex = format.getFont().getFontColor();
			if (foreIndex == 0) {

				_foreground = ExcelColor.getBlackColor();
			} else {
				_foreground = ExcelColor.getColor(foreIndex);
				if (_foreground == null) {
					_foreground = ExcelColor.getBlackColor();
				}
			}

			_format = format;
		}

		void initFormulaHandle(FormulaHandle formula) {
			_formula = formula;
		}

		/**
		 * A stored URL is cut at its first NUL character, dropping anything after that terminator.
		 */
		void initHyperlink(String url) {
			_url = url;
			if (url != null) {
				final int term = _url.indexOf(0);
				if (term != -1) {
					_url = _url.substring(0, term);
				}
			}
		}

		public ExcelColor getBackgroundColor() {
			return _background;
		}

		public String getFontName(){
			return _format.getFontName();
		}

		/**
		 * The point size is truncated to an int, so 10.5 points reports 10.
		 */
		public int getFontSize() {
			return (int)_format.getFontHeightInPoints();
		}

		/**
		 * Rebuilds the bit encoding that updateFormatHandle reads: bold adds 1 and italic adds 2.
		 */
		public int getFontStyle() {
			int style = 0;
			if (_format.getBold()) {
				style += 1;
			}
			if (_format.getItalic()) {
				style += 2;
			}
			return style;
		}

		public boolean getStruckOut() {
			return _format.getStricken();
		}

		public int getUnderlineStyle() {
			return _format.getUnderlineStyle();
		}

		public ExcelColor getForegroundColor() {
			return _foreground;
		}

		public String getFormatPattern() {
			return _format.getFormatPattern();
		}

		/**
		 * Strips the leading = that setValue adds, so formulas round-trip between the two.
		 */
		public String getFormula() {
			if (_formula == null) {
				return null;
			}
			String f = _formula.getFormulaString();
			if (f.startsWith("=")) {
				f = f.substring(1);
			}
			return f;
		}

		public String getComment() {
			// Dummy implementation
			return "";
		}

		public String getHyperlink() {
			return _url;
		}
	}
}
