/*
 * Builds an Excel workbook with JExcelApi from an XML report source: the root's Author, Date and
 * Title children, plus a Chapter named Connection and a Chapter named Schema. Both publish methods
 * run the same sequence. They write a title sheet at index 0 from the Connection chapter, then a
 * sheet at index 1 holding either table box figures or, when useERFigure is set, the images listed
 * in the Connection chapter's Section, then one table-definition sheet per Schema Section from
 * index 2 on. Rows are described as XLSCell lists that writeCells writes from column 0, with
 * borders given either as a ready WritableCellFormat or as a bitmask of the Border* constants.
 * Several writers first lay out empty Label cells and later overwrite fixed coordinates through
 * getWritableCell, so those coordinates and the layout code must change together.
 */
package com.pelvonia.tool.report.stationery;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.tool.report.resource.ReportResources;
import com.pelvonia.tool.report.stationery.design.DesignPattern;
import com.pelvonia.tool.report.stationery.design.PatternFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Blank;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Each instance holds its own fonts, header colours and four prebuilt figure formats, so setDesign
 * on one instance only changes that instance's output.
 */
public class SnapShotPublisher extends AbstractPublisher {
	/**
	 * Values of the name attribute that pick the two Chapter elements under the root through
	 * findChildByNameAttribute.
	 */
	private static final String CHAPTER_CONNECTION = "Connection";
	private static final String CHAPTER_SCHEMA ="Schema";
	/**
	 * When true, the title step adds an image sheet at index 1 and writeDDLFigure is skipped; when
	 * false, the box figures fill index 1.
	 */
	private boolean useERFigure = false;
	/**
	 * Bitmask bits read by setBorder and XLSCell. BorderAll is 0x02|0x04|0x08|0x10 = 0x1E, the
	 * same value as the literal 30 passed for the No header cell.
	 */
	private final int BorderTop = 0x02;
	private final int BorderLeft = 0x04;
	private final int BorderRight = 0x08;
	private final int BorderBottom = 0x10;
	private final int BorderAll = BorderTop | BorderLeft | BorderRight | BorderBottom;
	/**
	 * Three-side combinations: TLB 0x16 (22), TRB 0x1A (26), TB 0x12 (18) and BR 0x18 (24). They
	 * let a row of separate cells draw one outer frame, e.g. a header group that opens with TLB,
	 * continues with TB and closes with TRB.
	 */
	private final int TLB = BorderTop | BorderLeft | BorderBottom;
	private final int TRB = BorderTop | BorderRight | BorderBottom;
	private final int TB = BorderTop | BorderBottom;
	private final int BR = BorderBottom | BorderRight;
	/**
	 * Shared 10pt font behind every getNormalFormat result; setDesign recolours this object, so it
	 * should run before any format is built.
	 */
	WritableFont _normalFont = new WritableFont(
			WritableFont.createFont("MS PGothic"),
			10,
			WritableFont.NO_BOLD
	);
	/**
	 * 20pt bold font used only by getBigFormat for the title banner.
	 */
	WritableFont _bigFont = new WritableFont(
			WritableFont.createFont("MS PGothic"),
			20,
			WritableFont.BOLD
	);
	//色指定
	private Colour BG_HEADER=Colour.GRAY_25;
	/**
	 * Font colour that setDesign applies to both fonts; BG_HEADER above is read each time a normal
	 * or big format, or a header XLSCell, is built.
	 */
	private Colour FG_HEADER=Colour.BLACK;
	//スキーマ名指定
	private String schemaname=null;
	//コネクション名指定
	private String connectionname=null;

	//テーブル定義図用スタイル。
	private WritableCellFormat figFieldLeft = null;
	/**
	 * Together with figFieldLeft these draw the two-column table box: left cells get a medium left
	 * edge and a dashed divider, right cells a medium right edge, and the Bottom pair adds a
	 * medium bottom line to close the box.
	 */
	private WritableCellFormat figFieldRight = null;
	private WritableCellFormat figBottomLeft = null;
	private WritableCellFormat figBottomRight = null;

	/**
	 * Design chosen by setDesign through PatternFactory; until then the gray background and black
	 * text defaults stay in effect.
	 */
	private DesignPattern _pattern = null;

	/**
	 * Uses placeholder schema and connection names and selects box figures rather than images.
	 */
	public SnapShotPublisher() {
		this("noschema","noconenction", false);
	}
	/**
	 * Builds the four figure formats once so every table box reuses them; a WriteException during
	 * this step is printed and not rethrown.
	 */
	public SnapShotPublisher(String schema, String conname, boolean usefigure) {
		super();
		schemaname=schema;
		connectionname=conname;
		useERFigure = usefigure;
		try {
			// All four bits are set but top and bottom are NONE, so only the medium left edge and
			// the dashed right divider show.
			figFieldLeft = createFormat(BorderAll,
					BorderLineStyle.NONE, BorderLineStyle.MEDIUM, BorderLineStyle.DASHED, BorderLineStyle.NONE);
			// The one-argument createFormat defaults to MEDIUM, so this format is a medium right
			// edge only.
			figFieldRight = createFormat(BorderRight);
			figBottomLeft = createFormat(BorderAll,
					BorderLineStyle.NONE, BorderLineStyle.MEDIUM, BorderLineStyle.DASHED, BorderLineStyle.MEDIUM);
			// BR gives a medium bottom and right edge for the lower right corner of the box.
			figBottomRight = createFormat(BR);

		} catch (WriteException e) {
			e.printStackTrace();
		}
	}
	
	public void setSchemaName(String name) {
		schemaname=name;
	}
	public String getSchemaName() {
		return schemaname;
	}
	public void setConnectionName(String n) {
		connectionname=n;
	}
	public String getConnectionName(){
		return connectionname;
	}

