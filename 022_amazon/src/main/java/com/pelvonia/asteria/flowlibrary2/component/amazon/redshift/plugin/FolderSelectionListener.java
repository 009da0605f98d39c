package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin.S3File;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin.S3FileSystemException;

import java.io.File;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Puts the bucket and object key of the selected node into the pane and loads the children of a
 * folder the first time it is selected.
 */
public class FolderSelectionListener implements TreeSelectionListener {

    private Context _context;
    private RedshiftPane _pane;
    private final S3FileSystemView _fileSystemView;

    public FolderSelectionListener(Context context, RedshiftPane pane, S3FileSystemView fileSystemView) {
        _context = context;
        _pane = pane;
        _fileSystemView = fileSystemView;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        JTree tree = (JTree) e.getSource();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
        if (!(node.getUserObject() instanceof S3File)) {
            return;
        }
        S3File parent = (S3File) node.getUserObject();

        _pane.setBucket(parent.getBucketName());
        _pane.setObjectKey(parent.getKeyName());

        // A leaf folder has not been loaded yet; files and loaded folders need nothing more.
        if (!tree.isDisplayable() || !node.isLeaf() || !parent.isDirectory()) {
            return;
        }
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        try {
            for (File file : _fileSystemView.getFiles(parent, true)) {
                model.insertNodeInto(new DefaultMutableTreeNode(file), node, node.getChildCount());
            }
        } catch (S3FileSystemException e1) {
            _context.showErrorMessage(e1);
        }
    }
}
