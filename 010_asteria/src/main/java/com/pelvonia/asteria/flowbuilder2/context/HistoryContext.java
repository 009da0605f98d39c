/*
 * Keeps the local history tree node: an ordered list of file nodes shown as its children, and the
 * tree model is told of each insert and removal by index. As a root context it has inner project
 * and function library managers that parse and save files directly, offer no search, listing or
 * compiling, and listen to their own open and close events. Opening a binder attaches it to a node
 * with the same path or appends a new node; closing moves the node behind the entries that are
 * still open. Drag and drop lets binder nodes be dragged out and home nodes be dropped in.
 */
package com.pelvonia.asteria.flowbuilder2.context;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.compile.CompileResultHandler;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.dnd.FileNodeDragHandler;
import com.pelvonia.asteria.flowbuilder2.dnd.HomeNodeTransferable;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener;
import com.pelvonia.asteria.flowbuilder2.execute.FlowExecuter;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibParser;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.swing.tree.Dropable;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.swing.tree.TooltipProvider;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;

/**
 *  local history context
 *
 */
public class HistoryContext extends RootContext implements NodeIconProvider, Dropable, TooltipProvider {

    /**
     * Shared icons; the leaf and closed states both use the closed folder.
     */
    private static final Icon OPEN_ICON  = IconConstants.getImageIcon("folder_open.png");
    private static final Icon CLOSE_ICON = IconConstants.getImageIcon("folder_close.png");

    /** list of class FileNode */
    private List _list = new ArrayList();

    /**
     * Number of history entries to save, which getSaveHistorySize reports; nothing in this class
     * cuts the list down to it.
     */
    private int _size = 10;

    public void collectProfile(UserProfile profile) {
        // Writes the current size back so that a later setupProfile restores it.
        profile.set("LocalHistory.size", _size);
    }

    public void setupProfile(UserProfile profile) {
        // Falls back to 10 when the profile has no entry.
        _size = profile.getInt("LocalHistory.size", 10);
    }

