package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;

/**
 * Fallback double-click handler: shows the object's properties in a modal DefaultInspectorDialog.
 * BaseObject calls it only when no other listener handled the double click.
 */
public class DefaultInspectorAdapter extends BaseObjectAdapter {

	public void onDoubleClick(BaseObjectUndoableEvent e) {
		BaseObject obj = e.getBaseObject();
		if (obj == null) return;

		DefaultInspectorDialog dlg = new DefaultInspectorDialog(Application.getInstance().getMainFrame(), obj);
		dlg.setVisible(true);
		dlg.dispose();
	}
}
