/*
 * Implements the spreadsheet backend on Apache POI: it opens or creates .xls (HSSF) and
 * .xlsx/.xlsm (XSSF) workbooks, reads and writes cell values, formulas, comments, hyperlinks,
 * images and styles, and saves the result to a file, a byte array or a stream. ExcelWorkbookPOI
 * owns the POI Workbook and builds a new ExcelWorksheetPOI on every sheet request. Each of those
 * copies the workbook's style list and indexes its fonts when it is built, and it creates a new
 * style or font only when no stored one matches the requested attributes. The HSSF border-colour
 * palette map is one object shared by the workbook wrapper and all of its sheet wrappers. Calling
 * initialize() is what passes POI size and zip limits from system properties to the library, once
 * per class.
 */
package com.pelvonia.asteria.excel;

import com.pelvonia.asteria.flowlibrary2.component.format.image.ImageUtil;
import com.pelvonia.asteria.flowlibrary2.component.format.record.RecordInformation;
import com.pelvonia.asteria.flowlibrary2.component.format.record.RecordInsertUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.holder.BooleanHolder;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.common.usermodel.Hyperlink;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.extractor.ExcelExtractor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.ExcelStyleDateFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.util.IOUtils;
import org.apache.poi.util.RecordFormatException;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.model.CalculationChain;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFVMLDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCalcCell;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCalcChain;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheets;

public class ExcelUtilPOI extends ExcelUtil {
	/**
	 * Each name is compared with the border-type string in the cell attributes, and getBorderType
	 * maps it to the POI BorderStyle of the same name.
	 */
	private static final String	BORDER_TYPE_NONE			= "NONE";			// BorderStyle.NONE
	private static final String	BORDER_TYPE_THIN			= "THIN";			// BorderStyle.THIN
	private static final String	BORDER_TYPE_MEDIUM			= "MEDIUM";			// BorderStyle.MEDIUM
	private static final String	BORDER_TYPE_THICK			= "THICK";			// BorderStyle.THICK
	private static final String	BORDER_TYPE_HAIR			= "HAIR";			// BorderStyle.HAIR
	private static final String	BORDER_TYPE_DASHED			= "DASHED";			// BorderStyle.DASHED
	private static final String	BORDER_TYPE_DOTTED			= "DOTTED";			// BorderStyle.DOTTED
	private static final String	BORDER_TYPE_DOUBLE			= "DOUBLE";			// BorderStyle.DOUBLE
	private static final String	BORDER_TYPE_DASH_DOT		= "DASH_DOT";		// BorderStyle.DASH_DOT
	private static final String	BORDER_TYPE_DASH_DOT_DOT	= "DASH_DOT_DOT";	// BorderStyle.DASH_DOT_DOT
	private static final String	BORDER_TYPE_MEDIUM_DASHED	= "MEDIUM_DASHED";	// BorderStyle.MEDIUM_DASHED
	private static final String	BORDER_TYPE_MEDIUM_DASH_DOT	= "MEDIUM_DASH_DOT";										// BorderStyle.MEDIUM_DASH_DOT
	private static final String													BORDER_TYPE_MEDIUM_DASH_DOT_DOT	= "MEDIUM_DASH_DOT_DOT";			// BorderStyle.MEDIUM_DASH_DOT_DOT
	private static final String													BORDER_TYPE_SLANTED_DASH_DOT		= "SLANTED_DASH_DOT";				// BorderStyle.SLANTED_DASH_DOT

	/**
	 * Names of JVM system properties read once by initializeLibraryParameters; each one, when set,
	 * overrides one POI library-wide limit.
	 */
	private static final String													SYSTEM_PROPERTY_MAX_BYTEARRAY_SIZE	= "asteria.excel.max.bytearray.size";
	private static final String													SYSTEM_PROPERTY_MAX_ENTRY_SIZE		= "asteria.excel.zip.max.entry.size";
	private static final String													SYSTEM_PROPERTY_MAX_TEXT_SIZE		= "asteria.excel.zip.max.text.size";
	private static final String													SYSTEM_PROPERTY_MIN_INFLATE_RATIO	= "asteria.excel.zip.min.inflate.ratio";

	/**
	 * Static, so it is shared by every ExcelUtilPOI instance; it is both the lock and the flag
	 * that makes the POI limits be applied only once.
	 */
	private static final BooleanHolder											_init								= new BooleanHolder(false);

