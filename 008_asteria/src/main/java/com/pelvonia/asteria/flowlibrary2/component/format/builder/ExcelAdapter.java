/*
 * Launches Excel with an add-in so the user can edit a component's format definition, and reads
 * the edits back. On double-click it finds the Excel executable, either from a properties file or
 * by asking the user and saving the choice. It then builds and caches a command array made of the
 * executable plus the add-in path. preExecute writes the EMF document, the field definition and
 * the cell property to three files in the toolshed directory and records their modification times
 * in _timestamps. postExecute, which relies on those times, reimports only the files that changed,
 * records undo edits on the event, and then deletes all three files.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.builder;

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
 * ExcelBuilder 와 연동하기 위한 플러그인
 */
public class ExcelAdapter extends LaunchExternalApp
{
    /**
     * Properties file that stores the Excel executable path and the localized title for the
     * chooser dialog.
     */
    private static final String EXCEL_PROPERTIES = "excelbuilder.properties";
    private static final String KEY_EXCEL_PATH = "excel.path";
    private static final String KEY_DIALOG_MSG = "msg.selectExcel";

    /**
     * The same three names are used in preExecute to write the files and in postExecute to read
     * and delete them.
     */
    private static final String EMF_FILENAME = "excelbuilder.emf";
    private static final String FIELD_FILENAME = "excelbuilder_record.fft";
    private static final String CELL_FILENAME = "excelbuilder_cell.fft";

    /**
     * Attribute of the setup element; the value "Input", in any case, switches which connector
     * supplies the field definition.
     */
    private static final String A_MODE = "mode";

    /**
     * Set from the mode attribute in setup and read only in getFieldDefinition.
     */
    private boolean _bInput = false;


    public ExcelAdapter()
    {
    }

    /**
     * Set right after each file is written; postExecute treats a file as edited only if its time
     * is later. If the EMF document is null, slot 0 keeps its previous value, which is zero on
     * first use.
     */
    protected long[] _timestamps = new long[3]; // 1) EMF, 2) Field, 3) Cell

