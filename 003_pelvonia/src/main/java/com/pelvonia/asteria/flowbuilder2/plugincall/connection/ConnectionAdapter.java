/*
 * Fills a component's connection-name property when the user double-clicks the component and the
 * property is empty. setup must run first: it reads the listener element's attributes into three
 * fields, which name the property to fill, the connection type to offer, and whether UseConnection
 * gates the action. onDoubleClick checks those gates and then calls createNewConnection. That
 * method offers a SelectConnectionDialog of existing connections of the type. When there are none,
 * or the user picks the new-connection entry, it opens a NewConnectionDialog and then a
 * ConnectionDialog to edit the new connection. The resulting name is set on the property together
 * with an undo entry.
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
 * コンポーネントプロパティに定義された接続を、ダブルクリックで設定できます。<p>
 * 属性は以下のとおりです。<br>
 * <table border=1 cellspacing=0 cellpadding=0 bordercolor="#000000">
 * 	<tr bgcolor="#00CCFF">
 * 		<td><p align="center"><b>属性</b></p></td>
 * 		<td align="center"><b>内容</b></td>
 * 	</tr>
 * 	<tr>
 * 		<td>connectionname</td>
 * 		<td>接続名を保持するプロパティ名（デフォルト = Connection）</td>
 * 	</tr>
 * 	<tr>
 * 		<td>connectiontype</td>
 * 		<td>接続種別。省略時は、「connectionname」と同じ名前を持つProperty要素のconnection属性から取得します。</td>
 * 	</tr>
 * 	<tr>
 * 		<td>checkuse</td>
 * 		<td>デフォルトはtrueです。trueの場合、「UseConnection」プロパティが存在して true でないときは接続を設定しません。</td>
 * 	</tr>
 * </table>
 */
public class ConnectionAdapter extends BaseObjectAdapter implements MetaData{

	private static final String USE_CONNECTION_PROPERTY_NAME = "UseConnection";
	private static final String DEFAULT_CONNECTION_PROPERTY_NAME = "Connection";
	private static final String LISTNER_ATTR_CONNECTION_NAME    = "connectionname";
	private static final String LISTNER_ATTR_CONNECTION_TYPE    = "connectiontype";
	private static final String LISTNER_ATTR_CHECK_USE          = "checkuse";
	private static final String ELEMENT_PROPERTY                = "Property";
	private static final String ATTR_NAME                       = "name";
	private static final String ATTR_CONNECTION                 = "connection";
	private static final String PROPERTY_NAME_CONNECTION        = "Connection";

	private String _connectionType = null;
	private String _connectionName = null;
	private boolean _checkUse = true;

	/**
	 * ダブルクリック時に呼び出されます。
	 * 接続プロパティの値が未指定の場合、接続を選択または作成するダイアログを開き、
	 * 得られた接続名をプロパティに設定します。
	 * @param event  イベント
	 */
	@Override
	public void onDoubleClick(BaseObjectUndoableEvent event){
		// Holders that cannot be edited are left untouched.
		if (!event.isBaseHolderEditable()){
			return;
		}
		Application.getInstance();
		Component c = (Component) event.getBaseObject();
		// The component is expected to carry a property named _connectionName, as configured in
		// setup.
		ComponentProperty connectionProperty =
			(ComponentProperty) c.getProperty(_connectionName);
		String newConnectionName = null;
		if (_checkUse) {
			ComponentProperty useConnectionProperty =
				(ComponentProperty) c.getProperty(USE_CONNECTION_PROPERTY_NAME);
			// A component without UseConnection is not gated. When UseConnection exists, any value
			// other than Boolean.TRUE (false, null or anything else) stops the handler.
			if (useConnectionProperty != null &&
				useConnectionProperty.getValue() != Boolean.TRUE) {
				return;
			}
		}
		// Only an empty, visible property is filled, so an existing connection name is never
		// replaced.
		if (StringUtil.isEmpty(connectionProperty.getValueAsString()) &&
			connectionProperty.isVisible()) {
			newConnectionName = createNewConnection(_connectionType);
			// A null name means a dialog was cancelled or creation failed, and the property stays
			// empty.
			if (newConnectionName != null) {
				try {
					// The edit returned by setValueAsString is recorded so that the assignment can
					// be undone.
					event.addUndo(
						connectionProperty.setValueAsString(newConnectionName));
				} catch (PropertyException exc) {
					MessageDialog.showError(exc.getMessage());
				}
			}
		}
	}

