/*
 * An Icon that draws a LogEntry's change flags in four fixed slots laid side by side. One
 * VersionControlIcon is reused, and its status is set just before each paint for the modified,
 * added and deleted slots. The replaced slot uses a separate image. Width is always four slot
 * widths, so rows line up even when flags are missing.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.filechooser.AFileView;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.asteria.vc.VersionStatus;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * LogEntryのアイコンです。
 */
public class LogEntryIcon implements Icon {
	private LogEntry _entry;
	/**
	 * One shared instance is repainted with different statuses, so its status after paintIcon is
	 * whatever the last painted flag left.
	 */
	private VersionControlIcon _icon;

	/**
	 * コンストラクタ
	 */
	public LogEntryIcon() {
		_icon = new VersionControlIcon(AFileView.FILE_ICON, 1);
	}

	/**
	 * コンストラクタ
	 * @param entry LogEntry
	 */
	public LogEntryIcon(LogEntry entry) {
		this();
		_entry = entry;
	}

	/**
	 * LogEntryを返します。
	 * @return LogEntry
	 */
	public LogEntry getLogEntry() {
		return _entry;
	}

	/**
	 * LogEntryを設定します。
	 * @param entry LogEntry
	 */
	public void setLogEntry(LogEntry entry) {
		_entry = entry;
	}

	/**
	 * アイコンの高さを返します。
	 * @return アイコンの高さ
	 */
	public int getIconHeight() {
		return _icon.getIconHeight();
	}

	/**
	 * アイコンの幅を返します。
	 * @return アイコンの幅
	 */
	public int getIconWidth() {
		// Four slots, for modified, added, deleted and replaced; with a 16-pixel base icon this is
		// 64.
		return _icon.getIconWidth() * 4;
	}

	/**
	 * アイコンを描画します。
	 * @param c Component
	 * @param g Graphics
	 * @param x X位置
	 * @param y Y位置
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// With no entry nothing is drawn, but the icon still reports its full size.
		if (_entry == null)
			return;

		if (_entry.isModified()) {
			_icon.setVersionStatus(VersionStatus.MODIFIED);
			_icon.paintIcon(c, g, x, y);
		}
		// x moves on after each slot whether or not it was drawn, so each flag keeps its own
		// column; with 16-pixel slots they start at x, x+16, x+32 and x+48.
		x += _icon.getIconWidth();

		if (_entry.isAdded()) {
			_icon.setVersionStatus(VersionStatus.ADDED);
			_icon.paintIcon(c, g, x, y);
		}
		x += _icon.getIconWidth();

		if (_entry.isDeleted()) {
			_icon.setVersionStatus(VersionStatus.DELETED);
			_icon.paintIcon(c, g, x, y);
		}
		x += _icon.getIconWidth();

		if (_entry.isReplaced()) {
			Icon icon = IconConstants.getImageIcon("vcReplace.png");
			icon.paintIcon(c, g, x, y);
		}
	}

}
