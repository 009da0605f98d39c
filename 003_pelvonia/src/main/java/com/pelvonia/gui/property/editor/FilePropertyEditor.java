/*
 * Edits a file path property through a file chooser, which is set up again from the property's
 * FileSelectionInfoProvider each time editing starts. The filters and the selection mode are set
 * before handing over to the inherited path editor.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.provider.FileSelectionInfoProvider;
import com.pelvonia.swing.table.FilePathCellEditor;

import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;

public class FilePropertyEditor extends FilePathCellEditor {

    public FilePropertyEditor() {
        this(null, new JFileChooser());
    }
    
    public FilePropertyEditor(JFileChooser chooser) {
        this(null, chooser);
    }
    
    public FilePropertyEditor(Component parent, JFileChooser chooser) {
        super(parent, chooser);
    }
    
    @Override
    public Component getTableCellEditorComponent(
            JTable table, Object value, boolean isSelected, int row, int column) {

        JFileChooser chooser = getFileChooser();
        // The chooser is reused across edits, so the previous property's filters are cleared
        // first; otherwise they would pile up.
        chooser.resetChoosableFileFilters();
        
        // Without a provider only files can be chosen; a provider supplies both the filters and
        // the mode.
        int mode = JFileChooser.FILES_ONLY;
        FileSelectionInfoProvider fsip = (FileSelectionInfoProvider)
                getProperty().getAdapter(FileSelectionInfoProvider.class);
        if (fsip != null) {
            FileFilter[] filters = fsip.getChoosableFileFilters();
            if (filters != null) {
                for (int i = 0; i < filters.length; i++) {
                    chooser.addChoosableFileFilter(filters[i]);
                }
            }
            mode = fsip.getFileSelectionMode();
        }
        
        chooser.setFileSelectionMode(mode);
        
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
    
}
