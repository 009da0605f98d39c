/*
 * Create-button action for a topic list pane. It asks for a topic name in a modal InputTopicDialog
 * and, when one is given, creates the topic through the Sender and reloads the pane. An
 * IOException from the Sender or the reload is shown as an error.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import com.pelvonia.asteria.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class CreateTopicAction extends AbstractAction {

	private Context _context;

	/**
	 * Topic一覧ペイン
	 */
	private TopicListPane _pane;

	/**
	 * OK(create)ボタンアクションを生成する
	 */
	public CreateTopicAction(Context context, TopicListPane topicListPane) {
		_context = context;
		_pane = topicListPane;
	}

	/**
	 * OK(create)ボタンアクション処理
	 */
	public void actionPerformed(ActionEvent event) {

		// 新規Topic 情報を取得する。
		String[] values = getTopicInfo();
		if (values == null) {
			// 名前が入力されていないときはなにもしない
			return;
		}
		createTopic(values);
	}

	/**
	 * 新しく作成するトピックの情報を取得する。すべての値が設定されている場合は、
	 * 今ダイアログで表示されている情報を戻す。
	 * @return トピックを生成するために必要な情報
	 */
	private String[] getTopicInfo() {
		// The name is read back from the dialog's map under this context string, so it must be the
		// key the dialog uses for its name field.
		String keyName = _context.getString(141);
		InputTopicDialog dlg = null;
		Map<String, String> map = Collections.emptyMap();
		try {
			dlg = new InputTopicDialog(_context.getParentDialog(),
					String.format(_context.getString(301),
							_context.getString(201)), true, _context,
					new Dimension(250, 150));
			dlg.setResizable(false);
			dlg.setVisible(true);
			map = dlg.getInputValues();
		} finally {
			dlg.dispose();
		}

		String nametxt = map.get(keyName);
		if (!StringUtil.isEmpty(nametxt)) {
			return new String[] { nametxt };
		} else {
			return null;
		}
	}

	/**
	 * 新規トピックを作成する
	 * @param values 作成する情報の詳細
	 */
	private void createTopic(String[] values) {
		try {
			// 処理中カーソル表示
			_context.changeCursor(true);
			// A null result skips the reload. Otherwise the refreshed list has no selection, so OK
			// and Delete are turned off.
			Topic t = _context.getSender().createTopic(values[0]);
			if (t != null) {
				_pane.reflashTopicList();
				_pane.okButtonEnabled(false);
				_pane.deleteButtonEnabled(false);
			}

		} catch (IOException e) {
			// エラー表示
			_context.showErrorMessage(e);
		} finally {
			// 処理中カーソル非表示
			_context.changeCursor(false);
		}
	}
}
