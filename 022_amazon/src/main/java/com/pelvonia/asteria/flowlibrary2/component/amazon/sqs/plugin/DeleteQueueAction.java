/*
 * Deletes the queue selected in the queue list pane through the context's Sender once the user
 * confirms, then disables the pane's OK and Delete buttons and reloads its list. A missing
 * selection or an empty model ends the action with an error message.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * キュー選択ダイアログ：キューを削除する
 */
public class DeleteQueueAction extends AbstractAction {
	private Context _context;
	private QueueListPane _pane;
	public DeleteQueueAction(Context context, QueueListPane queueListPane) {
		_context = context;
		_pane = queueListPane;
	}

	public void actionPerformed(ActionEvent event) {
		int row = _pane.getQueueList().getSelectedRow();
		if (row < 0) {
			_context.showErrorMessage(String.format(_context.getString(400), _context.getId(201)));
		}
		Queue selectedRow = null;
		QueueTableModel queueModel = (QueueTableModel) _pane.getQueueList().getModel();
		if(queueModel.size() != 0){
			selectedRow = queueModel.getData(_pane.getQueueList().getSelectedRow());
		}
		//nullでエラーメッセージ表示
		if(selectedRow == null){
			_context.showErrorMessage(_context.getString(304));
			return;
		}
		// The queue URL is what deleteQueue receives.
		String queueArn = selectedRow.getUrl();
		// The delete goes ahead only if the confirmation returns 0; the prompt names the queue by
		// its display name.
		if (0 == _context.showConfirm(String.format(_context.getString(302), selectedRow.getDisplayName()))) {
			try {
				_context.changeCursor(true);
				Sender sender = _context.getSender();
				sender.deleteQueue(queueArn);
				//OKボタン無効
				_pane.okButtonEnabled(false);
				
				//削除ボタン無効
				_pane.deleteButtonEnabled(false);
				//キューリスト更新
				_pane.reflashQueueList();
			} catch (IOException e) {
				_context.showErrorMessage(e);
			} finally {
				_context.changeCursor(false);
			}
		}
	}
}
