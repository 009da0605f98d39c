/*
 * Records a change to an XML field's node type so it can be undone and redone. CHANGE_NODE_TYPE is
 * the only mode, and the constructor always sets it.
 */
package com.pelvonia.asteria.flowbuilder2.stream.command;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class FieldXMLChangeCommand extends AbstractUndoableEdit {
  public static final int CHANGE_NODE_TYPE = 1;

  private FieldXML _field;
  /**
   * Undo reads the previous node type from this field when it runs, so it must still hold the
   * value from before the change.
   */
  private FieldXML _old;

  private int _mode;

  /**
   * The constructor always overwrites this starting value.
   */
  private int _newNodeType = 1;

  public FieldXMLChangeCommand(FieldXML field, FieldXML old, int nodeType) {
    _field = field;
    _old = old;
    _newNodeType = nodeType;

    _mode = CHANGE_NODE_TYPE;
  }

  public void undo() throws CannotUndoException {
    super.undo();

    switch (_mode) {
      case CHANGE_NODE_TYPE:
        _field.setNodeType(_old.getNodeType());
        break;
      default:
        throw new IllegalStateException();
    }
  }

  public void redo() throws CannotRedoException {
    super.redo();

    switch (_mode) {
      case CHANGE_NODE_TYPE:
        // Redo reapplies the node type given to the constructor.
        _field.setNodeType(_newNodeType);
        break;
      default:
        throw new IllegalStateException();
    }
  }

}
