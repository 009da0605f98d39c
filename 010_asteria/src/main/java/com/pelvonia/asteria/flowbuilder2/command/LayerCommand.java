/*
 * Groups undoable edits on the layers of a mapper container: adding, removing and replacing a
 * layer, changing a layer's condition, and moving items to another layer by name. Each nested
 * class stores the state for both directions in its constructor and applies the matching container
 * or layer call in undo and redo. The base class holds the container and the affected layer.
 * ChangeCondition passes no container and SendTo passes no layer, so those fields are null in
 * those edits.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.gui.description.Description;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public abstract class LayerCommand extends AbstractUndoableEdit {
    protected MapperContainer _mc;
    protected Layer _layer;

    /**
     * Private, so only the nested classes below can subclass it.
     */
    private LayerCommand(MapperContainer mc, Layer layer) {
        _mc = mc;
        _layer = layer;
    }

    public static class Add extends LayerCommand {
        /**
         * Position at which redo reinserts the layer.
         */
        private int _idx;

        public Add(MapperContainer mc, Layer layer, int idx) {
            super(mc, layer);
            _idx = idx;
        }

        public void undo() throws CannotUndoException {
            super.undo();
            // Undo removes by layer reference; the index is needed only when inserting.
            _mc.removeLayer(_layer);
        }

        public void redo() throws CannotRedoException {
            super.redo();
            _mc.insertLayer(_layer, _idx);
        }
    }

    public static class Remove extends LayerCommand {
        /**
         * Position the layer held before removal, used when undo reinserts it.
         */
        private int _idx;

        public Remove(MapperContainer mc, Layer layer, int idx) {
            super(mc, layer);
            _idx = idx;
        }

        public void undo() throws CannotUndoException {
            super.undo();
            _mc.insertLayer(_layer, _idx);
        }

        public void redo() throws CannotRedoException {
            super.redo();
            _mc.removeLayer(_layer);
        }
    }

    public static class Change extends LayerCommand {
        /**
         * The layer that the new one replaced; the base field holds the new one.
         */
        private Layer _oldLayer;

        /**
         * @param oldLayer is the pointer to the original layer
         * @param newLayer is the pointer to the new layer, which is the one that changed
         */
        public Change(MapperContainer mc, Layer oldLayer, Layer newLayer) {
            super(mc, newLayer);
            _oldLayer = oldLayer;
        }

        public void undo() throws CannotUndoException {
            super.undo();
            _mc.changeLayer(_layer, _oldLayer);
            // the _layer is the new layer at this point, we need to change to
            // put the old layer
        }

        public void redo() throws CannotRedoException {
            super.redo();
            // the order is inverted compared to undo
            _mc.changeLayer(_oldLayer, _layer);
        }
    }

    public static class ChangeCondition extends LayerCommand {
        private String _oldValue;
        private String _newValue;

        public ChangeCondition(Layer layer, String oldValue, String newValue) {
            // No container is stored, so this edit touches only the layer's condition string.
            super(null, layer);
            _oldValue = oldValue;
            _newValue = newValue;
        }

        public void undo() throws CannotUndoException {
            super.undo();
            _layer.setCondition(_oldValue);
        }

        public void redo() throws CannotRedoException {
            super.redo();
            _layer.setCondition(_newValue);
        }
    }

    public static class SendTo extends LayerCommand {
        private String _oldName;
        private String _newName;

        /**
         * Items whose layer name changes; each must be a BaseObject, a Link or a Description,
         * since anything else is cast to Description.
         */
        private List _list;

        public SendTo(MapperContainer mc, String oldName, String newName, List list) {
            // The base layer is null because items are moved by layer name, not by reference.
            super(mc, null);
            _oldName = oldName;
            _newName = newName;
            _list = list;
        }

        public void undo() throws CannotUndoException {
            super.undo();
            process(_oldName);
        }

        public void redo() throws CannotRedoException {
            super.redo();
            process(_newName);
        }

        private void process(String name) {
            for (int i = 0; i < _list.size(); i++) {
                Object o = _list.get(i);
                // Types are tested in order, so the first match decides which setLayer is called.
                if (o instanceof BaseObject) {
                    ((BaseObject) o).setLayer(name);
                } else if (o instanceof Link) {
                    ((Link) o).setLayer(name);
                } else {
                    ((Description) o).setLayer(name);
                }
            }
            // Both the panel and the output table are repainted so each shows the new layer
            // assignment.
            _mc.getPanel().repaint();
            _mc.getOutputTable().repaint();

            // The selection is cleared after every undo or redo of this edit.
            _mc.getPanel().getSelection().clear();
        }
    }
}
