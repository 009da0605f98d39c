/*
 * Popup action that turns the selected components of a flow panel into an inline subflow. It is
 * enabled only when the panel is editable and the selection has exactly one link arriving from
 * outside at a default input connector and exactly one leaving to outside from a default output
 * connector. The scan records the components that own those connectors as start and end, and
 * actionPerformed passes them to the panel.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.flow.FlowPanel;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class InlineSubFlowAction extends AbstractAction {
	private FlowPanel _panel;
	private Component _start = null;
	private Component _end = null;

	public InlineSubFlowAction(FlowPanel panel, Selection sel) {
		super();
		
		int mnemonic = KeyEvent.VK_I;
		putValue(Action.NAME, UI.POPUPMENU_INLINE_SUBFLOW + "(" + (char)mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		
		_panel = panel;
		setEnabled(panel.isEditable() && calcEnabled(sel));
	}
	
	public void actionPerformed(ActionEvent e) {
		if (_start == null || _end == null) {
			return;
		}
		// Start and end are fixed when the action is constructed and are not recomputed here.
		_panel.makeInlineSubFlow(_start, _end);
	}
	
	private boolean calcEnabled(Selection sel) {
		int scnt = 0;
		int ecnt = 0;
		// Every selected object is cast to Component, so any other kind of object would throw
		// ClassCastException.
		for (int i = 0; i < sel.getObjectCount(); i++) {
			Component c = (Component)sel.getObject(i);
			scnt += checkInputConnector(sel, c.getDefaultInputConnector());
			ecnt += checkOutputConnector(sel, c.getDefaultOutputConnector());
		}
		// Example: in a selection A→B, one outside link into A and one outside link out of B give
		// 1 and 1, so the action is enabled; two outside links into A give scnt 2 and disable it.
		return scnt == 1 && ecnt == 1;
	}
	
	private int checkInputConnector(Selection sel, Connector con) {
		if (con == null) {
			return 0;
		}
		int ret = 0;
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c = (Component)con.getLink(i).getStartConnector().getOwnerObject();
			if (!sel.contains(c)) {
				ret++;
				// With several matches the last one wins, but that only matters when the count is
				// exactly 1.
				_start = (Component)con.getOwnerObject();
			}
		}
		return ret;
	}
	private int checkOutputConnector(Selection sel, Connector con) {
		if (con == null) {
			return 0;
		}
		int ret = 0;
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c = (Component)con.getLink(i).getEndConnector().getOwnerObject();
			if (!sel.contains(c)) {
				ret++;
				_end = (Component)con.getOwnerObject();
			}
		}
		return ret;
	}
}
