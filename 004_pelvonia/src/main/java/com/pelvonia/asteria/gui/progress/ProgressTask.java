/*
 * A task takes a Publisher for updates, gives a dialog title, and runs.
 */
package com.pelvonia.asteria.gui.progress;

/**
 * 処理実行とProgress
 */
public interface ProgressTask {
  public void setPublisher(Publisher publisher);
  public String getDialogTitle();
  public void execute();
}