	@Override
	public boolean isAvailable() {
		// POI counts as available when its core document class can be loaded from the class path.
		try {
			Class.forName("org.apache.poi.POIDocument");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean initialize() {
		// The flag is tested and set while the lock is held, so concurrent first calls apply the
		// system-property limits only once.
		synchronized (_init) {
			if (_init.b == false) {
				initializeLibraryParameters();
				_init.b = true;
			}
		}

		return true;
	}

	@Override
	public void terminate() {

	}

	/**
	 * 엑셀 셀에 날짜를 Date 타입으로 설정하는 것이 지원되는지 아닌지에 대한 여부를 알려준다.
	 * 
	 * @return 설정 가능한 여부
	 */
	@Override
	public boolean dateSupported() {
		return true;
	}

	/**
	 * 엑셀 셀에 boolean 타입으로 값을 설정할 수 있는지 여부.
	 * 
	 * @return 설정 가능한 여부
	 */
	@Override
	public boolean booleanSupported() {
		return true;
	}

	/**
	 * Excel파일을 open한 뒤 엑셀 Workbook에 대한 interface를 return한다. 엑셀 포맷을 지원하지 않을 경우는 예외를
	 * 던진다.
	 * 
	 * @param inputBytes
	 *            입력 엑셀의 byte array, 이것은 null일수 있다.
	 * @param readOnly
	 *            Read Only 파일인지 여부
	 * @return Excel WorkBook의 interface
	 */
	@Override
	public ExcelWorkbook openWorkbook(byte[] inputBytes, boolean readOnly) throws IOException {
		return new ExcelWorkbookPOI(inputBytes, readOnly);
	}

	/**
	 * Excel파일을 open한 뒤 엑셀 Workbook에 대한 interface를 return한다. 엑셀 포맷을 지원하지 않을 경우는 예외를
	 * 던진다.
	 * 
	 * @param filePath
	 *            파일 이름
	 * @param readOnly
	 *            Read Only 파일인지 여부
	 * @return Workbook interface
	 */
	@Override
	public ExcelWorkbook openWorkbook(String filePath, boolean readOnly) throws IOException {
		return new ExcelWorkbookPOI(filePath, readOnly);
	}

	/**
	 * Excel파일을 open한 뒤 엑셀 Workbook에 대한 interface를 return한다. 엑셀 포맷을 지원하지 않을 경우는 예외를
	 * 던진다.
	 * 
	 * @param inputStream
	 *            입력 엑셀의 스트림
	 * @param readOnly
	 *            Read Only 파일인지 여부
	 * @return Excel WorkBook의 interface
	 */
	@Override
	public ExcelWorkbook openWorkbook(InputStream inputStream, boolean readOnly) throws IOException {
		return new ExcelWorkbookPOI(inputStream, readOnly);
	}
	

	/**
	 * An unknown name, or null, falls through every comparison and gives THIN; for example "THICK"
	 * gives BorderStyle.THICK and "thick" gives THIN, because the comparison is case-sensitive.
	 */
	public static BorderStyle getBorderType(String type) {
		if (BORDER_TYPE_NONE.equals(type)) return BorderStyle.NONE;
		else if (BORDER_TYPE_THIN.equals(type)) return BorderStyle.THIN;
		else if (BORDER_TYPE_MEDIUM.equals(type)) return BorderStyle.MEDIUM;
		else if (BORDER_TYPE_THICK.equals(type)) return BorderStyle.THICK;
		else if (BORDER_TYPE_HAIR.equals(type)) return BorderStyle.HAIR;
		else if (BORDER_TYPE_DASHED.equals(type)) return BorderStyle.DASHED;
		else if (BORDER_TYPE_DOTTED.equals(type)) return BorderStyle.DOTTED;
		else if (BORDER_TYPE_DOUBLE.equals(type)) return BorderStyle.DOUBLE;
		else if (BORDER_TYPE_DASH_DOT.equals(type)) return BorderStyle.DASH_DOT;
		else if (BORDER_TYPE_DASH_DOT_DOT.equals(type)) return BorderStyle.DASH_DOT_DOT;
		else if (BORDER_TYPE_MEDIUM_DASHED.equals(type)) return BorderStyle.MEDIUM_DASHED;
		else if (BORDER_TYPE_MEDIUM_DASH_DOT.equals(type)) return BorderStyle.MEDIUM_DASH_DOT;
		else if (BORDER_TYPE_MEDIUM_DASH_DOT_DOT.equals(type)) return BorderStyle.MEDIUM_DASH_DOT_DOT;
		else if (BORDER_TYPE_SLANTED_DASH_DOT.equals(type)) return BorderStyle.SLANTED_DASH_DOT;
		else return BorderStyle.THIN;
	}

	/**
	 * Converts a decimal colour string to {red, green, blue}. The hex digits are read with the
	 * highest byte as blue and the lowest as red, e.g. "255" becomes "ff", is padded to "0000ff",
	 * and gives b=0, g=0, r=255, so the result is {255, 0, 0}.
	 */
	public static byte[] getBorderColorBytes(String color) {
		// Throws NumberFormatException for null or non-decimal text; the callers do not catch it.
		Integer icolor = Integer.parseInt(color);
		String hexColor = toLengthSix(Integer.toHexString(icolor));
		// The three two-digit pieces are taken from the start of the padded string, so a value
		// with more than six hex digits is read from its first six characters only.
		String hex = hexColor.substring(0, 2);
		int b = Integer.parseInt(hex, 16);
		hex = hexColor.substring(2, 4);
		int g = Integer.parseInt(hex, 16);
		hex = hexColor.substring(4, 6);
		int r = Integer.parseInt(hex, 16);
		byte[] rgb = new byte[3];
		rgb[0] = (byte) r; // red
		rgb[1] = (byte) g; // green
		rgb[2] = (byte) b; // blue
		
		return rgb;
	}

	/**
	 * Same decoding as getBorderColorBytes, returned as an AWT Color; e.g. "65280" becomes
	 * "00ff00", which is green in either byte order.
	 */
	public static Color getBorderColor(String color) {
		Integer icolor = Integer.parseInt(color);
		String hexColor = toLengthSix(Integer.toHexString(icolor));
		String hex = hexColor.substring(0, 2);
		int b = Integer.parseInt(hex, 16);
		hex = hexColor.substring(2, 4);
		int g = Integer.parseInt(hex, 16);
		hex = hexColor.substring(4, 6);
		int r = Integer.parseInt(hex, 16);
		
		return new Color(r, g, b);
	}
	
	/**
	 * Same decoding again, returned as ints in red, green, blue order for the HSSF palette call in
	 * setBordersInfo.
	 */
	private static int[] getRGBs(String color) {
		Integer icolor = Integer.parseInt(color);
		String hexColor = toLengthSix(Integer.toHexString(icolor));
		String hex = hexColor.substring(0, 2);
		int b = Integer.parseInt(hex, 16);
		hex = hexColor.substring(2, 4);
		int g = Integer.parseInt(hex, 16);
		hex = hexColor.substring(4, 6);
		int r = Integer.parseInt(hex, 16);
		int[] res = {r, g, b};
		return res;
	}

	/**
	 * Left-pads a hex string with zeros to six characters, e.g. "ff" becomes "0000ff"; strings of
	 * six or more characters are returned unchanged.
	 */
	private static String toLengthSix(String hex) {
		switch (hex.length()) {
		case 1:
			return "00000" + hex;
		case 2:
			return "0000" + hex;
		case 3:
			return "000" + hex;
		case 4:
			return "00" + hex;
		case 5:
			return "0" + hex;
		default:
			return hex;
		}
	}
	
	/**
	 * Each limit is applied only when its property is set; a value that does not parse prints a
	 * stack trace and leaves POI's own default in place.
	 */
	private void initializeLibraryParameters() {
		String value = System.getProperty(SYSTEM_PROPERTY_MAX_BYTEARRAY_SIZE);
		if (value != null) {
			try {
				IOUtils.setByteArrayMaxOverride(Integer.valueOf(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		value = System.getProperty(SYSTEM_PROPERTY_MAX_ENTRY_SIZE);
		if (value != null) {
			try {
				ZipSecureFile.setMaxEntrySize(Long.valueOf(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		value = System.getProperty(SYSTEM_PROPERTY_MAX_TEXT_SIZE);
		if (value != null) {
			try {
				ZipSecureFile.setMaxTextSize(Long.valueOf(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		value = System.getProperty(SYSTEM_PROPERTY_MIN_INFLATE_RATIO);
		if (value != null) {
			try {
				ZipSecureFile.setMinInflateRatio(Double.valueOf(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Workbook wrapper. It keeps the POI Workbook, flags that change how cells are read, a lazily
	 * built list of the workbook's styles, and the HSSF border-colour map that its worksheet
	 * wrappers share.
	 */
	private class ExcelWorkbookPOI implements ExcelWorkbook {
		private Workbook	workbook;
		/**
		 * When true, getActualCell in the worksheet wrappers reads a merged region's value from
		 * its top-left cell.
		 */
		private boolean		_MergedCellValueFromParent	= false;
		/**
		 * When true, reads of formula cells evaluate the formula; otherwise the value cached in
		 * the file is used.
		 */
		private boolean		isAutoCalculation			= false;
		private List<CellStyle> _cellStyleList = null;
		/**
		 * Maps a border-colour string to its HSSF custom-palette index; every worksheet wrapper
		 * made from this workbook holds this same map object.
		 */
		private Map<String, Integer> _borderColorMap = new HashMap<String, Integer>();

		/**
		 * A null array creates a new XSSF workbook with three empty sheets, unless readOnly is
		 * set, which makes it an IOException. Otherwise the bytes are checked for OOXML content to
		 * pick XSSF or HSSF.
		 */
		ExcelWorkbookPOI(byte[] inputBytes, boolean readOnly) throws IOException {
			try {
				if (inputBytes == null) {
					if (readOnly) {
						throw new IOException("no input stream");
					}

					workbook = new XSSFWorkbook();
					workbook.createSheet("Sheet1");
					workbook.createSheet("Sheet2");
					workbook.createSheet("Sheet3");
				} else if (ExcelUtil.isOOXML(inputBytes)) {
					workbook = new XSSFWorkbook(new ByteArrayInputStream(inputBytes));
				} else {
					workbook = new HSSFWorkbook(new ByteArrayInputStream(inputBytes));
				}
			} catch (OfficeXmlFileException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (OldExcelFormatException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (RecordFormatException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new UnsupportedExcelFileException(e.toString());
			}
		}

		/**
		 * When the file is missing or the path is null, readOnly gives an IOException, and
		 * otherwise a new workbook with three sheets is made, HSSF for a ".xls" name and XSSF for
		 * anything else.
		 */
		ExcelWorkbookPOI(String filePath, boolean readOnly) throws IOException {
			File inputFile = (filePath == null) ? null : new File(filePath);

			if ((inputFile == null) || (inputFile.exists() == false)) {
				if (readOnly) {
					throw new IOException("no input file");
				}

				if ((filePath != null) && filePath.toLowerCase().endsWith(".xls")) workbook = new HSSFWorkbook();
				else workbook = new XSSFWorkbook();

				workbook.createSheet("Sheet1");
				workbook.createSheet("Sheet2");
				workbook.createSheet("Sheet3");
			} else {
				FileInputStream is = new FileInputStream(filePath);

				try {
					// An existing file's format is chosen by its extension alone, not by its
					// content; names other than .xls, .xlsx and .xlsm are rejected.
					if (filePath.toLowerCase().endsWith(".xls")) {
						workbook = new HSSFWorkbook(is);
					} else if (filePath.toLowerCase().endsWith(".xlsx") || filePath.toLowerCase().endsWith(".xlsm")) {
						workbook = new XSSFWorkbook(is);
					} else {
						throw new UnsupportedExcelFileException();
					}
				} catch (OfficeXmlFileException e) {
					throw new UnsupportedExcelFileException(e.toString());
				} catch (OldExcelFormatException e) {
					throw new UnsupportedExcelFileException(e.toString());
				} catch (RecordFormatException e) {
					throw new UnsupportedExcelFileException(e.toString());
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new UnsupportedExcelFileException(e.toString());
				} finally {
					// The file stream is closed on both success and failure; the workbook keeps no
					// handle on the file once construction is done.
					if (is != null) is.close();
				}
			}
		}

		/**
		 * A null stream follows the same rule as a null byte array; otherwise WorkbookFactory
		 * detects the format from the stream content.
		 */
		ExcelWorkbookPOI(InputStream inputStream, boolean readOnly) throws IOException {
			try {
				if (inputStream == null) {
					if (readOnly) {
						throw new IOException("no input stream");
					}

					workbook = new XSSFWorkbook();
					workbook.createSheet("Sheet1");
					workbook.createSheet("Sheet2");
					workbook.createSheet("Sheet3");
				} else {
					workbook = WorkbookFactory.create(inputStream);
				}
			} catch (OfficeXmlFileException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (OldExcelFormatException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (RecordFormatException e) {
				throw new UnsupportedExcelFileException(e.toString());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new UnsupportedExcelFileException(e.toString());
			} finally {
				// The caller's stream is closed here in every case, so it cannot be read again
				// after the workbook is opened.
				if (inputStream != null) inputStream.close();
			}
		}

		public Workbook getWorkbook() {
			return workbook;
		}
		
		/**
		 * Fills the list from the workbook on first use and returns the same list afterwards. An
		 * empty list is filled again on the next call, and styles created later by worksheet
		 * wrappers are not added here.
		 */
		public List<CellStyle> getCellStyleList() {
			if (_cellStyleList == null) {
				_cellStyleList = new ArrayList<CellStyle>();
			} else if (_cellStyleList.size() > 0) {
				return _cellStyleList;
			}
			Workbook wb = getWorkbook();
			int styleSize = wb.getNumCellStyles();
			for (int i = 0; i < styleSize; i++) {
				CellStyle cs = wb.getCellStyleAt(i);
				_cellStyleList.add(cs);
			}
			return _cellStyleList;
		}
		
		/**
		 * Looks up or registers a format pattern in the workbook's data-format table and returns
		 * its index for CellStyle.setDataFormat.
		 */
		public short getFormat(String formatPattern) {
			return workbook.createDataFormat().getFormat(formatPattern);
		}

		@Override
		public int getWorksheetCount() {
			return ((workbook == null) ? 0 : workbook.getNumberOfSheets());
		}

		@Override
		public ExcelWorksheet[] getWorksheets() {
			// Returns null rather than an empty array when there is no workbook or no sheet.
			if (getWorksheetCount() == 0) return null;

			int count = getWorksheetCount();
			ExcelWorksheet[] worksheets = new ExcelWorksheet[count];

			for (int i = 0; i < count; i++) {
				// Every call builds new wrappers and a new formula evaluator, and each wrapper
				// copies the style list and indexes all fonts when it is built, so the cost grows
				// with the workbook's style and font counts.
				worksheets[i] = new ExcelWorksheetPOI(this, workbook.getSheetAt(i), workbook.getCreationHelper(),
						evaluateFormula());
			}

			return worksheets;
		}

		@Override
		public String[] getWorksheetNames() {
			if (getWorksheetCount() == 0) return null;

			int count = getWorksheetCount();
			String[] names = new String[count];

			for (int i = 0; i < count; i++)
				names[i] = workbook.getSheetName(i);

			return names;
		}

		@Override
		public boolean hasWorksheet(String sheetName) {
			return ((workbook != null) && (workbook.getSheet(sheetName) != null));
		}

		@Override
		public ExcelWorksheet getWorksheet(String sheetName) {
			if (hasWorksheet(sheetName)) {
				return new ExcelWorksheetPOI(this, workbook.getSheet(sheetName), workbook.getCreationHelper(),
						evaluateFormula());
			}

			return null;
		}

		@Override
		public ExcelWorksheet createWorksheet(String sheetName) {
			// The new sheet is appended after the existing ones; POI rejects a duplicate or
			// invalid name by throwing.
			if (workbook == null) return null;
			else return new ExcelWorksheetPOI(this, workbook.createSheet(sheetName), workbook.getCreationHelper(),
					evaluateFormula());
		}

		/**
		 * 번호가 원본 sheet 번호인 sheet를 복사하여 새로운 번호로 (마지막 번호+1)하여 sheet를 삽입한다.
		 * 
		 * @param fromName
		 *            원본 sheet의 이름
		 * @param toName
		 *            새로운 sheet의 이름
		 * @return 새로운 sheet 객체, 원본 sheet가 없거나 복사에 실패하면 null을 반환
		 */
		@Override
		public ExcelWorksheet copyWorksheet(String fromName, String toName) {
			// Note that sheet names are case-insensitive in Excel.
			int fromIndex = workbook.getSheetIndex(fromName);

			if (fromIndex == -1) return null;

			// The clone is appended as the last sheet, so its index differs from fromIndex and is
			// looked up again just below.
			Sheet toSheet = workbook.cloneSheet(fromIndex);

			if (toSheet == null) return null;

			// The clone gets POI's generated name first and is then renamed to toName.
			int toIndex = workbook.getSheetIndex(toSheet);
			workbook.setSheetName(toIndex, toName);

			Sheet fromSheet = workbook.getSheetAt(fromIndex);
			copyPrintSetup(fromSheet, toSheet);

			// A print-titles name on the source sheet whose formula holds "#REF!" is removed from
			// the workbook.
			Name name = workbook.getName("_xlnm.Print_Titles");

			if ((name != null) && (name.getSheetIndex() == fromIndex)) {
				String ref = name.getRefersToFormula();
				if ((ref != null) && (ref.indexOf("#REF!") >= 0)) workbook.removeName(name);
			}

			// The clone's inherited comment parts are detached first, and the comments are rebuilt
			// one by one from the source further down.
			removeComments(toSheet);

			// Repeating rows and columns are copied by hand from the source sheet to the clone.
			toSheet.setRepeatingColumns(fromSheet.getRepeatingColumns());
			toSheet.setRepeatingRows(fromSheet.getRepeatingRows());

			String printArea = workbook.getPrintArea(fromIndex);

			if (StringUtil.isEmpty(printArea) == false) {
				// The print area comes back with a sheet prefix, e.g. "Sheet1!$A$1:$D$20", and
				// only "$A$1:$D$20" is applied to the new sheet index.
				printArea = printArea.substring(printArea.indexOf('!') + 1);
				workbook.setPrintArea(toIndex, printArea);
			}

			ExcelWorksheetPOI newSheet = new ExcelWorksheetPOI(this, toSheet, workbook.getCreationHelper(),
					evaluateFormula());

			// Each source comment is recreated on the clone at the same row and column through
			// setComment, which creates the row and cell when they are missing.
			Map<CellAddress, ? extends Comment> commentMap = fromSheet.getCellComments();

			if (commentMap != null) {
				commentMap.values().forEach(value -> newSheet.setComment(
						CellUtil.getCell(CellUtil.getRow(value.getRow(), toSheet), value.getColumn()), value.getString()));
			}

			return newSheet;
		}

		/**
		 * For XSSF only: drops the clone's relations to VML drawings and comment tables, then
		 * nulls POI's private sheetComments field by reflection so the next comment on the clone
		 * starts a new comments part. If the field is missing, a stack trace is printed and the
		 * relations stay removed.
		 */
		private void removeComments(Sheet clonedSheet) {
			if (clonedSheet instanceof XSSFSheet) {
				XSSFSheet xssfSheet = (XSSFSheet) clonedSheet;

				for (POIXMLDocumentPart.RelationPart relationPart : xssfSheet.getRelationParts()) {
					if ((relationPart.getDocumentPart() instanceof XSSFVMLDrawing)
							|| (relationPart.getDocumentPart() instanceof CommentsTable)) {
						relationPart.getRelationship().getSource()
								.removeRelationship(relationPart.getRelationship().getId());
					}
				}

				try {
					Field sheetComments = XSSFSheet.class.getDeclaredField("sheetComments");
					sheetComments.setAccessible(true);
					sheetComments.set(xssfSheet, null);
				} catch (NoSuchFieldException | IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		private void copyPrintSetup(Sheet fromSheet, Sheet toSheet) {
			// HSSF clones are left as they are; for other formats each print-setup property is
			// copied from source to clone one by one.
			if (toSheet instanceof HSSFSheet) return;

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

		@Override
		public boolean removeWorksheet(String sheetName) {
			try {
				if (workbook == null) return false;

				if (workbook.getSheet(sheetName) == null) return false;

				if (workbook.getNumberOfSheets() <= 1) return false;

				if (workbook.getSheetIndex(sheetName) < 0) return false;

				workbook.removeSheetAt(workbook.getSheetIndex(sheetName));
				return true;
			} catch (Exception e) {
				return false;
			}

		}

		@Override
		public void setAutoCalculation(boolean b) {
			// Only changes a flag that the worksheet wrappers read when they fetch formula cells.
			if (b) {
				isAutoCalculation = true;
			} else {
				isAutoCalculation = false;
			}
		}
		
		  @Override
		  public void setForceFormulaRecalculation(boolean b) {
		    // Passed straight to POI, which marks the workbook so that formulas are recalculated
		    // when the file is opened.
		    workbook.setForceFormulaRecalculation(b);
		  }
		@Override
		public void setRoundUpFormula(boolean b) {
		}

		@Override
		public byte[] close(String filePath, boolean bSave, boolean bGetBytes) throws IOException {
			if (workbook != null) {
				if ((bSave == false) && (bGetBytes == false)) return new byte[0];

				byte[] bytes = null;
				File file = null;

				if (bSave && (filePath != null)) {
					file = new File(filePath);

					if (file != null) {
						File parent = file.getParentFile();

						// Missing parent directories are created before writing; failing to create
						// them is an IOException.
						if ((parent != null) && (parent.exists() == false) && (parent.mkdirs() == false)) {
							throw new IOException("cannot create directory," + parent.getAbsolutePath());
						}

						FileOutputStream out = new FileOutputStream(filePath);
						workbook.write(out);
						out.close();
					}
				}

				// When both flags are set, the bytes are read back from the file just written, so
				// the caller gets exactly the file's contents.
				if (bGetBytes && bSave) {
					bytes = new byte[(int) file.length()];
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
					bis.read(bytes);
					bis.close();
				} else if (bGetBytes && (bSave == false)) {
					// With bGetBytes alone nothing touches the disk; the workbook is written to
					// memory.
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					workbook.write(byteArrayOutputStream);
					bytes = byteArrayOutputStream.toByteArray();
					byteArrayOutputStream.close();
				}

				return bytes;
			} else {
				return new byte[0];
			}
		}

		@Override
		public void close(String filePath, boolean bSave, boolean bGetBytes, OutputStream os) throws IOException {
			if (workbook != null) {
				if ((bSave == false) && (bGetBytes == false)) return;

				File file = null;

				if (bSave && (filePath != null)) {
					file = new File(filePath);

					if (file != null) {
						File parent = file.getParentFile();

						if ((parent != null) && (parent.exists() == false) && (parent.mkdirs() == false)) {
							throw new IOException("cannot create directory," + parent.getAbsolutePath());
						}

						FileOutputStream out = new FileOutputStream(filePath);
						workbook.write(out);
						out.close();
					}
				}

				if (bGetBytes && bSave) {
					try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
						byte[] buffer = new byte[8192];
						int read;
						while( (read = bis.read(buffer)) > -1 ) {
							os.write(buffer,0, read);
						}
					}
				} else if (bGetBytes && (bSave == false)) {
					workbook.write(os);
				}
			}
			else {
				return;
			}
		}
		

		@Override
		public void calculateFormulas() {
			// Builds an extractor for the workbook's format and sets it to report formulas instead
			// of results; every workbook that is not HSSF is cast to XSSFWorkbook.
			if (workbook instanceof HSSFWorkbook) {
				ExcelExtractor extractor = new org.apache.poi.hssf.extractor.ExcelExtractor((HSSFWorkbook) workbook);
				extractor.setFormulasNotResults(true);
			} else {
				ExcelExtractor extractor = new XSSFExcelExtractor((XSSFWorkbook) workbook);
				extractor.setFormulasNotResults(true);
			}
		}

		@Override
		public void createNamedRange(String rangeName, String rangeLocation) {
			// Adds a workbook-level defined name; rangeLocation must be a formula POI accepts,
			// such as "Sheet1!$A$1:$B$5".
			Name namedCell = workbook.createName();
			namedCell.setNameName(rangeName);
			namedCell.setRefersToFormula(rangeLocation);
		}

		@Override
		public void setMergedCellValueFromParent(boolean b) {
			_MergedCellValueFromParent = b;
		}

		public boolean mergedCellValueFromParent() {
			return _MergedCellValueFromParent;
		}

		/**
		 * Returns a new evaluator on each call, for HSSF or XSSF depending on the workbook; each
		 * worksheet wrapper keeps the one it was given.
		 */
		public FormulaEvaluator evaluateFormula() {
			Object o;

			if (workbook instanceof HSSFWorkbook) {
				o = new HSSFFormulaEvaluator((HSSFWorkbook) workbook);
			} else {
				o = new XSSFFormulaEvaluator((XSSFWorkbook) workbook);
			}

			return (FormulaEvaluator) o;
		}
	}

	/**
	 * Sheet wrapper. It keeps caches of styles, fonts, the XSSF sheet-id map and the calculation
	 * chain so that repeated cell writes reuse workbook objects instead of adding duplicates.
	 */
	private class ExcelWorksheetPOI implements ExcelWorksheet {
		private ExcelWorkbookPOI	_workbook;
		private XSSFWorkbook _xWorkBook;
		private Sheet						_sheet;
		/**
		 * Sheet name to sheetId from the workbook XML, built on first use by getSheetMap and kept
		 * from then on.
		 */
		private Map<String, Long> _sheetMap = null;
		private CTCalcChain _ctCalcChain = null;
		private CTCalcCell[] _ctCalcCells;
		private FormulaEvaluator	_evaluator;
		private CreationHelper		_creationHelper;
		private List<CellStyle> _cellStyleList = new ArrayList<CellStyle>();
		
		/**
		 * Replaced in the constructor by the workbook's shared border-colour map, so palette slots
		 * are counted over all sheets.
		 */
		private Map<String, Integer> _customColorMap = new HashMap<String, Integer>();
		
		/**
		 * Name derived from the current time, handed to RecordInsertUtil for expandRecord.
		 */
		private String _tempSheetName;
		
		/**
		 * Font cache keyed by the FontAttrs hash of a font's attributes; filled from the workbook
		 * fonts in initWorkBook and extended by getFont.
		 */
		private HashMap<Integer,Font> _fontAttrsHashs = new HashMap<Integer, Font>();
		
		public ExcelWorksheetPOI(ExcelWorkbookPOI workbook, Sheet sheet, CreationHelper creationHelper,
				FormulaEvaluator evaluator) {
			_workbook = workbook;
			_sheet = sheet;
			_creationHelper = creationHelper;
			_evaluator = evaluator;
			_customColorMap = workbook._borderColorMap;
			// Timestamp-based, so two wrappers built in the same millisecond get the same name.
			_tempSheetName = "__flow__" + String.valueOf(System.currentTimeMillis());

			initWorkBook();
		}
		
		/**
		 * Copies the workbook's style list and hashes every workbook font, so getCellStyle and
		 * getFont can find existing objects before creating new ones.
		 */
		private void initWorkBook() {
			List<CellStyle> workbookCellStyleList = _workbook.getCellStyleList();
			_cellStyleList.addAll(workbookCellStyleList);
			
			Workbook wb = _workbook.getWorkbook();
			int fontSize = wb.getNumberOfFonts();
			for (int i = 0; i < fontSize; i++) {
				Font f = wb.getFontAt(i);
				
				// only XSSF fonts carry ARGB, theme color and family
				XSSFColor xssfColor = null;
				short themeColor = 0;
				int family = 0;
				if (f instanceof XSSFFont) {
					XSSFFont xfont = (XSSFFont) f;
					xssfColor = xfont.getXSSFColor();
					themeColor = xfont.getThemeColor();
					family = xfont.getFamily();
				}
				
				// XSSF-only values stay null or 0 for HSSF fonts, which is the same way getFont
				// builds its keys, so lookups match for both formats.
				FontAttrs fa = new FontAttrs(f.getBold(), f.getColor(), xssfColor == null ? null : xssfColor.getARGB(),
						themeColor,f.getFontHeightInPoints(), 
						f.getFontName(), family,f.getItalic(),
						f.getStrikeout(), f.getTypeOffset(),f.getUnderline());
				
				int faHash = fa.getHash();
				_fontAttrsHashs.put(faHash, f);
			}
		}

		@Override
		public String getSheetName() {
			return _sheet.getSheetName();
		}

		@Override
		public String getFormattedValue(String addr) {
			// Returns null when the address cannot be parsed, the row or cell does not exist, or
			// parsing throws; any exception during lookup is swallowed.
			int[] addrs = null;
			Cell cell = null;
			DataFormatter formatter = new DataFormatter();

			try {
				addrs = ExcelUtil.cellAddress(addr);

				if (addrs != null) {
					Row row = _sheet.getRow(addrs[0]);
					if (row == null) return null;

					cell = row.getCell(addrs[1]);
				}
			} catch (Exception e) {

			}

			if (cell == null) return null;

			// With merged-cell reading enabled, a cell inside a merged region is replaced by the
			// region's top-left cell.
			cell = getActualCell(cell);

			if (cell.getCellType() == CellType.FORMULA) {
				Format format = null;
				Object formattedValue = null;

				// Evaluating writes the result into the cell's cached value, so later reads in
				// cached mode see it too.
				if (_workbook.isAutoCalculation) {
					CellType evaluatedCellType = _evaluator.evaluateFormulaCell(cell);

					if (evaluatedCellType == CellType.NUMERIC) {
						format = formatter.createFormat(cell);

						if (format == null) format = formatter.getDefaultFormat(cell);

						// For date-formatted numbers the serial value is given to the Excel-style
						// formatter before formatting the Date.
						if (DateUtil.isCellDateFormatted(cell)) {
							if (format instanceof ExcelStyleDateFormatter)
								((ExcelStyleDateFormatter) format).setDateToBeFormatted(cell.getNumericCellValue());
							formattedValue = format.format(cell.getDateCellValue());
						} else {
							formattedValue = format.format(cell.getNumericCellValue());
						}

					} else if (evaluatedCellType == CellType.STRING) {
						formattedValue = cell.getStringCellValue();
					} else if (evaluatedCellType == CellType.BOOLEAN) {
						formattedValue = cell.getBooleanCellValue();
					} else if (evaluatedCellType == CellType.ERROR) {
						formattedValue = getErrorCellValue(cell);
					}

					// A result type not handled above leaves formattedValue null, and
					// String.valueOf then returns the text "null", not a null reference.
					return String.valueOf(formattedValue);
				} else {
					// Without auto calculation the value stored in the file is used; a formula
					// saved without a cached result can give stale or empty output.
					CellType type = cell.getCachedFormulaResultType();

					if (type == CellType.STRING) {
						formattedValue = cell.getStringCellValue();
					} else if (type == CellType.NUMERIC) {
						format = formatter.createFormat(cell);
						if (format == null) format = formatter.getDefaultFormat(cell);

						if (DateUtil.isCellDateFormatted(cell)) {
							if (format instanceof ExcelStyleDateFormatter)
								((ExcelStyleDateFormatter) format).setDateToBeFormatted(cell.getNumericCellValue());
							formattedValue = format.format(cell.getDateCellValue());
						} else {
							formattedValue = format.format(cell.getNumericCellValue());
						}
					} else if (type == CellType.BOOLEAN) {
						formattedValue = cell.getBooleanCellValue();
					} else if (type == CellType.ERROR) {
						formattedValue = getErrorCellValue(cell);
					}

					return String.valueOf(formattedValue);
				}
			}
			else if (cell.getCellType() == CellType.ERROR) {
				return getErrorCellValue(cell);
			}
			// Plain cells go through DataFormatter; if it throws, a numeric cell falls back to the
			// raw double as text, e.g. "1234.5", and any other type gives null.
			try {
				return formatter.formatCellValue(cell);
			} catch (Exception e) {
				CellType cellType = cell.getCellType();

				switch (cellType) {
				case NUMERIC:
					return String.valueOf(cell.getNumericCellValue());

				default:
					return null;
				}
			}
		}
		
		/**
		 * XSSF cells return Excel's error text; HSSF cells return "ERROR " followed by the numeric
		 * error code, e.g. "ERROR 7".
		 */
		private String getErrorCellValue(Cell cell) {
			if (cell instanceof XSSFCell) {
				return ((XSSFCell)cell).getErrorCellString();
			} else {
				StringBuilder builder = new StringBuilder("ERROR ").append(String.valueOf(cell.getErrorCellValue()));
				return builder.toString();
			}
		}

		@Override
		public Object getValue(String addr) {
			Cell cell = null;
			int[] addrs = null;

			try {
				addrs = ExcelUtil.cellAddress(addr);

				if (addrs != null) {
					Row row = _sheet.getRow(addrs[0]);
					if (row == null) return null;

					cell = row.getCell(addrs[1]);
					CellType cellType = (cell != null) ? cell.getCellType() : CellType.BLANK;
				}
			} catch (ArrayIndexOutOfBoundsException e) {}

			if (cell == null) return null;

			cell = getActualCell(cell);

			CellType cellType = cell.getCellType();
			if (cellType == CellType.BLANK) return null;
			else if (cellType == CellType.BOOLEAN) return cell.getBooleanCellValue();
			else if (cellType == CellType.ERROR) {
				return getErrorCellValue(cell);
			}
			else if (cellType == CellType.FORMULA) {
				// Numeric formula results come back as Double without the whole-number narrowing
				// used for plain numeric cells below.
				if (_workbook.isAutoCalculation) {
					CellType evaluatedCellType = _evaluator.evaluateFormulaCell(cell);

					if (evaluatedCellType == CellType.NUMERIC) {
						if (DateUtil.isCellDateFormatted(cell)) return cell.getDateCellValue();
						else return cell.getNumericCellValue();
					} else if (evaluatedCellType == CellType.STRING) {
						return cell.getStringCellValue();
					} else if (evaluatedCellType == CellType.BOOLEAN) {
						return cell.getBooleanCellValue();
					} else if (evaluatedCellType == CellType.ERROR) {
						return getErrorCellValue(cell);
					}
				} else {
					CellType type = cell.getCachedFormulaResultType();

					if (type == CellType.STRING) {
						return cell.getStringCellValue();
					} else if (type == CellType.NUMERIC) {
						if (DateUtil.isCellDateFormatted(cell)) return cell.getDateCellValue();
						else return cell.getNumericCellValue();
					} else if (type == CellType.BOOLEAN) {
						return cell.getBooleanCellValue();
					} else if (type == CellType.ERROR) {
						return getErrorCellValue(cell);
					}
				}
			}

			// A FORMULA cell whose result type was not handled above also reaches this point and
			// returns null.
			if (cellType == CellType.NUMERIC) {
				if (DateUtil.isCellDateFormatted(cell)) return cell.getDateCellValue();

				// A whole number becomes a Long, e.g. 42.0 gives 42L, and 42.5 stays a Double.
				Double d = cell.getNumericCellValue();
				if (d == d.longValue()) return d.longValue();
				else return d;
			} else if (cellType == CellType.STRING) {
				return cell.getStringCellValue();
			}

			return null;
		}

		/**
		 * Searches the merged regions in order and returns the top-left cell of the first region
		 * that contains the cell; when the flag is off or nothing matches, the given cell is
		 * returned unchanged.
		 */
		private Cell getActualCell(Cell cell) {
			if (_workbook.mergedCellValueFromParent()) {
				if (_sheet.getNumMergedRegions() > 0) {
					for (int i = 0; i < _sheet.getNumMergedRegions(); i++) {
						CellRangeAddress address = _sheet.getMergedRegion(i);
						int firstRow = address.getFirstRow();
						int lastRow = address.getLastRow();
						int firstCloumn = address.getFirstColumn();
						int lastColumn = address.getLastColumn();
						if ((cell.getColumnIndex() <= lastColumn) && (cell.getColumnIndex() >= firstCloumn)) {
							if ((cell.getRowIndex() <= lastRow) && (cell.getRowIndex() >= firstRow)) {
								cell = _sheet.getRow(address.getFirstRow()).getCell(address.getFirstColumn());
								// Setting the index to the region count ends the loop after the
								// first match.
								i = _sheet.getNumMergedRegions();
							}
						}
					}
				}
			}
			return cell;
		}

		@Override
		public ExcelCellAttributes getAttrbutes(String addr, int mask) {
			Cell cell = null;
			int[] addrs = null;
			CellStyle cellStyle = null;
			try {
				addrs = ExcelUtil.cellAddress(addr);

				if (addrs != null) {
					Row row = _sheet.getRow(addrs[0]);
					if (row == null) return null;

					cell = row.getCell(addrs[1]);
					if (cell != null) {
						cellStyle = cell.getCellStyle();
					} else {
						cell = row.createCell(addrs[1]);
						cellStyle = row.getRowStyle();
						if (cellStyle == null) {
							cellStyle = cell.getCellStyle();
						}
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			if (cell == null) return null;


			// initCell runs first because initCellStyle and the font getters read the font that it
			// loads.
			ExcelCellAttributesPOI attr = new ExcelCellAttributesPOI(mask);
			
			attr.initCell(cellStyle, cell);
			if (attr.hasCellFormat()) {
				attr.initCellStyle(cellStyle, cell);
			}

			// The formula is stored only for FORMULA cells; other cells leave it unset even when
			// the mask asks for it.
			if (attr.hasFormula()) {
				if (cell.getCellType() == CellType.FORMULA) {
					if (cell.getCellFormula() != null) {
						attr.initCellFormula(cell.getCellFormula());
					} else {
						attr.initCellFormula(null);
					}
				}
			}

			if (attr.hasHyperlink()) {
				if (cell.getHyperlink() != null) {
					attr.initHyperlink(cell.getHyperlink());
				} else {
					attr.initHyperlink(null);
				}
			}
			
			// The pattern comes from the cell's current style, or from the row or default style
			// for a newly created cell.
			if (attr.hasFormatPattern()) {
				attr.initFormatPattern(cellStyle.getDataFormatString());
			}

			return attr;
		}

		private void addCellStyle(CellStyle cellStyle) {
			_cellStyleList.add(cellStyle);
		}

		/**
		 * 셀에 값을 설정한다.
		 * 
		 * @param addr
		 *            주소
		 * @param value
		 *            입력 값
		 * @param attr
		 *            셀의 색상, 링크 등의 속성, 만일 null이면 속성 없이 값만 설정한다.
		 * @return 정상 설정되면 true, 그렇지 않으면 false
		 */
		@Override
		public boolean setValue(String addr, Object value, ExcelCellAttributes attr) {
			int[] addrs = null;
			Cell cell = null;
			CellType cellType = null;

			CellStyle cellStyle = null;
			CellStyle newCellStyle = null;
			Row row = null;
			Font font = null;
			Font newFont = null;
			try {
				addrs = ExcelUtil.cellAddress(addr);
				
				if (addrs != null) {
					row = _sheet.getRow(addrs[0]);
					
					
					if (row != null) {
						cell = row.getCell(addrs[1]);
						if (cell != null) {
							cellStyle = cell.getCellStyle();
							cellType = cell.getCellType();
						} else {
							cell = row.createCell(addrs[1]);
							cellStyle = _sheet.getColumnStyle(addrs[1]);
							if (cellStyle == null) {
								cellStyle = cell.getCellStyle();
							} else {
								cell.setCellStyle(cellStyle);
							}
							cellType = cell.getCellType();
						}
					} else {
						Row r = _sheet.createRow(addrs[0]);
						cell = r.createCell(addrs[1]);
						cellStyle = _sheet.getColumnStyle(addrs[1]);
						if (cellStyle == null) {
							cellStyle = cell.getCellStyle();
						} else {
							cell.setCellStyle(cellStyle);
						}
						cellType = cell.getCellType();
					}							
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				return false;
			}

			if ((attr != null) && attr.hasHyperlink()) {
				String link = attr.getHyperlink();
				// Every hyperlink is created as a URL link, whatever the address text holds.
				org.apache.poi.ss.usermodel.Hyperlink hyperlink = _creationHelper.createHyperlink(HyperlinkType.URL);
				hyperlink.setAddress(link);

				cell.setHyperlink(hyperlink);
			}

			if ((attr != null) && (attr.hasComment())) {
				Comment comment = cell.getCellComment();

				// An empty comment text removes an existing comment; with no existing comment,
				// setComment is called with the text as given.
				if ((comment != null) && StringUtil.isEmpty(attr.getComment())) {
					cell.removeCellComment();
				} else if (comment == null) {
					setComment(cell, attr.getComment());
				} else if (_sheet instanceof XSSFSheet) {
					// XSSF comments are replaced by removing the old one and creating a new one;
					// HSSF comments get new text in place.
					cell.removeCellComment();
					setComment(cell, attr.getComment());
				} else {
					comment.setString(_creationHelper.createRichTextString(attr.getComment()));
					cell.setCellComment(comment);
				}
			}

			if ((attr != null) && attr.hasFormula()) {
				String formula = attr.getFormula();

				// A leading "=" is stripped, e.g. "=SUM(A1:A3)" is stored as "SUM(A1:A3)"; an
				// empty string or a lone "=" clears the formula.
				if (StringUtil.isEmpty(formula)) formula = null;
				else if (formula.startsWith("=")) {
					if (formula.length() > 1) formula = formula.substring(1);
					else formula = null;
				}
				cell.setCellFormula(formula);
			} else if ((value == null) || ((value instanceof String) && (((String) value).length() == 0))) {
				// With no resolved cell, nothing changes; otherwise an empty or null value turns
				// the cell blank.
				if ((cell == null) || ((cellType == null) && (attr == null))) return true;
				else cell.setCellType(CellType.BLANK);
			} else if (value instanceof String) {
				// A formula is removed before a literal is set, so the calculation chain is
				// updated first.
				if (cell.getCellType() == CellType.FORMULA) clearCellFormula(cell);
				cell.setCellValue((String) value);
			} else if (value instanceof Boolean) {
				if (cell.getCellType() == CellType.FORMULA) clearCellFormula(cell);
				cell.setCellValue(((Boolean) value).booleanValue());
			} else if (value instanceof Number) {
				if (cell.getCellType() == CellType.FORMULA) clearCellFormula(cell);
				// Every Number is stored as a double, so a long above 2^53 can lose precision.
				cell.setCellValue(((Number) value).doubleValue());
			} else if (value instanceof Date) {
				if (cell.getCellType() == CellType.FORMULA) clearCellFormula(cell);
				cell.setCellValue((Date) value);
			}
			// A border request alone is enough to rebuild the style, even when the mask has no
			// cell-format flag.
			if (attr != null && (attr.hasCellFormat() || attr.getBorderType() != null)) {
				// The font is read from the style the cell had before this call, so attr changes
				// apply on top of the existing font.
				font = cell.getSheet().getWorkbook().getFontAt(cellStyle.getFontIndex());
				
				newFont = getFont(cell, font, attr);
				newCellStyle = getCellStyle(cell, cellStyle, attr, newFont);

				cell.setCellStyle(newCellStyle);
			}
			return true;
		}
		

		/**
		 * Cached on first use; stays null for HSSF, which makes clearCellFormula skip the
		 * calculation-chain handling.
		 */
		private XSSFWorkbook getXSSFWorkBook() {
			if (_xWorkBook == null) {
				Workbook wb = _sheet.getWorkbook();
				if (wb instanceof XSSFWorkbook) {
					_xWorkBook = (XSSFWorkbook) wb;
				}
			}
			return _xWorkBook;
		}
		
		/**
		 * Built once per wrapper from the workbook XML; sheets added or renamed later are not in
		 * the map.
		 */
		private Map<String, Long> getSheetMap(XSSFWorkbook xWorkBook) {
			if (_sheetMap == null) {
				_sheetMap = new HashMap<String, Long>();
				CTSheets ctSheets = xWorkBook.getCTWorkbook().getSheets();
				if (ctSheets != null) {
					for (CTSheet ctsheet : ctSheets.getSheetArray()) {
						_sheetMap.put(ctsheet.getName(), ctsheet.getSheetId());
					}
				}
			}
			return _sheetMap;
		}
		
		/**
		 * Cached on first use; null when the workbook has no calculation chain part.
		 */
		private CTCalcChain getCTCalcChain(XSSFWorkbook xWorkBook) {
			if (_ctCalcChain == null) {
				CalculationChain chain = xWorkBook.getCalculationChain();
				_ctCalcChain = (chain == null) ? null : chain.getCTCalcChain();
			}
			return _ctCalcChain;
		}

		/**
		 * For XSSF, finds the calculation-chain entry for this cell on this sheet. If that entry
		 * carries the l (new dependency level) flag, the flag is moved to the next entry, whose s
		 * (child chain) flag is removed, when that entry has s set. The formula itself is then
		 * removed.
		 */
		private void clearCellFormula(Cell cell) {
			String address = cell.getAddress().toString();
			
			XSSFWorkbook xWorkBook = getXSSFWorkBook();
			if (xWorkBook != null) {
				Long sheetId = getSheetMap(xWorkBook).get(getSheetName());
				if (sheetId != null) {
					CTCalcChain calcChainList = getCTCalcChain(xWorkBook);
					
					if (calcChainList != null) {
						_ctCalcCells = calcChainList.getCArray();
						
						if (_ctCalcCells != null) {
							boolean nextL = false;
							
							for (CTCalcCell calcCell : _ctCalcCells) {
								// The address is compared as text, e.g. "B7", and getI() is
								// compared with the sheetId from the workbook XML.
								if (calcCell.getR().equals(address) && calcCell.getI() == sheetId && calcCell.getL()) {
									calcCell.unsetL();
									nextL = true;
								} else if (nextL) {
									nextL = false;
									if (calcCell.isSetS()) {
										calcCell.unsetS();
										calcCell.setL(true);
									}
									// Only the single entry after the match is looked at; the loop
									// then ends.
									break;
								}
							}
						}
					}
				}
			}
			cell.setCellFormula(null);
		}
		/**
		 * Makes sure the row and the cell at addrs exist; the image helpers below work on that
		 * position.
		 */
		private void createRowAndCell(int[] addrs) {
			Cell cell = null;
			Row row = null;
			if (addrs != null) {
				row = _sheet.getRow(addrs[0]);
				if (row != null) {
					cell = row.getCell(addrs[1]);
					if (cell == null) {
						cell = row.createCell(addrs[1]);
					}
				} else {
					Row r = _sheet.createRow(addrs[0]);
					cell = r.createCell(addrs[1]);
				}
			}
		}
		
		/**
		 * 입력 image 파일길이에 따라서 해당 셀의 column을 확장한다.
		 * 
		 * @param addr
		 *            image를 추가하려는 cell 주소
		 * @param imagePath
		 *            image 파일 명
		 * @return 정상적으로 처리된다면 true를 그렇지않으면 false를 return한다.
		 */
		@Override
		public boolean expandCellForImage(String addr, String imagePath) {
			// Returns false when the address throws an index error or ImageUtil rejects the image;
			// the column widening itself is done by ImageUtil.
			int[] addrs = null;
			

			try {
				addrs = ExcelUtil.cellAddress(addr);
				createRowAndCell(addrs);
			} catch (ArrayIndexOutOfBoundsException e) {
				return false;
			}
			
			try {
				ImageUtil.expandCellForImage(addrs[0], addrs[1], this._sheet, imagePath);
				return true;
			} catch (IllegalArgumentException | IOException e) {
				return false;
			}
		}

		/**
		 * 입력 image 파일을 이용해서 특정 주소에 image를 삽입한다.
		 * 
		 * @param addr
		 *            image를 추가할 시작 주소
		 * @param imageFormat
		 *            image 파일 형태
		 * @param imageFilePath
		 *            image 파일 명
		 * @return 정상적으로 처리된다면 true를 그렇지않으면 false를 return한다.
		 */
		@Override
		public boolean setImage(String addr, int imageFormat, String imageFilePath) {
			// Same address handling as expandCellForImage; ImageUtil places the image with its
			// top-left at the given row and column.
			int[] addrs = null;
			try {
				addrs = ExcelUtil.cellAddress(addr);
				createRowAndCell(addrs);
			} catch (ArrayIndexOutOfBoundsException e) {
				return false;
			}

			try {
				ImageUtil.addImageToSheet(addrs[0], addrs[1], this._sheet, imageFormat, imageFilePath);
				return true;
			} catch (IllegalArgumentException | IOException e) {
				return false;
			}
		}

		/**
		 * Converts the text to a rich-text string with the workbook's creation helper and calls
		 * the overload below.
		 */
		private void setComment(Cell cell, String text) {
			CreationHelper ch = _workbook.getWorkbook().getCreationHelper();
			setComment(cell, ch.createRichTextString(text));
		}

		private void setComment(Cell cell, RichTextString richText) {
			CreationHelper ch = _workbook.getWorkbook().getCreationHelper();
			// The comment box is anchored at the cell and spans 2 columns and 4 rows, e.g. a
			// comment on C5 (column 2, row 4) covers columns 2 to 4 and rows 4 to 8.
			ClientAnchor anchor = ch.createClientAnchor();
			anchor.setCol1(cell.getColumnIndex());
			anchor.setCol2(cell.getColumnIndex() + 2);
			anchor.setRow1(cell.getRowIndex());
			anchor.setRow2(cell.getRowIndex() + 4);

			// Called for every comment; it gives the sheet's drawing, creating it if needed, and
			// the comment is added to it.
			Drawing drawing = _sheet.createDrawingPatriarch();
			Comment newComment = drawing.createCellComment(anchor);
			newComment.setString(richText);

			cell.setCellComment(newComment);
		}

		private void setBordersInfo(Cell cell, CellStyle newCellStyle, ExcelCellAttributes attr) {
			// Only the top border is set; left, right and bottom keep the values cloned from the
			// original style.
			if (attr.getBorderType() != null) {
				newCellStyle.setBorderTop(ExcelUtilPOI.getBorderType(attr.getBorderType()));
				// XSSF styles take the colour as direct RGB bytes decoded from the decimal string;
				// HSSF styles need a palette index, handled in the else branch.
				if (newCellStyle instanceof XSSFCellStyle) {
					byte[] rgb = ExcelUtilPOI.getBorderColorBytes(attr.getBorderColor());
					XSSFColor xssfcolor = new XSSFColor(rgb, new DefaultIndexedColorMap());
					((XSSFCellStyle)newCellStyle).setBorderColor(XSSFCellBorder.BorderSide.TOP, xssfcolor);
				} else {
					HSSFPalette palette = ((HSSFWorkbook)cell.getSheet().getWorkbook()).getCustomPalette();
					
					String colorName = attr.getBorderColor();
					// HSSF border colours go into the custom palette, one slot per distinct colour
					// string, starting at index 8. Once the index passes 64, new colours reuse
					// slot 8 without changing the palette and are not remembered. The map is
					// shared by every ExcelWorksheetPOI on the same workbook, and the next slot
					// follows its size.
					Integer borderColorIndex = _customColorMap.get(colorName);
					if (borderColorIndex == null) {
						borderColorIndex = 8 + _customColorMap.size();
						if (borderColorIndex > 64) {
							borderColorIndex = 8;
						} else {
							int[] rgbs = ExcelUtilPOI.getRGBs(colorName);
							palette.setColorAtIndex(borderColorIndex.shortValue(), (byte) rgbs[0], (byte) rgbs[1], (byte) rgbs[2]);
							_customColorMap.put(colorName, borderColorIndex);
						}
					}
					((HSSFCellStyle)newCellStyle).setTopBorderColor(borderColorIndex.shortValue());
				}
			}
		}
		
		/**
		 * Returns the first cached style that matches both the requested attributes and the cell's
		 * current style; otherwise clones the current style, applies fill, font, top border and
		 * format, and caches the result for later calls.
		 */
		private CellStyle getCellStyle(Cell cell, CellStyle cellStyle, ExcelCellAttributes attr, Font font) {
			for (CellStyle cs : _cellStyleList) {
				if (isSameCellStyle(cs, attr, font) && isSameStyle(cs, cell, cellStyle)) {
					return cs;
				}
			}
			
			String formatPattern = null;
			short fillForegroundColor = -1;
			byte[] fillForegroundColorByte = null;
			XSSFColor xssfForegroundColor = null;
			FillPatternType fillPattern = null;
			
			if (attr.getFormatPattern() != null) {
				formatPattern = attr.getFormatPattern();
			}
			
			
				
			if (attr.hasBackgroundColor()) {
				if (attr.getBackgroundColor() instanceof ExcelColorIndexed) {
					// An indexed background uses its palette index directly.
					fillForegroundColor = (short) attr.getBackgroundColor().getIndex();
				} else if (attr.getBackgroundColor() instanceof ExcelColorRGB) {
					// An RGB background is marked with its bytes only for XSSF; on HSSF it is
					// replaced by the white index.
					if (cellStyle instanceof XSSFCellStyle) {
						fillForegroundColorByte = ((ExcelColorRGB) attr.getBackgroundColor()).getRgb();
					} else {
						fillForegroundColor = (short) ExcelColor.getWhiteColor().getIndex();
					}
				}
				// A requested background always uses a solid fill.
				fillPattern = FillPatternType.SOLID_FOREGROUND;
			} else {
				// Without a background request, the current fill colour and pattern are kept, plus
				// the full XSSF colour object when there is one.
				fillForegroundColor = cellStyle.getFillForegroundColor();
				fillPattern = cellStyle.getFillPattern();
				if (cellStyle instanceof XSSFCellStyle) {
					xssfForegroundColor = (XSSFColor)cellStyle.getFillForegroundColorColor();
				}
			}
			
			
			
			CellStyle newCellStyle = cell.getSheet().getWorkbook().createCellStyle();
			newCellStyle.cloneStyleFrom(cellStyle);
			// In the RGB case the colour's index is what is applied, not the RGB bytes.
			if (fillForegroundColorByte != null) newCellStyle.setFillForegroundColor((short)attr.getBackgroundColor().getIndex());
			else if (xssfForegroundColor != null) ((XSSFCellStyle)newCellStyle).setFillForegroundColor(xssfForegroundColor);
			else newCellStyle.setFillForegroundColor(fillForegroundColor);
			newCellStyle.setFillPattern(fillPattern);
			
			newCellStyle.setFont(font);
			
			// The top border is applied after the clone so it overrides the copied top border.
			setBordersInfo(cell, newCellStyle, attr);
			
			if (formatPattern != null) newCellStyle.setDataFormat(_workbook.getFormat(formatPattern));
			
			// Added only to this worksheet's list, so other wrappers on the same workbook do not
			// find it.
			addCellStyle(newCellStyle);
			return newCellStyle;
		}
		
		/**
		 * Computes the fill colour getCellStyle would give, as a Short index or an XSSFColor, so
		 * isSameCellStyle can compare it with a cached style.
		 */
		private Object getFillForegroundColor(CellStyle cellStyle, ExcelCellAttributes attr) {
			short fillForegroundColor = -1;
			byte[] fillForegroundColorByte = null;
			XSSFColor xssfForegroundColor = null;
			FillPatternType fillPattern = null;
				
			if (attr.hasBackgroundColor()) {
				if (attr.getBackgroundColor() instanceof ExcelColorIndexed) {
					fillForegroundColor = (short) attr.getBackgroundColor().getIndex();
				} else if (attr.getBackgroundColor() instanceof ExcelColorRGB) {
					if (cellStyle instanceof XSSFCellStyle) {
						fillForegroundColorByte = ((ExcelColorRGB) attr.getBackgroundColor()).getRgb();
					} else {
						fillForegroundColor = (short) ExcelColor.getWhiteColor().getIndex();
					}
				}
				fillPattern = FillPatternType.SOLID_FOREGROUND;
			} else {
				fillForegroundColor = cellStyle.getFillForegroundColor();
				fillPattern = cellStyle.getFillPattern();
				if (cellStyle instanceof XSSFCellStyle) {
					xssfForegroundColor = (XSSFColor)cellStyle.getFillForegroundColorColor();
				}
			}
			
			if (fillForegroundColorByte != null) return (short) attr.getBackgroundColor().getIndex();
			else if (xssfForegroundColor != null) return xssfForegroundColor;
			else return fillForegroundColor;
		}
		
		/**
		 * Checks a cached style against the requested format pattern, font, fill pattern, fill
		 * colour and top border; isSameStyle checks the remaining properties.
		 */
		private boolean isSameCellStyle(CellStyle cs, ExcelCellAttributes attr, Font font) {
			String formatPattern = null;
			FillPatternType fillPattern = null;
			
			if (attr.getFormatPattern() != null) {
				formatPattern = attr.getFormatPattern();
			}
			
			// The pattern is compared only when one was requested; otherwise any data format
			// passes here.
			if (formatPattern != null) {
				if (!Objects.equals(cs.getDataFormatString(), formatPattern)) {
					return false;
				}
			}
				
			if (attr.hasBackgroundColor()) {
				fillPattern = FillPatternType.SOLID_FOREGROUND;
			}
			
			// Without a background request the candidate must have fill pattern code 0 (NO_FILL);
			// with one it must be SOLID_FOREGROUND.
			if (!(cs.getFontIndex() == font.getIndex()) || 
					cs.getFillPattern().getCode() != (fillPattern == null ? 0 : fillPattern.getCode())) {
				return false;
			}
			
			// Without a background request the expected colour comes from cs itself, so this test
			// passes and the fill pattern alone decides.
			Object fillColor = getFillForegroundColor(cs, attr);
			if (fillColor instanceof XSSFColor) {
				if (!cs.getFillForegroundColorColor().equals(fillColor)) {
					return false;
				} 
			} else {
				if (!(cs.getFillForegroundColor() == (Short) fillColor)) {
					return false;
				}
			}
			
			// XSSF candidates compare the top-border RGB colour; HSSF candidates compare the
			// palette index recorded in the shared map for that colour string.
			if (attr.getBorderType() != null) {
				byte[] rgb = ExcelUtilPOI.getBorderColorBytes(attr.getBorderColor());
				XSSFColor xssfcolor = new XSSFColor(rgb, new DefaultIndexedColorMap());
				
				if (!(cs.getBorderTop().getCode() == ExcelUtilPOI.getBorderType(attr.getBorderType()).getCode()) || 
						!((cs instanceof XSSFCellStyle) ? xssfcolor.equals(((XSSFCellStyle) cs).getTopBorderXSSFColor())
								: Integer.valueOf(cs.getTopBorderColor()).equals(_customColorMap.get(attr.getBorderColor()))) ) {
					return false;
				}
			} else {
				// Without a border request only styles with no top border (code 0, NONE) can
				// match.
				if (!(cs.getBorderTop().getCode() == 0)) {
					return false;
				}	
			}
			
			return true;
		}
		
		/**
		 * Requires the candidate to keep the cell's current left, right and bottom borders,
		 * wrapping, rotation, format, alignment, parent xf and fill background, so reusing it
		 * changes only what attr asked for.
		 */
		private boolean isSameStyle(CellStyle cs, Cell cell, CellStyle cellStyle) {
			if (!(cs.getBorderLeft().equals(cellStyle.getBorderLeft())) ||
					!(cs.getBorderRight().equals(cellStyle.getBorderRight())) ||
					!(cs.getBorderBottom().equals(cellStyle.getBorderBottom())) ||
					!(cs.getLeftBorderColor() == (cellStyle.getLeftBorderColor())) ||
					!(cs.getRightBorderColor() == (cellStyle.getRightBorderColor())) ||
					!(cs.getBottomBorderColor() == (cellStyle.getBottomBorderColor())) ||
					!(cs.getShrinkToFit() == (cellStyle.getShrinkToFit())) ||
					!(cs.getWrapText() == (cellStyle.getWrapText())) ||
					!(cs.getRotation() == (cellStyle.getRotation())) ||
					!(cs.getDataFormatString().equals(cellStyle.getDataFormatString())) ||
					!(cs.getDataFormat() == (cellStyle.getDataFormat())) ||
					!(cs.getAlignment().equals(cellStyle.getAlignment())) ||
					!(cs.getVerticalAlignment().equals(cellStyle.getVerticalAlignment())) ||
					// xf ids exist only for XSSF styles
					((cs instanceof XSSFCellStyle) && (cellStyle instanceof XSSFCellStyle)
							&& !(((XSSFCellStyle)cs).getCoreXf().getXfId() == (((XSSFCellStyle)cellStyle).getCoreXf().getXfId()))) ||
					!(cs.getFillBackgroundColorColor() == (cell.getCellStyle().getFillBackgroundColorColor())) ||
					!(cs.getFillBackgroundColor() == (cell.getCellStyle().getFillBackgroundColor()))
				) {
				return false;
			}	
			
			return true;
			
			
		}
		
		/**
		 * Builds the wanted font from the current font and the attr overrides, then returns the
		 * cached font with the same attribute hash or creates and caches a new one.
		 */
		private Font getFont(Cell cell, Font font, ExcelCellAttributes attr) {
			short color = -1;
			XSSFColor xssfColor = null;
			byte[] argb = null;
			String argbHex = null;
			short themeColor = 0;
			int family = 0;
			
			short fontHeight = -1;
			String name = null;
			boolean bold, italic, strikeout;
			short typeOffset = -1;
			byte underline = 0;

			
			
			
			
			// Every property starts from the current font, so attributes not in attr are kept.
			bold = font.getBold();
			color = font.getColor();
			if (font instanceof XSSFFont) {
				XSSFFont xfont = (XSSFFont) font;
				xssfColor = xfont.getXSSFColor();
				if (xssfColor != null) {
					argb = xssfColor.getARGB();
					argbHex = xssfColor.getARGBHex();
				}
				themeColor = xfont.getThemeColor();
				family = xfont.getFamily();
			}
			fontHeight = font.getFontHeightInPoints();
			name = font.getFontName();
			italic = font.getItalic();
			strikeout = font.getStrikeout();
			typeOffset = font.getTypeOffset();
			underline = font.getUnderline();
			
			// Overrides apply only when the mask has font or decoration formatting.
			if (attr.hasFontFormat() || attr.hasDecorationFormat()) {
				if (attr.hasForegroundColor()) {
					if (attr.getForegroundColor() instanceof ExcelColorIndexed) {
						color = (short) attr.getForegroundColor().getIndex();
					} else if (attr.getForegroundColor() instanceof ExcelColorRGB) {
						// On XSSF an RGB foreground contributes only its index; on HSSF it becomes
						// black.
						if (font instanceof XSSFFont) {
							color = (short) ((ExcelColorRGB) attr.getForegroundColor()).getIndex();
						} else {
							color = (short) ExcelColor.getBlackColor().getIndex();
						}
					}
				}
				
				if (attr.hasFontName()) {
					name = attr.getFontName();
				}
				
				if (attr.hasFontSize()) {
					// The size is taken as whole points and cast to short.
					fontHeight = (short) attr.getFontSize();
				}
				
				if (attr.hasFontStyle()) {
					int style = attr.getFontStyle();
					// bit 1: bold, bit 2: italic
					if ((style & 1) != 0) bold = true;
					// Style bits only add bold or italic; an attr without the bit does not remove
					// them from the current font.
					if ((style & 2) != 0) italic = true;
				}

				if (attr.hasStruckOut()) {
					strikeout = attr.getStruckOut();
				}

				if (attr.hasUnderlineStyle()) {
					// bit 1: single, bit 2: double, bit 0x20: accounting
					int style = attr.getUnderlineStyle(), underLine = 0;
					// Single wins over double when both bits are set, e.g. 0x21 gives
					// U_SINGLE_ACCOUNTING, 2 gives U_DOUBLE and 3 gives U_SINGLE.
					if ((style & 0x20) == 0) {
						if ((style & 1) != 0) underLine = Font.U_SINGLE;
						else if ((style & 2) != 0) underLine = Font.U_DOUBLE;
					} else {
						if ((style & 1) != 0) underLine = Font.U_SINGLE_ACCOUNTING;
						else if ((style & 2) != 0) underLine = Font.U_DOUBLE_ACCOUNTING;
					}
					
					underline = (byte) underLine;
				}
			}
			
			// The key holds the original ARGB bytes, so an XSSF font keeps its RGB colour in the
			// key even when an indexed colour is set.
			FontAttrs fa = new FontAttrs(bold, color, argb, themeColor, fontHeight, name, family, italic, strikeout, typeOffset, underline);
			int faHash = fa.getHash();
			// Lookup is by hash value alone.
			Font f = _fontAttrsHashs.get(faHash);
			
			if (f == null) {
				f = cell.getSheet().getWorkbook().createFont();
				f.setBold(bold);
				// A positive indexed colour is used directly; otherwise an XSSF font gets back the
				// original family, ARGB and theme colour, and other fonts get index 0.
				if (color > 0) {
					f.setColor(color);
				} else if (f instanceof XSSFFont) {
					((XSSFFont)f).setFamily(family);
					if (argbHex != null) {
						XSSFColor xColor = new XSSFColor();
						xColor.setARGBHex(argbHex);
						((XSSFFont)f).setColor(xColor);
						((XSSFFont)f).setThemeColor(themeColor);
					} else {
						f.setColor((short) 0);
					}
				} else {
					f.setColor((short) 0);
				}
					
				
				f.setFontHeightInPoints(fontHeight);
				f.setFontName(name);
				f.setItalic(italic);
				f.setStrikeout(strikeout);
				f.setTypeOffset(typeOffset);

				f.setUnderline(underline);
				
				_fontAttrsHashs.put(faHash, f);
			}
			
			return f;

		}
		
		/**
		 * Value key for a set of font attributes; only its hash is used, as the key of
		 * _fontAttrsHashs.
		 */
		private class FontAttrs {
			private boolean _bold;
			private short _color = -1;
			/**
			 * Default ARGB used when the font has none or the array is not 4 bytes long, so fonts
			 * without an RGB colour all hash the same way.
			 */
			private byte[] _argb = {-1,0,0,0};
			private short _themeColor = 0;
			
			private short _fontHeight;
			private String _name = null;
			private int _family = 0;
			
			private boolean _italic;
			private boolean _strikeout;
			private short _typeOffset = -1;
			private byte _underline = 0;
			
			private FontAttrs(boolean bold, short color, byte[] argb, short themeColor, short fontHeight, 
					String name,int family, boolean italic, boolean strikeout, 
					short typeOffset, byte underline) {
				_bold = bold;
				_color = color;
				if (argb != null && argb.length == 4) {
					_argb = argb;
				}
				_themeColor = themeColor;
				
				_fontHeight = fontHeight;
				_name = name;
				_family = family;
				_italic = italic;
				_strikeout = strikeout;
				_typeOffset = typeOffset;
				_underline = underline;
			}
			
			/**
			 * The ARGB bytes are hashed one by one, so two fonts with equal colour contents get
			 * equal hashes even when their arrays are different objects.
			 */
			public int getHash() {
				return Objects.hash(_bold, _color, _argb[0], _argb[1], _argb[2], _argb[3], _themeColor, _fontHeight, _name, _family, _italic, _strikeout, _typeOffset, _underline);
				
			}
		}

		/**
		 * Public clearing keeps the cell and its style and only blanks the value.
		 */
		@Override
		public boolean clearValue(String addr) {
			return clearValue(addr, true);
		}
		
		/**
		 * Every path returns true: a null or unparseable address, an already blank cell, and a
		 * missing row or cell (the NullPointerException is caught) all count as cleared.
		 * keepFormat false removes the cell from its row.
		 */
		private boolean clearValue(String addr, boolean keepFormat) {
			int[] addrs = null;
			Cell cell = null;
			CellStyle cellStyle = null;

			try {
				if (addr == null) return true;

				addrs = ExcelUtil.cellAddress(addr);

				if (addrs == null) return true;

				cell = _sheet.getRow(addrs[0]).getCell(addrs[1]);

				if (cell.getCellType() == CellType.BLANK) return true;

				if (cell == null) return true;

				if (keepFormat == false) {
					_sheet.getRow(addrs[0]).removeCell(cell);
				} else {
					cellStyle = cell.getCellStyle();
					// The style is read before the type change and set again afterwards, so the
					// cell's format survives.
					cell.setCellType(CellType.BLANK);
					if (cellStyle != null) cell.setCellStyle(cellStyle);
				}

				return true;
			} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
				return true;
			}
		}
		
		@Override
		public int expandRecord(int recordSize, int oneRowCount, int startRowIndex, int endRowIndex, String address
				, int fieldCount, int repeatStartRow, int repeatEndRow) {
			
			int[] indexes = ExcelUtil.cellAddress(address);
			
			int startColumn = indexes[1];
			// Each record row spans fieldCount / oneRowCount columns with integer division, e.g.
			// address "B3" (column 1), 6 fields, 2 rows per record gives columns 1 to 3;
			// oneRowCount 0 throws ArithmeticException.
			int endColumn = startColumn + (fieldCount / oneRowCount) - 1;
			
			RecordInformation recordInfo = new RecordInformation(startRowIndex, endRowIndex, startColumn, endColumn
					, repeatStartRow,repeatEndRow);
			
			return RecordInsertUtil.expandRecord(_sheet, _tempSheetName, recordSize, recordInfo);
		}
	}

	/**
	 * Attribute snapshot read from one cell: the colours are computed once in initCellStyle, while
	 * font getters and getComment read the cell's objects at call time.
	 */
	private static class ExcelCellAttributesPOI extends ExcelCellAttributes {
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
		 * Must run before initCellStyle and the font getters, which all use the font loaded here
		 * from the style's font index.
		 */
		public void initCell(CellStyle style, Cell cell) {
			_cell = cell;
			font = _cell.getSheet().getWorkbook().getFontAt(style.getFontIndex());
		}
		
		public void initCellStyle(CellStyle style, Cell cell) {
			org.apache.poi.ss.usermodel.Color color = style.getFillForegroundColorColor();
			// XSSF fill colours use RGB when present and otherwise the indexed colour; HSSF
			// colours use the style's index. Unmatched indexes fall back to white.
			if (color instanceof XSSFColor) {
				XSSFColor xColor = (XSSFColor) color;

				if (xColor != null) {
					if (xColor.getRGB() != null) _background = new ExcelColorRGB(xColor.getRGB());
					else _background = ExcelColor.getColor(xColor.getIndexed());

					// Two fixed cases are swapped: theme 0 with index 0 and hex "000000" becomes
					// white, and theme 1 with index 0 and hex "FFFFFF" becomes black.
					if ((xColor.getTheme() == 0) && (xColor.getIndexed() == 0) && (xColor.getARGBHex() != null)
							&& xColor.getARGBHex().equals("000000")) {
						_background = ExcelColorRGB.getWhiteColor();
					}
					if ((xColor.getTheme() == 1) && (xColor.getIndexed() == 0) && (xColor.getARGBHex() != null)
							&& xColor.getARGBHex().equals("FFFFFF")) {
						_background = ExcelColorRGB.getBlackColor();
					}
				}

				// Also covers an indexed colour that ExcelColor.getColor does not know. A fill
				// colour that is neither XSSF nor HSSF leaves the background null.
				if (_background == null) _background = ExcelColorRGB.getWhiteColor();
			} else if (color instanceof HSSFColor) {
				_background = ExcelColor.getColor(style.getFillForegroundColor());

				if (_background == null) _background = ExcelColor.getWhiteColor();
			}
			

			// Font colour follows the same pattern, but the theme cases here apply only when no
			// ARGB hex exists; the default is black.
			if (font instanceof XSSFFont) {
				XSSFColor xColor = ((XSSFFont) font).getXSSFColor();

				if (xColor != null) {
					if (xColor.getRGB() != null) _foreground = new ExcelColorRGB(xColor.getRGB());
					else _foreground = ExcelColor.getColor(xColor.getIndexed());

					if ((xColor.getTheme() == 0) && (xColor.getIndexed() == 0) && (xColor.getARGBHex() == null)) {
						_foreground = ExcelColorRGB.getWhiteColor();
					}
					if ((xColor.getTheme() == 1) && (xColor.getIndexed() == 0) && (xColor.getARGBHex() == null)) {
						_foreground = ExcelColorRGB.getBlackColor();
					}
				}

				if (_foreground == null) _foreground = ExcelColorRGB.getBlackColor();
			} else {
				// For HSSF fonts, index 0 and unknown indexes both give black.
				int foreIndex = font.getColor();

				if (foreIndex == 0x0) _foreground = ExcelColor.getBlackColor();
				else {
					_foreground = ExcelColor.getColor(foreIndex);
					if (_foreground == null) _foreground = ExcelColor.getBlackColor();
				}
			}
					
		}
		
		public void initCellFormula(String formula) {
			_formula = formula;
		}
		
		public void initFormatPattern(String formatString) {
			_formatString = formatString;
		}
		
		@Override
		public String getFormatPattern() {
			return _formatString;
		}

		
		@Override
		public ExcelColor getBackgroundColor() {
			return _background;
		}
		
		@Override
		public ExcelColor getForegroundColor() {
			
			return _foreground;

		}
		
		@Override
		public int getUnderlineStyle() {
			return font.getUnderline();
		}

		@Override
		public String getFontName() {
			return font.getFontName();
		}

		@Override
		public int getFontSize() {
			return font.getFontHeightInPoints();
		}

		@Override
		public int getFontStyle() {
			int style = 0;

			// bit 1: bold, bit 2: italic
			if (font.getBold()) style += 1;
			if (font.getItalic()) style += 2;
			return style;
		}

		@Override
		public boolean getStruckOut() {
			return font.getStrikeout();
		}

		public void initHyperlink(Hyperlink hyperlink) {
			if ((hyperlink == null) || (hyperlink.getAddress() == null)) {
				_url = null;
				return;
			}

			_url = hyperlink.getAddress();

			int term = _url.indexOf(0);

			if (term != -1) _url = _url.substring(0, term);
		}

		/**
		 * Strips a leading "=", so "=A1+1" returns "A1+1"; a lone "=" gives null.
		 */
		@Override
		public String getFormula() {
			if (_formula == null) return null;
			else if (_formula.startsWith("=")) {
				if (_formula.length() > 1) return _formula.substring(1);
				else return null;
			} else return _formula;
		}

		@Override
		public String getHyperlink() {
			return _url;
		}

		
		/**
		 * Reads the comment from the cell when called, not from the snapshot, so it reflects later
		 * changes to the cell.
		 */
		@Override
		public String getComment() {
			if (_cell.getCellComment() != null) {
				return _cell.getCellComment().getString().toString();
			}
			return null;
		}
	}
}
