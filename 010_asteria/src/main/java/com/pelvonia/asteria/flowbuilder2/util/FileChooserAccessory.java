package com.pelvonia.asteria.flowbuilder2.util;

import javax.swing.JComponent;

/**
 * Options shown beside a file chooser. The component is placed as the chooser's accessory, and
 * the option object keeps what the user sets in it.
 */
public interface FileChooserAccessory
{
	public JComponent getFileChooserAccessory();
}
