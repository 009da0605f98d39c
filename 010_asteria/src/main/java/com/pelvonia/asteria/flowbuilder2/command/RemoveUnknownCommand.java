/*
 * Undoes and redoes the removal of one MappingWrapper from a mapper table. With no parent, the
 * wrapper goes back into or out of the model itself at a top-level index. Otherwise it goes back
 * into or out of the parent's children.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.mapper.MapperTableModel;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class RemoveUnknownCommand extends AbstractUndoableEdit {

  private MapperTableModel	_model = null;
  private MappingWrapper	_parent = null;
  private MappingWrapper	_target = null;
  private int			_index;

  public RemoveUnknownCommand(MapperTableModel model, MappingWrapper parent, MappingWrapper target, int index) {
    _model = model;
    _parent = parent;
    _target = target;
    _index = index;
  }

  public void undo() throws CannotUndoException {
    super.undo();

    // After the parent's children change, the model is told to fire a table change so that the
    // view reloads its rows.
    if (_parent == null) {
      _model.insert(_target, _index);

    } else {
      _parent.insertChild(_target, _index);
      _model.fireTableChanged();
    }
  }

  public void redo() throws CannotRedoException {
    super.redo();

    if (_parent == null) {
      _model.remove(_target);

    } else {
      _parent.removeChild(_target);
      _model.fireTableChanged();
    }
  }
}