	/**
	 * Returns an existing or newly created connection name. It returns null when a dialog is
	 * cancelled, the new name is invalid or already used for the type, or registration fails.
	 * connectionProvider is null when there is no current root context.
	 */
	private String createNewConnection(String connectionTypeName){
		Application app = Application.getInstance();
		RootContext rootContext = app.getCurrentRootContext();
		ConnectionProvider connectionProvider = rootContext==null? null: rootContext.getConnectionProvider();
		ConnectionManager cm = app.getConnectionManager();
		ConnectionController controller = new ConnectionController(cm);
		controller.setConnectionProvider(connectionProvider );
		ConnectionMetaData _type =getMetaData(cm,connectionTypeName);
		String newConnectionString = UI.NEW_CONNECTION;
		SelectConnectionDialog selectDialog =
			new SelectConnectionDialog (
			app.getMainFrame(),connectionProvider,_type,newConnectionString);
		// Without provider entries of this type, the selection step is skipped and creation starts
		// directly.
		if (!selectDialog.notExistConnection()) {
			try {
				selectDialog.setVisible(true);
				if (!selectDialog.isOK()) {
					return null;
				}
				String selectedName = selectDialog.getConnectionName();
				// Any choice other than the new-connection label is an existing connection and is
				// returned as is. Choosing the label falls through to creation.
				if (!selectedName.equals(newConnectionString)) {
					return selectedName;
				}
			} finally {
				// The selection dialog is disposed on every path, including the early returns.
				selectDialog.dispose();
			}
		}
		NewConnectionDialog dlg = new NewConnectionDialog(app.getMainFrame(),cm,controller,_type,true);
		try {
			dlg.setVisible(true);
			if (!dlg.isOK()) {
				return null;
			}
			String type = dlg.getConnectionMetaData().getName();
			if (!ConnectionWrapper.isValidConnectionName(dlg.getName())) {
				MessageDialog.showError(2000,UI.LABEL_CONNECTION,dlg.getName());
				return null;
			}
			// Names are checked for uniqueness within the chosen type.
			if (controller.nameExists(type,dlg.getName()))
			{
				MessageDialog.showError(2005,dlg.getName());
				return null;
			}
			// The wrapper is flagged as modified and added to the controller before editing, so a
			// cancelled edit can be rolled back through cancelModified.
			ConnectionWrapper cw = cm.newInstance(type);
			cw.setName(dlg.getName ());
			cw.setModified(true);
			controller.addConnection(cw);
			ConnectionDialog dialog = new ConnectionDialog(app.getMainFrame (),cw);
			dialog.setVisible (true);
			// The connection is registered, and its name returned, only when Save was pressed and
			// a provider exists.
			if (dialog.getResult () && connectionProvider != null)
			{
				ConnectionEntry connectionEntry = cw.createConnectionEntry();
		        try {
					connectionProvider .registConnectionEntry(connectionEntry);
				} catch (IOException e) {
					MessageDialog.showError(e.getMessage ());
					return null;
				}
				return cw.getName ();
			}
			// Reached when the edit was cancelled or there is no provider. The added connection's
			// modification is reverted, and null is returned below.
			controller.cancelModified(cw);
		} finally {
			dlg.dispose();
		}
		return null;
	}

	/**
	 * Scans the manager's metadata list in order and returns the first entry that is not read-only
	 * and whose name equals the given one. It returns null when nothing matches, so read-only
	 * types are never offered.
	 */
	private ConnectionMetaData getMetaData(ConnectionManager cm,String name){
		Iterator it = cm.getMetaDataList().iterator();
		while (it.hasNext())
		{
			ConnectionMetaData meta =  (ConnectionMetaData) it.next();
			if (!meta.isReadOnly() && meta.getName ().equals(name)) {
				return meta;
			}
		}
		return null;
	}

	/**
	 * 属性の入を行うメソッド。
	 * @param element 登h情螭胜蓼
	 */
	@Override
	public void setup(Element element) {
		// A missing or empty connectionname falls back to the property "Connection".
		_connectionName	= element.getAttribute(LISTNER_ATTR_CONNECTION_NAME);
		if (StringUtil.isEmpty(_connectionName)){
			_connectionName = DEFAULT_CONNECTION_PROPERTY_NAME;
		}
		_connectionType = element.getAttribute(LISTNER_ATTR_CONNECTION_TYPE);
		// Without connectiontype, the type comes from the first Property element under the parent
		// element whose name equals _connectionName. For example, Property name="Connection"
		// connection="X" gives the type "X". If nothing matches, the type stays as read.
		if(StringUtil.isEmpty(_connectionType)) {
			NodeList list =
				((Element)element.getParentNode()).getElementsByTagName(ELEMENT_PROPERTY);
			for (int i = 0; i < list.getLength();i++){
				Element propertyElement = (Element) list.item(i);
				String propertyName = propertyElement.getAttribute(ATTR_NAME);
				if (_connectionName.equals(propertyName)) {
					_connectionType = propertyElement.getAttribute(ATTR_CONNECTION);
					break;
				}
			}
		}
		// A missing checkuse keeps the default true. Otherwise Boolean.parseBoolean makes "true"
		// in any case true and every other text false.
		String checkUse = element.getAttribute(LISTNER_ATTR_CHECK_USE);
		if (!StringUtil.isEmpty(checkUse)) {
			_checkUse = Boolean.parseBoolean(checkUse);
		}
	}

	@Override
	public Object clone()throws CloneNotSupportedException{
		return super.clone();
	}

}
