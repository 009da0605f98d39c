/*
 * Delete-button action for the application list. It takes the selected row, asks for confirmation
 * naming the application, deletes the application by ARN through the Sender, and then reloads the
 * pane.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class DeleteApplicationAction extends AbstractAction {

	/**
	 * コンテキスト
	 */
	private Context _context;

	private ApplicationListPane _pane;

	/**
	 * Application 削除ボタン処理イベントを作成する。
	 * @param context コンテキスト
	 */
	public DeleteApplicationAction(Context context, ApplicationListPane appListPane) {
		_context = context;
		_pane = appListPane;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Applicationを削除する

		// 選択されていなければ、エラーを出す
		int row = _pane.getApplicationList().getSelectedRow();
		// A negative row means nothing is selected, so an error is shown before the model is read.
		if (row < 0) {
			_context.showErrorMessage(String
					.format(_context
							.getString(400),
							_context.getId(202)));
			return;
		}

		Application selectedRow = null;

		// リストからデータを取得
		ApplicationTableModel appModel = (ApplicationTableModel)_pane.getApplicationList().getModel();
		if (appModel.size() != 0) {
			selectedRow = appModel.getData(_pane.getApplicationList().getSelectedRow());
		}

		// 念のためチェック
		if (selectedRow == null) {
			_context.showErrorMessage(_context
					.getString(304));
			return;
		}
		// ModelからARNを取得する
		String appArn = selectedRow.getArn();

		// 確認後に削除する
		if (0 == _context.showConfirm(String.format(_context
				.getString(302), selectedRow.getName()))) {
			try {
				Sender sender = _context.getSender();
				sender.deleteApplication(appArn);
				_pane.reflashApplicationList();
				_pane.okButtonEnabled(false);
				_pane.deleteButtonEnabled(false);
			} catch (IOException e) {
				// エラー表示
				_context.showErrorMessage(e);
			}
		}
	}

}
