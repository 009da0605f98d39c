/*
 * Stand-in for com.extentech.ExtenXLS.WorkBookHandle of ExtenXLS (Extentech), a commercial Excel
 * library that no public registry serves. Only the members the project calls are present; the
 * workbook is an Apache POI one (HSSF or XSSF through WorkbookFactory, a new one is HSSF).
 */
package com.extentech.ExtenXLS;

import com.extentech.formats.XLS.CellNotFoundException;
import com.extentech.formats.XLS.WorkBookException;
import com.extentech.formats.XLS.WorkSheetNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkBookHandle {

	public static final int ALLOWDUPES = 0;
	public static final int SHAREDUPES = 1;
	public static final int STRING_ENCODING_AUTO = 0;
	/** Formula cells are evaluated whenever they are read and before the workbook is written. */
	public static final int CALCULATE_ALWAYS = 0;
	/** Formula cells keep their last results until calculateFormulas is called. */
	public static final int CALCULATE_EXPLICIT = 1;

	final Workbook wb;
	private int calcMode = CALCULATE_ALWAYS;
	private FormulaEvaluator evaluator;
	private boolean changed;
	/** The styles pack() made, by base style and attributes, so equal formats share one style. */
	final Map<String, CellStyle> packedStyles = new HashMap<String, CellStyle>();

	/**
	 * A new workbook without sheets.
	 */
	public WorkBookHandle() {
		wb = new HSSFWorkbook();
	}

	/**
	 * Reads a .xls or .xlsx workbook; bytes that hold none give WorkBookException.
	 */
	public WorkBookHandle(byte[] bytes) {
		try {
			wb = WorkbookFactory.create(new ByteArrayInputStream(bytes));
		} catch (IOException | RuntimeException e) {
			throw new WorkBookException(String.valueOf(e.getMessage()), WorkBookException.UNREADABLE);
		}
	}

	/** Called after any change of a cell, so the next evaluation does not use stale results. */
	void changed() {
		changed = true;
	}

	FormulaEvaluator evaluator() {
		if (evaluator == null) {
			evaluator = wb.getCreationHelper().createFormulaEvaluator();
		} else if (changed) {
			evaluator.clearAllCachedResultValues();
		}
		changed = false;
		return evaluator;
	}

	boolean calculatesAlways() {
		return calcMode != CALCULATE_EXPLICIT;
	}

	public WorkSheetHandle[] getWorkSheets() {
		WorkSheetHandle[] sheets = new WorkSheetHandle[wb.getNumberOfSheets()];
		for (int i = 0; i < sheets.length; i++) {
			sheets[i] = new WorkSheetHandle(this, wb.getSheetAt(i));
		}
		return sheets;
	}

	public int getNumWorkSheets() {
		return wb.getNumberOfSheets();
	}

	public WorkSheetHandle getWorkSheet(String name) throws WorkSheetNotFoundException {
		Sheet sheet = wb.getSheet(name);
		if (sheet == null) {
			throw new WorkSheetNotFoundException(name);
		}
		return new WorkSheetHandle(this, sheet);
	}

	public WorkSheetHandle createWorkSheet(String name) {
		return new WorkSheetHandle(this, wb.createSheet(name));
	}

	public WorkSheetHandle copyWorkSheet(String from, String to) throws WorkSheetNotFoundException {
		int index = wb.getSheetIndex(from);
		if (index < 0) {
			throw new WorkSheetNotFoundException(from);
		}
		Sheet copy = wb.cloneSheet(index);
		wb.setSheetName(wb.getSheetIndex(copy), to);
		return new WorkSheetHandle(this, copy);
	}

	/**
	 * POI keeps every text in one shared string table and picks each string's encoding itself,
	 * so duplicates are always shared: the mode changes nothing.
	 */
	public void setDupeStringMode(int mode) {
	}

	/**
	 * POI picks the encoding of each string itself (see setDupeStringMode).
	 */
	public void setStringEncodingMode(int mode) {
	}

	/**
	 * CALCULATE_EXPLICIT keeps formula results until calculateFormulas; any other mode
	 * evaluates formulas when they are read.
	 */
	public void setFormulaCalculationMode(int mode) {
		calcMode = mode;
	}

	public void calculateFormulas() {
		evaluator().evaluateAll();
	}

	public NameHandle createNamedRange(String name, String location) {
		Name n = wb.createName();
		n.setNameName(name);
		n.setRefersToFormula(location);
		return new NameHandle(this, n);
	}

	public NameHandle getNamedRange(String name) throws CellNotFoundException {
		Name n = wb.getName(name);
		if (n == null) {
			throw new CellNotFoundException(name);
		}
		return new NameHandle(this, n);
	}

	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			write(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/**
	 * Writes the workbook in its own format. In CALCULATE_ALWAYS mode formula results are
	 * evaluated first; where POI cannot evaluate them, Excel is asked to on opening.
	 */
	public void write(OutputStream out) throws IOException {
		if (calculatesAlways()) {
			try {
				evaluator().evaluateAll();
			} catch (RuntimeException e) {
				wb.setForceFormulaRecalculation(true);
			}
		}
		wb.write(out);
	}

	/**
	 * Writes an .xlsx workbook; a .xls one gives IOException.
	 */
	public void writeXLSXBytes(OutputStream out) throws Exception {
		if (!(wb instanceof XSSFWorkbook)) {
			throw new IOException("not an xlsx workbook");
		}
		write(out);
	}
}