    /**
     * Lowercases the path, splits it on backslashes and scans the segments from last to second;
     * the first segment that starts with "office" decides. For example, "c:\program
     * files\microsoft office\office12\excel.exe" gives "office12", whose number 12 is at least 12,
     * so the result is true.
     */
    public static boolean isExcel2007orLater(String path)
    {
        String office = "office";
        int len = office.length();
        // The path must be longer than the six characters of "office".
        if(path != null && path.length() > len)
        {
            String[] paths = path.toLowerCase().split("\\\\");
            for(int i = paths.length-1 ; i > 0 ; i--)
            {
                if(paths[i].startsWith(office))
                {
                    try
                    {
                        // A segment that is exactly "office" or has a non-numeric suffix, such as
                        // "offices", throws here and yields false.
                        Integer num = Integer.valueOf(paths[i].substring(len));
                        return num.intValue() >= 12;
                    }
                    catch(Exception e)
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }


    @Override
    public void setup(Element el)
    {
        // The base setup runs first, then the mode attribute is read from the same element.
        super.setup(el);

        _bInput = "Input".equalsIgnoreCase(el.getAttribute(A_MODE));
    }

    /**
     * Chooses lib\ExcelBuilder.xlam only for Excel 2007 or later and only when that file exists;
     * otherwise it uses the .xla. Both paths are relative to the working directory and are made
     * canonical for the command line.
     */
    protected String[] getExcelParameters(String excelPath) throws IOException
    {
        File xlamFile = new File("lib\\ExcelBuilder.xlam");
        if(isExcel2007orLater(excelPath) && xlamFile.exists())
            return new String[] {xlamFile.getCanonicalPath()};

        return new String[] {new File("lib\\ExcelBuilder.xla").getCanonicalPath()};
    }

    @Override
    public void onDoubleClick(BaseObjectUndoableEvent e)
    {
        try
        {
            // The array is built only once; later double-clicks reuse it, so a changed property
            // file is not reread.
            String[] c = getCommandArray();
            if (c == null)
            {
                String excelExe =
                    AppUtil.getPropertiesValue(EXCEL_PROPERTIES, KEY_EXCEL_PATH);

                // The user is asked to choose when the stored path is missing, empty or names a
                // file that does not exist.
                if (excelExe == null || excelExe.length() == 0 || !new File(excelExe).exists())
                {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setDialogTitle(
                        AppUtil.getLocalizedPropertiesValue(EXCEL_PROPERTIES,
                                                            KEY_DIALOG_MSG,
                                                            "Select Excel.exe"));
                    // Directories are accepted so that the user can navigate to the folder holding
                    // the .exe.
                    chooser.addChoosableFileFilter(new FileFilter()
                    {
                        public boolean accept(File f)
                        {
                            if(f.isDirectory()) return true;
                            String s = f.getName().toLowerCase();
                            return s.endsWith(".exe");
                        }
                        public String getDescription()
                        {
                            return "Exe file(*.exe)";
                        }
                    });

                    // Cancelling the dialog aborts the launch and leaves the property and the
                    // command unchanged.
                    if(chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;

                    excelExe = chooser.getSelectedFile().getAbsolutePath();

                    // 사용자가 선택한 excel.exe 경로를 속성파일에 기록
                    AppUtil.setPropertiesValue(EXCEL_PROPERTIES,
                                               KEY_EXCEL_PATH,
                                               excelExe);
                }

                // For example, this yields {selected exe path, canonical path of
                // lib\ExcelBuilder.xla} for an older Excel.
                String[] params = getExcelParameters(excelExe);

                c = new String[1+params.length];
                c[0] = excelExe;
                for(int i = 0 ; i < params.length ; ++i)
                    c[1+i] = params[i];

                setCommandArray(c);
            }
            super.onDoubleClick(e);
        }
        catch (IOException ex)
        {
            // Failures while building canonical paths are reported in an error dialog instead of
            // launching.
            MessageDialog.showError(ex);
        }
    }


    private FieldDefinition getFieldDefinition(Component c)
    {
        // In Input mode the definition comes from the default output connector; otherwise it comes
        // from the default input connector.
        if(_bInput)
        {
            ComponentOutputConnector con = (ComponentOutputConnector) c.getDefaultOutputConnector();
            return con.getStreamDefinition().getFieldDefinition();
        }
        else
        {
            ComponentInputConnector con = (ComponentInputConnector) c.getDefaultInputConnector();
            return con.getStreamDefinition().getFieldDefinition();
        }
    }

    protected void preExecute(BaseObjectUndoableEvent e) throws Exception
    {
        Component c = (Component) e.getBaseObject();
        File dir = getToolshedDir();

        //EMF 파일 생성
        XMLDocumentProperty emfProp = (XMLDocumentProperty) PropertyUtil.getNakedProperty(c.getProperty("EMF"));
        File emfFile = new File(dir, EMF_FILENAME);
        Document doc = emfProp.getDocument();
        if(doc != null)
        {
            // The root is marked version 2.0 before writing; postExecute strips the attribute from
            // the document it reads back.
            doc.getDocumentElement().setAttribute("version", "2.0");

            OutputStreamByFile os = new OutputStreamByFile(emfFile);
            try
            {
                XMLWriter writer = new XMLWriter(os);
                writer.setIndent(true);
                writer.write(doc);

                _timestamps[0] = emfFile.lastModified();
            }
            finally
            {
                // The stream is closed in finally so that the file is released even if writing
                // throws.
                os.close();
            }
        }

        //필드 파일 생성
        FieldDefinition fd = getFieldDefinition(c);
        File fieldFile = new File(dir, FIELD_FILENAME);
        FFTUtil.saveToFile(fd, fieldFile);
        _timestamps[1] = fieldFile.lastModified();

        //셀 파일 생성
        CategoryProperty cellProp = (CategoryProperty) c.getAdditionalProperty("Cell");
        File cellFile = new File(dir, CELL_FILENAME);
        FFTUtil.saveToFile(cellProp, cellFile);
        _timestamps[2] = cellFile.lastModified();
    }


    /**
     * Every change applied here returns an undo edit that is added to the event, so the whole
     * Excel session can be undone.
     */
    protected void postExecute(BaseObjectUndoableEvent e, int exitValue) throws Exception
    {
        Component c = (Component) e.getBaseObject();
        File dir = getToolshedDir();

        // EMF 수정정보를 읽어옴
        XMLDocumentProperty emfProp = (XMLDocumentProperty) PropertyUtil.getNakedProperty(c.getProperty("EMF"));
        File emfFile = new File(dir, EMF_FILENAME);
        // The comparison is strict: a file whose time equals the recorded one counts as unedited
        // and is not reimported.
        if (emfFile.exists() && _timestamps[0] < emfFile.lastModified())
        {
            Document doc = DOMUtil.newInstance().parse(emfFile);
            doc.getDocumentElement().removeAttribute("version");

            UndoableEdit undo = emfProp.setValue(doc);
            if(undo != null) e.addUndo(undo);
        }

        // Field 수정정보를 읽어옴
        FieldDefinition fd = getFieldDefinition(c);
        File fieldFile = new File(dir, FIELD_FILENAME);
        if(fieldFile.exists() && _timestamps[1] < fieldFile.lastModified())
        {
            UndoableEdit undo = FFTUtil.assignTo(fieldFile, fd);
            if(undo != null) e.addUndo(undo);
        }

        // Cell 정보를 읽어옴
        CategoryProperty cellProp = (CategoryProperty) c.getAdditionalProperty("Cell");
        File cellFile = new File(dir, CELL_FILENAME);
        if(cellFile.exists() && _timestamps[2] < cellFile.lastModified())
        {
            UndoableEdit undo = FFTUtil.assignTo(cellFile, cellProp);
            if(undo != null) e.addUndo(undo);
        }

        // 임시파일 삭제
        emfFile.delete();
        // All three files are removed whether or not they changed, and the delete results are
        // ignored.
        fieldFile.delete();
        cellFile.delete();
    }
}
