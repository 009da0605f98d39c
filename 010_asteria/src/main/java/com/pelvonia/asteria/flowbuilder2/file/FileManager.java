/*
 * Abstract file store for the flow builder. Subclasses supply listing, loading, locking, search,
 * download, file choosers, version-control commands and the protected do-steps for mkdir, delete,
 * save, copy and rename. Each public mutating method calls its do-step, and when that step
 * succeeds it notifies every registered FileManagerListener through one private dispatcher using a
 * numeric event id; save always notifies, since its step returns nothing. Listeners can also veto
 * deletion through canDelete. Static helpers map a file name's extension to a FILE_ type code.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.event.FileManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.FileManagerListener;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.search.SearchOption;
import com.pelvonia.asteria.repository.search.SearchResult;
import com.pelvonia.asteria.vc.command.Command;
import com.pelvonia.asteria.vc.command.CommandResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.event.EventListenerList;

public abstract class FileManager {
    /**
     * Codes returned by getFileType; FileNodeComparator sorts files of different types by these
     * numbers in ascending order.
     */
    public static final int FILE_PROJECT = 1;
    public static final int FILE_FUNCTIONLIB = 2;
    public static final int FILE_SCENARIO = 3;
    public static final int FILE_EXTERNAL_VARIABLES = 4;
    public static final int FILE_DEFINITION_SET = 5;
    public static final int FILE_NORMAL = 11;
    
    /**
     * Each extension includes its leading dot because getFileType compares it with the substring
     * that starts at the last dot.
     */
    public static final String EXT_PROJECT = ".xfp";
    public static final String EXT_FUNCTIONLIB = ".xmp";
    public static final String EXT_SCENARIO = ".scenario";
    public static final String EXT_EXTERNAL_VARIABLES = ".xvar";
    public static final String EXT_EXVAR_DATA = ".data";
    public static final String EXT_DEFINITION_SET = ".xsf";
    
    /**
     * A numeric suffix is not stripped here, so "a.xfp.2" gives FILE_NORMAL.
     */
    public static int getFileType(String filename) {
        return getFileType(filename, false);
    }
    
    public static int getFileType(String filename, boolean bBackup) {
        // Only the text after the last dot counts, and the match is case-sensitive: "a.tar.xfp" is
        // a project, "a.XFP" is FILE_NORMAL, and a name with no dot is FILE_NORMAL.
        int idx = filename.lastIndexOf('.');
        if (idx == -1) return FILE_NORMAL;
    
        // Backup files carry a positive number after the original extension
        if (bBackup) {
            // For "flow.scenario.3" the suffix parses to 3, so the type of "flow.scenario"
            // (FILE_SCENARIO) is returned; the recursive call passes false, so only one suffix is
            // stripped.
            String num = filename.substring(idx + 1);
            try {
                // A zero, negative or non-numeric suffix falls through to the plain extension
                // test: "flow.scenario.0" gives FILE_NORMAL, and "a.xfp" still gives FILE_PROJECT.
                int n = Integer.parseInt(num);
                if (n > 0) return getFileType(filename.substring(0, idx), false);
            } catch (NumberFormatException ex) { }
        }
        
        String ext = filename.substring(idx);
        if (ext.equals(FileManager.EXT_PROJECT)) 
            return FILE_PROJECT;
        else
        if (ext.equals(FileManager.EXT_FUNCTIONLIB)) 
            return FILE_FUNCTIONLIB;
        else
        if (ext.equals(FileManager.EXT_SCENARIO)) 
            return FILE_SCENARIO;
        else
        if (ext.equals(FileManager.EXT_EXTERNAL_VARIABLES)) 
            return FILE_EXTERNAL_VARIABLES;
        else
        if (ext.equals(FileManager.EXT_DEFINITION_SET)) 
            return FILE_DEFINITION_SET;
        else
            return FILE_NORMAL;
    }
    

    public abstract FileInfo[] list(String dir) throws IOException;
    public abstract FileInfo[] listAll(String dir) throws IOException;
    public abstract FileInfo getFileInfo(String filepath) throws IOException;
    public abstract boolean exists(String filepath) throws IOException;
    public abstract InputStream load(String filepath) throws IOException;
    public abstract SearchResult[] search(String dir, String text, SearchOption option) throws IOException;
    public abstract void downloadToFile(String filepath, long size, File f) throws IOException;
    public abstract boolean lock(String filepath) throws IOException;
    public abstract boolean unlock(String filepath) throws IOException;
    public abstract boolean lockExists(String filepath) throws IOException;
    public abstract String lockExists(String[] filepaths) throws IOException;
    
    /**
     * A null filter returns the unfiltered array. If every entry passes, the array from list(dir)
     * is returned itself rather than a copy.
     */
    public FileInfo[] list(String dir, FileInfoFilter filter) throws IOException {
        FileInfo[] list = list(dir);
        if (filter == null) return list;
        
        ArrayList ret = new ArrayList(list.length);
        for (int i = 0; i < list.length; i++) {
            if (filter.accept(list[i])) ret.add(list[i]);
        }
        if (list.length == ret.size()) return list;
        return (FileInfo[])ret.toArray(new FileInfo[ret.size()]);
    }
    
    public boolean delete(FileInfo info) throws IOException {
        return delete(info, false);
    }
    
    /**
     * A null info returns false without calling doDelete. The deleted event (id 2) fires only when
     * doDelete reports success.
     */
    public boolean delete(FileInfo info, boolean bRecursive) throws IOException {
        if (info == null) return false;
        boolean ret = doDelete(info, bRecursive);
        if (ret) fireEvent(info.getRelativePath(), null, 2);
        return ret;
    }
    
    
    protected abstract boolean doMkdir(String dir) throws IOException;
    protected abstract boolean doDelete(FileInfo info, boolean bRecursive) throws IOException;
    protected abstract boolean doLockAndDelete(FileInfo info) throws IOException;
    protected abstract void doSave(String filepath, InputStream is, int length) throws IOException;
    protected abstract boolean doCopy(FileInfo info, String newpath) throws IOException;
    protected abstract boolean doRename(FileInfo info, String newpath, boolean bMove) throws IOException;
    public abstract JFileChooser getFileChooser(String dir);
    public abstract JFileChooser getFolderChooser(String dir);

    
    
    public boolean lockAndDelete(FileInfo info) throws IOException {
        if (info == null) return false;
        boolean ret = doLockAndDelete(info);
        if (ret) fireEvent(info.getRelativePath(), null, 2);
        return ret;
    }
    
    public boolean mkdir(String dir) throws IOException {
        boolean ret = doMkdir(dir);
        if (ret) fireEvent(dir, null, 3);
        return ret;
    }
      
    /**
     * The updated event fires whenever doSave returns normally; an IOException skips it.
     */
    public void save(String filepath, InputStream is, int length) throws IOException {
        doSave(filepath, is, length);
        fireEvent(filepath, null, 1);
    }
    
    /**
     * Rename and move differ only in the bMove flag. Both report the old relative path and newpath
     * as a rename event.
     */
    public boolean rename(FileInfo info, String newpath) throws IOException {
        boolean ret = doRename(info, newpath, false);
        if (ret) fireEvent(info.getRelativePath(), newpath, 4);
        return ret;
    }
    
    public boolean move(FileInfo info, String newpath) throws IOException {
        boolean ret = doRename(info, newpath, true);
        if (ret) fireEvent(info.getRelativePath(), newpath, 4);
        return ret;
    }

    public boolean copy(FileInfo info, String newpath) throws IOException {
        // The assertion runs only when the JVM has assertions enabled. On success the event names
        // the copy, newpath, not the source.
        assert info.isFile();
        boolean ret = doCopy(info, newpath);
        if (ret) fireEvent(newpath, null, 1);
        return ret;
    }

    // id: 1 = updated, 2 = deleted, 3 = directory made, 4 = renamed
    private void fireEvent(String filepath, String newpath, int id) {
        // Listeners are read once per event, and all of them receive the same event object; only a
        // rename event carries both paths.
        final FileManagerListener[] ls = (FileManagerListener[])_listenerList.getListeners(FileManagerListener.class);
        if (ls == null || ls.length == 0) return;
        
        FileManagerEvent e = null;
        if (id == 4)
            e = new FileManagerEvent(this, filepath, newpath);
        else
            e = new FileManagerEvent(this, filepath, id);
        
        for (int i = 0; i < ls.length; i++) {
            switch (id) {
                case 1: ls[i].fileUpdated(e); break;
                case 2: ls[i].fileDeleted(e); break;
                case 3: ls[i].directoryMaked(e); break;
                case 4: ls[i].fileRenamed(e); break;
                // Not reached from the callers above, which pass only ids 1 to 4.
                default: throw new IllegalStateException();
            }
        }
    }

    
    
    
    /**
     * Listener registrations keyed by FileManagerListener.class, read by both fireEvent and
     * canDelete.
     */
    private EventListenerList _listenerList = new EventListenerList();
    
    public void addFileManagerListener(FileManagerListener l) {
        _listenerList.add(FileManagerListener.class, l);
    }
    
    public void removeFileManagerListener(FileManagerListener l) {
        _listenerList.remove(FileManagerListener.class, l);
    }
    
    /**
     * Returns false at the first listener that refuses; with no listeners it allows deletion.
     * delete and lockAndDelete do not call this, so callers must ask first.
     */
    public boolean canDelete(FileInfo info) throws IOException {
        final FileManagerListener[] ls = (FileManagerListener[])_listenerList.getListeners(FileManagerListener.class);
        if (ls == null || ls.length == 0) return true;
        
        for (int i = 0; i < ls.length; i++) {
            if (!ls[i].canDelete(info)) return false;
        }
        return true;
    }
    
    public abstract String normalizeFilePath(File f);
	public abstract CommandResult versionControl(Command cmd) throws IOException;
	/**
	 * Passes the fixed size argument -5L to the abstract overload and leaves its handling to the
	 * subclass.
	 */
	public void downloadToFile(String filepath, File f) throws IOException {
        downloadToFile(filepath, -5L, f);
    }
}
