/*
 * Base for a ProgressTask that keeps the dialog title and an optional Publisher, and forwards
 * progress and message updates to it; until setPublisher is called, every update is dropped.
 */
package com.pelvonia.asteria.gui.progress;

/**
 * 処理実行とProgress
 */
public abstract class AbstractProgressTask implements ProgressTask {

  private Publisher _publisher;
  private String _title = "";

  public AbstractProgressTask(String dialogTitle) {
    _title = dialogTitle;
  }

  @Override
  public String getDialogTitle() {
    return _title;
  }

  protected void setDialogTitle(String dialogTitle) {
    _title = dialogTitle;
  }

  @Override
  public void setPublisher(Publisher publisher) {
    _publisher = publisher;
  }

  protected void setProgress(int percentage) {
    setProgress(percentage, null);
  }

  /**
   * Both progress overloads end here, so the null check lets execute run with no Publisher
   * attached.
   */
  protected void setProgress(int percentage, String text) {
    if (_publisher != null) {
      _publisher.call(percentage, text);
    }
  }

  protected void setDialogMessage(String message) {
    if (_publisher != null) {
      _publisher.dialogMessage(message);
    }
  }

  @Override
  public abstract void execute();

}
