/*
 * Bridges a subtable put component and its settings dialog, in the same way as the delete adapter:
 * it reads the subtable name, mode, Fields category and input stream definition, then opens a
 * KintoneSubtablePutDialog. Unlike the delete adapter, update applies the Fields category and
 * stream definition in every mode. update depends on the handles that createKintonData caches.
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
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneSubtablePutDialog;
import com.pelvonia.gui.property.PropertyException;

import java.awt.Frame;
import java.io.IOException;

public class KintoneSubtablePutAdapter extends KintoneAdapterBase {

	/**
	 * Populated by createKintonData; update dereferences them, so calling update first throws
	 * NullPointerException.
	 */
	private ComponentProperty _subtableNameProperty;
	private ComponentProperty _modeProperty;
	private CategoryProperty _fieldsCategoryProperty;
	private ComponentInputConnector _inputConnector;

	@Override
	protected KintoneData createKintonData(Component c) {
		_subtableNameProperty = (ComponentProperty) c.getProperty("SubtableName");
		_modeProperty = (ComponentProperty) c.getProperty("Mode");
		_fieldsCategoryProperty = (CategoryProperty) c.getAdditionalProperty("Fields");
		_inputConnector = (ComponentInputConnector)c.getDefaultInputConnector();
		FieldDefinition fieldDefinition = null;
		// No input stream definition means the data carries a null field definition.
		if (_inputConnector.getStreamDefinition() != null) {
			fieldDefinition = _inputConnector.getStreamDefinition().getFieldDefinition();
		}

		KintoneData data = new KintoneData(getAppId());
		data.setSubtableName(_subtableNameProperty.getValueAsString());
		data.setMode(_modeProperty.getValueAsString());
		// The live category property object is handed to the data, so the dialog sees the
		// component's current Fields.
		data.setFields(_fieldsCategoryProperty);
		data.setStreamDefinition(fieldDefinition);
		return data;
	}

	@Override
	protected KintoneDialogBase createKintonDialog(
	        Frame owner,
	        KintoneData data,
	        String connectionName,
	        ConnectionEntry[] entries,
	        ConnectionProvider connectionProvider
	        ) throws IOException {
		return new KintoneSubtablePutDialog(owner, data, connectionName, entries, connectionProvider);
	}

	@Override
	protected void update(Component c,BaseObjectUndoableEvent event, KintoneData data, KintoneDialogBase dialog) throws PropertyException {
		// 下テーブルコード
		String subtableName = data.getSubtableName();
		if (subtableName != null) {
			// Each setter's undo entry is added to the event; null values from the dialog skip the
			// change.
			event.addUndo(_subtableNameProperty.setValueAsString(subtableName, true));
		}

        // モード
        String mode = data.getMode();
        if (mode != null) {
        	event.addUndo(_modeProperty.setValueAsString(mode, true));
        }

   		// フィールド
   		CategoryProperty fields = data.getFields();
   		// Fields are applied regardless of mode, unlike the delete adapter, which applies them
   		// only in key mode.
   		if (fields != null) {
   			event.addUndo(_fieldsCategoryProperty.assign(fields));
   		}

        // フィールド入力変数定義の更新
    	FieldDefinition fd = data.getStreamDefinition();
        // Called unconditionally, even when the dialog left the definition null.
        toInputFieldDefinition(event, c, fd);

	}

}
