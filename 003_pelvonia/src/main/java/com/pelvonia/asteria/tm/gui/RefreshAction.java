/*
 * An abstract base action labelled Refresh, with mnemonic R, an icon and a tooltip. Subclasses
 * such as AutoRefreshAction supply the refresh work in actionPerformed.
 */
package com.pelvonia.asteria.tm.gui;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class RefreshAction extends AbstractAction {

	public RefreshAction() {
		super(UI.LABEL_REFRESH);

		this.putValue(Action.MNEMONIC_KEY, new Integer('R'));
		this.putValue(Action.SMALL_ICON, IconConstants.getImageIcon("refresh.png"));	//$NON-NLS-1$
		this.putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REFRESH);
	}
}
