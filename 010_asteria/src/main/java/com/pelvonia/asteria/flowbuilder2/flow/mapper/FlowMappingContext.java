/*
 * Mapping editor context nested in a flow context, listening to the undo manager from construction
 * until release. Every undo, redo or new edit sets the parent flow context's compile status to 0.
 * Undone DualStructureChangeCommand edits are queued, a redo must pop the most recently queued
 * one, and a new edit clears the queue. checkStructure, called by MappingContextObserver when this
 * context becomes current, takes the earliest queued command and registers a reversed copy as a
 * new edit.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.mapper.DualStructureChangeCommand;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingContext;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;

import java.util.LinkedList;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class FlowMappingContext extends MappingContext implements UndoManagerListener {

	/**
	 * Undone structure commands, oldest first; null means nothing is pending.
	 */
	private LinkedList _undoList = null;

	public FlowMappingContext(Context parent, Mappings map) {
		super(parent, map);
		UndoManager um = getUndoManager();
		if (um != null) {
			um.addUndoManagerListener(this);
		}
	}
	/**
	 * Finds the parent flow's component named like these mappings and, if it carries a
	 * FlowMapperController, has it set up the stream pass-through lines.
	 */
	protected void initFrameContent(FrameContent frameContent) {
		//부모의 Component에 저장되어 있는 Passthrough line의 visible정보를 보고
		//FrameContent의 passthrough line정보를 갱신한다.
		FlowContext fc = (FlowContext)getParentContext();
		Component c = fc.getFlow().getComponent(getMappings().getName());
		if (c != null) {
			FlowMapperController fmc = (FlowMapperController)c.getAttribute(FlowMapperController.KEY);
			if (fmc != null) {
				fmc.setupStreamPassThroughLine();
			}
		}
	}

	public Component getParentComponent() {
		FlowContext fc = (FlowContext)getParentContext();
		return fc.getFlow().getComponent(getMappings().getName());
	}


	public void release() {
		UndoManager um = getUndoManager();
		if (um != null) {
			um.removeUndoManagerListener(this);
		}
		super.release();
	}

	public String getTitleString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.getTitleString())
				.append(" - ")
				.append(((FlowContext)getParentContext()).getTitleString());
		return buf.toString();
	}

	public void onUndo(UndoableEditEvent e) {
		doUndoEvent(e);
		UndoableEdit undo = e.getEdit();
		if (undo instanceof DualStructureChangeCommand) {
			if (_undoList == null) {
				_undoList = new LinkedList();
			}
			_undoList.add(undo);
		}
	}

	public void onRedo(UndoableEditEvent e) {
		doUndoEvent(e);
		UndoableEdit undo = e.getEdit();
		if (undo instanceof DualStructureChangeCommand) {
			// A redo must match the last undone structure command, otherwise IllegalStateException
			// is thrown. An emptied list goes back to null so checkStructure does nothing.
			if (_undoList.removeLast() != undo) {
				throw new IllegalStateException();
			}
			if (_undoList.size() == 0) {
				_undoList = null;
			}
		}
	}

	public void onAddEdit(UndoableEditEvent e) {
		doUndoEvent(e);
		// A new edit discards pending undone commands.
		_undoList = null;
	}

	public void onReverse(UndoableEditEvent e) {

	}

	public void onResetCheckPoint(UndoManagerEvent e) {

	}

	private void doUndoEvent(UndoableEditEvent e) {
		FlowContext fc = (FlowContext)getParentContext();
		fc.setCompileStatus(0);
	}

	public void checkStructure() {
		if (_undoList == null) {
			return;
		}
		// Only the first queued command is reversed; its input and output parts are reversed
		// separately, each only when present. The list is then cleared whatever else was queued.
		DualStructureChangeCommand dsc = (DualStructureChangeCommand)_undoList.removeFirst();
		DualStructureChangeCommand dsc2 = new DualStructureChangeCommand();
		if (dsc.getCommandForInput() != null) {
			dsc2.setCommandForInput(dsc.getCommandForInput().reverse());
		}
		if (dsc.getCommandForOutput() != null) {
			dsc2.setCommandForOutput(dsc.getCommandForOutput().reverse());
		}
		getUndoManager().undoableEditHappened(new UndoableEditEvent(this, dsc2));
		_undoList = null;
	}
}
