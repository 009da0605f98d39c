package com.pelvonia.asteria.flowlibrary2.component.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.FlowWorker;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.recordsql.RecordComponentsIT;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.record.WriteAccessRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Excel components of part 008 run in flows on .xls and .xlsx workbooks the test makes with POI.
 * Excel(Input)/(Output) work through the default MultiPlatform library (the ExtenXLS stand-in on
 * POI, .xls) and through JExcelApi (.xls) as the 2 variants do, the 3 variants through POI (.xlsx).
 * SpreadsheetMapper calculates on the MultiPlatform library.
 */
public class ExcelComponentsIT {
	private static File dir;
	private static final String PEOPLE = FlowRunner.output("Record", "Name:String", "N:Integer");
	private static final String PEOPLE_CSV = FlowRunner.output("CSV", "Name:String", "N:Integer");
	/** A table of Name (column A) and N (column B) from row 2 of Sheet1, and the title cell A1. */
	private static final String EMF = "<Property name=\"EMF\"><viewtemplate><component>"
			+ "<header><text name=\"Title\" area=\"Sheet1!A1\"/></header>"
			+ "<records><table name=\"People\" area=\"Sheet1!A2:B20\"><record>"
			+ "<field name=\"Name\" area=\"A\"/><field name=\"N\" area=\"B\" endCondition=\"\"/>"
			+ "</record></table></records></component></viewtemplate></Property>";
	/** The Cell property of an input: the title cell's value goes there. */
	private static final String TITLE = "<Property name=\"Cell\"><Row Name=\"Title\"/></Property>";

	@BeforeClass
	public static void startEngine() throws Exception {
		dir = new File(FlowRunner.start(), "excel");
		dir.mkdirs();
		FlowRunner.register("Excel(Input)", ExcelInputComponent.class);
		FlowRunner.register("ExcelInput2", ExcelInput2Component.class);
		FlowRunner.register("ExcelInput3", ExcelInput3Component.class);
		FlowRunner.register("Excel(Output)", ExcelOutputComponent.class);
		FlowRunner.register("ExcelOutput2", ExcelOutput2Component.class);
		FlowRunner.register("ExcelOutput3", ExcelOutput3Component.class);
		FlowRunner.register("ExcelSheetList", ExcelSheetListComponent.class);
		FlowRunner.register("ExcelSheetDelete", ExcelSheetDeleteComponent.class);
	}

	/** A workbook with the title "People" in A1, Ada 3 and Alan 5 below it, and an empty sheet Notes. */
	private static File workbook(String name) throws Exception {
		File f = new File(dir, name);
		try (Workbook wb = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook(); OutputStream os = new FileOutputStream(f)) {
			Sheet s = wb.createSheet("Sheet1");
			s.createRow(0).createCell(0).setCellValue("People");
			Row r = s.createRow(1);
			r.createCell(0).setCellValue("Ada");
			r.createCell(1).setCellValue(3);
			r = s.createRow(2);
			r.createCell(0).setCellValue("Alan");
			r.createCell(1).setCellValue(5);
			wb.createSheet("Notes");
			if (wb instanceof HSSFWorkbook) {
				// JExcelApi takes the write-access user name of a workbook it copies as 56 UTF-16
				// characters whatever the record holds, and writes them back in the JVM's charset:
				// POI's space padding gives 168 UTF-8 bytes for a 112 byte record. Without the
				// record JExcelApi writes its own name.
				((HSSFWorkbook) wb).getInternalWorkbook().getRecords().removeIf(rec -> rec instanceof WriteAccessRecord);
			}
			wb.write(os);
		}
		return f;
	}

	private static String comp(String parts, String body) {
		return "<Component parts=\"" + parts + "\">" + body + "</Component>\n";
	}

	private static String prop(String name, String value) {
		return "<Property name=\"" + name + "\">" + value + "</Property>";
	}

