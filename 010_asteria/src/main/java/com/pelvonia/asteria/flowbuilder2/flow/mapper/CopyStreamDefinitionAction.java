/*
 * A popup-menu action that copies a stream definition across a component. The source is the
 * definition on the output connector at the start of the first link into the component's default
 * input connector. The target is the definition on the component's own default output connector,
 * which imports the source. The returned edit is posted to the context's undo manager.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class CopyStreamDefinitionAction extends AbstractAction
{
    private Context _context;
    private Component _component;

    public CopyStreamDefinitionAction(Context context, Component component)
    {
        _context = context;
        _component = component;

        putValue(Action.NAME, UI.POPUPMENU_COPY_STREAMDEFINITION);

        // Enablement is computed once, when the action is built, from the read-only flag and
        // whether an input link exists at that moment.
        setEnabled(!context.isReadOnly() && getInputStreamDefinition()!=null);
    }

    private StreamDefinition getInputStreamDefinition()
    {
        ComponentInputConnector icon = (ComponentInputConnector)_component.getDefaultInputConnector();
        // With no incoming link there is nothing to copy; with several links, only link 0 is used.
        if(icon.getLinkCount()==0) return null;

        ComponentOutputConnector ocon = (ComponentOutputConnector)icon.getLink(0).getStartConnector();
        return ocon.getStreamDefinition();
    }

    private StreamDefinition getOutputStreamDefinition()
    {
        ComponentOutputConnector ocon = (ComponentOutputConnector)_component.getDefaultOutputConnector();
        return ocon.getStreamDefinition();
    }

    public void actionPerformed(ActionEvent e)
    {
        StreamDefinition isd = getInputStreamDefinition();
        StreamDefinition osd = getOutputStreamDefinition();
        // Checked again because the links may have changed since the enabled state was set.
        if(isd==null || osd==null) return;

        UndoableEdit undo = osd.importStreamDefinition(isd);

        UndoManager um = _context.getUndoManager();
        // Without an undo manager the import still takes effect but is not registered as undoable.
        if(um!=null) {
            um.undoableEditHappened(new UndoableEditEvent(this,undo));
        }
    }
}
