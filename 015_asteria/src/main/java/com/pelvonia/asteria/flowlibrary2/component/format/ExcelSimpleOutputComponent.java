/*
 * Writes the component's input stream and its per-sheet cell properties into an .xlsx workbook
 * through Apache POI's streaming SXSSF workbook, starting from a template file when one exists.
 * init groups the compiled mapping into one MappingSheet per sheet name, holding fixed cells and
 * at most one record block. execute optionally renames sheets, then fills each sheet in three
 * phases that share one cell cursor: fixed cells above the record block, record rows from the
 * stream with fixed cells on those rows interleaved, and the remaining fixed cells below. It then
 * saves the file, sets the output stream and disposes the workbook's temporary files. Fonts and
 * cell styles are cached per sheet by an attribute hash so that equal attribute sets reuse one
 * workbook object.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.excel.ExcelCellAttributes;
import com.pelvonia.asteria.excel.ExcelColor;
import com.pelvonia.asteria.excel.ExcelColorIndexed;
import com.pelvonia.asteria.excel.ExcelColorRGB;
import com.pelvonia.asteria.excel.ExcelUtil;
import com.pelvonia.asteria.excel.ExcelUtilPOI;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;

/**
 * A component which can output field data to a excel. <br>
 *
 * @see SimpleComponent
 */

public class ExcelSimpleOutputComponent extends SimpleComponent {

	public String getComponentName() { return COMPONENT_NAME; }
	public static final String COMPONENT_NAME = "ExcelSimpleOutput";

	/**
	 * Message codes passed to ComponentExceptionByMessageCode or getMessage: 220 in getWorkBook,
	 * 221 when a renamed sheet already exists, 223 when saving fails, 224 as a warning after
	 * dispose, 225 when a path can't be resolved.
	 */
	public static final String MK_FAILD_READ_WORKBOOK = "220";
	public static final String MK_ALREADY_EXIST_SHEET = "221";
	public static final String MK_FAILD_WRITE_WORKBOOK = "223";
	public static final String MK_WARNING_FAILED_DISPOSE = "224";
	public static final String MK_INVALID_PATH = "225";

	/**
	 * Resolved through _homeMode; when empty, or when the resolved file doesn't exist, getWorkBook
	 * starts from a blank workbook instead.
	 */
	private StringProperty _templateFilePath = new StringProperty("TemplateFilePath", false, true, null);
	private StringProperty _outputFilePath = new StringProperty("OutputFilePath", true, true, null);

	/**
	 * Resolves both the template and the output path in getTemplateFilePath and getOutputFilePath.
	 */
	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	
	/**
	 * Read once in init into _convertNullToZero and handed to CellUtil.valueToObject for every
	 * written cell.
	 */
	private EnumProperty _convertNullMode = new EnumProperty("ConvertNull", false, false, S_CONVERT_NULL_TO_ZERO);
	private static final String S_CONVERT_NULL_TO_ZERO = "Zero";
	private static final String S_CONVERT_NULL_TO_EMPTY = "Empty";
	
	/**
	 * Row window of the SXSSF workbook: the number of rows kept in memory before older rows are
	 * flushed to temporary files, 500 by default.
	 */
	private IntegerProperty _inMemorySize = new IntegerProperty("InMemorySize", false, true, 500L);
	private BooleanProperty _compressTempFiles = new BooleanProperty("CompressTempFiles", false, true, false);
	/**
	 * When true, execute forwards the input stream unchanged; otherwise the output gets an empty
	 * stream from the connector's factory.
	 */
	private BooleanProperty _passStream = new BooleanProperty("PassStream", false, false, false);
	
	/**
	 * Maps a mapping's sheet name to the name used in the output workbook; an empty or null value
	 * keeps the original name.
	 */
	private ExtendedCategoryProperty _outputSheetNamesProperty = new ExtendedCategoryProperty("Sheet");
	/**
	 * Supplies the values of fixed cells by mapping name, and their attribute values by mapping
	 * name plus attribute suffix.
	 */
	private SimpleCategoryProperty _cellProperty = new SimpleCategoryProperty("Cell");
	private ExcelMappingProperty _mappingProperty = new ExcelMappingProperty("EMF");
	
	/**
	 * Cached by init so execute does not re-read the enum property for each cell.
	 */
	private boolean _convertNullToZero = true;

	/**
	 * Rebuilt on every execute; MappingSheet reads it through the outer instance to create fonts,
	 * styles and helpers, so its methods are only usable while execute runs.
	 */
	private SXSSFWorkbook _workBook;
	/**
	 * Insertion order decides the order in which sheets are created: cell mappings first, then the
	 * record sheet, with renamed sheets moved to the end.
	 */
	private Map<String, MappingSheet> _sheets;
	private ExcelUtilPOI _utilPoi;

