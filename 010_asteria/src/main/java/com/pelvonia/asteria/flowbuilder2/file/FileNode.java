/*
 * Base tree node for one file. It holds the file's path and name and two VersionControlIcon
 * wrappers, open and closed, whose new, locked and version-status flags are always set together;
 * the open icon is read back as the current value. Setters skip unchanged values and otherwise ask
 * the enclosing FlowTreeModel, found by walking up the parent chain, to refresh the node.
 * Subclasses supply opening, saving and closing through the abstract hooks, and the node is a leaf
 * with no children.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlIcon;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.swing.tree.TooltipProvider;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;

public abstract class FileNode implements FlowTreeNode, NodeIconProvider, TooltipProvider {

    /**
     * The path constructor runs first and creates the icons; only then are the FileInfo's version
     * status and lock flag copied into both.
     */
    protected FileNode(FileInfo info, Icon openIcon, Icon closeIcon) {
        this(info.getRelativePath(), openIcon, closeIcon);
        
        _openIcon.setVersionStatus(info.getVersionStatus());
        _closeIcon.setVersionStatus(info.getVersionStatus());
        
        _openIcon.setLocked(info.isLocked());
        _closeIcon.setLocked(info.isLocked());
    }
    
    
    protected FileNode(String filepath, Icon openIcon, Icon closeIcon) {
        _filepath = filepath;
        _filename = new File(filepath).getName();
        _openIcon = new VersionControlIcon(openIcon);
        _closeIcon = new VersionControlIcon(closeIcon);
    }
    
    private String _filepath;
    private String _filename;
    private FlowTreeNode _parent = null;
    /**
     * Set while doClose runs so that close is not entered twice.
     */
    private boolean _bClosing = false;
    
    public abstract FileInfo getFileInfo();
    public abstract void setFileInfo(FileInfo info);
    

    public String getFilePath() {
        return _filepath;
    }

    public String getFileName() {
        return _filename;
    }

    
    /**
     * The new flag lives only in the icons.
     */
    public boolean isNew() {
        return _openIcon.isNew();
    }
    
    public void setNew(boolean b) {
        if (isNew() == b) return;
        
        _openIcon.setNew(b);
        _closeIcon.setNew(b);
    
        // With no model ancestor, the icons change but no refresh is requested.
        FlowTreeModel model = getModel();
        if (model != null) model.nodeChanged(this);
    }
    
    
    public VersionStatus getVersionStatus() {
        return _openIcon.getVersionStatus();
    }
    
    public void setVersionStatus(VersionStatus vs) {
        // Compared by identity, so an equal but distinct status object still updates the icons and
        // notifies the model.
        if (getVersionStatus() == vs) return;
        
        _openIcon.setVersionStatus(vs);
        _closeIcon.setVersionStatus(vs);
    
        FlowTreeModel model = getModel();
        if (model != null) model.nodeChanged(this);
    }
    
    
    public boolean isLocked() {
        return _openIcon.isLocked();
    }
    
    public void setLocked(boolean b) {
        if (isLocked() == b) return;
        
        _openIcon.setLocked(b);
        _closeIcon.setLocked(b);
    
        FlowTreeModel model = getModel();
        if (model != null) model.nodeChanged(this);
    }
    

    public abstract boolean isOpened();
    public abstract Context open() throws IOException, ParseException;
    public abstract boolean canSave();
    public abstract boolean canClose(boolean bClose);
    public abstract String getLabel();
    
    
    /**
     * After doSave, only a node under a HomeNode root with version control enabled re-reads its
     * FileInfo to refresh its status; a null FileInfo leaves the status as it was.
     */
    public void save() throws IOException {
        doSave();
        
        RootContext rc = getRootContext();
        if ((rc instanceof HomeNode)) {
            if (((HomeNode)rc).isVersionControl()) {
                FileManager fm = ((HomeNode)rc).getFileManager();
                FileInfo info = fm.getFileInfo(getFilePath());
                if (info != null) {
                    setVersionStatus(info.getVersionStatus());
                }
            }
        }
    }
    
    protected abstract void doSave() throws IOException;
    
    /**
     * A nested close made during doClose returns at once. The finally block clears the flag even
     * if doClose throws, so a later close runs again.
     */
    public final void close() {
        if (_bClosing) return;
        _bClosing = true;
        
        try {
            doClose();
        } finally {
            _bClosing = false;
        }
    }
    
    protected abstract void doClose();

    
    public boolean isDirectory() {
        return false;
    }

    public FlowTreeNode getParent() {
        return _parent;
    }

    public void setParent(FlowTreeNode parent) {
        _parent = parent;
    }
    
    /**
     * Updates the path and the derived name when the node moves, but leaves the icons and their
     * flags unchanged.
     */
    void changeParent(FlowTreeNode parent, String newpath) {
        _parent = parent;
        _filepath = newpath;
        _filename = new File(newpath).getName();
    }

    public RootContext getRootContext() {
        // The search starts at the parent, so the node never returns itself. It yields null when
        // no ancestor is a RootContext.
        for (FlowTreeNode node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof RootContext) return (RootContext)node;
        }
        return null;
    }
    
    public FlowTreeModel getModel() {
        for (FlowTreeNode node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof FlowTreeModel) return (FlowTreeModel)node;
        }
        return null;
    }

    
    public String toString() {
        return _filename;
    }

	public String getTooltip() {
    return _filepath;
 	}
	
	public Object getChild(int idx) {
    return null;
	}

	public int getChildCount() {
    return 0;
	}

	public int indexOf(Object o) {
    return -1;
	}

	public boolean isLeaf() {
    return true;
	}
	
	/**
	 * A leaf always shows the closed icon.
	 */
	public Icon getLeafIcon() {
    return getClosedIcon();
	}
    
    private VersionControlIcon _openIcon = null;
    private VersionControlIcon _closeIcon = null;

    
    public Icon getOpenIcon() {
        return _openIcon;
    }

    public Icon getClosedIcon() {
        return _closeIcon;
    }

 

}
