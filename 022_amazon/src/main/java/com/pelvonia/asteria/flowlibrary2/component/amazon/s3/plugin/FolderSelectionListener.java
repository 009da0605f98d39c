/*
 * Reacts to each tree selection by showing the node's bucket and key in BucketTreePane and then
 * filling the contents pane. A leaf that is not a directory gets the object's description. A leaf
 * directory shows the bucket description for buckets (otherwise the pane is cleared), then loads
 * its children from the shared view and inserts them under the node. A node that already has
 * children is not reloaded; the pane is cleared and bucket descriptions are refetched. Errors are
 * reported through the context.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

import java.io.File;
import java.io.IOException;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Shows the selected bucket or object and loads the children of a selected folder.
 */
public class FolderSelectionListener implements TreeSelectionListener {

    private static final String LINEFEED = "\n";

    private Context _context;
    private BucketTreePane _pane;
    private final S3FileSystemView _fileSystemView;

    public FolderSelectionListener(Context context, BucketTreePane pane, S3FileSystemView fileSystemView) {
        this._context = context;
        this._pane = pane;
        _fileSystemView = fileSystemView;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        JTree tree = (JTree)e.getSource();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
        DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
        S3File parent = (S3File)node.getUserObject();

        // The fields and buttons are updated before the displayability check, so they follow the
        // selection even when the tree is not displayed.
        _pane.setBucket(parent.getBucketName());
        _pane.setObjectKey(parent.getKeyName());

        if (!tree.isDisplayable()) {
            return;
        }

        // A folder stays a leaf until its children are inserted, so loading happens on first
        // selection; empty folders stay leaves and are queried again each time they are selected.
        boolean isLeaf = node.isLeaf();
        StringBuilder sb = null;
        if (isLeaf) {
            if (!parent.isDirectory()) {
                try {
                    _pane.setContents(_context.getSender().getObject(parent.getBucketName(), parent.getKeyName()));
                } catch (IOException e1) {
                    _context.showErrorMessage(_context.getString(309));
                }
                return;
            }

            if (parent.isBucket()) {
                try {
                    _pane.setContents(_context.getSender().getBucket(parent.getBucketName(), parent.getBucketCreateDate()));
                } catch (IOException e1) {
                    // The bucket-fetch failure is held back so it can be shown together with the
                    // empty-folder message in one dialog.
                    sb = new StringBuilder();
                    sb.append(_context.getString(309));
                }

            } else {
                _pane.clearContents();
            }

            // children are loaded on first selection of a folder
            File[] children = null;
            try {
                children = _fileSystemView.getFiles(parent, true);
                if (children.length == 0) {
                    if (sb != null) {
                        sb.append(LINEFEED).append(_context.getString(307));
                        _context.showErrorMessage(sb.toString());
                    }
                    return;
                }
                for (File file : children) {
                    // insertNodeInto fires model events, so the tree shows each child immediately,
                    // appended after any existing children.
                    model.insertNodeInto(new DefaultMutableTreeNode(file), node, node.getChildCount());
                }
            } catch (S3FileSystemException e1) {
                _context.showErrorMessage(e1);
                return;
            }
            if (sb != null) {
                _context.showErrorMessage(sb.toString());
            }
        } else {
            // A node with children already has them loaded, so only the contents pane is
            // refreshed.
            _pane.clearContents();
            if (parent.isBucket()) {
                try {
                    _pane.setContents(_context.getSender().getBucket(parent.getBucketName(), parent.getBucketCreateDate()));
                } catch (IOException e1) {
                    _context.showErrorMessage(_context.getString(309));
                }
            }
        }
    }
}
