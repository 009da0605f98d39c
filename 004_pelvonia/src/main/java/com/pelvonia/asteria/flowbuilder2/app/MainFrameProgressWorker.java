/*
 * Runs a ProgressTask in the background behind a progress dialog. execute(ProgressTask) sets this
 * worker as the task's publisher, stores the task, starts the worker and then shows the dialog.
 * doTask runs the stored task. The three Publisher callbacks wrap a progress value, progress with
 * text, or a dialog message into a chunk and pass it to publish.
 */
package com.pelvonia.asteria.flowbuilder2.app;

import com.pelvonia.asteria.gui.progress.ProgressTask;
import com.pelvonia.asteria.gui.progress.ProgressWorker;
import com.pelvonia.asteria.gui.progress.Publisher;
import com.pelvonia.asteria.gui.progress.chunks.ProgressDialogMessageChunk;
import com.pelvonia.asteria.gui.progress.chunks.ProgressOnlyChunk;
import com.pelvonia.asteria.gui.progress.chunks.ProgressWithTextChunk;

/**
 * メインフレームのプログレス処理ワーカークラス。
 */
public class MainFrameProgressWorker extends ProgressWorker implements Publisher {
	/** プログレス処理タスク */
	private ProgressTask _task;

	/**
	 * コンストラクタ。
	 * @param title ダイアログタイトル
	 */
	public MainFrameProgressWorker(String title) {
		super(title);
	}

	/**
	 * _task is assigned only here, and doTask dereferences it, so this method must be the entry
	 * point. Calling the inherited no-argument execute() directly would leave _task null.
	 */
	public void execute(ProgressTask task) {
		task.setPublisher(this);
		_task = task;
		execute();
		showDialog();
	}

	@Override
	public void call(int progress) {
		publish(new ProgressOnlyChunk(progress));
	}

	@Override
	public void call(int progress, String text) {
		publish(new ProgressWithTextChunk(progress, text));
	}

	@Override
	public void dialogMessage(String text) {
		publish(new ProgressDialogMessageChunk(text));
	}

	@Override
	protected void doTask() throws Exception {
		_task.execute();
	}

}
