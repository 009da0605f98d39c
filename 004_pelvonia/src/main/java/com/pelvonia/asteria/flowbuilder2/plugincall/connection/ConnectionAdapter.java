/*
 * Lets a user supply a connection for a component's empty connection property by double-clicking
 * it. `setup` reads, from the listener's XML element, which property holds the connection name,
 * which connection type to offer and whether a `UseConnection` switch must be on. `onDoubleClick`
 * then calls `createNewConnection`, which either returns an existing connection picked in
 * `SelectConnectionDialog` or creates, configures and registers a new one. The chosen name is
 * written to the property as an undoable step. `setup` must run before `onDoubleClick`, because
 * the fields it fills decide which property and type are used.
 */
package com.pelvonia.asteria.flowbuilder2.plugincall.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionController;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionManager;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionMetaData;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;
import com.pelvonia.asteria.flowbuilder2.connection.NewConnectionDialog;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.MetaData;

import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @brief 接続設定を持つプロパティの編集処理を制御します。
 * 
 */
public class ConnectionAdapter extends BaseObjectAdapter implements MetaData {

	/**
	 * `UseConnection` is looked up only while `_checkUse` is true; `Connection` is the property
	 * name used when the listener element has no `connectionname` attribute.
	 */
	private static final String USE_CONNECTION_PROPERTY_NAME = "UseConnection";
	private static final String DEFAULT_CONNECTION_PROPERTY_NAME = "Connection";

	/**
	 * Attribute names read from the listener element by `setup`.
	 */
	private static final String LISTNER_ATTR_CONNECTION_NAME = "connectionname";
	private static final String LISTNER_ATTR_CONNECTION_TYPE = "connectiontype";
	private static final String LISTNER_ATTR_CHECK_USE = "checkuse";

	private static final String ELEMENT_PROPERTY = "Property";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_CONNECTION = "connection";
	private static final String PROPERTY_NAME_CONNECTION = "Connection";

	/**
	 * Filled by `setup`. `_checkUse` starts true, so the `UseConnection` guard applies unless the
	 * element switches it off.
	 */
	private String _connectionType = null;
	private String _connectionName = null;
	private boolean _checkUse = true;

