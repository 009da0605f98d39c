/*
 * Source of table metadata for the selection dialog: the table list, and the fields of a table or
 * sub-table. Lookups may fail with IOException.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table.model;

import com.pelvonia.asteria.flowlibrary2.plugin.Field;
import com.pelvonia.asteria.flowlibrary2.plugin.Table;
import com.pelvonia.asteria.flowlibrary2.plugin.Tables;

import java.io.IOException;

public interface TableProvider
{
    Tables getTables()throws IOException;
    TableInfo getTableInfo(Table table) throws IOException;
    TableInfo getSubTableInfo(Table table, Field subTable) throws IOException;
}
