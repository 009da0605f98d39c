/*
 * Records a branch move of a nested field so it can be undone and redone. The constructor does not
 * move anything, so the caller must already have made the move.
 */
package com.pelvonia.asteria.flowbuilder2.stream.command;

import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedFieldDefinition;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class FieldBranchMoveCommand extends AbstractUndoableEdit {

  private NestedFieldDefinition _fieldDef;
  private Field _field;
  private boolean _bUp;

  public FieldBranchMoveCommand(NestedFieldDefinition fieldDef, NestedField field, boolean bUp) {
    _fieldDef = fieldDef;
    _field = field;
    _bUp = bUp;
  }

  public void undo() throws CannotUndoException {
    // The superclass check comes first, so an edit in the wrong state throws before the field
    // definition is touched; undo then applies the opposite branch move.
    super.undo();
    if (_bUp) {
      _fieldDef.branchDown(_field);
    }
    else {
      _fieldDef.branchUp(_field);
    }
  }

  public void redo() throws CannotRedoException {
    // Redo repeats the move in the recorded direction.
    super.redo();
    if (_bUp) {
      _fieldDef.branchUp(_field);
    }
    else {
      _fieldDef.branchDown(_field);
    }
  }

}
