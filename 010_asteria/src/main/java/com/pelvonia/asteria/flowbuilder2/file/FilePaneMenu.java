/*
 * Builds the right-click popup menu for a file table and holds the actions behind its items. Each
 * action keeps the table and, when asked, unwraps the table's model down to its FileTableModel,
 * reads the selected rows' FileInfo values from column 0, and works through that model's HomeNode
 * and its FileManager. The owner is expected to call calcEnabled before showing the menu, since
 * each action's enabled state is only recomputed there. Which items exist is fixed at
 * construction: the open-with-program item only on Windows, the browser item only for a
 * ServerHomeNode, and the version-control submenu only for a version-controlled home node.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.FileTransferable;
import com.pelvonia.asteria.flowbuilder2.menu.view.ComponentVisibleAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlMenu;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.gui.util.Browser;
import com.pelvonia.gui.util.PlatformUtil;
import com.pelvonia.swing.menu.JCheckBoxMenuItemEx;
import com.jidesoft.grid.TableModelWrapper;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class FilePaneMenu extends JPopupMenu
{
    /**
     * _table is the file table the menu is shown for; each action field below is kept so
     * calcEnabled can update it, and the open-program and open-browser fields stay null when their
     * item is not built.
     */
    private JTable _table = null;
    private DeleteAction _deleteAction = null;
    private RenameAction _renameAction = null;
    private RefreshAction _refreshAction = null;
    private CopyAction _copyAction = null;
    private PasteAction _pasteAction = null;
    private OpenAction _openAction = null;
    private OpenProgramAction _openProgramAction = null;
    private OpenBrowserAction _openBrowserAction = null;

    public FilePaneMenu(JTable table, FilePane pane)
    {
        _table = table;
        // OS type 1 is Windows
        boolean bWin = (PlatformUtil.getOSType() == 1);
        // Decided once from the model's current home node; this and the Windows flag choose which
        // actions are created and added below, so the menu does not change if the home node
        // changes later.
        boolean bServer = ( this.getHomeNode() instanceof ServerHomeNode );

        _deleteAction = new DeleteAction(_table);
        _renameAction = new RenameAction(_table);
        _refreshAction = new RefreshAction(_table);
        _copyAction = new CopyAction(_table);
        _pasteAction = new PasteAction(_table);
        _openAction = new OpenAction(_table);
        if( bWin )
            _openProgramAction = new OpenProgramAction(_table);
        if( bServer )
            _openBrowserAction = new OpenBrowserAction(_table);

        this.add(_openAction);
        if( bServer )
            this.add(_openBrowserAction);
        if( bWin )
            this.add(_openProgramAction);
        this.add(_renameAction);
        this.addSeparator();
        this.add(AppUtil.getMenuAction("Application.NewDirectory"));
        this.add(AppUtil.getMenuAction("Application.NewFile"));
        this.addSeparator();
        this.add(_copyAction);
        this.add(_pasteAction);
        this.add(_deleteAction);
        this.addSeparator();
        this.add(_refreshAction);

        // Calls isVersionControl on the home node, so the table's model must already have a home
        // node when the menu is constructed.
        if( this.getHomeNode().isVersionControl() )
        {
        	this.addSeparator();
        	this.add(new VersionControlMenu(pane));
        }
        
        this.addSeparator();
        this.add(new JCheckBoxMenuItemEx(new ComponentVisibleAction(UI.POPUPMENU_TOOLBAR_VISIBLE, pane.getToolBar())));
        
        DockingMenuCustomizer.customize(this, _table, false);
    }
    /**
     * Ignores null items instead of handing them to JPopupMenu, returning null for them.
     */
    public JMenuItem add(JMenuItem item)
    {
        if( item == null )
            return null;
        return super.add(item);
    }
    private HomeNode getHomeNode()
    {
        FileTableModel model = getTableModel(_table);
        return model.getHomeNode();
    }
    /**
     * Unwraps any chain of TableModelWrapper layers until the innermost model, which is cast to
     * FileTableModel; the table is expected to hold a FileTableModel at the bottom of that chain.
     */
    private static FileTableModel getTableModel(JTable table)
    {
        TableModel model = table.getModel();
        while(true)
        {
            if( model instanceof TableModelWrapper )
                model = ((TableModelWrapper) model).getActualModel();
            else
                break;
        }
        return (FileTableModel) model;
    }
    /**
     * Recomputes every item's enabled state from the current selection and home node. Actions that
     * change files (delete, rename, paste) also need a home node that is not read-only; refresh
     * needs only a connection; copy and the open actions rely on their own checks. The optional
     * actions are skipped when they were not built.
     */
    public void calcEnabled()
    {
        HomeNode hn = getHomeNode();
        boolean bConnected = (hn != null && hn.isConnected());
        boolean bEditable = (hn != null && !hn.isReadOnly());
        _deleteAction.setEnabled(bEditable && _deleteAction.canDelete());
        _renameAction.setEnabled(bEditable && _renameAction.canRename());
        _refreshAction.setEnabled(bConnected);
        _copyAction.setEnabled(_copyAction.canCopy());
        _pasteAction.setEnabled(bEditable && _pasteAction.canPaste());
        _openAction.setEnabled(_openAction.canOpen());
        if( _openProgramAction != null )
            _openProgramAction.setEnabled(_openProgramAction.canOpen());
        if( _openBrowserAction != null )
            _openBrowserAction.setEnabled(_openBrowserAction.canOpen());
    }
    /**
     * Deletes every selected entry through a FileHelper and then refreshes.
     */
    public static class DeleteAction extends AbstractAction
    {
        private JTable _table = null;
        public DeleteAction(JTable table)
        {
            _table = table;
            // The mnemonic letter is also appended to the label, so the item reads as the label
            // followed by (D); the other actions follow the same pattern.
            int n = 'D';
            putValue("Name", UI.POPUPMENU_DELETE + "(" + (char) n + ")");
            putValue("MnemonicKey", new Integer(n));
        }
        /**
         * Returns true only if something is selected, the home node is connected, and the
         * FileManager allows deleting every selected entry; a null row value or an IOException
         * from the manager yields false.
         */
        public boolean canDelete()
        {
            int[] rows = _table.getSelectedRows();
            if( rows == null || rows.length == 0)
                return false;
            FileTableModel model = getTableModel(_table);
            if( model.getHomeNode() == null || !model.getHomeNode().isConnected())
                return false;
            FileManager manager = model.getHomeNode().getFileManager();
            try
            {
                for(int i=0;i<rows.length;i++)
                {
                    FileInfo info = (FileInfo) _table.getValueAt(rows[i], 0);
                    if( info == null )
                        return false;
                    if( !manager.canDelete(info) )
                        return false;
                }
                return true;
            }
            catch( IOException e)
            {
            }
            return false;
        }
        public void actionPerformed(ActionEvent e)
        {
            int[] rows = _table.getSelectedRows();
            if( rows == null || rows.length == 0)
                return;
            FileTableModel model = getTableModel(_table);
            if( model.getHomeNode() == null || !model.getHomeNode().isConnected())
                return;
            FileInfo[] files = new FileInfo[rows.length];
            for(int i=0;i<rows.length;i++)
            {
                files[i] = (FileInfo) _table.getValueAt(rows[i], 0);
            }
            // Errors are shown to the user, but the refresh below still runs so the view reflects
            // the state after a partial failure.
            FileHelper helper = new FileHelper(model.getHomeNode().getFileManager());
            try
            {
                helper.deleteFiles(files);
            }
            catch( IOException ex)
            {
                MessageDialog.showError(ex);
            }
            // refresh(true) does not reload the table's own list; it asks the home node to refresh
            // the current directory. The list is rebuilt by refresh(false), which the model's
            // FileManager callbacks call.
            model.refresh(true);
        }
    }
    /**
     * Renames the single selected entry after asking the user for a new name.
     */
    public static class RenameAction extends AbstractAction
    {
        private JTable _table = null;
        public RenameAction(JTable table)
        {
            _table = table;
            int n = 'R';
            putValue("Name", UI.POPUPMENU_RENAME + "(" + (char) n + ")");
            putValue("MnemonicKey", new Integer(n));
        }
        /**
         * Requires exactly one selected row holding a FileInfo, and FileManager.getFileType of its
         * name must equal 11; any other type code disables renaming.
         */
        public boolean canRename()
        {
            int[] rows = _table.getSelectedRows();
            if( rows == null || rows.length != 1)
                return false;
            FileTableModel model = getTableModel(_table);
            FileInfo info = (FileInfo) _table.getValueAt(rows[0], 0);
            if( info == null )
                return false;

            return FileManager.getFileType(info.getName()) == 11;
        }
        public void actionPerformed(ActionEvent e)
        {
            // Rechecks the selection here instead of trusting the enabled state last set by
            // calcEnabled.
            if( !canRename() )
                return;
            FileTableModel model = getTableModel(_table);
            FileInfo info = (FileInfo) _table.getValueAt(_table.getSelectedRow(), 0);
            if( info == null )
                return;
            // The dialog is prefilled with the current name and asks for a directory name or a
            // file name depending on the entry; it returns null on cancel.
            String name = (String)JOptionPane.showInputDialog(Application.getInstance().getMainFrame(),
                info.isDirectory() ? UI.LABEL_DIRECTORY_NAME : UI.FILENAME, 
                UI.POPUPMENU_RENAME, JOptionPane.QUESTION_MESSAGE, null, null, info.getName());

            // Nothing happens for cancel, an empty name or an unchanged name, or when
            // FileHelper.checkFileName rejects the name.
            if( name == null || name.length() == 0 || name.equals(info.getName()))
                return;
            if(  !FileHelper.checkFileName(name) )
                return;
            try
            {
                FileManager fm = model.getHomeNode().getFileManager();
                // An entry whose relative path has a lock is refused with message 2280 and its
                // name, before any rename is attempted.
                if( fm.lockExists(info.getRelativePath()))
                {
                    MessageDialog.showError(2280, info.getName());
                    return;
                }
                new FileHelper(fm).rename(info, name);
            }
            catch( IOException ex)
            {
                MessageDialog.showError(ex);
            }
            // refresh(false) reloads the listing directly, unlike the tree refresh used after
            // delete and paste.
            model.refresh(false);
        }
    }
    /**
     * Asks the home node to refresh the current directory; enabled only while connected.
     */
    public static class RefreshAction extends AbstractAction
    {
        private JTable _table = null;
        public RefreshAction(JTable table)
        {
            _table = table;
            int n = 'F';
            putValue("Name", UI.POPUPMENU_REFRESH + "(" + (char) n + ")");
            putValue("MnemonicKey", new Integer(n));
        }
        public void actionPerformed(ActionEvent e)
        {
            FileTableModel model = getTableModel(_table);
            model.refresh(true);
        }
    }
    /**
     * Places the selected entries on the system clipboard as the FileTransferable built by the
     * home node, which PasteAction later recognizes by its FILE_FLAVOR.
     */
    public static class CopyAction extends AbstractAction
    {
        private JTable _table = null;
        public CopyAction(JTable table)
        {
            _table = table;
            int n = 'C';
            putValue("Name", UI.LABEL_COPY + "(" + (char) n + ")");
            putValue("MnemonicKey", new Integer(n));
        }
        public void actionPerformed(ActionEvent e)
        {
            int[] rows = _table.getSelectedRows();
            if( rows == null || rows.length == 0)
                return;
            FileTableModel model = getTableModel(_table);
            if( model.getHomeNode() == null || !model.getHomeNode().isConnected())
                return;
            FileInfo[] files = new FileInfo[rows.length];
            for(int i=0;i<rows.length;i++)
            {
                FileInfo info = (FileInfo) _table.getValueAt(rows[i], 0);
                files[i] = info;
            }
            FileTransferable ft = model.getHomeNode().getTransferable(files);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // No ClipboardOwner is passed, so the action is not told when other content replaces
            // it.
            clipboard.setContents(ft, null);
        }
        /**
         * Needs only a selection and a connected home node; read-only homes can still be copied
         * from, because copying does not change them.
         */
        public boolean canCopy()
        {
            int[] rows = _table.getSelectedRows();
            if( rows == null || rows.length == 0)
                return false;
            FileTableModel model = getTableModel(_table);
            if( model.getHomeNode() == null || !model.getHomeNode().isConnected())
                return false;
            return true;
        }
    }
    /**
     * Pastes clipboard content into the model's current directory: entries copied from the same
     * home node are copied inside it, while java.io.File lists are uploaded with dropLocalFiles.
     */
    public static class PasteAction extends AbstractAction
    {
        private JTable _table = null;
        public PasteAction(JTable table)
        {
            _table = table;
            int n = 'P';
            putValue("Name", UI.LABEL_PASTE + "(" + (char) n + ")");
            putValue("MnemonicKey", new Integer(n));
        }
        public void actionPerformed(ActionEvent e)
        {
            FileTableModel model = getTableModel(_table);
            if( model.getHomeNode() == null || !model.getHomeNode().isConnected())
                return;

            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable t = clipboard.getContents(this);
            try
            {
                if( t.isDataFlavorSupported(FileTransferable.FILE_FLAVOR) )
                {
                    FileTransferable.Data data = 
                        (FileTransferable.Data) t.getTransferData(FileTransferable.FILE_FLAVOR);
                    // The source is matched by identity of the home node object. FILE_FLAVOR data
                    // from another home node does not return here and falls through to the
                    // File-list check below, so it is pasted only if the transferable also offers
                    // javaFileListFlavor.
                    if( model.getHomeNode() == data.getHomeNode())
                    {
                        new FileHelper(
                            model.getHomeNode().getFileManager()).copyFiles(data.getFiles(), 
                            model.getDirectory());
                        model.refresh(true);
                        return;
                    }
                }
                if( t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) )
                {
                    List list = (List)
                        t.getTransferData(DataFlavor.javaFileListFlavor);
                    File[] files = new File[list.size()];
                    list.toArray(files);
                    new FileHelper(model.getHomeNode().getFileManager()).dropLocalFiles(model.getDirectory(), files);
                    model.refresh(true);
                }
            } catch( UnsupportedFlavorException ex)
            {
                MessageDialog.showError(ex);
            } catch( IOException ex)
            {
                MessageDialog.showError(ex);
            }
        }
        /**
         * Enabled when connected and the clipboard offers either flavor that actionPerformed
         * handles; it does not check whether FILE_FLAVOR data came from the same home node.
         */
        public boolean canPaste()
        {
            FileTableModel model = getTableModel(_table);
            if( model.getHomeNode() == null || !model.getHomeNode().isConnected())
                return false;
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable t = clipboard.getContents(this);
            return (t.isDataFlavorSupported(FileTransferable.FILE_FLAVOR)
                || t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) );
        }
    }
	/**
	 * Opens the single selected file through its home node; canOpen(FileInfo) and doOpen are the
	 * hooks the two subclasses override, while the selection checks stay here.
	 */
	public static class OpenAction extends AbstractAction
	{
	    protected JTable _table = null;
	    public OpenAction(JTable table)
	    {
	        _table = table;
	        int n = 'O';
	        putValue("Name", UI.POPUPMENU_OPEN + "(" + (char) n + ")");
	        putValue("MnemonicKey", new Integer(n));
	    }
        public boolean canOpen()
        {
            int[] rows = _table.getSelectedRows();
            // Exactly one row must be selected; directories and null row values are refused by
            // canOpen(FileInfo).
            if( rows == null || rows.length != 1)
                return false;
            FileTableModel model = getTableModel(_table);
            FileInfo info = (FileInfo) _table.getValueAt(rows[0], 0);
            return ( canOpen(info) );
        }
        protected boolean canOpen(FileInfo info)
        {
            if( info == null )
                return false;
            return( info.isFile() );
        }
	    public void actionPerformed(ActionEvent e)
	    {
	        if( !canOpen() )
	            return;
	        FileTableModel model = getTableModel(_table);
	        HomeNode hn = model.getHomeNode();
	        // Rechecks the connection and the entry type, since canOpen() does not look at the
	        // home node.
	        if( hn == null || !hn.isConnected())
	            return;
	        FileInfo info = (FileInfo) _table.getValueAt(_table.getSelectedRow(), 0);
	        if( info == null || info.isDirectory() )
	            return;
	        
	        try
	        {
	            doOpen(hn, info);
	        }
	        catch( IOException ex)
	        {
	            MessageDialog.showError(ex);
	        }
	    }
        protected void doOpen(HomeNode hn, FileInfo info) throws IOException
        {
            hn.openFile(info);
        }
	}
	/**
	 * Built only on Windows; opens the local copy returned by getLocalFile with the shell's
	 * program chooser instead of calling hn.openFile.
	 */
	public static class OpenProgramAction extends OpenAction
	{
	    public OpenProgramAction(JTable table)
	    {
	        super(table);
	        int n = 'H';
	        putValue("Name", UI.POPUPMENU_OPEN_PROGRAM + "(" + (char) n + ")");
	        putValue("MnemonicKey", new Integer(n));
	    }
        protected void doOpen(HomeNode hn, FileInfo info) throws IOException
        {
            File f = hn.getLocalFile(info);
            // Let the user select the opening program.
            Runtime.getRuntime().exec(new String[]{"rundll32", "shell32.dll,OpenAs_RunDLL", f.getAbsolutePath()});
        }
	}
    /**
     * Built only when the home node is a ServerHomeNode, which the casts below rely on; it opens a
     * file in the web browser through a URL made from its relative path.
     */
    public static class OpenBrowserAction extends OpenAction
    {
        public OpenBrowserAction(JTable table)
        {
            super(table);
            int n = 'B';
            putValue("Name", UI.OPEN_BY_BROWSER + "(" + (char) n + ")");
            putValue("MnemonicKey", new Integer(n));
            putValue("SmallIcon", IconConstants.getImageIcon("execBrowser.png"));
        }
        /**
         * Adds to the base file check that the connected server's isHttpDirectory accepts the
         * entry; a missing or disconnected home node gives false.
         */
        protected boolean canOpen(FileInfo info)
        {
            if( !super.canOpen(info) )
                return false;
            FileTableModel model = getTableModel(_table);
            ServerHomeNode shn = (ServerHomeNode) model.getHomeNode();
            if( shn != null && shn.isConnected() )
            {
                return shn.isHttpDirectory(info);
            }
            return false;
        }
        /**
         * Ignores the hn argument and reads the home node from the model again; if it is missing
         * or disconnected, nothing opens and no error is shown.
         */
        protected void doOpen(HomeNode hn, FileInfo info) throws IOException
        {
            FileTableModel model = getTableModel(_table);
            ServerHomeNode shn = (ServerHomeNode) model.getHomeNode();
            if( shn != null && shn.isConnected() )
            {
                URL url = shn.createURL(info.getRelativePath());
                Browser.getInstance().run(url);
            }
        }
    }
}
