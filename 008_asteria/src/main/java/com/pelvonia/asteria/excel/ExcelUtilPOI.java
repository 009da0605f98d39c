/*
 * Adapts Apache POI to the program's ExcelUtil abstraction so that spreadsheets can be opened,
 * read, edited and saved in either the .xls (HSSF) or the .xlsx/.xlsm (XSSF) model. openWorkbook
 * wraps a byte array or a file path in a workbook object, and that object hands out worksheet
 * wrappers built from a POI sheet, the workbook's creation helper and a newly made formula
 * evaluator. The wrappers address cells with A1-style strings that cellAddress turns into
 * zero-based row and column indexes. They read values and attributes, and write values, comments,
 * formulas, fonts and styles. The workbook's auto-calculation and merged-cell flags are shared
 * state that the read methods consult. Fonts and styles created for writes are cached per wrapper,
 * keyed by a hash of their settings, so repeated writes reuse them instead of adding new ones to
 * the workbook.
 */
package com.pelvonia.asteria.excel;

import com.pelvonia.asteria.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.poi.common.usermodel.Hyperlink;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.extractor.ExcelExtractor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.RecordFormatException;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;

public class ExcelUtilPOI extends ExcelUtil
{
	/**
	 * Probes the classpath for a POI core class and reports false instead of throwing when POI
	 * cannot be loaded.
	 */
	public boolean isAvailable(){
		try {
			Class.forName("org.apache.poi.POIDocument");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}
	
	public ExcelUtilPOI() {
	}

	public boolean initialize() {
		return true;
	}

	public void terminate() {
	}

	/**
	 * Reports that Date values are stored natively; setValue writes Date and Boolean objects
	 * straight into cells.
	 */
	public boolean dateSupported(){
		return true;
	}
	
	public boolean booleanSupported(){
		return true;
	}

	/**
	 * A null array with readOnly false yields a blank workbook rather than an error.
	 */
	public ExcelWorkbook openWorkbook(byte[] inputBytes, boolean readOnly) throws IOException
	{
		return new ExcelWorkbookPOI(inputBytes, readOnly);
	}

	public ExcelWorkbook openWorkbook(String filePath, boolean readOnly) throws IOException
	{
		return new ExcelWorkbookPOI(filePath, readOnly);
	}

	/**
	 * Owns one POI Workbook for its whole life. Every worksheet wrapper it returns keeps a
	 * reference back to it so the wrapper can read the shared flags below and create data formats.
	 */
	private class ExcelWorkbookPOI implements ExcelWorkbook
	{
		private Workbook workbook;
		
		/**
		 * When true, reads of a cell inside a merged region return the region's top-left cell
		 * instead (see getActualCell).
		 */
		private boolean _MergedCellValueFromParent = false;
		/**
		 * Read directly by the worksheet wrappers: when true, formula cells are recalculated on
		 * every read; when false, the result cached in the file is used.
		 */
		private boolean isAutoCalculation = false;
		
		/**
		 * The format is chosen from the content through isOOXML, not from a name. POI format
		 * errors and any other non-IO exception are rethrown as UnsupportedExcelFileException,
		 * while an IOException passes through unchanged.
		 */
		ExcelWorkbookPOI(byte[] inputBytes, boolean readOnly) throws IOException
		{
			try {
				if(inputBytes == null){
					if(readOnly){
						throw new IOException("no input stream");
					}
					else{
						// A blank workbook created from the byte-array path is XSSF and gets three
						// sheets.
						workbook = new XSSFWorkbook();
						workbook.createSheet("Sheet1");
						workbook.createSheet("Sheet2");
						workbook.createSheet("Sheet3");
					}
				}
				else if (isOOXML(inputBytes)) {
					workbook = new XSSFWorkbook(new ByteArrayInputStream(inputBytes));
				}
				else {
					workbook = new HSSFWorkbook(new ByteArrayInputStream(inputBytes));
				}
			} catch (OfficeXmlFileException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (OldExcelFormatException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (RecordFormatException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (IOException e){
				throw e;
			} catch (Exception e) {
				throw new UnsupportedExcelFileException(e.toString());
			}
		}
		
		/**
		 * Here the format comes from the file extension, compared in lower case. A missing file in
		 * write mode gives a blank workbook: HSSF for a name ending ".xls" (so "out.XLS" matches),
		 * XSSF for any other name, including a null path.
		 */
		ExcelWorkbookPOI(String filePath, boolean readOnly) throws IOException
		{
			FileInputStream is = null;
			File inputFile = filePath == null ? null : new File(filePath);
			try {
				if(inputFile == null || !inputFile.exists()){
					if(readOnly){
						throw new IOException("no input file");
					}
					else{
						if(filePath != null && filePath.toLowerCase().endsWith(".xls")){
							workbook = new HSSFWorkbook();
						}
						else{
							workbook = new XSSFWorkbook();
						}
						workbook.createSheet("Sheet1");
						workbook.createSheet("Sheet2");
						workbook.createSheet("Sheet3");
					}
				}
				else{
					is = new FileInputStream(filePath);
					// An existing file that has neither extension, such as "data.csv", ends in
					// UnsupportedExcelFileException without being parsed.
					if(filePath.toLowerCase().endsWith(".xls")){
						workbook = new HSSFWorkbook(is);
					}
					else if(filePath.toLowerCase().endsWith(".xlsx") || filePath.toLowerCase().endsWith(".xlsm")){
						workbook = new XSSFWorkbook(is);
					}
					else{
						throw new UnsupportedExcelFileException();
					}
				}
			} catch (OfficeXmlFileException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (OldExcelFormatException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (RecordFormatException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (IOException e){
				throw e;
			} catch (Exception e){
				throw new UnsupportedExcelFileException(e.toString());
			}
			finally {
				// Both POI constructors consume the stream, so closing it here, on success or on
				// failure, leaves the workbook intact.
				if (is != null) {
					is.close();
				}
			}
		}

		public Workbook getWorkbook(){
			return workbook;
		}
		
		/**
		 * Returns the workbook's index for a number-format pattern; POI registers the pattern
		 * first if the workbook doesn't have it yet.
		 */
		public short getFormat(String formatPattern)
		{
			return workbook.createDataFormat().getFormat(formatPattern);
		}

		public int getWorksheetCount()
		{
			// A missing workbook counts as zero sheets, so getWorksheets then returns null.
			return workbook == null ? 0 : workbook.getNumberOfSheets();
		}

		/**
		 * Returns null, not an empty array, when there are no sheets. Each wrapper gets its own
		 * evaluator and its own empty font and style caches.
		 */
		public ExcelWorksheet[] getWorksheets()
		{
			if (getWorksheetCount() == 0) {
				return null;
			}
			int count = getWorksheetCount();
			ExcelWorksheet[] worksheets = new ExcelWorksheet[count];
			for (int i = 0; i < count; i++) {
				worksheets[i] = new ExcelWorksheetPOI(this, workbook.getSheetAt(i), workbook.getCreationHelper(), evaluateFormula());
			}
			return worksheets;
		}

		/**
		 * Returns null for an unknown name. Each call builds a new wrapper, so styles cached by an
		 * earlier wrapper are not reused.
		 */
		public ExcelWorksheet getWorksheet(String sheetName)
		{
			if (workbook != null && workbook.getSheet(sheetName)!= null) {
				return new ExcelWorksheetPOI(this, workbook.getSheet(sheetName), workbook.getCreationHelper(), evaluateFormula());
			} else {
				return null;
			}
		}
		
		public ExcelWorksheet createWorksheet(String sheetName)
		{
			if(workbook == null) return null;
			return new ExcelWorksheetPOI(this, workbook.createSheet(sheetName), workbook.getCreationHelper(), evaluateFormula());
		}

		/**
		 * cloneSheet adds the copy as a new sheet. The copy is renamed and then given the source's
		 * print setup, repeating rows and columns, and print area.
		 */
		public ExcelWorksheet copyWorksheet(String fromName, String toName)
		{
			int fromIndex = workbook.getSheetIndex(fromName);
			Sheet toSheet = workbook.cloneSheet(fromIndex);
			if(toSheet == null) return null;
			
			int toIndex = workbook.getSheetIndex(toSheet);
			workbook.setSheetName(toIndex, toName);
			
			Sheet fromSheet = workbook.getSheetAt(fromIndex);
			
			copyPrintSetup(fromSheet, toSheet);
			
			toSheet.setRepeatingColumns(fromSheet.getRepeatingColumns());
			toSheet.setRepeatingRows(fromSheet.getRepeatingRows());
			String printArea = workbook.getPrintArea(fromIndex);
			if(!StringUtil.isEmpty(printArea)){
				// getPrintArea returns a sheet-qualified range such as "Sheet1!$A$1:$D$20";
				// cutting through the "!" leaves "$A$1:$D$20", which setPrintArea then applies to
				// the new sheet.
				printArea = printArea.substring(printArea.indexOf('!')+1);
				workbook.setPrintArea(toIndex, printArea);
			}
			return new ExcelWorksheetPOI(this, toSheet, workbook.getCreationHelper(), evaluateFormula());
		}
		
		/**
		 * Copies the print settings field by field, and only for XSSF targets; HSSF copies keep
		 * whatever print setup cloneSheet gave them.
		 */
		private void copyPrintSetup (Sheet fromSheet, Sheet toSheet){
			// XSSFWorkbook
			if(!(toSheet instanceof HSSFSheet)){
				PrintSetup fromPrintSetup = fromSheet.getPrintSetup();
				PrintSetup toPrintSetup = toSheet.getPrintSetup();
				toPrintSetup.setCopies(fromPrintSetup.getCopies());
				toPrintSetup.setDraft(fromPrintSetup.getDraft());
				toPrintSetup.setFitHeight(fromPrintSetup.getFitHeight());
				toPrintSetup.setFitWidth(fromPrintSetup.getFitWidth());
				toPrintSetup.setFooterMargin(fromPrintSetup.getFooterMargin());
				toPrintSetup.setHeaderMargin(fromPrintSetup.getHeaderMargin());
				toPrintSetup.setHResolution(fromPrintSetup.getHResolution());
				toPrintSetup.setLandscape(fromPrintSetup.getLandscape());
				toPrintSetup.setLeftToRight(fromPrintSetup.getLeftToRight());
				toPrintSetup.setNoColor(fromPrintSetup.getNoColor());
				toPrintSetup.setNoOrientation(fromPrintSetup.getNoOrientation());
				toPrintSetup.setNotes(fromPrintSetup.getNotes());
				toPrintSetup.setPageStart(fromPrintSetup.getPageStart());
				toPrintSetup.setPaperSize(fromPrintSetup.getPaperSize());
				toPrintSetup.setScale(fromPrintSetup.getScale());
				toPrintSetup.setUsePage(fromPrintSetup.getUsePage());
				toPrintSetup.setValidSettings(fromPrintSetup.getValidSettings());
				toPrintSetup.setVResolution(fromPrintSetup.getVResolution());
			}			
		}
		
		/**
		 * Refuses to remove the last remaining sheet. It returns false for an unknown name or if
		 * POI throws, and true only after a removal.
		 */
		public boolean removeWorksheet(String sheetName){
			try{
				if(workbook == null) return false;
				if(workbook.getSheet(sheetName)== null) return false;
				if(workbook.getNumberOfSheets()<=1) return false;
				if(workbook.getSheetIndex(sheetName) < 0) return false;
				workbook.removeSheetAt(workbook.getSheetIndex(sheetName));
			}catch(Exception e){
				return false;
			}
			return true;
		}
		
		/**
		 * Stored only; getValue and getFormattedValue check it each time a formula cell is read.
		 */
		public void setAutoCalculation(boolean b){
			if(b) {
				isAutoCalculation = true;
			}else{
				isAutoCalculation = false;
			}
		}
		
		/**
		 * Sets POI's workbook flag that asks the spreadsheet application to recalculate all
		 * formulas when the saved file is opened.
		 */
		public void setForceFormulaRecalculation(boolean b){
			workbook.setForceFormulaRecalculation(b);
		}
		
		public void setRoundUpFormula(boolean b){
			return;
		}

		/**
		 * The workbook is written at most twice and is not closed here. With bSave, it goes to
		 * filePath and any missing parent directories are created; bGetBytes then reads that file
		 * back. With bGetBytes alone, it is serialized in memory. With bSave alone the result is
		 * null. With neither flag, or with no workbook, nothing is written and an empty array is
		 * returned.
		 */
		public byte[] close(String filePath, boolean bSave, boolean bGetBytes) throws IOException
		{
			if(workbook != null){
				if(bSave || bGetBytes) {
					byte[] bytes = null;
					File file = null;

					if (bSave && filePath != null) {
						file = new File(filePath);
						if(file != null){
							File parent = file.getParentFile();
							if(parent != null && !parent.exists()){
								// A parent directory that cannot be created stops the save with an
								// IOException naming its absolute path.
								if(!parent.mkdirs()){
									throw new IOException("cannot create directory," + parent.getAbsolutePath());
								}
							}
							FileOutputStream out = new FileOutputStream(filePath);
							workbook.write(out);
							out.close();
						}
					}

					if (bGetBytes && bSave) {
						bytes = new byte[(int) file.length()];
						BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
						bis.read(bytes);
						bis.close();
					}
					else if (bGetBytes && !bSave) {
						// In-memory path: nothing touches the disk, and the bytes are identical to
						// what a file save would produce.
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						workbook.write(byteArrayOutputStream);
						bytes = byteArrayOutputStream.toByteArray();
						byteArrayOutputStream.close();
					}
					return bytes;
				}
			}
			return new byte[0];
		}
		
		public void calculateFormulas(){
			if (workbook instanceof HSSFWorkbook) {
				ExcelExtractor extractor = new org.apache.poi.hssf.extractor.ExcelExtractor((HSSFWorkbook) workbook);
				extractor.setFormulasNotResults(true);
			}
			else {
				ExcelExtractor extractor = new XSSFExcelExtractor((XSSFWorkbook) workbook);
				extractor.setFormulasNotResults(true);
			}
			
		}

		/**
		 * rangeLocation is a reference formula without a leading "=", for example
		 * "Sheet1!$A$1:$B$5"; POI rejects a name or reference it cannot parse.
		 */
		public void createNamedRange(String rangeName, String rangeLocation)
		{
			Name namedCell = workbook.createName();
			namedCell.setNameName(rangeName);
			namedCell.setRefersToFormula(rangeLocation);
		}
		
		public void setMergedCellValueFromParent(boolean b){
			_MergedCellValueFromParent = b;
		}
		
		public boolean mergedCellValueFromParent(){
			return _MergedCellValueFromParent;
		}
		
		/**
		 * Builds a new evaluator for each call. Any workbook that isn't HSSF is treated as XSSF,
		 * which matches the two types the constructors create.
		 */
		public FormulaEvaluator evaluateFormula(){
			FormulaEvaluator evaluator;
			if (workbook instanceof HSSFWorkbook) {
				evaluator = new HSSFFormulaEvaluator((HSSFWorkbook)workbook);
			}
			else {
				evaluator = new XSSFFormulaEvaluator((XSSFWorkbook)workbook);
			}
			return evaluator;
		}
	}

	/**
	 * Works on one sheet of one ExcelWorkbookPOI. Cell reads and writes go through cellAddress,
	 * and the style and font caches belong to this wrapper instance alone.
	 */
	private class ExcelWorksheetPOI implements ExcelWorksheet
	{
		/**
		 * String names for border types as given in ExcelCellAttributes.getBorderType;
		 * getBorderType maps each one to a POI border code.
		 */
		private static final String BORDER_TYPE_NONE 				= "NONE";
		private static final String BORDER_TYPE_THIN 				= "THIN";
		private static final String BORDER_TYPE_MEDIUM 				= "MEDIUM";
		private static final String BORDER_TYPE_THICK 				= "THICK";
		private static final String BORDER_TYPE_HAIR 				= "HAIR";
		private static final String BORDER_TYPE_DASHED 				= "DASHED";
		private static final String BORDER_TYPE_DOTTED 				= "DOTTED";
		private static final String BORDER_TYPE_DOUBLE 				= "DOUBLE";
		private static final String BORDER_TYPE_DASH_DOT 			= "DASH_DOT";
		private static final String BORDER_TYPE_DASH_DOT_DOT 		= "DASH_DOT_DOT";
		private static final String BORDER_TYPE_MEDIUM_DASHED 		= "MEDIUM_DASHED";
		private static final String BORDER_TYPE_MEDIUM_DASH_DOT 	= "MEDIUM_DASH_DOT";
		private static final String BORDER_TYPE_MEDIUM_DASH_DOT_DOT = "MEDIUM_DASH_DOT_DOT";
		private static final String BORDER_TYPE_SLANTED_DASH_DOT 	= "SLANTED_DASH_DOT";
		
		private ExcelWorkbookPOI _workbook;
		private Sheet _sheet;
		private FormulaEvaluator _evaluator;
		private CreationHelper _creationHelper;
		/**
		 * Styles made by getCellStyle, keyed by the decimal string of a CellStyleAttrs hash.
		 */
		private Hashtable<String, CellStyle> _cellStyleTable = new Hashtable<String, CellStyle>();
		/**
		 * Fonts made by getFont, keyed by "Font" followed by a FontAttrs hash.
		 */
		private Hashtable<String, Font> cellFont = new Hashtable<String, Font>();

		public ExcelWorksheetPOI(
				ExcelWorkbookPOI workbook,
				Sheet sheet,
				CreationHelper creationHelper,
				FormulaEvaluator evaluator)
		{
			_workbook = workbook;
			_sheet = sheet;
			_creationHelper = creationHelper;
			_evaluator = evaluator;
		}

		public String getSheetName()
		{
			return _sheet.getSheetName();
		}
		
		/**
		 * Gives the 1-based alphabet position of a letter in either case, e.g. 'c' or 'C' becomes
		 * 3.
		 */
		public int convert(char c) {
			int i = 0;
			c = String.valueOf(c).toUpperCase().charAt(0);
			i = (c - 65) + 1;
			return i;
		}

		/**
		 * Returns {row, column}, both zero-based. Every ASCII letter in the string is gathered as
		 * the column part, and the text after as many leading characters as there are letters is
		 * parsed as the row number, so the letters must come first. "B3" gives {2, 1}. Despite its
		 * name, rowId holds the column.
		 */
		public int[] cellAddress(String addr) {
			int[] addrs = new int[2];
			String letter = "";
			int rowId = 0;
			int temp = 0;
			String number = "";

			for (int i = 0; i < addr.length(); i++) {
				char c = addr.charAt(i);
				if ((c >= 97 && c <= 122) || (c >= 65 && c <= 90)) {
					letter = letter.concat(String.valueOf(c));
				}
			}
			
			for (int i = 0; i < letter.length(); i++) {
				temp = convert(letter.charAt(i));
				if (letter.length() == 1) {
					rowId = temp;
				} else {
					// Base-26 weighting: "AB" gives 1*26 + 2*1 = 28, then rowId-- makes column
					// index 27. A single letter skips the weighting, so "C" gives 3 and then index
					// 2.
					rowId += temp * Math.pow(26, letter.length() - i - 1);
				}
			}
			rowId--;
			number = addr.substring(letter.length());
			addrs[1] = rowId;
			addrs[0] = Integer.parseInt(number)-1;
			
			return addrs;

		}
		

		/**
		 * Returns the text a spreadsheet would display, or null when the row or cell is missing.
		 * Exceptions from parsing the address are swallowed, so they also end in null.
		 */
		public String getFormattedValue(String addr) {

			int[] addrs = null;
			Cell cell = null;
			DataFormatter formatter = new DataFormatter();
			try{
				addrs = cellAddress(addr);
				if (addrs != null) {
					Row row = _sheet.getRow(addrs[0]);
					if(row == null) return null;
					cell = row.getCell(addrs[1]);
			}
			}catch(Exception e){
			}
			if (cell == null) {
				return null;
			}
			cell = this.getActualCell(cell);
			if(cell.getCellType()==Cell.CELL_TYPE_FORMULA){
				Format format = null;
				Object formattedValue = null;
				// evaluateFormulaCell computes the formula, stores the result in the cell and
				// keeps the formula; the returned result type selects the branch below.
				if (_workbook.isAutoCalculation) {
					int evaluatedCellType = _evaluator.evaluateFormulaCell(cell);
					if (evaluatedCellType == Cell.CELL_TYPE_NUMERIC){
						// createFormat builds a Format from the cell's number-format string; the
						// default format covers cells without one. Date-formatted cells are
						// formatted as Date objects, not as serial numbers.
						format = formatter.createFormat(cell);
						if(format == null)
							format = formatter.getDefaultFormat(cell);
						if(DateUtil.isCellDateFormatted(cell))
							formattedValue = format.format(cell.getDateCellValue());
						else
							formattedValue = format.format(cell.getNumericCellValue());
					}
					else if (evaluatedCellType == Cell.CELL_TYPE_STRING){
						formattedValue = cell.getStringCellValue();
					}
					else if(evaluatedCellType == Cell.CELL_TYPE_BOOLEAN){
						formattedValue = cell.getBooleanCellValue();
					}
					else if(evaluatedCellType == Cell.CELL_TYPE_ERROR){
						formattedValue = getErrorCellValue(cell);
					}
					return String.valueOf(formattedValue);
				}
				else{
					// Uses the result type last saved in the file, with no recalculation, so the
					// text may not match edited inputs until the file is recalculated.
					int type = cell.getCachedFormulaResultType();
					if(type == Cell.CELL_TYPE_STRING){
						formattedValue = cell.getStringCellValue();
					}
					else if(type == Cell.CELL_TYPE_NUMERIC){
						format = formatter.createFormat(cell);
						if(format == null)
							format = formatter.getDefaultFormat(cell);
						if(DateUtil.isCellDateFormatted(cell))
							formattedValue = format.format(cell.getDateCellValue());
						else
							formattedValue = format.format(cell.getNumericCellValue());
					}
					else if(type == Cell.CELL_TYPE_BOOLEAN){
						formattedValue = cell.getBooleanCellValue();
					}
					else if(type == Cell.CELL_TYPE_ERROR){
						formattedValue = getErrorCellValue(cell);
					}
				}
				return String.valueOf(formattedValue);
			}
			else if(cell.getCellType()==Cell.CELL_TYPE_ERROR){
				return getErrorCellValue(cell);
			}	
			else{
				// Plain cells go through DataFormatter, which applies the cell's number format,
				// e.g. 0.5 under "0%" becomes "50%".
				return formatter.formatCellValue(cell);
			}
		}
		
		/**
		 * XSSF cells give the error text itself, such as "#DIV/0!". Other cells give "ERROR " plus
		 * the numeric error code byte, e.g. "ERROR 7".
		 */
		private String getErrorCellValue(Cell cell){
			if(cell instanceof XSSFCell){
				return ((XSSFCell)cell).getErrorCellString();
			}else{
				StringBuilder builder = new StringBuilder("ERROR ").append(String.valueOf(cell.getErrorCellValue()));
				return builder.toString();
			}
		}

		/**
		 * Returns a typed value: Boolean, Date for date-formatted numbers, Long for integral plain
		 * numbers, Double otherwise, String, or error text. It returns null for missing rows,
		 * missing cells and blanks. Only ArrayIndexOutOfBoundsException is caught around the
		 * lookup; other exceptions propagate.
		 */
		public Object getValue(String addr)
		{
			Cell cell = null;
			int currentType;
			int[] addrs = null;
			try{
				addrs = cellAddress(addr);
				if (addrs != null) {
					Row row = _sheet.getRow(addrs[0]);
					if(row == null) return null;
					cell = row.getCell(addrs[1]);
					if (cell != null) {
							currentType = cell.getCellType();
					} 
					else{
						currentType = Cell.CELL_TYPE_BLANK;
					}
				}
			}catch (ArrayIndexOutOfBoundsException e) {
			}
			if (cell == null) {
				return null;
			}
			// The merged-region parent is resolved before the type is read, so the type and value
			// both come from the parent cell.
			cell = this.getActualCell(cell);
			currentType = cell.getCellType();
			if(currentType==Cell.CELL_TYPE_BLANK) return null;
			if(currentType==Cell.CELL_TYPE_BOOLEAN){
				return cell.getBooleanCellValue();
			}
			if(currentType==Cell.CELL_TYPE_ERROR){
				return getErrorCellValue(cell);
			}
			if(currentType==Cell.CELL_TYPE_FORMULA){
				if (_workbook.isAutoCalculation) {
					int evaluatedCellType = _evaluator.evaluateFormulaCell(cell);
					// Numeric formula results always come back as Double, even when integral; only
					// plain numeric cells get the Long narrowing below.
					if (evaluatedCellType == Cell.CELL_TYPE_NUMERIC){
						if(DateUtil.isCellDateFormatted(cell))
							return cell.getDateCellValue();
						else
							return cell.getNumericCellValue();
					}
					else if (evaluatedCellType == Cell.CELL_TYPE_STRING){
						return cell.getStringCellValue();
					}
					else if(evaluatedCellType == Cell.CELL_TYPE_BOOLEAN){
						return cell.getBooleanCellValue();
					}
					else if(evaluatedCellType == Cell.CELL_TYPE_ERROR){
						return getErrorCellValue(cell);
					}
				}
				else{
					int type = cell.getCachedFormulaResultType();
					if(type == Cell.CELL_TYPE_STRING){
						return cell.getStringCellValue();
					}
					else if(type == Cell.CELL_TYPE_NUMERIC){
						if(DateUtil.isCellDateFormatted(cell))
							return cell.getDateCellValue();
						else
							return cell.getNumericCellValue();
					}
					else if(type == Cell.CELL_TYPE_BOOLEAN){
						return cell.getBooleanCellValue();
					}
					else if(type == Cell.CELL_TYPE_ERROR){
						return getErrorCellValue(cell);
					}
				}
			}
			if(currentType==Cell.CELL_TYPE_NUMERIC){
				if(DateUtil.isCellDateFormatted(cell))
					return cell.getDateCellValue();
				else{
					Double d = cell.getNumericCellValue();
					
					// A whole number comes back as Long, so 3.0 returns 3L while 3.5 stays a
					// Double.
					if(d.doubleValue() == d.longValue())
					    return d.longValue();
					else
					    return d;
				}
			}
			if(currentType==Cell.CELL_TYPE_STRING){
				return cell.getStringCellValue();
			}
			return null;
		}
		
		/**
		 * When the workbook flag is set, scans the merged regions and swaps in the top-left cell
		 * of the first region that contains this cell, e.g. B2 inside A1:C2 becomes A1. Setting i
		 * past the end stops the scan after the first match.
		 */
		private Cell getActualCell(Cell cell){
			if(_workbook.mergedCellValueFromParent() && _sheet.getNumMergedRegions() > 0){
					for(int i=0; i<_sheet.getNumMergedRegions();i++){
					CellRangeAddress address = _sheet.getMergedRegion(i);
					int firstRow = address.getFirstRow();
					int lastRow = address.getLastRow();
					int firstCloumn = address.getFirstColumn();
					int lastColumn = address.getLastColumn();
					if(cell.getColumnIndex()<=lastColumn && cell.getColumnIndex()>=firstCloumn
							&& cell.getRowIndex()<=lastRow && cell.getRowIndex()>=firstRow){
						cell = _sheet.getRow(address.getFirstRow()).getCell(address.getFirstColumn());
						i = _sheet.getNumMergedRegions();
					}
				}
			}
			return cell;
		}

		/**
		 * Builds an attribute snapshot whose loaded parts depend on the mask. A missing cell is
		 * created here, so this read can add an empty cell to the sheet; a missing row returns
		 * null and nothing is created.
		 */
		public ExcelCellAttributes getAttrbutes(String addr, int mask)
		{
			Cell cell = null;
			int[] addrs = null;
			CellStyle cellStyle = null;
			try{
			addrs = cellAddress(addr);
				if (addrs != null) {
				Row row = _sheet.getRow(addrs[0]);
					if(row == null) return null;
					cell = row.getCell(addrs[1]);
					if (cell != null)cellStyle = cell.getCellStyle();
					else {
						cell = row.createCell(addrs[1]);
						cellStyle = cell.getCellStyle();
					}
				}
			}catch (ArrayIndexOutOfBoundsException e) {
			}
			if (cell == null) {
				return null;
			}
			ExcelCellAttributesPOI attr = new ExcelCellAttributesPOI(mask);
			// initCell runs whatever the mask, because the font it loads is used by initCellStyle
			// and the font getters.
			attr.initCell(cellStyle, cell);
			if (attr.hasCellFormat()) attr.initCellStyle(cellStyle, cell);
			// The formula is recorded only for formula cells; other cells leave it unset.
			if (attr.hasFormula() && cell.getCellType() == Cell.CELL_TYPE_FORMULA){
				if(cell.getCellFormula() != null)
					attr.initCellFormula(cell.getCellFormula());
				else
					attr.initCellFormula(null);
			}
			if (attr.hasHyperlink()){
				if(cell.getHyperlink() != null)
					attr.initHyperlink(cell.getHyperlink());
				else
					attr.initHyperlink(null);
			}
			// The pattern is the style's number-format string, e.g. "General" or "0.00".
			if (attr.hasFormatPattern()) attr.initFormatPattern(cellStyle.getDataFormatString());
			return attr;
		}
		
		/**
		 * Stores a style under the decimal string of its settings hash; getCellStyle(int) looks it
		 * up with the same key.
		 */
		private void addCellStyle(CellStyle cellStyle, int hashcode){
			this._cellStyleTable.put(String.valueOf(hashcode), cellStyle);
		}
		
		
		private CellStyle getCellStyle(int hashcode){
			return this._cellStyleTable.get(String.valueOf(hashcode));
		}
		
		/**
		 * Writes in a fixed order: the row and cell are created if needed, then the hyperlink, the
		 * comment, the formula or value, and finally the style. It returns false only when the
		 * address lookup throws ArrayIndexOutOfBoundsException.
		 */
		public boolean setValue(String addr, Object value, ExcelCellAttributes attr)
		{
			int[] addrs = null;
			Cell cell = null;
			int cellType = -1;
			CellStyle cellStyle = null;
			CellStyle newCellStyle = null;

			Row row = null;
			Font font = null;
			Font newFont = null;
			
			try{
				addrs = cellAddress(addr);
				if (addrs != null) {
				row = _sheet.getRow(addrs[0]);
				if (row != null) {
					cell = row.getCell(addrs[1]);
					
					if (cell != null) {
						cellStyle = cell.getCellStyle();
						cellType = cell.getCellType();
					} 
						else{
							cell = row.createCell(addrs[1]);
							// A newly created cell takes the column's default style when the
							// column has one, otherwise the cell's own default style. That style
							// becomes the base for any formatting applied below.
							cellStyle = _sheet.getColumnStyle(addrs[1]);
							if(cellStyle == null)
										cellStyle = cell.getCellStyle();
									else
										cell.setCellStyle(cellStyle);
							cellType = cell.getCellType();
				}
			}
			else{
							cell = _sheet.createRow(addrs[0]).createCell(addrs[1]);
							cellStyle = _sheet.getColumnStyle(addrs[1]);
							if(cellStyle == null)
									cellStyle = cell.getCellStyle();
								else
									cell.setCellStyle(cellStyle);
							cellType = cell.getCellType();
						}
					}
			}catch (ArrayIndexOutOfBoundsException e) {
				return false;
			}

			// HYPERLINK
			if (attr != null && attr.hasHyperlink()) {
				String link = attr.getHyperlink();
				// Each call attaches a new URL hyperlink, replacing whatever link the cell had.
				org.apache.poi.ss.usermodel.Hyperlink hyperlink = _creationHelper.createHyperlink(Hyperlink.LINK_URL);
				hyperlink.setAddress(link);
				cell.setHyperlink(hyperlink);
			}
			
			//Comment

			if (attr != null && attr.hasComment()) {
				// An empty comment text deletes an existing comment. Otherwise XSSF replaces the
				// comment by removing it and creating a new one, while HSSF rewrites the text of
				// the existing one. A cell without a comment gets a new one, even when the text is
				// empty.
				Comment comment = cell.getCellComment();
				if(comment != null && StringUtil.isEmpty(attr.getComment()))
					cell.removeCellComment();
				else
				{
					if(comment == null)
						setComment(cell, attr.getComment());
					else{
						if(_sheet instanceof XSSFSheet){
							cell.removeCellComment();
							setComment(cell, attr.getComment());
						}
						else{
							comment.setString(_creationHelper.createRichTextString(attr.getComment()));
							cell.setCellComment(comment);
						}
					}
				}
			}

			// CELL FORMULA
			if (attr != null && attr.hasFormula()) {
				// 수식 반영
				String formula = attr.getFormula();
				// When the attributes carry a formula, this branch is taken instead of the value
				// branch, so the value argument is not written.
				if(!formula.startsWith("=")){ // 수식에서 "=" 를 제외시킨다.
					cell.setCellFormula(formula);
				}
			}
			else if(value != null && !(value instanceof String && ((String) value).length()==0)){
				// 데이터 등록
				if(value instanceof String){
					int currentType = cell.getCellType();
					// Clearing the formula first turns the cell into a plain constant; otherwise
					// the formula would stay in the cell alongside the written value.
					if(currentType==Cell.CELL_TYPE_FORMULA){
						cell.setCellFormula(null);
					}
					cell.setCellValue((String)value);
				}
				else if(value instanceof Boolean){
					int currentType = cell.getCellType();
					if(currentType==Cell.CELL_TYPE_FORMULA){
						cell.setCellFormula(null);
					}
					cell.setCellValue((Boolean)value);
				}
				else if(value instanceof Number){
					int currentType = cell.getCellType();
					if(currentType==Cell.CELL_TYPE_FORMULA){
						cell.setCellFormula(null);
					}
					// Every Number is stored as a double, e.g. Integer 3 becomes 3.0, which
					// getValue later returns as 3L.
					cell.setCellValue(((Number)value).doubleValue());
				}
				else if(value instanceof Date){
					int currentType = cell.getCellType();
					if(currentType==Cell.CELL_TYPE_FORMULA){
						cell.setCellFormula(null);
					}
					// POI stores the Date as a spreadsheet serial number; whether it shows as a
					// date depends on the cell's number format.
					cell.setCellValue((Date)value);
				}
			}
			else
			{
				//empty value
				if(cell == null ||(cellType < 0 && attr == null)) return true;
				// A null or empty-string value blanks the content but keeps the cell's style.
				cell.setCellType(Cell.CELL_TYPE_BLANK);
			}			

			// Formatting is applied when the attributes have a cell format or a border type. The
			// font is built first, because the style's cache key includes it.
			if (attr != null && (attr.hasCellFormat() || attr.getBorderType() != null)) {
				// 서식 반영
				// 넘어온 서식을 기존의 서식에 덮어씌워 다시 해당셀에 적용
				font = cell.getSheet().getWorkbook().getFontAt(cellStyle.getFontIndex());
				// The font of the pre-write style is the base that getFont overlays with the
				// requested changes.
				newFont = getFont(cell, font, attr);
				newCellStyle = getCellStyle(cell, cellStyle, attr, newFont);
				cell.setCellStyle(newCellStyle);
			}
			return true;
		}
		
		/**
		 * Anchors the comment box from the cell across two columns and four rows, e.g. a cell in
		 * column index 2, row index 4 gets a box from column 2 to 4 and row 4 to 8.
		 */
		private void setComment(Cell cell, String text){
	     	CreationHelper ch = this._workbook.getWorkbook().getCreationHelper();
	        	ClientAnchor anchor = ch.createClientAnchor();
	        	anchor.setCol1(cell.getColumnIndex());
	        	anchor.setCol2(cell.getColumnIndex()+2);
	        	anchor.setRow1(cell.getRowIndex());
	        	anchor.setRow2(cell.getRowIndex()+4);
	        	Drawing drawing = _sheet.createDrawingPatriarch();
	        	Comment newComment = drawing.createCellComment(anchor);
	        	newComment.setString(ch.createRichTextString(text));
	        	cell.setCellComment(newComment);
		}
		
		/**
		 * Only the top edge gets the border type and colour. The colour string is parsed as a
		 * decimal integer by getBorderColor or getRGBs.
		 */
		private void setBordersInfo(Cell cell, CellStyle newCellStyle, ExcelCellAttributes attr)
		{
			if(attr.getBorderType() != null){
				newCellStyle.setBorderTop(getBorderType(attr.getBorderType()));
				if(newCellStyle instanceof XSSFCellStyle){
					((XSSFCellStyle)newCellStyle).setBorderColor(XSSFCellBorder.BorderSide.TOP, new XSSFColor(getBorderColor(attr.getBorderColor())));
				}
				else{
					// For xls the style points at the palette slot holding that colour, or the
					// closest one. XSSF instead stores the RGB directly on the style.
					HSSFPalette palette = ((HSSFWorkbook) cell.getSheet().getWorkbook()).getCustomPalette(); 
					int[] rgbs = getRGBs(attr.getBorderColor());
					HSSFColor borderColor = palette.findColor((byte) rgbs[0], (byte) rgbs[1], (byte) rgbs[2]);
					if(borderColor == null)
						borderColor = palette.findSimilarColor((byte) rgbs[0], (byte) rgbs[1], (byte) rgbs[2]);
					((HSSFCellStyle)newCellStyle).setTopBorderColor(borderColor.getIndex());
				}
			}
		}
		
		
		/**
		 * Cache key for a derived style: the base style's hash, format pattern, fill colour by
		 * index or RGB bytes, fill pattern, font and border settings.
		 */
		private class CellStyleAttrs{
			int _cellStyleHash;
			String _formatPattern;
			short _fillForegroundColor;  //배경색
			byte[] _fillForegroundColorByte;
			short _fillPattern;
			Font _font;
			List<String> _otherData = new ArrayList<String>(); //border style 정보 담기
			
			public CellStyleAttrs(int hash, String pattern, short color, byte[] colorByte, short fillPattern, Font font , List<String> other){
				_cellStyleHash = hash;
				_formatPattern = pattern;
				_fillForegroundColor = color;
				_fillForegroundColorByte = colorByte;
				_fillPattern = fillPattern;
				_font = font;
				_otherData.addAll(other);
			}
			
			/**
			 * Combines the fields through ArrayList.hashCode, which depends on the order and hash
			 * of each element, so the same settings on the same base style give the same key.
			 */
			public int getHash(){
				ArrayList<Object> list = new ArrayList<Object>();
				list.add(_cellStyleHash);
				list.add(_formatPattern);
				list.add(_fillForegroundColor);
				list.add(_fillForegroundColorByte);
				list.add(_fillPattern);
				list.add(_font.hashCode());
				list.add(_otherData.hashCode());
				return list.hashCode();  
			}
		}
		
		/**
		 * Derives the style to apply from the cell's current style plus the requested format
		 * pattern, background and borders. It reuses a cached style with the same settings hash
		 * and otherwise clones a new one and caches it.
		 */
		private CellStyle getCellStyle(Cell cell, CellStyle cellStyle, ExcelCellAttributes attr, Font font)
		{
			CellStyle newCellStyle = null;
			String formatPattern = null;
			short fillForegroundColor = -1;
			byte[] fillForegroundColorByte = null;
			short fillPattern;
			
			if (attr.getFormatPattern() != null) formatPattern = attr.getFormatPattern();
			
			if (attr.hasBackgroundColor()){
				// An indexed colour is stored as its palette index. An RGB colour is kept as bytes
				// for XSSF, while HSSF styles get the white index instead (see the comment below).
				// Any background sets a solid fill.
				if(attr.getBackgroundColor() instanceof ExcelColorIndexed){
					fillForegroundColor = (short)attr.getBackgroundColor().getIndex();
				}
				else if(attr.getBackgroundColor() instanceof ExcelColorRGB){
					if(cellStyle instanceof XSSFCellStyle){
						fillForegroundColorByte = ((ExcelColorRGB)attr.getBackgroundColor()).getRgb(); 
					}
					else{
						//xlsx가 아닐떄(즉 xls일때는 rgb색상이 없는 경우가 존재하므로 그럴경우에는 하얀색으로
						fillForegroundColor = (short)ExcelColor.getWhiteColor().getIndex();
					}
				}
				fillPattern = CellStyle.SOLID_FOREGROUND;
			} else {
				// With no background requested, the existing fill colour and pattern carry over
				// unchanged.
				fillForegroundColor = cellStyle.getFillForegroundColor();
				fillPattern = cellStyle.getFillPattern();
			}
			
			List<String> otherData = new ArrayList<String>();
			otherData.add(attr.getBorderColor());
			otherData.add(attr.getBorderType());
			
			CellStyleAttrs csa = new CellStyleAttrs(cellStyle.hashCode(), formatPattern,fillForegroundColor, fillForegroundColorByte, fillPattern, font, otherData);
			// Because the key includes the base style's hash, the same attributes applied to cells
			// with different base styles produce separate styles.
			newCellStyle = getCellStyle(csa.getHash());
			
			if (newCellStyle == null) {
				//workbook 에 입력된값들을 기본적으로 가져온다.
				newCellStyle = cell.getSheet().getWorkbook().createCellStyle();
				// Cloning the current style first keeps alignment, protection and other settings
				// that the attributes don't mention.
				newCellStyle.cloneStyleFrom(cellStyle);
				
				if (formatPattern != null)
					newCellStyle.setDataFormat(this._workbook.getFormat(formatPattern));
				if (fillForegroundColorByte != null)
					((XSSFCellStyle) newCellStyle).setFillForegroundColor(new XSSFColor(((ExcelColorRGB)attr.getBackgroundColor()).getRgb()));
				else
					newCellStyle.setFillForegroundColor(fillForegroundColor);
				newCellStyle.setFillPattern(fillPattern);
				newCellStyle.setFont(font);
				setBordersInfo(cell,newCellStyle, attr); 
				addCellStyle(newCellStyle, csa.getHash());
			}
			return newCellStyle;
		}
		
		/**
		 * Maps a border type name to the POI border code; null or any unknown name falls back to
		 * thin.
		 */
		private short getBorderType(String type){
			if(BORDER_TYPE_NONE.equals(type))
				return CellStyle.BORDER_NONE;
			else if(BORDER_TYPE_THIN.equals(type))
				return CellStyle.BORDER_THIN;
			else if(BORDER_TYPE_MEDIUM.equals(type))
				return CellStyle.BORDER_MEDIUM;
			else if(BORDER_TYPE_THICK.equals(type))
				return CellStyle.BORDER_THICK;
			else if(BORDER_TYPE_HAIR.equals(type))
				return 7;
			else if(BORDER_TYPE_DASHED.equals(type))
				return CellStyle.BORDER_DASHED;
			else if(BORDER_TYPE_DOTTED.equals(type))
				return 4;
			else if(BORDER_TYPE_DOUBLE.equals(type))
				return CellStyle.BORDER_DOUBLE;
			else if(BORDER_TYPE_DASH_DOT.equals(type))
				return CellStyle.BORDER_DASH_DOT;
			else if(BORDER_TYPE_DASH_DOT_DOT.equals(type))
				return CellStyle.BORDER_DASH_DOT_DOT;
			else if(BORDER_TYPE_MEDIUM_DASHED.equals(type))
				return CellStyle.BORDER_MEDIUM_DASHED;
			else if(BORDER_TYPE_MEDIUM_DASH_DOT.equals(type))
				return CellStyle.BORDER_MEDIUM_DASH_DOT;
			else if(BORDER_TYPE_MEDIUM_DASH_DOT_DOT.equals(type))
				return CellStyle.BORDER_MEDIUM_DASH_DOT_DOT;
			else if(BORDER_TYPE_SLANTED_DASH_DOT.equals(type))
				return CellStyle.BORDER_SLANTED_DASH_DOT;
		
			return CellStyle.BORDER_THIN;
		}
		
		/**
		 * Reads the decimal string as an integer whose low byte is red and high byte is blue.
		 * "255" becomes hex "ff", padded to "0000ff", giving blue 0, green 0, red 255.
		 */
		private java.awt.Color getBorderColor(String color){
			
			Integer icolor = Integer.parseInt(color);
			String hexColor = toLengthSix(Integer.toHexString(icolor));
			String hex;
			
			hex = hexColor.substring(0, 2);
			int b = Integer.parseInt(hex, 16);
			hex = hexColor.substring(2, 4);
			int g = Integer.parseInt(hex, 16);
			
			hex = hexColor.substring(4, 6);
			int r = Integer.parseInt(hex, 16);
			
			return new java.awt.Color(r,g,b);
		}
		
		/**
		 * Same parsing as getBorderColor, but returns the channels as {r, g, b} for the HSSF
		 * palette lookup.
		 */
		private int[] getRGBs(String color){
			
			Integer icolor = Integer.parseInt(color);
			String hexColor = toLengthSix(Integer.toHexString(icolor));
			String hex;
			
			hex = hexColor.substring(0, 2);
			int b = Integer.parseInt(hex, 16);
			hex = hexColor.substring(2, 4);
			int g = Integer.parseInt(hex, 16);
			
			hex = hexColor.substring(4, 6);
			int r = Integer.parseInt(hex, 16);
			
			int[] res = {r,g,b};
			return res;
			
		}
		
		/**
		 * Left-pads a hex string to six digits, e.g. "ff" becomes "0000ff"; strings of six or more
		 * characters are returned unchanged.
		 */
		private String toLengthSix(String hex){
			switch(hex.length()){
				case 1:
					return "00000"+hex;
				case 2:
					return "0000"+hex;
				case 3:
					return "000"+hex;
				case 4:
					return "00"+hex;
				case 5:
					return "0"+hex;
			}
			return hex;
		}
		
		/**
		 * Copies the base font's properties, overrides those the attributes specify, and returns a
		 * cached font with the same settings. A new workbook font is created only on a cache miss.
		 */
		private Font getFont(Cell cell, Font font, ExcelCellAttributes attr)
		{
			short color = -1;
			short boldWeight, fontHeight;
			short typeOffset = -1;
			byte underline = 0;
			String name;
			boolean italic, strikeout;
			int style;

			boldWeight = font.getBoldweight();
			color = font.getColor();
			fontHeight = font.getFontHeightInPoints();
			name = font.getFontName();
			italic = font.getItalic();
			strikeout = font.getStrikeout();
			underline = font.getUnderline();
			
			if (attr.hasFontFormat() || attr.hasDecorationFormat()) {
				if (attr.hasForegroundColor()) {
					if(attr.getForegroundColor() instanceof ExcelColorIndexed)
						color = (short)attr.getForegroundColor().getIndex();
					else if(attr.getForegroundColor() instanceof ExcelColorRGB)
					{
						if(font instanceof XSSFFont){
							color = (short)((ExcelColorRGB)attr.getForegroundColor()).getIndex(); 
						}
						else{
							//xlsx가 아닐때(xls)에는 rgb칼라가없으므로 일단 반영되지않은 색상이기에 그에대해 black으로 처리한다.
							color = (short)ExcelColor.getBlackColor().getIndex();
						}
					}
				}
				if (attr.hasFontName()) name = attr.getFontName();
				if (attr.hasFontSize()) fontHeight = (short)attr.getFontSize();
				if (attr.hasFontStyle()) {
					style = attr.getFontStyle();
					// Style bits: 0x01 sets bold and 0x02 sets italic, e.g. 3 gives bold italic.
					// The bits only switch these on; a base font that is already bold stays bold.
					if ((style & 0x01) != 0) boldWeight = Font.BOLDWEIGHT_BOLD;
					if ((style & 0x02) != 0) italic = true;
				}
				if (attr.hasStruckOut()) {
					strikeout = attr.getStruckOut();
				}
				if (attr.hasUnderlineStyle()) {
					style = attr.getUnderlineStyle();
					int underLine = Font.U_NONE;
					// Bit 0x20 selects the accounting variants: 0x01 means single and 0x02 double,
					// so 0x21 becomes single accounting and 0x20 alone means no underline.
					if ((style & 0x20) == 0) {
						if ((style & 0x01) != 0) underLine = Font.U_SINGLE;
						else if((style & 0x02) != 0) underLine = Font.U_DOUBLE;
					}
					else {
						if ((style & 0x01) != 0) underLine = Font.U_SINGLE_ACCOUNTING;
						else if((style & 0x02) != 0) underLine = Font.U_DOUBLE_ACCOUNTING;
					}
					underline = (byte) underLine;
				}
			}
			
			FontAttrs fa = new FontAttrs(boldWeight, color, fontHeight, name, italic, strikeout, typeOffset, underline);
			// The key covers every property set on the font below, so two writes with the same
			// settings share one font.
			Font f = cellFont.get("Font" + fa.getHash());
			if(f == null){
			f = cell.getSheet().getWorkbook().createFont();
			f.setColor(color);
			f.setUnderline(underline);
			f.setItalic(italic);
			f.setFontName(name);
			f.setStrikeout(strikeout);
			f.setBoldweight(boldWeight);
			f.setFontHeightInPoints(fontHeight);
				cellFont.put("Font"+fa.getHash(), f);
			}
			return f;
		}
		
		/**
		 * Settings snapshot whose hash keys the font cache.
		 */
		private class FontAttrs{

			private short _boldWeight;
			private short _color = -1;
			private short _fontHeight;
			private String _name;
			private boolean _italic;
			private boolean _strikeout;
			private short _typeOffset = -1;
			private byte _underline = 0;
			
			private FontAttrs(short boldWeight, short color, short fontHeight, String name, boolean italic, boolean strikeout, short typeOffset, byte underline){
				_boldWeight = boldWeight;
				_color = color;
				_fontHeight = fontHeight;
				_name = name;
				_italic = italic;
				_strikeout = strikeout;
				_typeOffset = typeOffset;
				_underline = underline;
			}
			
			public int getHash(){
				ArrayList<Object> list = new ArrayList<Object>();
				list.add(_boldWeight);
				list.add(_color);
				list.add(_fontHeight);
				list.add(_name);
				list.add(_italic);
				list.add(_strikeout);
				list.add(_typeOffset);
				list.add(_underline);
				return list.hashCode();
			}
			
		}
		
		/**
		 * Clears the value but keeps the cell's style.
		 */
		public boolean clearValue(String addr)
		{
			return clearValue(addr, true);
		}

		/**
		 * With keepFormat false the cell is removed from its row; with true its content is blanked
		 * and its style kept. A missing row or cell raises NullPointerException, which is caught
		 * and also returns true, like a bad index.
		 */
		private boolean clearValue(String addr, boolean keepFormat)
		{
			int[] addrs = null;
			Cell cell = null;
			CellStyle cellStyle = null;
			try{
				if (addr == null)
					return true;
			
				addrs = cellAddress(addr);
				if (addrs == null)
					return true;
				
				cell = _sheet.getRow(addrs[0]).getCell(addrs[1]);
				
				if (cell.getCellType() == Cell.CELL_TYPE_BLANK){
					return true;
				}
				
				if (cell == null){
					return true;
				}
				else if(!keepFormat){
					_sheet.getRow(addrs[0]).removeCell(cell);
					return true;
				}
				else {
					cellStyle = cell.getCellStyle();
					// Blanking the type drops the value or formula; setting the saved style again
					// keeps the formatting.
					cell.setCellType(Cell.CELL_TYPE_BLANK);
					if (cellStyle != null)	// cellStyle이 null이면 스타일을 다시 설정하지 않는다
						cell.setCellStyle(cellStyle);
					return true;
				}
			}catch (ArrayIndexOutOfBoundsException e) {
				return true;
			} catch (NullPointerException e) {
				return true;
			}
		}
	}

	/**
	 * Attribute snapshot produced by getAttrbutes. Colours, formula, link and format pattern are
	 * captured by the init methods, while the font getters and getComment read the live font and
	 * cell each time they are called.
	 */
	private static class ExcelCellAttributesPOI extends ExcelCellAttributes
	{
		private ExcelColor _background;
		private ExcelColor _foreground;
		private String _url;
		private String _formula;
		private Font font;
		private Cell _cell;
		private String _formatString;
		
		public ExcelCellAttributesPOI(int mask) {
			super(mask);
		}

		/**
		 * Must run before initCellStyle and the font getters, which use the font loaded here.
		 */
		public void initCell(CellStyle style, Cell cell) {
			_cell = cell;
			font = _cell.getSheet().getWorkbook().getFontAt(style.getFontIndex());
		}
		
		/**
		 * Resolves the background from the style's fill colour and the foreground from the font
		 * colour. XSSF prefers RGB when present and otherwise uses the indexed colour, with
		 * special cases for the theme colours. HSSF looks colours up by palette index. Unresolved
		 * colours become white for the background and black for the foreground.
		 */
		public void initCellStyle(CellStyle style, Cell cell)
		{
			Color color = style.getFillForegroundColorColor();
			if(color instanceof XSSFColor)
			{
				XSSFColor xColor = (XSSFColor)color;
				if (xColor != null) {
			        if(xColor.getRgb() != null){
			        	_background = new ExcelColorRGB(xColor.getRgb());
					}
					else{
						_background = ExcelColor.getColor(xColor.getIndexed());
					}
					// Theme = 0이면 검은색, Theme = 1 이면 하얀색으로 표시된다.
					if(xColor.getTheme() == 0 && xColor.getIndexed() == 0 && xColor.getARGBHex() != null && xColor.getARGBHex().equals("000000")){
						_background = ExcelColorRGB.getWhiteColor();
					}
					if(xColor.getTheme() == 1 && xColor.getIndexed() == 0 && xColor.getARGBHex() != null && xColor.getARGBHex().equals("FFFFFF")){
						_background = ExcelColorRGB.getBlackColor(); 
					}
				}
				// No fill colour could be resolved, so the background is reported as white.
				if (_background == null)
					_background = ExcelColorRGB.getWhiteColor();
			}
			else if(color instanceof HSSFColor)
			{
				_background = ExcelColor.getColor(style.getFillForegroundColor());
				// XLS의 경우 Layout에 지원되지 않은 Fill Color정보가 있지만 RGB데이터가 존재하지 않아 일단 하얀색으로 처리
				if(_background == null){
					_background = ExcelColor.getWhiteColor();
		}
			}

			if (font instanceof XSSFFont){
				XSSFColor xColor = ((XSSFFont)font).getXSSFColor();
				if (xColor != null) {
			        if(xColor.getRgb() != null){
			        	_foreground = new ExcelColorRGB(xColor.getRgb());
	}
					else{
						_foreground = ExcelColor.getColor(xColor.getIndexed());
					}
			        // Theme = 0이면 하얀색, Theme = 1 이면 검은색으로 표시된다.
					if(xColor.getTheme() == 0 && xColor.getIndexed() == 0 && xColor.getARGBHex() == null){
						_foreground = ExcelColorRGB.getWhiteColor();
					}
					if(xColor.getTheme() == 1 && xColor.getIndexed() == 0 && xColor.getARGBHex() == null){
						_foreground = ExcelColorRGB.getBlackColor(); 
					}
				}
				if (_foreground == null)
					_foreground = ExcelColorRGB.getBlackColor();
			}
			else
			{
				// An HSSF font colour index of 0 is reported as black, and so is an index that
				// ExcelColor cannot map.
				int foreIndex = font.getColor();
				if(foreIndex == 0 ){
					_foreground = ExcelColor.getBlackColor();
				}
				else{
					_foreground = ExcelColor.getColor(foreIndex);
					if (_foreground == null)
						_foreground = ExcelColor.getBlackColor();
				}
			}
		}

		public void initCellFormula(String formula)
		{
			_formula = formula;
		}

		public void initFormatPattern(String formatString)
		{
			_formatString = formatString;
		}

		public String getFormatPattern()
		{
			return _formatString;
		}

		public ExcelColor getBackgroundColor()
		{
			return _background;
		}

		public ExcelColor getForegroundColor()
		{
			return _foreground;
		}

		/**
		 * Returns POI's raw underline code from the font.
		 */
		public int getUnderlineStyle()
		{
			return font.getUnderline();
		}

		public String getFontName()
		{
			return font.getFontName();
		}

		public int getFontSize()
		{
			return font.getFontHeightInPoints();
		}

		/**
		 * Encodes bold as 0x01 and italic as 0x02, the same bits getFont accepts, so bold italic
		 * gives 3.
		 */
		public int getFontStyle()
		{
			int style = 0;
			if (font.getBoldweight() == Font.BOLDWEIGHT_BOLD) style++;
			if (font.getItalic()) style += 0x02;
			return style;
		}

		public boolean getStruckOut()
		{
			return font.getStrikeout();
		}

		/**
		 * Keeps the address only up to its first NUL character, so "abc\0def" becomes "abc"; a
		 * missing link or address leaves null.
		 */
		public void initHyperlink(Hyperlink hyperlink)
		{
			if (hyperlink != null && hyperlink.getAddress() != null) {
				_url = hyperlink.getAddress();
				int term = _url.indexOf((byte)0);
				if (term != -1) {
					_url = _url.substring(0, term);
				}
			}
			else
				_url = null;
		}

		/**
		 * Strips one leading "=" and keeps the stripped text, so "=SUM(A1:A3)" returns
		 * "SUM(A1:A3)" on this call and on later calls.
		 */
		public String getFormula()
		{
			if(_formula == null) return null;
			if(_formula.startsWith("="))
			{
				_formula = _formula.substring(1); // = 사용하지 않고 처리
			}
            return _formula;
		}

		public String getHyperlink()
		{
			return _url;
		}

		/**
		 * Reads the comment from the cell at call time, so edits made after getAttrbutes are
		 * visible; a cell without a comment gives null.
		 */
		public String getComment()
		{
			if(_cell.getCellComment() != null)
				return _cell.getCellComment().getString().toString();
			
	    	return null;
		}
	}
}
