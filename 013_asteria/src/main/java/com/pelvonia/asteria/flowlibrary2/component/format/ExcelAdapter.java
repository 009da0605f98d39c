/*
 * Lets a builder component be edited in an external spreadsheet program that is launched with an
 * add-in file. On double-click it works out the command line and caches it, asking the user once
 * for the executable and storing the choice in a properties file. Before the launch, preExecute
 * writes the component's EMF document, its field definition and its "Cell" property into three
 * fixed files in the toolshed directory and records each file's modification time. postExecute
 * then reads back only the files whose time moved past the recorded one, adds each resulting
 * change to the event as an undo, and deletes all three files.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.FFTUtil;
import com.pelvonia.asteria.flowbuilder2.plugin.LaunchExternalApp;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.XMLDocumentProperty;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 실행 시, 별도의 외부 프로그램으로 Launching
 */
public class ExcelAdapter extends LaunchExternalApp {
	private static final String EXCEL_PROPERTIES = "excelbuilder.properties";
	private static final String KEY_EXCEL_PATH = "excel.path";
	private static final String KEY_DIALOG_MSG = "msg.selectExcel";
	
	
	/**
	 * Fixed file names in the toolshed directory. The external program and postExecute find the
	 * exported data by these names.
	 */
	private static final String EMF_FILENAME = "excelbuilder.emf";
	private static final String FIELD_FILENAME = "excelbuilder_record.fft";
	private static final String CELL_FILENAME = "excelbuilder_cell.fft";
	
	
	private static final String A_MODE = "mode";
	
	/**
	 * Set from the "mode" attribute. When true, the field definition comes from the output
	 * connector; otherwise it comes from the input connector.
	 */
	private boolean _bInput = false;
	
	/**
	 * Modification times recorded at export: index 0 for the EMF file, 1 for the field file, 2 for
	 * the cell file. postExecute imports a file only when its time is later than the recorded one.
	 */
	protected long[] _timestamps = new long[3];
	
	/**
	 * Looks for a backslash-separated path segment that starts with "office" and reads the number
	 * after it. For example, "c:\apps\Office14\excel.exe" is lowercased and split. "excel.exe" is
	 * checked first, then "office14", which gives 14, and 14 >= 12 returns true.
	 */
	public static boolean isExcel2007orLater(String excelPath) {
		final String office = "office";
		final int len = office.length();
		
		// A path no longer than "office" cannot contain a segment like "office12".
		if (excelPath == null || excelPath.length() <= len) {
			return false;
		}
		
		String[] paths = excelPath.toLowerCase().split("\\\\");
		
		// The scan runs from the last segment down to index 1, so the first segment, such as a
		// drive, is never tested. The nearest matching segment alone decides the result.
		for(int i = paths.length-1; i > 0; i--) {
			if (paths[i].startsWith(office)) {
				try {
					// A bare "office" segment leaves an empty suffix, and a segment like "officex"
					// leaves a non-numeric one; both throw and give false.
					Integer num = Integer.valueOf(paths[i].substring(len));
					return (num.intValue() >= 12);
				} catch(Exception e) {
					return false;
				}
			}
		}
		
		return false;
	}
	
	public void setup(Element el) {
		super.setup(el);
		// The match ignores case, so "input" also works; a missing or different mode means output
		// mode.
		_bInput = "Input".equalsIgnoreCase(el.getAttribute(A_MODE));
	}
	
	/**
	 * Returns the add-in file passed to the program. The .xlam file is used only when the version
	 * test passes and the file exists; otherwise the .xla file is used. Both paths are relative to
	 * the working directory and are made canonical.
	 */
	protected String[] getExcelParameters(String excelPath) throws IOException {
		File xlamFile = new File("lib\\PDFBuilder.xlam");
		
		if (isExcel2007orLater(excelPath) && xlamFile.exists()) {
			return new String[] { xlamFile.getCanonicalPath() };
		}
		
		return new String[] { new File("lib\\PDFBuilder.xla").getCanonicalPath() };
	}
	
	public void onDoubleClick(BaseObjectUndoableEvent e) {
		try {
			// The command array is built only once and then cached by setCommandArray, so later
			// double-clicks reuse the same executable.
			String[] c = getCommandArray();
			if (c == null) {
				String excelExe = AppUtil.getPropertiesValue(EXCEL_PROPERTIES, KEY_EXCEL_PATH);
				
				// The user is asked for the executable when the stored path is missing, empty or
				// no longer exists.
				if (excelExe == null || excelExe.length() == 0 || (new File(excelExe)).exists() == false) {
					JFileChooser chooser = new JFileChooser();
					chooser.setDialogTitle(AppUtil.getLocalizedPropertiesValue(EXCEL_PROPERTIES, KEY_DIALOG_MSG, "Select Excel.exe"));
					chooser.addChoosableFileFilter(new FileFilter(){
						public boolean accept(File f) {
							if (f.isDirectory()) return true;
							
							String s = f.getName().toLowerCase();
							return s.endsWith(".exe");
						}

						public String getDescription() {
							return "Exe file(*.exe)";
						}});
					
					// Cancelling the chooser returns without caching or launching anything.
					if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
					
					excelExe = chooser.getSelectedFile().getAbsolutePath();
					// The chosen path is saved so that later sessions skip the chooser.
					AppUtil.setPropertiesValue(EXCEL_PROPERTIES, KEY_EXCEL_PATH, excelExe);
				}
				
				String[] params = getExcelParameters(excelExe);
				
				// Builds the command line as the executable followed by the add-in path(s). For
				// example, with one add-in the array has two entries.
				c = new String[params.length + 1];
				c[0] = excelExe;
				for(int i = 0; i < params.length; i++) c[i+1] = params[i];
				
				setCommandArray(c);
			}
			
			// The launch is delegated to the base class; preExecute and postExecute are expected
			// to run around it.
			super.onDoubleClick(e);
		} catch(IOException ex) {
			// A failure to resolve the add-in's canonical path is shown to the user instead of
			// being propagated.
			MessageDialog.showError(ex);
		}
	}
	
