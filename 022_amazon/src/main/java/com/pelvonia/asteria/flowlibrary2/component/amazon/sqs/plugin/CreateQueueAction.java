/*
 * Asks the user for a new queue name, has the context's Sender create the queue and, on success,
 * resets the queue list pane by disabling its OK and Delete buttons and reloading the list.
 * Failures from the request are shown as error messages.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

import com.pelvonia.asteria.util.StringUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * キュー選択ダイアログ：キューを新規作成する
 */
public class CreateQueueAction extends AbstractAction {
	private Context _context;
	private QueueListPane _pane;
	
	public CreateQueueAction(Context context, QueueListPane queueListPane) {
		_context = context;
		_pane = queueListPane;
	}

	public void actionPerformed(ActionEvent event) {
		String queue = JOptionPane.showInputDialog(_context.getParentDialog(),
				_context.getString(141),
				_context.getString(115),
				JOptionPane.PLAIN_MESSAGE);
		
		// Cancelling returns null and an empty entry returns "", and both end the action without a
		// request.
		if (StringUtil.isEmpty(queue)) {
			return;
		}

		createQueue(new String[] {queue});
	}

	private void createQueue(String[] values) {
		try {
			_context.changeCursor(true);
			Queue q = _context.getSender().createQueue(values[0]);
			if (q != null) {
				//OKボタン無効
				_pane.okButtonEnabled(false);
				
				//削除ボタン無効
				_pane.deleteButtonEnabled(false);
				
				//キューリスト更新
				_pane.reflashQueueList();
			}
		} catch (IOException e) {
			_context.showErrorMessage(e);
		} finally {
			// The busy cursor is restored in finally, whatever the request did.
			_context.changeCursor(false);
		}
	}
}
