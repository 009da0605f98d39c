/*
 * Adapter for the delete component. createKintonData captures the Mode, Query, Sync, Indent,
 * Fields and SearchItems properties and the default input connector into fields, then copies their
 * values into a KintoneData. update later writes the dialog results back through those same
 * property objects. The mode decides what is written: key mode stores the field list and takes the
 * input definition from the dialog, while query mode stores the query, flags and search items and
 * gives the input an empty definition.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.adapter;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDeleteDialog;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase;
import com.pelvonia.gui.property.PropertyException;

import java.awt.Frame;
import java.io.IOException;

/**
 * kintone削除アダプタ.
 * 
 */
public class KintoneDeleteAdapter extends KintoneAdapterBase {

	/**
	 * Property handles set by createKintonData and reused by update, so update depends on
	 * createKintonData having run for the same component.
	 */
	private ComponentProperty _modeProperty;
	private CategoryProperty _fieldsCategoryProperty;
	private ComponentProperty _queryProperty;
	private ComponentProperty _syncProperty;
	private ComponentProperty _indentProperty;
	private CategoryProperty _searchItemstCategoryProperty;
	private ComponentInputConnector _inputConnector;

	/**
	 * データクラス作成.
	 * 
	 * @param c コンポーネント
	 * @return データクラス
	 */
	@Override
	protected KintoneData createKintonData(Component c) {
		_modeProperty = (ComponentProperty) c.getProperty("Mode");
		_fieldsCategoryProperty = (CategoryProperty) c.getAdditionalProperty("Fields");
		_queryProperty = (ComponentProperty) c.getProperty("Query");
		_syncProperty = (ComponentProperty) c.getProperty("Sync");
		_indentProperty = (ComponentProperty) c.getProperty("Indent");
		_searchItemstCategoryProperty = (CategoryProperty) c
				.getAdditionalProperty("SearchItems");
		_inputConnector = (ComponentInputConnector) c.getDefaultInputConnector();
		FieldDefinition fieldDefinition = null;
		// A connector without a stream definition gives a null definition in the data rather than
		// an exception.
		if (_inputConnector.getStreamDefinition() != null) {
			fieldDefinition = _inputConnector.getStreamDefinition().getFieldDefinition();
		}
		KintoneData data = new KintoneData(getAppId());
		data.setMode(_modeProperty.getValueAsString());
		data.setFields(_fieldsCategoryProperty);
		data.setQuery(_queryProperty.getValueAsString());
		// Boolean(String) is true only for "true" in any letter case, so "TRUE" gives true while
		// null or "yes" gives false.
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
	protected KintoneDialogBase createKintonDialog(Frame owner, KintoneData data,
			String connectionName, ConnectionEntry[] connectionEntries,
			ConnectionProvider connectionProvider)
					throws IOException {
		return new KintoneDeleteDialog(owner, data, connectionName, connectionEntries, connectionProvider);
	}

	@Override
	protected void update(final Component c,
			final BaseObjectUndoableEvent event,
			KintoneData data,
			KintoneDialogBase dialog) throws PropertyException {
		// モード
		final String mode = data.getMode();
		if (mode != null) {
			event.addUndo(_modeProperty.setValueAsString(mode, true));
		}
		// Starts empty, so query mode, and any mode other than key, leaves the input connector
		// with no fields.
		FieldDefinition fd = new FieldDefinition();
		if ("key".equals(mode)) {
			fd = data.getStreamDefinition();
			// 検索フィールド
			final CategoryProperty fields = data.getFields();
			if (fields != null) {
				event.addUndo(_fieldsCategoryProperty.assign(fields));
			}
		} else if ("query".equals(mode)) {
			// The query comes from the dialog's composed string, not from data.getQuery, and a
			// null result keeps the stored query.
			final String query = dialog.getQueryString();
			if (query != null) {
				event.addUndo(_queryProperty.setValueAsString(query, true));
			}
			final boolean doSync = data.doSync();
			// In query mode Sync and Indent are always written, unboxed from the data's Boolean
			// getters.
			event.addUndo(_syncProperty.setValue(doSync, true));
			final boolean indent = data.doIndent();
			event.addUndo(_indentProperty.setValue(indent, true));

			final CategoryProperty searchItems = data.getSearchItems();
			if (searchItems != null) {
				event.addUndo(_searchItemstCategoryProperty.assign(searchItems));
			}
		}
		// Runs for every mode and adds no undo entry when fd equals the current input definition.
		toInputFieldDefinition(event, c, fd);
	}
}
