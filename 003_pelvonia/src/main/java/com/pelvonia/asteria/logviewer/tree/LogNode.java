package com.pelvonia.asteria.logviewer.tree;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * 
 * <code>LogNode</code>, leaf node of one log file (the newest log or a past log) under a
 * <code>LogHolderNode</code>.
 * 
 */
public class LogNode implements TreeNode, NodeIconProvider {

    /** display name of the newest log */
    public static final String NAME_NEWEST = "newest";

    /** icon */
    public static final Icon ICON = IconConstants.getImageIcon("LogNode16.png");

    /** parent node */
    private LogHolderNode _parent;
    /** display name (NAME_NEWEST or the past-log extension, e.g. 4) */
    private String _name;
    /** file name relative to the home root (e.g. asteria.log.4, application/app.log) */
    private String _filename;

    /**
     * Constructor.
     * 
     * @param parent
     *            holder node
     * @param name
     *            display name
     * @param filename
     *            file name relative to the home root
     */
    public LogNode(LogHolderNode parent, String name, String filename) {
        _parent = parent;
        _name = name;
        _filename = filename;
    }

    public String getName() {
        return _name;
    }

    public String getFileName() {
        return _filename;
    }

    /**
     * getFullName
     * 
     * @return full name of the owning home node followed by the file name, the name the log's
     *         pane is opened under
     */
    public String getFullName() {
        return _parent.getFullName() + _filename;
    }

    public TreeNode getParent() {
        return _parent;
    }

    public Enumeration children() {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }

    public boolean getAllowsChildren() {
        return false;
    }

    public TreeNode getChildAt(int childIndex) {
        throw new ArrayIndexOutOfBoundsException(childIndex);
    }

    public int getChildCount() {
        return 0;
    }

    public int getIndex(TreeNode node) {
        return -1;
    }

    public boolean isLeaf() {
        return true;
    }

    public String toString() {
        return _name;
    }

    public Icon getLeafIcon() {
        return ICON;
    }

    public Icon getOpenIcon() {
        return ICON;
    }

    public Icon getClosedIcon() {
        return ICON;
    }
}
