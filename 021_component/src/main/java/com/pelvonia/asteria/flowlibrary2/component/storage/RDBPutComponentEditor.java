/*
 * Editor for a component that writes stream records into a database table. When the component is
 * created or cloned, the editor listens to its "Field(Input)" category property. The edit action
 * opens a table selection dialog. Choosing a table rebuilds the field items from the table's
 * columns, then rebuilds the input stream's field definition from those items, then sets the table
 * name, adding each change to the event as an undo. Alias edits rename the matching stream field,
 * and an item appended at the end regenerates the definition, while _bUpdateFlag silences
 * itemAdded during doUpdate.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.NullTableProvider;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableSelectDialog;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public class RDBPutComponentEditor extends ComponentEditor implements CategoryPropertyListener {
	protected static final String TABLE_PROP = "TableName";
	protected static final String FIELD_PROP = "Field(Input)";
	protected static final String CONNECTION_PROP = "Connection";

	/**
	 * Keys of the values held in each field item of the "Field(Input)" property.
	 */
	protected static final String COL_NAME	= "Name";
	protected static final String COL_TYPE	= "Type";
	protected static final String COL_KEY	= "Key";
	protected static final String COL_ALIAS	= "Alias";
	protected static final String COL_KIND	= "Kind";

	/**
	 * True only while doUpdate runs, and reset in its finally block even when a step throws;
	 * itemAdded returns early while it is set.
	 */
	private boolean _bUpdateFlag = false;

	@Override
	@SuppressWarnings("unchecked")
	public void created(BaseObjectEvent e) {
		super.created(e);
		Component c = (Component) e.getBaseObject();
		CategoryProperty prop = getFieldProperty(c);
		// Removing first keeps the listener from being registered twice when created runs again on
		// the same property.
		prop.removeCategoryPropertyListener(this);
		prop.addCategoryPropertyListener(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void cloned(BaseObjectCloneEvent e) {
		super.cloned(e);
		// Reuses created so the clone's own field property gets this listener.
		created(e);
	}

	public void destroyed(BaseObjectEvent e) {
		@SuppressWarnings("unchecked")
		Component c = (Component) e.getBaseObject();
		CategoryProperty prop = getFieldProperty(c);
		prop.removeCategoryPropertyListener(this);
	}

	@SuppressWarnings("unchecked")
	protected void doAction(BaseObjectUndoableEvent e, boolean bEditable) {
		Application app = Application.getInstance();
		Component c = (Component) e.getBaseObject();
		Property tableNameProp = c.getProperty(TABLE_PROP);
		String orgTableName = tableNameProp.getValueAsString();

		TableProvider provider = getTableProvider(c);

		TableSelectDialog dlg = new TableSelectDialog(
			app.getMainFrame(),
			UI.LABEL_TABLE_AND_FIELDS_SETTING,
			provider
		);
		try {
			dlg.setEditable(bEditable);
			// With no table set, the dialog opens without a preselection; otherwise it is preset
			// with the current table and the Name of each item.
			if (orgTableName != null && orgTableName.length() > 0) {
				dlg.setup(orgTableName, getFieldNames(c));
			}
			dlg.setVisible(true);
			// In read-only mode the dialog is only for viewing, so nothing is written even if OK
			// was pressed.
			if (!bEditable || !dlg.isOK()) {
				return;
			}
			Table table = dlg.getSelectedTable();
			if (table != null) {
				String tableName2 = dlg.getTableNameForProperty(table);
				doUpdate(e, c, table, tableName2);
			}
		}
		finally {
			// Runs on every path, including the early return above.
			dlg.dispose();
		}
	}

	/**
	 * @param e
	 * @param c コンポーネント
	 * @param table 選択されているテーブル
	 * @param tableName テーブル名
	 */
	protected void doUpdate(BaseObjectUndoableEvent e, Component c, Table table, String tableName) {
		// Field items are updated before the definition because updateFieldDefinition reads the
		// items that updateFieldProperty has just set.
		_bUpdateFlag = true;
		try {
			UndoableEdit fieldUndo = updateFieldProperty(c, table);
			UndoableEdit fieldUndo2 = updateFieldDefinition(c);
			// Either edit is null when its step found nothing to change.
			e.addUndo(fieldUndo);
			e.addUndo(fieldUndo2);
			e.addUndo(c.getProperty(TABLE_PROP).setValue(tableName));
		}
		catch (PropertyException ex) {
			// A failure is only printed, and edits already added to e stay there.
			ex.printStackTrace();
		}
		finally {
			_bUpdateFlag = false;
		}
	}


	@SuppressWarnings("unchecked")
	private CategoryProperty getFieldProperty(Component compo) {
		return (CategoryProperty) compo.getAdditionalProperty(FIELD_PROP);
	}

	/**
	 * ストリームのフィールド定義を取得します。
	 *
	 * @param compo コンポーネント
	 * @return フィールド定義
	 */
	@SuppressWarnings("unchecked")
	private FieldDefinition getFieldDefinition(Component compo) {
		ComponentInputConnector con = (ComponentInputConnector) compo.getDefaultInputConnector();
		return con.getStreamDefinition().getFieldDefinition();
	}

	/**
	 * フィールドプロパティを、テーブルの情報から構築します。
	 * 既に設定されていた値は流用します。
	 *
	 * @param compo コンポーネント
	 * @param table テーブル
	 * @return Undo
	 */
	@SuppressWarnings("unchecked")
	private UndoableEdit updateFieldProperty(Component compo, Table table) {
		CategoryProperty prop = getFieldProperty(compo);
		List oldList = prop.getItemList();
		List newList = new ArrayList();

		// Builds one new item per column, in column order.
		for (int i = 0; i < table.getColumnCount(); i++) {
			Column c = table.getColumn(i);
			CategoryItem item = prop.createNewItem();
			item.setValue(COL_NAME, c.getName());
			// SQL types without a value type mapping fall back to string.
			Value.Type vt = ColumnInfo.sqlTypeToValueType(c.getType());
			if (vt == null) {
				vt = Value.TYPE_STRING;
			}
			item.setValue(COL_TYPE, vt.toString());

			//古い値からコピーできる情報を上書きします。
			//名前で関連付けます。
			CategoryItem oldItem = prop.getItemByKey(c.getName());
			if (oldItem != null) {
				item.setValue(COL_TYPE, oldItem.getValue(COL_TYPE));
				item.setValue(COL_ALIAS, oldItem.getValue(COL_ALIAS));
			}

			//主キーの有無は、テーブルの情報が渡ってくる場合と、そうでない場合がある。
			//渡ってくる場合はそれを優先し、
			setupCategoryItem(item, oldItem, c);
			newList.add(item);
		}
		// Returning null for an unchanged list lets doUpdate add no real edit.
		if (oldList.equals(newList)) {
			return null;
		}
		else {
			return prop.setItemList(newList);
		}
	}

	/**
	 * 主キーの有無は、テーブルの情報があるときは、それを優先し、
	 * 定義済みプロパティがあれば、それを継承します。
	 * @param newItem 新しく作成するアイテム
	 * @param oldItem 定義済みアイテム
	 */
	protected void setupCategoryItem(
			CategoryItem newItem, CategoryItem oldItem, Column c) {
		// A column with no earlier item takes its primary key flag from the table metadata, while
		// a column that had an item keeps its stored Key value.
		if (oldItem == null) {
			newItem.setValue(COL_KEY, Boolean.toString(c.getColumnInfo().isPrimaryKey()));
		}
		else {
			newItem.setValue(COL_KEY, oldItem.getValue(COL_KEY));
		}
	}


	/**
	 * Inputのストリーム定義を更新します。
	 * フィールドプロパティのItem順にストリームのフィールドが並びます。
	 *
	 * @param compo コンポーネント
	 * @return Undo
	 */
	@SuppressWarnings("unchecked")
	private UndoableEdit updateFieldDefinition(Component compo) {
		CategoryProperty prop = getFieldProperty(compo);
		FieldDefinition fd = getFieldDefinition(compo);
		// Works on an emptied clone so uniqueness is checked only against fields added in this
		// pass; the live definition changes only through importFieldDefinition.
		FieldDefinition fd2 = (FieldDefinition) fd.clone();
		fd2.remove(0, fd2.size());

		for (int i = 0; i < prop.getRowCount(); i++) {
			CategoryItem item = prop.getItem(i);
			String name = (String) item.getValue(COL_NAME);
			String type = (String) item.getValue(COL_TYPE);
			String alias = (String) item.getValue(COL_ALIAS);
			// A non-empty alias becomes the field name in place of the column name.
			if (alias != null && alias.length() > 0) {
				name = alias;
			}
			// Two items both named "ID" yield fields "ID" and "ID_2".
			name = getUniqueName(fd2, name);
			FieldType ft = FieldType.strToType(type);
			// A type string that is not a field type is read as an SQL type name, mapped to a
			// value type (string if unmapped), and converted to a field type.
			if (ft == null) {
				//エクスポート系タイプ(CHAR, INT等)に変更する。
				Value.Type vt = ColumnInfo.sqlTypeToValueType(ColumnInfo.strToSQLType(type));
				if (vt == null) {
					vt = Value.TYPE_STRING;
				}
				ft = FieldType.strToType(vt.toString());
			}
			Field f = fd2.createField(name, ft);
			fd2.add(f);
		}
		// Returns null when the rebuild matches the current definition, so no edit is recorded.
		if (fd.equals(fd2)) {
			return null;
		}
		else {
			return fd.importFieldDefinition(fd2);
		}
	}

	private String getUniqueName(FieldDefinition fd, String name) {
		if (fd.indexOfName(name) == -1) {
			return name;
		}
		// Suffixes start at 2: with "A" and "A_2" taken, the result is "A_3".
		int idx = 2;
		while (true) {
			String name2 = name + "_" + Integer.toString(idx);
			if (fd.indexOfName(name2) == -1) {
				return name2;
			}
			++idx;
		}
	}

	/**
	 * Item names in item order, used to preselect fields in the dialog.
	 */
	private String[] getFieldNames(Component compo) {
		CategoryProperty prop = getFieldProperty(compo);
		List list = prop.getItemList();
		String[] ret = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			CategoryItem item = (CategoryItem) list.get(i);
			ret[i] = (String) item.getValue(COL_NAME);
		}
		return ret;
	}

	private TableProvider getTableProvider(Component c) {
		Object o = null;
		Application app = Application.getInstance();
		RootContext rc = app.getCurrentRootContext();
		// With no root context or no connection provider, the fallback provider below is used.
		ConnectionProvider cp = (rc == null) ? null : rc.getConnectionProvider();
		if (cp != null) {
			try {
				o = TableProviderByConnection.createProvider(
					cp, c, CONNECTION_PROP
				);
			}
			catch (IOException ex) {
				String errMsg = MessageDialog.getMessage(ex);
				// The error is shown and the fallback still lets the dialog open.
				MessageDialog.showError(2290, errMsg);
				o = null;
			}
		}
		if (o == null) {
			//NullTableProviderを使う。
			o = new NullTableProvider();
		}
		return (TableProvider) o;
	}

	public void propertyChanged(CategoryPropertyEvent e) {
		// Only alias changes affect stream field names.
		if (!COL_ALIAS.equals(e.getPropertyName())) {
			return;
		}
		String newName = (String) e.getNewValue();
		boolean emptyNewName = StringUtil.isEmpty(newName);
		// Clearing the alias reverts the field to its column name.
		if (emptyNewName) {
			newName = (String) e.getItem().getValue(COL_NAME);
		}
		@SuppressWarnings("unchecked")
		Component c = (Component) e.getCategoryProperty().getOwner();
		FieldDefinition fd = getFieldDefinition(c);
		// Relies on item index matching field index, which updateFieldDefinition keeps by adding
		// one field per item in order.
		Field f = fd.getField(e.getIndex());
		if (f.getName().equals(newName)) {
			return;
		}
		// For example, an alias "ID" where a field "ID" already exists becomes "ID_2".
		newName = getUniqueName(fd, newName);
		//Alias使用時は、Aliasの値も変更無いとおかしい。
		if (!emptyNewName) {
			e.addUndo(e.getItem().setValue(COL_ALIAS, newName));
		}
		e.addUndo(f.setName(newName));
	}

	public void itemAdded(CategoryPropertyEvent e) {
		if (_bUpdateFlag) {
			return;
		}
		@SuppressWarnings("unchecked")
		Component c = (Component) e.getCategoryProperty().getOwner();
		// While loading, the field definition is taken as already stored, so it is not rebuilt.
		if (c.isLoading()) {
			return;
		}
		FieldDefinition fd = getFieldDefinition(c);
		// Only an item appended at the end, whose index equals the current field count, triggers a
		// rebuild; insertions elsewhere are ignored here.
		if (e.getIndex() == fd.size()) {
			doItemAdded(e);
		}
	}

	protected void doItemAdded(CategoryPropertyEvent e) {
		@SuppressWarnings("unchecked")
		Component c = (Component) e.getCategoryProperty().getOwner();
		e.addUndo(updateFieldDefinition(c));
	}

	public void itemRemoved(CategoryPropertyEvent e) {
	}
}
