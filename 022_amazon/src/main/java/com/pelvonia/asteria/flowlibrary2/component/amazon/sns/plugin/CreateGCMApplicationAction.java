/*
 * Create-button action for the application list. It asks for a name and a key in a modal
 * InputGCMApplicationDialog, then creates a GCM-type application through the Sender and reloads
 * the pane. Missing input cancels quietly, and an IOException is shown as an error.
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
public class CreateGCMApplicationAction extends AbstractAction {

	private Context _context;

	/**
	 * Application一覧ペイン
	 */
	private ApplicationListPane _pane;

	/**
	 * OK(create)ボタンアクションを生成する
	 */
	public CreateGCMApplicationAction(Context context, ApplicationListPane applicationListPane) {
		_context = context;
		_pane = applicationListPane;
	}

	/**
	 * OK(create)ボタンアクション処理
	 */
	public void actionPerformed(ActionEvent event) {

		// GCMで新しいApplication を追加する。
		String[] values = getApplicationInfo();
		if (values == null) {
			// 入力が揃っていないときはなにもしない
			return;
		}
		createApplication(values);
	}

	/**
	 * 新しく追加するApplication のNameとKey情報を取得する。
	 * @return 名前とキー情報
	 */
	private String[] getApplicationInfo() {
		InputGCMApplicationDialog dlg = null;
		Map<String, String> map = Collections.emptyMap();
		try {
			dlg = new InputGCMApplicationDialog(_context.getParentDialog(),
					String.format(_context.getString(301),
							_context.getString(202)), true, _context,
					new Dimension(250, 200));
			dlg.setResizable(false);
			dlg.setVisible(true);

			map = dlg.getInputValues();
		} finally {
			dlg.dispose();
		}

		// Values are looked up under the context's strings, so the dialog must key its name and
		// key entries by those same strings. An empty or missing value for either makes the method
		// return null.
		String nametxt = map.get(_context
				.getString(142));

		String keytxt = map.get(_context
				.getString(143));
		if (StringUtil.isEmpty(nametxt) || StringUtil.isEmpty(keytxt)) {
			return null;
		} else {
			return new String[] { nametxt, keytxt };
		}


	}

	private void createApplication(String[] values) {
		try {
			// 処理中カーソル表示
			_context.changeCursor(true);
			// Only a non-null result triggers the reload. The reload leaves no row selected, so OK
			// and Delete are disabled to match.
			Application t = _context.getSender().createApplication(values[0], values[1], "GCM");
			if (t != null) {
				_pane.reflashApplicationList();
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
