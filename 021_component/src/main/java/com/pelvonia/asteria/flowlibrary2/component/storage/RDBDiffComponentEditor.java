/*
 * Extends the RDB put editor so the component's output field list follows its input fields and
 * always ends with a diff result column. After a table update, an added item or an alias change,
 * the output definition is rebuilt on a clone. The undo edit is recorded only when the rebuilt
 * definition differs from the current one.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * Diff RDB Component Editor
 */
public class RDBDiffComponentEditor extends RDBPutComponentEditor {

	/**
	 * The default column name; setup replaces it when the element has a non-empty diffColumn
	 * attribute.
	 */
	private String _diffColumnName = "DIFF_RESULT";


	public RDBDiffComponentEditor() {
	}

	public void setup(Element el) {
		super.setup(el);
		// A DOM getAttribute returns an empty string for an absent attribute, so the length check
		// keeps the default.
		String diffColumn = el.getAttribute("diffColumn");
		if (diffColumn.length() > 0) {
			_diffColumnName = diffColumn;
		}
	}
	protected void doUpdate(BaseObjectUndoableEvent e, Component c, Table table, String tableName ) {
		super.doUpdate(e, c, table, tableName);

		e.addUndo(updateOutputFieldDefinition(c));
	}
	/**
	 * A new column without a previous item becomes Key1 if it is a primary key and Compare
	 * otherwise; an existing item keeps its Kind.
	 */
	protected void setupCategoryItem(CategoryItem newItem, CategoryItem oldItem, Column column) {
		if (oldItem == null) {
			newItem.setValue(RDBDiffInputProperty.A_KIND,
					column.getColumnInfo().isPrimaryKey() ? RDBDiffInputProperty.V_KEY1 : RDBDiffInputProperty.V_COMPARE);
		} else {
			newItem.setValue(RDBDiffInputProperty.A_KIND, oldItem.getValue(RDBDiffInputProperty.A_KIND));
		}
	}

	private UndoableEdit updateOutputFieldDefinition(Component component) {
		return updateOutputFieldDefinition(component, null);
	}

	/**
	 * Returns null when nothing changed, otherwise the undo edit from importing the rebuilt
	 * definition.
	 */
	private UndoableEdit updateOutputFieldDefinition(Component component, CategoryPropertyEvent e) {
		// Only an Alias change on one item triggers the single-field path; any other event, or
		// none, rebuilds the whole list.
		int updateFieldIndex = -1;
		if ((e != null) &&
			"Alias".equals(e.getPropertyName())) {

			updateFieldIndex = e.getIndex();
		}
		com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition
				inputFieldDefinition = ((ComponentInputConnector)component.getDefaultInputConnector()).getStreamDefinition().getFieldDefinition();
		com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition
				outputFieldDefinition = ((ComponentOutputConnector)component.getDefaultOutputConnector()).getStreamDefinition().getFieldDefinition();

		com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition
				newFieldDefinition = (com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition)outputFieldDefinition.clone();
		// Renames the output field at the changed index to the input field's name, swaps it into
		// the clone at the same position, and imports the clone.
		if (updateFieldIndex != -1) {

			Field inputField = inputFieldDefinition.getField(updateFieldIndex);
			com.pelvonia.asteria.flowbuilder2.stream.field.Field
					outputField = (com.pelvonia.asteria.flowbuilder2.stream.field.Field)outputFieldDefinition.getField(updateFieldIndex).clone(true);
			if (outputField != null) {
				newFieldDefinition.remove(updateFieldIndex);
				e.addUndo(outputField.setName(inputField.getName()));
				newFieldDefinition.insert(outputField, updateFieldIndex);
			}
			return outputFieldDefinition.importFieldDefinition(newFieldDefinition, true);
		}

		// The clone is emptied, then refilled in input order; an output field with the same name
		// as an input field is reused, keeping its settings, otherwise the input field is copied.
		newFieldDefinition.remove(0, newFieldDefinition.size());

		for (int i = 0; i < inputFieldDefinition.size(); i++) {
			Field inputField = inputFieldDefinition.getField(i);
			com.pelvonia.asteria.flowbuilder2.stream.field.Field
					outputField = outputFieldDefinition.getField(inputField.getName());
			com.pelvonia.asteria.flowbuilder2.stream.field.Field clonedField = null;
			if (outputField == null) {
				clonedField = (com.pelvonia.asteria.flowbuilder2.stream.field.Field)inputField.clone(false);
			} else {
				clonedField = (com.pelvonia.asteria.flowbuilder2.stream.field.Field)outputField.clone(true);
			}
			newFieldDefinition.add(clonedField);
		}

		// The diff field is taken from the last output position if its name matches, found by name
		// elsewhere, or created as a STRING field, and it is always appended last.
		com.pelvonia.asteria.flowbuilder2.stream.field.Field
				diffField = outputFieldDefinition.getField(outputFieldDefinition.size() - 1);
		// 마지막 엘리먼트가 diff column 이 아니면
		if ((diffField == null) ||
			((diffField != null) && !_diffColumnName.equals(diffField.getName()))) {

			// diff column 을 찾아본다.
			diffField = outputFieldDefinition.getField(_diffColumnName);
		}
		if (diffField != null) {
			newFieldDefinition.add((com.pelvonia.asteria.flowbuilder2.stream.field.Field)diffField.clone(true));
		} else {
			newFieldDefinition.add(newFieldDefinition.createField(_diffColumnName, FieldType.STRING));
		}


		// Importing an identical definition is skipped, so no empty undo step is recorded.
		if (outputFieldDefinition.equals(newFieldDefinition)) {
			return null;
		}
		return outputFieldDefinition.importFieldDefinition(newFieldDefinition, true);
	}

	public void propertyChanged(CategoryPropertyEvent e) {
		super.propertyChanged(e);
		Component component = (Component)e.getCategoryProperty().getOwner();

		e.addUndo(updateOutputFieldDefinition(component, e));
	}

	protected void doItemAdded(CategoryPropertyEvent e) {
		super.doItemAdded(e);
		Component component = (Component)e.getCategoryProperty().getOwner();

		e.addUndo(updateOutputFieldDefinition(component));
	}
}
