/*
 * Demonstration worker that publishes progress values 0 to 100 with a 50 ms pause after each,
 * about five seconds in all.
 */
package com.pelvonia.asteria.gui.progress;

import com.pelvonia.asteria.gui.progress.chunks.ProgressOnlyChunk;

/**
 * Progressのサンプル作成クラス
 */
public class SampleProgressWorker extends ProgressWorker {

  public SampleProgressWorker() {
    super("Sample");
  }

  @Override
  protected void doTask() throws Exception {
    for (int i = 0; i <= 100; i++) {
      publish(new ProgressOnlyChunk(i));
      Thread.sleep(50);
    }
  }
}
