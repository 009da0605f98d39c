/*
 * Renders list entries of file name to state: the name becomes the cell text and the state picks
 * the icon. STATE_DELETE and STATE_ADD each get their own icon, and any other value gets the plain
 * jar icon.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

@SuppressWarnings("serial")
class FileItemRenderer extends DefaultListCellRenderer {
	static final int STATE_KEEP = 1;		// アップロード済み
	static final int STATE_DELETE = 2;		// アップロード済み,削除
	static final int STATE_ADD = 3;			// 未アップロード
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) value;
		// Passing the key, not the entry, makes the inherited renderer show just the file name
		// with the normal selection colours.
		Component cmp = super.getListCellRendererComponent(list, entry.getKey(), index, isSelected, cellHasFocus);
		JLabel lbl = (JLabel) cmp;
		int state = entry.getValue().intValue();
		if (state == STATE_DELETE) {
			// 削除
			lbl.setIcon(IconConstants.getImageIcon("jar16delete.png"));
		} else if (state == STATE_ADD) {
			// 新規追加
			lbl.setIcon(IconConstants.getImageIcon("jar16add.png"));
		} else {
			lbl.setIcon(IconConstants.getImageIcon("jar16.png"));
		}
		
		return cmp;
	}
}
