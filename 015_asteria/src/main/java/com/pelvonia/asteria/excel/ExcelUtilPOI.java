/*
 * Adapts Apache POI to the ExcelUtil workbook abstraction so callers can read and write both .xls
 * (HSSF) and .xlsx/.xlsm (XSSF) workbooks through one interface. The openWorkbook overloads build
 * an ExcelWorkbookPOI around a POI Workbook, and its worksheet methods hand out ExcelWorksheetPOI
 * wrappers that address cells by address strings and read or write values, formulas, comments,
 * images and styles. Writing styled values reuses an existing cell style and font whose attributes
 * match, and only creates new ones when none match. ExcelCellAttributesPOI carries a cell's
 * colors, font, formula and link back to the caller. initialize is expected to run before
 * workbooks are opened, because it applies the POI size limits read from system properties, and
 * close is the step that writes a file or produces the bytes.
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.ExcelStyleDateFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Hyperlink;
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
	 * Border names accepted by getBorderType; each one maps to the POI BorderStyle constant with
	 * the same name.
	 */
	private static final String BORDER_TYPE_NONE = "NONE";
	private static final String BORDER_TYPE_THIN = "THIN";
	private static final String BORDER_TYPE_MEDIUM = "MEDIUM";
	private static final String BORDER_TYPE_THICK = "THICK";
	private static final String BORDER_TYPE_HAIR = "HAIR";
	private static final String BORDER_TYPE_DASHED = "DASHED";
	private static final String BORDER_TYPE_DOTTED = "DOTTED";
	private static final String BORDER_TYPE_DOUBLE = "DOUBLE";
	private static final String BORDER_TYPE_DASH_DOT = "DASH_DOT";
	private static final String BORDER_TYPE_DASH_DOT_DOT = "DASH_DOT_DOT";
	private static final String BORDER_TYPE_MEDIUM_DASHED = "MEDIUM_DASHED";
	private static final String BORDER_TYPE_MEDIUM_DASH_DOT = "MEDIUM_DASH_DOT";
	private static final String BORDER_TYPE_MEDIUM_DASH_DOT_DOT = "MEDIUM_DASH_DOT_DOT";
	private static final String BORDER_TYPE_SLANTED_DASH_DOT = "SLANTED_DASH_DOT";

	/**
	 * System property names read once by initializeLibraryParameters; each property that is set
	 * overrides one POI limit on array sizes or zip entry handling.
	 */
	private static final String SYSTEM_PROPERTY_MAX_BYTEARRAY_SIZE = "asteria.excel.max.bytearray.size";
	private static final String SYSTEM_PROPERTY_MAX_ENTRY_SIZE = "asteria.excel.zip.max.entry.size";
	private static final String SYSTEM_PROPERTY_MAX_TEXT_SIZE = "asteria.excel.zip.max.text.size";
	private static final String SYSTEM_PROPERTY_MIN_INFLATE_RATIO = "asteria.excel.zip.min.inflate.ratio";

	/**
	 * One static flag for all instances, and also the lock, so the library parameters are applied
	 * at most once per loaded class, however many ExcelUtilPOI objects exist.
	 */
	private static final BooleanHolder _init = new BooleanHolder(false);

	@Override
	public boolean isAvailable() {
		try {
			Class.forName("org.apache.poi.POIDocument");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean initialize() {
		// Synchronizing on the shared holder makes concurrent first calls apply the parameters a
		// single time; the flag is set only after they were applied.
		synchronized (_init) {
			if (!_init.b) {
				initializeLibraryParameters();
				_init.b = true;
			}
		}
		// Reports success even when a property held a non-numeric value, because those values are
		// printed and skipped inside initializeLibraryParameters.
		return true;
	}

	@Override
	public void terminate() {
		// nop
	}

	@Override
	public boolean dateSupported() {
		return true;
	}

	@Override
	public boolean booleanSupported() {
		return true;
	}

	@Override
	public ExcelWorkbook openWorkbook(byte[] inputBytes, boolean readOnly) throws IOException {
		return new ExcelWorkbookPOI(inputBytes, readOnly);
	}

	@Override
	public ExcelWorkbook openWorkbook(String filePath, boolean readOnly) throws IOException {
		return new ExcelWorkbookPOI(filePath, readOnly);
	}

	@Override
	public ExcelWorkbook openWorkbook(InputStream inputStream, boolean readOnly) throws IOException {
		return new ExcelWorkbookPOI(inputStream, readOnly);
	}

	/**
	 * Converts a border type name to a BorderStyle; unknown names give THIN.
	 */
	public static BorderStyle getBorderType(String type) {
		// Each test calls equals on the constant, so a null type falls through to the THIN default
		// instead of throwing.
		if(BORDER_TYPE_NONE.equals(type)) {
			return BorderStyle.NONE;
		} else if(BORDER_TYPE_THIN.equals(type)) {
			return BorderStyle.THIN;
		} else if(BORDER_TYPE_MEDIUM.equals(type)) {
			return BorderStyle.MEDIUM;
		} else if(BORDER_TYPE_THICK.equals(type)) {
			return BorderStyle.THICK;
		} else if(BORDER_TYPE_HAIR.equals(type)) {
			return BorderStyle.HAIR;
		} else if(BORDER_TYPE_DASHED.equals(type)) {
			return BorderStyle.DASHED;
		} else if(BORDER_TYPE_DOTTED.equals(type)) {
			return BorderStyle.DOTTED;
		} else if(BORDER_TYPE_DOUBLE.equals(type)) {
			return BorderStyle.DOUBLE;
		} else if(BORDER_TYPE_DASH_DOT.equals(type)) {
			return BorderStyle.DASH_DOT;
		} else if(BORDER_TYPE_DASH_DOT_DOT.equals(type)) {
			return BorderStyle.DASH_DOT_DOT;
		} else if(BORDER_TYPE_MEDIUM_DASHED.equals(type)) {
			return BorderStyle.MEDIUM_DASHED;
		} else if(BORDER_TYPE_MEDIUM_DASH_DOT.equals(type)) {
			return BorderStyle.MEDIUM_DASH_DOT;
		} else if(BORDER_TYPE_MEDIUM_DASH_DOT_DOT.equals(type)) {
			return BorderStyle.MEDIUM_DASH_DOT_DOT;
		} else if(BORDER_TYPE_SLANTED_DASH_DOT.equals(type)) {
			return BorderStyle.SLANTED_DASH_DOT;
		} else {
			return BorderStyle.THIN;
		}
	}

	/**
	 * The decimal string is read as 0xBBGGRR, with blue in the high byte and red in the low byte,
	 * and the bytes are returned in RGB order. For example, "255" gives hex "ff", padded to
	 * "0000ff", so b=0, g=0, r=255 and the result is {-1, 0, 0}. A non-numeric string throws
	 * NumberFormatException, and a value needing more than six hex digits is read from its first
	 * six.
	 */
	public static byte[] getBorderColorBytes(String color) {
		Integer icolor = Integer.parseInt(color);
		String hexColor = ExcelUtilPOI.toLengthSix(Integer.toHexString(icolor.intValue()));
		String hex = hexColor.substring(0, 2);
		int b = Integer.parseInt(hex, 16);
		hex = hexColor.substring(2, 4);
		int g = Integer.parseInt(hex, 16);
		hex = hexColor.substring(4, 6);
		int r = Integer.parseInt(hex, 16);
		byte[] rgb = new byte[3];
		// Values above 127 wrap to negative bytes (0xff becomes -1), which is the signed form
		// XSSFColor takes.
		rgb[0] = (byte) r;
		rgb[1] = (byte) g;
		rgb[2] = (byte) b;
		return rgb;
	}

	/**
	 * Same decoding as getBorderColorBytes, returned as an AWT color; for example "16711680" is
	 * 0xff0000, read as b=255, g=0, r=0, which is pure blue.
	 */
	public static Color getBorderColor(String color) {
		Integer icolor = Integer.parseInt(color);
		String hexColor = ExcelUtilPOI.toLengthSix(Integer.toHexString(icolor.intValue()));
		String hex = hexColor.substring(0, 2);
		int b = Integer.parseInt(hex, 16);
		hex = hexColor.substring(2, 4);
		int g = Integer.parseInt(hex, 16);
		hex = hexColor.substring(4, 6);
		int r = Integer.parseInt(hex, 16);
		return new Color(r, g, b);
	}

	/**
	 * Same BGR decoding, returned as ints from 0 to 255 in r, g, b order for the HSSF palette
	 * lookups.
	 */
	private static int[] getRGBs(String color) {
		Integer icolor = Integer.parseInt(color);
		String hexColor = ExcelUtilPOI.toLengthSix(Integer.toHexString(icolor.intValue()));
		String hex = hexColor.substring(0, 2);
		int b = Integer.parseInt(hex, 16);
		hex = hexColor.substring(2, 4);
		int g = Integer.parseInt(hex, 16);
		hex = hexColor.substring(4, 6);
		int r = Integer.parseInt(hex, 16);
		int res[] = { r, g, b };
		return res;
	}

	/**
	 * Left-pads a hex string with zeros to six digits, so "1a2b" becomes "001a2b"; a string of six
	 * or more digits is returned unchanged.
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
	 * Each property is handled on its own: an unset one leaves the POI default, and a non-numeric
	 * one is printed and skipped while the others are still applied. These POI setters are static,
	 * so the limits apply to every workbook the JVM opens afterwards, not only to this instance.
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
	 * Holds one POI Workbook plus the reading options the worksheet wrappers consult: whether
	 * formulas are evaluated live and whether merged cells read from their top-left cell. It is an
	 * inner class, so it can reach the enclosing ExcelUtilPOI members.
	 */
	private class ExcelWorkbookPOI implements ExcelWorkbook {
		private Workbook workbook;
		private boolean _MergedCellValueFromParent = false;
		/**
		 * When true, worksheet reads evaluate formula cells through a FormulaEvaluator; when false
		 * they use the result cached in the file.
		 */
		private boolean isAutoCalculation = false;
		/**
		 * Lazily filled snapshot of the workbook's cell styles, which each worksheet wrapper
		 * copies when it is created.
		 */
		private List<CellStyle> _cellStyleList = null;

		/**
		 * A null byte array is only allowed when writing, and then yields a fresh XSSF workbook
		 * with Sheet1 to Sheet3. Otherwise the bytes choose HSSF or XSSF by content. POI parse
		 * failures become UnsupportedExcelFileException, while IOExceptions, including the "no
		 * input stream" one thrown inside the try, keep their type.
		 */
		ExcelWorkbookPOI(byte[] inputBytes, boolean readOnly) throws IOException {
			try {
				if (inputBytes == null) {
					if (readOnly) {
						throw new IOException("no input stream");
					} else {
						workbook = new XSSFWorkbook();
						workbook.createSheet("Sheet1");
						workbook.createSheet("Sheet2");
						workbook.createSheet("Sheet3");
					}
				} else {
					if (ExcelUtil.isOOXML(inputBytes)) {
						workbook = new XSSFWorkbook(new ByteArrayInputStream(inputBytes));
					} else {
						workbook = new HSSFWorkbook(new ByteArrayInputStream(inputBytes));
					}
				}
			} catch (OfficeXmlFileException e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} catch (OldExcelFormatException e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} catch (RecordFormatException e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} catch (IOException e) {
				// Listed before the generic Exception catch, so real I/O errors are not rewrapped
				// as unsupported-format errors.
				throw e;
			} catch (Exception e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			}
		}

		/**
		 * A null or missing path is only allowed when writing. A new workbook is then created in
		 * memory (HSSF if the name ends in ".xls", ignoring case, XSSF otherwise) with three
		 * sheets, and nothing is written until close. An existing file is opened by extension:
		 * .xls as HSSF, .xlsx or .xlsm as XSSF; any other extension is rejected.
		 */
		ExcelWorkbookPOI(String filePath, boolean readOnly) throws IOException {
			File inputFile = filePath == null ? null : new File(filePath);
			if (inputFile == null || !inputFile.exists()) {
				if (readOnly) {
					throw new IOException("no input file");
				} else {
					if ((filePath != null) && filePath.toLowerCase().endsWith(".xls")) {
						workbook = new HSSFWorkbook();
					} else {
						workbook = new XSSFWorkbook();
					}
					workbook.createSheet("Sheet1");
					workbook.createSheet("Sheet2");
					workbook.createSheet("Sheet3");
					return;
				}
			}
			FileInputStream is = new FileInputStream(filePath);
			try {
				if (filePath.toLowerCase().endsWith(".xls")) {
					workbook = new HSSFWorkbook(is);
				} else if (filePath.toLowerCase().endsWith(".xlsx") || filePath.toLowerCase().endsWith(".xlsm")) {
					workbook = new XSSFWorkbook(is);
				} else {
					throw new ExcelUtil.UnsupportedExcelFileException();
				}
			} catch (OfficeXmlFileException e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} catch (OldExcelFormatException e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} catch (RecordFormatException e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} finally {
				// The file stream is closed whether parsing succeeds or not; POI has read the
				// whole file by then.
				if (is != null)
					is.close();
			}
		}

		/**
		 * WorkbookFactory chooses HSSF or XSSF from the stream content. The finally block closes
		 * the caller's stream, so it cannot be reused after this constructor. A null stream
		 * behaves like null bytes: it is an error when read-only and a new three-sheet XSSF
		 * workbook otherwise.
		 */
		ExcelWorkbookPOI(InputStream inputStream, boolean readOnly) throws IOException {
			try {
				if (inputStream == null) {
					if (readOnly) {
						throw new IOException("no input stream");
					} else {
						workbook = new XSSFWorkbook();
						workbook.createSheet("Sheet1");
						workbook.createSheet("Sheet2");
						workbook.createSheet("Sheet3");
					}
				} else {
					workbook = WorkbookFactory.create(inputStream);
				}
			} catch (OfficeXmlFileException e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} catch (OldExcelFormatException e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} catch (RecordFormatException e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new ExcelUtil.UnsupportedExcelFileException(e.toString());
			} finally {
				if (inputStream != null)
					inputStream.close();
			}
		}

		public Workbook getWorkbook() {
			return (workbook);
		}

		/**
		 * Fills the list once with every style the workbook has at that moment. A non-empty list
		 * is returned as is, so styles created later by worksheet wrappers are not added here. An
		 * empty list is rebuilt on the next call.
		 */
		public List<CellStyle> getCellStyleList() {
			Workbook wb;
			CellStyle cs;
			int styleSize;
			if (_cellStyleList == null) {
				_cellStyleList = new ArrayList<CellStyle>();
			} else if (_cellStyleList.size() > 0) {
				return _cellStyleList;
			}
			wb = getWorkbook();
			styleSize = wb.getNumCellStyles();
			for (int i = 0; i < styleSize; i++) {
				cs = wb.getCellStyleAt(i);
				_cellStyleList.add(cs);
			}
			return _cellStyleList;
		}

		public short getFormat(String formatPattern) {
			// The workbook's DataFormat gives the index of the pattern and registers the pattern
			// if it is not yet known.
			return workbook.createDataFormat().getFormat(formatPattern);
		}

		@Override
		public int getWorksheetCount() {
			return (workbook == null) ? 0 : workbook.getNumberOfSheets();
		}

		@Override
		public ExcelWorksheet[] getWorksheets() {
			if (getWorksheetCount() == 0)
				return null;

			int count = getWorksheetCount();
			ExcelWorksheet[] worksheets = new ExcelWorksheet[count];
			for (int i = 0; i < count; i++) {
				worksheets[i] = new ExcelWorksheetPOI(this, workbook.getSheetAt(i), workbook.getCreationHelper(),
						evaluateFormula());
			}
			return worksheets;
		}

		@Override
		public String[] getWorksheetNames() {
			if (getWorksheetCount() == 0)
				return null;

			int count = getWorksheetCount();
			String[] names = new String[count];
			for (int i = 0; i < count; i++) {
				names[i] = workbook.getSheetName(i);
			}
			return names;
		}

		@Override
		public boolean hasWorksheet(String sheetName) {
			return (workbook != null) && (workbook.getSheet(sheetName) != null);
		}

		public ExcelWorksheet getWorksheet(String sheetName) {
			// Returns null for an unknown name; each call builds a new wrapper.
			if (hasWorksheet(sheetName))
				return new ExcelWorksheetPOI(this, workbook.getSheet(sheetName), workbook.getCreationHelper(),
						evaluateFormula());

			return (null);
		}

		public ExcelWorksheet createWorksheet(String sheetName) {
			if (workbook == null)
				return (null);

			return (new ExcelWorksheetPOI(this, workbook.createSheet(sheetName), workbook.getCreationHelper(),
					evaluateFormula()));
		}

		public ExcelWorksheet copyWorksheet(String fromName, String toName) {
			// Returns null when the source sheet does not exist. Otherwise the sheet is cloned and
			// renamed, and its print setup, print titles, repeating rows and columns and print
			// area are carried over. Comments are rebuilt on the clone from the source.
			int fromIndex = workbook.getSheetIndex(fromName);
			if (fromIndex == -1)
				return (null);

			Sheet toSheet = workbook.cloneSheet(fromIndex);
			if (toSheet == null)
				return (null);

			// The clone's index is looked up through the sheet object, because the clone gets a
			// position of its own.
			int toIndex = workbook.getSheetIndex(toSheet);
			workbook.setSheetName(toIndex, toName);

			// The source is fetched by its index, which cloning left unchanged.
			Sheet fromSheet = workbook.getSheetAt(fromIndex);
			copyPrintSetup(fromSheet, toSheet);

			Name name = workbook.getName("_xlnm.Print_Titles");
			if (name != null && name.getSheetIndex() == fromIndex) {
				// remove the source's Print_Titles name when its reference is no longer valid
				String ref = name.getRefersToFormula();
				// Only a Print_Titles name whose formula contains "#REF!" is removed; a valid one
				// is kept.
				if (ref != null && ref.indexOf("#REF!") >= 0) {
					workbook.removeName(name);
				}
			}
			// The clone's comment parts are detached first, and the comments are then recreated
			// below through setComment with new anchors on the clone's own drawing.
			removeComments(toSheet);
			toSheet.setRepeatingColumns(fromSheet.getRepeatingColumns());
			toSheet.setRepeatingRows(fromSheet.getRepeatingRows());
			String printArea = workbook.getPrintArea(fromIndex);
			if (!StringUtil.isEmpty(printArea)) {
				// The print area comes back as "Sheet!$A$1:$D$20"; the text after the first '!' is
				// kept, so the new sheet receives "$A$1:$D$20".
				printArea = printArea.substring(printArea.indexOf('!') + 1);
				workbook.setPrintArea(toIndex, printArea);
			}

			ExcelWorksheetPOI newSheet = new ExcelWorksheetPOI(this, toSheet, workbook.getCreationHelper(),
					evaluateFormula());
			// set comments
			Map<CellAddress, ? extends Comment> commentMap = fromSheet.getCellComments();
			// Each source comment is recreated at the same row and column of the clone, and
			// CellUtil creates the row or cell if needed. Only the text is copied; the box takes
			// setComment's fixed size of two columns by four rows.
			if (null != commentMap) {
				commentMap.values()
						.forEach(value -> newSheet.setComment(
								CellUtil.getCell(CellUtil.getRow(value.getRow(), toSheet), value.getColumn()),
								value.getString()));
			}

			return newSheet;
		}

		private void removeComments(Sheet clonedSheet) {
			// Only XSSF sheets are changed. The sheet's relations to its VML drawing and comments
			// table are removed, and then XSSFSheet's private sheetComments field is set to null
			// through reflection, so the sheet no longer holds the detached table. If that field
			// cannot be found or set, the error is printed and the relations stay removed.
			if (clonedSheet instanceof XSSFSheet) {
				XSSFSheet xssfSheet = (XSSFSheet) clonedSheet;
				// Remove the relationship existed between the sheet and the comments/notes.
				for (POIXMLDocumentPart.RelationPart relationPart : xssfSheet.getRelationParts()) {
					if (relationPart.getDocumentPart() instanceof XSSFVMLDrawing
							|| relationPart.getDocumentPart() instanceof CommentsTable) {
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
			// HSSF targets are skipped, so their print settings stay as the clone left them; XSSF
			// targets get each listed PrintSetup property copied from the source.
			if (toSheet instanceof HSSFSheet)
				return;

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

		public boolean removeWorksheet(String sheetName) {
			// Returns false when there is no workbook, the name is unknown, or it is the only
			// sheet, so this method never leaves a workbook without sheets. Any POI exception
			// during removal also yields false.
			try {
				if (workbook == null)
					return false;

				if (workbook.getSheet(sheetName) == null)
					return false;

				if (workbook.getNumberOfSheets() <= 1)
					return false;

				if (workbook.getSheetIndex(sheetName) < 0)
					return false;

				workbook.removeSheetAt(workbook.getSheetIndex(sheetName));
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Sets the flag that getValue and getFormattedValue check to choose live evaluation over
		 * the cached formula result.
		 */
		public void setAutoCalculation(boolean autoCalculation) {
			if (autoCalculation)
				isAutoCalculation = true;
			else
				isAutoCalculation = false;
		}

		public void setForceFormulaRecalculation(boolean force) {
			// Sets POI's workbook flag asking the spreadsheet application to recalculate all
			// formulas when the file is opened; nothing is computed here.
			workbook.setForceFormulaRecalculation(force);
		}

		/**
		 * Accepted for the interface and ignored by POI workbooks.
		 */
		public void setRoundUpFormula(boolean roundUp) {
			// do nothing
		}

		@Override
		public byte[] close(String filePath, boolean bSave, boolean bGetBytes) throws IOException {
			if (workbook == null)
				return (new byte[0]);
			
			if (!bSave && !bGetBytes)
				return (new byte[0]);
			
			byte[] bytes = null;
			
			FileOutputStream out = null;
			File file = null;
			
			if (bSave) {
				if (filePath != null) {
					file = new File(filePath);
					if (file != null) {
						File parent = file.getParentFile();
						if ((parent != null) && !parent.exists()) {
							// mkdirs returning false means the directory could not be created, so
							// the error is raised before any write is attempted.
							if (!parent.mkdirs()) {
								throw new IOException("cannot create directory," + parent.getAbsolutePath());
							}
						}
						out = new FileOutputStream(filePath);
						workbook.write(out);
						out.close();
					}
				}
			}
			
			if (bGetBytes && bSave) {
				bytes = new byte[(int) file.length()];
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				bis.read(bytes);
				bis.close();
			}
			else if (bGetBytes && !bSave) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				workbook.write(byteArrayOutputStream);
				bytes = byteArrayOutputStream.toByteArray();
				byteArrayOutputStream.close();
			}
			
			return (bytes);
		}

		@Override
		public void close(String filePath, boolean bSave, boolean bGetBytes, OutputStream os) throws IOException {
			if (workbook == null) {
				return;
			}

			if (!bSave && !bGetBytes)
				return;

			File file = null;
			if (bSave) {
				
				if (filePath != null) {
					file = new File(filePath);
					if (file != null) {
						File parent = file.getParentFile();
						if ((parent != null) && !parent.exists()) {
							if (!parent.mkdirs()) {
								throw new IOException("cannot create directory," + parent.getAbsolutePath());
							}
						}
						FileOutputStream out = new FileOutputStream(filePath);
						workbook.write(out);
						out.close();
					}
				}
			}
			
			if (bGetBytes && bSave) {
				try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
					byte[] buffer = new byte[8192];
					int read = 0;
					while((read = bis.read(buffer)) > -1) {
						os.write(buffer, 0, read);
					}
				}
			} else if (bGetBytes && !bSave) {
				workbook.write(os);
			}
		}

		public void calculateFormulas() {
			if (workbook instanceof HSSFWorkbook) {
				ExcelExtractor extractorHssf = new ExcelExtractor((HSSFWorkbook) workbook);
				extractorHssf.setFormulasNotResults(true);
			} else {
				XSSFExcelExtractor extractorXssf = new XSSFExcelExtractor((XSSFWorkbook) workbook);
				extractorXssf.setFormulasNotResults(true);
			}
		}

		@Override
		public void createNamedRange(String rangeName, String rangeLocation) {
			Name namedCell = workbook.createName();
			namedCell.setNameName(rangeName);
			namedCell.setRefersToFormula(rangeLocation);
		}

		@Override
		public void setMergedCellValueFromParent(boolean merged) {
			this._MergedCellValueFromParent = merged;
		}

		public boolean mergedCellValueFromParent() {
			return this._MergedCellValueFromParent;
		}

		/**
		 * Creates a new evaluator on every call; any workbook that is not HSSF is treated as XSSF.
		 */
		public FormulaEvaluator evaluateFormula() {
			FormulaEvaluator o;
			if (workbook instanceof HSSFWorkbook)
				o = new HSSFFormulaEvaluator((HSSFWorkbook) workbook);
			else
				o = new XSSFFormulaEvaluator((XSSFWorkbook) workbook);
			return o;
		}
	}

	/**
	 * The format strings POI lists as built in; getFormatNo checks membership here before it tries
	 * a numeric index.
	 */
	private static List<String> _cellFormatList = Arrays.asList(BuiltinFormats.getAll());

	/**
	 * Wraps one Sheet and its owning ExcelWorkbookPOI. Address strings are turned into [row,
	 * column] indexes by cellAddress. Each wrapper keeps its own caches: the style list (the
	 * workbook snapshot plus styles it creates), fonts keyed by attribute hash, and the sheet ids
	 * and calc chain used when formulas are cleared.
	 */
	private class ExcelWorksheetPOI implements ExcelWorksheet {
		private ExcelWorkbookPOI _workbook;
		/**
		 * Set lazily by getXSSFWorkBook and stays null for HSSF sheets.
		 */
		private XSSFWorkbook _xWorkBook;
		private Sheet _sheet;
		/**
		 * Sheet name to sheetId from the workbook XML, built on first use and not refreshed
		 * afterwards.
		 */
		private Map<String, Long> _sheetMap = null;
		private CTCalcChain _ctCalcChain = null;
		/**
		 * Holds the calc chain entries fetched by the latest clearCellFormula call.
		 */
		private CTCalcCell _ctCalcCells[];
		private FormulaEvaluator _evaluator;
		private CreationHelper _creationHelper;
		private List<CellStyle> _cellStyleList = new ArrayList<CellStyle>();
		/**
		 * Name passed to RecordInsertUtil; it is prefixed "__flow__" and made distinct by the
		 * current millisecond time.
		 */
		private String _tempSheetName;
		/**
		 * Maps FontAttrs.getHash values to workbook fonts, so getFont can reuse a font with the
		 * same attributes instead of creating another.
		 */
		private HashMap<Integer, Font> _fontAttrsHashs = new HashMap<Integer, Font>();

		public ExcelWorksheetPOI(ExcelWorkbookPOI workbook, Sheet sheet, CreationHelper creationHelper,
				FormulaEvaluator evaluator) {
			this._workbook = workbook;
			this._sheet = sheet;
			this._creationHelper = creationHelper;
			this._evaluator = evaluator;
			this._tempSheetName = "__flow__" + String.valueOf(System.currentTimeMillis());
			initWorkBook();
		}

		/**
		 * Copies the workbook's style snapshot and indexes every existing font by its attribute
		 * hash. For HSSF fonts the XSSF-only parts (ARGB, theme, family) are passed as null or 0.
		 * When two fonts hash the same, the later index overwrites the earlier one in the map.
		 */
		private void initWorkBook() {
			List<CellStyle> workbookCellStyleList = _workbook.getCellStyleList();
			_cellStyleList.addAll(workbookCellStyleList);
			Workbook wb = _workbook.getWorkbook();

			Font f;
			FontAttrs fataHash;
			int fontSize = wb.getNumberOfFonts();
			for (int i = 0; i < fontSize; i++) {
				f = wb.getFontAt(i);
				XSSFFont xf = f instanceof XSSFFont ? (XSSFFont) f : null;
				fataHash = new FontAttrs(f.getBold(), f.getColor(),
						xf == null || xf.getXSSFColor() == null ?
								null :
									xf.getXSSFColor().getARGB(),
										xf == null ? 0 : xf.getThemeColor(),
										f.getFontHeightInPoints(),
										f.getFontName(),
										xf == null ? 0 : xf.getFamily(),
										f.getItalic(),
										f.getStrikeout(),
										f.getTypeOffset(),
										f.getUnderline());
				int faHash = fataHash.getHash();
				_fontAttrsHashs.put(faHash, f);
			}
		}

		@Override
		public String getSheetName() {
			return _sheet.getSheetName();
		}

		@Override
		public boolean existRow(int rowCount) {
			// The argument is a zero-based POI row index; a row that was never created counts as
			// missing.
			return _sheet.getRow(rowCount) != null;
		}

		public String getFormattedValue(String addr) {
			// Returns the cell as display text, or null for an unusable address, a missing row or
			// a missing cell. Numeric results use the cell's data format through DataFormatter,
			// with date formats rendered from the Date value. Errors become text through
			// getErrorCellValue. A formula result of any other type yields the string "null",
			// because String.valueOf receives null.
			Cell cell = null;
			int[] addrs = null;
			DataFormatter formatter = new DataFormatter();
			try {
				addrs = cellAddress(addr);
				if (addrs != null) {
					Row row = _sheet.getRow(addrs[0]);
					if (row == null)
						return null;
					cell = row.getCell(addrs[1]);
				}
			} catch (Exception e) {
				// do nothing if bad address or null value
			}
			if (cell == null) {
				return null;
			}
			// With merged-cell reading enabled, a cell inside a merged range is swapped for the
			// range's top-left cell before its type is read.
			cell = getActualCell(cell);
			if ((cell.getCellType() == CellType.FORMULA)) {
				Format format;
				Object formattedValue = null;

				if (_workbook.isAutoCalculation) {
					CellType evaluatedCellType;
					// evaluateFormulaCell computes the formula, stores the result in the cell and
					// returns the result type; the cell stays a formula cell, so the getters below
					// read the fresh result.
					evaluatedCellType = _evaluator.evaluateFormulaCell(cell);
					if (evaluatedCellType == CellType.NUMERIC) {
						format = formatter.createFormat(cell);
						if (format == null) {
							format = formatter.getDefaultFormat(cell);
						}

						if (DateUtil.isCellDateFormatted(cell)) {
							if (format instanceof ExcelStyleDateFormatter)
								((ExcelStyleDateFormatter) format).setDateToBeFormatted(cell.getNumericCellValue());

							formattedValue = format.format(cell.getDateCellValue());
						} else {
							formattedValue = format.format(Double.valueOf(cell.getNumericCellValue()));
						}
					} else if (evaluatedCellType == CellType.STRING) {
						formattedValue = cell.getStringCellValue();
					} else if (evaluatedCellType == CellType.BOOLEAN) {
						formattedValue = Boolean.valueOf(cell.getBooleanCellValue());
					} else if (evaluatedCellType == CellType.ERROR) {
						formattedValue = getErrorCellValue(cell);
					}
					return String.valueOf(formattedValue);
				} else {
					// Without auto calculation, the result type and value come from what was last
					// saved in the file.
					CellType type = cell.getCachedFormulaResultType();
					if (type == CellType.STRING) {
						formattedValue = cell.getStringCellValue();
					}
					else if (type == CellType.NUMERIC) {
						format = formatter.createFormat(cell);
						if (format == null) {
							format = formatter.getDefaultFormat(cell);
						}

						if (DateUtil.isCellDateFormatted(cell)) {
							if (format instanceof ExcelStyleDateFormatter)
								((ExcelStyleDateFormatter) format).setDateToBeFormatted(cell.getNumericCellValue());

							formattedValue = format.format(cell.getDateCellValue());
						} else {
							formattedValue = format.format(Double.valueOf(cell.getNumericCellValue()));
						}
					} else if (type == CellType.BOOLEAN) {
						formattedValue = Boolean.valueOf(cell.getBooleanCellValue());
					} else if (type == CellType.ERROR) {
						formattedValue = getErrorCellValue(cell);
					}
					return String.valueOf(formattedValue);
				}
			} else if (cell.getCellType() == CellType.ERROR) {
				return getErrorCellValue(cell);
			} else {
				try {
					// If the formatter throws, a numeric cell falls back to its raw double (1.5
					// gives "1.5") and any other type to null.
					return formatter.formatCellValue(cell);
				} catch (Exception e) {
					CellType cellType = cell.getCellType();
					switch (cellType) {
						case NUMERIC :
							return String.valueOf(cell.getNumericCellValue());
						default :
							return null;
					}
				}
			}
		}

		private String getErrorCellValue(Cell cell) {
			// XSSF cells give the spreadsheet's error text; other cells give "ERROR " followed by
			// the numeric error code, such as "ERROR 7".
			if (cell instanceof XSSFCell) {
				return ((XSSFCell) cell).getErrorCellString();
			}
			StringBuilder builder = new StringBuilder("ERROR ");
			builder.append(String.valueOf(cell.getErrorCellValue()));
			return builder.toString();
		}

		@Override
		public Object getValue(String addr)
		{
			Cell cell = null;
			int[] addrs = null;
			CellType cellType = null;

			try {
				addrs = cellAddress(addr);
				if (addrs != null) {
					Row row = _sheet.getRow(addrs[0]);
					if (row == null)
						return null;

					cell = row.getCell(addrs[1]);
					if (cell != null)
                        cellType = cell.getCellType();
					else
						cellType = CellType.BLANK;
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {}

			if (cell == null)
				return (null);

			cell = getActualCell(cell);
			
			// Re-read after getActualCell, since the top-left cell of a merged range can have a
			// different type from the cell that was asked for.
			cellType = cell.getCellType();
			if (cellType == CellType.BLANK)
				return (null);
			
			// Boolean value
			if (cellType == CellType.BOOLEAN)
				return (Boolean.valueOf(cell.getBooleanCellValue()));

			// Error value
			if (cellType == CellType.ERROR) {
				return getErrorCellValue(cell);
			}

			// Formula value
			if (cellType == CellType.FORMULA) {
				// An evaluated or cached type not handled below falls out of this block, and no
				// later check matches a FORMULA cell, so the method returns null.
				if (_workbook.isAutoCalculation) {
					CellType evaluatedCellType;
					evaluatedCellType = _evaluator.evaluateFormulaCell(cell);
					if (evaluatedCellType == CellType.NUMERIC)
					{
						if (DateUtil.isCellDateFormatted(cell))
							return (cell.getDateCellValue());
						return cell.getNumericCellValue();
					}
					else if (evaluatedCellType == CellType.STRING)
					{
						return cell.getStringCellValue();
					}
					else if (evaluatedCellType == CellType.BOOLEAN)
					{
						return Boolean.valueOf(cell.getBooleanCellValue());
					}
					else if (evaluatedCellType == CellType.ERROR)
					{
						return getErrorCellValue(cell);
					}
				} else {
					CellType type = cell.getCachedFormulaResultType();
					if (type == CellType.STRING)
					{
						return cell.getStringCellValue();
					}
					else if (type == CellType.NUMERIC)
					{
						if (DateUtil.isCellDateFormatted(cell))
							return (cell.getDateCellValue());
						return cell.getNumericCellValue();
					}
					else if (type == CellType.BOOLEAN)
					{
						return Boolean.valueOf(cell.getBooleanCellValue());
					}
					else if (type == CellType.ERROR)
					{
						return getErrorCellValue(cell);
					}
				}
			}

			// Numeric value
			if (cellType == CellType.NUMERIC) {
				if (DateUtil.isCellDateFormatted(cell))
					return (cell.getDateCellValue());

				Double d = Double.valueOf(cell.getNumericCellValue());
				// longValue truncates, so the two values match only for whole numbers in long
				// range: 3.0 gives Long 3, while 3.5 stays Double.
				if (d.doubleValue() == d.longValue())
					return Long.valueOf(d.longValue());
				
				return d;
			}

			if (cellType == CellType.STRING)
				return (cell.getStringCellValue());

			return (null);
		}

		private Cell getActualCell(Cell cell) {
			// Only active when the workbook has merged-cell reading switched on. The regions are
			// scanned in order, and the first one containing the cell wins. For example, with
			// region B2:C3, cell C3 is replaced by B2.
			if (_workbook.mergedCellValueFromParent() && _sheet.getNumMergedRegions() > 0) {
				for (int i = 0; i < _sheet.getNumMergedRegions(); i++) {
					CellRangeAddress address = _sheet.getMergedRegion(i);
					int firstRow = address.getFirstRow();
					int lastRow = address.getLastRow();
					int firstCloumn = address.getFirstColumn();
					int lastColumn = address.getLastColumn();
					if (cell.getColumnIndex() <= lastColumn && cell.getColumnIndex() >= firstCloumn
							&& cell.getRowIndex() <= lastRow && cell.getRowIndex() >= firstRow) {
						cell = _sheet.getRow(address.getFirstRow()).getCell(address.getFirstColumn());
						// Setting the index to the region count ends the loop after the first
						// match.
						i = _sheet.getNumMergedRegions();
					}
				}
			}
			return cell;
		}

		public ExcelCellAttributes getAttrbutes(String addr, int mask) {
			// Returns null for a missing row. A missing cell is created in the sheet as a side
			// effect; its attributes are then read from the row style, else the column style, else
			// the new cell's default style. The mask decides which parts are filled in.
			Cell cell = null;
			int[] addrs = null;
			CellStyle cellStyle = null;

			try {
				addrs = cellAddress(addr);
				if (addrs != null) {
					Row row = _sheet.getRow(addrs[0]);
					if (row == null)
						return null;

					cell = row.getCell(addrs[1]);
					if (cell != null) {
						cellStyle = cell.getCellStyle();
					}
					else {
						cell = row.createCell(addrs[1]);
						cellStyle = row.getRowStyle();
						if (cellStyle == null)
							cellStyle = _sheet.getColumnStyle(addrs[1]);
						if (cellStyle == null)
							cellStyle = cell.getCellStyle();
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {}
			
			if (cell == null)
				return (null);
			
			ExcelCellAttributesPOI attr = new ExcelCellAttributesPOI(mask); 
			// initCell must come first: it loads the font that initCellStyle and the font getters
			// read.
			attr.initCell(cellStyle, cell);
			if (attr.hasCellFormat())
				attr.initCellStyle(cellStyle, cell);

			if (attr.hasFormula()) {
				// The formula is only recorded for formula cells; for other cells it stays null.
				if (cell.getCellType() == CellType.FORMULA) {
					if (cell.getCellFormula() != null)
						attr.initCellFormula(cell.getCellFormula());
					else
						attr.initCellFormula(null);
				}
			}
			
			if (attr.hasHyperlink()) {
				if (cell.getHyperlink() != null)
					attr.initHyperlink(cell.getHyperlink());
				else
					attr.initHyperlink(null);
			}
			
			if (attr.hasFormatPattern())
				attr.initFormatPattern(cellStyle.getDataFormatString());

			return (attr);
		}

		private void addCellStyle(CellStyle cellStyle) {
			_cellStyleList.add(cellStyle);
		}

		/**
		 * Resolves or creates the cell, then applies the hyperlink, the comment, the formula or
		 * the value, and finally any style change, in that order. A formula in attr takes
		 * precedence, and value is then ignored. The only false result is for an address outside
		 * the array bounds; every other path returns true.
		 */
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
				addrs = cellAddress(addr);
				if (addrs != null) {
					row = _sheet.getRow(addrs[0]);
					if (row != null) {
						cell = row.getCell(addrs[1]);
						if (cell != null) {
							cellStyle = cell.getCellStyle();
							cellType = cell.getCellType();
						} else {
							// A new cell in an existing row takes the row style, else the column
							// style, and that style is applied to the cell; with neither, it keeps
							// its default.
							cell = row.createCell(addrs[1]);
							cellStyle = row.getRowStyle();
							if (cellStyle == null) {
								cellStyle = _sheet.getColumnStyle(addrs[1]);
							}
							if (cellStyle == null) {
								cellStyle = cell.getCellStyle();
							} else {
								cell.setCellStyle(cellStyle);
							}
							cellType = cell.getCellType();
						}
					} else {
						// A new row has no row style, so only the column style is considered.
						cell = _sheet.createRow(addrs[0]).createCell(addrs[1]);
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

			if (attr != null && attr.hasHyperlink()) {
				String link = attr.getHyperlink();
				// Links are always created with the URL type, whatever the address text looks
				// like.
				Hyperlink hyperlink = _creationHelper
						.createHyperlink(HyperlinkType.URL);
				hyperlink.setAddress(link);
				cell.setHyperlink(hyperlink);
			}

			if (attr != null && attr.hasComment()) {
				Comment comment = cell.getCellComment();
				// Empty new text removes an existing comment. Without an existing comment, a new
				// one is created. An existing XSSF comment is removed and recreated with the new
				// text, while an HSSF comment has its text replaced in place.
				if (comment != null && StringUtil.isEmpty(attr.getComment())) {
					cell.removeCellComment();
				} else if (comment == null) {
					setComment(cell, attr.getComment());
				} else {
					if (_sheet instanceof XSSFSheet) {
						cell.removeCellComment();
						setComment(cell, attr.getComment());
					} else {
						comment.setString(_creationHelper.createRichTextString(attr.getComment()));
						cell.setCellComment(comment);
					}
				}
			}

			if (attr != null && attr.hasFormula()) {
				String formula = attr.getFormula();
				// A leading "=" is dropped, so "=SUM(A1:A3)" is stored as "SUM(A1:A3)". An empty
				// text or a lone "=" gives null, which removes the cell's formula.
				if (StringUtil.isEmpty(formula)) {
					formula = null;
				} else if (formula.startsWith("=")) {
					formula = (formula.length() > 1) ? formula.substring(1) : null;
				}
				cell.setCellFormula(formula);
			} else if (value == null || (value instanceof String && ((String)value).length() == 0)) {
				// When no cell was resolved there is nothing to clear; otherwise the cell is
				// blanked and keeps its style.
				if (cell == null || (cellType == null && attr == null)) {
					return (true);
				}
				cell.setBlank();
			} else if (value instanceof String) {
				// A formula is cleared through clearCellFormula first, so that its calc chain
				// entry is adjusted before the cell takes a plain value.
				if (cell.getCellType() == CellType.FORMULA)
					clearCellFormula(cell);
				cell.setCellValue((String) value);
			} else if (value instanceof Boolean) {
				if (cell.getCellType() == CellType.FORMULA)
					clearCellFormula(cell);
				cell.setCellValue(((Boolean) value).booleanValue());
			} else if (value instanceof Number) {
				if (cell.getCellType() == CellType.FORMULA)
					clearCellFormula(cell);
				// All numbers are stored as doubles, so a Long beyond 2^53 is rounded, for example
				// 9007199254740993 is stored as 9007199254740992.
				cell.setCellValue(((Number) value).doubleValue());
			} else if (value instanceof Date) {
				if (cell.getCellType() == CellType.FORMULA)
					clearCellFormula(cell);
				cell.setCellValue((Date) value);
			}

			// The style is rebuilt only when format attributes or a border are requested. The font
			// is taken from the style captured before the value was written, getFont resolves the
			// changed font, and getCellStyle finds or creates the matching style.
			if (attr != null && (attr.hasCellFormat() || attr.getBorderType() != null)) {
				font = cell.getSheet().getWorkbook().getFontAt(cellStyle.getFontIndex());
				newFont = getFont(cell, font, attr);

				newCellStyle = getCellStyle(cell, cellStyle, attr, newFont);

				cell.setCellStyle(newCellStyle);
			}
			return (true);
		}

		/**
		 * Returns null for HSSF sheets, which makes clearCellFormula skip the calc chain and only
		 * remove the formula.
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

		private Map<String, Long> getSheetMap(XSSFWorkbook xWorkBook) {
			// sheetMap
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

		private CTCalcChain getCTCalcChain(XSSFWorkbook xWorkBook) {
			// ctCalcChain
			if (_ctCalcChain == null) {
				CalculationChain chain = xWorkBook.getCalculationChain();
				_ctCalcChain = chain == null ? null : chain.getCTCalcChain();
			}
			return _ctCalcChain;
		}

		/**
		 * Before removing the formula from an XSSF cell, adjusts the calc chain. The entry whose r
		 * equals the cell address (e.g. "B2") and whose i equals this sheet's id (e.g. 3) is only
		 * touched if its l flag is set: l is unset there. The following entry, if its s flag is
		 * set, has s unset and l set. Entries without the l flag are left as they are, and the
		 * scan stops after that following entry.
		 */
		private void clearCellFormula(Cell cell) {
			Long sheetId;

			boolean nextL;
			CTCalcChain calcChainList;
			CTCalcCell calcCell;

			String address = cell.getAddress().toString();
			XSSFWorkbook xWorkBook = getXSSFWorkBook();
			if (xWorkBook != null) {
				sheetId = getSheetMap(xWorkBook).get(getSheetName());
				if (sheetId != null) {
					calcChainList = getCTCalcChain(xWorkBook);
					if (calcChainList != null) {
						_ctCalcCells = calcChainList.getCArray();
						if (_ctCalcCells != null) {
							nextL = false;
							for (int i = 0; i < _ctCalcCells.length; i++) {
								calcCell = _ctCalcCells[i];
								if (calcCell.getR().equals(address) && calcCell.getI() == sheetId.longValue()
										&& calcCell.getL()) {
									calcCell.unsetL();
									nextL = true;
								} else if (nextL) {
									nextL = false;
									if (calcCell.isSetS()) {
										calcCell.unsetS();
										calcCell.setL(true);
									}
									break;
								}
							}
						}
					}
				}
			}
			// Setting the formula to null removes it from the cell.
			cell.setCellFormula(null);
		}

		/**
		 * Ensures the row and cell exist before the image helpers work on them; existing rows and
		 * cells are left untouched.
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
					cell = _sheet.createRow(addrs[0]).createCell(addrs[1]);
				}
			}
		}

		public boolean expandCellForImage(String addr, String imagePath) {
			// Returns false for an address outside the array bounds or when ImageUtil rejects the
			// image with IllegalArgumentException or IOException.
			int[] addrs = null;
			try {
				addrs = cellAddress(addr);
				createRowAndCell(addrs);
			} catch (ArrayIndexOutOfBoundsException e) {
				return false;
			}

			try {
				ImageUtil.expandCellForImage(addrs[0], addrs[1], _sheet, imagePath);
				return true;
			} catch (IllegalArgumentException | IOException e) {
				return false;
			}
		}

		public boolean setImage(String addr, int imageFormat, String imageFilePath) {
			// imageFormat is passed through unchanged to ImageUtil; failures are reported as false
			// in the same way as expandCellForImage.
			int[] addrs = null;
			try {
				addrs = cellAddress(addr);
				createRowAndCell(addrs);
			} catch (ArrayIndexOutOfBoundsException e) {
				return false;
			}

			try {
				ImageUtil.addImageToSheet(addrs[0], addrs[1], _sheet, imageFormat, imageFilePath);
				return true;
			} catch (IllegalArgumentException | IOException e) {
				return false;
			}
		}

		private void setComment(Cell cell, String text) {
			CreationHelper ch = _workbook.getWorkbook().getCreationHelper();
			setComment(cell, ch.createRichTextString(text));
		}

		/**
		 * The comment box is anchored at the cell and spans two columns and four rows: for cell C5
		 * (column 2, row 4) it covers columns 2 to 4 and rows 4 to 8. The sheet's drawing
		 * patriarch holds the comment, which is then attached to the cell.
		 */
		private void setComment(Cell cell, RichTextString richText) {
			CreationHelper ch = _workbook.getWorkbook().getCreationHelper();

			ClientAnchor anchor = ch.createClientAnchor();
			anchor.setCol1(cell.getColumnIndex());
			anchor.setCol2(cell.getColumnIndex() + 2);
			anchor.setRow1(cell.getRowIndex());
			anchor.setRow2(cell.getRowIndex() + 4);

			Drawing<?> drawing = _sheet.createDrawingPatriarch();
			Comment newComment = drawing.createCellComment(anchor);
			newComment.setString(richText);
			cell.setCellComment(newComment);
		}

		/**
		 * Only the top border is set. XSSF takes the RGB color directly. HSSF points at the
		 * palette slot holding that color, or the closest one; the palette is not changed.
		 */
		private void setBordersInfo(Cell cell, CellStyle newCellStyle, ExcelCellAttributes attr) {
			if (attr.getBorderType() != null) {
				// set border type
				newCellStyle.setBorderTop(ExcelUtilPOI.getBorderType(attr.getBorderType()));

				if (newCellStyle instanceof XSSFCellStyle) {
					byte[] rgb = getBorderColorBytes(attr.getBorderColor());
					XSSFColor xssfcolor = new XSSFColor(rgb, new DefaultIndexedColorMap());
					((XSSFCellStyle)newCellStyle).setBorderColor(XSSFCellBorder.BorderSide.TOP, xssfcolor);
				} else {
					// The HSSF palette slot is looked up with the same parsed color; only its
					// index is stored in the style.
					HSSFColor borderColor = getHSSFBorderColor(cell.getSheet().getWorkbook(), attr.getBorderColor());
					((HSSFCellStyle)newCellStyle).setTopBorderColor(borderColor.getIndex());
				}
			}
		}

		/**
		 * The HSSF palette slot holding the color, or the closest one; the palette is not changed.
		 */
		private HSSFColor getHSSFBorderColor(Workbook workbook, String colorName) {
			HSSFPalette palette = ((HSSFWorkbook) workbook).getCustomPalette();
			int rgbs[] = ExcelUtilPOI.getRGBs(colorName);
			HSSFColor borderColor = palette.findColor((byte) rgbs[0], (byte) rgbs[1], (byte) rgbs[2]);
			if(borderColor == null)
				borderColor = palette.findSimilarColor((byte) rgbs[0], (byte) rgbs[1], (byte) rgbs[2]);
			return borderColor;
		}

		/**
		 * A built-in pattern maps to its built-in number ("0.00" gives 2). A pure number string is
		 * used as the index ("14" gives 14). Anything else is registered as a custom format, which
		 * XSSF numbers from 164 up. Uses the workbook's data format table.
		 */
		private short getFormatNo(String formatPattern) {
			DataFormat dataFormat = _sheet.getWorkbook().createDataFormat();
			short formatNo = 0;
			if (_cellFormatList.contains(formatPattern)) {
				formatNo = dataFormat.getFormat(formatPattern);
			} else {
				try {
					// A number string is taken as the index when it fits in a short. A value out
					// of range, such as "40000", throws NumberFormatException and is then
					// registered as a custom pattern text.
					formatNo = Short.valueOf(formatPattern);
				} catch (NumberFormatException e) {
					formatNo = dataFormat.getFormat(formatPattern);
				}
			}
			return formatNo;
		}

		private CellStyle getCellStyle(Cell cell, CellStyle cellStyle, ExcelCellAttributes attr, Font font) {
			// Reuses the first style in this wrapper's list that matches on format, font, fill and
			// top border (isSameCellStyle) and on the other borders, alignment, wrapping and
			// background (isSameStyle). Only when none matches is a new style made from the source
			// style with the new fill, font, top border and format, which keeps repeated writes
			// with the same attributes from adding a style each time.
			for (CellStyle cs : _cellStyleList) {
				if (isSameCellStyle(cs, attr, font, cellStyle)) {
					if (isSameStyle(cs, cell, cellStyle)) {
						return cs;
					}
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
				// A requested background always gives a solid fill: an indexed color uses its
				// index, an RGB color on XSSF marks the RGB branch, and an RGB color on HSSF uses
				// white. Without a request the current fill is kept, and XSSF keeps the full color
				// object.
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
					xssfForegroundColor = (XSSFColor) cellStyle.getFillForegroundColorColor();
				}
			}

			CellStyle newCellStyle = cell.getSheet().getWorkbook().createCellStyle();
			newCellStyle.cloneStyleFrom(cellStyle);
			if (fillForegroundColorByte != null) {
				// In the RGB branch the style receives the color's index through
				// setFillForegroundColor; the RGB bytes only select this branch.
				newCellStyle.setFillForegroundColor((short) attr.getBackgroundColor().getIndex());
			} else if (xssfForegroundColor != null) {
				((XSSFCellStyle) newCellStyle).setFillForegroundColor(xssfForegroundColor);
			} else {
				newCellStyle.setFillForegroundColor(fillForegroundColor);
			}
			// A style whose fill pattern came back null is given NO_FILL.
			newCellStyle.setFillPattern(fillPattern == null ? FillPatternType.NO_FILL : fillPattern);
			newCellStyle.setFont(font);

			setBordersInfo(cell, newCellStyle, attr);

			if (formatPattern != null) {
				newCellStyle.setDataFormat(getFormatNo(formatPattern));
			}

			// Added to this wrapper's list so later writes here can reuse it; other wrappers do
			// not see it, since their lists start from the workbook snapshot.
			addCellStyle(newCellStyle);
			return newCellStyle;
		}

		/**
		 * Gives the fill index getCellStyle would set, so isSameCellStyle can compare like with
		 * like. When a background is requested: an indexed color gives its index, RGB on XSSF
		 * gives the color's index when bytes are present, RGB on HSSF gives white, and any other
		 * case gives -1. Without a request, the source style's index is kept.
		 */
		private int getFillForegroundColor(CellStyle cellStyle, ExcelCellAttributes attr) {
			if(attr.hasBackgroundColor()) {
				if (attr.getBackgroundColor() instanceof ExcelColorIndexed) {
					return attr.getBackgroundColor().getIndex();
				} else if (attr.getBackgroundColor() instanceof ExcelColorRGB) {
					if (cellStyle instanceof XSSFCellStyle) {
						byte[] fillForegroundColorByte = ((ExcelColorRGB) attr.getBackgroundColor()).getRgb();
						if (fillForegroundColorByte != null) {
							return attr.getBackgroundColor().getIndex();
						}
					} else {
						return ExcelColor.getWhiteColor().getIndex();
					}
				}
				return -1;
			}
			return Short.valueOf(cellStyle.getFillForegroundColor()).intValue();
		}

		/**
		 * Non-null only when no background is requested and the source style is XSSF, which
		 * mirrors the branch in getCellStyle that keeps the full XSSF color. When it is null, the
		 * comparison falls back to the index.
		 */
		private XSSFColor getXSSFFillForegroundColor(CellStyle cellStyle, ExcelCellAttributes attr) {
			if(!attr.hasBackgroundColor()) {
				if (cellStyle instanceof XSSFCellStyle) {
					return (XSSFColor) cellStyle.getFillForegroundColorColor();
				}
			}
			return null;
		}

		/**
		 * Returns false at the first difference, checked in this order: data format, font index,
		 * fill pattern, fill color, top border type and color. An explicit format is compared by
		 * its number; looking it up through getFormatNo can register a new custom pattern as a
		 * side effect. Without one, both the format text and the index must match the source
		 * style.
		 */
		private boolean isSameCellStyle(CellStyle existCellStyle, ExcelCellAttributes attr, Font font,
				CellStyle cellStyle) {
			String formatPattern = null;
			FillPatternType fillPattern = null;

			if (attr.getFormatPattern() != null) {
				formatPattern = attr.getFormatPattern();
			}

			if (formatPattern != null) {
				short no = getFormatNo(formatPattern);
				if (existCellStyle.getDataFormat() != no)
					return false;
			} else {
				String existFormat = existCellStyle.getDataFormatString();
				String newFormat = cellStyle.getDataFormatString();
				if (!Objects.equals(existFormat, newFormat))
					return false;

				if (existCellStyle.getDataFormat() != cellStyle.getDataFormat())
					return false;
			}

			if (attr.hasBackgroundColor()) {
				fillPattern = FillPatternType.SOLID_FOREGROUND;
			} else {
				fillPattern = cellStyle.getFillPattern();
			}

			if (existCellStyle.getFontIndex() != font.getIndex() ||
				existCellStyle.getFillPattern().getCode() != (fillPattern == null ? 0 : fillPattern.getCode())) {
				return false;
			}

			XSSFColor xssfColor = getXSSFFillForegroundColor(cellStyle, attr);
			if (xssfColor != null) {
				if (!xssfColor.equals(existCellStyle.getFillForegroundColorColor())) {
					return false;
				}
			} else {
				int color = getFillForegroundColor(cellStyle, attr);
				if (existCellStyle.getFillForegroundColor() != color) {
					return false;
				}
			}

			if (attr.getBorderType() != null) {
				// The bytes are parsed even for HSSF, but they are only compared on the XSSF
				// branch.
				byte[] rgb = getBorderColorBytes(attr.getBorderColor());
				XSSFColor xssfcolor = new XSSFColor(rgb, new DefaultIndexedColorMap());
				// The border color is compared as setBordersInfo sets it: the XSSF color itself, or
				// the HSSF palette slot.
				if (existCellStyle.getBorderTop().getCode() != ExcelUtilPOI.getBorderType(attr.getBorderType())
						.getCode()) {
					return false;
				} else if (existCellStyle instanceof XSSFCellStyle) {
					if (!xssfcolor.equals(((XSSFCellStyle) existCellStyle).getTopBorderXSSFColor()))
						return false;
				} else {
					if (existCellStyle.getTopBorderColor() != getHSSFBorderColor(_sheet.getWorkbook(), attr.getBorderColor()).getIndex())
						return false;
				}
			} else {
				if (existCellStyle.getBorderTop().getCode() != cellStyle.getBorderTop().getCode())
					return false;
			}
			return true;
		}

		/**
		 * Compares what getCellStyle copies from the source style but isSameCellStyle does not
		 * check: left, right and bottom borders and their colors, shrink, wrap, rotation, both
		 * alignments, the XSSF parent xf id, and the fill background. The background is taken from
		 * the cell's current style; XSSF colors are compared by index, with 0 when absent.
		 */
		private boolean isSameStyle(CellStyle cs, Cell cell, CellStyle cellStyle) {
			int csColorIndex = 0;
			int cellColorIndex = 0;
			boolean xssf = cs instanceof XSSFCellStyle;
			XSSFColor csColor = xssf ? (XSSFColor) cs.getFillBackgroundColorColor() : null;
			if (csColor != null)
				csColorIndex = csColor.getIndex();
			XSSFColor cellColor = xssf ? (XSSFColor) cell.getCellStyle().getFillBackgroundColorColor() : null;
			if (cellColor != null)
				cellColorIndex = cellColor.getIndex();

			return cs.getBorderLeft().equals(cellStyle.getBorderLeft())
				&&	 cs.getBorderRight().equals(cellStyle.getBorderRight())
				&&	 cs.getBorderBottom().equals(cellStyle.getBorderBottom())
				&&	 cs.getLeftBorderColor() == cellStyle.getLeftBorderColor()
				&&	 cs.getRightBorderColor() == cellStyle.getRightBorderColor()
				&&	 cs.getBottomBorderColor() == cellStyle.getBottomBorderColor()
				&&	 cs.getShrinkToFit() == cellStyle.getShrinkToFit()
				&&	 cs.getWrapText() == cellStyle.getWrapText()
				&&	 cs.getRotation() == cellStyle.getRotation()
				&&	 cs.getAlignment().equals(cellStyle.getAlignment())
				&&	 cs.getVerticalAlignment().equals(cellStyle.getVerticalAlignment())
				&& (!xssf || ((XSSFCellStyle) cs).getCoreXf().getXfId() == ((XSSFCellStyle) cellStyle).getCoreXf().getXfId())
				&&	 csColorIndex == cellColorIndex
				&&	 cs.getFillBackgroundColor() == cell.getCellStyle().getFillBackgroundColor();
		}

		/**
		 * Value holder used only to build the font cache key. When no four-byte ARGB is given, the
		 * default {-1, 0, 0, 0} (FF000000) is used, so a font without an XSSF color and one whose
		 * ARGB is exactly FF000000 give the same key when everything else matches.
		 */
		private class FontAttrs {
			private boolean _bold;
			private short _color = -1;
			private byte[] _argb = {-1, 0, 0, 0};
			private short _themeColor = 0;
			private short _fontHeight;
			private String _name = null;
			private int _family = 0;
			private boolean _italic;
			private boolean _strikeout;
			private short _typeOffset = -1;
			private byte _underline = 0;
			private FontAttrs(boolean bold,
					short color,
					byte[] argb,
					short themeColor,
					short fontHeight,
					String name,
					int family,
					boolean italic,
					boolean strikeout,
					short typeOffset,
					byte underline) {
				this._bold = bold;
				this._color = color;
				if (argb != null && argb.length == 4)
					this._argb = argb;
				this._themeColor = themeColor;
				this._fontHeight   = fontHeight;
				this._name = name;
				this._family = family;
				this._italic = italic;
				this._strikeout = strikeout;
				this._typeOffset = typeOffset;
				this._underline = underline;
			}

			public int getHash() {
				// The ARGB bytes are hashed one by one, so the array's contents count rather than
				// its identity.
				return Objects.hash(_bold, _color, _argb[0], _argb[1], _argb[2], _argb[3], _themeColor, _fontHeight, _name, _family, _italic, _strikeout, _typeOffset, _underline);
			}
		}

		private Font getFont(Cell cell, Font font, ExcelCellAttributes attr) {
			// Starts from the current font's attributes and applies requested changes only when
			// font or decoration formats are flagged. It then returns a cached font with the same
			// attribute hash, or creates, configures and caches a new workbook font. The hash
			// always uses the original font's ARGB, theme and family, even when a new color index
			// is requested.
			short color = -1;
			XSSFColor xssfColor = null;
			byte[] argb = null;
			String argbHex = null;
			short themeColor = 0;
			int family = 0;
			short typeOffset = -1;
			byte underline = 0;
			Font f;

			boolean bold = font.getBold();
			color = font.getColor();
			short fontHeight = font.getFontHeightInPoints();
			String name = font.getFontName();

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

			boolean italic = font.getItalic();
			boolean strikeout = font.getStrikeout();
			typeOffset = font.getTypeOffset();
			underline = font.getUnderline();

			if (attr.hasFontFormat() || attr.hasDecorationFormat()) {
				if (attr.hasForegroundColor()) {
					if (attr.getForegroundColor() instanceof ExcelColorIndexed) {
						// An indexed color gives its index, an RGB color on XSSF gives the color's
						// index (its bytes are not applied), and an RGB color on HSSF falls back
						// to black.
						color = (short) attr.getForegroundColor().getIndex();
					} else if (attr.getForegroundColor() instanceof ExcelColorRGB) {
						if (font instanceof XSSFFont) {
							color = (short) ((ExcelColorRGB) attr.getForegroundColor()).getIndex();
						} else {
							color = (short) ExcelColor.getBlackColor().getIndex();
						}
					}
				}
				if (attr.hasFontName())
					name = attr.getFontName();

				if (attr.hasFontSize())
					fontHeight = (short) attr.getFontSize();

				// The bits can only switch bold and italic on: 3 sets both, and 0 leaves the
				// existing bold or italic in place.
				if (attr.hasFontStyle()) {
					int style = attr.getFontStyle();
					// bit 1: bold, bit 2: italic
					if ((style & 1) != 0) {
						bold = true;
					}
					if ((style & 2) != 0) {
						italic = true;
					}
				}

				if (attr.hasStruckOut()) {
					strikeout = attr.getStruckOut();
				}

				if (attr.hasUnderlineStyle()) {
					int style = attr.getUnderlineStyle();
					int underLine = 0;
					// Without bit 0x20, bit 1 gives POI's single (1) and bit 2 double (2); with it
					// they give the accounting forms 33 and 34 (Font.U_SINGLE_ACCOUNTING and
					// U_DOUBLE_ACCOUNTING). Bit 1 wins when both are set, so 0x23 gives 33, and
					// neither bit gives 0, which removes the underline.
					if ((style & 0x20) == 0) {
						if ((style & 1) != 0) {
							underLine = 1;
						} else if ((style & 2) != 0) {
							underLine = 2;
						}
					} else {
						if ((style & 1) != 0) {
							underLine = 33;
						} else if ((style & 2) != 0) {
							underLine = 34;
						}
					}
					underline = (byte) underLine;
				}
			}

			FontAttrs fa = new FontAttrs(bold, color, argb, themeColor, fontHeight,
											name, family, italic, strikeout, typeOffset, underline);
			int faHash = fa.getHash();
			f = _fontAttrsHashs.get(faHash);
			if (f == null) {
				f = cell.getSheet().getWorkbook().createFont();
				f.setBold(bold);
				// A positive color index is set directly. Otherwise an XSSF font gets the original
				// family and, when there was one, the original ARGB color and theme; anything else
				// gets color 0.
				if (color > 0) {
					f.setColor(color);
				}
				else if (f instanceof XSSFFont) {
					((XSSFFont) f).setFamily(family);
					if (argbHex != null) {
						XSSFColor xColor = new XSSFColor();
						xColor.setARGBHex(argbHex);
						((XSSFFont) f).setColor(xColor);
						((XSSFFont) f).setThemeColor(themeColor);
					}
					else {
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
				// The new font is cached under the same hash, so an identical request reuses it.
				_fontAttrsHashs.put(faHash, f);
			}
			return f;
		}

		@Override
		public boolean clearValue(String addr) {
			return clearValue(addr, true);
		}

	    /**
	     * Every path returns true, including a null address, a missing row or cell (the
	     * NullPointerException is caught) and an already blank cell. With keepFormat false the
	     * cell is removed from its row; otherwise the style is read before setBlank and applied
	     * again afterwards.
	     */
	    private boolean clearValue(String addr, boolean keepFormat) {
			int[] addrs = null;
			Cell cell = null;
			CellStyle cellStyle = null;
			try {
				if (addr == null)
					return (true);
				addrs = cellAddress(addr);
				if(addrs == null)
					return (true);
				cell = _sheet.getRow(addrs[0]).getCell(addrs[1]);
				if (cell.getCellType() == CellType.BLANK)
					return (true);
				if (cell == null)
					return (true);
				if(!keepFormat) {
					_sheet.getRow(addrs[0]).removeCell(cell);
					return (true);
				}
				cellStyle = cell.getCellStyle();
				cell.setBlank();
				if (cellStyle != null)
					cell.setCellStyle(cellStyle);
				return (true);
			} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
				return (true);
			}
		}

		public int expandRecord(int recordSize, int oneRowCount, int startRowIndex, int endRowIndex, String address,
				int fieldCount, int repeatStartRow, int repeatEndRow) {
			int[] indexes = cellAddress(address);
			int startColumn = indexes[1];
			int endColumn = startColumn + (fieldCount / oneRowCount) - 1;

			RecordInformation recordInfo = new RecordInformation(startRowIndex, endRowIndex, startColumn, endColumn,
					repeatStartRow, repeatEndRow);

			return RecordInsertUtil.expandRecord(_sheet, _tempSheetName, recordSize, recordInfo);
		}
	}

	/**
	 * Attribute object filled by getAttrbutes: initCell stores the cell and loads its font,
	 * initCellStyle derives the background and foreground colors, and the formula, link and format
	 * pattern are set separately. The font getters and getComment read the font and cell again on
	 * each call.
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

		public void initCell(CellStyle style, Cell cell) {
			_cell = cell;
			// The font is found through the style's font index, so for a new cell it is the font
			// of the row or column style that was passed in.
			font = _cell.getSheet().getWorkbook().getFontAt(style.getFontIndex());
		}

		/**
		 * The background comes from the style's fill foreground color. For XSSF, RGB bytes are
		 * used when present and the indexed color otherwise; theme 0 with hex "000000" becomes
		 * white, and theme 1 with "FFFFFF" becomes black. Anything still unresolved is white. For
		 * HSSF the index is looked up, with white as the default. A fill color of any other type
		 * leaves the background null.
		 */
		public void initCellStyle(CellStyle style, Cell cell) {
			org.apache.poi.ss.usermodel.Color color = style.getFillForegroundColorColor();
			if (color instanceof XSSFColor) {
				XSSFColor xColor = (XSSFColor) color;
				if (xColor != null) {
					if (xColor.getRGB() != null) {
						_background = new ExcelColorRGB(xColor.getRGB());
					} else {
						_background = ExcelColor.getColor(xColor.getIndexed());
					}

					if (xColor.getTheme() == 0 && xColor.getIndexed() == 0) {
						if (xColor.getARGBHex() != null) {
							if (xColor.getARGBHex().equals("000000"))
								_background = ExcelColorRGB.getWhiteColor();
						}
					}
					if (xColor.getTheme() == 1 && xColor.getIndexed() == 0) {
						if (xColor.getARGBHex() != null) {
							if (xColor.getARGBHex().equals("FFFFFF"))
								_background = ExcelColorRGB.getBlackColor();
						}
					}

				}
				if (_background == null)
					_background = ExcelColorRGB.getWhiteColor();
			} else if (color instanceof HSSFColor) {
				_background = ExcelColor.getColor(style.getFillForegroundColor());
				if (_background == null)
					_background = ExcelColor.getWhiteColor();
			}

			// The foreground comes from the font color. For XSSF it is RGB bytes if present, else
			// indexed, and with no ARGB hex theme 0 gives white and theme 1 gives black; the
			// default is black. For HSSF, index 0 and unknown indexes both give black.
			if (font instanceof XSSFFont) {
				XSSFFont xFont = (XSSFFont) font;
				XSSFColor xColor = xFont.getXSSFColor();
				if (xColor != null) {
					if (xColor.getRGB() != null) {
						_foreground = new ExcelColorRGB(xColor.getRGB());
					} else {
						_foreground = ExcelColor.getColor(xColor.getIndexed());
					}

					if (xColor.getTheme() == 0 && xColor.getIndexed() == 0 && xColor.getARGBHex() == null)
						_foreground = ExcelColorRGB.getWhiteColor();
					if (xColor.getTheme() == 1 && xColor.getIndexed() == 0 && xColor.getARGBHex() == null)
						_foreground = ExcelColorRGB.getBlackColor();
				}

				if (_foreground == null)
					_foreground = ExcelColorRGB.getBlackColor();

			} else {
				int foreIndex = font.getColor();
				if (foreIndex == 0) {
					_foreground = ExcelColor.getBlackColor();
				} else {
					_foreground = ExcelColor.getColor(foreIndex);
					if (_foreground == null)
						_foreground = ExcelColor.getBlackColor();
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
		/**
		 * These getters read the font loaded by initCell at each call rather than a stored copy.
		 */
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
			if (font.getBold())
				style++;
			if (font.getItalic())
				style += 2;
			return style;
		}
		@Override
		public boolean getStruckOut() {
			return font.getStrikeout();
		}

		public void initHyperlink(org.apache.poi.common.usermodel.Hyperlink hyperlink) {
			if ((hyperlink != null) && (hyperlink.getAddress() != null)) {
				_url = hyperlink.getAddress();

				// cut the address off at the first NUL character
				int term = _url.indexOf(0);
				if (term != -1)
					_url = _url.substring(0, term);
			}
			else
				_url = null;
		}

		@Override
		public String getFormula() {
			// A leading "=" is dropped: "=A1+1" gives "A1+1", and a lone "=" gives null.
			if (_formula == null)
				return (null);
			
			if (_formula.startsWith("=")) {
				if (_formula.length() > 1)
					return (_formula.substring(1));
				return (null);
			}
			return (_formula);
		}
		@Override
		public String getHyperlink() {
			return (_url);
		}

		@Override
		public String getComment() {
			// Read from the cell at each call, so it gives null whenever the cell has no comment
			// at that time.
			if (_cell.getCellComment() != null) {
				return (_cell.getCellComment().getString().toString());
			}
			return (null);
		}
	}
}
