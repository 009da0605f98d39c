/*
 * Supplies an empty table source for the SQL builder when no usable table list can be obtained. It
 * reports no schema, no tables, no Oracle mode and no test support, and gives schema information
 * built with 0, so the builder can still open without a database.
 */
package com.pelvonia.asteria.flowbuilder2.sqlbuilder;

import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.value.VariableList;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class NullTableProvider implements TableProvider {

	public String getSchemaName() {
		return null;
	}

	public String[] getTableNames() {
		return new String[0];
	}

	public Table getTable(String tableName) {
		return null;
	}

	public boolean isOracle() {
		return false;
	}

	public boolean isTestSupported() {
		return false;
	}

	/**
	 * Delegates with a null type map; the five-argument form returns null without running the SQL.
	 */
	public List selectTest(final String sql, final VariableList params, final int maxcount, final boolean includeColumnName) throws SQLException {
		return selectTest(sql, params, maxcount, includeColumnName, null);
	}
	
	public List selectTest(final String sql, final VariableList params, final int maxcount, final boolean includeColumnName, final Map sqlTypeMap) throws SQLException {
		return null;
	}
	
	public SchemasInfo supportsSchemasInformation() throws SQLException {
		return new SchemasInfo(0);
	}
}
