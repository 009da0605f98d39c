package com.pelvonia.asteria.logviewer.tree;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.log.parser.LogListProvider;
import com.pelvonia.asteria.logviewer.resource.Resource;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * <code>ApplicationLogNode</code>, folder node holding the application logs.
 */
public class ApplicationLogNode extends LogHolderNode {

    /** icon : open folder */
    private static final Icon OPEN_ICON =
        IconConstants.getImageIcon("folder_open.png");
    /** icon : closed folder */
    private static final Icon CLOSE_ICON =
        IconConstants.getImageIcon("folder_close.png");
    /** count of view past log(Application log folder) */
    protected int _applicationViewCount;

    /**
     * Constructor. This sub class has parent node <code>ServerNode</code> or
     * <code>DirectoryNode</code>, specifically <code>HomeNode</code> class.
     * 
     * @param parent
     *            parent node
     * @param applicationViewCount
     *            count of view past log(application log folder)
     * @param viewCount
     *            count of view past log
     */
    public ApplicationLogNode(TreeNode parent, int applicationViewCount,
                              int viewCount) {
        // The resource string is the folder label. viewCount caps the entries in each child
        // holder, while applicationViewCount caps the number of child holders.
        super(parent, Resource.getString("ApplicationLog.Name"), viewCount);
        _applicationViewCount = applicationViewCount;
    }

    /**
     * getFileName
     * <p>
     * this node has no file of its own
     * 
     * </p>
     * 
     * @return always<b>null</b>
     */
    public String getFileName() {
        return null;
    }

    /**
     * buildChildren
     * <p>
     * build child(LogHolderNode)
     * </p>
     * 
     * @param provider
     *            LogListProvider - <code>ServerNode</code> or
     *            <code>DirectoryNode</code> is wrappered
     * 
     */
    protected void buildChildren(LogListProvider provider) {
        // Names are listed from the "application" folder. When the provider returns null, the list
        // stays as the caller created it, which is empty.
        String[] files = provider.getLogFileNames("application");
        if (files == null) {
            return;
        }

        // one holder node per base ".log" file
        Arrays.sort(files);
        // After the sort, holders appear in name order. Only names that end in ".log" start a
        // holder. Rotated names such as "x.log.1" are collected by createLogHolderNode instead.
        for (int i = 0; i < files.length; i++) {
            String s = files[i];
            if (!s.endsWith(".log")) {
                continue;
            }
            _list.add(createLogHolderNode(s, files));
            // This stops adding holders once the cap is reached. HomeNode passes
            // Integer.MAX_VALUE, so every ".log" file gets a holder.
            if (_list.size() == _applicationViewCount) {
                return;
            }
        }
    }

    /**
     * createLogHolderNode
     * <p>
     * create <code>LogHolderNode</code> object
     * </p>
     * 
     * @param filename
     *            base filename
     * @param files
     *            all filename(of Application folder in specific domain)
     * @return holder node with the newest and past logs of the base file
     */
    private LogHolderNode createLogHolderNode(String filename, String[] files) {
        // Provider paths are relative to the home root, so every entry under this folder carries
        // the "application/" prefix.
        String prefix = "application/";
        LogHolderNode ret = new LogHolderNode(this, filename, _viewCount);
        Vector list = new Vector();
        list.add(new LogNode(ret, LogNode.NAME_NEWEST, prefix + filename));
        // files is sorted ascending, so walking backwards visits the highest names first. The
        // order is lexical: "a.log.10" sorts between "a.log.1" and "a.log.2".
        for (int i = files.length - 1; i >= 0; i--) {
            // The base name itself is skipped because it is already the newest entry.
            if (files[i].startsWith(filename) && !filename.equals(files[i])) {
                list.add(new LogNode(ret, ret.getPastLogName(files[i]), prefix
                                                                        + files[i]));
                // The cap includes the newest entry, so _viewCount 5 gives the newest log plus 4
                // past logs.
                if (list.size() == _viewCount) {
                    break;
                }
            }
        }
        // The sub-holder was created with the three-argument constructor, which leaves its list
        // null. It gets its children only here.
        ret.setList(list);
        return ret;
    }

    /**
     * getLeafIcon
     * <p>
     * Returns the icon of this node <code>Icon</code> when the node is a leaf
     * node.
     * 
     * </p>
     * 
     * @return <code>Icon</code> to display when the node is a leaf
     */
    public Icon getLeafIcon() {
        return getClosedIcon();
    }

    /**
     * getOpenIcon
     * <p>
     * Returns the icon of this node <code>Icon</code> when the node is an open
     * node.
     * 
     * </p>
     * 
     * @return <code>Icon</code> to display when the node is an open node
     */
    public Icon getOpenIcon() {
        return OPEN_ICON;
    }

    /**
     * getClosedIcon
     * <p>
     * Returns the icon of this node <code>Icon</code> when the node is a closed
     * node.
     * 
     * </p>
     * 
     * @return <code>Icon</code> to display when the node is a closed node
     */
    public Icon getClosedIcon() {
        return CLOSE_ICON;
    }
}
