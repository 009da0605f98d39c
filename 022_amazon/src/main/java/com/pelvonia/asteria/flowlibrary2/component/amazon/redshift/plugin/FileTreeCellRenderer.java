/*
 * Builds each tree cell in two steps: the wrapped renderer draws it first, then, for a node that
 * holds a File, this class swaps in the S3 view's display name and a folder or file icon from the
 * current look and feel. Nothing else is changed, so selection, focus and colors stay as the
 * wrapped renderer set them.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import java.awt.Component;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Shows the S3 nodes of the tree with their display name and a folder or file icon. Everything
 * else is drawn by the wrapped renderer.
 */
public class FileTreeCellRenderer implements TreeCellRenderer {

    private final TreeCellRenderer _renderer;
    private final S3FileSystemView _fileSystemView;

    public FileTreeCellRenderer(TreeCellRenderer renderer, S3FileSystemView fileSystemView) {
        _renderer = renderer;
        _fileSystemView = fileSystemView;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        Component c = _renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Both tests guard the casts below; another component type or node class is returned
        // exactly as the wrapped renderer made it.
        if (c instanceof JLabel && value instanceof DefaultMutableTreeNode) {
            Object obj = ((DefaultMutableTreeNode) value).getUserObject();
            if (obj instanceof File) {
                File file = (File) obj;
                JLabel label = (JLabel) c;
                label.setText(_fileSystemView.getSystemDisplayName(file));
                // The icon follows only isDirectory, not the expanded state.
                label.setIcon(UIManager.getIcon(file.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon"));
            }
        }
        return c;
    }
}
