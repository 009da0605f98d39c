/*
 * Adapts the ExtenXLS spreadsheet library to the ExcelUtil, ExcelWorkbook and ExcelWorksheet
 * abstractions. openWorkbook builds a WorkBookHandle from bytes or a file and wraps it in
 * ExcelWorkbookImpl, which hands out ExcelWorksheetImpl objects. Each worksheet keeps a reference
 * to its workbook so it can read the round-up flag and create formats on the same book. Reads
 * normalize numbers to Long or Double. Writes reuse or replace the existing cell depending on its
 * type and carry its format over. ExcelCellAttributesImpl reports a cell's format and formula back
 * to callers.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.extentech.ExtenXLS.CellHandle;
import com.extentech.ExtenXLS.FormatHandle;
import com.extentech.ExtenXLS.FormulaHandle;
import com.extentech.ExtenXLS.WorkBookHandle;
import com.extentech.ExtenXLS.WorkSheetHandle;
import com.extentech.formats.XLS.CellNotFoundException;
import com.extentech.formats.XLS.CellTypeMismatchException;
import com.extentech.formats.XLS.FormulaNotFoundException;
import com.extentech.formats.XLS.WorkBookException;
import com.extentech.formats.XLS.WorkSheetNotFoundException;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExcelUtilExtenXLS extends ExcelUtil {
	
	/**
	 * Drives both the sharedupes system property set in initialize and each opened book's
	 * duplicate-string mode: SHAREDUPES when true, the default, and ALLOWDUPES when false.
	 */
	private boolean _shareDupeStringCell = true;

	@Override
	public boolean initialize() throws FlowException {
		// Registers the license through the same-named class in com.pelvonia.asteria.excel, then
		// publishes the duplicate-string flag as a system property; returns true unless one of
		// these throws.
		com.pelvonia.asteria.excel.ExcelUtilExtenXLS.setExtenXLSLicense();
		System.setProperty("com.extentech.ExtenXLS.sharedupes", String.valueOf(_shareDupeStringCell));
		return true;
	}
	
	@Override
	public void terminate() {
	}

	@Override
	public boolean dateSupported() { return false;}

	@Override
	public boolean booleanSupported() {
		return true;
	}

	@Override
	public ExcelWorkbook openWorkbook(byte[] in, boolean version2007) throws IOException {
		try {
			// A null byte array yields a new empty workbook; otherwise the bytes are parsed, and a
			// book with no worksheet list is reported as null rather than wrapped.
			WorkBookHandle book = in == null ? new WorkBookHandle() : new WorkBookHandle(in);
			if (book.getWorkSheets() == null)
				return null;
			book.setDupeStringMode(_shareDupeStringCell ? WorkBookHandle.SHAREDUPES : WorkBookHandle.ALLOWDUPES);
			book.setStringEncodingMode(WorkBookHandle.STRING_ENCODING_AUTO);
			return new ExcelWorkbookImpl(book);
		}
		catch (WorkBookException e) {
			//	エラーコード 0 はデュアルストリーム形式のファイルとして扱う。
			if (e.getErrorCode() == 0)
				throw new DualStreamException();
			throw new UnsupportedExcelFileException(e.getLocalizedMessage());
		}
	}
	
	@Override
	public ExcelWorkbook openWorkbook(String filePath, boolean version2007) throws IOException {
		// A null path and a path to a file that does not exist both fall back to a new empty
		// workbook, so the same call serves for creating and for editing.
		if (filePath == null) {
			return openWorkbook((byte[]) null, version2007);
		}

		File file = new File(filePath);
		if (!file.exists())
			return openWorkbook((byte[]) null, version2007);

		BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
		// The whole file is read into one array sized from its length; a read that returns fewer
		// bytes fails with IOException instead of parsing a truncated workbook.
		byte[] data = new byte[(int)file.length()];
		if (in.read(data) < data.length){
			throw new IOException();
		}
		in.close();

		return openWorkbook(data, version2007);
	}
	
	/**
	 * Wraps one WorkBookHandle; the worksheets it returns hold a reference back to it for the
	 * round-up flag and for building new formats on the same book.
	 */
	private static class ExcelWorkbookImpl implements ExcelWorkbook {
		private WorkBookHandle _book = null;
		private boolean _roundUpForumla = false;

		public void setAutoCalculation(boolean enable) {
			_book.setFormulaCalculationMode(enable ? WorkBookHandle.CALCULATE_ALWAYS : WorkBookHandle.CALCULATE_EXPLICIT);
		}

		/**
		 * Read by each worksheet's getValue to decide whether long formula results are rounded to
		 * 16 digits.
		 */
		public void setRoundUpFormula(boolean enable) {
			_roundUpForumla = enable;
		}
		
		public boolean getRoundUpFormula() {
			return _roundUpForumla;
		}

		ExcelWorkbookImpl(WorkBookHandle book) {
			_book = book;
		}

		public byte[] close(String filePath, boolean needFile, boolean needBinary) throws IOException {
			// When neither output is requested, the book is not serialized and an empty array is
			// returned; otherwise the bytes are produced once and returned even when only the file
			// was wanted.
			if (!needFile && !needBinary)
				return new byte[0];
			
			byte[] out = _book.getBytes();

			if (needFile) {
				File file = new File(filePath);
				File dir = file.getParentFile();
				// Missing parent directories are created first so FileOutputStream can open the
				// path; a failed mkdirs stops with an IOException naming the directory.
				if (dir != null && !dir.exists()) {
					if (!dir.mkdirs())
						throw new IOException("cannot create directory," + dir.getAbsolutePath());
				}
				FileOutputStream fout = new FileOutputStream(file);
				BufferedOutputStream output = new BufferedOutputStream(fout);

				output.write(out);

				output.close();
			}

			return out;
		}

		/**
		 * A missing sheet yields null instead of an exception; copyWorksheet does the same when
		 * the source sheet is missing.
		 */
		public ExcelWorksheet getWorksheet(String sheetName) {
			try {
				return new ExcelWorksheetImpl(this, _book.getWorkSheet(sheetName));
			}
			catch (WorkSheetNotFoundException e) {
				return null;
			}
		}

		public ExcelWorksheet createWorksheet(String sheetName) {
			return new ExcelWorksheetImpl(this, _book.createWorkSheet(sheetName));
		}

		public ExcelWorksheet copyWorksheet(String sheetName, String newName) {
			try {
				return new ExcelWorksheetImpl(this, _book.copyWorkSheet(sheetName, newName));
			}
			catch (WorkSheetNotFoundException e) {
				return null;
			}
		}
	}
	
	/**
	 * Wraps one WorkSheetHandle. The int constants are compared with CellHandle.getCellType and
	 * steer both the rounding in getValue and the reuse-or-replace decision in setValue.
	 */
	private static class ExcelWorksheetImpl implements ExcelWorksheet {

		private WorkSheetHandle _sheet = null;
		private ExcelWorkbookImpl _book = null;
		/**
		 * _keepStringCell lets setValue write into an existing blank cell instead of recreating
		 * it; _updateStringCell does the same for an existing string cell that receives a string.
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

		/**
		 * Returns null when the cell does not exist. Floats are widened through getDoubleVal, and
		 * any Double with no fractional part becomes a Long, so 3.0 becomes 3L while 3.5 stays a
		 * Double.
		 */
		public Object getValue(String position) {
			Object val = null;
			try {
				CellHandle c = _sheet.getCell(position);
				val = c.getVal();
				if (val instanceof Float) 
					val = Double.valueOf(c.getDoubleVal());

				//	セル内の数式が１６桁以上になる場合は、16桁で四捨五入する。
				try {
					// Applies only when round-up is enabled, to a formula cell with a non-string
					// result that came back as a String longer than 15 characters. digit counts
					// the characters before any exponent and then drops a decimal point and a
					// minus sign that come before it. For "1.2345678901234567E20": 21 characters,
					// E at index 18 gives 18, the point brings it to 17, so it is rounded. For
					// "-0.12345678901234": 17, less the point and the sign gives 15, so it stays
					// as is.
					int digit;
					if (_book.getRoundUpFormula() &&
						c.getCellType() == FORMULA_CELL && 
						!c.getFormulaHandle().evaluatesToString() &&
						val instanceof String &&
						(digit = ((String)val).length()) > 15)
					{
						String v = (String)val;
						int ex = v.indexOf('e');
						if (ex != -1 || (ex = v.indexOf('E')) != -1)
							digit = ex;
						int p;
						if ((p = v.indexOf('.')) != -1 && (ex == -1 || p < ex))
							digit--;
						if ((p = v.indexOf('-')) != -1 && (ex == -1 || p < ex))
							digit--;
						if (digit > 15) {
							// The rounded result is written back as a String, in integer form when
							// it has no fraction.
							Double dv = ExcelUtil.round16(c.getDoubleVal());
							if (dv.doubleValue() == (double)dv.longValue())
								val = String.valueOf(dv.longValue());
							else
								val = dv.toString();
						}
					}
				}
				catch (FormulaNotFoundException e) {}

				if (val instanceof Double) {
					double d = ((Double)val).doubleValue();
					long l = ((Double)val).longValue();
					if (d == (double)l)
						val = Long.valueOf(l);
				}
			} catch (CellNotFoundException e) {}
			return val;
		}

		/**
		 * Writes val at position. The existing cell is reused when its type can take the value;
		 * otherwise it is removed and a fresh cell is added. Any formula and format from attr are
		 * then applied. Returns false only when setting the formula fails.
		 */
		public boolean setValue(String position, Object val, ExcelCellAttributes attr) {

			CellHandle c = null;
			FormatHandle format = null;
			int formatId = 0;
			
			try {
				c = _sheet.getCell(position);
				int type = c.getCellType();

				if (val instanceof String && ((String)val).length() == 0 && attr == null) {
					Object v = c.getVal();
					if (v instanceof String && ((String)v).length() == 0)
						return true;	// 空セルに空文字を設定しようとした場合は、何もしない。
				}
				else if (type == STRING_CELL) {
					c.getVal();
				}
				// An existing integer cell takes only an int. A Long that fits is narrowed to
				// Integer. One outside int range, such as 5000000000L, becomes a Double, which
				// then sends the cell down the replace path below.
				if (type == INT_CELL && val instanceof Long) {
					if (((Long)val).longValue() == (long)((Long)val).intValue())
						val = Integer.valueOf(((Long)val).intValue());
					else
						val = Double.valueOf(((Long)val).doubleValue());
				}

				//	既存書式のコピー
				formatId = c.getFormatId();

				//	セル書式の更新が必要な場合は、FormatHandleオブジェクトを生成する。
				if (attr != null && attr.hasCellFormat()) {
					// The format is built from the existing cell, so only the requested attributes
					// change.
					format = new FormatHandle(c);
					updateFormatHandle(format, attr);
					format.pack();
				}

				// This chain decides reuse versus replacement; a replaced cell is set to null so
				// that the creation block after the try adds a new one.
				if (_updateStringCell && 
					type == STRING_CELL && 
					val instanceof String) {
					//	既存の文字列セルを流用する。
					//	処理なし。
				}
				else if (_keepStringCell && type == BLANK_CELL) {
					//	既存の空セルを流用する。
					//	処理なし。
				}
				else if (val instanceof String) {
					//	既存のセルを削除して、新規で文字列セルを追加する。
					clearValue(position, false);
					c = null;
				}
				else if ((val instanceof Double || val instanceof Float) && 
					type != BLANK_CELL && type != FLOAT_CELL && type != OBJECT_CELL) {
					clearValue(position, false);
					c = null;
				}
				else if ((val instanceof Integer || val instanceof Long) && 
					type != BLANK_CELL && type != INT_CELL) {
					clearValue(position, false);
					c = null;
				}
				if (c != null) {
					// 既存の値セルを流用する。既存の値セルには、（数式セル）が含まれる。
					c.setVal(val);
					// A formula without a leading = gets one, so "A1+B1" is stored as "=A1+B1".
					if (attr != null && attr.hasFormula()) {
						try {
							String formula = attr.getFormula();
							if (!formula.startsWith("="))
								formula = "=" + formula;
							c.setFormula(formula);
						}
						catch (Exception e) {
							return false;	//	数式のセットに失敗したら false を返す。
						}
					}
					//	既存セルに対して新規に書式を設定する。
					if (format != null) {
						c.setFormatHandle(format);
					}
					else if (attr != null && attr.hasFormula()) {
						c.setFormatId(formatId);
					}
				}
			}
			catch (CellNotFoundException e) {
				c = null;
			}
			catch (CellTypeMismatchException e) {
				//	既存のセルの型と setter が異なるときに発生する。
				clearValue(position, false);
				c = null;
			}
			
			//	セルが見つからなかった場合は、新規に作成する。
			if (c == null) {
				// A replaced or missing cell is recreated from val. formatId is still 0 when the
				// cell was never found, so in that case only a requested format or formula
				// triggers the lookup that follows.
				_sheet.add(val, position);
				if (formatId > 0 || attr != null && (attr.hasCellFormat() || attr.hasFormula())) {
					//	セル書式もしくは数式の設定が要求された場合
					try {
						CellHandle newCell = _sheet.getCell(position);
						if (attr != null && attr.hasFormula()) {
							try {
								String formula = attr.getFormula();
								if (!formula.startsWith("="))
									formula = "=" + formula;
								newCell.setFormula(formula);
							}
							catch (Exception e) {
								return false;
							}
						}
						if (attr != null && attr.hasCellFormat()) {
							//	セル書式の設定が要求された場合
							if (format == null)
								format = new FormatHandle(_book._book);
							updateFormatHandle(format, attr);
							format.pack();
							newCell.setFormatHandle(format);
						}
						else {
							//	元のセルの書式を設定する。
							newCell.setFormatId(formatId);
						}
					}
					catch (CellNotFoundException e) {
						//	処理されない。
					}
				}
			}
			return true;
		}
		
		/**
		 * Copies each attribute present in attr onto fmt. Font style is a bit mask where 1 is bold
		 * and 2 is italic, so 3 sets both.
		 */
		private void updateFormatHandle(FormatHandle fmt, ExcelCellAttributes attr) {
			if (attr.hasBackgroundColor()) {
				fmt.setCellBackgroundColor(attr.getBackgroundColor().getIndex());
			}
			if (attr.hasForegroundColor()) {
				fmt.setFontColor(attr.getForegroundColor().getIndex());
			}
			if (attr.hasFontName()) {
				fmt.setFontName(attr.getFontName());
			}
			if (attr.hasFontSize()) {
				//	フォントの高さは 1/20 ポイント単位で指定する。
				fmt.setFontHeight(attr.getFontSize() * 20);
			}
			if (attr.hasFontStyle()) {
				int style = attr.getFontStyle();
				fmt.setBold((style & 1) != 0);
				fmt.setItalic((style & 2) != 0);
            }
			if (attr.hasFormatPattern()) {
				fmt.setFormatPattern(attr.getFormatPattern());
			}
			else if (fmt.getFormatPattern() == null) {
				fmt.setFormatPattern("General");
			}
		}

		public boolean clearValue(String position) {
			//	セルの書式は変更しない。
			return clearValue(position, true);
		}

		/**
		 * With keepFormat, a cell that already holds an empty string counts as cleared. Otherwise
		 * its format id is saved, the cell removed and an empty-string cell added back with that
		 * id. setValue passes false because it adds its own replacement cell straight after.
		 */
		private boolean clearValue(String position, boolean keepFormat) {
			int formatId = 0;
			try {
				CellHandle cell = _sheet.getCell(position);
				if (keepFormat) {
					Object val = cell.getVal();
					if (val instanceof String && ((String)val).length() == 0)
						return true;
					formatId = cell.getFormatId();
				}
				_sheet.removeCell(position);
			}
			catch (CellNotFoundException e) {
			}
			if (formatId > 0) {
				//	書式を残すため、空文字のセルを追加して元の書式を設定する。
				_sheet.add("", position);
				try {
					_sheet.getCell(position).setFormatId(formatId);
				}
				catch (CellNotFoundException e) {
				}
			}
			return true;
		}

		/**
		 * Returns null when the cell does not exist. selection goes to the base class, whose
		 * hasCellFormat and hasFormula decide which handles are loaded. A cell without a formula
		 * leaves the formula unset, so getFormula returns null.
		 */
		public ExcelCellAttributes getAttrbutes(String position, int selection) {
			CellHandle cell = null;
			try {
				cell = _sheet.getCell(position);
			}
			catch (CellNotFoundException e) {
			}
			if (cell == null)
				return null;

			ExcelCellAttributesImpl attr = new ExcelCellAttributesImpl(selection);
			if (attr.hasCellFormat()) {
				attr.initFormatHandle(cell.getFormatHandle());
			}
			if (attr.hasFormula()) {
				try {
					attr.initFormulaHandle(cell.getFormulaHandle());
				}
				catch (FormulaNotFoundException e) {
				}
			}
			return attr;
		}
	}

	/**
	 * Holds one cell's format and formula for getAttrbutes. Colors are resolved once in
	 * initFormatHandle, while the font and pattern getters read the held FormatHandle and so need
	 * initFormatHandle to have run.
	 */
	private static class ExcelCellAttributesImpl extends ExcelCellAttributes {
		private FormatHandle _format;
		private FormulaHandle _formula;
		private ExcelColor _background;
		private ExcelColor _foreground;

		ExcelCellAttributesImpl(int selection) {
			super(selection);
		}

		void initFormatHandle(FormatHandle fmt) {
			// A background index that ExcelColor cannot map falls back to white.
			_background = ExcelColor.getColor(fmt.getCellBackgroundColor());
			if (_background == null)
				_background = ExcelColor.getWhiteColor();
			//	その色に対する意味のあるデフォルト値
			int foreColorIndex = fmt.getFont().getFontColor();
			if (foreColorIndex == 0) {
				//	オートカラーは黒発色とみなす。
				_foreground = ExcelColor.getBlackColor();
			}
			else {
				_foreground = ExcelColor.getColor(foreColorIndex);
				if (_foreground == null) {
					//	カラーマップで定義されていない色は黒発色とみなす。
					_foreground = ExcelColor.getBlackColor();
				}
			}
			_format = fmt;
		}

		void initFormulaHandle(FormulaHandle f) {
			_formula = f;
		}

		@Override
		public ExcelColor getBackgroundColor() {
			return _background;
		}

		@Override
		public String getComment() {
			return "";
		}

		@Override
		public String getFontName() {
			return _format.getFontName();
		}

		@Override
		public int getFontSize() {
			// The height in points is truncated to an int, so 10.5 reads back as 10.
			return (int)_format.getFontHeightInPoints();
		}

		@Override
		public int getFontStyle() {
			// Inverse of the bit mask in updateFormatHandle: bold adds 1 and italic adds 2.
			int style = 0;
			if (_format.getBold()) style += 1;
			if (_format.getItalic()) style += 2;
			return style;
		}

		@Override
		public ExcelColor getForegroundColor() {
			return _foreground;
		}

		@Override
		public String getFormatPattern() {
			return _format.getFormatPattern();
		}

		@Override
		public String getFormula() {
			if (_formula == null)
				return null;
			String s = _formula.getFormulaString();
			// The leading = is stripped, mirroring setValue, which adds it back on write.
			if (s.startsWith("="))
				s = s.substring(1);
			return s;
		}
	}
}
