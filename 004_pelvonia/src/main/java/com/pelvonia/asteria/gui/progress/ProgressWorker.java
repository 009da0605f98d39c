/*
 * Runs background work behind a progress dialog using SwingWorker: doInBackground publishes a
 * StartChunk, runs doTask, and turns an exception into a message chunk, while process applies
 * chunks on the event thread. Workers can be chained: sub-workers share their parent's dialog, and
 * when one finishes, done starts the next queued sub-worker with the same start time, so the
 * dialog is disposed only when the root has none left.
 */
package com.pelvonia.asteria.gui.progress;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.gui.progress.chunks.ProgressChunk;
import com.pelvonia.asteria.gui.progress.chunks.ProgressDialogMessageChunk;
import com.pelvonia.asteria.gui.progress.chunks.ProgressWithTextChunk;
import com.pelvonia.asteria.gui.progress.chunks.StartChunk;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.progress.ProgressDialog;
import com.pelvonia.gui.progress.ProgressEvent;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * ProgressDialog表示と実処理の実装クラス。
 */
public abstract class ProgressWorker extends SwingWorker<Void, Object> {

  /**
   * Milliseconds since the epoch, set by init unless setStartTime has locked it first, and read by
   * getExecutionTime.
   */
  private long _startTime = 0;
  /** このクラスをSub Workにしている親Work */
  private ProgressWorker _parent = null;
  /** その他のworkerリスト */
  private List<ProgressWorker> _subWork = new ArrayList<>();
  /** true の場合、頭に設定する時間を変更しない */
  private boolean _timeLock = false;
  /** ProgressDialog */
  private ProgressDialog _dialog;

  /**
   * Dialog Titleにテキストをセットする
   * @param title
   * */
  public ProgressWorker(String title) {
    _dialog = new ProgressDialog(Application.getInstance().getMainFrame(), title);
  }

  /** Dialogを表示する */
  public void showDialog() {
    _dialog.setVisible(true);
  }

  /**
   * 親をセットする
   * @param worker ProgressWorker
   * */
  protected void setParent(ProgressWorker worker) {
    _parent = worker;
    // A sub-worker reports into the parent's dialog instead of the one its own constructor
    // created.
    _dialog = _parent.getDialog();
  }

  /**
   * その他のworkerをセットする
   * @param worker ProgressWorker
   * */
  public void addSubWork(ProgressWorker worker) {
    worker.setParent(this);
    _subWork.add(worker);
  }

  /** Dialogを取得する */
  protected ProgressDialog getDialog() {
    return _dialog;
  }

  /**
   * その他のworkerをセットする
   * @param workers ProgressWorkerリスト
   * */
  public void addSubWork(List<ProgressWorker> workers) {
    workers.forEach(work -> {
        work.setParent(this);
        _subWork.add(work);
    });
  }

  /**
   * Start Timeを設定する
   * @param time 時間
   */
  public void setStartTime(long time) {
    // The lock stops init from resetting the time, so a chain of sub-workers is measured from the
    // first worker's start.
    _timeLock = true;
    _startTime = time;
  }

  /** 実行タスク */
  protected abstract void doTask() throws Exception;

  /** 実行タスク開始を通知する */
  private void callStart() {
    publish(new StartChunk());
  };

  @Override
  protected Void doInBackground() throws Exception {
    callStart();
    try {
      doTask();
    } catch (Exception e) {
      // The exception does not leave the worker; its message chunk hides the dialog, and done
      // still runs afterwards and may start the next sub-worker.
      publish(new ProgressDialogMessageChunk(e.getMessage()));
    }
    return null;
  }

  @Override
  protected void process(List<Object> chunks) {
    // SwingWorker may merge several published chunks into one call. Chunks that cannot be skipped
    // are each handled; a skippable one is handled only if it is last in the batch, so if
    // skippable chunks for 10, 11 and 12 arrive together, the bar moves once, to 12. Objects that
    // are not ProgressChunks are ignored.
    for (int i = 0; i < chunks.size(); i++) {
      Object chunk = chunks.get(i);
      if (chunk instanceof ProgressChunk) {
        ProgressChunk pChunk = (ProgressChunk) chunk;
        if(!pChunk.canSkip()) {
          processChunk((ProgressChunk) chunk);
        }else if(i ==chunks.size()-1) {
          processChunk((ProgressChunk) chunk);
        }
      }
    }
  }

  /**
   * PublishされたChunkの処理を行う
   * @param chunk
   * */
  protected void processChunk(ProgressChunk chunk) {
    if (chunk instanceof StartChunk) {
      init();
    } else if (chunk instanceof ProgressWithTextChunk) {
      setProgressBar((ProgressWithTextChunk) chunk);
    } else if (chunk instanceof ProgressDialogMessageChunk) {
      ProgressDialogMessageChunk  dmCunk =(ProgressDialogMessageChunk)chunk;
      if(dmCunk.useDialog()) {
        // useDialog chooses between a modal error dialog and a Message posted through Application.
        MessageDialog.showError(dmCunk.getText());
      }else {
        Application.getInstance().postMessage(new Message(dmCunk.getText(),3));
      }
      // Either way the dialog is only hidden, not disposed; disposal is left to done.
      hideProgress();
    } else {
      // Hook
      otherChunk(chunk);
    }

  }

  /**
   * PublishされたStart,ProgressWithText,ProgressDialogMessage Chunk以外のChunkが呼び出される。
   * とりあえず、何もせず。
   * @param chunk
   * */
  public void otherChunk(ProgressChunk chunk) {
  }

  /** @return Process開始からの時間 */
  protected long getExecutionTime() {
    return System.currentTimeMillis() - getStartTime();
  }

  /**
   * ProgressBarを更新する
   * @param value Progress bar value
   * */
  private void setProgressBar(int value) {
    // The maximum is fixed at 100, so value is a percentage, and the text is left empty.
    ProgressEvent e = new ProgressEvent(this, 100, "", value, 0, -1);
    _dialog.progress(e);
  }

  /**
   * ProgressBarを更新する
   * @param chunk
   * */
  protected void setProgressBar(ProgressWithTextChunk chunk) {
    int value = chunk.getProgressValue();
    String text = chunk.getText();

    // When StringUtil reports the text empty, the event carries only the value.
    if (StringUtil.isEmpty(text)) {
      setProgressBar(value);
    } else {
      ProgressEvent e = new ProgressEvent(this, 100, text, value, 0, -1);
      _dialog.progress(e);
    }
  };

  @Override
  protected void done() {
    // Queued sub-workers run first, each inheriting this worker's start time. A finished
    // sub-worker calls its parent's done, which starts the next one. Only the root with nothing
    // left sets the bar to 100 and disposes the dialog.
    if (_subWork.size() > 0) {
      ProgressWorker work = _subWork.remove(0);
      work.setStartTime(getStartTime());
      work.execute();
    } else if (_parent != null) {
      _parent.done();
    } else {
      setProgressBar(100);
      hideProgress();
      _dialog.dispose();
    }
  }

  private void hideProgress() {
        // Restores the cursor that init switched to a wait cursor.
        _dialog.getRootPane().setCursor(Cursor.getDefaultCursor());
        _dialog.setVisible(false);
  }

  /** Init methodが未実装場合は、Progress barを0へ */
  protected void init() {
    setProgressBar(0);
    if (_timeLock == false) {
      _startTime = System.currentTimeMillis();
    }
    _dialog.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  private long getStartTime() {
    return _startTime;
  }
}