	/**
	 * Constructs a ExcelSimpleOutputComponent. <br>
	 */
	public ExcelSimpleOutputComponent() {
		super();
		
		_sheets = new LinkedHashMap<>();

		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(16);
		getOutputConnector().setAcceptType(16);

		registerProperty(_templateFilePath);
		registerProperty(_outputFilePath);

		registerProperty(_homeMode);

		registerProperty(_convertNullMode);
		_convertNullMode.addEnumeration(S_CONVERT_NULL_TO_ZERO);
		_convertNullMode.addEnumeration(S_CONVERT_NULL_TO_EMPTY);
		
		registerProperty(_inMemorySize);
		registerProperty(_compressTempFiles);
		registerProperty(_passStream);

		registerProperty(_outputSheetNamesProperty);
		registerProperty(_cellProperty);
		registerProperty(_mappingProperty);
	}
	
	/**
	 * get MappingSheet
	 * @param name sheet name
	 * @return sheet MappingSheet 
	 */
	private MappingSheet getSheet(String name) {
		// Creates and registers a MappingSheet on a miss; writeAllCellAndRecord relies on the
		// renamed keys here so the lookup by output sheet name finds the existing entry.
		if(_sheets.containsKey(name)){
			return _sheets.get(name);
		}

		MappingSheet sheet = new MappingSheet();
		_sheets.put(name, sheet);

		return sheet;
	}

	/**
	 * Per-sheet mapping state. _cellPosition is a cursor into the sorted cell list shared by the
	 * before-record, in-record and after-record phases, so those must run in that order after init
	 * and sortCells.
	 */
	class MappingSheet {
		// cell mappings
		List<ExcelCellMapping> _cellMapping = new ArrayList<ExcelCellMapping>();

		// record mapping
		ExcelRecordMapping _recordMapping = null;
		/**
		 * -1 means no record mapping; the before-record phase then writes every cell and the
		 * after-record phase has nothing left.
		 */
		int _startRow = -1;
		int _startColumn = -1;;
		/**
		 * Row index following the last written record row, or -1 when no record was written.
		 */
		int _endRow = -1;
		
		private int _cellPosition = 0;

		/**
		 * One Calendar reused for every date conversion in CellUtil.valueToObject.
		 */
		private Calendar _calendar = Calendar.getInstance();

		public MappingSheet() {
			init();
		}
		
		/**
		 * Resets per-run state: the cursor, the record end row, and the font and style caches,
		 * whose entries belong to the previous run's workbook. Java runs all field initializers
		 * before the constructor body, so the tables declared below are already non-null when the
		 * constructor calls this.
		 */
		void init() {
			_endRow = -1;
			_cellPosition = 0;
			_cellStyleTable.clear();
			_fontTable.clear();
		}

		public void addCell(ExcelCellMapping cell) {
			_cellMapping.add(cell);
		}

		/**
		 * Only one record block per sheet is kept; a second call replaces the first and its
		 * top-left corner.
		 */
		public void addRecored(ExcelRecordMapping record) {
			_recordMapping = record;
			
			// set top left conner
			String recordAddress = _recordMapping.getAddress();
			int[] position = ExcelUtil.cellAddress(recordAddress);
			_startRow = position[0];
			_startColumn = position[1];
		}
		
		/**
		 * Orders cells by _row0 ascending; List.sort is stable, so cells in the same row keep
		 * their mapping order, which the cursor-based phases depend on.
		 */
		private void sortCells() {
			_cellMapping.sort(new Comparator<ExcelCellMapping>() {
				@Override
				public int compare(ExcelCellMapping mapping1, ExcelCellMapping mapping2) {
					int r1 = mapping1._row0;
					int r2 = mapping2._row0;
					return r1 - r2;
				}
			});
		}
		