	@Override
	public void publish(InputStream inputStream, OutputStream outputStream)
			throws StationeryException {
		// Kept in a local that is cleared before the normal close, so the finally block only
		// closes a workbook whose writing failed part way.
		WritableWorkbook workbook = null;
		try {
			// create xml source
			Element rootElement = readSource(inputStream).getRootElement();
			WorkbookSettings setting = new WorkbookSettings();
			// Disables the garbage collection JExcelApi would otherwise trigger while handling the
			// workbook.
			setting.setGCDisabled(true);
			workbook = Workbook.createWorkbook(outputStream, setting);

			// 作成者
			String author = null;
			Element authorElement = rootElement.getChild("Author");
			if(authorElement!=null)author=authorElement.getText();

			// 作成日
			String createDate = null;
			Element dateElement = rootElement.getChild("Date");
			if (dateElement!=null)createDate = dateElement.getText();

			// The title sheet is written only when a Chapter named Connection exists; the root's
			// Title text is optional and the banner is left empty without it.
			Element titleel = findChildByNameAttribute(rootElement, "Chapter",CHAPTER_CONNECTION);
			if (titleel!=null)
			{
				String title = null;
				Element titleElement = rootElement.getChild("Title");
				if (titleElement!=null) title = titleElement.getText();
				writeTitlePage(workbook, titleel, title, author, createDate);
			}

			Element pageel = findChildByNameAttribute(rootElement, "Chapter", CHAPTER_SCHEMA);
			// Box figures go to sheet index 1 only when images are not used; in image mode
			// writeTitlePage fills that index instead.
			if (!useERFigure &&  pageel!=null)
			{
				writeDDLFigure(workbook, pageel);
			}
			// Table-definition sheets need the Schema chapter; the Connection chapter element is
			// passed along even when it is null.
			if (pageel!=null)
			writeDDL(workbook, pageel, titleel, author, createDate);

			// write() must come before close(). The reference is cleared first so finally does not
			// close the workbook again, and an exception from this close is wrapped like the
			// others.
			workbook.write();
			WritableWorkbook written = workbook;
			workbook = null;
			written.close();
		} catch (JDOMException e) {
			e.printStackTrace();
			throw new StationeryException(e);
		} catch (WriteException e) {
			e.printStackTrace();
			throw new StationeryException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new StationeryException(e);
		} finally {
			//リソース解放
			try {
				// Runs with a non-null workbook only when an exception skipped the normal close;
				// errors here are printed so the original exception still propagates.
				if (workbook != null) workbook.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
	}

	/**
	 * Same sequence as the stream variant, except that the workbook is created on
	 * getOutputFile(dest), exceptions are wrapped without printing, and the returned File is built
	 * from dest itself.
	 */
	@Override
	public File publish(String source, String dest)
			throws StationeryException {
		WritableWorkbook workbook = null;
		try {
			// create xml source
			Element rootElement = readSource(source).getRootElement();
			WorkbookSettings setting = new WorkbookSettings();
			setting.setGCDisabled(true);
			workbook = Workbook.createWorkbook(getOutputFile(dest), setting);
	
			// 作成者
			String author = null;
			Element authorElement = rootElement.getChild("Author");
			if(authorElement!=null)author=authorElement.getText();

			// 作成日
			String createDate = null;
			Element dateElement = rootElement.getChild("Date");
			if (dateElement!=null)createDate = dateElement.getText();

			Element titleel = findChildByNameAttribute(rootElement, "Chapter",CHAPTER_CONNECTION);
			if (titleel!=null)
			{
				String title = null;
				Element titleElement = rootElement.getChild("Title");
				if (titleElement!=null) title = titleElement.getText();
				writeTitlePage(workbook, titleel, title, author, createDate);
			}

			Element pageel = findChildByNameAttribute(rootElement, "Chapter", CHAPTER_SCHEMA);
			if (!useERFigure && pageel!=null)
			{
				writeDDLFigure(workbook, pageel);
			}
			if (pageel!=null)
			writeDDL(workbook, pageel, titleel, author, createDate);

			workbook.write();
			WritableWorkbook written = workbook;
			workbook = null;
			written.close();
		} catch (JDOMException e) {
			throw new StationeryException(e);
		} catch (WriteException e) {
			throw new StationeryException(e);
		} catch (IOException e) {
			throw new StationeryException(e);
		} finally {
			//リソース解放
			try {
				if (workbook != null) workbook.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Built from dest as given, after the workbook has been written and closed.
		return new File(dest);
	}

	

	/**
	 * Shorthand overloads: the one-argument form uses MEDIUM, and the two-argument form repeats
	 * one style on every selected side.
	 */
	private WritableCellFormat createFormat(int border) throws WriteException
	{
		return createFormat(border, BorderLineStyle.MEDIUM);
	}
	private WritableCellFormat createFormat(int border, BorderLineStyle bls) throws WriteException
	{
		return createFormat(border, bls, bls, bls, bls);
	}
	/**
	 * 指定された条件でスタイルを作る。
	 * 
	 * @param border
	 * @param top
	 * @param left
	 * @param right
	 * @param bottom
	 * @return
	 * @throws WriteException 
	 */
	private WritableCellFormat createFormat(int border, BorderLineStyle top, BorderLineStyle left, BorderLineStyle right, BorderLineStyle bottom) throws WriteException
	{
		// Each call returns a new format, so callers can change alignment or background without
		// touching other cells.
		WritableCellFormat format = new WritableCellFormat();
		setBorder(format, border, top, left, right, bottom);
		return format;
	}

	/**
	 * 罫線をセットする。
	 * 
	 * @param format
	 * @param border
	 * @param top
	 * @param left
	 * @param right
	 * @param bottom
	 * @throws WriteException 
	 */
	private void setBorder(WritableCellFormat format, int border, BorderLineStyle top, BorderLineStyle left, BorderLineStyle right, BorderLineStyle bottom) throws WriteException
	{
		// The all-sides branch and the per-bit checks set the same borders; sides whose bit is
		// clear keep the format's default. Example: TRB (0x1A) fails the all test, then sets top,
		// right and bottom and leaves left untouched.
		if ((border & BorderAll) == BorderAll)
		{
			format.setBorder(Border.TOP, top);
			format.setBorder(Border.LEFT, left);
			format.setBorder(Border.RIGHT, right);
			format.setBorder(Border.BOTTOM, bottom);
			return;
		}
		if ((border & BorderTop) == BorderTop) format.setBorder(Border.TOP, top);
		if ((border & BorderLeft) == BorderLeft) format.setBorder(Border.LEFT, left);
		if ((border & BorderRight) == BorderRight) format.setBorder(Border.RIGHT, right);
		if ((border & BorderBottom) == BorderBottom) format.setBorder(Border.BOTTOM, bottom);
	}
	/**
	 * モデルのタイトルページを作成する
	 * @param workbook
	 * @param capter
	 * @param title
	 * @param author
	 * @param createDate
	 * @throws StationeryException
	 */
	private void writeTitlePage(WritableWorkbook workbook, Element capter, String title, String author, String createDate) throws StationeryException
	{
		// The chapter must have a Section child. Its P children hold the connection values and, in
		// image mode, its Image children name the picture files.
		Element section = capter.getChild("Section");
		
		String sheetname = section.getAttributeValue("name");
		if (sheetname==null)
			sheetname="MasterTop";
		
		try {
			// The sheet always goes to index 0 and is named by the LABEL_DATABASEINFO resource.
			WritableSheet sheet = createSheet(workbook, ReportResources.get("LABEL_DATABASEINFO"), 0);

			// Six columns, 0 to 5; every value row below merges columns 1 to 5, so each value sits
			// beside its label in column 0.
			sheet.setColumnView(0, 14);
			sheet.setColumnView(1, 24);
			sheet.setColumnView(2, 10);
			sheet.setColumnView(3, 16);
			sheet.setColumnView(4, 10);
			sheet.setColumnView(5, 16);
			// Value cells get this empty string rather than null so that writeCells makes them
			// Labels; the later getWritableCell lookups cast to Label, and that cast would fail on
			// a Blank.
			String empty = "";
			//タイトル行
			int row = 0;
			List<XLSCell> cells = new ArrayList<XLSCell>();
			WritableCellFormat format = getBigFormat(Border.ALL);
			format.setAlignment(Alignment.CENTRE);
			format.setVerticalAlignment(VerticalAlignment.CENTRE);
			XLSCell titleCell = new XLSCell(!StringUtil.isEmpty(title)?title:"", format);
			cells.add(titleCell);
			writeCells(sheet, row, cells);
			// The banner spans rows 0 to 1 across columns 0 to 5, so the first label row is 2.
			sheet.mergeCells(0, row, 5, row+1);
			row +=2;
			cells.clear();
			//「作成者」
			cells.add(new XLSCell(ReportResources.get("LABEL_CREATEUSER"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「作成日」
			cells.add(new XLSCell(ReportResources.get("LABEL_CREATEDDATE"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「編集者」
			cells.add(new XLSCell(ReportResources.get("LABEL_EDITUSER"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「最終更新日」
			cells.add(new XLSCell(ReportResources.get("LABEL_LASTMODIFIED"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			
			// The second increment leaves row 6 empty between the author block and the database
			// block, which starts at row 7.
			row++;
			cells.clear();
			//「DB情報」
			cells.add(new XLSCell(ReportResources.get("LABEL_DATABASEINFO"), getNormalFormat(Border.ALL)));
			writeCells(sheet, row, cells);
			sheet.mergeCells(0, row, 5, row);
			row++;
			cells.clear();
			//「DBMS」
			cells.add(new XLSCell(ReportResources.get("LABEL_DBMS"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「DBMSバージョン」
			cells.add(new XLSCell(ReportResources.get("LABEL_DBMSVERSION"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「スキーマ」
			cells.add(new XLSCell(ReportResources.get("LABEL_DBSCHEMA"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「DRIVER」
			cells.add(new XLSCell(ReportResources.get("LABEL_JDBCDRIVER"), getNormalFormat(Border.ALL)));
			writeCells(sheet, row, cells);
			sheet.mergeCells(0, row, 5, row);
			row++;
			cells.clear();

			//「ドライバ名」
			cells.add(new XLSCell(ReportResources.get("LABEL_JDBCDRIVERNAME"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「ドライババージョン」
			cells.add(new XLSCell(ReportResources.get("LABEL_JDBCDRIVERVERSION"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「JDBC URL」
			cells.add(new XLSCell(ReportResources.get("LABEL_CONNECTION_URL"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「JDBC ドライバクラス」
			cells.add(new XLSCell(ReportResources.get("LABEL_CONNECTION_DRIVER"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「ユーザ」
			cells.add(new XLSCell(ReportResources.get("LABEL_CONNECTION_USER"), getNormalFormat(Border.ALL)));
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			sheet.mergeCells(1, row, 5, row);
			row++;
			cells.clear();
			//「データベース概要」表題
			cells.add(new XLSCell(ReportResources.get("LABEL_DESCRIPTION"), getNormalFormat(Border.ALL)));
			writeCells(sheet, row, cells);
			sheet.mergeCells(0, row, 5, row);
			row++;
			cells.clear();
			//「 」
			cells.add(new XLSCell(empty, BorderAll));
			writeCells(sheet, row, cells);
			// The description box is row 18 merged down through row 21 across all six columns;
			// nothing here writes into it.
			sheet.mergeCells(0, row, 5, row+3);

			//必要なデータの書き込み開始
			row = row + 4;
			// Coordinates are (column, row) of the value cells laid out above: author row 2, date
			// row 3, DBMS 8, DBMS version 9, schema 10, driver name 12, driver version 13, URL 14,
			// driver class 15 and user 16. Rows 7, 11 and 17 are section headers.
			if(author!=null){
				Label cell = (Label)sheet.getWritableCell(1,2);
				cell.setString(author);
			}
			if(createDate!=null)
			{
				Label cell = (Label)sheet.getWritableCell(1,3);
				cell.setString(createDate);
			}
			
			// P elements with an unknown name are ignored, and a repeated name overwrites the same
			// cell, so the last P with that name wins.
			List<Element> els = section.getChildren("P");
			for (int cc=0; cc<els.size(); cc++)
			{
				Element p = els.get(cc);
				String name = p.getAttributeValue("name");
				if ("dbms".equals(name)){
					Label cell = (Label)sheet.getWritableCell(1,8);
					cell.setString(p.getText());
				}
				else if ("dbmsversion".equals(name)){
					Label cell = (Label)sheet.getWritableCell(1,9);
					cell.setString(p.getText());
				}
				else if("schema".equals(name)){
					Label cell = (Label)sheet.getWritableCell(1,10);
					cell.setString(p.getText());
				}
				else if("drivername".equals(name)){
					Label cell = (Label)sheet.getWritableCell(1,12);
					cell.setString(p.getText());
				}
				else if("driverversion".equals(name)){
					Label cell = (Label)sheet.getWritableCell(1,13);
					cell.setString(p.getText());
				}
				else if("driver".equals(name)){
					Label cell = (Label)sheet.getWritableCell(1,15);
					cell.setString(p.getText());
				}
				else if("url".equals(name)){
					Label cell = (Label)sheet.getWritableCell(1,14);
					cell.setString(p.getText());
				}
				else if("user".equals(name)){
					Label cell = (Label)sheet.getWritableCell(1,16);
					cell.setString(p.getText());
				}
			}
				
			
			if (useERFigure){
				//マスタテーブルの図が使われる場合は図をまとめたシートを作る。
				sheet = createSheet(workbook, ReportResources.get("LABEL_MASTERTABLE"), 1);
				els = section.getChildren("Image");
				// Each image is anchored at column 1 and spans 10 columns by 47 rows; stepping y
				// by 48 leaves one empty row between images, e.g. at rows 1, 49 and 97.
				double y = 1;
				for (int cc=0; cc<els.size();cc++)
				{
					Element i = els.get(cc);
					// Image paths are resolved relative to getBaseDir().
					File imgFile = new File(getBaseDir(),i.getText());
					WritableImage wimg = new WritableImage(1, y, 10,47, imgFile);
					sheet.addImage(wimg);
					y+=48;
				}
			}
		} catch (WriteException e) {
			e.printStackTrace();
			throw new StationeryException(e);
		}
	}
	/**
	 * Makes two passes over every Table in the Schema sections. The first pass sizes the name
	 * columns for the longest text; the second places each table's box and feeds the returned
	 * Point into the next call.
	 */
	private void writeDDLFigure(WritableWorkbook workbook, Element chapter) throws WriteException
	{
		WritableSheet sheet = createSheet(workbook, ReportResources.get("LABEL_MASTERTABLE"), 1);
		
		// Floor for the width estimate, so even short names get columns (int)(10*1.3) = 13 wide.
		int maxLength = 10;
		
		List<Element> sections = chapter.getChildren("Section");
		for (int sec=0; sec<sections.size(); sec++)
		{
			Element section = sections.get(sec);
			List<Element> schema = section.getChildren();
			for (int cc=0; cc<schema.size(); cc++)
			{
				Element el = schema.get(cc);
				if (el.getName().equals("Table")){
					int res = writeTableFigureSizeCheck(sheet, el);
					if(res>maxLength) maxLength = res;
				}
			}
		}
		
		//最長項目を基準にサイズを決める。
		int blank = 4;
		int key = 4;
		// Example: a longest caption or first-column text of 20 characters gives a width of 26.
		int fld = (int)(maxLength *1.3);
		// Four identical groups of three columns: a spacer, an option column and a name column.
		// writeTableFigure places boxes only at x = 1, 4, 7 and 10, which are the option columns
		// of these groups.
		sheet.setColumnView(0, blank);
		sheet.setColumnView(1, key);
		sheet.setColumnView(2, fld);
		sheet.setColumnView(3, blank);
		sheet.setColumnView(4, key);
		sheet.setColumnView(5, fld);
		sheet.setColumnView(6, blank);
		sheet.setColumnView(7, key);
		sheet.setColumnView(8, fld);
		sheet.setColumnView(9, blank);
		sheet.setColumnView(10, key);
		sheet.setColumnView(11, fld);
		
		// Each band of boxes is 30 rows deep. drawArea starts at (1,1) with width 9, the column
		// limit past which a new band begins, and its height grows to the deepest row reached.
		int maxRow = 30;
		Rectangle drawArea = new Rectangle(1, 1, 9, 30);
		Point point = new Point(1, 1);
		for (int sec=0; sec<sections.size(); sec++)
		{
			Element section = sections.get(sec);
			List<Element> schema = section.getChildren();
			for (int cc=0; cc<schema.size(); cc++)
			{
				Element el = schema.get(cc);
				if (el.getName().equals("Table")){
					point = writeTableFigure(sheet, el, point, drawArea, maxRow);
				}
			}
		}
		
	}
	/**
	 * Returns the largest of the caption length and each row's first Td length; it expects a
	 * Caption child and at least one Td in every Tr.
	 */
	private int writeTableFigureSizeCheck(WritableSheet sheet, Element table) throws WriteException
	{
		int size = 0;
		
		Element caption = table.getChild("Caption");		
		size = caption.getText().length();
		
		List<Element> rows = table.getChildren("Tr");
		for (int rr=0; rr< rows.size(); rr++)
		{
			Element row = rows.get(rr);
			
			List<Element> cols = row.getChildren("Td");
			Element td = cols.get(0);

			if(size < td.getText().length()) size = td.getText().length();
		}
		return size;
	}
	/**
	 * Writes one table box at point and returns the same Point object, moved to where the next box
	 * goes; drawArea is changed in place to track the current band.
	 */
	private Point writeTableFigure(WritableSheet sheet, Element table, Point point, Rectangle drawArea, int maxRow) throws WriteException
	{
		try {
			int rowCount = point.getY();

			//キャプションを書き込む
			Element caption = table.getChild("Caption");
			// The caption uses medium borders on all sides and spans the option and name columns.
			Label cell = new Label(point.getX(), rowCount, caption.getText(), getNormalFormat(Border.ALL));
			sheet.addCell(cell);
			sheet.mergeCells(point.getX(), rowCount, point.getX()+1, rowCount);
			rowCount++;

			StringBuilder option = new StringBuilder();
			//全項目を書く
			List<Element> rows = table.getChildren("Tr");
			for (int rr=0; rr< rows.size(); rr++)
			{
				Element row = rows.get(rr);
				
				String nm = null;
				option.setLength(0);

				List<Element> cols = row.getChildren("Td");
				Element td = cols.get(0);
				nm = td.getText();
				
				// The option text joins Td 4 and Td 5 with a comma and skips empty ones, e.g. "A"
				// and "B" give "A,B", while "" and "B" give "B". Each row needs at least six Td
				// children.
				Element elm = cols.get(4);
				if(elm.getText()!=null && elm.getText().length()>0) option.append(elm.getText());
				elm = cols.get(5);
				if(elm.getText()!=null && elm.getText().length()>0) {
					if (option.length()!=0) option.append(",");
					option.append(elm.getText());
				}

				Label opt = null;
				Label fnm = null;
				// The last field row uses the Bottom formats so that a medium line closes the box.
				if (rr+1 == rows.size()){
					//終行
					opt = new Label(point.getX(), rowCount, option.toString(), figBottomLeft);
					fnm = new Label(point.getX()+1, rowCount++, nm.toString(), figBottomRight);
				}
				else {
					opt = new Label(point.getX(), rowCount, option.toString(), figFieldLeft);
					fnm = new Label(point.getX()+1, rowCount++, nm.toString(), figFieldRight);
				}
				sheet.addCell(opt);
				sheet.addCell(fnm);
			}

			int x = point.getX();
			int y = 0;
			// rowCount is now one past the last row written. Height is raised to it whenever it
			// exceeds both 30 and the current height, so a later band can start below every
			// column's boxes.
			if(rowCount > maxRow && drawArea.getHeight()<rowCount) {
				drawArea.setSize(drawArea.getWidth(), rowCount);
			}

			// Example: at (1,1) a 5-field table ends with rowCount 7; 7-1 is not over 30, so the
			// next box starts at (1,8). A 25-field table there reaches rowCount 34, which raises
			// height to 34, and since 34-1 > 30 and x 1 < 9 the next box moves to (4,1). The
			// overflowing box itself stays where it was written.
			if(rowCount - drawArea.getY()>maxRow && point.getX()<drawArea.getWidth()){
				//書ける定義書の行長を超えたら、横移動する。
				y = drawArea.getY();
				x = x+3;
			}
			else if(rowCount - drawArea.getY()>maxRow && point.getX()>=drawArea.getWidth()) {
				//書ける幅を超えたら、改行する。
				x = 1;
				y = drawArea.getHeight() + 1;
				drawArea.setLocation(x, y);
				drawArea.setSize(drawArea.getWidth(), maxRow);
			}
			else
			{
				// Otherwise the next box stacks below in the same column, leaving one blank row.
				y = rowCount+1;
			}
			point.setLocation(x, y);

			return point;
		} catch (WriteException e) {
			e.printStackTrace();
			throw (e);
		}
	}

	/**
	 * DDLを作成する。
	 * 
	 * @param workbook
	 * @param chapter
	 * @param title
	 * @param author
	 * @param createDate
	 */
	private void writeDDL(WritableWorkbook workbook, Element chapter, Element title, String author, String createDate) throws WriteException{
		//各セクションをシートに
		int sheetNum = 2;
		// Sheets start at index 2, after the title and figure sheets. Each Section gets one sheet,
		// first named "Sheet" plus its index and renamed to its Title text if it has one.
		List<Element> sections = chapter.getChildren("Section");
		for (int sec=0; sec<sections.size(); sec++)
		{
			Element section = sections.get(sec);
			WritableSheet sheet = createSheet(workbook, "Sheet"+sheetNum, sheetNum++);
			setupDDLSheet(sheet);
			List<Element> schema = section.getChildren();
			for (int cc=0; cc<schema.size(); cc++)
			{
				Element el = schema.get(cc);
				if (el.getName().equals("Title")){
					// (6,1) is the physical table name value and (2,2) the merged description
					// area; setupDDLSheet creates both as empty Labels so these casts hold.
					Label lbl = (Label)sheet.getWritableCell(6, 1);
					lbl.setString(el.getText());
					sheet.setName(el.getText());
				}else if (el.getName().equals("Description")){
					Label lbl = (Label)sheet.getWritableCell(2, 2);
					lbl.setString(el.getText());
				}else if (el.getName().equals("Table")){
					// Each Table child is written starting at row 6 of this sheet; the Connection
					// chapter is passed as the connection argument.
					writeField(el, title, sheet);
				}
			}
			if (author!=null)
			{
				// (12,0) is the creator value and (10,0) the created-date value in the header row.
				Label lbl = (Label)sheet.getWritableCell(12, 0);
				lbl.setString(author);
			}
			if (createDate!=null)
			{
				Label lbl = (Label)sheet.getWritableCell(10, 0);
				lbl.setString(createDate);
			}
		}
	}
	
	/**
	 * Lays out the three header rows of a table-definition sheet on 13 columns (0 to 12). Value
	 * cells that writeDDL later overwrites are created with empty text so they become Labels,
	 * while filler cells use null and become Blanks.
	 */
	private void setupDDLSheet(WritableSheet sheet) throws WriteException
	{
		//「テーブル定義書」
		int col = 0;
		sheet.setColumnView(col++, 4);
		sheet.setColumnView(col++, 12);
		sheet.setColumnView(col++, 10);
		sheet.setColumnView(col++, 12);
		sheet.setColumnView(col++, 10);
		sheet.setColumnView(col++, 6);
		sheet.setColumnView(col++, 8);
		sheet.setColumnView(col++, 6);
		sheet.setColumnView(col++, 10);
		sheet.setColumnView(col++, 12);
		sheet.setColumnView(col++, 12);
		sheet.setColumnView(col++, 12);
		sheet.setColumnView(col++, 12);
		// colmax is 12, the last column, used for the description merge.
		int colmax = col-1;

		String empty = "";
		int row = 0;
		List<XLSCell> cells = new ArrayList<XLSCell>();
		cells.add(new XLSCell(ReportResources.get("LABEL_SYSTEMNAME"), getNormalFormat(Border.ALL)));
		cells.add(new XLSCell(null, BorderAll));
		cells.add(new XLSCell(empty, BorderAll));
		cells.add(new XLSCell(null, BorderAll));
		cells.add(new XLSCell(ReportResources.get("LABEL_SYSTEMID"), getNormalFormat(Border.ALL)));
		cells.add(new XLSCell(null, BorderAll));
		cells.add(new XLSCell(empty, BorderAll));
		cells.add(new XLSCell(null, BorderAll));
		cells.add(new XLSCell(null, BorderAll));
		//作成日
		cells.add(new XLSCell(ReportResources.get("LABEL_CREATEDDATE"), getNormalFormat(Border.ALL)));
		cells.add(new XLSCell(empty, BorderAll));
		cells.add(new XLSCell(ReportResources.get("LABEL_CREATEUSER"), getNormalFormat(Border.ALL)));
		//作成者
		cells.add(new XLSCell(empty, BorderAll));
		//システム名
		sheet.mergeCells(0, row, 1, row);
		sheet.mergeCells(2, row, 3, row);
		//システムID
		sheet.mergeCells(4, row, 5, row);
		// Row 0 pairs: the system name label covers columns 0 to 1 and its value 2 to 3; the
		// system ID label covers 4 to 5 and its value 6 to 8. The date and creator cells in
		// columns 9 to 12 stay unmerged.
		sheet.mergeCells(6,row,8,row);
		writeCells(sheet, row, cells);
		row++;
		cells.clear();
		cells.add(new XLSCell(ReportResources.get("LABEL_LOGICALTABLENAME"), getNormalFormat(Border.ALL)));
		//テーブルの論理名
		cells.add(new XLSCell(null, BorderAll));
		cells.add(new XLSCell(empty, BorderAll));
		cells.add(new XLSCell(null, BorderAll));
		cells.add(new XLSCell(ReportResources.get("LABEL_PHYSICALTABLENAME"), getNormalFormat(Border.ALL)));
		//テーブルの物理名
		cells.add(new XLSCell(null, BorderAll));
		cells.add(new XLSCell(empty, BorderAll));
		cells.add(new XLSCell(null, BorderAll));
		cells.add(new XLSCell(null, BorderAll));

		//更新日
		cells.add(new XLSCell(ReportResources.get("LABEL_LASTMODIFIED"), getNormalFormat(Border.ALL)));
		cells.add(new XLSCell(empty, BorderAll));
		//更新者
		cells.add(new XLSCell(ReportResources.get("LABEL_EDITUSER"), getNormalFormat(Border.ALL)));
		cells.add(new XLSCell(empty, BorderAll));

		sheet.mergeCells(0, row, 1, row);
		sheet.mergeCells(2, row, 3, row);
		sheet.mergeCells(4, row, 5, row);
		sheet.mergeCells(6,row,8,row);
		writeCells(sheet, row, cells);
		row++;
		cells.clear();
		WritableCellFormat format = getNormalFormat(Border.ALL);
		format.setVerticalAlignment(VerticalAlignment.TOP);
		cells.add(new XLSCell(ReportResources.get("LABEL_DESCRIPTION"), format));
		
		format = new WritableCellFormat();
		format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
		format.setVerticalAlignment(VerticalAlignment.TOP);
		//概要description
		cells.add(new XLSCell(null, format));
		cells.add(new XLSCell(empty, format));
		//概要テキストカラム
		writeCells(sheet, row, cells);
		// The description label spans columns 0 to 1 and the text area spans columns 2 to 12, both
		// over rows 2 to 4, so table data starting at row 6 leaves row 5 empty.
		sheet.mergeCells(0, row, 1, row+2);
		sheet.mergeCells(2, row, colmax, row+2);
	}
	/**
	 * Writes the field-definition block for one Table: a title at row 6, a header at row 7 and one
	 * row per Tr from row 8. If the Table's parent has a P child, a key-definition list follows
	 * after one blank row.
	 */
	private void writeField(Element table, Element connection, WritableSheet sheet) throws WriteException{
		//項目定義書
		int startRow = 6;
		List<XLSCell> cells = new ArrayList<XLSCell>();
		int maxCol = 12;
		
		// setRange takes the bottom-right corner, so this title spans columns 0 to 12 on a single
		// row.
		XLSCell merge = new XLSCell(ReportResources.get("LABEL_FIELDDEFINITION"), getNormalFormat(Border.ALL));
		merge.setRange(new Point(maxCol, startRow));
		cells.add(merge);
		writeCells(sheet, startRow++, cells);

		//見出し行
		cells = new ArrayList<XLSCell>();
		// 30 equals BorderAll, and the BG_HEADER in effect at this moment is stored in the cell.
		cells.add(new XLSCell("No", 30, BG_HEADER));				//No
		WritableCellFormat format = getNormalFormat(Border.NONE);
		// Starts from a borderless format and adds top, left and bottom, so this header and the TB
		// and TRB cells after it read as one framed group.
		setBorder(format, TLB, BorderLineStyle.MEDIUM,BorderLineStyle.MEDIUM,BorderLineStyle.MEDIUM,BorderLineStyle.MEDIUM);
		cells.add(new XLSCell(ReportResources.get("LABEL_PHYSICALCOLUMNNAME"), format));	//物理列名
		cells.add(new XLSCell(null, TB, BG_HEADER));		
		cells.add(new XLSCell(null, TB, BG_HEADER));		
		cells.add(new XLSCell(null, TRB, BG_HEADER));		
		cells.add(new XLSCell(ReportResources.get("LABEL_TYPE"), getNormalFormat(Border.ALL)));			//TYPE
		cells.add(new XLSCell(null, TRB));
		cells.add(new XLSCell(ReportResources.get("LABEL_LENGTH"), getNormalFormat(Border.ALL)));		//長さ(桁数等)
		cells.add(new XLSCell(ReportResources.get("LABEL_DEFAULTVALUE"), getNormalFormat(Border.ALL)));	//規定値
		cells.add(new XLSCell(ReportResources.get("LABEL_NULLABLE"), getNormalFormat(Border.ALL)));		//NULL可
		cells.add(new XLSCell(ReportResources.get("LABEL_SUMMARY"), getNormalFormat(Border.ALL)));		//摘要
		cells.add(new XLSCell(null, TB));
		cells.add(new XLSCell(null, TRB));
		
		sheet.mergeCells(1, startRow, 2, startRow);
		sheet.mergeCells(3, startRow, 4, startRow);
		sheet.mergeCells(5, startRow, 6, startRow);
		sheet.mergeCells(10, startRow, maxCol, startRow);
		writeCells(sheet, startRow++, cells);
	
		List<Element> rows = table.getChildren("Tr");
		for (int rr=0; rr< rows.size(); rr++)
		{
			Element row = rows.get(rr);
			// idx is the 1-based value shown in the No column; the last flag selects the closing
			// border style.
			writeTableRow(startRow++, 1+rr, row, sheet, (rr+1)==rows.size());
		}
		// Key definitions are looked up on the Table's parent, which must be an Element for this
		// cast.
		Element parent = (Element)table.getParent();
		Element p = parent.getChild("P");
		if (p!=null){
			startRow++;
			cells.clear();
			merge = new XLSCell(ReportResources.get("LABEL_KEYDEFINITION"), getNormalFormat(Border.ALL));
			merge.setRange(new Point(maxCol, startRow));
			cells.add(merge);
			writeCells(sheet, startRow++, cells);

			List<Element> keys = p.getChildren();
			StringBuilder txt = new StringBuilder();
			// One Point is reused for every key row; writeCells applies each merge before the next
			// iteration moves it, so earlier rows are not affected.
			Point range4 = new Point(maxCol, startRow);
			for (int kk=0; kk<keys.size(); kk++)
			{
				Element key = keys.get(kk);
				txt.setLength(0);
				// Any key whose key attribute is not "primary", including a missing attribute, is
				// labelled as a foreign key.
				if("primary".equals(key.getAttributeValue("key"))){
					txt.append(ReportResources.get("LABEL_PRIMARYKEY")).append(" ");
				}
				else
				{
					txt.append(ReportResources.get("LABEL_FOREIGNKEY")).append(" ");
				}
				txt.append(key.getText());
				
				// The border choice builds one frame around the list: a single key gets all sides,
				// the first key top, left and right, the last key bottom, left and right, and
				// middle keys left and right only.
				if (kk+1 == keys.size() && keys.size()==1){
					merge = new XLSCell(txt.toString(), BorderAll);						
				}
				else if (kk+1 == keys.size()){
					merge = new XLSCell(txt.toString(), BorderBottom | BorderLeft | BorderRight);
				}
				else if (kk==0){
					merge = new XLSCell(txt.toString(), BorderTop | BorderLeft | BorderRight);
				}
				else
				{
					merge = new XLSCell(txt.toString(), BorderLeft | BorderRight);
				}
				
				cells.clear();
				range4.setLocation(maxCol,startRow);
				merge.setRange(range4);
				cells.add(merge);
				writeCells(sheet, startRow++, cells);
			}
		}
	}
	/**
	 * Writes one field row across columns 0 to 12: the No value, Td 0 merged over 1 to 4, Td 1
	 * merged over 5 to 6, Td 2 in 7, an empty cell in 8, Td 3 in 9, and the joined Td 4 to 6 text
	 * merged over 10 to 12. The row needs at least seven Td children.
	 */
	private void writeTableRow(int rownum, int idx, Element row, WritableSheet sheet, boolean isEndRow) throws WriteException
	{
		WritableCellFormat leftFormat = null;
		WritableCellFormat mdlFormat = null;
		WritableCellFormat decimalFormat = null;
		WritableCellFormat rightFormat = null;
		// The end-row case is checked first, so a table with a single field gets the medium bottom
		// line but a dashed top.
		if (isEndRow)
		{
			leftFormat = createFormat(BorderAll, BorderLineStyle.DASHED,
								BorderLineStyle.MEDIUM, BorderLineStyle.DASHED, BorderLineStyle.MEDIUM);
			mdlFormat = createFormat(TRB,BorderLineStyle.DASHED,
									BorderLineStyle.DASHED, BorderLineStyle.DASHED, BorderLineStyle.MEDIUM);
			decimalFormat = createFormat(TRB,BorderLineStyle.DASHED,
					BorderLineStyle.DASHED, BorderLineStyle.DASHED, BorderLineStyle.MEDIUM);
			rightFormat = createFormat(BorderAll, BorderLineStyle.DASHED,
									BorderLineStyle.NONE, BorderLineStyle.MEDIUM, BorderLineStyle.MEDIUM);
		}
		else if(idx == 1)
		{
			// 先頭行
			leftFormat = createFormat(BorderAll, BorderLineStyle.MEDIUM,
					BorderLineStyle.MEDIUM, BorderLineStyle.DASHED, BorderLineStyle.DASHED);
			mdlFormat = createFormat(TRB,BorderLineStyle.MEDIUM,
							BorderLineStyle.DASHED, BorderLineStyle.DASHED, BorderLineStyle.DASHED);
			decimalFormat = createFormat(TRB,BorderLineStyle.MEDIUM,
					BorderLineStyle.DASHED, BorderLineStyle.DASHED, BorderLineStyle.DASHED);
			rightFormat = createFormat(BorderAll, BorderLineStyle.MEDIUM,
									BorderLineStyle.NONE, BorderLineStyle.MEDIUM, BorderLineStyle.DASHED);
		}
		else{
			leftFormat = createFormat(BorderAll, BorderLineStyle.DASHED,
					BorderLineStyle.MEDIUM, BorderLineStyle.DASHED, BorderLineStyle.DASHED);
			mdlFormat = createFormat(TRB, BorderLineStyle.DASHED);
			decimalFormat = createFormat(TRB, BorderLineStyle.DASHED);
			rightFormat = createFormat(BorderAll, BorderLineStyle.DASHED,
									BorderLineStyle.NONE, BorderLineStyle.MEDIUM, BorderLineStyle.DASHED);
		}
		// Only the comma branch below uses decimalFormat; the numeric branch uses mdlFormat.
		decimalFormat.setAlignment(Alignment.RIGHT);
		
		int colnum = 0;
		jxl.write.Number num = new jxl.write.Number(colnum++,rownum, idx, leftFormat);
		sheet.addCell(num);
		
		List<Element> cols = row.getChildren("Td");
		Element col = cols.get(0);
		Label lbl = new Label(colnum, rownum, col.getText(), mdlFormat);
		sheet.addCell(lbl);
		sheet.mergeCells(colnum, rownum, colnum+3, rownum);
		colnum+=4;

		col = cols.get(1);
		lbl = new Label(colnum, rownum, col.getText(), mdlFormat);
		sheet.addCell(lbl);
		sheet.mergeCells(colnum, rownum, colnum+1, rownum);
		colnum+=2;
		
		col = cols.get(2);
		// A comma after the first character keeps the text as a right-aligned label, e.g. "10,2".
		// Otherwise the text goes through Util.valueOf with 0.0 as its second argument and is
		// written as a number cell.
		if(col.getText().indexOf(",")>0) {
			lbl = new Label(colnum++, rownum, col.getText(), decimalFormat);
			sheet.addCell(lbl);
		}
		else {
			num = new jxl.write.Number(colnum++, rownum, Util.valueOf(col.getText(), 0.0), mdlFormat);
			sheet.addCell(num);
		}

		lbl = new Label(colnum++, rownum, "", mdlFormat);
		sheet.addCell(lbl);

		col = cols.get(3);
		lbl = new Label(colnum++, rownum, col.getText(), mdlFormat);
		sheet.addCell(lbl);
		
		
		// Td 4 is appended as it is, and Td 5 and Td 6 only when non-empty, with commas between
		// them; e.g. "A", "", "C" gives "A,C".
		StringBuilder desc = new StringBuilder();
		col = cols.get(4);
		desc.append(col.getText());
		col = cols.get(5);
		if(col.getText()!=null && col.getText().length()>0){
			if (desc.length()>0) desc.append(",");
			desc.append(col.getText());
		}
		col = cols.get(6);
		if(col.getText()!=null && col.getText().length()>0){
			if (desc.length()>0) desc.append(",");
			desc.append(col.getText());
		}
		lbl = new Label(colnum, rownum, desc.toString(), rightFormat);
		sheet.addCell(lbl);
		sheet.mergeCells(colnum, rownum, colnum+2, rownum);
	}
	/**
	 * The list position is the column, starting at 0, so callers pad with null or empty entries to
	 * reach later columns. A ready format takes precedence; otherwise a new format is built from
	 * the border bitmask plus an optional background. Null text yields a Blank and any other text
	 * a Label, and a set range merges from this cell to that (column,row) corner.
	 */
	private void writeCells(WritableSheet sheet, int row, List<XLSCell> cells) throws WriteException
	{
		for (int col=0; col<cells.size(); col++)
		{
			WritableCell cell = null;
			XLSCell xc = cells.get(col);
			WritableCellFormat format = xc.format();
			if (format == null)
			{
				format = createFormat(xc.border());
				if(xc.getBGColor()!=null) 
					format.setBackground(xc.getBGColor());
			}
			if (xc.text()==null)
			{
				cell = new Blank(col,row,format);
			}
			else
			{
				cell = new Label(col,row, xc.text(), format);
			}
			sheet.addCell(cell);
			
			if(xc.needMerge())
			{
				Point p = xc.getRange();
				sheet.mergeCells(col, row, p.getX(), p.getY());
			}
		}
	}

	/**
	 * Inserts the sheet at the given index and copies the four page margins from getSettings().
	 */
	protected WritableSheet createSheet(WritableWorkbook workbook,
			String sheetname, int num) {
		WritableSheet sheet = workbook.createSheet(sheetname, num);
		
		Settings s = getSettings();				
		SheetSettings sheetset = sheet.getSettings();
		sheetset.setTopMargin(s.marginTop());
		sheetset.setBottomMargin(s.marginBottom());
		sheetset.setLeftMargin(s.marginLeft());
		sheetset.setRightMargin(s.marginRight());
		
		return sheet;
	}

	/**
	 * Describes one cell for writeCells: either a prepared format, or a border bitmask with an
	 * optional background. range, when set, is the bottom-right (column,row) corner of a merge
	 * that starts at this cell.
	 */
	public static class XLSCell
	{
		private String text = null;
		private int border = 0;
		private Point range = null;
		private Colour bgcolor = null;
		private Colour _fontColor = null;
		private WritableCellFormat format = null;
		/**
		 * No text and border 0 yield a Blank with no borders.
		 */
		public XLSCell() {
			this(null,(byte)0);
		}
		public XLSCell(String text, int border) {
			super();
			this.text = text;
			this.border = border;
		}
		public XLSCell(String text, int border, Colour bgcolor) {
			this(text, border);
			this.bgcolor=bgcolor;
		}
		public XLSCell(String text, int border, Colour bgcolor,Colour fontColor) {
			this(text, border);
			this.bgcolor=bgcolor;
			this._fontColor = fontColor;
		}
		public XLSCell(String text, WritableCellFormat format) {
			super();
			this.text = text;
			this.format = format;
		}
		public WritableCellFormat format(){
			return this.format;
		}
		public String text(){
			return this.text;
		}
		public int border(){
			return this.border;
		}
		public boolean needMerge(){
			return (range!=null);
		}
		public Point getRange(){
			return range;
		}
		public void setRange(Point r)
		{
			range = r;
		}
		public Colour getBGColor()
		{
			return bgcolor;
		}
		public void setBGColor(Colour c)
		{
			this.bgcolor = c;
		}
		public Colour getFontColor()
		{
			return this._fontColor;
		}
		public void setFontColor(Colour c){
			this._fontColor = c;
		}
	}
	/**
	 * Mutable pair in which x is the column and y the row in every use here; toString gives "x,y".
	 */
	public static class Point
	{
		private int x = 0;
		private int y = 0;
		public Point(int x, int y) {
			super();
			this.x = x;
			this.y = y;
		}
		public int getX(){
			return x;
		}
		public int getY(){
			return y;
		}
		public void setLocation(int x, int y) {
			this.x = x;
			this.y = y;
		}
		@Override
		public String toString()
		{
			return ""+x+","+y;
		}
	}
	/**
	 * 罫線を設定したセルの全体サイズを扱うためのクラス
	 */
	public static class Rectangle extends Point
	{
		/**
		 * x and y, inherited from Point, are the band's top-left corner. writeTableFigure uses
		 * width as a column limit and height as an absolute row rather than a depth measured from
		 * y.
		 */
		private int width = 0;
		private int height = 0;
		
		public Rectangle(int x, int y, int w, int h) {
			super(x,y);
			this.width = w;
			this.height = h;
		}
		public void setSize(int w, int h) {
			width = w;
			height = h;
		}
		public int getWidth(){
			return width;
		}
		public int getHeight(){
			return height;
		}
		@Override
		public String toString()
		{
			// Formats as "x,y[width:height]", e.g. "1,1[9:30]".
			StringBuilder buf = new StringBuilder(super.toString());
			buf.append("[").append(width).append(":").append(height).append("]");
			return buf.toString();
		}
	}


	/**
	 * The colour fields are assigned before the fonts are recoloured, so a WriteException from
	 * setColour still leaves the new header background in place. Formats are built during publish,
	 * so this call must come first to affect them.
	 */
	@Override
	public void setDesign(String patternName){
		_pattern = PatternFactory.create(patternName);
		try {
			FG_HEADER = _pattern.getColor();
			BG_HEADER = _pattern.getBackgroundColor();
			_normalFont.setColour(FG_HEADER);
			_bigFont.setColour(FG_HEADER);
		} catch (WriteException e) {
			//色設定エラーは握りつぶす。
		}
	}

	/**
	 * Each call returns a fresh format on the shared big font, with a medium border on the given
	 * side and the current header background; callers change alignment on their own copy.
	 */
	private WritableCellFormat getBigFormat(Border b){
		WritableCellFormat format = new WritableCellFormat(_bigFont);
		try {
			format.setBorder(b, BorderLineStyle.MEDIUM);
			format.setBackground(BG_HEADER);
		} catch (WriteException e) {
			e.printStackTrace();
		}
		return format;
	}
	
	/**
	 * Same as getBigFormat but with the 10pt font; every label cell uses it, so all labels carry
	 * the header background.
	 */
	private WritableCellFormat getNormalFormat(Border b){
		WritableCellFormat format = new WritableCellFormat(_normalFont);
		try {
			format.setBorder(b, BorderLineStyle.MEDIUM);
			format.setBackground(BG_HEADER);
		} catch (WriteException e) {
			e.printStackTrace();
		}
		return format;
	}

}
