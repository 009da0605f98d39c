/*
 * Records a change to either the repeat flag or the label of a nested field so it can be undone
 * and redone. The constructor that is called fixes which attribute the command touches. Undo
 * copies that attribute back from the old field, and redo applies the new value stored at
 * construction.
 */
package com.pelvonia.asteria.flowbuilder2.stream.command;

import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/** 필드의 name 값을 제외한 다른 속성들을 변경하는 커멘드 */
public class NestedFieldChangeCommand extends AbstractUndoableEdit {
  public static final int CHANGE_REPEAT = 0;
  public static final int CHANGE_LABEL = 1;

  private NestedField _field;
  /**
   * Undo reads the previous repeat flag or label from this field when it runs, so that value must
   * still be the one from before the change.
   */
  private NestedField _old;

  /**
   * Only the two constructors set the mode, so the default branches below are not reached through
   * them.
   */
  private int _mode;

  /**
   * Only the new value for the chosen mode is meaningful; the other keeps its starting value.
   */
  private boolean _newRepeat = false;
  private String _newLabel = null;

  public NestedFieldChangeCommand(NestedField field, NestedField old,
      boolean bRepeat) {
    _field = field;
    _old = old;
    _newRepeat = bRepeat;

    _mode = CHANGE_REPEAT;
  }

  public NestedFieldChangeCommand(NestedField field, NestedField old,
      String label) {
    _field = field;
    _old = old;
    _newLabel = label;

    _mode = CHANGE_LABEL;
  }

  public void undo() throws CannotUndoException {
    super.undo();

    // Only the attribute for the current mode is restored, and the field's other settings are left
    // as they are.
    switch (_mode) {
      case CHANGE_REPEAT:
        _field.setRepeat(_old.isRepeat());
        break;
      case CHANGE_LABEL:
        _field.setLabel(_old.getLabel());
        break;
      default:
        throw new IllegalStateException();
    }
  }

  public void redo() throws CannotRedoException {
    super.redo();

    // The superclass redo check has already passed here, so the stored new value is applied
    // directly.
    switch (_mode) {
      case CHANGE_REPEAT:
        _field.setRepeat(_newRepeat);
        break;
      case CHANGE_LABEL:
        _field.setLabel(_newLabel);
        break;
      default:
        throw new IllegalStateException();
    }

  }

}