		private void setCellValue(Row row, int columnIndex, Value cellValue, ExcelCellAttributes attr, boolean convertNullToZero) {
			// Turns the flow Value into a Boolean, Double, Long, String, Date or other object, or
			// null, honouring the null-to-zero setting.
			Object object = CellUtil.valueToObject(cellValue, convertNullToZero, _calendar, _utilPoi);
			
			Cell cell = row.createCell(columnIndex);
			
			// Attributes go on before the value, so a formula set there makes the following blank
			// check see a FORMULA cell and keep it; for non-empty values POI stores the value on a
			// formula cell as its cached result.
			if(attr != null) {
				setCellAttributes(cell, attr);
			}
			
			// A null value or an empty string becomes a blank cell, not an empty text cell,
			// unless the cell holds a formula.
			if (object == null || (object instanceof String && ((String)object).length() == 0)) {
				if (cell.getCellType() != CellType.FORMULA) {
					cell.setBlank();
				}
			} else if (object instanceof Boolean) {
				cell.setCellValue((boolean)object);
			} else if (object instanceof Double) {
				cell.setCellValue((double)object);
			} else if (object instanceof Long) {
				cell.setCellValue((long)object);
			} else if (object instanceof String) {
				cell.setCellValue((String)object);
			} else if (object instanceof Date) {
				cell.setCellValue((Date)object);
			} else {
				// Any other converted type is written as its string form.
				cell.setCellValue(object.toString());
			}
		}
		
		/**
		 * Caches keyed by getHash of the attribute values, so each distinct combination creates
		 * only one workbook style or font per run.
		 */
		private Hashtable<Integer, CellStyle> _cellStyleTable = new Hashtable<Integer, CellStyle>();
		private Hashtable<Integer, Font> _fontTable = new Hashtable<Integer, Font>();
		
