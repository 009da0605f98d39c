/*
 * Table model that lists one directory of a HomeNode, one FileInfo per row, with directories first
 * and then names in order. setPath picks the home node and directory, loads the listing and
 * registers the model as a listener on that home's FileManager, so each file event reloads the
 * rows. Files, but never directories, pass through an optional FileInfoFilter. While disabled,
 * setPath and refresh do nothing and the rows stay as they are.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.event.FileManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.FileManagerListener;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * File table model.
 */
public class FileTableModel extends AbstractTableModel
	implements Comparator, FileManagerListener
{
    /**
     * Header labels, in the same order as the four columns of getColumnClass and getValueAt.
     */
    private static final String[] COLUMN_NAMES = {
    	UI.LABEL_NAME, UI.FILEDATE, UI.FILESIZE, UI.LABEL_REVISION};
	private HomeNode _home = null;
	private String _path = null;
	/**
	 * _list holds the current rows, kept sorted by compare after each reload.
	 */
	private List _list = new ArrayList();
	private boolean _bEnabled = true;
	private FileInfoFilter _filter = null;
	private boolean _bFilterEnabled = true;

	public int getColumnCount()
	{
		return 4;
	}
	public Class getColumnClass(int col)
	{
		switch(col)
		{
			case 0: // File name
				return FileInfo.class;
			case 1: // Date
				return Date.class;
			case 2: // Size
				return Long.class;
			case 3: // Revision
				return String.class;
		}
		return super.getColumnClass(col);
	}
	public int getRowCount()
	{
		return _list.size();
	}
    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }
	public boolean isEnabled() { return _bEnabled;}
	public void setEnabled(boolean b) { _bEnabled = b;}
	private FileInfo getFileInfo(int row)
	{
	    if( row < 0 || row >= _list.size() )
	        return null;
	    return (FileInfo) _list.get(row);
	}
	/**
	 * Rows at or past the end yield null; column 2 is null for directories, and column 3 is the
	 * entry's committedRevision property.
	 */
	public Object getValueAt(int row, int column)
	{
		if( row >= _list.size() )
			return null;
		FileInfo info = (FileInfo) _list.get(row);
		Object ret = null;
		switch(column)
		{
			case 0: // File name
			    ret = info;
				break;
			case 1: // Date
				ret = new Date(info.lastModified());
				break;
			case 2: // Size
				if( !info.isDirectory() )
				{
					ret = new Long(info.length());
				}
				break;
			case 3: // Committed revision
			    ret = info.getProperty("committedRevision");
			    break;
		}
		return ret;
	}
	/**
	 * Detaches from the current FileManager and empties the model, firing a structure change.
	 */
	public void setNull()
	{
		if( _home != null )
		{
		    FileManager fm = _home.getFileManager();
		    if( fm != null )
		    {
				fm.removeFileManagerListener(this);
		    }
		}
		_home = null;
		_path = null;
        _list.clear();

        fireTableStructureChanged();
	}
	public void setPath(String path)
	{
	    setPath(_home, path);
	}
	public void setPath(HomeNode hn, String path)
	{
	    if( !_bEnabled )
	        return;
	    // Re-selecting the same home node and an equal path does nothing; path must not be null
	    // since equals is called on it.
	    if( _home == hn && path.equals(_path) )
	        return;
	    
	    if( _home != null )
	    {
		    FileManager fm = _home.getFileManager();
		    if( fm != null )
		    {
				fm.removeFileManagerListener(this);
		    }
	    }
	    
		_home = hn;
		_path = path;

		// The listing is loaded before the listener is attached to the new home; hn must be
		// non-null here because getFileManager is called on it.
		refresh(false);
 
        FileManager fm = hn.getFileManager();
        if( fm != null )
        {
			// Removing first keeps the model from being registered twice when the new home shares
			// the FileManager it already listened to.
			fm.removeFileManagerListener(this);
			fm.addFileManagerListener(this);
        }

	}
	public void refresh(boolean bTree)
	{
	   refresh(bTree, getDirectory());
	}
	public void refresh(boolean bTree, String treeDir)
	{
		if( !_bEnabled )
			return;
	    if( _home == null || !_home.isConnected() )
	        return;
		// bTree only asks the home node to refresh treeDir and leaves the rows untouched; an
		// IOException there is ignored.
		if( bTree )
		{
		    try
            {
                _home.refresh(treeDir);
            } catch (IOException e)
            {
            }
		}
		else
		{
	        // The list is cleared before listing, so an IOException leaves an empty table; the
	        // finally block still fires the change, including on that early return.
	        _list.clear();
	        FileManager manager = _home.getFileManager();
	        try
	        {
	            FileInfo[] fileList = manager.list(_path);
	            for(int i = 0; i < fileList.length; i++)
	            {
	                FileInfo info = fileList[i];
	                if( info.isDirectory())
	                    _list.add(info);
	                else if( isVisibleFile(info) )
	                    _list.add(info);
	            }
	            Collections.sort(_list, this);
	        } catch (IOException e)
	        {
	            return;
	        } finally
	        {
			    fireTableDataChanged();
	        }
		}
	}
	public String getDirectory()
	{
		return _path;
	}
	public HomeNode getHomeNode()
	{
		return _home;
	}
	public FileInfoFilter getFileFilter()
	{
		return _filter;
	}
	public void setFileFilter(FileInfoFilter filter)
	{
		_filter = filter;
	}
	public boolean isFilterEnabled()
	{
	    return _bFilterEnabled;
	}
	public void setFilterEnabled(boolean b)
	{
	    _bFilterEnabled = b;
	}
	private boolean isVisibleFile(FileInfo info)
	{
	    if( _filter == null || !_bFilterEnabled )
	        return true;
	    return _filter.accept(info);
	}
	/**
	 * Directories sort before files; within each group names compare by String.compareTo, so case
	 * matters: for files "Zed" and "abc", 'Z' (90) is less than 'a' (97) and "Zed" comes first.
	 */
	public int compare(Object o1, Object o2)
	{
		FileInfo f1 = (FileInfo) o1;
		FileInfo f2 = (FileInfo) o2;
		int ret = 0;
		if( f1.isDirectory())
		{
			if( !f2.isDirectory())
				ret = -1;
		}
		else if( f2.isDirectory())
			ret = 1;
		if( ret == 0 )
		    ret = f1.getName().compareTo( f2.getName() );
		return ret;
	}
	/**
	 * Every file event reloads the current listing, whatever path the event names.
	 */
	public void fileUpdated(FileManagerEvent e)
	{
	    refresh(false);
	}

    public void fileDeleted(FileManagerEvent e)
    {
	    refresh(false);
    }

    public void directoryMaked(FileManagerEvent e)
    {
	    refresh(false);
    }

    public void fileRenamed(FileManagerEvent e)
    {
	    refresh(false);
    }
    public boolean canDelete(FileInfo info)
    {
        return true;
    }

}
