/*
 * Connects SQL definitions to flow components. Static methods turn a database table or a SELECT
 * statement into category items or stream field definitions. Instance methods list tables and
 * columns through the connection provider of the root context. Each update method builds a fresh
 * definition and compares it with the current one. It returns null when they are equal, and
 * otherwise the undoable edit produced by applying the new one. The dialog and default-option
 * methods delegate to SQLPropertyEditor, or open a table dialog centred on the main frame.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.SQLPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableSelectDialog;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.SQLOption;
import com.pelvonia.asteria.sqlbuilder.model.SelectColumn;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.ui.SQLBuilderDialog;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.ColumnNamePicker;
import com.pelvonia.asteria.util.rdb.SelectTokenizer;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.Property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public class SQLTool {
  private RootContext _rootContext;

  /**
   * Only the root context is kept, and each lookup fetches its connection provider at call time.
   */
  public SQLTool(Context context) throws IllegalArgumentException {
    _rootContext = context.getRootContext();
  }

  public static SQLOption getDefaultSQLOption() {
    return SQLPropertyEditor.getDefaultSQLOption();
  }

  public static void setDefaultSQLOption(SQLOption SQLOption) {
    SQLPropertyEditor.setDefaultSQLOption(SQLOption);
  }

  public static SQLBuilderDialog createSQLBuilderDialog(String title,
    TableProvider provider, SQLBuilder builder) {
    return SQLPropertyEditor.createSQLBuilderDialog(title, provider, builder);
  }

  public static TableSelectDialog createTableSelectDialog(String title, TableProvider provider) {
    TableSelectDialog dlg = new TableSelectDialog(Application.getInstance().getMainFrame(), title, provider);
    dlg.setLocationRelativeTo(dlg.getParent());
    return dlg;
  }

  /**
   * Makes one item per table column, in column order. Name is the column name. Type is the mapped
   * value type, falling back to string when the SQL type has no mapping. Default is set only when
   * the column has a value and the property has a Default column. Every other column is copied
   * from the existing item keyed by the same name, so settings entered earlier survive. Old items
   * whose names are no longer columns are dropped.
   */
  public static UndoableEdit updateCategoryProperty(CategoryProperty prop, Table table) {
    List oldList = prop.getItemList();
    List newList = new ArrayList();

    for (int i = 0; i < table.getColumnCount(); i++) {
      Column c = table.getColumn(i);

      CategoryItem item = prop.createNewItem();
      item.setValue("Name", c.getName());
      Value.Type vt = ColumnInfo.sqlTypeToValueType(c.getType());

      if (vt == null) vt = Value.TYPE_STRING;

      item.setValue("Type", vt.toString());

      if (c.getValue() != null && prop.getProperty("Default") != null) {
        item.setValue("Default", c.getValue().strValue());
      }

      CategoryItem oldItem = prop.getItemByKey(c.getName());
      if (oldItem != null) {
        Property col;
        for (int j = 0; j < prop.getColumnCount(); j++) {
          col = prop.getProperty(j);

          if (!"Name".equals(col.getName()) && !"Type".equals(col.getName()) &&
              !"Default".equals(col.getName())) {
            Object value = oldItem.getValue(col.getName());
            if (value != null) {
              item.setValue(col.getName(), value);
            }
          }
        }
      }

      newList.add(item);
    }

    // Null tells the caller that no edit is needed.
    if (oldList.equals(newList)) return null;

    return prop.setItemList(newList);
  }

  /**
   * Field names come from the SELECT list in the SQL text, so the text decides count and order.
   * Each field starts as STRING and takes the type of the existing field with the same name. When
   * both lists are the same size, it then takes the type mapped from the matching select column.
   */
  public static UndoableEdit updateFieldDefinition(FieldDefinition fd, String sql, ColumnList select) {
    FieldDefinition built = new FieldDefinition();
    SelectTokenizer st = new SelectTokenizer(sql);
    ColumnNamePicker cp = new ColumnNamePicker(true);

    while (st.hasNext()) {
      String name = cp.getName(st.next());

      // A duplicate name gets the first free suffix counting from 2: tokens a, a, a give a, a_2,
      // a_3.
      if (built.containsName(name)) {
        int idx = 2;
        String candidate = name + "_" + Integer.toString(idx);
        while (built.containsName(candidate)) {
          idx++;
          candidate = name + "_" + Integer.toString(idx);
        }
        name = candidate;
      }

      Field f = built.createField(name, FieldType.STRING);

      Field old = fd.getField(name);
      if (old != null) {
        f.setType(old.getType());
      }

      built.add(f);
    }

    // Positions are paired only when the counts agree; on a mismatch every field keeps the type
    // found above. A select column with no table column, or with an unmapped SQL type, also leaves
    // the type unchanged.
    if (built.size() == select.size()) {
      for (int i = 0; i < built.size(); i++) {
        Field f = built.getField(i);
        SelectColumn col = (SelectColumn)select.getColumn(i);

        Value.Type vt = null;
        if (col.getColumn() != null)
          vt = ColumnInfo.sqlTypeToValueType(col.getColumn().getType());

        if (vt != null) {
          f.setType(FieldType.strToType(vt.toString()));
        }
      }
    }

    if (fd.equals(built)) return null;

    return fd.importFieldDefinition(built);
  }

  /**
   * Names and types come straight from the table's columns, and no type from fd is kept. Unmapped
   * SQL types become STRING.
   */
  public static UndoableEdit updateFieldDefinition(FieldDefinition fd, Table table) {
    FieldDefinition built = new FieldDefinition();

    for (int i = 0; i < table.getColumnCount(); i++) {
      Column c = table.getColumn(i);
      Value.Type vt = ColumnInfo.sqlTypeToValueType(c.getType());
      if (vt == null) vt = Value.TYPE_STRING;

      Field f = built.createField(c.getName(), FieldType.strToType(vt.toString()));
      built.add(f);
    }

    if (fd.equals(built)) return null;

    return fd.importFieldDefinition(built);
  }

  /**
   * Uses the same naming and typing as updateFieldDefinition(fd, sql, select), but with no
   * previous definition: fields start as STRING and the select list comes from the builder.
   */
  public static FieldDefinition sqlToFieldDefinition(SQLBuilder builder, String sql) {
    FieldDefinition fd = new FieldDefinition();
    SelectTokenizer st = new SelectTokenizer(sql);
    ColumnNamePicker cp = new ColumnNamePicker(true);

    while (st.hasNext()) {
      String name = cp.getName(st.next());

      if (fd.containsName(name)) {
        int idx = 2;
        String candidate = name + "_" + Integer.toString(idx);
        while (fd.containsName(candidate)) {
          idx++;
          candidate = name + "_" + Integer.toString(idx);
        }
        name = candidate;
      }

      Field f = fd.createField(name, FieldType.STRING);
      fd.add(f);
    }

    ColumnList select = builder.getSelect();

    if (fd.size() == select.size()) {
      for (int i = 0; i < fd.size(); i++) {
        Field f = fd.getField(i);
        SelectColumn col = (SelectColumn)select.getColumn(i);

        Value.Type vt = null;
        if (col.getColumn() != null)
          vt = ColumnInfo.sqlTypeToValueType(col.getColumn().getType());

        if (vt != null) {
          f.setType(FieldType.strToType(vt.toString()));
        }
      }
    }

    return fd;
  }

  /**
   * Returns null when the root context has no connection provider, or when the provider has no
   * RDBConnection entry by that name. I/O failures from the provider propagate to the caller.
   */
  public TableProvider getTableProvider(String connectionName) throws IOException {
    ConnectionProvider cp = _rootContext.getConnectionProvider();
    if (cp == null) return null;

    RDBConnectionEntry entry = (RDBConnectionEntry)cp.getConnectionEntry("RDBConnection", connectionName);
    if (entry == null) return null;

    TableProviderByConnection provider = new TableProviderByConnection( cp, entry );

    cp.getRDBTableList(entry.getName());

    return provider;
  }

  public String[] getTableNames(String connectionName) throws IOException {
    ConnectionProvider cp = _rootContext.getConnectionProvider();
    // Without a connection provider, these lookups return empty arrays rather than null.
    if (cp == null) return new String[0];

    return cp.getRDBTableList(connectionName);
  }

  public ColumnInfo[] getTableFields(String connectionName, String tblname) throws IOException {
    ConnectionProvider cp = _rootContext.getConnectionProvider();
    if (cp == null) return new ColumnInfo[0];

    return cp.getRDBFieldList(connectionName, tblname);
  }
}