		/**
		 * store CellStyle
		 * @param hash
		 * @param cellStyle
		 */
		private void storeCellStyle(int hash, CellStyle cellStyle) {
			_cellStyleTable.put(hash, cellStyle);
		}
		/**
		 * store Font
		 * @param hash
		 * @param font
		 */
		private void storeFont(int hash, Font font) {
			_fontTable.put(hash, font);
		}
		/**
		 * retrieve CellStyle
		 * @param hash
		 * @return cellStyle
		 */
		private CellStyle getCellStyle(int hash) {
			CellStyle cellStyle = _cellStyleTable.get(hash);
			return cellStyle;
		}
		/**
		 * retrieve Font
		 * @param hash
		 * @return font
		 */
		private Font getFont(int hash) {
			Font font = _fontTable.get(hash);
			return font;
		}
		/**
		 * get hash by style
		 * @param objs
		 * @return hash
		 */
		private int getHash(Object... objs) {
			
			// Null arguments are dropped, so only the present attributes, in order, feed
			// List.hashCode, which folds each element's hash as 31 * h + e.hashCode().
			List<Object> list = new ArrayList<Object>();
			for(Object obj:objs) {
				if(obj != null) {
					list.add(obj);
				}
			}
			return list.hashCode();
		}
		/**
		 * set cell Attributes
		 * @param cell
		 * @param attr
		 */
		private void setCellAttributes(Cell cell, ExcelCellAttributes attr) {
			CreationHelper helper = _workBook.getCreationHelper();

			// set the hyperlink
			String address = attr.getHyperlink();
			if(address != null) {
				Hyperlink hyperlink = helper.createHyperlink(HyperlinkType.URL);
				hyperlink.setAddress(address);
				cell.setHyperlink(hyperlink);
			}
			// set the comment
			String comment = attr.getComment();
			if(!StringUtil.isEmpty(comment)) {
				// The comment box spans two columns right and four rows down from the cell; for a
				// cell at column 3, row 10 it covers columns 3 to 5 and rows 10 to 14.
				ClientAnchor anchor = helper.createClientAnchor();
				anchor.setCol1(cell.getColumnIndex());
				anchor.setCol2(cell.getColumnIndex()+2);
				anchor.setRow1(cell.getRowIndex());
				anchor.setRow2(cell.getRowIndex()+4);

				Drawing<?> drawing = cell.getSheet().createDrawingPatriarch();

				Comment newComment = drawing.createCellComment(anchor);
				newComment.setString(helper.createRichTextString(comment));

				cell.setCellComment(newComment);
			}

			// set the formula
			String formula = attr.getFormula();
			if(!StringUtil.isEmpty(formula)) {
				cell.setCellFormula(formula);
			}

			//
			// create the cellstyle and set style to cell
			//
			int fontSize = attr.getFontSize();
			String fontName = attr.getFontName();
			// create font style
			// font bold italic
			int fontStyle = attr.getFontStyle();
			boolean bold = false;
			boolean italic = false;
			if((fontStyle & 1) != 0) {
				bold = true;
			}
			if((fontStyle & 2) != 0) {
				italic = true;
			}
			// font color
			ExcelColor foregroundColor = null;
			if(attr.hasForegroundColor()){
				foregroundColor = attr.getForegroundColor();
			}
			
			// font strikeout
			boolean strikeout = false;
			if(attr.hasStruckOut()){
				strikeout = attr.getStruckOut();
			}
			// font under line
			byte underline = Font.U_NONE;
			if(attr.hasUnderlineStyle()){
				int style = attr.getUnderlineStyle();
				int underLine = 0;
				// 0x20: accounting, 1: single, 2: double
				if((style & 0x20) == 0) {
					if((style & 1) != 0) {
						underLine = Font.U_SINGLE;
					} else if((style & 2) != 0) {
						underLine = Font.U_DOUBLE;
					}
				} else {
					if((style & 1) != 0) {
						underLine = Font.U_SINGLE_ACCOUNTING;
					} else if((style & 2) != 0) {
						underLine = Font.U_DOUBLE_ACCOUNTING;
					}
				}
				underline = (byte) underLine;
			}
			
			Font font = null;
			// set the font
			if(fontSize > 0  || !StringUtil.isEmpty(fontName) || foregroundColor != null || attr.hasUnderlineStyle()) {
				// retrieve the font which satisfies attributes from Table
				Integer fontHash = getHash(fontSize, fontName, fontStyle, bold, italic, foregroundColor, strikeout, underline);
				font = getFont(fontHash);

				if(font == null){
					font = _workBook.createFont();

					if(fontSize > 0) {
						font.setFontHeightInPoints((short) fontSize);
					}
					if(!StringUtil.isEmpty(fontName)) {
						font.setFontName(fontName);
					}

					font.setBold(bold);
					font.setItalic(italic);

					short color = 0;
					// Indexed colours use their index; RGB colours use their index only for an
					// XSSFFont, falling back to black's index otherwise; with no colour the value
					// stays 0.
					if(foregroundColor instanceof ExcelColorIndexed) {
						color = (short) foregroundColor.getIndex();
					} else if(foregroundColor instanceof ExcelColorRGB) {
						if(font instanceof XSSFFont) {
							color = (short) ((ExcelColorRGB)foregroundColor).getIndex();
						} else {
							color = (short) ExcelColor.getBlackColor().getIndex();
						}
					}	// else color = 0 (is black color)

					font.setColor(color);

					font.setStrikeout(strikeout);

					font.setUnderline(underline);

					storeFont(fontHash, font);
				}	// end if found the font
			}	// end if have to create font

			// set the format pattern and cellst style
			String formatPattern = attr.getFormatPattern();
			ExcelColor backgroundColor = attr.getBackgroundColor();
			String borderType = attr.getBorderType();
			String borderColor = attr.getBorderColor();
			// A style is only built when a format, background, font or border type is present;
			// otherwise the cell keeps whatever style it has.
			if(formatPattern != null || backgroundColor != null || font != null || borderType != null) {
				CellStyle cellStyle = null;
				// retrieve the cellstyle which satisfies attributes from Table
				Integer cellStyleHash = getHash(formatPattern, backgroundColor, font, borderType);
				cellStyle = getCellStyle(cellStyleHash);

				if(cellStyle == null) {
					cellStyle = _workBook.createCellStyle();

					if(!StringUtil.isEmpty(formatPattern)) {
						// createDataFormat().getFormat returns the index of the pattern,
						// registering it in the workbook the first time it is seen.
						cellStyle.setDataFormat(_workBook.createDataFormat().getFormat(formatPattern));
					}

					if(backgroundColor != null) {
						// A solid fill uses the background colour's index as the fill foreground,
						// which is what shows as the cell's background.
						cellStyle.setFillForegroundColor((short) backgroundColor.getIndex());
						cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					}

					cellStyle.setFont(font);

					// Only the top edge gets a border; setRecordCellValueToSheet uses this to draw
					// a line above the first row of a record whose key field changed.
					if(borderType != null) {
						//XSSF SXSSF
						cellStyle.setBorderTop(ExcelUtilPOI.getBorderType(borderType));
						
						if(cellStyle instanceof XSSFCellStyle) {
							// XSSF SXSSF
							byte[] rgb = ExcelUtilPOI.getBorderColorBytes(borderColor);
							XSSFColor xssfcolor = new XSSFColor(rgb, new DefaultIndexedColorMap());
							((XSSFCellStyle)cellStyle).setBorderColor(XSSFCellBorder.BorderSide.TOP, xssfcolor);
						}
					}

					storeCellStyle(cellStyleHash, cellStyle);
				}
				cell.setCellStyle(cellStyle);
			}	// end if have to create style
		}
		/**
		* set cell data to sheet before the flow control becomes the first record
		* @param sheet
		* @param cellProperty
		* @param convertNullToZero
		*/
		public void setCellValueToSheetBeforeRecord(Sheet sheet, SimpleCategoryProperty cellProperty, boolean convertNullToZero) {
			// Sorts the cells, then writes them from the cursor until one lies on or below the
			// record block's start row. For a record at A5 (start row 4) and cells on rows 0, 2, 4
			// and 7, rows 0 and 2 are written and the cursor stops at the row 4 cell for the later
			// phases.
			int nowRowIndex = -1;
			Row row = null;
			
			sortCells();
			while(_cellPosition < _cellMapping.size()) {
				ExcelCellMapping mapping = _cellMapping.get(_cellPosition);
				Value cellValue = cellProperty.getValue(mapping.getName());
				
				String address = mapping.getAddress();
				int[] position = ExcelUtil.cellAddress(address);
				
				int rowIndex = position[0];
				int columnIndex = position[1];
				
				// stop at the first cell on or below the record start row
				if(_startRow != -1 && rowIndex >= _startRow) {
					break;
				}
				
				// if field is The line below or empty line
				if(nowRowIndex != rowIndex || row == null) {
					row = sheet.getRow(rowIndex);
					if (row == null) {
						row = sheet.createRow(rowIndex);
					}
				}

				setCellValue(row, columnIndex, cellValue, getCellAttributes(mapping), convertNullToZero);

				// before field of row index
				nowRowIndex = rowIndex;
				_cellPosition++;
			} // end while
		}
		
