/*
 * Supplies table names, column lists, test queries and schema support to the SQL builder by
 * delegating to a ConnectionProvider under one named RDB connection entry. createProvider resolves
 * the entry from a component property and reads the table list once before returning. After that,
 * IOExceptions are absorbed: listing gives an empty array, table lookup gives null, and the test
 * and schema calls rethrow the first SQLException found in the cause chain or wrap the message in
 * a new one.
 */
package com.pelvonia.asteria.flowbuilder2.sqlbuilder;

import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.property.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableProviderByConnection implements TableProvider {

	/**
	 * propNameに設定されたConnection名から適切なTableProviderを作り
	 * 返します。
	 * Connectionの設定を失敗した場合や、存在しないConnectionのとき
	 * nullを返します。
	 * @param cp	ConnectionProvider
	 * @param obj 対象のコンポーネント
	 * @param propName ConnectionPropertyの名前
	 */
	public static TableProvider createProvider(final ConnectionProvider cp, final BaseObject obj, final String propName) throws java.io.IOException{
		Property connectionProp=obj.getProperty(propName);
		if(connectionProp==null) return null;

		String connectionName=connectionProp.getValueAsString();
		if(connectionName==null) return null;
		// The property's string value is looked up as an entry of the RDBConnection type.
		RDBConnectionEntry entry=(RDBConnectionEntry)cp.getConnectionEntry("RDBConnection",connectionName);
		if(entry==null) return null;

		TableProviderByConnection provider=new TableProviderByConnection(cp,entry);
		// touches the connection so that a failure surfaces as IOException here
		cp.getRDBTableList(entry.getName());
		return provider;
	}

	private ConnectionProvider _provider;
	private RDBConnectionEntry _entry;

	public TableProviderByConnection(final ConnectionProvider provider, final RDBConnectionEntry entry) {
		_provider=provider;
		_entry=entry;
	}

	public String getSchemaName() {
		// The connection's user name serves as the default schema.
		return _entry.getUserName();
	}

	public String[] getTableNames() {
		try {
			String[] ret=_provider.getRDBTableList(_entry.getName());
			// For Oracle drivers names containing ".BIN$" are dropped; for HSQLDB the "PUBLIC."
			// prefix is stripped in place, so PUBLIC.ORDERS is listed as ORDERS.
			if(isOracle()) {
				ArrayList list = new ArrayList();
				for (int i = 0; i < ret.length; i++) {
					String s = ret[i];
					if (s.indexOf(".BIN$") == -1) {
						list.add(s);
					}
				}
				ret = new String[list.size()];
				list.toArray(ret);
			} else if (isHSQLDB()) {
				for (int i = 0; i < ret.length; i++) {
					String s = ret[i];
					if (s.startsWith("PUBLIC.")) {
						ret[i] = s.substring("PUBLIC.".length());
					}
				}
			}
			return ret;
		} catch (java.io.IOException e) {
			return new String[0];
		}
	}

	public boolean isOracle() {
		// Detected from the prefix of the entry's driver name.
		return _entry.getDriver().startsWith("oracle");
	}

	public boolean isHSQLDB() {
		return _entry.getDriver().startsWith("org.hsqldb");
	}

	public Table getTable(final String tableName) {
		try{
			ColumnInfo[] cols=_provider.getRDBFieldList(_entry.getName(),tableName);
			// Columns are fetched with the full name, then it is split at the first dot:
			// SALES.ORDERS gives schema SALES and name ORDERS, while a name without a dot gets an
			// empty schema.
			int idx=tableName.indexOf('.');
			String schema="";
			String name=tableName;
			if(idx!=-1){
				schema=tableName.substring(0,idx);
				name=tableName.substring(idx+1);
			}
			Table ret=new Table(schema,name);
			ret.setColumns(cols);
			return ret;
		} catch (java.io.IOException e) {
			return null;
		}
	}

	public boolean isTestSupported() {
		return true;
	}

	public List selectTest(final String sql, final VariableList params, final int maxcount, final boolean includeColumnName) throws java.sql.SQLException {
		return selectTest (sql, params, maxcount, includeColumnName, null);
	}
	
	public List selectTest(final String sql, final VariableList params, final int maxcount, final boolean includeColumnName, final Map sqlTypeMap) throws java.sql.SQLException {
		try {
			return _provider.selectTest(_entry.getName(),sql,params,maxcount, includeColumnName, sqlTypeMap);
		} catch (java.io.IOException e) {
			// Walks the whole cause chain, so an SQLException wrapped two levels deep still
			// reaches the caller unchanged.
			for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
				if (t instanceof java.sql.SQLException) {
					throw (java.sql.SQLException)t;
				}
			}
			throw new java.sql.SQLException(e.getMessage());
		}
	}
	
	public SchemasInfo supportsSchemasInformation() throws java.sql.SQLException {
		try {
			return _provider.supportsSchemasInformation(_entry.getName());
		} catch (java.io.IOException e) {
			for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
				if (t instanceof java.sql.SQLException) {
					throw (java.sql.SQLException)t;
				}
			}
			throw new java.sql.SQLException(e.getMessage());
		}
	}
}
