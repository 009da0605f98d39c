/*
 * Turns an XML snapshot of a database connection and schema into an Excel workbook using Apache
 * POI's streaming SXSSF model. publish parses the input with readSource. Depending on which
 * Chapter elements exist, it writes a title sheet from the Connection chapter, a master list of
 * tables from the Schema chapter, and one definition sheet per Schema section. Table data passes
 * through TableInfo objects filled from Caption, Tr and Td elements before any cells are written.
 * Every sheet is built from the same helpers, which create rows on demand, merge ranges and build
 * cell styles whose fill and font colors follow the pattern set through setDesign.
 */
package com.pelvonia.tool.report.stationery;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.tool.report.resource.ReportResources;
import com.pelvonia.tool.report.stationery.table.TableInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class SnapShotPoiPublisher extends AbstractPublisher {
    private static final short FONT_SIZE			= 10;
    private static final short FONT_SIZE_TITLE		= 20;

    private static final String CHAPTER_CONNECTION	= "Connection";
    private static final String CHAPTER_SCHEMA		= "Schema";

    /**
     * Design pattern name read by getDesignColor and getDesignFontColor whenever a title or label
     * style is built. PATTERN_BLUE and PATTERN_GREEN give a dark fill with white text; any other
     * value gives a light grey fill with black text.
     */
    private String _designColor = "PATTERN_BLUE";
    private String _schemaname = null;
    private String _connectionname = null;


    public SnapShotPoiPublisher(){
    	this("noschema", "noconenction");
    }

    public SnapShotPoiPublisher(String schema, String conname){
    	_schemaname = schema;
    	_connectionname = conname;
    }

    public void setSchemaName(String name){
    	_schemaname = name;
    }
    public String getSchemaName(){
    	return _schemaname;
    }

    public void setConnectionName(String n){
    	_connectionname = n;
    }
    public String getConnectionName(){
    	return _connectionname;
    }


    @Override
	public void publish(InputStream inputStream, OutputStream outputStream) throws StationeryException {
        // The streaming workbook keeps a window of 1000 rows per sheet in memory and flushes older
        // rows, after which getRow no longer returns them. The helpers below look rows up with
        // getRow, so writes must stay within that window of the current sheet.
        SXSSFWorkbook workbook = new SXSSFWorkbook(1000);
        try{
            // readSource comes from AbstractPublisher and yields a JDOM document; parse failures
            // arrive as JDOMException and are wrapped below.
            Element rootElement = this.readSource(inputStream).getRootElement();

            // Get Author
            String author = null;
            Element authorElement = rootElement.getChild("Author");
            if(authorElement != null){
                author = authorElement.getText();
            }

            // Get Date
            String createDate = null;
            Element dateElement = rootElement.getChild("Date");
            if(dateElement != null){
                createDate = dateElement.getText();
            }

            // Connection
            Element titleChapter = this.findChildByNameAttribute(rootElement, "Chapter", CHAPTER_CONNECTION);
            if(titleChapter != null){
            	// Title
            	String title = null;
                Element titleElement = rootElement.getChild("Title");
                if(titleElement != null){
                    title = titleElement.getText();
                }
                this.writeTitleSheet(workbook, titleChapter, title, author, createDate);
            }

            // Schema
            Element schemaChapter = this.findChildByNameAttribute(rootElement, "Chapter", CHAPTER_SCHEMA);
            if(schemaChapter != null){
            	this.writeTableListSheet(workbook, schemaChapter);
            }

            if(schemaChapter != null){
                this.writeDDLSheet(workbook, schemaChapter, titleChapter, author, createDate);
            }

            // Write File
            workbook.write(outputStream);
        }
        catch(JDOMException e){
        	// Parse failures and I/O failures are both printed and rethrown as
        	// StationeryException, so callers see one exception type.
        	e.printStackTrace();
            throw new StationeryException(e);
        }
        catch(IOException e){
        	e.printStackTrace();
            throw new StationeryException(e);
        }
        finally{
        	// Closing runs whether or not writing succeeded. An error while closing is only
        	// printed and never replaces an exception already thrown.
        	try{workbook.close();} catch(Exception e){ e.printStackTrace();}
        }
    }

    /**
     * Builds the database-info sheet. Row 0 holds the title merged over two columns, rows 1 to 4
     * the author, date, editor and last-modified pairs, and row 5 stays empty. Then come a
     * database block at rows 6 to 9, a JDBC driver block at rows 10 to 15, and a description label
     * at row 16 above an empty value area merged over rows 17 to 20, columns 0 to 1.
     */
    private void writeTitleSheet(Workbook workbook, Element chapter, String title, String author, String createDate) throws StationeryException {
        // Author and date go in first, so a P element named LABEL_CREATEUSER or LABEL_CREATEDDATE
        // overwrites them. Keys with no entry, such as LABEL_EDITUSER unless a P supplies it, pass
        // a null value to addTitlePageCells.
        Map<String,String> titleDataMap = new HashMap<String,String>();
        titleDataMap.put("LABEL_CREATEUSER", author);
        titleDataMap.put("LABEL_CREATEDDATE", createDate);

        // The chapter must have a Section child; otherwise getChild returns null and the next call
        // throws a NullPointerException. Only the first Section is read.
        Element section = chapter.getChild("Section");
        List<Element> els = section.getChildren("P");
        for(int cc = 0; cc < els.size(); cc++){
        	Element p = els.get(cc);
        	String name = p.getAttributeValue("name");
            // Each P is keyed by its name attribute, and a repeated name keeps the last text.
            // Names that are not in the label arrays below are stored but never shown.
            titleDataMap.put(name, p.getText());
        }

        // The sheet name comes from the resource bundle, using the same key as the database block
        // label further down.
        Sheet sheet1 = workbook.createSheet(ReportResources.get("LABEL_DATABASEINFO"));

        int rowNumber = 0;
        int colNumber = 0;
        // Each mergeRowCells call returns the top-left cell of the merged range, which is the one
        // Excel displays, so the value is set on that returned cell.
        Cell cell = mergeRowCells(rowNumber++, colNumber, 2, this.createTitleStyle(workbook), sheet1);
        cell.setCellValue(title);

        // Create
        String[] names = new String[]{"LABEL_CREATEUSER","LABEL_CREATEDDATE","LABEL_EDITUSER","LABEL_LASTMODIFIED"};
        for(String name : names){
            rowNumber = this.addTitlePageCells(workbook, sheet1, rowNumber, colNumber, name, titleDataMap.get(name));
        }
        // An empty row separates the creation block from the database block.
        sheet1.createRow(rowNumber++);

        // Schema
        cell = mergeRowCells(rowNumber++, colNumber, 2, this.createLabelStyle(workbook), sheet1);
        cell.setCellValue(ReportResources.get("LABEL_DATABASEINFO"));
        names = new String[]{"dbms","dbmsversion","schema"};
        for(String name : names){
            rowNumber = this.addTitlePageCells(workbook, sheet1, rowNumber, colNumber, name, titleDataMap.get(name));
        }

        // JDBC Driver
        cell = mergeRowCells(rowNumber++, colNumber, 2, this.createLabelStyle(workbook), sheet1);
        cell.setCellValue(ReportResources.get("LABEL_JDBCDRIVER"));
        names = new String[]{"drivername","driverversion","url","driver","user"};
        for(String name : names){
            rowNumber = this.addTitlePageCells(workbook, sheet1, rowNumber, colNumber, name, titleDataMap.get(name));
        }

        // Description
        cell = mergeRowCells(rowNumber++, colNumber, 2, this.createLabelStyle(workbook), sheet1);
        cell.setCellValue(ReportResources.get("LABEL_DESCRIPTION"));
        // A 4-row by 2-column merged area starting on the row after the description label, left
        // empty for manual entry.
        cell = mergeCells(rowNumber++, colNumber, 4, 2, this.createValueStyle(workbook), sheet1);
        cell.setCellValue("");

        // POI widths are in 1/256 of a character. 1024*3+768 = 3840 gives about 15 characters for
        // labels, and 1024*15 = 15360 about 60 for values.
        sheet1.setColumnWidth(0, 1024*3+768);
        sheet1.setColumnWidth(1, 1024*15);
    }

    /**
     * Lists one row per Table element found directly under any Section of the chapter, giving its
     * name, field count and primary-key columns under a header in row 0.
     */
    private void writeTableListSheet(Workbook workbook, Element chapter){
        Sheet sheet = workbook.createSheet(ReportResources.get("LABEL_MASTERTABLE"));
        List<TableInfo> tableInfos = new ArrayList<TableInfo>();
        List<Element> sections = chapter.getChildren("Section");

        int rowNumber = 0;
        int colNumber = 0;

        // Tilte
        addTableListTitleCells(workbook, sheet, rowNumber++, colNumber);
        // Rows follow document order across sections. Elements other than Table are skipped, so a
        // section without a Table adds no row.
        for(int sec = 0; sec < sections.size(); sec++){
        	Element section = sections.get(sec);
            List<Element> schema = section.getChildren();
            for(int cc = 0; cc < schema.size(); cc++){
                Element el = schema.get(cc);
                if(el.getName().equals("Table")){
                	TableInfo tableInfo = this.getTableInfoFromElement(el);
                    tableInfos.add(tableInfo);
                	String tableName = tableInfo.getName();
                	int fieldSize = tableInfo.getFieldSize();
                	String pkColumn = "";
                	// A field counts as a key column when its option string from
                	// getTableInfoFromElement starts with PK, and the names are joined with ", ".
                	// Example: fields id with "PK", code with "PK,NN" and name with "" give "id,
                	// code".
                	for(int f = 0; f < fieldSize; f++){
                		String option = tableInfo.getFieldOption(f);
                		if(!StringUtil.isEmpty(option) && option.startsWith("PK")){
                			if(pkColumn.length() > 0) pkColumn = pkColumn + ", ";
                			pkColumn = pkColumn + tableInfo.getField(f);
                		}
                	}

                	// The field count goes into a numeric cell that addTableCells right-aligns.
                	this.addTableCells(workbook, sheet, rowNumber++, colNumber, tableName, fieldSize, pkColumn);
                }
            }
        }
        // 1024*7+512 = 7680 units is about 30 characters for table names, and 1024*12+512 = 12800
        // about 50 for the key list; column 1 keeps the default width.
        sheet.setColumnWidth(0, 1024*7+512);
        sheet.setColumnWidth(2, 1024*12+512);
    }

    // 테이블 정보 구하기
    private TableInfo getTableInfoFromElement(Element table){
        // The Caption text becomes the table name. A Table without a Caption makes getChild return
        // null, and the next call throws.
        Element caption = table.getChild("Caption");
        String tableName = caption.getText();
        TableInfo tableinfo = new TableInfo(tableName);

    	// One builder is reused for every row and cleared at the start of each iteration, so
    	// options from one field never carry into the next.
    	StringBuilder option = new StringBuilder();
    	// 컬럼
        List<Element> fieldTagList = table.getChildren("Tr");
        for(int r = 0; r < fieldTagList.size(); r++){
        	Element fieldElement = fieldTagList.get(r);

        	option.setLength(0);
            // Each Tr needs at least six Td children, since cells 0, 4 and 5 are read by index;
            // fewer raises IndexOutOfBoundsException.
            List<Element> dataTagList = fieldElement.getChildren("Td");
            //컬럼명
            Element tdElement = dataTagList.get(0);
            String fieldName = tdElement.getText();

            //[PKUK] 옵션
            Element elm = dataTagList.get(4);
            // Td 4 and Td 5 are joined with a comma only when both are non-empty. "PK" and "NOT
            // NULL" give "PK,NOT NULL", while "" and "NOT NULL" give "NOT NULL".
            if(elm.getText() != null && elm.getText().length() > 0){
                option.append(elm.getText());
            }

            //필수
            elm = dataTagList.get(5);
            if(elm.getText() != null && elm.getText().length() > 0){
                if(option.length() != 0){
                    option.append(",");
                }
                option.append(elm.getText());
            }
            // The two-argument addField records only the name and the option, which
            // writeTableListSheet reads back by index through getField and getFieldOption.
            tableinfo.addField(fieldName.toString(), option.toString());
        }

    	return tableinfo;
    }



    @SuppressWarnings("unused")
    private void writeDDLSheet(Workbook workbook, Element chapter, Element title, String author, String createDate) {
    	// One TableInfo per Section is collected first and the sheets are written afterwards, so
    	// every section's data is complete before its sheet is built.
    	List<TableInfo> tableDetails = new ArrayList<TableInfo>();
        List<Element> sections = chapter.getChildren("Section");
        for(int sec = 0; sec < sections.size(); sec++){
        	// Every section yields a TableInfo and a sheet, even one with no Table child; such a
        	// sheet gets only header rows and no field rows.
        	TableInfo tableInfo = new TableInfo();
        	tableInfo.setAuthor(author);
        	tableInfo.setCreated(createDate);
        	Element section = sections.get(sec);
            List<Element> schema = section.getChildren();
            for(int cc = 0; cc < schema.size(); cc++){
            	Element el = schema.get(cc);
            	// Children are handled in document order. Title sets the sheet and physical table
            	// name, Description sets the description text, and each Table adds its fields.
            	// Several Table elements in one section therefore add up into one TableInfo, and a
            	// repeated Title keeps the last.
            	if(el.getName().equals("Title")){
            	    tableInfo.setName(el.getText());
            	}
            	else if(el.getName().equals("Description")){
            	    tableInfo.setDescription(el.getText());
            	}
                else if(el.getName().equals("Table")){
                    this.writeField(el, title, tableInfo);
                }
            }
            tableDetails.add(tableInfo);
        }

        // Styles are created once here, before the sheet loop. Each create call adds a new style
        // and font to the workbook.
        CellStyle labelStyle = this.createLabelStyle(workbook);
        CellStyle valueStyle = this.createValueStyle(workbook);
        CellStyle detailStyle = this.createDetailStyle(workbook);
        // The numeric, start and end variants begin as separate detail styles. The start and end
        // ones get a medium left or right border, so the field grid has a heavy outer frame.
        CellStyle detailNumericStyle = this.createDetailStyle(workbook);
        CellStyle detailStartStyle = this.createDetailStyle(workbook);
        detailStartStyle.setBorderLeft(BorderStyle.MEDIUM);
        CellStyle detailEndStyle = this.createDetailStyle(workbook);
        detailEndStyle.setBorderRight(BorderStyle.MEDIUM);

        for(TableInfo tableInfo : tableDetails){
        	// The sheet is named after the section Title, and createSheet rejects a null or
        	// repeated name. Section titles must therefore differ from one another, and from the
        	// info and master-list sheet names when those sheets exist.
        	Sheet sheetTable = workbook.createSheet(tableInfo.getName());

        	int rowNum = 0;
        	// System Name
    		Cell cell = this.mergeRowCells(rowNum, 0, 2, labelStyle, sheetTable);
    		cell.setCellValue(ReportResources.get("LABEL_SYSTEMNAME"));
        	cell = this.mergeRowCells(rowNum, 2, 2, valueStyle, sheetTable);
        	cell = this.mergeRowCells(rowNum, 4, 2, labelStyle, sheetTable);
        	cell.setCellValue(ReportResources.get("LABEL_SYSTEMID"));
        	cell = this.mergeRowCells(rowNum, 6, 3, valueStyle, sheetTable);
        	this.addCell(rowNum, 9, labelStyle, sheetTable, ReportResources.get("LABEL_CREATEDDATE"));
        	this.addCell(rowNum, 10, valueStyle, sheetTable, tableInfo.getCraeted());
        	this.addCell(rowNum, 11, labelStyle, sheetTable, ReportResources.get("LABEL_CREATEUSER"));
        	this.addCell(rowNum, 12, valueStyle, sheetTable, tableInfo.getAuthor());

        	// Row 1 follows the layout of row 0. The physical table name goes in the value range 6
        	// to 8, the logical name range 2 to 3 stays empty, and the last-modified and editor
        	// values are blank strings.
        	rowNum = 1;
        	// Table Name
    		cell = this.mergeRowCells(rowNum, 0, 2, labelStyle, sheetTable);
    		cell.setCellValue(ReportResources.get("LABEL_LOGICALTABLENAME"));
        	cell = this.mergeRowCells(rowNum, 2, 2, valueStyle, sheetTable);
        	cell = this.mergeRowCells(rowNum, 4, 2, labelStyle, sheetTable);
        	cell.setCellValue(ReportResources.get("LABEL_PHYSICALTABLENAME"));
        	cell = this.mergeRowCells(rowNum, 6, 3, valueStyle, sheetTable);
        	cell.setCellValue(tableInfo.getName());

        	this.addCell(rowNum, 9, labelStyle, sheetTable, ReportResources.get("LABEL_LASTMODIFIED"));
        	this.addCell(rowNum, 10, valueStyle, sheetTable, "");
        	this.addCell(rowNum, 11, labelStyle, sheetTable, ReportResources.get("LABEL_EDITUSER"));
        	this.addCell(rowNum, 12, valueStyle, sheetTable, "");

        	rowNum = 2;
        	// Description
        	cell = this.mergeCells(rowNum, 0, 3, 2, labelStyle, sheetTable);
        	cell.setCellValue(ReportResources.get("LABEL_DESCRIPTION"));
        	cell = this.mergeCells(rowNum, 2, 3, 11, valueStyle, sheetTable);
        	cell.setCellValue(tableInfo.getDescription());

        	// Field Definition
        	rowNum = 5;
        	// Row 5 is created empty as a spacer; rows 6 and 7 hold the field-definition caption
        	// and the column headers.
        	Row row = sheetTable.getRow(rowNum);
        	if(row == null) row = sheetTable.createRow(rowNum);
        	rowNum = 6;
        	cell = this.mergeRowCells(rowNum++, 0, 13, labelStyle, sheetTable);
        	cell.setCellValue(ReportResources.get("LABEL_FIELDDEFINITION"));
        	this.addCell(rowNum, 0, labelStyle, sheetTable, "No");
        	cell = this.mergeRowCells(rowNum, 1, 4, labelStyle, sheetTable);
        	cell.setCellValue(ReportResources.get("LABEL_PHYSICALCOLUMNNAME"));
        	cell = this.mergeRowCells(rowNum, 5, 2, labelStyle, sheetTable);
        	cell.setCellValue(ReportResources.get("LABEL_TYPE"));
        	this.addCell(rowNum, 7, labelStyle, sheetTable, ReportResources.get("LABEL_LENGTH"));
        	this.addCell(rowNum, 8, labelStyle, sheetTable, ReportResources.get("LABEL_DEFAULTVALUE"));
        	this.addCell(rowNum, 9, labelStyle, sheetTable, ReportResources.get("LABEL_NULLABLE"));
        	cell = this.mergeRowCells(rowNum, 10, 3, labelStyle, sheetTable);
        	cell.setCellValue(ReportResources.get("LABEL_DESCRIPTION"));
           // Field rows start at row 8. Each field's details are read by position 0 to 5 and
           // written under the name, type, length, default, nullable and description headers.
           rowNum = 8;
           int size = tableInfo.getFieldSize();
           for(int f = 0; f < size; f++){
        	   List<String> fieldDetail = tableInfo.getFieldDetail(f);
        	   // The last field gets freshly created styles with a medium bottom border that
        	   // closes the frame. The variables are pointed at new objects rather than changing
        	   // the existing ones, because changing those would also alter every earlier row that
        	   // uses them. With no fields the loop never runs and no bottom border is drawn.
        	   if(f == size-1){
        		   detailStyle = this.createDetailStyle(workbook);
        		   detailNumericStyle = this.createDetailStyle(workbook);
        		   detailStartStyle = this.createDetailStyle(workbook);
        		   detailStartStyle.setBorderLeft(BorderStyle.MEDIUM);
        		   detailEndStyle = this.createDetailStyle(workbook);
        		   detailEndStyle.setBorderRight(BorderStyle.MEDIUM);
        		   detailStyle.setBorderBottom(BorderStyle.MEDIUM);
        		   detailNumericStyle.setBorderBottom(BorderStyle.MEDIUM);
        		   detailStartStyle.setBorderBottom(BorderStyle.MEDIUM);
        		   detailEndStyle.setBorderBottom(BorderStyle.MEDIUM);
        	   }
        	   // The row number f+1 is written as a numeric cell, so it passes through
        	   // Double.valueOf in addCell.
        	   this.addCell(rowNum, 0, detailStartStyle, sheetTable, String.valueOf(f+1), CellType.NUMERIC);
        	   cell = this.mergeRowCells(rowNum, 1, 4, detailStyle, sheetTable);
        	   cell.setCellValue(fieldDetail.get(0));
        	   cell = this.mergeRowCells(rowNum, 5, 2, detailStyle, sheetTable);
        	   cell.setCellValue(fieldDetail.get(1));
        	   // length가 문자열로 들어가는 경우 소숫점 처리
        	   String lengthValue = fieldDetail.get(2);
        	   // A length holding a comma, such as "10,2", is written as text but right-aligned
        	   // like the numbers; any other length, such as "20.0", is written as a number.
        	   if(lengthValue.indexOf(",") >= 0){
        		   detailNumericStyle.setAlignment(HorizontalAlignment.RIGHT);
            	   this.addCell(rowNum, 7, detailNumericStyle, sheetTable, lengthValue, CellType.STRING);
        	   }
        	   else{
        		   // addCell parses this value with Double.valueOf, so a length without a comma
        		   // must be numeric text; writeTableRow supplies it as a Double string.
        		   this.addCell(rowNum, 7, detailNumericStyle, sheetTable, lengthValue, CellType.NUMERIC);
        	   }
        	   this.addCell(rowNum, 8, detailStyle, sheetTable, fieldDetail.get(3));
        	   this.addCell(rowNum, 9, detailStyle, sheetTable, fieldDetail.get(4));
        	   cell = this.mergeRowCells(rowNum, 10, 3, detailEndStyle, sheetTable);
        	   cell.setCellValue(fieldDetail.get(5));
        	   rowNum++;
           }

           // Key Definition
           List<String> keyInfos = tableInfo.getKeyInfo();
           // The key block is written only when key lines were collected: one empty row, a caption
           // row merged over 13 columns, then one merged row per key line.
           if(keyInfos.size() > 0){
        	   row = sheetTable.getRow(rowNum);
        	   if(row == null) row = sheetTable.createRow(rowNum);

        	   rowNum++;
        	   cell = this.mergeRowCells(rowNum++, 0, 13, labelStyle, sheetTable);
        	   cell.setCellValue(ReportResources.get("LABEL_KEYDEFINITION"));

        	   for(String keyInfo : keyInfos){
        		   cell = this.mergeRowCells(rowNum++, 0, 13, valueStyle, sheetTable);
        		   cell.setCellValue(keyInfo);
                }
           }

           // 컬럼 너비 지정: No, 컬럼명, 길이, 기본값
           sheetTable.setColumnWidth(0, 1024+0);
           sheetTable.setColumnWidth(3, 1024*3+256);
           sheetTable.setColumnWidth(7, 1024+512);
           sheetTable.setColumnWidth(8, 1024*2+0);
        }
    }

    /**
     * Adds one detail field per Tr of the table, then reads key lines from the first P element of
     * the Section the table was taken from.
     */
    private void writeField(Element table, Element connection, TableInfo tableInfo){
        // 컬럼들 가져오기
        List<Element> rows = table.getChildren("Tr");
        for(int rr = 0; rr < rows.size(); rr++){
        	Element row = rows.get(rr);
            // 테이블에서 Field정보 가져오기
            this.writeTableRow(tableInfo, rr+1, row, (rr+1 == rows.size()));
        }

        // The cast holds because writeDDLSheet passes only Tables taken from a Section's children.
        // Every Table in a section re-reads the same P, so a section with two Tables records its
        // key lines twice.
        Element parent = (Element)table.getParent();
        Element p = parent.getChild("P");
        if(p != null){
        	List<Element> keys = p.getChildren();
        	StringBuilder txt = new StringBuilder();
        	for(int kk = 0; kk < keys.size(); kk++){
            	Element key = keys.get(kk);
            	txt.setLength(0);
            	// Each child of the P becomes one key line. A key attribute of exactly primary
            	// gives the primary-key label, and any other value, or none, gives the foreign-key
            	// label. Example: a child with key="primary" and text id gives the primary label,
            	// a space, then id.
            	if("primary".equals(key.getAttributeValue("key"))){
            		txt.append(ReportResources.get("LABEL_PRIMARYKEY")).append(" ");
            	}
            	else{
            		txt.append(ReportResources.get("LABEL_FOREIGNKEY")).append(" ");
            	}
            	txt.append(key.getText());
            	tableInfo.addKeyInfo(txt.toString());
            }
        }
    }

    /**
     * Reads one Tr as a field: Td 0 is the name, Td 1 the type, Td 2 the length, Td 3 the nullable
     * value, and Td 4 to 6 are joined into the description. Each Tr therefore needs at least seven
     * Td children. The default value is always empty.
     */
    private void writeTableRow(TableInfo tableinfo, int idx, Element row, boolean isEndRow){
    	List<Element> cols = row.getChildren("Td");
    	Element col = cols.get(0);
        String name = col.getText();
        col = cols.get(1);
    	String type = col.getText();

        // Width
        String length = "";
        col = cols.get(2);
        // A length whose comma comes after the first character is kept as text. Otherwise the text
        // goes through Util.valueOf, with 0.0d as the second argument, and then Double.toString,
        // so a value of 20 comes out as "20.0", which writeDDLSheet writes as a number.
        if(col.getText().indexOf(",") > 0){
        	length = col.getText();
        }
        else{
        	Double dval = Util.valueOf(col.getText(), 0.0d);
        	length = dval.toString();
        }

        //DefaultValue
        String defaultValue = "";
        //NotNull
        col = cols.get(3);
    	String notnull = col.getText();

        // Td 4 is appended even when empty, while Td 5 and Td 6 are appended only when non-empty,
        // each preceded by a comma if the builder already holds text. "PK", "" and "memo" give
        // "PK,memo"; "", "NN" and "memo" give "NN,memo".
        StringBuilder desc = new StringBuilder();
        col = cols.get(4);
        desc.append(col.getText());
        col = cols.get(5);
        if(col.getText() != null && col.getText().length() > 0){
	        if(desc.length() > 0) desc.append(",");
	        desc.append(col.getText());
        }
        col = cols.get(6);
        if(col.getText() != null && col.getText().length() > 0){
	        if(desc.length() > 0) desc.append(",");
	        desc.append(col.getText());
        }
        // Six-argument addField; writeDDLSheet reads getFieldDetail positions 0 to 5 under headers
        // in this same order.
        tableinfo.addField(name, type, length, defaultValue, notnull, desc.toString());
    }

    @Override
    public void setDesign(String patternName){
    	_designColor = patternName;
    }

    /**
     * Returns an indexed palette color used as the solid fill of title and label styles.
     */
    private short getDesignColor(){
    	if(_designColor.equals("PATTERN_BLUE")){
    		return HSSFColor.HSSFColorPredefined.DARK_BLUE.getIndex();
    	}
    	else if(_designColor.equals("PATTERN_GREEN")){
    		return HSSFColor.HSSFColorPredefined.DARK_GREEN.getIndex();
    	}
    	else{
    		return HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex();
    	}
    }

    /**
     * Font color chosen to contrast with getDesignColor: white on the dark blue or green fills,
     * black on the grey fill.
     */
    private short getDesignFontColor(){
    	if(_designColor.equals("PATTERN_BLUE") || _designColor.equals("PATTERN_GREEN")){
    		return HSSFColor.HSSFColorPredefined.WHITE.getIndex();
    	}
    	else{
    		return HSSFColor.HSSFColorPredefined.BLACK.getIndex();
    	}
    }

	@Override
	public File publish(String sourcefilepath, String outputfilepath) throws StationeryException {
		return null;
	}


	/**
	 * Title에 넣을 Resource 얻기
	 */
	private String getResourceName(String attrName){
		// Maps a title-page attribute name to its resource key. Unknown names, including the
		// LABEL_ keys of the creation block, are returned unchanged and used as keys directly.
		if(attrName.equals("dbmsversion")){
			return "LABEL_DBMSVERSION";
		}
		else if(attrName.equals("drivername")){
			return "LABEL_JDBCDRIVERNAME";
		}
		else if(attrName.equals("driverversion")){
			return "LABEL_JDBCDRIVERVERSION";
		}
		else if(attrName.equals("driver")){
			return "LABEL_CONNECTION_DRIVER";
		}
		else if(attrName.equals("url")){
			return "LABEL_CONNECTION_URL";
		}
		else if(attrName.equals("user")){
			return "LABEL_CONNECTION_USER";
		}
		else if(attrName.equals("schema")){
			return "LABEL_DBSCHEMA";
		}
		else if(attrName.equals("dbms")){
			return "LABEL_DBMS";
		}
		else{
			return attrName;
		}
	}

	//마스터 테이블목록에 Title 추가
    private int addTableListTitleCells(Workbook workbook, Sheet sheet, int rowNumber, int colNumber){
    	// Writes the three header cells of the master list, giving each cell its own new label
    	// style.
    	Row row = sheet.createRow(rowNumber);
    	Cell cellName = row.createCell(colNumber, CellType.STRING);
    	cellName.setCellStyle(createLabelStyle(workbook));
    	cellName.setCellValue(ReportResources.get("LABEL_TABLENAME"));
    	Cell cellSize = row.createCell(colNumber+1, CellType.STRING);
    	cellSize.setCellStyle(createLabelStyle(workbook));
    	cellSize.setCellValue(ReportResources.get("LABEL_COLUMNSIZE"));
    	Cell cellPk = row.createCell(colNumber+2, CellType.STRING);
    	cellPk.setCellStyle(createLabelStyle(workbook));
    	cellPk.setCellValue(ReportResources.get("LABEL_PKCOLUMN"));
    	return ++rowNumber;
    }

    //마스터 테이블에 컬럼 추가
    private int addTableCells(Workbook workbook, Sheet sheet, int rowNumber, int colNumber, String tableName, int columnCount, String pkColumn){
    	Row row = sheet.createRow(rowNumber);
    	Cell cellName = row.createCell(colNumber, CellType.STRING);
    	cellName.setCellStyle(createValueStyle(workbook));
    	cellName.setCellValue(tableName);
    	Cell cellSize = row.createCell(colNumber+1, CellType.NUMERIC);
		// A separate value style is created for the count, so the right alignment applies only to
		// this cell; every call creates three new value styles.
		CellStyle style = createValueStyle(workbook);
	   	style.setAlignment(HorizontalAlignment.RIGHT);
    	cellSize.setCellStyle(style);
    	cellSize.setCellValue(columnCount);
    	Cell cellPk = row.createCell(colNumber+2, CellType.STRING);
    	cellPk.setCellStyle(createValueStyle(workbook));
    	cellPk.setCellValue(pkColumn);
    	return ++rowNumber;
    }

    // Title에 컬럼 추가
    private int addTitlePageCells(Workbook workbook, Sheet sheet, int rowNumber, int colNumber, String valueName, String value){
    	// Writes a label cell holding the resource text for valueName and a value cell beside it,
    	// then returns the next row number, which callers store back as their row counter.
    	Row row = sheet.createRow(rowNumber);
    	Cell cell1 = row.createCell(colNumber, CellType.STRING);
    	cell1.setCellStyle(this.createLabelStyle(workbook));
    	cell1.setCellValue(ReportResources.get(this.getResourceName(valueName)));
		Cell cell2 = row.createCell(colNumber+1, CellType.STRING);
		cell2.setCellStyle(this.createValueStyle(workbook));
		cell2.setCellValue(value);
	   	return ++rowNumber;
    }


    // 같은행에서 여러 셀 병합
    private Cell mergeRowCells(int rowNumber, int startColNumber, int colSize, CellStyle style, Sheet sheet){
    	// Single-row case of mergeCells. Callers pass spans of two or more columns, since POI
    	// rejects a merged region of one cell.
    	return this.mergeCells(rowNumber, startColNumber, 1, colSize, style, sheet);
    }

    /**
     * Creates every cell in the rectangle with the given style, so the borders and fill cover the
     * whole merged area, then registers the region and returns its top-left cell. Existing rows
     * are reused through getRow, so several merges can share one row.
     */
    private Cell mergeCells(int rowNumber, int startColNumber, int rowSize, int colSize, CellStyle style, Sheet sheet){
    	Cell firstCell = null;
    	for(int i = 0; i < rowSize; i++){
        	Row row = sheet.getRow(rowNumber+i);
        	if(row == null) row = sheet.createRow(rowNumber+i);
        	for(int s = 0; s < colSize; s++){
		    	// createCell replaces any cell already at that column, so merging over a populated
		    	// range discards its values.
		    	Cell cell = row.createCell(startColNumber+s, CellType.STRING);
		    	cell.setCellStyle(style);
		    	if(i == 0 && s == 0) firstCell = cell;
        	}
    	}
		// Both ends of the range are inclusive, hence the -1: row 2 with rowSize 3 spans rows 2 to
		// 4.
		sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber+rowSize-1, startColNumber, startColNumber+colSize-1));
		return firstCell;
    }


    private Cell addCell(int rowNumber, int col, CellStyle style, Sheet sheet, String value){
    	return this.addCell(rowNumber, col, style, sheet, value, CellType.STRING);
    }
    /**
     * Numeric cells parse the value with Double.valueOf, so non-numeric text throws
     * NumberFormatException. The alignment is set on the style object passed in, so every cell
     * that uses that style, written before or after, shows right-aligned.
     */
    private Cell addCell(int rowNumber, int col, CellStyle style, Sheet sheet, String value, CellType type){
    	Row row = sheet.getRow(rowNumber);
    	if(row == null) row = sheet.createRow(rowNumber);

    	Cell cell = row.createCell(col, type);
    	if(type == CellType.NUMERIC){
	       	style.setAlignment(HorizontalAlignment.RIGHT);
	    	cell.setCellStyle(style);
	    	cell.setCellValue(Double.valueOf(value).doubleValue());
    	}
    	else{
        	cell.setCellStyle(style);
        	cell.setCellValue(value);
    	}
    	return cell;
    }

    // Title 스타일
    private CellStyle createTitleStyle(Workbook book){
    	// Title style: the base string style plus the design fill, centered text, and a bold
    	// 20-point font in the design font color.
    	CellStyle style = this.createStringStyle(book);
	    style.setFillForegroundColor(this.getDesignColor());
	    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	    style.setAlignment(HorizontalAlignment.CENTER);

        Font font = book.createFont();
        font.setColor(this.getDesignFontColor());
        font.setBold(true);
        font.setFontHeightInPoints(FONT_SIZE_TITLE);
        font.setFontName("MS PGothic");
        style.setFont(font);
        return style;
    }
    // Label 스타일
    private CellStyle createLabelStyle(Workbook book){
    	// Same as the title style but left-aligned, with a regular 10-point font; used for every
    	// label cell and header.
    	CellStyle style = this.createStringStyle(book);
	    style.setFillForegroundColor(this.getDesignColor());
	    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Font font = book.createFont();
        font.setColor(this.getDesignFontColor());
        font.setBold(false);
        font.setFontHeightInPoints(FONT_SIZE);
        font.setFontName("MS PGothic");
        style.setFont(font);
        return style;
    }

    // Value 스타일
    private CellStyle createValueStyle(Workbook book){
    	CellStyle style = this.createStringStyle(book);
	    // Value cells get a solid white fill and keep the base Arial 10 black font and medium
	    // borders.
	    style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
	    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    // 테이블 Field Value 스타일
    private CellStyle createDetailStyle(Workbook book){
    	// Replaces the base medium borders with dashed ones on all four sides; callers then raise
    	// individual edges to medium for the grid's outer frame.
    	CellStyle style = this.createStringStyle(book);
	    style.setBorderBottom(BorderStyle.DASHED);
	    style.setBorderTop(BorderStyle.DASHED);
	    style.setBorderLeft(BorderStyle.DASHED);
	    style.setBorderRight(BorderStyle.DASHED);

        return style;
    }
    // String 스타일
    private CellStyle createStringStyle(Workbook book){
        // Every style starts here with its own new font: Arial 10 black, left and top aligned,
        // with medium borders all round. Each call adds one style and one font to the workbook.
        CellStyle style = book.createCellStyle();
        Font font = book.createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        font.setBold(false);
        font.setFontHeightInPoints(FONT_SIZE);
        font.setFontName("Arial");

        style.setFont(font);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setBorderBottom(BorderStyle.MEDIUM);
        style.setBorderTop(BorderStyle.MEDIUM);
        style.setBorderLeft(BorderStyle.MEDIUM);
        style.setBorderRight(BorderStyle.MEDIUM);
        return style;
    }
}
