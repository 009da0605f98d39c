/*
 * Builds a two-column Swing table model that pairs each field name with a Boolean selection state.
 * createTableModel takes the fields from the stream reaching a component's default input, and
 * ticks those named in the component's "FieldName" category property. reCreateTableModel rebuilds
 * a model from an existing one. Both paths end in one factory, whose models take column classes
 * from row 0 and allow edits only in the state column.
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

	public static TableModel createTableModel(Component keeper) {
		FieldDefinition fieldDefinition = null;
		ComponentInputConnector icon = (ComponentInputConnector) keeper.getDefaultInputConnector();
		// With no incoming link, or no stream definition on the start connector, fieldDefinition
		// stays null and the table gets zero rows. When there are several links, only link 0 is
		// read.
		if (icon.getLinkCount() != 0) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) icon.getLink(0).getStartConnector();
			StreamDefinition sd = ocon.getStreamDefinition();
			if (sd != null) {
				fieldDefinition = sd.getFieldDefinition();
			}
		}
		CategoryProperty cp = (CategoryProperty) keeper.getAdditionalProperty("FieldName");
		return getFieldTableModel(fieldDefinition, cp);
	}
	
	/**
	 * Copies the values into a new array cell by cell, so the new model has its own rows. Only
	 * columns 0 and 1 are carried over.
	 */
	public static TableModel reCreateTableModel(TableModel model) {
		return getTableModelByData(getTableModelData(model));
	}

	private static TableModel getFieldTableModel(FieldDefinition fd, CategoryProperty cp) {
		List<String> selectedFieldNames = new ArrayList<String>();
		int count = cp.getRowCount();
		for (int i = 0; i < count; i++)
			selectedFieldNames.add((String) cp.getItem(i).getValue("Name"));
		int fieldSize = fd == null ? 0 : fd.size();
		Object[][] tableData = new Object[fieldSize][2];
		for (int f = 0; f < fieldSize; f++) {
			String fieldName = fd.getField(f).getName();
			// List.contains uses equals, so the match is case-sensitive. For example, fields a and
			// b with selected names [b] give the rows (false, a) and (true, b).
			tableData[f][0] = selectedFieldNames.contains(fieldName);
			tableData[f][1] = fieldName;
		}
		return getTableModelByData(tableData);
	}
	
	private static TableModel getTableModelByData(Object[][] tableData) {
		Object[] columnNames = { "State", UI.LABEL_FIELD_NAME };
		return createDefaultTableModelByData(tableData, columnNames);
	}

	private static TableModel createDefaultTableModelByData(Object[][] tableData, Object[] columnNames) {
		TableModel model = new DefaultTableModel(tableData, columnNames) {
			@Override
			public Class<?> getColumnClass(int column) {
				// Row 0 holds a Boolean in the state column, so JTable's default renderer shows
				// that column as check boxes.
				return getValueAt(0, column).getClass();
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the selection state can be edited; the name column keeps the names read
				// from the stream.
				return column == 0;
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
