/*
 * Swing menu action that copies the stream definition feeding a component onto the component's own
 * default output. The source is the output connector at the start of the first link into the
 * default input. The copy is applied through `importStreamDefinition`, and the returned edit goes
 * to the context's undo manager so the change can be undone.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class CopyStreamDefinitionAction extends AbstractAction {
    private Context _context;
    private Component _component;
    private final static int DEFAULT_START_ROW = 1;
    
    public CopyStreamDefinitionAction(Context context, Component component) {
        super();
        
        _context = context;
        _component = component;
        putValue(Action.NAME, UI.POPUPMENU_COPY_STREAMDEFINITION);
        // Enablement is decided once, at construction. A link added or removed later does not
        // change it, so `actionPerformed` checks the definitions again.
        setEnabled(!context.isReadOnly() && getInputStreamDefinition() != null);
    }
    
    private StreamDefinition getInputStreamDefinition() {
        ComponentInputConnector icon = (ComponentInputConnector)_component.getDefaultInputConnector();
        if (icon.getLinkCount() == 0) 
            return null;
        
        // Only the first link is used when several links reach the default input.
        ComponentOutputConnector ocon = (ComponentOutputConnector)icon.getLink(0).getStartConnector();
        return ocon.getStreamDefinition();
    }
    
    private StreamDefinition getOutputStreamDefinition() {
        ComponentOutputConnector ocon = (ComponentOutputConnector)_component.getDefaultOutputConnector();
        return ocon.getStreamDefinition();
    }

    
    @Override
    public void actionPerformed(ActionEvent e) {
        StreamDefinition osd = getOutputStreamDefinition();
        StreamDefinition isd = getInputStreamDefinition();
        if (osd == null || isd == null) 
            return;
        
        try {
            // The cloned definition is built before anything is imported. If a `PropertyException`
            // is thrown, it is printed and the output definition stays unchanged.
            StreamDefinition importStreamDefinition = getImportInputStreamDefinition(isd);
            importOutputStreamDefinition(osd, importStreamDefinition);
        } catch (PropertyException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns a copy with "StartRow" reset for stream types 32 and 64,
     * otherwise the given definition itself.
     */
    private static StreamDefinition getImportInputStreamDefinition(StreamDefinition isd) throws PropertyException {
        
        int type = isd.getStreamType();
        // Stream types 32 and 64 get a clone with "StartRow" set to 1. The source definition keeps
        // its own value, and any other type is imported as it is.
        if (type == 32) {
            return getUpdatedStreamDefinition(isd, "StartRow");
        } 
        if (type == 64) {
            return getUpdatedStreamDefinition(isd, "StartRow");
        }
        
        return isd;
    }
    
    private static StreamDefinition getUpdatedStreamDefinition( StreamDefinition sd, 
                                                                String propertyName) throws PropertyException{
        
        // The clone keeps the source's owner connector, so only its properties differ.
        StreamDefinition clonedStreamDefinition = sd.clone(sd.getOwnerConnector());
        clonedStreamDefinition.getProperty(propertyName).setValue(Integer.valueOf(DEFAULT_START_ROW));
        return clonedStreamDefinition;
    }
    
    private void importOutputStreamDefinition(StreamDefinition outputStreamDefinition, 
                                              StreamDefinition streamDefinition) {
        // undo
        UndoableEdit undo = outputStreamDefinition.importStreamDefinition(streamDefinition);
        UndoManager um = _context.getUndoManager();
        // Without an undo manager the import still takes effect but cannot be undone.
        if (um != null)
            um.undoableEditHappened(new UndoableEditEvent( this, undo));
    }
}
