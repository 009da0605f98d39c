/*
 * Wraps a DualPane as a tab titled with the pane's name and exposes the pane and its child diff
 * for DiffWorkspace's tab lookups.
 */
package com.pelvonia.asteria.flowdiff.core;

import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.jidesoft.document.DocumentComponent;

public class DualPaneComponent extends DocumentComponent {
	/**
	 * Shared counter that gives each tab its own key, even when two titles are equal.
	 */
	private static int ID = 1;

	public DualPaneComponent(DualPane pane) {
		super(pane, Integer.toString(ID++), pane.getName());
	}

	public DualPane getDualPane() {
		return (DualPane)getComponent();
	}

	public BaseHolderDiff getBaseHolderDiff() {
		DualPane pane = (DualPane)getComponent();
		return pane.getBaseHolderDiff();
	}
}
