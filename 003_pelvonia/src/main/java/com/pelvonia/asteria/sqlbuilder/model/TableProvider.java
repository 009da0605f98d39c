/*
 * Declares what a source of table definitions supplies: its schema name, table names, a Table by
 * name, schema information and whether it is Oracle, plus whether test selects are supported and
 * two selectTest forms taking a table, variables, a row count and a metadata flag, the second also
 * a map.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.value.VariableList;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface TableProvider {

	public String getSchemaName();

	public String[] getTableNames();

	public Table getTable(String tableName);

	public boolean isTestSupported();

	public List selectTest(
			String tableName,
			VariableList variables,
			int rowCount,
			boolean bNeedMetaData) throws SQLException;

	public List selectTest(
			String tableName,
			VariableList variables,
			int rowCount,
			boolean bNeedMetaData,
			Map uitabledata) throws SQLException;

	/** プロバイダがOracleかどうか判断します。*/
	public boolean isOracle();

	/** プロバイダのスキーマ情報を返します。*/
	public SchemasInfo supportsSchemasInformation() throws SQLException;

	
}