	/**
	 * In input mode the component produces records, so the output connector's definition is the
	 * one exchanged; otherwise the input connector's definition is used.
	 */
	private FieldDefinition getFieldDefinition(Component c) {
		if (_bInput) {
			ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
			return con.getStreamDefinition().getFieldDefinition();
		} else {
			ComponentInputConnector con = (ComponentInputConnector)c.getDefaultInputConnector();
			return con.getStreamDefinition().getFieldDefinition();
		}
	}

	/**
	 * Exports three files and records their modification times so that postExecute can tell which
	 * ones the external program changed.
	 */
	protected void preExecute(BaseObjectUndoableEvent e) throws Exception {
		Component c = (Component)e.getBaseObject();
		
		File dir = getToolshedDir();
		
		// EMF Property Export
		XMLDocumentProperty emfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("EMF"));
		
		File emfFile = new File(dir, EMF_FILENAME);
		
		Document doc = emfProp.getDocument();
		// With no EMF document, no file is written and _timestamps[0] keeps its earlier value.
		if (doc != null) {
			// The "version" attribute is added for the external file only; postExecute removes it
			// again on import.
			doc.getDocumentElement().setAttribute("version", "2.0");
			
			OutputStreamByFile os = new OutputStreamByFile(emfFile);
			try {
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				writer.write(doc);
				
				// The time is taken after writing, so only a later save by the external program
				// counts as a change.
				_timestamps[0] = emfFile.lastModified();
			} finally {
				os.close();
			}
		}
		
		// FieldDefinition Export
		FieldDefinition fd = getFieldDefinition(c);
		File fieldFile = new File(dir, FIELD_FILENAME);
		// The field and cell files are always written, unlike the EMF file.
		FFTUtil.saveToFile(fd, fieldFile);
		
		_timestamps[1] = fieldFile.lastModified();
		
		// Cell Property Export
		CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
		
		File cellFile = new File(dir, CELL_FILENAME);
		FFTUtil.saveToFile(cellProp, cellFile);
		
		_timestamps[2] = cellFile.lastModified();
	}

	/**
	 * Imports each file whose modification time is later than the one recorded in preExecute,
	 * turning every change into an undo on the event, and then deletes the three files. If an
	 * import throws, the deletes are not reached.
	 */
	protected void postExecute(BaseObjectUndoableEvent e, int exitValue) throws Exception {
		Component c = (Component)e.getBaseObject();
		
		File dir = getToolshedDir();
		
		// EMF Property Rebuild
		XMLDocumentProperty emfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("EMF"));
		
		File emfFile = new File(dir, EMF_FILENAME);
		if (emfFile.exists() && _timestamps[0] < emfFile.lastModified()) {
			Document doc = DOMUtil.newInstance().parse(emfFile);
			// Removes the attribute added on export so that the stored document matches its
			// pre-export shape.
			doc.getDocumentElement().removeAttribute("version");
			
			UndoableEdit undo = emfProp.setValue(doc);
			// A null result means no undoable change was made, so nothing is recorded.
			if (undo != null) e.addUndo(undo);
		}
		
		
		// FieldDefinition
		FieldDefinition fd = getFieldDefinition(c);
		File fieldFile = new File(dir, FIELD_FILENAME);

		
		if (fieldFile.exists() && _timestamps[1] < fieldFile.lastModified()) {
			// The changed field file is assigned back into the live field definition, and any undo
			// from that is recorded on the event.
			UndoableEdit undo = FFTUtil.assignTo(fieldFile, fd);
			if (undo != null) e.addUndo(undo);
		}

		// Cell Property Import
		CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
		
		File cellFile = new File(dir, CELL_FILENAME);
		if (cellFile.exists() && _timestamps[2] < cellFile.lastModified()) {
			UndoableEdit undo = FFTUtil.assignTo(cellFile, cellProp);
			if (undo != null) e.addUndo(undo);
		}

		// The files are deleted whether or not they were imported, so the next preExecute always
		// starts fresh.
		emfFile.delete();
		fieldFile.delete();
		cellFile.delete();
	}
}
