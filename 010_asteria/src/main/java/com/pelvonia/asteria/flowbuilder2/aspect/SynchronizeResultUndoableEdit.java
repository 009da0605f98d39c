/*
 * Adds an undo history entry that reverts nothing: both undo and redo only post the application
 * message built from format 1300 and the stored label.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * 同期結果を Undo 履歴に載せるための編集。取り消し・やり直し時はメッセージを表示する。
 */
class SynchronizeResultUndoableEdit extends AbstractUndoableEdit {

  private String _message;

  public SynchronizeResultUndoableEdit(String message) {
    _message = message;
  }

  private void postMessage() {
    Application.getInstance().postMessage(BuilderInfo.getInstance().getFormatString(
       1300, _message
    ));
  }

  public void undo() {
    postMessage();
  }

  public void redo() {
    postMessage();
  }

}
