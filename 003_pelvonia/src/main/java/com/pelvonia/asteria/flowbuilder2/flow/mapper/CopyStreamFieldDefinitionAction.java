/*
 * Copies the field layout of the stream that feeds a component into the stream definition on that
 * component's default output, as a menu action. The input stream is found by following the first
 * link on the component's default input connector back to the output connector it starts from.
 * Each field type is converted by StreamConvertUtil before the import. The edit returned by the
 * import is posted to the context's undo manager when one exists.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class CopyStreamFieldDefinitionAction extends AbstractAction {
	private Context _context;
	private Component _component;
	
	public CopyStreamFieldDefinitionAction(Context context,Component component) {
		_context = context;
		_component = component;
		putValue(Action.NAME, UI.POPUPMENU_COPY_STREAMDEFINITION);
		// The enabled state is worked out here, when the action is built, from the read-only flag
		// and whether an input link exists at that moment.
		setEnabled( !context.isReadOnly() && getInputStreamDefinition()!=null );
	}
	
	/**
	 * Returns null when the default input connector has no links; otherwise it uses the stream
	 * definition of the start connector of link 0.
	 */
	private StreamDefinition getInputStreamDefinition()	{
		//The input stream is taken from the component linked to the default input connector.
		ComponentInputConnector conn =  (ComponentInputConnector)_component.getDefaultInputConnector();
		if(conn.getLinkCount() == 0)
			return null;
		
		ComponentOutputConnector ooo = (ComponentOutputConnector)conn.getLink(0).getStartConnector();
		return ooo.getStreamDefinition();
	}
	
	private StreamDefinition getOutputStreamDefinition(){
		ComponentOutputConnector connector = (ComponentOutputConnector)_component.getDefaultOutputConnector();
		
		assert(connector.getStreamType() == 16);
		return connector.getStreamDefinition();
	}

	public void actionPerformed( ActionEvent e ) {
		StreamDefinition inputStreamDefinition = getInputStreamDefinition();		
		StreamDefinition outputStreamDefinition =getOutputStreamDefinition();
		
		// Either side missing leaves the output unchanged and posts nothing.
		if (inputStreamDefinition==null || outputStreamDefinition == null)
			return;
		
		//Convert Type..
		FieldDefinition newFieldDefinition = StreamConvertUtil.toRecordFieldDefinition(outputStreamDefinition.getFieldDefinition(),inputStreamDefinition);
		// The import both applies the new fields and returns the edit that can reverse them, so
		// the edit must be kept for the undo manager.
		UndoableEdit undo = outputStreamDefinition.importFieldDefinition(outputStreamDefinition.getStreamType(), newFieldDefinition);
		UndoManager undoManager = _context.getUndoManager();

		// With no undo manager, the change is still applied but cannot be undone.
		if( undoManager != null ) {
			undoManager.undoableEditHappened(new UndoableEditEvent(this,undo));
		}
	}
}
