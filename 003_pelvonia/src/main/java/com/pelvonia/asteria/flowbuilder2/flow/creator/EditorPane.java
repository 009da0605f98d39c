package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldEditor;

import javax.swing.JScrollPane;

/**
 * Scroll pane holding a field editor for a stream definition.
 */
class EditorPane extends JScrollPane {

    /**
     * Creates a new EditorPane object.
     *
     * @param sd the stream definition to edit
     * @param listener notified when the field definition changes
     */
    public EditorPane(StreamDefinition sd, FieldDefinitionListener listener) {

        FieldEditor fieldEditor = new FieldEditor();
        fieldEditor.setStreamDefinition(sd);

        FieldDefinition fd = sd.getFieldDefinition();

        // The model is copied only from user-definable field definitions; otherwise the editor
        // keeps its own model.
        if ((fd != null) && fd.isUserDefinable()) {
            fieldEditor.setModel(fd.getModel());
        }

        setViewportView(fieldEditor);
        // The listener is added after the editor is set up, and each new pane adds another
        // listener to sd.
        sd.addFieldDefinitionListener(listener);

    }

}
