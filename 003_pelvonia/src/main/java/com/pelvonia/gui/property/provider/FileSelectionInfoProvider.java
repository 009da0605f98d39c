/*
 * Supplies file-chooser filters and the selection mode for a file-valued property.
 */
package com.pelvonia.gui.property.provider;

import javax.swing.filechooser.FileFilter;

public interface FileSelectionInfoProvider {
	public FileFilter[] getChoosableFileFilters();
	public int getFileSelectionMode();
}
