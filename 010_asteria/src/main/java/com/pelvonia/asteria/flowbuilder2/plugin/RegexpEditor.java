/*
 * Lets the user edit one property of the target object through a regular-expression dialog. setup
 * reads the plugin element's attributes once, filling in defaults for the dialog title, the data
 * file path and its encoding. doAction builds the dialog from those fields, loads the file from
 * the client resource directory and shows the dialog. On OK it writes each edited property back to
 * the object and records the undo edits on the event.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * 指定したプロパティの正規表現をダイアログで編集するプラグイン。
 */
public class RegexpEditor extends ComponentEditor {
	/** メニューアクションに使用するタイトル */
	private String _title;
	/** 編集対象のプロパティの名前 */
	private String _propName;
	/** 正規表現の妥当性を調べるときに使用するイベントのクラス名 */
	private String _testClass;

	/** 正規表現の情報を記録したファイルの名前 */
	private String _filepath;

	/** _filepathに指定されたファイルの文字コード */
	private String _encoding;

	public void setup(Element el) {
		super.setup(el);

		// 編集ダイアログのタイトルを取得する
		_title = el.getAttribute("title");
		// A missing or empty title attribute falls back to the text of the menuItem attribute.
		if (_title == null || _title.length() == 0) {
			_title = el.getAttribute("menuItem");
		}

		_propName = el.getAttribute("property");

		// テストに使用するイベントのクラスを取得する
		_testClass = el.getAttribute("testClass");

		// 正規表現の情報を記録したファイルの名前を設定する
		_filepath = el.getAttribute("filepath");
		// The default path is relative; doAction resolves it against
		// ClientPathManager.getResDir().
		if (_filepath == null || _filepath.length() == 0) {
			// 取得できなかったときはデフォルトのファイル名を設定する
			_filepath = "Regexp/Regexp.txt";
		}

		// ファイルのエンコードを取得する
		_encoding = el.getAttribute("encoding");
		if (_encoding == null || _encoding.length() == 0) {
			_encoding = "UTF-8";
		}
	}

	/** {@inheritDoc} */
	protected void doAction(BaseObjectUndoableEvent e, boolean bEditable) {

		// ApplicationからMainFrameを取得する
		Application app = Application.getInstance();

		BaseObject obj = e.getBaseObject();

		// 編集用のダイアログを生成する
		RegexpDialog dlg = new RegexpDialog(
				app.getMainFrame(), _title, obj, _propName, _testClass);

		// Every exit below passes through the finally block that disposes the dialog, including
		// the early return on cancel and both catch branches.
		try {
			// RegexpDialogを編集可能な状態に設定する
			dlg.setEditable(bEditable);

			// 正規表現の情報を記録したファイルをダイアログにロードする
			dlg.load(new File(ClientPathManager.getResDir(), _filepath), _encoding);

			// ダイアログを表示する
			dlg.setVisible(true);

			// ユーザーが[OK]ボタンを押していなければ処理を終了する
			if (!dlg.isOK()) {
				return;
			}

			// RegexpDialog中のプロパティ情報を取得する
			Iterator it = dlg.getProperties();

			// Values are applied one at a time. If setValue throws a PropertyException, the edits
			// already added stay on the event's undo list and the remaining properties are
			// skipped.
			while (it.hasNext()) {
				Property prop = (Property)it.next();

				// Each dialog property is matched to the object's property by name.
				Property prop2 = obj.getProperty(prop.getName());

				// プロパティの値をObjectに設定する
				e.addUndo(prop2.setValue(prop.getValue()));
			}
		} catch (PropertyException ex) {
			// プロパティの値をObjectに設定できなかった場合は
			// 何も処理をしない。
			return;

		} catch (IOException ex) {
			// コンフィグファイルが読み込めない場合はダイアログを表示する
			MessageDialog.showError(ex);
			return;
		} finally {
			// ダイアログを破棄する。
			dlg.dispose();
		}
	}
}
