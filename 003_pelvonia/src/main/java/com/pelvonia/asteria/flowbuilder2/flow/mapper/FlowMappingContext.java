/*
 * Acts as the editing context for a mapping that sits inside a flow, and tracks undo history for
 * it. It registers itself with the undo manager when built and unregisters in release. Every undo,
 * redo or new edit resets the parent flow's compile status. Structure-change edits that are undone
 * are queued in _undoList: redo pops them in reverse order, and a new edit drops them.
 * checkStructure turns the first queued edit into a reversed command and posts it. The parent
 * context is always cast to FlowContext, so it must be one.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.InspectorContext;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.mapper.DualStructureChangeCommand;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainerFactory;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingContext;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.mapper.MultiFieldMapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.table.FieldTableUtil;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;

import java.util.LinkedList;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class FlowMappingContext extends MappingContext implements UndoManagerListener,InspectorContext {
	/**
	 * Queue of undone DualStructureChangeCommand edits in the order they were undone; null rather
	 * than empty when nothing is pending.
	 */
	private LinkedList _undoList = null;
	
	public FlowMappingContext( Context parent, Mappings map ) {
		super(parent,map);
		UndoManager undoManager = getUndoManager();

		if( undoManager != null )
			undoManager.addUndoManagerListener(this);
	}
	
	/**
	 * Chains to the other constructor so that listener registration happens before the factory is
	 * set.
	 */
	public FlowMappingContext(Context parent,Mappings map,MapperContainerFactory gen) {
		this( parent, map );
		setMapperContainerFactory(gen);
	}
	
	/**
	 * Finds the flow component named after this mapping. When it exists, it asks the component's
	 * controller to set up the pass-through line, then gives a multi-field container a table model
	 * built from that component.
	 */
	protected void initFrameContent(FrameContent frameContent) {
		FlowContext context =	(FlowContext)getParentContext();
 		Component mapComp = context.getFlow().getComponent(getMappings().getName());
        if (mapComp != null) {
            FlowMapperController controller = (FlowMapperController)mapComp.getAttribute(FlowMapperController.KEY);
            if (controller != null) controller.setupStreamPassThroughLine();
            if (frameContent instanceof MultiFieldMapperContainer) {
	            ((MultiFieldMapperContainer)frameContent).setTableModel( FieldTableUtil.createTableModel(mapComp) );
	        }
        }
	}

	public Component getParentComponent() {
		FlowContext context =	(FlowContext)getParentContext();	
		return context.getFlow().getComponent(getMappings().getName());
	}

	/**
	 * Removes the listener added in the constructor before the superclass releases its own state.
	 */
	public void release() {
		UndoManager undoManager = getUndoManager();

		if( undoManager != null ) {
			undoManager.removeUndoManagerListener(this);			
		}
		super.release();
	}
	
	/**
	 * Produces "<mapping title> - <flow title>"; for example "Map1 - FlowA".
	 */
	public String getTitleString() {
		StringBuffer buf = new StringBuffer();

		buf.append(super.getTitleString())
		   .append(" - ")
		   .append(((FlowContext)getParentContext()).getTitleString());

		return buf.toString();
	}

	public void onUndo( UndoableEditEvent e ) {
		doUndoEvent( e );

		UndoableEdit edit = e.getEdit();

		// Only structure-change edits are queued, because checkStructure is the only consumer of
		// the queue and it casts every entry to DualStructureChangeCommand.
		if( edit instanceof DualStructureChangeCommand ) {
			if( _undoList == null )
				_undoList = new LinkedList();

			_undoList.add(edit);
		}
	}

	public void onRedo( UndoableEditEvent e ) {
		doUndoEvent( e );

		UndoableEdit edit = e.getEdit();

		if( edit instanceof DualStructureChangeCommand ) {
			// A redo must match the most recently undone structure edit; any other edit means the
			// queue and the undo manager have diverged.
			if( _undoList.removeLast() != edit )
				throw new IllegalStateException();

			if( _undoList.size() == 0 )
				_undoList = null;
		}
	}

	public void onReverse( UndoableEditEvent e ) {
	}

	public void onAddEdit( UndoableEditEvent e ) {
		doUndoEvent( e );
		// A new edit ends the redo chain, so the pending undone structure edits are dropped.
		_undoList = null;
	}

	public void onResetCheckPoint( UndoManagerEvent e ) {
	}

	private void doUndoEvent( UndoableEditEvent e ) {
		FlowContext flowContext = (FlowContext)getParentContext();

		// The compile status is set to 0 on every undo, redo or added edit.
		flowContext.setCompileStatus(0);
	}

	/**
	 * Does nothing unless undone structure edits are pending. Example: undoing edit A and then
	 * edit B queues [A, B]. The reverse of A's input and output parts is then posted as a new
	 * edit, and B is discarded along with the rest of the queue.
	 */
	public void checkStructure() {
		if( _undoList == null )
			return;

		DualStructureChangeCommand command = (DualStructureChangeCommand)_undoList.removeFirst();

		DualStructureChangeCommand reversedCommand = new DualStructureChangeCommand();
		
		// The input and output parts are each optional, so only the parts that are present get
		// reversed.
		if (command.getCommandForInput() != null)
			reversedCommand.setCommandForInput(command.getCommandForInput().reverse());
		
		if (command.getCommandForOutput() != null)
			reversedCommand.setCommandForOutput(command.getCommandForOutput().reverse());

		getUndoManager().undoableEditHappened(new UndoableEditEvent(this,reversedCommand));
		
		_undoList = null;
	}
}
