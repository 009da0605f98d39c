/*
 * Base for the kintone component adapters. It puts an edit action on the component's popup menu.
 * On double-click it opens a settings dialog built by the subclass and writes any changes back as
 * undoable property edits. onDoubleClick gets the kintone connection list, stores the AppId
 * property in _appIdProperty, then calls createKintonData, createKintonDialog and, only when the
 * dialog reports a change, update, in that order. The two field-definition helpers let update
 * replace the fields of the default input or output connector while recording undo entries on the
 * event.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.adapter;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.MetaData;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.Action;

import org.w3c.dom.Element;

/**
 * kintone アダプター基底クラス.
 * 
 */
public abstract class KintoneAdapterBase
		extends BaseObjectAdapter
		implements MetaData {
	/** メニューキャプション. */
	private String _menuPopupCaption;
	/** アプリID. */
	protected ComponentProperty _appIdProperty = null;

	/**
	 * アプリIDの値を取得
	 * 
	 * @return アプリID
	 */
	protected String getAppId() {
		// Reads the current value of the AppId property object that onDoubleClick stored, so it
		// only has a value after that assignment.
		return _appIdProperty.getValueAsString();
	}

	/**
	 * setup メソッド.
	 * 
	 * @see com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter#setup(org.w3c.dom.Element)
	 */
	@Override
	public void setup(final Element element) {
		// The caption attribute of the setup element becomes the label of the popup-menu action.
		_menuPopupCaption = element.getAttribute("caption");
	}

	/**
	 * ポップアップメニュー選択時の呼び出しメソッド.
	 * 
	 * @param event BaseObjectMenuEvent
	 */
	@Override
	public void menuPopup(final BaseObjectMenuEvent event) {
		// Builds the same action a double-click runs and disables it when the holder is not
		// editable, so read-only flows still show the entry but cannot open the editor.
		final Action action = getDoubleClickAction(event, _menuPopupCaption);
		action.setEnabled(event.isBaseHolderEditable());
		event.addAction(action);
	}

	/**
	 * 編集画面表示メソッド.
	 * 
	 * @param event BaseObjectUndoableEvent
	 */
	@Override
	public void onDoubleClick(final BaseObjectUndoableEvent event) {
		// Read-only holders get no dialog at all, matching the disabled menu action.
		if (!event.isBaseHolderEditable()) {
			return;
		}
		final Application app = Application.getInstance();
		RootContext rootContext = app.getCurrentRootContext();
		// Without a current root context there is no provider, and the dialog gets null for both
		// the provider and the connection list.
		ConnectionProvider connectionProvider = (rootContext == null ? null : rootContext.getConnectionProvider());
		ConnectionEntry[] connectionEntries = null;
		if (connectionProvider != null) {
			try {
				// Only connections of the KintoneConnection type are listed; a failure here shows
				// the error and ends the edit before any dialog opens or any property is touched.
				connectionEntries = connectionProvider.getConnectionList("KintoneConnection");
			} catch (final IOException e) {
				showError(e);
				return;
			}
		}

		final Component c = (Component) event.getBaseObject();

		final Property connectionProperty = c.getProperty("Connection");
		final String connectionName = connectionProperty.getValueAsString();
		// Must be assigned before createKintonData, because the subclass implementations call
		// getAppId.
		_appIdProperty = (ComponentProperty) c.getProperty("AppId");
		KintoneData data = createKintonData(c);

		KintoneDialogBase dialog = null;
		try {
			dialog = createKintonDialog(app.getMainFrame(), data,
					connectionName, connectionEntries,
					connectionProvider);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			// When isModified is false, nothing is written back and no undo entry is added.
			if (dialog.isModified()) {
				final KintoneData newData = dialog.getModifiedData();
				// The connection is written whenever there is a change. The app ID is written only
				// when non-null, and an empty ID is stored as null so the property is cleared: ""
				// becomes null, while "12" stays "12".
				event.addUndo(connectionProperty.setValueAsString(dialog.getConnection()));
				final String appId = newData.getAppId();
				if (appId != null) {
					event.addUndo(_appIdProperty.setValueAsString(
							(appId.length() == 0 ? null : appId), true));
				}
				// The subclass adds its own property and field-definition edits to the same event
				// as the connection and app ID edits.
				update(c, event, newData, dialog);
			}
		} catch (final PropertyException | IOException e) {
			showError(e);
		} finally {
			// Once the dialog exists it is disposed on every path, including after an exception.
			if (dialog != null) {
				dialog.dispose();
			}
		}
	}

	/**
	 * エラーダイアログを表示
	 * 
	 * @param e 例外オブジェクト
	 */
	private void showError(Exception e) {
		// Shows only the exception message to the user and prints the full stack trace to standard
		// error.
		MessageDialog.showError(e.getMessage());
		e.printStackTrace();
	}

	/**
	 * clone メソッド.
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * @brief 入力側フィールド定義をセット
	 * 
	 * @param event 更新を反映するイベント
	 * @param component コンポーネント
	 * @param updateFieldDefinition 設定するフィールド定義
	 */
	protected void toInputFieldDefinition(
			final BaseObjectUndoableEvent event,
			final Component component,
			final FieldDefinition updateFieldDefinition
	) {
		final ComponentInputConnector inputConnector = (ComponentInputConnector) component.getDefaultInputConnector();
		final FieldDefinition fieldDefinition = inputConnector.getStreamDefinition().getFieldDefinition();
		// Equal definitions are skipped, so no undo entry is added and the connector's fields are
		// not rewritten.
		if (fieldDefinition.equals(updateFieldDefinition)) {
			return;
		}
		// Imports the new fields into the connector's existing definition object and records the
		// returned undo on the event.
		event.addUndo(fieldDefinition.importFieldDefinition(updateFieldDefinition, true, null));
	}

	/**
	 * @brief 出力側フィールド定義をセット
	 * 
	 * @param event 更新を反映するイベント
	 * @param component コンポーネント
	 * @param updateFieldDefinition 設定するフィールド定義
	 */
	protected void toOutputFieldDefinition(
			final BaseObjectUndoableEvent event,
			final Component component,
			final FieldDefinition updateFieldDefinition
	) {
		final ComponentOutputConnector outputConnector = (ComponentOutputConnector) component.getDefaultOutputConnector();
		// Uses the defined stream definition of the output connector, the same one the get adapter
		// reads when it builds its data.
		final FieldDefinition fieldDefinition = outputConnector.getDefinedStreamDefinition().getFieldDefinition();
		if (fieldDefinition.equals(updateFieldDefinition)) {
			return;
		}
		event.addUndo(fieldDefinition.importFieldDefinition(updateFieldDefinition, true, null));
	}

	/**
	 * データクラス作成.
	 * 
	 * @param c コンポーネント
	 * @return データクラス
	 */
	protected abstract KintoneData createKintonData(Component c);

	/**
	 * ダイアログクラス作成.
	 * 
	 * @param owner 親ダイアログ
	 * @param data データクラス
	 * @param connectionName 接続名
	 * @param connectionEntries コネクションエントリ配列
	 * @param connectionProvider コネクションプロバイダ
	 * @return ダイアログクラス
	 * @throws IOException 例外が発生した場合
	 */
	protected abstract KintoneDialogBase createKintonDialog(final Frame owner,
			KintoneData data,
			final String connectionName,
			final ConnectionEntry[] connectionEntries,
			final ConnectionProvider connectionProvider) throws IOException;

	/**
	 * コンポーネントを更新
	 * 
	 * @param c コンポーネント
	 * @param event ここに更新を反映
	 * @param data ここの情報でコンポーネントを更新
	 * @param dialog 必要に応じて利用
	 * @throws PropertyException 例外が発生した場合
	 */
	protected abstract void update(final Component c,
			final BaseObjectUndoableEvent event,
			KintoneData data,
			KintoneDialogBase dialog)
					throws PropertyException;

}