	/** Runs a flow whose Start passes the given bytes on; the run's exception if it failed (or null) and its result. */
	public static FlowWorkInfo runBytes(Project p, byte[] input) throws Exception {
		Flow flow = p.getFlow("Main");
		assertTrue("flow Main compiled", flow != null);
		FlowWorkInfo info = new FlowWorkInfo();
		info.setFlow(flow);
		info.setStream(flow.getStartComponent().getStreamFactory().create(input));
		new FlowWorker().run(info);
		return info;
	}

	/** The result stream of a run with the given input bytes; fails on an exception. */
	public static ExecuteResult run(Project p, byte[] input) throws Exception {
		ExecuteResult result = runBytes(p, input).getExecuteResult();
		if (result.getExceptionCount() > 0) {
			Exception e = result.getException(0);
			Exception root = e instanceof FlowException ? ((FlowException) e).getRootException() : null;
			throw new AssertionError("flow failed: " + e, root != null ? root : e);
		}
		return result;
	}

	private static String input(String name, String parts, String extra, File f) throws Exception {
		Project p = FlowRunner.compile(name, FlowRunner.chain("Main", FlowRunner.output("Binary"),
				comp(parts, prop("LoopProcess", "false") + extra + EMF + TITLE + PEOPLE)));
		return RecordComponentsIT.records(FlowRunner.text(run(p, Files.readAllBytes(f.toPath()))));
	}

	@Test
	public void excelInputReadsXls() throws Exception {
		assertEquals("Ada,3;Alan,5;", input("ExcelIn", "Excel(Input)", prop("ExternalLibrary", "MultiPlatform(Light)"), workbook("in.xls")));
	}

	@Test
	public void excelInputMultiPlatformReadsXls() throws Exception {
		// no ExternalLibrary: the default MultiPlatform library
		assertEquals("Ada,3;Alan,5;", input("ExcelInMP", "Excel(Input)", "", workbook("inmp.xls")));
	}

	@Test
	public void excelInput2ReadsXls() throws Exception {
		assertEquals("Ada,3;Alan,5;", input("ExcelIn2", "ExcelInput2", "", workbook("in2.xls")));
	}

	@Test
	public void excelInput3ReadsXlsx() throws Exception {
		assertEquals("Ada,3;Alan,5;", input("ExcelIn3", "ExcelInput3", "", workbook("in3.xlsx")));
	}

	@Test
	public void excelInput3ReadsXls() throws Exception {
		assertEquals("Ada,3;Alan,5;", input("ExcelIn3Xls", "ExcelInput3", "", workbook("in3.xls")));
	}

	@Test
	public void excelInputReadsTheTitleCell() throws Exception {
		Project p = FlowRunner.compile("ExcelInCell", FlowRunner.chain("Main", FlowRunner.output("Binary"),
				comp("Excel(Input)", prop("LoopProcess", "false") + prop("ExternalLibrary", "MultiPlatform(Light)") + EMF + TITLE + PEOPLE)));
		ExecuteResult r = run(p, Files.readAllBytes(workbook("cell.xls").toPath()));
		assertEquals("People", r.getStream().getStreamVariable("Title").strValue());
	}

	@Test
	public void excelInputRejectsAText() throws Exception {
		Project p = FlowRunner.compile("ExcelInBad", FlowRunner.chain("Main", FlowRunner.output("Binary"),
				comp("ExcelInput2", prop("LoopProcess", "false") + EMF + TITLE + PEOPLE)));
		Exception e = runBytes(p, "no workbook".getBytes(StandardCharsets.UTF_8)).getExecuteResult().getException(0);
		assertTrue(e.toString(), e.getMessage().startsWith(new ExcelInput2Component().getMessage(ExcelInputComponent.M_UNSUPPORTED_XLS) + " : "));
	}

