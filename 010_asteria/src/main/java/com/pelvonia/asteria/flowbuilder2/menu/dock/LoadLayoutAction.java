/*
 * Replaces the current docking layout with the one stored in a file. The persistence object and
 * file name are fixed at construction, so each trigger reloads the same file.
 */
package com.pelvonia.asteria.flowbuilder2.menu.dock;

import com.jidesoft.swing.LayoutPersistence;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * <code>LoadLayoutAction</code>
 */
public class LoadLayoutAction extends AbstractAction {
	private LayoutPersistence _lp;
	private String _filename;

	public LoadLayoutAction(LayoutPersistence lp, String filename) {
		super();
		_lp = lp;
		_filename = filename;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		_lp.loadLayoutDataFromFile(_filename);
	}
}
