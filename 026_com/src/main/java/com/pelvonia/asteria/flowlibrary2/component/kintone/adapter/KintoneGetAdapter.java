/*
 * Adapter for the get component. createKintonData captures the query, sort, limit, offset, Sync,
 * Indent and SearchItems properties plus the default output connector, and fills a KintoneData
 * from their values. After the dialog reports a change, update writes each value back through the
 * captured property objects. It then replaces the output connector's fields with the definition
 * from the data. Values the dialog leaves null keep their property unchanged, while the two flags
 * are always written.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.adapter;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneGetDialog;
import com.pelvonia.gui.property.PropertyException;

import java.awt.Frame;
import java.io.IOException;

/**
 * kintone取得アダプタ.
 * 
 */
public class KintoneGetAdapter extends KintoneAdapterBase {

	/**
	 * Handles captured by createKintonData for the component being edited; update writes through
	 * them, so it must follow createKintonData on the same component.
	 */
	private ComponentProperty _queryProperty;
	private ComponentProperty _sortKeyProperty;
	private ComponentProperty _sortOrderProperty;
	private ComponentProperty _limitProperty;
	private ComponentProperty _offsetProperty;
	private ComponentProperty _syncProperty;
	private ComponentProperty _indentProperty;
	private CategoryProperty _searchItemstCategoryProperty;
	private ComponentOutputConnector _outputConnector;

	/**
	 * データクラス作成.
	 * 
	 * @param c コンポーネント
	 * @return データクラス
	 */
	@Override
	protected KintoneData createKintonData(Component c) {
		_queryProperty = (ComponentProperty) c.getProperty("Query");
		_sortKeyProperty = (ComponentProperty) c.getProperty("SortKey");
		// The SortType property supplies the data's sort order.
		_sortOrderProperty = (ComponentProperty) c.getProperty("SortType");
		_limitProperty = (ComponentProperty) c.getProperty("Limit");
		_offsetProperty = (ComponentProperty) c.getProperty("Offset");
		_syncProperty = (ComponentProperty) c.getProperty("Sync");
		_indentProperty = (ComponentProperty) c.getProperty("Indent");
		_searchItemstCategoryProperty = (CategoryProperty) c
				.getAdditionalProperty("SearchItems");
		_outputConnector = (ComponentOutputConnector) c.getDefaultOutputConnector();
		FieldDefinition fieldDefinition = null;
		// Reads the defined stream definition of the output connector; when it is absent, the data
		// carries a null definition.
		if (_outputConnector.getDefinedStreamDefinition() != null) {
			fieldDefinition = _outputConnector.getDefinedStreamDefinition().getFieldDefinition();
		}
		KintoneData data = new KintoneData(getAppId());
		data.setQuery(_queryProperty.getValueAsString());
		data.setSortKey(_sortKeyProperty.getValueAsString());
		data.setSortOrder(_sortOrderProperty.getValueAsString());
		data.setLimit(_limitProperty.getValueAsString());
		data.setOffset(_offsetProperty.getValueAsString());
		// Boolean(String) gives true only for "true" ignoring case, so an unset or any other value
		// gives false.
		data.setDoSync(new Boolean(_syncProperty.getValueAsString()));
		data.setDoIndent(new Boolean(_indentProperty.getValueAsString()));
		data.setSearchItems(_searchItemstCategoryProperty);
		data.setStreamDefinition(fieldDefinition);
		return data;
	}

	/**
	 * ダイアログクラス作成.
	 * 
	 * @param owner 親ダイアログ
	 * @param data データクラス
	 * @param connectionName 接続名
	 * @param connectionEntries コネクションエントリ配列
	 * @param connectionProvider コネクションプロバイダ
	 * @return ダイアログクラス
	 */
	@Override
	protected KintoneDialogBase createKintonDialog(Frame owner, KintoneData data, String connectionName,
			ConnectionEntry[] connectionEntries,
			ConnectionProvider connectionProvider)
					throws IOException {
		return new KintoneGetDialog(owner, data, connectionName, connectionEntries, connectionProvider);
	}

	@Override
	protected void update(Component c, BaseObjectUndoableEvent event, KintoneData data, KintoneDialogBase dialog)
			throws PropertyException {
		// The stored query is the dialog's composed query string rather than the raw query in
		// data; null keeps the current value.
		final String query = dialog.getQueryString();
		if (query != null) {
			event.addUndo(_queryProperty.setValueAsString(query, true));
		}
		final String sortKey = data.getSortKey();
		// Null leaves the sort key untouched; an empty string is stored as given, unlike limit and
		// offset.
		if (sortKey != null) {
			event.addUndo(_sortKeyProperty.setValueAsString(sortKey, true));
		}
		final String sortOrder = data.getSortOrder();
		if (sortOrder != null) {
			event.addUndo(_sortOrderProperty.setValueAsString(sortOrder, true));
		}
		final String limit = data.getLimit();
		// An empty limit or offset clears its property by storing null, so "" becomes null while
		// "100" is stored as "100"; null skips the write.
		if (limit != null) {
			event.addUndo(_limitProperty
					.setValueAsString(limit.length() == 0 ? null : limit, true));
		}
		final String offset = data.getOffset();
		if (offset != null) {
			event.addUndo(_offsetProperty
					.setValueAsString(offset.length() == 0 ? null : offset, true));
		}
		final boolean doSync = data.doSync();
		// The flags have no null check and are written on every update.
		event.addUndo(_syncProperty.setValue(doSync, true));
		final boolean indent = data.doIndent();
		event.addUndo(_indentProperty.setValue(indent, true));
		final CategoryProperty searchItems = data.getSearchItems();
		if (searchItems != null) {
			event.addUndo(_searchItemstCategoryProperty.assign(searchItems));
		}
		final FieldDefinition fd = data.getStreamDefinition();
		// Replaces the output fields with the dialog's definition; an equal definition adds no
		// undo entry.
		toOutputFieldDefinition(event, c, fd);
	}
}
