/*
 * Handles a double click on an editable object: when the object's formula file does not exist yet,
 * copies a template resource into that file's location, then runs SelectFormulaAction on the
 * object. setup supplies the template name from the filename attribute, and the resource is looked
 * up in the package of the object's metadata class name. If the file is missing and no template is
 * configured or found, or copying fails, the action is not run.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.formula.FormulaFile;
import com.pelvonia.asteria.flowbuilder2.formula.SelectFormulaAction;
import com.pelvonia.gui.util.MetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

/**
 * On double click, copies a template file for the object if none exists yet,
 * then opens the formula selection.
 */
public class SelectTemplate extends BaseObjectAdapter implements MetaData {
    
    private static final String A_FILENAME = "filename";
    
    private String _filename = null;
    
    @Override
    public void setup(Element el) {
        _filename = el.getAttribute(A_FILENAME);
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    @Override
    public void onDoubleClick(BaseObjectUndoableEvent e) {
        // Read-only holders get neither a template copy nor the formula selection.
        if (!e.isBaseHolderEditable()) {
            return;
        }
        
        BaseObject obj = e.getBaseObject();
        if (!FormulaFile.isFileExists(obj)) {
            if (_filename == null || _filename.length() == 0) {
                return;
            }
            // The template is a resource in the package of the object's class
            String path = obj.getMetaData().getObjectClassName();
            // The package prefix keeps its trailing dot before dots become slashes, e.g.
            // com.example.Foo with filename t.xml gives com/example/t.xml; a class name without a
            // dot gives idx -1 and just the file name.
            int idx = path.lastIndexOf(".");
            path = path.substring(0, idx + 1).replace('.', '/');
            path += _filename;
            try {
                // The class loader of the object's runtime class resolves the path, so the
                // resource must be visible to it.
                InputStream in = obj.getClass().getClassLoader().getResourceAsStream(path);
                if (in == null) {
                    return;
                }
                try {
                    File file = FormulaFile.getFile(obj);
                    File parent = file.getParentFile();
                    // Missing parent directories are created so FileOutputStream can open the
                    // target file.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[4096];
                        // Copies in 4096-byte chunks until read returns -1 at end of stream; the
                        // nested finally blocks close the output and then the input even when a
                        // write fails.
                        int count = in.read(buf);
                        while (count != -1) {
                            out.write(buf, 0, count);
                            count = in.read(buf);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // On a copy failure the formula selection is skipped.
                return;
            }
        }
        (new SelectFormulaAction(obj)).actionPerformed(null);
    }
}
