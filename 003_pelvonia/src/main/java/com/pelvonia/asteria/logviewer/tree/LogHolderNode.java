package com.pelvonia.asteria.logviewer.tree;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.log.parser.LogListProvider;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * 
 * <code>LogHolderNode</code>
 * 
 */
public class LogHolderNode implements TreeNode, NodeIconProvider {

    /** icon(LogNode's icon) */
    private static final Icon ICON = IconConstants.getImageIcon("LogNode16.png");

    /** <code>LogNode</code> list */
    protected Vector _list = null;
    /** max view count recent log-file */
    protected int _viewCount;
    /** parent node */
    protected TreeNode _parent;
    /** base log file name (e.g asteria.log) or display name */
    protected String _name;

    /**
     * Constructor.
     * 
     * @param parent
     *            parent node
     * @param name
     *            folder name
     * @param viewCount
     *            max view count recent log-file
     */
    public LogHolderNode(TreeNode parent, String name, int viewCount) {
        // The child list stays null here. It is built on first access through children(),
        // getChildAt, getChildCount, getIndex or getChildByFileName.
        _parent = parent;
        _name = name;
        _viewCount = viewCount;
    }

    /**
     * Constructor.
     * <p>
     * builds the children from the given file names
     * </p>
     * 
     * @param parent
     *            parent node
     * @param name
     *            folder name
     * @param viewCount
     *            max view count recent log-file
     * @param files
     *            all file(no-sorted)
     */
    public LogHolderNode(TreeNode parent, String name, int viewCount,
                         String[] files) {
        this(parent, name, viewCount);
        _list = new Vector();
        buildChildren(files);
    }

    /**
     * setList
     * <p>
     * if ApplicationLogNode build child, only use this method
     * </p>
     * 
     * @param list
     *            <code>LogNode</code> list
     */
    void setList(Vector list) {
        _list = list;
    }

    /**
     * getName
     * <p>
     * filename(asteria.log, asteria.application...)
     * ApplicationLogNode's sub-node, base folder name
     * 
     * </p>
     * 
     * @return name(foldername)
     */
    public String getName() {
        return _name;
    }

    /**
     * getPastLogName
     * 
     * <pre>
     * if s is asteria.log.4
     * if _name is asteria.log
     *  -> return string is 4
     * </pre>
     * 
     * 
     * @param s
     *            target filename
     * @return extension name
     */
    public String getPastLogName(String s) {
        // s must start with _name and be longer than it, or charAt(0) throws. For example,
        // "asteria.log.4" with name "asteria.log" gives "4".
        String ret = s.substring(_name.length());
        if (ret.charAt(0) == '.') {
            ret = ret.substring(1);
        }
        return ret;
    }

    /**
     * buildChildren
     * <p>
     * 
     * <pre>
     * build child(LogNode): the newest log and the past logs
     * </pre>
     * 
     * 
     * </p>
     * 
     * @param files
     *            target files(all files)
     */
    private void buildChildren(String[] files) {
        // An empty listing gives no children at all, not even the newest entry.
        if (files.length == 0) {
            return;
        }
        // The newest entry uses the base name even when that file is absent from files.
        _list.add(new LogNode(this, LogNode.NAME_NEWEST, _name));// newest
        // asteria.log
        Arrays.sort(files);
        // Walking the sorted array backwards visits the highest names first. The order is lexical,
        // so "asteria.log.10" comes after "asteria.log.2".
        for (int i = files.length - 1; i >= 0; i--) {
            if (_name.equals(files[i]) || !files[i].startsWith(_name)) {
                continue;
            }
            _list.add(new LogNode(this, getPastLogName(files[i]), files[i]));// past
            // display asteria.log.x
            if (_list.size() == _viewCount) {
                break;
            }
        }
    }

    /**
     * getModel
     * <p>
     * return <code>ServerTreeModel</code>
     * </p>
     * 
     * @return <code>ServerTreeModel</code>
     */
    private ServerTreeModel getModel() {
        // Parents are walked upward until the ServerTreeModel is found. A chain without one throws
        // IllegalStateException.
        TreeNode node = _parent;
        while (node != null) {
            if (node instanceof ServerTreeModel) {
                return (ServerTreeModel) node;
            }
            node = node.getParent();
        }
        throw new IllegalStateException();
    }

    /**
     * buildChildren
     * <p>
     * rebuild the child list from the parent's <code>LogListProvider</code>
     * </p>
     */
    private void buildChildren() {
        try {
            // The parent must be a HomeNode. Holders under ApplicationLogNode get their list
            // through setList, so this lazy path is not reached for them.
            LogListProvider provider =
                ((HomeNode) getParent()).getLogListProvider();
            // The list is replaced only after the provider is obtained. On IOException the error
            // is shown and _list keeps its previous value, or becomes empty if none was built.
            _list = new Vector();
            buildChildren(provider);
        } catch (IOException ex) {
            if (_list == null) {
                _list = new Vector();
            }
            MessageDialog.showError(ex);
        }
    }

