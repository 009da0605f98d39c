/*
 * Builds two-column Swing table models whose rows pair a Boolean check state with a field name.
 * createTableModel takes the fields of the stream feeding a component's default input and ticks
 * those named in the component's "FieldName" category property. reCreateTableModel copies an
 * existing model's two columns into a fresh model with the same column classes and editing rule.
 */
package com.pelvonia.asteria.flowbuilder2.mapper.table;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class FieldTableUtil {

	public static TableModel createTableModel(Component component) {
		FieldDefinition fieldDefinition = null;
		// Only the first link is read; with no link, fieldDefinition stays null and the table gets
		// no rows.
		ComponentInputConnector icon = (ComponentInputConnector) component.getDefaultInputConnector();
		if (icon.getLinkCount() != 0) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) icon.getLink(0).getStartConnector();
			StreamDefinition sd = ocon.getStreamDefinition();
			fieldDefinition = sd.getFieldDefinition();
		}

		// This property must be present, since getFieldTableModel reads its row count without a
		// null check.
		CategoryProperty cp = (CategoryProperty) component.getAdditionalProperty("FieldName");
		return getFieldTableModel(fieldDefinition, cp);
	}

	public static TableModel reCreateTableModel(TableModel model) {
		return getTableModelByData(getTableModelData(model));
	}

	private static TableModel getFieldTableModel(FieldDefinition fieldDefinition, CategoryProperty cp) {
		List<String> selectedFieldNames = new ArrayList<String>();
		int count = cp.getRowCount();
		for (int i = 0; i < count; i++) {
			selectedFieldNames.add((String) cp.getItem(i).getValue("Name"));
		}

		int fieldSize = fieldDefinition == null ? 0 : fieldDefinition.size();

		Object[][] tableData = new Object[fieldSize][2];

		for (int f = 0; f < fieldSize; f++) {
			String fieldName = fieldDefinition.getField(f).getName();
			// Example: selected names ["id"] and fields id, name give rows [true, "id"] and
			// [false, "name"].
			tableData[f][0] = Boolean.valueOf(selectedFieldNames.contains(fieldName));
			tableData[f][1] = fieldName;
		}

		return getTableModelByData(tableData);
	}

	private static TableModel getTableModelByData(Object[][] tableData) {
		Object[] columnNames = new Object[] { "State", UI.LABEL_FIELD_NAME };

		return createDefaultTableModelByData(tableData, columnNames);
	}

	private static TableModel createDefaultTableModelByData(Object[][] tableData, Object[] columnNames) {
		TableModel model = new DefaultTableModel(tableData, columnNames) {
			
			@Override	
			public Class<?> getColumnClass(int column) {
				// The class comes from row 0, so a Boolean there makes JTable draw check boxes;
				// this needs at least one row whenever the class is asked for.
				return getValueAt(0, column).getClass();
			}

			@Override	
			public boolean isCellEditable(int row, int column) {
				// Only the State column can be edited; names stay fixed.
				return column == 0 ? true : false;
			}
		};

		return model;
	}
	
	private static Object[][] getTableModelData(TableModel model) {
		int row = model.getRowCount();
		Object[][] tableData = new Object[row][2];
		for (int r = 0; r < row; r++) {
			tableData[r][0] = model.getValueAt(r, 0);
			tableData[r][1] = model.getValueAt(r, 1);
		}
		return tableData;
	}

}