		/**
		 * set cell data to sheet after the flow control becomes the last record
		 * @param sheet
		 * @param cellProperty
		 * @param convertNullToZero
		 */
		public void setCellValueToSheetAfterRecord(Sheet sheet, SimpleCategoryProperty cellProperty, boolean convertNullToZero) {
		
			// Continues from the cursor left by the record phase, starting at _endRow, so with no
			// records (-1) every remaining cell is written.
			int nowRowIndex = _endRow;
			Row row = null;
			
			while(_cellPosition < _cellMapping.size()) {
				ExcelCellMapping mapping = _cellMapping.get(_cellPosition);
				Value cellValue = cellProperty.getValue(mapping.getName());
				
				String address = mapping.getAddress();
				int[] position = ExcelUtil.cellAddress(address);
				
				int rowIndex = position[0];
				int columnIndex = position[1];

				// if field is end cell range
				if(rowIndex < nowRowIndex) {
					break;
				}
				
				// if field is The line below or empty line
				if(nowRowIndex != rowIndex || row == null) {
					row = sheet.getRow(rowIndex);
					if (row == null) {
						row = sheet.createRow(rowIndex);
					}
				}

				// create (write) the cell value
				setCellValue(row, columnIndex, cellValue, getCellAttributes(mapping), convertNullToZero);

				// before field of row index
				nowRowIndex = rowIndex;
				_cellPosition++;
			} // end while
		}
		
		/**
		 * write cell value One by One
		 * @param recordRowNo
		 * @param sheet
		 * @param cellProperty
		 * @param convertNullToZero
		 */
		private void writeOneCell(int recordRowNo, Sheet sheet, SimpleCategoryProperty cellProperty, boolean convertNullToZero) {
			// Writes the cell at the cursor if it lies on recordRowNo, then recurses for the next
			// one, so all consecutive cells on that row are written and the cursor stops at the
			// first cell on another row. Recursion depth equals the number of such cells.
			if(_cellMapping.size() > _cellPosition) {
				ExcelCellMapping mapping = _cellMapping.get(_cellPosition);
				if(mapping != null) {
					String address = mapping.getAddress();
					int[] position = ExcelUtil.cellAddress(address);
					
					int rowIndex = position[0];
					
					if(rowIndex == recordRowNo) {
						int columnIndex = position[1];
						
						Row row = sheet.getRow(rowIndex);
						if (row == null) {
							row = sheet.createRow(rowIndex);
						}
						Value cellValue = cellProperty.getValue(mapping.getName());
						setCellValue(row, columnIndex, cellValue, getCellAttributes(mapping), convertNullToZero);
						
						// increment for write next cell
						_cellPosition++;
						
						writeOneCell(recordRowNo, sheet, cellProperty, convertNullToZero);
					}
				}
			}
		}
		/**
		 * Collects this cell's attribute values from the Cell property by name plus each suffix
		 * and builds the attributes from the mapping's mask; warnings are gathered but not used.
		 * Returns null when the mapping has no attributes.
		 */
		private ExcelCellAttributes getCellAttributes(ExcelCellMapping mapping) {
			ExcelCellAttributes attr = null;
			
			if(mapping.getAttrCount() > 0) {
				String[] suffix = mapping.getAttrSuffix();
				Value[] attrValues = new Value[mapping.getAttrCount()];
				
				for(int j = 0; j < suffix.length; j++) {
					attrValues[j] = _cellProperty.getValue(mapping.getName() + suffix[j]);
				}
				ArrayList<String> warnings = new ArrayList<String>();
				attr = AttrUtil.getCellAttributes(mapping.getAttrMask(), attrValues, warnings);
			}
			return attr;
		}
		