    /**
     * buildChildren
     * <p>
     * build child nodes from the file names of the provider
     * </p>
     * 
     * @param provider
     *            LogListProvider object
     */
    protected void buildChildren(LogListProvider provider) {
        // ApplicationLogNode overrides this method to list the "application" folder instead of
        // _name.
        String[] files = provider.getLogFileNames(_name);
        if (files == null) {
            return;
        }
        buildChildren(files);
    }

    /**
     * children
     * <p>
     * return child node list(_list is <b>null</b>, buildChildren() is called)
     * </p>
     * 
     * @return <code>LogNode</code> list
     */
    public Enumeration children() {
        if (_list == null) {
            buildChildren();
        }
        return _list.elements();
    }

    /**
     * getAllowsChildren
     * <p>
     * always <b>true</b>(have child)
     * </p>
     * 
     * @return true
     */
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * getChildAt
     * <p>
     *
     * </p>
     * 
     * @param childIndex
     *            id
     * @return child
     */
    public TreeNode getChildAt(int childIndex) {
        if (_list == null) {
            buildChildren();
        }
        return (TreeNode) _list.get(childIndex);
    }

    /**
     * getChildCount
     * <p>
     * 
     * </p>
     * 
     * @return child count
     */
    public int getChildCount() {
        if (_list == null) {
            buildChildren();
        }
        return _list.size();
    }

    /**
     * getIndex
     * <p>
     *
     * </p>
     * 
     * @param node
     *            index Indicated node
     * @return node index
     */
    public int getIndex(TreeNode node) {
        if (_list == null) {
            buildChildren();
        }
        return _list.indexOf(node);
    }

    /**
     * getParent
     * <p>
     * Returns the parent node.
     * 
     * </p>
     * 
     * @return parent node
     */
    public TreeNode getParent() {
        return _parent;
    }

    /**
     * isLeaf
     * <p>
     * if this node is leaf node, always <b>false</b>
     * </p>
     * 
     * @return always <b>false</b>
     */
    public boolean isLeaf() {
        return false;
    }

    /**
     * toString
     * <p>
     * return <code>String</code> shown in the <code>JTree</code>.
     * </p>
     * 
     * @return name
     */
    public String toString() {
        return getName();
    }

    /**
     * getLeafIcon
     * <p>
     * if this node is leaf node, return value is ICON-object
     * </p>
     * 
     * @return ICON
     */
    public Icon getLeafIcon() {
        return getClosedIcon();
    }

    /**
     * getOpenIcon
     * <p>
     * if this node is Opened node, return value is ICON-object
     * </p>
     * 
     * @return ICON
     */
    public Icon getOpenIcon() {
        return ICON;
    }

    /**
     * getClosedIcon
     * <p>
     * if this node is Closed node, return value is ICON-object
     * </p>
     * 
     * @return ICON
     */
    public Icon getClosedIcon() {
        return ICON;
    }

    /**
     * getChildByFileName
     * <p>
     * getting <code>LogNode</code> object by name(filename)
     * 
     * </p>
     * 
     * @param filename
     *            child node name
     * @return <code>LogNode</code>
     */
    public LogNode getChildByFileName(String filename) {
        if (_list == null) {
            buildChildren();
        }
        for (int i = 0; i < _list.size(); i++) {
            LogNode child = (LogNode) _list.get(i);
            // The match uses the full name given to the LogNode, which carries "application/" for
            // entries under the application folder.
            if (child.getFileName().equals(filename)) {
                return child;
            }
        }
        return null;
    }

    /**
     * addChild
     * <p>
     * <code>LogNode</code> object is add to <code>_list</code>
     * call <code>ServerTreeModel.fireTreeNodesInserted(TreeNode, TreePath,
     * int[], Object[])</code> Particular added child -> LogNode
     * 
     * </p>
     * 
     * @param node
     *            LogNode
     */
    public void addChild(LogNode node) {
        // The list must already be built. The event's path runs from the root to this node, and
        // the source is this holder's parent.
        _list.add(node);
        int idx = getIndex(node);
        getModel().fireTreeNodesInserted(getParent(), getTreePath(),
                new int[] { idx }, new Object[] { node });
    }

    /**
     * getTreePath
     * 
     * @return path from the root to this node
     */
    private TreePath getTreePath() {
        Vector path = new Vector();
        // The model reports itself as its own parent, so the climb stops at it.
        TreeNode node = this;
        while (!(node instanceof ServerTreeModel)) {
            path.add(0, node);
            node = node.getParent();
        }
        path.add(0, node);
        return new TreePath(path.toArray());
    }

    /**
     * displayNewest
     * <p>
     * buildChildren() is called
     * </p>
     */
    public void displayNewest() {
        // The children are rebuilt first, then the home node reports a structure change so the
        // tree reloads them. _parent must be a HomeNode.
        buildChildren();
        ((HomeNode) _parent).changeNode();
    }

    /**
     * getFullName
     * 
     * @return full name of the owning home node
     */
    public String getFullName() {
        // Nested holders recurse upward until a HomeNode supplies the name.
        if (_parent instanceof HomeNode) {
            return ((HomeNode) _parent).getFullName();
        } else {
            return ((LogHolderNode) _parent).getFullName();
        }
    }
}
