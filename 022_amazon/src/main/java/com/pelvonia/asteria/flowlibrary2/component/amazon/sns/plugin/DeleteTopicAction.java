/*
 * Delete-button action for a topic list pane. With a row selected, it confirms using the topic's
 * name, deletes the topic by ARN through the Sender, reloads the list, and disables the OK and
 * Delete buttons.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class DeleteTopicAction extends AbstractAction {

	/**
	 * コンテキスト
	 */
	private Context _context;

	private TopicListPane _pane;

	/**
	 * デリートボタン処理イベントを作成する。
	 * @param context コンテキスト
	 */
	public DeleteTopicAction(Context context, TopicListPane topicListPane) {
		_context = context;
		_pane = topicListPane;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Topicを削除する

		// 選択されていなければ、エラーを出す
		int row = _pane.getTopicList().getSelectedRow();
		// A negative selected row means nothing is chosen, so an error is shown and the model is
		// never read.
		if (row < 0) {
			_context.showErrorMessage(String
					.format(_context
							.getString(400),
							_context.getId(201)));
			return;
		}

		Topic selectedRow = null;

		// リストからデータを取得
		TopicTableModel topicModel = (TopicTableModel)_pane.getTopicList().getModel();
		if (topicModel.size() != 0) {
			selectedRow = topicModel.getData(_pane.getTopicList().getSelectedRow());
		}

		// 念のためチェック
		if (selectedRow == null) {
			_context.showErrorMessage(_context
					.getString(304));
			return;
		}
		// ModelからARNを取得する
		String topicArn = selectedRow.getArn();

		// 確認後に削除する
		if (0 == _context.showConfirm(String.format(_context
				.getString(302), selectedRow.getName()))) {
			try {
				Sender sender = _context.getSender();
				sender.deleteTopic(topicArn);
				_pane.reflashTopicList();
				_pane.okButtonEnabled(false);
				_pane.deleteButtonEnabled(false);
			} catch (IOException e) {
				// エラー表示
				_context.showErrorMessage(e);
			}
		}
	}
}