		/**
		 * set record cell value to sheet from stream
		 * @param sheet
		 * @param cellProperty
		 * @param convertNullToZero
		 * @param rec
		 * @throws StreamException
		 */
		public void setRecordCellValueToSheet(Sheet sheet, SimpleCategoryProperty cellProperty, boolean convertNullToZero, Record rec) throws StreamException {

			// If _recordMapping is null, do nothing and return.
			if(_recordMapping == null){
				return;
			}
			
			ExcelFieldMapping[] fieldMappings;
			Value[] writeValues;
			
			int fieldCount = _recordMapping.getFieldCount();
			int nowRowIndex = _startRow;

			int borderKeyFieldNo = _recordMapping.getBorderKeyFieldNo();
			String borderType = _recordMapping.getBorderType();
			String borderColor = _recordMapping.getBorderColor();
			
			Boolean[] hideSameValuefieldFlags = _recordMapping.getHideSameValueFieldFlags();
			
			// An empty stream (first() false) or a null record writes nothing and leaves _endRow
			// at -1.
			if(rec != null && rec.first()) {
				Row row = null;
				
				// to corresponding to the hide same value field 
				fieldMappings = new ExcelFieldMapping[fieldCount];
				writeValues  = new Value[fieldCount];
				Value[] rowValues = new Value[fieldCount];

				boolean addRowLine = false;
				// first() already moved to the first record
				do {
					addRowLine = false;
					row = sheet.getRow(nowRowIndex);
					if(row == null) {
						// if write data is empty line, create line so that you can draw the line
						row = sheet.createRow(nowRowIndex);
					}

					for(int i=0; i<fieldCount; i++){
						fieldMappings[i] = _recordMapping.getFieldMapping(i);
						Value value = rec.getValue(fieldMappings[i].getName());
						
						// The first record is never compared. For later ones a field counts as the
						// same when both values are null or when the previous value equals the
						// current one.
						if(nowRowIndex != _startRow){
							boolean isSameValue = false;
							
							if(writeValues[i] == null) {
								if(value == null) {
									isSameValue = true;
								}
							} else {
								isSameValue = rowValues[i].equals(value);
							}
							
							// A change in the border-key field sets addRowLine, which puts a top
							// border on every field cell of this record; key values A, A, B draw a
							// line above the third record only.
							if(borderKeyFieldNo == i && !isSameValue) {
								addRowLine = true;
							}
							
							rowValues[i] = value;
							
							// With hiding enabled, a repeated non-null value is replaced by a new
							// Value of the same type instead of the repeat, while rowValues still
							// keeps the real value for the next comparison.
							if(hideSameValuefieldFlags[i] && isSameValue && value != null){
								value = new Value(value.getType());
							}	
						} else {
							rowValues[i] = value;
						}
						writeValues[i] = value;
					}
					
					int nowRecordRow = 0;
					int columnPlus = -1;
					
					for(int i=0; i<fieldCount; i++){
						ExcelFieldMapping fm = fieldMappings[i];
						Value value = writeValues[i];

						columnPlus++;
						// Get cell attributes
						ExcelCellAttributes attr = null;
						if(fm.getAttrCount() > 0) {
							String[] suffix = fm.getAttrSuffix();
							Value[] attrValues = new Value[fm.getAttrCount()];
							
							for(int j = 0; j < suffix.length; j++) {
								attrValues[j] = rec.getValue(fm.getName() + suffix[j]);
							}
							
							ArrayList<String> warnings = new ArrayList<String>();
							attr = AttrUtil.getCellAttributes(fm.getAttrMask(), attrValues, warnings);
						}
						
						if(addRowLine){
							if(attr == null){
								// A fresh attributes object lets the border be set even on fields
								// with no attribute columns.
								attr = new ExcelCellAttributes(2048);
							}
							
							attr.setBorder(borderType, borderColor);
						}
						
						if(nowRecordRow != fm.getRow()){
							nowRecordRow = fm.getRow();
							columnPlus = 0;
							nowRowIndex++;
							
							row = sheet.getRow(nowRowIndex);
							
							if (row == null) {
								row = sheet.createRow(nowRowIndex);
							}
						}
						
						setCellValue(row, _startColumn + columnPlus, value, attr, convertNullToZero);
					}

					// write cell value one by one
					writeOneCell(nowRowIndex, sheet, cellProperty, convertNullToZero);

					// row index increment
					nowRowIndex ++;
				}
				while(rec.next());
				// One past the last written row, where setCellValueToSheetAfterRecord starts.
				_endRow = nowRowIndex;
			} // end if
		}
	}
	
