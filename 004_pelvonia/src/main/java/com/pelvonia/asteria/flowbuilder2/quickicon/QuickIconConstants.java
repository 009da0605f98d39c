/*
 * Shared icon images for the quick-icon actions, loaded once when the interface is initialised and
 * reachable by simple name from implementing classes such as QuickIcon.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon;

import com.pelvonia.asteria.gui.img.IconConstants;

import javax.swing.ImageIcon;

public interface QuickIconConstants {
	ImageIcon DELETE_ICON = IconConstants.getImageIcon("bucket.png");
	ImageIcon COPY_ICON = IconConstants.getImageIcon("copy.png");
	ImageIcon EDIT_ICON = IconConstants.getImageIcon("edit16.png");
	ImageIcon STREAM_ICON = IconConstants.getImageIcon("stream16.png");
	ImageIcon HELP_ICON = IconConstants.getImageIcon("help_b16.png");
}
