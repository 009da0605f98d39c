package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.swing.tree.Dropable;
import com.pelvonia.swing.tree.TreeEditable;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * The directory node.
 */
public class DirectoryNode extends FileNode implements Dropable, DragGestureListener, TreeEditable {

    /**
     * The open icon for normal directory.
     */
    public static final Icon OPEN_ICON_NORMAL = IconConstants.getImageIcon("folder_open.png");

    /**
     * The close icon for normal directory.
     */
    public static final Icon CLOSE_ICON_NORMAL = IconConstants.getImageIcon("folder_close.png");

    /**
     * The open icon for HTTP directory.
     */
    public static final Icon OPEN_ICON_HTTP = IconConstants.getImageIcon("folder_blue_open.png");

    /**
     * The close icon for HTTP directory.
     */
    public static final Icon CLOSE_ICON_HTTP = IconConstants.getImageIcon("folder_blue_close.png");

    /**
     * Kept apart from the superclass state so that setFileInfo can replace it later.
     */
    private FileInfo _info = null;
    private boolean _bHttp;

    /**
     * A null value means the children have not been loaded yet. Every child accessor loads them on
     * first use through init().
     */
    private List _list = null;

    /**
     * Creates the directory node of the specified file information.
     * @param info the file information that represents the directory.
     */
    public DirectoryNode(FileInfo info) {
        this(info, false);
    }

    /**
     * Creates the directory node of the specified file information.
     * @param info the file information that represents the directory.
     * @param bHttp {@code true} if an HTTP directory
     */
    public DirectoryNode(FileInfo info, boolean bHttp) {
        // The open icon is passed before the close icon. The HTTP flag picks which pair is used.
        super(info, bHttp ? OPEN_ICON_HTTP : OPEN_ICON_NORMAL, bHttp ? CLOSE_ICON_HTTP : CLOSE_ICON_NORMAL);
        _info = info;
        _bHttp = bHttp;
    }

    /**
     * Returns {@code true} if an HTTP directory.
     * @return {@code true} if an HTTP directory
     */
    public boolean isHttp() {
        return _bHttp;
    }

    /**
     * Returns the child list for the directory, initializing the
     * directory first if needed.
     */
    List getList() {
        if (_list == null) {
            init();
        }
        return _list;
    }

    /**
     * Initializes the directory.
     */
    void init() {
        // A directory that is already loaded keeps its list, so repeated calls do not reload it.
        if (_list != null) {
            return;
        }
        // The root context must be a HomeNode, or this cast throws ClassCastException.
        HomeNode hn = (HomeNode)getRootContext();
        try {
            _list = hn.createList(this, getFilePath());
        } catch (IOException ex) {
            // A failed listing shows up as an empty directory. The list is then no longer null, so
            // later calls do not retry the load.
            _list = new ArrayList();
        }
    }

    /**
     * Returns {@code true} if the directory is initialized.
     * @return {@code true} if the directory is initialized.
     * @see #init()
     */
    public boolean isInitialized() {
        return _list != null;
    }

    /**
     * Returns {@code true} if this is a directory.
     * @return {@code true} if this is a directory
     */
    public boolean isDirectory() {
        return true;
    }

    /**
     * Returns {@code true} if this is a leaf node.
     * @return {@code true} if this is a leaf node
     */
    public boolean isLeaf() {
        // Always false, so the tree shows the node as expandable even when it has no children.
        return false;
    }

	/**
	 * Returns the file information that represents this.
	 * @return the file information that represents this
	 */
    public FileInfo getFileInfo() {
        return _info;
    }

    /**
     * Sets the file information that represents this.
     * @param info the file information that represents this
     */
    public void setFileInfo(FileInfo info) {
        _info = info;
    }

    /**
     * Returns the child node at the specified index.
     * @param idx the index
     */
    public Object getChild(int idx) {
        if (_list == null) {
            init();
        }
        return _list.get(idx);
    }

    /**
     * Returns the number of the child nodes under this.
     * @return the number of child nodes
     */
    public int getChildCount() {
        if (_list == null) {
            init();
        }
        return _list.size();
    }

    /**
     * Returns the index of the specified node.
     * @param o the node whose index is to be returned
     * @return the index of the specified node
     */
    public int indexOf(Object o) {
        if (_list == null) {
            init();
        }
        return _list.indexOf(o);
    }

    /**
     * Returns {@code null} always.
     * @return {@code null} always
     * @throws java.io.IOException
     * @throws com.pelvonia.asteria.flowbuilder2.parser.ParseException
     */
    public Context open() throws IOException, ParseException {
        return null;
    }

    /**
     * Returns {@code false} always.
     * @return {@code false} always
     */
    public boolean isOpened() {
        return false;
    }

    protected void doSave() throws IOException {
        // do nothing
    }

    /**
     * Returns {@code false} always.
     * @return {@code false} always
     */
    public boolean canSave() {
        return false;
    }

    /**
     * Closing never needs confirmation, because a directory holds no unsaved state here.
     */
    public boolean canClose(boolean bConfirm) {
        return true;
    }

    /**
     * Does nothing.
     */
    protected void doClose() { ; }

    /**
     * Returns {@link UI#DIRECTORY}.
     * @return {@link UI#DIRECTORY}
     */
    public String getLabel() {
        return UI.DIRECTORY;
    }

    public void dragOver(TreePath path, DropTargetDragEvent dte) {
        HomeNode home = (HomeNode)getRootContext();
        home.dragOver(path, dte);
    }

    public void drop(TreePath path, DropTargetDropEvent dtde) {
        HomeNode home = (HomeNode)getRootContext();
        // Dropped items go into this directory's path.
        home.drop(path, dtde, getFilePath());
    }
    
    public void dropActionChanged(TreePath path, DropTargetDragEvent dtde) {
        ; // do nothing
    }

    /**
     * This method is called when a drag operation has been detected
     * by the {@link DragGestureRecognizer} that the {@link DragSource}
     * is registered with.
     * @param dge the event describing the gesture that has occurred
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
        HomeNode hn = (HomeNode)getRootContext();
        // A drag is refused while isOpenFileExists reports an open file for this path.
        if (hn.isOpenFileExists(getFilePath())) {
            MessageDialog.showWarning(2292);
            return;
        }
        hn.startDrag(dge, this);
    }

    public boolean isEditable() {
        return true;
    }

    public void setValueByTree(Object value) {
        String name = (String)value;
        // Null or empty names, and names equal to the current name, are ignored without a message.
        if (name == null || name.length() == 0 || name.equals(getFileName()))
            return;
        // checkFileName shows its own error dialog when it rejects the name.
        if (!FileHelper.checkFileName(name))
            return;

        try {
            String filepath = getFilePath();    // filepath before rename.
            HomeNode hn = (HomeNode)getRootContext();
            FileManager fm = hn.getFileManager();
            if (fm.lockExists(filepath)) {
                MessageDialog.showError(2280, filepath);
                return;
            }

            FileHelper helper = new FileHelper(fm);
            // The result is ignored because FileHelper.rename reports a failure itself. The tree
            // is refreshed either way.
            helper.rename(fm.getFileInfo(filepath), name);

            String dir = null;
            // This is the parent of the old path. A top-level directory has no '/' in its path, so
            // dir stays null when passed to refresh.
            int idx = filepath.lastIndexOf('/');
            if (idx != -1) {
                dir = filepath.substring(0, idx);
            }

            hn.refresh(dir);
        } catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }

    public TreeCellEditor getCellEditor(JTree tree) {
        return null;
    }
}