	/**
	 * @see SimpleComponent#init(ExecuteContext)
	 */
	@Override
	public void init(ExecuteContext context) throws FlowException {
		// A new POI helper is created on each init and passed to CellUtil.valueToObject for
		// conversions.
		this._utilPoi = new ExcelUtilPOI();
		_utilPoi.initialize();
		
		MappingSheet sheet = null;
		
		// Mapping
		ExcelMapping mapping = _mappingProperty.getMapping();
		
		// cell mappings
		int cellCount = mapping.getCellCount();
		// Cells are distributed to their sheets in mapping order, creating MappingSheet entries on
		// first use.
		for(int i=0; i < cellCount; i++) {
			ExcelCellMapping cellMapping = mapping.getCellMapping(i);
			
			String cellSheetName = cellMapping.getSheetName();
			
			sheet = getSheet(cellSheetName);
			sheet.addCell(cellMapping);
		}
		
		// Only the first record mapping is used, even if the mapping holds more.
		if(mapping.getRecordCount() > 0) {
			// record mapping
			ExcelRecordMapping recordMapping = mapping.getRecordMapping(0);
			
			String recordSheetName = recordMapping.getSheetName();
			sheet = getSheet(recordSheetName);
			sheet.addRecored(recordMapping);
		}
		_convertNullToZero = nullToZero();
		super.init(context);
	}

	private boolean nullToZero() {
		try {
			return _convertNullMode.strValue().equals(S_CONVERT_NULL_TO_ZERO);
		} catch(PropertyException e) {
			return true;
		}
	}
	
	/**
	 * @see SimpleComponent#execute(ExecuteContext)
	 */
	public boolean execute(ExecuteContext ec) throws FlowException {
		// Order: resolve the template, load or create the workbook, rename sheets, fill each
		// sheet, save, set the output stream; dispose runs in the finally block whether or not
		// these steps succeed.
		String templateFilePath =  getTemplateFilePath(ec);

		_workBook = getWorkBook(templateFilePath, ec);

		_workBook.setCompressTempFiles(_compressTempFiles.booleanValue());

		try {
			// Change the sheet name (iterate over a copy since the map is modified)
			for(String sheetName : new ArrayList<>(_sheets.keySet())) {
				Value v = _outputSheetNamesProperty.getValue(sheetName);

				if(v != null && !v.isNull() && v.strValue().length() != 0) {
					String mappedSheetName = v.strValue();

					// if exists sheet
					SXSSFSheet sheet = _workBook.getSheet(mappedSheetName);
					// Renaming onto a sheet that already exists in the template workbook is
					// refused with code 221.
					if(sheet != null) {
						throw new ComponentExceptionByMessageCode(this, MK_ALREADY_EXIST_SHEET, mappedSheetName);
					}
					
					MappingSheet mappingSheet = _sheets.remove(sheetName);
					_sheets.put(mappedSheetName, mappingSheet);
				}
			}
			
			StreamDataObject inputStream = getInputConnector().getStream();
			Record record = inputStream.getRecord();

			try {
				for(String sheetName : _sheets.keySet()) {

					// A template sheet with this name is filled in place; otherwise a new sheet is
					// added.
					SXSSFSheet sheet = _workBook.getSheet(sheetName);
					if(sheet == null) {
						sheet = _workBook.createSheet(sheetName);
					}
					
					// The same record is passed to each sheet; only a sheet with a record mapping
					// reads it, and it starts by calling first().
					writeAllCellAndRecord(sheet, record);
				}
			} finally {
				// Resources of the input record are released even when writing a sheet fails.
				if(record != null) {
					record.closeResources();
				}
			}

			String outputFilePath = getOutputFilePath(ec);
			// Creates missing parent directories before the stream is opened.
			existCheckFileDir(outputFilePath);

			try(FileOutputStream out = new FileOutputStream(outputFilePath)) {
				_workBook.write(out);
			} catch(IOException e) {
				ec.debug(e);
				throw new ComponentExceptionByMessageCode(this, MK_FAILD_WRITE_WORKBOOK);
			}

			// out put data
			if(_passStream.booleanValue()) {
				getOutputConnector().setStream(getInputConnector().getStream());
			} else {
				StreamFactory factory = getOutputConnector().getStreamFactory();
				getOutputConnector().setStream( factory.createEmptyStream() );
			}
		} finally {
			// Release temprorary files
			if(!_workBook.dispose()) {
				ec.warn(getMessage(MK_WARNING_FAILED_DISPOSE));
			}
		}

		return true;
	}
	