    /**
     *  Constructor
     */
    public HistoryContext() {
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.context.RootContext#createProjectManager()
     */
    protected ProjectManager createProjectManager() {
        // The manager subscribes to its own binder events in its constructor, so binders opened
        // and closed through it update this list.
        return new MyProjectManager();
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.context.RootContext#createFunctionLibManager()
     */
    protected FunctionLibManager createFunctionLibManager() {
        return new MyFunctionLibManager();
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.context.RootContext#getFlowExecuter()
     */
    public FlowExecuter getFlowExecuter() {
        // History offers no flow executer and, below, no connection provider; both return null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.context.RootContext#getConnectionProvider()
     */
    public ConnectionProvider getConnectionProvider() {
        return null;
    }

    /**
     *  add file node to history
     *  @param h file node
     */
    public void addHistory(FileNode h) {
        // The model is fetched once and can be null, for instance before the node sits in a tree;
        // then the list changes without any notification.
        FlowTreeModel model = getTreeModel();

        // Entries are matched by exact path string, and the loop stops at the first hit. For
        // example, with [a, b, c] and a new node for b's path, b is removed and reported at index
        // 1, and the list then becomes [new b, a, c].
        for (int i = 0; i < _list.size(); i++) {
            FileNode h2 = (FileNode) _list.get(i);
            if (h2.getFilePath().equals(h.getFilePath())) {
                // delete duplicate history
                _list.remove(i);
                // Detaches the replaced node so it no longer names this context as its parent.
                h2.setParent(null);
                if (model != null)
                    model.nodesWereRemoved(this, new int[] {i}, new Object[] {h2});
                break;
            }
        }

        // make file node a child of local history node
        h.setParent(this);

        // add to top of local history node
        _list.add(0, h);

        // update tree model
        if (model != null)
            model.nodesWereInserted(this, new int[] {0});
    }

    /**
     *  delete file node
     *  @param h file node
     */
    public void removeHistory(FileNode h) {
        // The index is taken before removal because the model must be told the old position; a
        // node that is not in the list is ignored.
        int idx = _list.indexOf(h);
        if (idx != -1) {
            // Removes by equals, which finds the same entry that indexOf located.
            _list.remove(h);
            h.setParent(null);
            if (getTreeModel() != null)
                getTreeModel().nodesWereRemoved(this, new int[] {idx}, new Object[] {h});
        }
    }

    /**
     * These three methods give the tree its children straight from the list, so list order is
     * display order.
     */
    public int indexOf(Object o) {
        return _list.indexOf(o);
    }

    public Object getChild(int idx) {
        return _list.get(idx);
    }

    public int getChildCount() {
        return _list.size();
    }

    /**
     * A closed folder is used for the leaf state too.
     */
    public Icon getLeafIcon() {
        return CLOSE_ICON;
    }

    public Icon getOpenIcon() {
        return OPEN_ICON;
    }

    public Icon getClosedIcon() {
        return CLOSE_ICON;
    }

    /**
     *  return number of local history to save
     *  @return number of local history to save
     */
    public int getSaveHistorySize() {
        return _size;
    }

    /**
     * Compares File objects rather than strings, so matching follows File.equals, whose case
     * handling depends on the platform. The first match in list order wins, and null means no
     * entry.
     */
    public FileNode getFileNode(File f) {
        for (int i = 0; i < _list.size(); i++) {
            FileNode node = (FileNode) _list.get(i);
            if (new File(node.getFilePath()).equals(f))
                return node;
        }
        return null;
    }

    /**
     *  check binder name exists
     *  @param name search name
     *  @return true if name exists
     */
    private boolean isNameExists(Class clazz, String name) {
        // Only entries whose runtime class is exactly clazz are counted, so subclasses do not
        // match; binder names compare case-sensitively.
        for (int i = 0; i < _list.size(); i++) {
            Object o = _list.get(i);
            if (o.getClass().equals(clazz)) {
                BinderNode h = (BinderNode) o;
                if (h.getBinderName().equals(name))
                    return true;
            }
        }
        return false;
    }

    /**
     * check file name exists
     * @param name search name
     * @return true if name exists
     */
    private boolean isFileNameExists(Class clazz, String dir, String name, String ext) {
        // Adds the extension when it is missing, then compares file names ignoring case. For
        // example, "Main" with ".xfp" becomes "Main.xfp" and matches a node named "main.xfp".
        if (!name.endsWith(ext))
            name = name + ext;

        for (int i = 0; i < _list.size(); i++) {
            Object o = _list.get(i);
            if (o.getClass().equals(clazz)) {
                BinderNode h = (BinderNode) o;
                if (h.getFileName().equalsIgnoreCase(name))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the path of the first entry of exactly this class with the given binder name, or
     * null; the two managers use it to look up project and library paths.
     */
    private String getFilePath(Class clazz, String name) {
        for (int i = 0; i < _list.size(); i++) {
            Object o = _list.get(i);
            if (o.getClass().equals(clazz)) {
                BinderNode h = (BinderNode) o;
                if (h.getBinderName().equals(name))
                    return h.getFilePath();
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.context.RootContext#isFileNameExists(java.lang.String)
     */
    public boolean isFileNameExists(String name) {
        // Compares every entry's full file path with the argument by exact string equality.
        for (int i = 0; i < _list.size(); i++) {
            FileNode node = (FileNode) _list.get(i);
            if (node.getFilePath().equals(name))
                return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Serves as the node label and, through getTooltip, as the tooltip.
        return UI.NODE_LOCAL_HISTORY;
    }

    /**
     * Does nothing, so the history list and its nodes stay in place.
     */
    public void release() {
    }

    /**
     * project manager and function lib manager listener
     *
     */
    private void doBinderOpened(Binder binder) {
        // find existing binder node
        String filepath = binder.getFilePath();
        // A binder without a path never matches and always gets a new node. Otherwise the first
        // BinderNode of any kind with the same path just receives the binder, and nothing moves.
        if (filepath != null) {
            for (int i = 0; i < _list.size(); i++) {
                Object o = _list.get(i);
                if (o instanceof BinderNode) {
                    BinderNode h = (BinderNode) o;
                    if (filepath.equals(h.getFilePath())) {
                        h.setBinder(binder);
                        return;
                    }
                }
            }
        }

        // create BinderNode
        BinderNode h = createBinderNode(binder);
        h.setNew(true);
        h.setParent(this);
        h.setBinder(binder);

        // insert into model
        _list.add(h);

        // update model
        if (getTreeModel() != null)
            getTreeModel().nodesWereInserted(this, new int[] {_list.size() - 1});
    }

    private void doBinderClosed(Binder binder) {
        // Finds the node through the binder's context rather than by path, and clears the node's
        // binder before moving it.
        BinderNode node = (BinderNode) binder.getBinderContext().getRelatedNode();
        node.setBinder(null);

        // remove binder node
        int idx = _list.indexOf(node);
        // Removal by index; the model is given the old index and the node.
        _list.remove(idx);
        if (getTreeModel() != null)
            getTreeModel().nodesWereRemoved(this, new int[] {idx}, new Object[] {node});

        // re-insert closed binder after the opened ones
        if (new File(node.getFilePath()).exists()) {
            // Only a node whose file still exists is put back; otherwise it stays out of the list.
            int idx2;
            // Looks for the first entry that is not opened and inserts there, so open entries stay
            // in front. For example, [openA, openB, closedC] places the node at index 2, ahead of
            // closedC; if every entry is open, it goes at the end.
            for (idx2 = 0; idx2 < _list.size(); idx2++) {
                FileNode fn = (FileNode) _list.get(idx2);
                if (!fn.isOpened())
                    break;
            }

            _list.add(idx2, node);

            // update model
            if (getTreeModel() != null)
                getTreeModel().nodesWereInserted(this, new int[] {idx2});
        }
    }

    /** return tooltip */
    public String getTooltip() {
        return toString();
    }

    /**
     * Removes only the first FileNode with exactly this path, through removeHistory so the model
     * is told; nothing here touches the file on disk.
     */
    private void doDeleteBinder(String filepath) throws IOException {
        for (int i = 0; i < _list.size(); i++) {
            Object o = _list.get(i);
            if (o instanceof FileNode) {
                FileNode h = (FileNode) o;
                if (filepath.equals(h.getFilePath())) {
                    removeHistory(h);
                    return;
                }
            }
        }
    }

    /**
     * DOMUtil failures arrive as ProcessorException and are rethrown wrapped in ParseException, so
     * the managers only have IOException and ParseException to declare.
     */
    private org.w3c.dom.Document doLoadDocument(String filepath)
    throws IOException, ParseException {
        try {
            return DOMUtil.newInstance().parse(new File(filepath));
        } catch (ProcessorException e) {
            throw new ParseException(e);
        }
    }

    /**
     * Locking and unlocking do nothing and always report success.
     */
    public boolean lockFile(String filepath) throws IOException {
        return true;
    }

    public boolean unlockFile(String filepath) throws IOException {
        return true;
    }

    /**
     * History has no license information.
     */
    public LicenseInfo getLicenseInfo() {
        return null;
    }

    /**
     * project manager implementation
     *
     */
    private class MyProjectManager extends ProjectManager
    implements BinderManagerListener {

        /**
         * Passes this history context as the manager's root and subscribes the manager to its own
         * events, so they reach doBinderOpened and doBinderClosed.
         */
        public MyProjectManager() {
            super(HistoryContext.this);
            addBinderManagerListener(this);
        }

        public boolean isNameExists(String name) {
            // Only ProjectNode entries count for project names.
            return HistoryContext.this.isNameExists(ProjectNode.class, name);
        }

        public boolean isFileNameExists(String dir, String name) {
            // Project file names are checked with the ".xfp" extension added.
            return HistoryContext.this.isFileNameExists(ProjectNode.class, dir, name, ".xfp");
        }

        /** project or function lib opened */
        public void binderOpened(BinderManagerEvent e) {
            HistoryContext.this.doBinderOpened(e.getBinder());
        }

        public boolean isCompileSupport() {
            return false;
        }
        /** project or function lib closed */
        public void binderClosed(BinderManagerEvent e) {
            HistoryContext.this.doBinderClosed(e.getBinder());
        }

        /**
         * Parses with the application as parser listener, then records the file's last-modified
         * time on the project.
         */
        public Project loadProject(String filepath) throws IOException, ParseException {
            ProjectParser parser = new ProjectParser();
            parser.addParserListener(Application.getInstance());
            File f = new File(filepath);
            Project p = parser.parse(f);
            p.setLastModified(f.lastModified());
            return p;
        }

        /**
         * Writes straight to the project's own path with no further step.
         */
        protected void doSaveProject(Project project) throws IOException {
            File f = new File(project.getFilePath());
            new ProjectSerializer().saveToFile(project, f);
        }

        /* (non-Javadoc)
         * @see com.pelvonia.asteria.flowbuilder2.flow.ProjectManager#deleteProject(java.lang.String)
         */
        public void deleteProject(String filepath) throws IOException {
            // Deleting only drops the history entry for that path.
            HistoryContext.this.doDeleteBinder(filepath);
        }

        /**
         * Compiling does nothing, which fits isCompileSupport returning false.
         */
        public void compileProject(Project project, CompileResultHandler h)
        throws IOException {
        }

        /* (non-Javadoc)
         * @see com.pelvonia.asteria.flowbuilder2.flow.ProjectManager#doCompileAndSave(com.pelvonia.asteria.flowbuilder2.flow.Project, com.pelvonia.asteria.flowbuilder2.compile.CompileResultHandler)
         */
        protected void doCompileAndSave(Project project, CompileResultHandler h) throws IOException {
            // Compile-and-save only saves.
            saveProject(project);
        }

        public String getProjectFilePath(String name) {
            return HistoryContext.this.getFilePath(ProjectNode.class, name);
        }

        public ProjectListProvider getProjectListProvider() {
            // History offers no project list provider.
            return null;
        }

        public org.w3c.dom.Document loadDocument(String filepath)
        throws IOException, ParseException {
            return HistoryContext.this.doLoadDocument(filepath);
        }

        /**
         * Each search in this manager returns null rather than a list.
         */
        public List searchProperty(String keyword, SearchOptionEx option)
        throws IOException {
            return null;
        }

        public List searchSubFlow(String projectName, String flowName, SearchOptionEx option) throws IOException {
            return null;
        }

        public List searchExternalVariables(ExternalVariables ev, Variable v,
                SearchOptionEx option) throws IOException {
            return null;
        }

        public List searchSubFunction(String libFileName, String funcName, SearchOptionEx option) throws IOException {
            return null;
        }
    }

    /**
     * function lib manager implementation
     *
     */
    private class MyFunctionLibManager extends FunctionLibManager
    implements BinderManagerListener {
        /**
         * create function lib manager
         */
        public MyFunctionLibManager() {
            // Set up in the same way as the project manager: this context is the root and the
            // manager listens to its own events.
            super(HistoryContext.this);
            addBinderManagerListener(this);
        }

        /**
         * check already exists function lib name
         *
         * @param name search name
         * @return true if function lib already exists in history
         */
        public boolean isNameExists(String name) {
            return HistoryContext.this.isNameExists(FunctionLibNode.class, name);
        }

        /**
         * check already exists function lib file name
         *
         * @param name search name
         * @return true if exists
         */
        public boolean isFileNameExists(String dir, String name) {
            // Function library file names are checked with the ".xmp" extension added.
            return HistoryContext.this.isFileNameExists(FunctionLibNode.class, dir, name, ".xmp");
        }

        /** project or function lib opened */
        public void binderOpened(BinderManagerEvent e) {
            HistoryContext.this.doBinderOpened(e.getBinder());
        }

        /** project or function lib closed */
        public void binderClosed(BinderManagerEvent e) {
            HistoryContext.this.doBinderClosed(e.getBinder());
        }

        /* (non-Javadoc)
         * @see com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager#loadFunctionLib(java.lang.String)
         */
        public FunctionLib loadFunctionLib(String filepath)
        throws IOException, ParseException {
            // Parses and records the file's last-modified time in the same way as loadProject.
            FunctionLibParser parser = new FunctionLibParser();
            parser.addParserListener(Application.getInstance());
            File f = new File(filepath);
            FunctionLib flib = parser.parse(f);
            flib.setLastModified(f.lastModified());
            return flib;
        }

        /* (non-Javadoc)
         * @see com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager#doSaveFunctionLib(com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib)
         */
        protected void doSaveFunctionLib(FunctionLib lib)
        throws IOException {
            File f = new File(lib.getFilePath());
            new FunctionLibSerializer().saveToFile(lib, f);
        }

        /* (non-Javadoc)
         * @see com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager#deleteFunctionLib(java.lang.String)
         */
        public void deleteFunctionLib(String filepath) throws IOException {
            // As with projects, only the history entry is removed.
            HistoryContext.this.doDeleteBinder(filepath);
        }

        /**
         * get function lib file path
         *
         * @param name function lib name
         * @return function lib file path
         */
        public String getFunctionLibFilePath(String name) {
            return HistoryContext.this.getFilePath(FunctionLibNode.class, name);
        }

        /**
         * History offers no function library list provider, and searchProperty below returns null.
         */
        public FunctionLibListProvider getFunctionLibListProvider() {
            return null;
        }

        public org.w3c.dom.Document loadDocument(String filepath)
        throws IOException, ParseException {
            return HistoryContext.this.doLoadDocument(filepath);
        }

        public List searchProperty(String keyword, SearchOptionEx option)
        throws IOException {
            return null;
        }
    }

    /**
     * Only binder nodes can be dragged out, as a copy that starts with the no-drop cursor and
     * carries the node's own transferable; any other file node returns false.
     */
    public boolean startDrag(DragGestureEvent dge, FileNode fn) {
        if (fn instanceof BinderNode) {
            dge.startDrag(
                DragSource.DefaultCopyNoDrop, 
                ((BinderNode)fn).getTransferable(),
                new FileNodeDragHandler(getRootContext(), fn,
                        false
                )
            );
            return true;
        } else
            return false;
    }

    /* (non-Javadoc)
     * @see com.pelvonia.swing.tree.Dropable#drop(javax.swing.tree.TreePath, java.awt.dnd.DropTargetDropEvent)
     */
    public void drop(TreePath path, DropTargetDropEvent dtde) {
        // Accepts only home nodes; every other drop is rejected and completed as failed.
        if (dtde.isDataFlavorSupported(HomeNodeTransferable.HOMENODE_FLAVOR)) {
            try {
                // 넘어온 HomeNode 객체를 현재 리스트에 추가해야 한다!
                HomeNode hn = (HomeNode) dtde.getTransferable().getTransferData(HomeNodeTransferable.HOMENODE_FLAVOR);
                // The model is looked up from this node rather than through getTreeModel.
                FlowTreeModel model = FlowTreeModel.getModel(this);
                // The home node is taken out of the root contexts first and then inserted again
                // relative to this context.
                model.removeRootContext(hn);
                model.insertRootContext(hn, this);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (UnsupportedFlavorException e) {
                e.printStackTrace();
            }
    
            // The drop is accepted and completed even when reading the transfer data failed and
            // only a stack trace was printed.
            dtde.acceptDrop(dtde.getDropAction());
            dtde.dropComplete(true);
        } else {
            dtde.rejectDrop();
            dtde.dropComplete(false);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvonia.swing.tree.Dropable#dropActionChanged(javax.swing.tree.TreePath, java.awt.dnd.DropTargetDragEvent)
     */
    public void dropActionChanged(TreePath path, DropTargetDragEvent dtde) {
    }

    /* (non-Javadoc)
     * @see com.pelvonia.swing.tree.Dropable#dragOver(javax.swing.tree.TreePath, java.awt.dnd.DropTargetDragEvent)
     */
    public void dragOver(TreePath path, DropTargetDragEvent dtde) {
        // Offers a move for home nodes and rejects other drags, in line with the check in drop.
        if (dtde.isDataFlavorSupported(HomeNodeTransferable.HOMENODE_FLAVOR)) {
            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
        } else {
            dtde.rejectDrag();
        }
    }
}
