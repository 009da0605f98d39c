/*
 * Adapter for the put component. createKintonData captures the Mode and Fields properties and the
 * default input connector, and builds a KintoneData with the mode, the field settings and the
 * input field definition. update writes the mode and field settings back and sets the input
 * connector's fields to the dialog's definition. It then sets the output connector's fields to
 * that same definition extended with $id and $revision.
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
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintonePutDialog;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.gui.property.PropertyException;

import java.awt.Frame;
import java.io.IOException;

/**
 * kintone更新アダプタ.
 * 
 */
public class KintonePutAdapter extends KintoneAdapterBase {

	/**
	 * Handles captured by createKintonData and used by update, so update must follow it on the
	 * same component.
	 */
	private ComponentProperty _modeProperty;
	private CategoryProperty _fieldsCategoryProperty;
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
		_inputConnector = (ComponentInputConnector) c.getDefaultInputConnector();
		FieldDefinition fieldDefinition = null;
		// A missing input stream definition leaves the data's definition null.
		if (_inputConnector.getStreamDefinition() != null) {
			fieldDefinition = _inputConnector.getStreamDefinition().getFieldDefinition();
		}
		KintoneData data = new KintoneData(getAppId());
		data.setMode(_modeProperty.getValueAsString());
		// setFields stores the result of clone, and the component property changes only through
		// the assign in update.
		data.setFields(_fieldsCategoryProperty);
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
	protected KintoneDialogBase createKintonDialog(final Frame owner,
			final KintoneData data,
			final String connectionName,
			final ConnectionEntry[] connectionEntries,
			final ConnectionProvider connectionProvider) throws IOException {
		return new KintonePutDialog(owner, data, connectionName, connectionEntries, connectionProvider);
	}

	@Override
	protected void update(Component c, BaseObjectUndoableEvent event, KintoneData data, KintoneDialogBase dialog)
			throws PropertyException {
		final String mode = data.getMode();
		// A null mode leaves the Mode property unchanged.
		if (mode != null) {
			event.addUndo(_modeProperty.setValueAsString(mode, true));
		}

		final CategoryProperty fields = data.getFields();
		if (fields != null) {
			event.addUndo(_fieldsCategoryProperty.assign(fields));
		}

		final FieldDefinition fd = data.getStreamDefinition();
		toInputFieldDefinition(event, c, fd);
		// The extra fields are added to a clone, so fd, already passed to the input connector,
		// does not gain $id or $revision.
		final FieldDefinition inputFd = (FieldDefinition) fd.clone();
		// 出力の項目に$id, $revisionがなければ追加
		if (inputFd.getField("$id") == null) {
			// Each of the two fields is added as INTEGER only when absent, so input fields name
			// and age give output fields name, age, $id, $revision.
			inputFd.add(inputFd.createField("$id", FieldType.INTEGER));
		}
		if (inputFd.getField("$revision") == null) {
			inputFd.add(inputFd.createField("$revision", FieldType.INTEGER));
		}
		toOutputFieldDefinition(event, c, inputFd);
	}
}
