/*
 * Loads table metadata through a ConnectionProvider for one connection entry, passing the
 * connection type, entry name and extra parameters. It turns the returned JSON into Tables or
 * Fields with Gson.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table.model;

import com.google.gson.Gson;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowlibrary2.plugin.Field;
import com.pelvonia.asteria.flowlibrary2.plugin.Fields;
import com.pelvonia.asteria.flowlibrary2.plugin.Table;
import com.pelvonia.asteria.flowlibrary2.plugin.Tables;

import java.io.IOException;
import java.util.Map;

public class TableProviderByConnection implements TableProvider
{
	/**
	 * One Gson instance is shared by all providers; Gson is thread-safe.
	 */
	private static final Gson _gson = new Gson();

	private ConnectionProvider _connectionProvider;
	private ConnectionEntry _entry;
	private Map<String,String> _parameters;

	public TableProviderByConnection(ConnectionProvider provider, ConnectionEntry entry, Map<String,String> parameters)
	{
		_connectionProvider = provider;
		_entry = entry;
		_parameters = parameters;
	}

	public Tables getTables() throws IOException
	{
		String jsonTableList = _connectionProvider.getTableList(_entry.getConnectionType(), _entry.getName(), _parameters);
		return _gson.fromJson(jsonTableList, Tables.class);
	}

	/**
	 * The field list is looked up by the table's id, and the result carries no sub-table.
	 */
	public TableInfo getTableInfo(Table table) throws IOException
	{
		String jsonFieldList = _connectionProvider.getFieldList(_entry.getConnectionType(), _entry.getName(), table.getId(), _parameters);
		Fields fields = _gson.fromJson(jsonFieldList, Fields.class);
		TableInfo tableInfo = new TableInfo(table);
		tableInfo.setFields(fields.getFields());
		return tableInfo;
	}

	public TableInfo getSubTableInfo(Table table, Field subTable) throws IOException
	{
		// The sub-table name travels as the "id" parameter only for this call. The finally block
		// takes it out again so later table and field lookups run with the other parameters, and
		// any "id" entry that was already there is gone afterwards.
		_parameters.put("id", subTable.getName());
		try
		{
			String jsonFieldList = _connectionProvider.getFieldList(_entry.getConnectionType(), _entry.getName(), table.getId(), _parameters);
			Fields fields = _gson.fromJson(jsonFieldList, Fields.class);
			TableInfo tableInfo = new TableInfo(table, subTable);
			tableInfo.setFields(fields.getFields());
			return tableInfo;
		}
		finally
		{
			_parameters.remove("id");
		}
	}
}