	/** Writes Grace 7 and Emmy 4 with the component into a copy of the test workbook; the sheet as POI reads it. */
	private static String output(String name, String parts, String extra, String file) throws Exception {
		File f = workbook(file);
		Project p = FlowRunner.compile(name, FlowRunner.chain("Main", PEOPLE_CSV,
				comp(parts, prop("FilePath", f.getPath()) + prop("UpdateFile", "false") + extra + EMF + FlowRunner.output("Binary"))));
		byte[] xls = run(p, "Grace,7\nEmmy,4\n".getBytes(StandardCharsets.UTF_8)).getStream().byteValue();
		StringBuilder sb = new StringBuilder();
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xls))) {
			for (Row r : wb.getSheet("Sheet1")) {
				r.forEach(c -> sb.append(c.toString()).append(','));
				sb.setLength(sb.length() - 1);
				sb.append(';');
			}
		}
		return sb.toString();
	}

	private static final String TEAM = "<Property name=\"Cell\"><Row Name=\"Title\" Default=\"Team\"/></Property>";

	@Test
	public void excelOutputWritesACell() throws Exception {
		assertEquals("Team;Grace,7.0;Emmy,4.0;", output("ExcelOut", "Excel(Output)",
				prop("ExternalLibrary", "MultiPlatform(Light)") + TEAM, "out.xls"));
	}

	@Test
	public void excelOutputMultiPlatformWritesXls() throws Exception {
		assertEquals("Team;Grace,7.0;Emmy,4.0;", output("ExcelOutMP", "Excel(Output)", TEAM, "outmp.xls"));
	}

	@Test
	public void excelOutput2WritesXls() throws Exception {
		assertEquals("Team;Grace,7.0;Emmy,4.0;", output("ExcelOut2", "ExcelOutput2", TEAM, "out2.xls"));
	}

	@Test
	public void excelOutput3WritesXlsx() throws Exception {
		assertEquals("Team;Grace,7.0;Emmy,4.0;", output("ExcelOut3", "ExcelOutput3", TEAM, "out3.xlsx"));
	}

	@Test
	public void excelOutput3CopiesASheetWithACommentOnAnEmptyCell() throws Exception {
		// the template sheet has a note on D6, a cell that does not exist; the copy keeps it
		File f = workbook("copy3.xlsx");
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
				OutputStream os = new FileOutputStream(f)) {
			ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
			Comment c = wb.getSheet("Sheet1").createDrawingPatriarch().createCellComment(anchor);
			c.setString(wb.getCreationHelper().createRichTextString("note"));
			c.setAddress(5, 3);
			wb.write(os);
		}
		Project p = FlowRunner.compile("ExcelOut3Copy", FlowRunner.chain("Main", PEOPLE_CSV, comp("ExcelOutput3", prop("FilePath", f.getPath())
				+ prop("UpdateFile", "false") + prop("OutputSheetName", "Copy1") + prop("OutputSheetCreateMode", "Copy") + TEAM + EMF
				+ FlowRunner.output("Binary"))));
		byte[] xlsx = run(p, "Grace,7\nEmmy,4\n".getBytes(StandardCharsets.UTF_8)).getStream().byteValue();
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xlsx))) {
			Sheet s = wb.getSheet("Copy1");
			assertEquals("Team", s.getRow(0).getCell(0).toString());
			assertEquals("note", s.getCellComment(new CellAddress(5, 3)).getString().getString());
		}
	}

	@Test
	public void excelOutputDeletesARecordOfTwoRows() throws Exception {
		// each record takes two rows, Name above N; deleting Ada moves Alan and Grace up
		File f = new File(dir, "delete2rows.xls");
		try (Workbook wb = new HSSFWorkbook(); OutputStream os = new FileOutputStream(f)) {
			Sheet s = wb.createSheet("Sheet1");
			String[] cells = {"Ada", "3", "Alan", "5", "Grace", "7"};
			for (int i = 0; i < cells.length; i++)
				s.createRow(i + 1).createCell(0).setCellValue(cells[i]);
			wb.write(os);
		}
		String emf = "<Property name=\"EMF\"><viewtemplate><component><records>"
				+ "<table name=\"People\" area=\"Sheet1!A2:A20\" recRows=\"2\"><record>"
				+ "<field name=\"Name\" area=\"A\" key=\"Yes\"/><field name=\"N\" area=\"A\" row=\"1\"/>"
				+ "</record></table></records></component></viewtemplate></Property>";
		Project p = FlowRunner.compile("ExcelOutDelete", FlowRunner.chain("Main", PEOPLE_CSV,
				comp("Excel(Output)", prop("FilePath", f.getPath()) + prop("UpdateFile", "false") + prop("Mode", "Delete") + emf + FlowRunner.output("Binary"))));
		byte[] xls = run(p, "Ada,3\n".getBytes(StandardCharsets.UTF_8)).getStream().byteValue();
		StringBuilder sb = new StringBuilder();
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xls))) {
			Sheet s = wb.getSheet("Sheet1");
			for (int i = 1; i <= 6; i++) {
				Row r = s.getRow(i);
				sb.append(r == null || r.getCell(0) == null ? "" : r.getCell(0).toString()).append(';');
			}
		}
		assertEquals("Alan;5;Grace;7;;;", sb.toString());
	}

	@Test
	public void excelSheetList() throws Exception {
		Project p = FlowRunner.compile("SheetList", FlowRunner.chain("Main", FlowRunner.output("Binary"),
				comp("ExcelSheetList", prop("LoopProcess", "false") + FlowRunner.output("Record", "SheetName:String"))));
		assertEquals("Sheet1;Notes;", RecordComponentsIT.records(FlowRunner.text(run(p, Files.readAllBytes(workbook("list.xlsx").toPath())))));
	}

	private static Project sheetDelete(String name, String sheet) throws Exception {
		return FlowRunner.compile(name, FlowRunner.chain("Main", FlowRunner.output("Binary"),
				comp("ExcelSheetDelete", prop("DeleteSheetName", sheet) + FlowRunner.output("Binary"))));
	}

	@Test
	public void excelSheetDelete() throws Exception {
		byte[] xls = run(sheetDelete("SheetDelete", "Notes"), Files.readAllBytes(workbook("delete.xls").toPath())).getStream().byteValue();
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xls))) {
			assertEquals(1, wb.getNumberOfSheets());
			assertEquals("Sheet1", wb.getSheetName(0));
		}
	}

	@Test
	public void excelSheetDeleteRejectsAnUnknownSheet() throws Exception {
		Exception e = runBytes(sheetDelete("SheetDeleteBad", "Missing"), Files.readAllBytes(workbook("delete2.xls").toPath()))
				.getExecuteResult().getException(0);
		// message 1: no such sheet
		FormatComponentsIT.assertError(e, "C1", "1");
	}

	@Test
	public void spreadsheetMapperCalculates() throws Exception {
		// Name and N go to B1 and B2 of the sheet "field" (B2 named Count); C1 and C2 hold formulas
		// on them, read back as Upper and Twice (the designer writes the mappings in no namespace)
		FlowRunner.register("SpreadsheetMapper", ExcelMapperComponent.class);
		String mappings = "<ExcelMappings xmlns=\"\"><Sheet name=\"field\" type=\"field\" inputValueColumn=\"1\" outputValueColumn=\"2\">"
				+ "<Inputs><Field name=\"Name\" location=\"field!B1\"/><Field name=\"N\" location=\"field!B2\" rangeName=\"Count\"/></Inputs>"
				+ "<Outputs><Field name=\"Upper\" location=\"field!C1\"/><Field name=\"Twice\" location=\"field!C2\"/></Outputs>"
				+ "<Cells><Cell row=\"0\" column=\"2\" location=\"C1\" value=\"UPPER(B1)\" type=\"formula\"/>"
				+ "<Cell row=\"1\" column=\"2\" location=\"C2\" value=\"=Count*2\" type=\"formula\"/></Cells></Sheet></ExcelMappings>";
		Project p = FlowRunner.compile("SheetMapper", FlowRunner.chain("Main", PEOPLE_CSV,
				comp("SpreadsheetMapper", prop("Mappings", mappings) + FlowRunner.output("CSV", "Upper:String", "Twice:Integer"))));
		assertEquals("\"ADA\",\"6\"\n\"ALAN\",\"10\"\n", FlowRunner.text(FlowRunner.run(p, "Main", "Ada,3\nAlan,5\n", null)));
	}
}
