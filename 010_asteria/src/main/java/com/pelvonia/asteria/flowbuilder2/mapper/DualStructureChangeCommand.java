package com.pelvonia.asteria.flowbuilder2.mapper;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * One undo step for structure changes of the input side, the output side, or both. Each side is
 * a StructureChangeCommand and may be null; undo and redo apply the sides that are set.
 */
public class DualStructureChangeCommand extends AbstractUndoableEdit {
    /** 入力側のコマンド */
    private StructureChangeCommand _input;
    /** 出力側のコマンド */
    private StructureChangeCommand _output;

    public StructureChangeCommand getCommandForInput() {
        return _input;
    }

    public void setCommandForInput(StructureChangeCommand cmd) {
        _input = cmd;
    }

    public StructureChangeCommand getCommandForOutput() {
        return _output;
    }

    public void setCommandForOutput(StructureChangeCommand cmd) {
        _output = cmd;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        if (_output != null) {
            _output.undo();
        }
        if (_input != null) {
            _input.undo();
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        if (_input != null) {
            _input.redo();
        }
        if (_output != null) {
            _output.redo();
        }
    }
}
