/*
 * Runs Excel with an add-in as an external editor for a component. The first double-click resolves
 * the Excel path from a properties file, or asks for it with a file chooser and saves the choice,
 * and then caches the command line. preExecute writes the component's EMF document, field
 * definition and cell properties to three files in the toolshed directory and records their
 * modification times. postExecute reads back only the files that changed, adds an undo edit for
 * each, and deletes all three. The timestamps are shared between the two calls, so preExecute must
 * run before postExecute on the same instance.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.XMLDocumentProperty;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExcelAdapter extends LaunchExternalApp
{
	private static final String EXCEL_PROPERTIES = "excelbuilder.properties";
	private static final String KEY_EXCEL_PATH = "excel.path";
	private static final String KEY_DIALOG_MSG = "msg.selectExcel";
	private static final String EMF_FILENAME = "excelbuilder.emf";
	private static final String FIELD_FILENAME = "excelbuilder_record.fft";
	private static final String CELL_FILENAME = "excelbuilder_cell.fft";

	private static final String A_MODE = "mode";
	
	/**
	 * In input mode the field definition comes from the default output connector; otherwise it
	 * comes from the default input connector.
	 */
	private boolean _bInput = false;
	protected long[] _timestamps = new long[3];
	
	/**
	 * Walks the backslash-separated path from its last element toward the second and uses the
	 * first element that begins with "office"; the rest of that element is read as the version.
	 * For "c:\program files\microsoft office\office12\excel.exe" the match is "office12", giving
	 * 12, so the result is true; a rest that is not a number gives false.
	 */
	public static boolean isExcel2007orLater(String path)
	{
		String office = "office";
		int len = office.length();
		
		if(path == null || path.length() <= len) return false;
		
		String paths[] = path.toLowerCase().split("\\\\");
		
		for(int i = paths.length - 1; i > 0; i--) // path element starting with "office"
		{
			if(paths[i].startsWith(office))
			{
				try
				{
				Integer num = Integer.valueOf(paths[i].substring(len));  // version number after "office"
				return (num.intValue() >= 12);
				}
				catch(Exception e)
				{
					return false;
				}
			}
		}
		
		return false;
	}
	
	public void setup(Element el)
	{
		super.setup(el);
		_bInput = "Input".equalsIgnoreCase(el.getAttribute(A_MODE));
	}
	
	protected String[] getExcelParameters(String excelPath)
	{
		// Paths are relative to the working directory; the .xlam add-in is used only for version
		// 12 or later and only when that file exists, otherwise the .xla add-in is used.
		String xlam = "lib\\ExcelBuilder.xlam";
		if(isExcel2007orLater(excelPath) && new File(xlam).exists())
		{
			return new String[] {xlam};
		}
		
		return new String[] {"lib\\ExcelBuilder.xla"};
	}

	public void onDoubleClick(BaseObjectUndoableEvent e)
	{
		//
		// first, check excelPath
		//
		String[] c = getCommandArray();
		
		// A cached command array skips the lookup, so the path is resolved once per instance.
		if(c == null)
		{
			String excelExe = AppUtil.getPropertiesValue(EXCEL_PROPERTIES, KEY_EXCEL_PATH);
			
			// A path that is blank or points to a missing file opens the chooser; cancelling
			// returns without launching.
			if(excelExe == null || excelExe.length() == 0 || !new File(excelExe).exists())
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle(AppUtil.getLocalizedPropertiesValue(EXCEL_PROPERTIES, KEY_DIALOG_MSG, "Select Excel.exe"));
				
				chooser.addChoosableFileFilter(new FileFilter()
					{
						public boolean accept(File f)
						{
							if (f.isDirectory()) return true;
							
							String s = f.getName().toLowerCase();
							return s.endsWith(".exe");
						}
					
						public String getDescription()
						{
							return "Exe file(*.exe)";
						}
					});

				if(chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
				excelExe = chooser.getSelectedFile().getAbsolutePath();

				AppUtil.setPropertiesValue(EXCEL_PROPERTIES, KEY_EXCEL_PATH, excelExe);
			}
			
			String[] params = getExcelParameters(excelExe);
			// The command is the executable followed by the add-in paths; with the single path
			// returned here, the array holds two entries.
			c = new String[params.length + 1];
			c[0] = excelExe;
			
			for(int i = 0; i < params.length; i++)
			{
				c[i + 1] = params[i];
			}
			
			setCommandArray(c);
		}

		super.onDoubleClick(e);
	}

	private FieldDefinition getFieldDefinition(Component c)
	{
		if(_bInput)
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
		
		//
		// Component EMF
		//
		XMLDocumentProperty emfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("EMF"));
		File emfFile = new File(dir, EMF_FILENAME);
		Document doc = emfProp.getDocument();
		
		if(doc != null)
		{
			// The version attribute is set before writing and removed again when the file is read
			// back in postExecute.
			doc.getDocumentElement().setAttribute("version", "2.0");
			OutputStreamByFile os = new OutputStreamByFile(emfFile);
			
			try
			{
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				writer.write(doc);
				
				// Each timestamp is taken right after its file is written, and postExecute applies
				// a file only if its time is later.
				_timestamps[0] = emfFile.lastModified();
			}
			finally
			{
				os.close();
			}
		}
		
		//
		// Component field structure
		//
		FieldDefinition fd = getFieldDefinition(c);
		File fieldFile = new File(dir, FIELD_FILENAME);
		FFTUtil.saveToFile(fd, fieldFile);
		_timestamps[1] = fieldFile.lastModified();

		//
		// Cell properties
		//
		CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
		File cellFile = new File(dir, CELL_FILENAME);
		FFTUtil.saveToFile(cellProp, cellFile);
		_timestamps[2] = cellFile.lastModified();
	}
	
	protected void postExecute(BaseObjectUndoableEvent e, int exitValue) throws Exception
	{
		Component c = (Component)e.getBaseObject();
		File dir = getToolshedDir();
		
		//
		// Component EMF
		//
		XMLDocumentProperty emfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("EMF"));
		File emfFile = new File(dir, EMF_FILENAME);
		
		// A file that Excel left untouched keeps its recorded time and is skipped, so no undo edit
		// is added for it.
		if(emfFile.exists() && _timestamps[0] < emfFile.lastModified())
		{
			Document doc = DOMUtil.newInstance().parse(emfFile);
			doc.getDocumentElement().removeAttribute("version");
			// setValue may return null, and then no undo is recorded.
			UndoableEdit undo = emfProp.setValue(doc);
			if(undo != null)
			{
				e.addUndo(undo);
			}
		}

		//
		// Component field structure
		//
		FieldDefinition fd = getFieldDefinition(c);
		File fieldFile = new File(dir, FIELD_FILENAME);
		
		if(fieldFile.exists() && _timestamps[1] < fieldFile.lastModified())
		{
			UndoableEdit undo = FFTUtil.assignTo(fieldFile, fd);
			
			if(undo != null)
			{
				e.addUndo(undo);
			}
		}

		//
		// Cell properties
		//
		CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
		File cellFile = new File(dir, CELL_FILENAME);
		
		if(cellFile.exists() && _timestamps[2] < cellFile.lastModified())
		{
			UndoableEdit undo = FFTUtil.assignTo(cellFile, cellProp);
			
			if(undo != null)
			{
				e.addUndo(undo);
			}
		}

		// All three files are deleted after reading, whether or not they changed.
		emfFile.delete();
		fieldFile.delete();
		cellFile.delete();
	}
}
