package com.pelvonia.asteria.logviewer.tree;

import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.LogListProvider;

import java.io.IOException;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * <code>HomeNode</code>, abstract class for
 * <code>DirectoryNode/ServerNode</code>
 */
public abstract class HomeNode
        implements TreeNode {

    /** count of past logs shown */
    protected static int VIEW_PAST_COUNT = 5;

    /**
     * buildChildNode
     * <p>
     * build child <code>LogHolderNode</code> and
     * <code>ApplicationLogNode</code> objects
     * 
     * </p>
     * 
     * @param node
     *            parent node
     * @return Vector <code>LogHolderNode</code> and
     *         <code>ApplicationLogNode</code> list
     */
    protected Vector buildChildNode(TreeNode node) {
        Vector list = new Vector();
        // Child order is fixed: five log holders first, then the application folder. Their lists
        // stay null until first access.
        list.add(new LogHolderNode(node, "asteria.log", VIEW_PAST_COUNT));
        list.add(new LogHolderNode(node, "FlowService.log", VIEW_PAST_COUNT));
        list.add(new LogHolderNode(node, "FlowAccess.log", VIEW_PAST_COUNT));
        list.add(new LogHolderNode(node, "FlowCompile.log", VIEW_PAST_COUNT));
        list.add(new LogHolderNode(node, "FTPService.log", VIEW_PAST_COUNT));
        // Integer.MAX_VALUE places no limit on the number of application log holders. Each holder
        // is still capped at VIEW_PAST_COUNT entries.
        list.add(new ApplicationLogNode(this, Integer.MAX_VALUE,
                VIEW_PAST_COUNT));

        return list;
    }

    /**
     * equals
     * <p>
     * compares this node with another home node
     * </p>
     * 
     * @param node
     *            tree-node object
     * @return same classes and can identify is return true
     */
    public abstract boolean equals(TreeNode node);

    /**
     * getLogListProvider
     * <p>
     * <code>LogListProvider</code> implimentation object
     * </p>
     * 
     * @return <code>LogListProvider</code>
     */
    public abstract LogListProvider getLogListProvider() throws IOException;

    /**
     * getLogItemProvider
     * <p>
     * <code>LogItemProvider</code> implimentation object
     * </p>
     * 
     * @param fileName
     *            target file name
     * @return <code>LogItemProvider</code> object
     */
    public abstract LogItemProvider getLogItemProvider(String fileName)
            throws IOException;

    /**
     * @return name for this node
     */
    public abstract String getName();

    /**
     * @return full name, ending with "/"
     */
    public abstract String getFullName();

    /**
     * displayNewest
     * <p>
     * refresh(asteria log, flow log, ftp log, application log)
     * </p>
     */
    public void displayNewest() {
        // Every child is cast to LogHolderNode; ApplicationLogNode extends it, so the cast holds.
        // A disconnected server reports 0 children, so nothing is refreshed.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ((LogHolderNode) getChildAt(i)).displayNewest();
        }
    }

    /**
     * changeNode
     * <p>
     * only calling <code>ServerTreeModel.structureChangedNode(HomeNode)</code>
     * </p>
     */
    public void changeNode() {
        // The parent must be the ServerTreeModel, otherwise the cast throws ClassCastException.
        ServerTreeModel model = (ServerTreeModel) getParent();
        model.structureChangedNode(this);
    }
}
