/*
 * Keeps a java.io.File value together with the settings a file chooser needs: a selection mode and
 * a growable array of FileFilter objects. Only an editor, not a renderer, is registered for the
 * "file" type key at class load. getAdapter returns this object as the FileSelectionInfoProvider,
 * so a file editor reads the mode and filters through that interface.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.FilePropertyEditor;
import com.pelvonia.gui.property.provider.FileSelectionInfoProvider;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.undo.UndoableEdit;

public class FileProperty
        extends		AbstractProperty
        implements	FileSelectionInfoProvider
{
    public static final String PROPERTY_TYPE = "file";

	public String getType()
	{
		return PROPERTY_TYPE;
	}

	static {
        EditorCache.getInstance().registerEditor(PROPERTY_TYPE, FilePropertyEditor.class);
    }

    /**
     * Defaults to JFileChooser.FILES_ONLY; setFileSelectionMode stores any int as given, with no
     * check against the chooser's mode constants.
     */
    private int _selectionMode = JFileChooser.FILES_ONLY;
    /**
     * Null, not an empty array, means no filters. getChoosableFileFilters returns this field
     * itself, so callers must expect null.
     */
    private FileFilter[] _filters = null;

    public FileProperty(PropertyHolder owner, String name)
    {
        super(owner, name);
    }

    public FileProperty(String name)
    {
        super(name);
    }

    public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException
    {
        try
        {
            return doSetValue((File)value, canUndo);
        }
        catch(ClassCastException e)
        {
            throw new PropertyException(e);
        }
    }

    public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException
    {
        return setValue(new File(value), canUndo);
    }

    public FileFilter[] getChoosableFileFilters()
    {
        return _filters;
    }

    public void addChoosableFileFilter(FileFilter filter)
    {
        if ( _filters == null )
        {
            _filters = new FileFilter[] { filter };
        }
        else
        {
            int len = _filters.length;
            // Each add copies the filters into an array one slot longer, so two filters become
            // three with the new one last, which keeps insertion order.
            FileFilter[] tmp = new FileFilter[len + 1];
            System.arraycopy(_filters, 0, tmp, 0, len);
            tmp[len] = filter;
            _filters = tmp;
        }
    }

    public void clearChoosableFileFilters()
    {
        _filters = null;
    }

    public int getFileSelectionMode()
    {
        return _selectionMode;
    }

    public void setFileSelectionMode(int mode)
    {
        _selectionMode = mode;
    }

    public Object getAdapter(Class clazz)
    {
        if( clazz == FileSelectionInfoProvider.class )
        {
            return this;
        }

        return super.getAdapter(clazz);
    }
}
