/*
 * Look-and-feel delegate for folder choosers that keeps the base UI but swaps its toolbar for an
 * empty panel; createUI is the factory and expects a FolderChooser.
 */
package com.pelvonia.asteria.filechooser;

import com.jidesoft.plaf.basic.BasicFolderChooserUI;
import com.jidesoft.swing.FolderChooser;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.ComponentUI;

public class AFolderChooserUI extends BasicFolderChooserUI {

    public static ComponentUI createUI(JComponent c) {
    	return new AFolderChooserUI((FolderChooser)c);
    }

    public AFolderChooserUI(FolderChooser chooser) {
    	super(chooser);
    }

	/**
	 * Create the toolbar as an empty panel of fixed width.
	 */
	protected JComponent createToolbar() {
		JPanel	ret = new JPanel();
		// Width 300 with height 0 reserves horizontal room only.
		ret.setPreferredSize(new Dimension(300, 0));

		return ret;
	}
}
