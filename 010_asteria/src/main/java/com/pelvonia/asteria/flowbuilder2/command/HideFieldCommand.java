/*
 * Undoable edit for the hidden-field list of one layer, on the input or the output side of the
 * mappings. Both lists are copied when the edit is built, so later changes to the caller's lists
 * don't alter undo or redo, and null is stored as an empty list. Undo and redo each clear that
 * side's hidden fields for the layer, add the saved names back in order and refresh the mappings.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Records a change of the hidden field list of one layer and side. The caller applies the change
 * itself; undo puts the old list back and redo the new one.
 */
public class HideFieldCommand extends AbstractUndoableEdit {
    private FlowMappings _mappings;
    private List<String> _oldList;
    private List<String> _newList;
    private MapperContainer.FieldPosition _position;
    private String _layer;

    public HideFieldCommand(MapperContainer container, List<String> oldList, List<String> newList,
            MapperContainer.FieldPosition position, String layer) {
        // The container's mappings are cast to FlowMappings, so a container holding another kind
        // fails here with ClassCastException.
        this((FlowMappings)container.getMappings(), oldList, newList, position, layer);
    }

    public HideFieldCommand(FlowMappings mappings, List<String> oldList, List<String> newList,
            MapperContainer.FieldPosition position, String layer) {
        _mappings = mappings;
        _oldList = oldList == null ? new ArrayList<String>() : new ArrayList<String>(oldList);
        _newList = newList == null ? new ArrayList<String>() : new ArrayList<String>(newList);
        _position = position;
        _layer = layer;
    }

    public void undo() throws CannotUndoException {
        // super.undo runs first and throws when the edit cannot be undone, so the list is applied
        // only after that state check passes.
        super.undo();
        apply(_oldList);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        apply(_newList);
    }

    private void apply(List<String> list) {
        // Any position other than INPUT, including null, is treated as the output side.
        boolean input = _position == MapperContainer.FieldPosition.INPUT;
        if (input) {
            // Clearing first makes the result equal to the saved list exactly, instead of merging
            // it with the fields already hidden.
            _mappings.clearInputHideFields(_layer);
        } else {
            _mappings.clearOutputHideFields(_layer);
        }
        for (String name : list) {
            if (input) {
                _mappings.addInputHideField(_layer, name);
            } else {
                _mappings.addOutputHideField(_layer, name);
            }
        }
        // One refresh, after all names are added.
        _mappings.refresh();
    }
}
