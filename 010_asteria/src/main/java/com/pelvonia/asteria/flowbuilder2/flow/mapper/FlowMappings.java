/*
 * Mappings owned by a Flow, which must be set with setParent after construction. The parent
 * supplies the owner binder, the parent context for the new FlowMappingContext, and the target of
 * a back-to-flow toolbar button. Clones and released instances drop the parent.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;

public class FlowMappings extends Mappings {

	/**
	 * Null until setParent; getOwnerBinder, createContext and the button action dereference it.
	 */
	private Flow _parent = null;

	public FlowMappings(String name) {
		super(name, null);
	}

	public Flow getParent() {
		return _parent;
	}

	public void setParent(Flow parent) {
		_parent = parent;
	}

	public Binder getOwnerBinder() {
		return _parent.getOwnerProject();
	}

	protected Context createContext() {
		return new FlowMappingContext(_parent.getContext(), this);
	}

	protected void doClone(BaseHolder ret) {
		super.doClone(ret);

		FlowMappings map = (FlowMappings)ret;
		// A clone starts without a parent and needs setParent before use.
		map._parent = null;
	}

	protected void doRelease() {
		super.doRelease();

		_parent = null;
	}

	/**
	 * Returns a single button that makes the parent flow's context current. _parent is read when
	 * the button is clicked, not when it is created.
	 */
	public Iterator getOptionComponents() {
		List list = new ArrayList();
		JButton btnBack = new JButton(IconConstants.getImageIcon("to_flow.png"));
		//Add Listener
		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application app = Application.getInstance();
				app.setCurrentContext(_parent.getContext());

			}
		});
		//Add Listener End
		btnBack.setToolTipText(UI.POPUPMENU_RETURN_FLOW);
		btnBack.setMargin(new Insets(0, 0, 0, 0));
		list.add(btnBack);
		return list.iterator();
	}
}
