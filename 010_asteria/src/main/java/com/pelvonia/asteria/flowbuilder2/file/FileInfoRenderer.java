/*
 * Renders cells of a file table, with the column index choosing the format: column 0 shows the
 * name with a type icon, column 1 the modified date, column 2 the size in KB, and column 3 is
 * passed through right-aligned. One VersionControlIcon instance is reconfigured for every name
 * cell, so its version status and lock flags always come from the row being painted. If no
 * ServerHomeNode is set, every directory gets the normal folder icon.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.filechooser.AFileView;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlIcon;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * File information renderer.
 */
class FileInfoRenderer extends DefaultTableCellRenderer {

    // server home node, used to tell HTTP directories apart
    private ServerHomeNode _shn = null;
    private DecimalFormat _sizeFormat = new DecimalFormat("#,##0");  //$NON-NLS-1$
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); //$NON-NLS-1$
    /**
     * Shared across cells. It wraps the base icon chosen per row and adds version-status and lock
     * details.
     */
    private VersionControlIcon _icon = new VersionControlIcon(null);

    public ServerHomeNode getServerHomeNode() {
        return _shn;
    }

    public void setServerHomeNode(ServerHomeNode shn) {
        _shn = shn;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus ,int row,  int column) {
        Component ret = null;
        switch (column) {
        case 0:
            ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            FileInfo info = (FileInfo)value;
            Icon icon = null;
            if (info.isDirectory()) {
                // The HTTP folder icon is used only when a server home node is set and it marks
                // this directory as HTTP.
                if (_shn != null && _shn.isHttpDirectory(info)) {
                    icon = DirectoryNode.CLOSE_ICON_HTTP;
                } else {
                    icon = DirectoryNode.CLOSE_ICON_NORMAL;
                }
            } else {
                String name = info.getName();
                int idx = name.lastIndexOf('.');
                if (idx != -1) {
                    // The extension includes the dot, as in ".xml". Names without a dot, or with
                    // an unknown extension, fall back to the generic file icon.
                    icon = AFileView.getIconByExt(name.substring(idx));
                }
                if (icon == null) {
                    icon = AFileView.FILE_ICON;
                }
            }
            _icon.setBaseIcon(icon);
            _icon.setVersionStatus(info.getVersionStatus());
            _icon.setLocked(info.isLocked());
            setIcon(_icon);
            setHorizontalAlignment(LEFT);
            break;
        case 1:
            // last modified date
            if (value != null) {
                // A null date is left as is and renders as an empty cell.
                value = _dateFormat.format((Date)value);
            }
            ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The renderer component is reused across cells, so the icon from a column-0 cell must
            // be cleared here.
            setIcon(null);
            setHorizontalAlignment(LEFT);
            break;
        case 2:
            // file size
            long len;
            if (value != null) {
                len = ((Long)value).longValue();
                // Rounds up to whole kilobytes: 0 bytes gives "0 KB", 1 or 1024 bytes give "1 KB",
                // and 1025 bytes give "2 KB".
                long quotient = len / 1024;
                long remainder = len % 1024;
                if (remainder > 0) {
                    quotient++;
                }
                value = _sizeFormat.format(quotient) + " KB";  //$NON-NLS-1$
            }
            ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setIcon(null);
            setHorizontalAlignment(RIGHT);
            break;
        case 3:
            ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setIcon(null);
            setHorizontalAlignment(RIGHT);
            break;
        // Columns past 3 return null, because no component is configured for them.
        default:
            // do nothing
        }

        return ret;
    }
}
