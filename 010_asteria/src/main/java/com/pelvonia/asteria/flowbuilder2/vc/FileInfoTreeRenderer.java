/*
 * Picks per-node icons for FileInfoTree: folder icons for directories, an extension-based icon for
 * files, and the look-and-feel defaults for anything else, such as the root.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.filechooser.AFileView;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * 独自のアイコンをFileInfoTreeに対応させる。
 */
class FileInfoTreeRenderer extends DefaultTreeCellRenderer {
	public Component getTreeCellRendererComponent(JTree tree,
				Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {

		if (value instanceof FileInfo) {
			FileInfo info = (FileInfo)value;
			// The renderer is reused for every cell, so all three icons are set on each call;
			// otherwise one node's icon would carry over to the next.
			if (info.isDirectory()) {
				this.setLeafIcon(DirectoryNode.CLOSE_ICON_NORMAL);
				this.setClosedIcon(DirectoryNode.CLOSE_ICON_NORMAL);
				this.setOpenIcon(DirectoryNode.OPEN_ICON_NORMAL);
			} else {
				Icon icon = null;
				String name = info.getName();
				int idx = name.lastIndexOf('.');
				if (idx != -1) {
					// The extension includes the dot, e.g. "flow.xml" looks up ".xml"; names
					// without a dot or with an unknown extension fall back to the generic file
					// icon.
					icon = AFileView.getIconByExt(name.substring(idx));
				}
				if (icon == null) {
					icon = AFileView.FILE_ICON;
				}
				this.setLeafIcon(icon);
				this.setClosedIcon(icon);
				this.setOpenIcon(icon);
			}
		} else {
			this.setLeafIcon(this.getDefaultLeafIcon());
			this.setClosedIcon(this.getDefaultClosedIcon());
			this.setOpenIcon(this.getDefaultOpenIcon());
		}
		return super.getTreeCellRendererComponent(tree, value, sel, expanded,
									leaf, row, hasFocus);
	}
}

/*
vi:ts=4:nowrap
*/
