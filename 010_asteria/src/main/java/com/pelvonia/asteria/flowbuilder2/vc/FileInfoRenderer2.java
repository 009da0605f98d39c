/*
 * Table cell renderer for FileInfo values that shows the relative path, prefixed by the binder
 * name when the home node maps the path to a named binder. It adds an icon that combines a
 * file-type base icon with the entry's version status.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.filechooser.AFileView;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class FileInfoRenderer2 extends DefaultTableCellRenderer {
    /**
     * One icon instance is shared by every cell; each call resets its base icon and status before
     * setting it, so no row keeps another row's state.
     */
    private VersionControlIcon _icon = new VersionControlIcon(null);
    private HomeNode _hn;

    public FileInfoRenderer2() {
    	this(null);
    }
    public FileInfoRenderer2(HomeNode hn) {
    	_hn = hn;
    }
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        FileInfo info = (FileInfo)value;
        String viewName = info.getRelativePath();
        // Without a home node, as with the no-argument constructor, only the relative path is
        // shown; with one, a binder named Orders at flows/a.bnd shows as Orders[flows/a.bnd].
        if (_hn != null) {
            FileNode node = _hn.getFileNode(viewName);
            if (node instanceof BinderNode) {
                BinderNode bn = (BinderNode)node;
                if (bn.getBinderName() != null) {
                    viewName = bn.getBinderName() + "["
                        + viewName + "]";
                }
            }
        }
        Component ret = super.getTableCellRendererComponent(table, viewName,
                isSelected, hasFocus, row, column);
        // base icon 결정
        Icon icon = null;
        if (info.isDirectory()) {
            icon = DirectoryNode.CLOSE_ICON_NORMAL;
        } else {
            String name = info.getName();
            int idx = name.lastIndexOf('.');
            if (idx != -1) {
                icon = AFileView.getIconByExt(name.substring(idx));
            }
            if (icon == null) {
                icon = AFileView.FILE_ICON;
            }
        }
        _icon.setBaseIcon(icon);
        _icon.setVersionStatus(info.getVersionStatus());
        setIcon(_icon);
        return ret;
    }
}
