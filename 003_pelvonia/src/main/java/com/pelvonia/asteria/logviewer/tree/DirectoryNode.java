package com.pelvonia.asteria.logviewer.tree;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.log.parser.DirectoryLogProvider;
import com.pelvonia.asteria.log.parser.LogEngine;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.LogListProvider;
import com.pelvonia.asteria.logviewer.util.DirectoryInfo;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * <code>DirectoryNode</code>, directory (of <code>File</code>)
 */
public class DirectoryNode
        extends HomeNode
        implements TreeNode, NodeIconProvider {

    /** icon : open directory */
    private static final Icon OPEN_ICON =
        IconConstants.getImageIcon("folder_open.png");
    /** icon : closed directory */
    private static final Icon CLOSE_ICON =
        IconConstants.getImageIcon("folder_close.png");
    /** count of past logs shown */
    private static int VIEW_PAST_COUNT = 5;
    /** child nodes */
    private Vector _list = new Vector();
    /** parent node */
    private TreeNode _parent;
    /** name */
    private String _name;
    /** directory(Application folder, etc) */
    private File _dir;
    /** character-encoding */
    private String _enc;
    /** infomation for this object */
    private DirectoryInfo _info;
    /** whether the directory exists */
    private boolean _bExist = true;

    /**
     * Constructor.
     * 
     * @param parent
     *            parent tree-node
     * @param name
     *            name for this node
     * @param dir
     *            directory
     * @param enc
     *            character-encoding
     */
    public DirectoryNode(TreeNode parent, String name, File dir, String enc) {
        _parent = parent;
        _name = name;
        _dir = dir;
        // The encoding is normalised before _info is built, so _info stores the normalised name.
        // enc must not be null, because setEncoding calls equals on it.
        setEncoding(enc);
        _info =
                new DirectoryInfo(_name, _dir.getPath(), _enc);
        // Children are the fixed set from HomeNode. Each holder loads its own children only when
        // it is first accessed.
        _list = buildChildNode(this);
    }

    /**
     * Constructor.
     * 
     * @param parent
     *            parent tree-node
     * @param info
     *            directory information for this node
     */
    public DirectoryNode(TreeNode parent, DirectoryInfo info) {
        _parent = parent;
        _name = info.getName();
        _dir = new File(info.getFilePath());
        // This constructor takes the encoding from info as is, without passing it through
        // setEncoding.
        _enc = info.getEncode();
        _info = info;
        _list = buildChildNode(this);
    }

    /**
     * toString
     * <p>
     * return name for this node(equals getName() method)
     * 
     * </p>
     * 
     * @return string name for this node
     */
    public String toString() {
        return getName();
    }

    /**
     * getName
     * <p>
     * return name for this node that specifided in constructor
     * 
     * </p>
     * 
     * @return name
     */
    public String getName() {
        return _name;
    }

    /**
     * getPath
     * <p>
     * return file path
     * </p>
     * 
     * @return filepath
     */
    public String getPath() {
        return _dir.getPath();
    }

    /**
     * getFullName
     * <p>
     * </p>
     * 
     * @return e.g display: c:\mydir-->c:/mydir/
     */
    public String getFullName() {
        String path = getPath();
        // Separators are normalised for display, e.g. "c:\mydir" becomes "c:/mydir/".
        path = path.replace("\\", "/");
        return path + "/";
    }

    /**
     * getEncoding
     * <p>
     * return character-encoding
     * 
     * </p>
     * 
     * @return encoding name(e.g Shift_JIS or UTF-8, "JISAutoDetect" etc...)
     */
    public String getEncoding() {
        return _enc;
    }

    /**
     * children
     * <p>
     * Returns the children of the node as an <code>Enumeration</code>
     * 
     * </p>
     * 
     * @return the children of the node as an <code>Enumeration</code>
     */
    public Enumeration children() {
        // While the directory is flagged as missing, the tree sees no children: this returns null,
        // getChildCount returns 0 and getIndex returns 0.
        if (isExist()) {
            return _list.elements();
        }
        return null;
    }

    /**
     * getAllowsChildren
     * <p>
     * Returns <code>true</code> since <code>DirectoryNode</code> can have
     * child nodes.
     * 
     * </p>
     * 
     * @return <code>true</code> since <code>DirectoryNode</code> always can
     *         have child nodes
     */
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * getChildAt
     * <p>
     * Returns the child <code>TreeNode</code> at index <code>childIndex</code>
     * .
     * 
     * </p>
     * 
     * @param childIndex
     *            Child index of the tree node you want
     * @return <code>TreeNode</code> object of the child node of index
     *         childIndex
     */
    public TreeNode getChildAt(int childIndex) {
        if (isExist()) {
            return (TreeNode) _list.get(childIndex);
        }
        return null;
    }

    /**
     * getChildCount
     * <p>
     * Returns the number of children <code>TreeNode</code>.
     * 
     * </p>
     * 
     * @return the number of children <code>TreeNode</code>
     */
    public int getChildCount() {
        if (isExist()) {
            return _list.size();
        }
        return 0;
    }

    /**
     * getIndex
     * <p>
     * Returns the index of the given <code>node</code>. Returns -1 if it is
     * not a child node, and 0 if the directory does not exist.
     * 
     * </p>
     * 
     * @param node
     *            Tree node object
     * @return Index of the given node
     */
    public int getIndex(TreeNode node) {
        if (isExist()) {
            return _list.indexOf(node);
        }
        return 0;
    }

    /**
     * getParent
     * <p>
     * Returns the parent of the node.
     * 
     * </p>
     * 
     * @return the parent of the node as a tree node
     */
    public TreeNode getParent() {
        return _parent;
    }

    /**
     * isLeaf
     * <p>
     * Returns <code>false</code> since this node is not a leaf.
     * 
     * </p>
     * 
     * @return <code>false</code> since the node is not a leaf
     */
    public boolean isLeaf() {
        return false;
    }

    /**
     * getClosedIcon
     * <p>
     * <code>DirectoryNode</code>'s closed icon
     * 
     * </p>
     * 
     * @return icon object
     */
    public Icon getClosedIcon() {
        return CLOSE_ICON;
    }

    /**
     * getLeafIcon
     * <p>
     * <code>DirectoryNode</code>'s leaf icon
     * 
     * </p>
     * 
     * @return icon object
     */
    public Icon getLeafIcon() {
        return getClosedIcon();
    }

    /**
     * getOpenIcon
     * <p>
     * <code>DirectoryNode</code>'s open icon
     * 
     * </p>
     * 
     * @return icon object
     */
    public Icon getOpenIcon() {
        return OPEN_ICON;
    }

    /**
     * isExist
     * <p>
     * return exist of directory
     * 
     * </p>
     * 
     * @return true is exist false not exist
     */
    private boolean isExist() {
        return _bExist;
    }

    /**
     * getDirectoryInfo
     * <p>
     * return directory information
     * 
     * </p>
     * 
     * @return <code>_info</code>'s <code>DirectoryInfo</code> object
     */
    public DirectoryInfo getDirectoryInfo() {
        return _info;
    }

    /**
     * getDir
     * <p>
     * return directory that is associated with this node
     * </p>
     * 
     * @return <code>_dir</code>'s directory(File object)
     */
    public File getDir() {
        return _dir;
    }

    /**
     * setEncoding
     * <p>
     * set encoding(used for opening log file)
     * 
     * </p>
     * 
     * @param enc
     *            encoding(e.g Shift_JIS or UTF-8, "JISAutoDetect" etc...)
     */
    public void setEncoding(String enc) {
        // The AUTODETECT marker maps to the Java charset name "JISAutoDetect".
        if (enc.equals(DirectoryInfo.AUTODETECT)) {
            _enc = "JISAutoDetect";
            return;
        }
        // Only names listed in DirectoryInfo.ENCODINGS are kept. Any other name falls back to
        // auto-detection.
        final int count = DirectoryInfo.ENCODINGS.length;
        for (int i = 0; i < count; i++) {
            if (enc.equals(DirectoryInfo.ENCODINGS[i])) {
                _enc = enc;
                return;
            }
        }
        _enc = "JISAutoDetect";
    }

    /**
     * equals
     * <p>
     * node : DirectoryNode
     * directory filepath is matched, return true
     * 
     * </p>
     * 
     * @param node
     *            tree node
     * @return true is matched
     */
    public boolean equals(TreeNode node) {
        // Two nodes are equal when their path strings match; name and encoding are ignored. This
        // overloads equals(TreeNode) and does not override Object.equals.
        if (node instanceof DirectoryNode) {
            return getPath().equals(((DirectoryNode) node).getPath());
        }
        return false;
    }

    /**
     * getLogListProvider
     * <p>
     * return <code>LogListProvider</code> implimentation class object
     * 
     * </p>
     * 
     * @return <code>DirectoryLogProvider</code> object
     */
    public LogListProvider getLogListProvider() {
        // A new provider is created on every call, so the listing reflects the directory at call
        // time.
        return new DirectoryLogProvider(_dir);
    }

    /**
     * getLogItemProvider
     * <p>
     * return LogItemProvider interface object
     * <p>
     * construct <code>LogEngine</code> object
     * 
     * </p>
     * 
     * @param fileName
     *            target-filename
     * @return LogItemProvider
     */
    public LogItemProvider getLogItemProvider(String fileName)
            throws IOException {
        // fileName may carry a "application/" prefix. java.io.File accepts '/' on every platform,
        // including after the platform separator.
        return new LogEngine(new File(_dir.getPath()
                                      + System.getProperty("file.separator")
                                      + fileName), _enc);
    }

    /**
     * changeName
     * <p>
     * renames this node and lets the <code>ServerTreeModel</code>
     * refresh it
     * 
     * </p>
     * 
     * @param name
     *            new name for this node
     */
    public void changeName(String name) {
        // The parent must be the ServerTreeModel; any other parent throws ClassCastException here.
        ServerTreeModel model = (ServerTreeModel) _parent;
        // The entry is removed while the node still has its old name, then added back after the
        // rename.
        model.removeInfoList(this);
        _name = name;
        _info.setName(_name);
        model.addInfoList(this);
        model.changeNode(this);
    }
}