	/**
	 * @brief アダプタの設定を行います。
	 */
	@Override
	public void setup(Element element) {

		_connectionName = element.getAttribute(LISTNER_ATTR_CONNECTION_NAME);
		if (StringUtil.isEmpty(_connectionName)) {
			_connectionName = DEFAULT_CONNECTION_PROPERTY_NAME;
		}

		// 属性 connectiontype が定義されている場合は使用する
		_connectionType = element.getAttribute(LISTNER_ATTR_CONNECTION_TYPE);
		// Fallback lookup: `getElementsByTagName` searches every descendant of the parent element.
		// The first `Property` whose `name` equals `_connectionName` supplies its `connection`
		// attribute. If none matches, `_connectionType` keeps the value `getAttribute` returned.
		if (StringUtil.isEmpty(_connectionType)) {

			// 属性で指定されていなければ、Connection プロパティの属性で指定された接続タイプを使用する
			NodeList list = ((Element) element.getParentNode())
					.getElementsByTagName(ELEMENT_PROPERTY); // Sections(親)の配下のPropertyを取得
			for (int i = 0; i < list.getLength(); i++) {
				Element propertyElement = (Element) list.item(i);
				String propertyName = propertyElement.getAttribute(ATTR_NAME);
				if (_connectionName.equals(propertyName)) {
					_connectionType = propertyElement
							.getAttribute(ATTR_CONNECTION);
					break;
				}
			}

		}

		String checkUse = element.getAttribute(LISTNER_ATTR_CHECK_USE);
		if (!StringUtil.isEmpty(checkUse)) {
			// `parseBoolean` yields true only for "true" in any letter case, so a value such as
			// "yes" turns the `UseConnection` check off.
			_checkUse = Boolean.parseBoolean(checkUse);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The fields are `String`s and a `boolean`, so a copy made by `super.clone` can share them
		// with the original.
		return super.clone();
	}

	@Override
	public void onDoubleClick(BaseObjectUndoableEvent event) {
		if (!event.isBaseHolderEditable()) {
			return;
		}
		Application.getInstance();
		Component c = (Component) event.getBaseObject();
		ComponentProperty connectionProperty = (ComponentProperty) c
				.getProperty(_connectionName);
		String newConnectionName = null;
		// While checking, a component whose `UseConnection` property exists and holds anything
		// other than `Boolean.TRUE` is left alone; a component without that property goes on.
		if (_checkUse) {
			ComponentProperty useConnectionProperty = (ComponentProperty) c
					.getProperty(USE_CONNECTION_PROPERTY_NAME);
			if (useConnectionProperty != null
					&& useConnectionProperty.getValue() != Boolean.TRUE) {
				return;
			}
		}
		// Only an empty, visible connection property starts the creation flow, so double-clicking
		// a component that already names a connection changes nothing. The setter's result is
		// added to the event's undo, and a `PropertyException` leaves the value unchanged.
		if (StringUtil.isEmpty(connectionProperty.getValueAsString())
				&& connectionProperty.isVisible()) {
			newConnectionName = createNewConnection(_connectionType);
			if (newConnectionName != null) {
				try {
					event.addUndo(connectionProperty
							.setValueAsString(newConnectionName));
				} catch (PropertyException e) {
					MessageDialog.showError(e.getMessage());
				}
			}
		}
	}

	/**
	 * @brief 接続情報を新規に作成します。
	 */
	private String createNewConnection(String connectionTypeName) {
		Application app = Application.getInstance();

		RootContext rootContext = app.getCurrentRootContext();
		// Without a current root context the provider is null, so no existing connections are
		// listed and a new connection can't be registered below.
		ConnectionProvider connectionProvider = rootContext == null ? null
				: rootContext.getConnectionProvider();
		ConnectionManager cm = app.getConnectionManager();
		ConnectionController controller = new ConnectionController(cm);
		controller.setConnectionProvider(connectionProvider);
		ConnectionMetaData _type = getMetaData(cm, connectionTypeName);
		String newConnectionString = UI.NEW_CONNECTION;
		SelectConnectionDialog selectDialog = null;
		try {
			selectDialog = new SelectConnectionDialog(app.getMainFrame(),
					connectionProvider, _type, newConnectionString);
		} catch (IOException e) {
			MessageDialog.showError(e.getMessage());
			return null;
		}
		// If the type has existing connections, the user picks one: an existing name is returned
		// at once, while the new-connection entry falls through to creation. If there are none,
		// creation starts directly. The select dialog is disposed on every path.
		if (!selectDialog.notExistConnection()) {
			try {
				selectDialog.setVisible(true);
				if (!selectDialog.isOK()) {
					return null;
				}
				// 「新規接続」が選択された、または「新規接続」が選択された状態で確定された場合、接続設定ダイアログを表示
				String selectedName = selectDialog.getConnectionName();
				if (!selectedName.equals(newConnectionString)){
					return selectedName;
				}
			} finally {
				selectDialog.dispose();
			}
		}

		NewConnectionDialog dlg = new NewConnectionDialog(app.getMainFrame(),
				cm, controller, _type, true);
		try {

			dlg.setVisible(true);

			if (!dlg.isOK()) {
				return null;
			}

			// The type is taken from the dialog's metadata, not from `_type`.
			String type = dlg.getConnectionMetaData().getName();
			// An invalid or duplicate name shows error 2000 or 2005 and returns null before
			// anything is added to the controller.
			if (!ConnectionWrapper.isValidConnectionName(dlg.getName())) {
				MessageDialog.showError(2000,
						UI.LABEL_CONNECTION, dlg.getName());
				return null;
			}
			if (controller.nameExists(type, dlg.getName())) {
				MessageDialog.showError(2005, dlg.getName());
				return null;
			}
			// The wrapper is added to the controller as modified before its settings dialog opens,
			// so every later path that doesn't register it calls `cancelModified` to take it back.
			ConnectionWrapper cw = cm.newInstance(type);
			cw.setName(dlg.getName());
			cw.setModified(true);
			controller.addConnection(cw);

			// 接続情報設定のダイアログを開きます。
			ConnectionDialog dialog = new ConnectionDialog(app.getMainFrame(),
					cw);
			dialog.setVisible(true);
			if (dialog.getResult()) {
				ConnectionEntry connectionEntry = cw.createConnectionEntry();
				// With no provider there is nowhere to register the entry, so the addition is
				// rolled back and null returned.
				if (connectionProvider == null) {
					controller.cancelModified(cw);
					return null;
				}
				try {
					connectionProvider.registConnectionEntry(connectionEntry);
				} catch (IOException e) {
					MessageDialog.showError(e.getMessage());
					return null;
				}
				return cw.getName();
			} else {
				controller.cancelModified(cw);
			}

		} finally {
			dlg.dispose();
		}
		return null;
	}
	
	/**
	 * Linear scan that skips read-only types and returns the first match by name; it returns null
	 * when nothing matches, including for a null name.
	 */
	private ConnectionMetaData getMetaData(ConnectionManager cm, String name) {
		Iterator it = cm.getMetaDataList().iterator();
		while (it.hasNext()) {
			ConnectionMetaData meta = (ConnectionMetaData) it.next();
			if (meta.isReadOnly()){
				continue;
			}
			if (meta.getName().equals(name)){
				return meta;
			}
		}
		return null;
	}
}
