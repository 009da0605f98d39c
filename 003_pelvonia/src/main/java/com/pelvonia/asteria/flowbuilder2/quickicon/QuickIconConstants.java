/*
 * Shared action icons, loaded once through IconConstants when the interface is first used.
 * QuickIcon implements it, so they are also reachable as QuickIcon.COPY_ICON and the like.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon;

import com.pelvonia.asteria.gui.img.IconConstants;

import javax.swing.ImageIcon;

public interface QuickIconConstants
{
	
	public static final ImageIcon DELETE_ICON = IconConstants.getImageIcon("bucket.png");
	
	public static final ImageIcon COPY_ICON = IconConstants.getImageIcon("copy.png");	
	
	public static final ImageIcon EDIT_ICON = IconConstants.getImageIcon("edit16.png");
	
	public static final ImageIcon STREAM_PASSTHROUGH_ICON = IconConstants.getImageIcon("stream16.png");
	
	public static final ImageIcon HELP_ICON = IconConstants.getImageIcon("help_b16.png");
}