	/**
	 * Workbook load
	 * If holding the template, and reads the template, otherwise it creates a new
	 * @param readFilePath
	 * @param ec
	 * @return
	 * @throws FlowException
	 */
	private SXSSFWorkbook getWorkBook(String readFilePath, ExecuteContext ec) throws FlowException {
		SXSSFWorkbook workBook = null;
		// A template path that is given but not found silently falls back to a new workbook.
		// Loading reads the whole template into an XSSFWorkbook before wrapping it in the
		// streaming workbook with the configured window.
		if(!StringUtil.isEmpty(readFilePath) && isExistsFile(readFilePath)) {
			try (FileInputStream is = new FileInputStream(readFilePath)) {
				XSSFWorkbook  xssfwb = new XSSFWorkbook(is);
				workBook = new SXSSFWorkbook(xssfwb, _inMemorySize.intValue());
			} catch(IOException e) {
				throw new ComponentExceptionByMessageCode(this, MK_FAILD_READ_WORKBOOK, readFilePath);
			} catch(OLE2NotOfficeXmlFileException e) {
				throw new ComponentExceptionByMessageCode(this, MK_FAILD_READ_WORKBOOK, readFilePath);
			}
		} else {
			workBook = new SXSSFWorkbook(_inMemorySize.intValue());
		}
		
		return workBook;
	}
	
	/**
	 * confirm the existence of the file
	 * @param filePath
	 * @return Exist: true / not exist: false 
	 */
	private boolean isExistsFile(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * Get template for filepath. Path relative to the home directory
	 * @param ec
	 * @return
	 * @throws FlowException
	 */
	private String getTemplateFilePath(ExecuteContext ec) throws FlowException {
		String readFilePath = _templateFilePath.strValue();
		// Resolution is skipped for an empty path, which is returned as is and leads getWorkBook
		// to create a blank workbook.
		if(!StringUtil.isEmpty(readFilePath)) {
			try {
				readFilePath = _homeMode.getFilePath(ec, readFilePath);
			} catch(PropertyException e) {
				throw new  ComponentExceptionByMessageCode(this, MK_INVALID_PATH, e.getMessage());
			}
		}
		return readFilePath;
	}
	
	/**
	 * Get the output filepath. Path relative to the home directory
	 * @param ec
	 * @return
	 * @throws FlowException
	 */
	private String getOutputFilePath(ExecuteContext ec) throws FlowException {
		String filePath = _outputFilePath.strValue();
		// Resolution is skipped for an empty path, which is returned as is; a resolution failure
		// is reported with code 225.
		if(!StringUtil.isEmpty(filePath)) {
			try {
				filePath = _homeMode.getFilePath(ec, filePath);
			} catch(PropertyException e) {
				throw new  ComponentExceptionByMessageCode(this, MK_INVALID_PATH, e.getMessage());
			}
		}
		return filePath;
	}
	
	 /**
	 * create dir if output dir is not exist
	 * @param filePath
	 */
	private void existCheckFileDir(String filePath) {
		File file = new File(filePath);
		File dir = file.getParentFile();
		
		if(!dir.exists()) {
			dir.mkdirs();
		}
	}
	
	/**
	 * write sheet Cell and Record
	 * @param sheet
	 * @param record
	 * @throws StreamException 
	 */
	private void writeAllCellAndRecord(SXSSFSheet sheet, Record record) throws StreamException {

		// Keys already carry the output names after renaming, so this finds the sheet built in
		// init; init clears state left by a previous execute before the three phases run.
		MappingSheet mappingSheet = getSheet(sheet.getSheetName());
		mappingSheet.init();
		
		// cell value
		mappingSheet.setCellValueToSheetBeforeRecord(sheet, _cellProperty, _convertNullToZero);
		// record value
		mappingSheet.setRecordCellValueToSheet(sheet, _cellProperty, _convertNullToZero, record);
		// cell value
		mappingSheet.setCellValueToSheetAfterRecord(sheet, _cellProperty, _convertNullToZero);
	}
	
	/**
	 * @see SimpleComponent#getCompiler()
	 */
	protected ComponentCompiler getCompiler() {
		// The false flag is passed to the ExcelMappingCompiler as given.
		return new ExcelMappingCompiler(this, false);
	}
}
