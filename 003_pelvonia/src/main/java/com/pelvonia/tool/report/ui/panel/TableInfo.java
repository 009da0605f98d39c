/*
 * Holds a table's name, its description and an ordered list of columns, each a map keyed by
 * DATA_NAME. The renderer reads these maps field by field to fill its nested column table, and the
 * model counts them to size a row's height.
 */
package com.pelvonia.tool.report.ui.panel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableInfo {
	public String _name;
	public String _description;
	enum DATA_NAME {
		ColumnName,
		Type,
		Length,
		NotNull,
		PrimaryKey,
		Description
	};
	public List<Map<DATA_NAME, String>> _columns = new ArrayList();
	
	/**
	 * Each call appends one column, so call order sets the row order shown in the detail view.
	 */
	public void addColumnData(String name, String type, String length, String nutNull, String primaryKey, String description) {
		Map<DATA_NAME, String> map = new HashMap();
		map.put(DATA_NAME.ColumnName, name);
		map.put(DATA_NAME.Type, type);
		map.put(DATA_NAME.Length, length);
		map.put(DATA_NAME.NotNull, nutNull);
		map.put(DATA_NAME.PrimaryKey, primaryKey);
		map.put(DATA_NAME.Description, description);
		
		_columns.add(map);
	}
}
