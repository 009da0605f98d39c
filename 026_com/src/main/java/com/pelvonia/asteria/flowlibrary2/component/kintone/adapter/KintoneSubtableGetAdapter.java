/*
 * Bridges a subtable get component and its settings dialog. createKintonData captures the subtable
 * name and the stream definition defined on the default output connector, createKintonDialog opens
 * a KintoneSubtableGetDialog on them, and update writes the result back. update reuses the
 * property handle cached by createKintonData, so that call must come first.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.adapter;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneSubtableGetDialog;
import com.pelvonia.gui.property.PropertyException;

import java.awt.Frame;
import java.io.IOException;

public class KintoneSubtableGetAdapter extends KintoneAdapterBase {

	/**
	 * Set by createKintonData and read again by update.
	 */
	private ComponentProperty _subtableNameProperty;
	private ComponentOutputConnector _outputConnector;

	@Override
	protected KintoneData createKintonData(Component c) {
		_subtableNameProperty = (ComponentProperty) c.getProperty("SubtableName");
		_outputConnector = (ComponentOutputConnector)c.getDefaultOutputConnector();
		FieldDefinition fieldDefinition = null;
		// The dialog starts with a null field definition when the output connector has no defined
		// stream definition.
		if (_outputConnector.getDefinedStreamDefinition() != null) {
			fieldDefinition = _outputConnector.getDefinedStreamDefinition().getFieldDefinition();
		}

		KintoneData data = new KintoneData(getAppId());
		data.setSubtableName(_subtableNameProperty.getValueAsString());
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
		return new KintoneSubtableGetDialog(owner, data, connectionName, entries, connectionProvider);
	}

	@Override
	protected void update(Component c,BaseObjectUndoableEvent event, KintoneData data, KintoneDialogBase dialog) throws PropertyException {
		// 下テーブルコード
		String subtableName = data.getSubtableName();
		if (subtableName != null) {
			// The undo for the name change joins the event; a null name keeps the current value.
			event.addUndo(_subtableNameProperty.setValueAsString(subtableName, true));
		}

        // フィールド出力変数定義の更新
        FieldDefinition fd = data.getStreamDefinition();
        // Runs whatever happened to the name, passing the dialog's definition unchecked, null
        // included.
        toOutputFieldDefinition(event, c, fd);

	}

}
