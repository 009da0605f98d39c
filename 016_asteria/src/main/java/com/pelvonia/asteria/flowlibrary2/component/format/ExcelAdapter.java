/*
 * Launches an external spreadsheet executable on double click and exchanges a component's settings
 * with it through files in the toolshed directory. preExecute writes the component's EMF document,
 * its field definition and its "Cell" category to three files and records each file's modification
 * time in _timestamps. postExecute reads back only the files whose modification time has moved
 * past the recorded one, applies each as an undoable edit on the event, and then deletes all three
 * files. The launch command is built once and cached through setCommandArray.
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

public class ExcelAdapter extends LaunchExternalApp
{
	private static final String EXCEL_PROPERTIES = "excelbuilder.properties";
	private static final String KEY_EXCEL_PATH = "excel.path";
	private static final String KEY_DIALOG_MSG	= "msg.selectExcel";
	private static final String EMF_FILENAME	= "excelbuilder.emf";
	private static final String FIELD_FILENAME	= "excelbuilder_record.fft";
	private static final String CELL_FILENAME	= "excelbuilder_cell.fft";
	private static final String A_MODE = "mode";
	/**
	 * Set by setup from the element's mode attribute; it decides which connector
	 * getFieldDefinition reads.
	 */
	private boolean _bInput = false;
	/**
	 * Modification times recorded by preExecute, one slot per file: 0 is the EMF file, 1 the field
	 * file and 2 the cell file. postExecute treats a file as edited only when its time is later
	 * than its slot.
	 */
	protected long[] _timestamps = new long[3];
	
	/**
	 * Splits a backslash-separated path and scans the segments from the last one down to index 1,
	 * so the first segment is never checked. The first segment that starts with "office" decides
	 * the result. For example, "c:\apps\office14\app.exe" reaches "office14", parses 14 and
	 * returns true. Paths no longer than six characters return false.
	 */
	public static boolean isExcel2007orLater(String path)
	{
		final String office = "office";
		final int len = office.length();
		if (path != null && path.length() > len)
		{
			String[] paths = path.toLowerCase().split("\\\\");
			for (int i = paths.length - 1; i > 0; i--) 
			{
				if (paths[i].startsWith(office))
				{
					try
					{
						// A suffix that is not a number, such as a bare "office" segment, throws
						// here; the search then stops at the break and the method returns false.
						Integer num = Integer.valueOf(paths[i].substring(len));
						return (num.intValue() >= 12);
					}
					catch (Exception e)
					{
						
					}
					break;
				}
			}
			return false;
		}
		return false;
	}
	
	public void setup(Element el)
	{
		super.setup(el);
		// Matching is case-insensitive, and a missing attribute leaves output mode selected.
		_bInput = "Input".equalsIgnoreCase(el.getAttribute(A_MODE));
	}
	
	protected String[] getExcelParameters(String excelPath) throws IOException
	{
		// Both add-in paths are relative to the working directory. The xla path is returned
		// without checking that the file exists.
		File xlamFile = new File("lib\\PDFBuilder.xlam");
		if (isExcel2007orLater(excelPath) && xlamFile.exists())
		{
			return new String[] { xlamFile.getCanonicalPath() };
		}
		else
		{
			return new String[] { new File("lib\\PDFBuilder.xla").getCanonicalPath() };
		}
	}

	public void onDoubleClick(BaseObjectUndoableEvent e)
	{
		try
		{
			String[] c = getCommandArray();
			// Only the first double click builds the command; later clicks reuse the cached array.
			if (c == null)
			{
				String excelExe = AppUtil.getPropertiesValue(EXCEL_PROPERTIES, KEY_EXCEL_PATH);
				// The stored path is used only if it is non-empty and the file exists; otherwise
				// the user is asked again.
				if (excelExe == null || excelExe.length() == 0 ||
					!new File(excelExe).exists())
				{
					JFileChooser chooser = new JFileChooser();
					chooser.setDialogTitle(AppUtil.getLocalizedPropertiesValue(EXCEL_PROPERTIES, KEY_DIALOG_MSG, "Select Excel.exe"));
					chooser.addChoosableFileFilter(new FileFilter() {
						public boolean accept(File f) {
							if (f.isDirectory()) return true;
							String s = f.getName().toLowerCase();
							return s.endsWith(".exe");
						}
						public String getDescription() {
							return "Exe file(*.exe)";
						}
					});
					// Cancelling the chooser returns without launching anything or saving a path.
					if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
						return;
					excelExe = chooser.getSelectedFile().getAbsolutePath();
					AppUtil.setPropertiesValue(EXCEL_PROPERTIES, KEY_EXCEL_PATH, excelExe);
				}
				// The command is the executable followed by the add-in path, so it has two entries
				// here.
				String[] params = getExcelParameters(excelExe);
				c = new String[params.length + 1];
				c[0] = excelExe;
				for (int i = 0;  i < params.length; i++)
					c[i + 1] = params[i];
				setCommandArray(c);
			}
			super.onDoubleClick(e);
		}
		catch (IOException ex)
		{
			// An IOException from resolving a canonical path ends up here and is shown to the user
			// as an error dialog.
			MessageDialog.showError(ex);
		}
	}
	
	private FieldDefinition getFieldDefinition(Component c)
	{
		// In input mode the field definition comes from the output connector's stream, and
		// otherwise from the input connector's stream.
		if (_bInput)
		{
			ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
			return con.getStreamDefinition().getFieldDefinition();
		}
		else
		{
			ComponentInputConnector con = (ComponentInputConnector)c.getDefaultInputConnector();
			return con.getStreamDefinition().getFieldDefinition();
		}
	}
	
	protected void preExecute(BaseObjectUndoableEvent e) throws Exception
	{
		Component c = (Component)e.getBaseObject();
		File dir = getToolshedDir();
		
		XMLDocumentProperty emfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("EMF"));
		File emfFile = new File(dir, EMF_FILENAME);
		Document doc = emfProp.getDocument();
		if (doc != null)
		{
			// set the emf version as 2.0
			doc.getDocumentElement().setAttribute("version", "2.0");
			OutputStreamByFile os = new OutputStreamByFile(emfFile);
			try {
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				writer.write(doc);
				// If the document is null, no file is written and slot 0 keeps its previous value.
				_timestamps[0] = emfFile.lastModified();
			} finally {
				os.close();
			}
		}
		// write field definition
		FieldDefinition fd = getFieldDefinition(c);
		File fieldFile = new File(dir, FIELD_FILENAME);
		FFTUtil.saveToFile(fd, fieldFile);
		_timestamps[1] = fieldFile.lastModified();
		
		CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
		File cellFile = new File(dir, CELL_FILENAME);
		FFTUtil.saveToFile(cellProp, cellFile);
		_timestamps[2] = cellFile.lastModified();
	}
	
	protected void postExecute(BaseObjectUndoableEvent e, int exitValue) throws Exception
	{
		Component c = (Component)e.getBaseObject();
		File dir = getToolshedDir();
		
		XMLDocumentProperty emfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("EMF"));
		File emfFile = new File(dir, EMF_FILENAME);
		// An unchanged or missing file leaves the property alone, so nothing is added to the undo
		// list.
		if (emfFile.exists() && _timestamps[0] < emfFile.lastModified())
		{
			Document doc = DOMUtil.newInstance().parse(emfFile);
			// remove the emf version attribute
			doc.getDocumentElement().removeAttribute("version");
			UndoableEdit undo = emfProp.setValue(doc);
			if (undo != null) e.addUndo(undo);
		}
		
		FieldDefinition fd = getFieldDefinition(c);
		File fieldFile = new File(dir, FIELD_FILENAME);
		if (fieldFile.exists() && _timestamps[1] < fieldFile.lastModified())
		{
			UndoableEdit undo = FFTUtil.assignTo(fieldFile, fd);
			if (undo != null) e.addUndo(undo);
		}
		
		CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
		File cellFile = new File(dir, CELL_FILENAME);
		if (cellFile.exists() && _timestamps[2] < cellFile.lastModified())
		{
			UndoableEdit undo = FFTUtil.assignTo(cellFile, cellProp);
			if (undo != null) e.addUndo(undo);
		}
		
		// The files are deleted whether or not anything was read back, so the next run starts from
		// fresh copies.
		emfFile.delete();
		fieldFile.delete();
		cellFile.delete();
	}
}
