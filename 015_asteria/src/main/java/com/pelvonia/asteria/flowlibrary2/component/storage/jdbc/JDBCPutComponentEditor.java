/*
 * Base editor for JDBC write components that keeps a component's field category property, whose
 * rows carry column name, type, key and alias, in step with the field definition of its default
 * input connector. doAction lets the user pick a table in a TableSelectDialog. On OK, doUpdate
 * rebuilds the rows from the table's columns, regenerates the field definition from those rows and
 * sets the table name, collecting an undo edit for each step. The editor listens to the field
 * property, which created and cloned register and destroyed unregisters, so alias edits rename
 * fields and appended rows extend the definition. _bUpdateFlag mutes itemAdded while doUpdate is
 * running.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.NullTableProvider;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableSelectDialog;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public abstract class JDBCPutComponentEditor
    extends ComponentEditor
    implements CategoryPropertyListener {

  /**
   * プロパティ表示名：テーブル名
   */
  protected static final String TABLE_PROP= "TableName";

  /**
   * プロパティ表示名：フィールド（入力)
   */
  protected static final String FIELD_PROP= "Field(Input)";

  /**
   * プロパティ表示名：コネクション
   */
  protected static final String CONNECTION_PROP = "Connection";

  /**
   * カラム名キー：名前
   */
  protected static final String COL_NAME= "Name";

  /**
   * カラム名キー：タイプ
   */
  protected static final String COL_TYPE= "Type";

  /**
   * カラム名キー：キー
   */
  protected static final String COL_KEY= "Key";

  /**
   * カラム名キー：エイリアス
   */
  protected static final String COL_ALIAS= "Alias";

  /**
   * カラム名キー：種別
   */
  protected static final String COL_KIND= "Kind";

  /**
   * True only while doUpdate runs, so itemAdded ignores row events raised by setItemList; the
   * finally block resets it even when an exception is thrown.
   */
  private boolean _bUpdateFlag= false;

  public JDBCPutComponentEditor() {
  }

  /**
   * Passed with CONNECTION_PROP to TableProviderByConnection.createProvider to choose which
   * connections can supply tables.
   */
  protected abstract String getConnectionType();

  public void created(BaseObjectEvent e) {
    super.created(e);

    Component c= (Component) e.getBaseObject();
    CategoryProperty prop= getFieldProperty(c);
    // Removing before adding lets created run again, as cloned does, without adding this editor a
    // second time.
    prop.removeCategoryPropertyListener(this);
    prop.addCategoryPropertyListener(this);
  }

  public void cloned(BaseObjectCloneEvent e) {
    super.cloned(e);

    // Reuses created so the clone's own field property gets this editor as listener.
    created(e);
  }

  public void destroyed(BaseObjectEvent e) {
    Component c= (Component) e.getBaseObject();
    CategoryProperty prop= getFieldProperty(c);
    prop.removeCategoryPropertyListener(this);
  }

  /**
   * With bEditable false the dialog is only shown and nothing changes; the dialog is disposed in
   * every case.
   */
  protected void doAction(BaseObjectUndoableEvent e, boolean bEditable) {
    Application app= Application.getInstance();
    Component c= (Component) e.getBaseObject();
    Property tableNameProp= c.getProperty(TABLE_PROP);
    String orgTableName= tableNameProp.getValueAsString();

    TableProvider provider= getTableProvider(c);

    TableSelectDialog dlg= new TableSelectDialog(app.getMainFrame(),
        UI.LABEL_TABLE_AND_FIELDS_SETTING, provider);
    try {
      dlg.setEditable(bEditable);
  
      // Preselects the stored table and the current row names only when a table name is already
      // set.
      if(orgTableName != null && orgTableName.length() > 0) {
        dlg.setup(orgTableName, getFieldNames(c));
      }
      dlg.setVisible(true);
  
      if(!bEditable || !dlg.isOK())
        return;
  
      Table table= dlg.getSelectedTable();
      if(table != null) {
        String tableName2= dlg.getTableNameForProperty(table);
  
        doUpdate(e, c, table, tableName2);
      }
    }
    finally {
      dlg.dispose();
    }
  }

  protected void doUpdate(BaseObjectUndoableEvent e,
      Component c, Table table, String tableName) {
    // Rows are updated before the field definition because updateFieldDefinition reads the rows; a
    // null edit means that step found nothing to change and is still passed to addUndo.
    _bUpdateFlag= true;

    try {
      UndoableEdit fieldUndo= updateFieldProperty(c, table);
      UndoableEdit fieldUndo2= updateFieldDefinition(c);
  
      e.addUndo(fieldUndo);
      e.addUndo(fieldUndo2);
      e.addUndo(c.getProperty(TABLE_PROP).setValue(tableName));
    }
    catch (PropertyException ex) {
      // If setting the table name fails, the two field edits already added stay recorded.
      ex.printStackTrace();
    }
    finally {
      _bUpdateFlag= false;
    }
  }

  private CategoryProperty getFieldProperty(Component compo) {
    return (CategoryProperty) (Object) compo.getAdditionalProperty(FIELD_PROP);
  }

  private FieldDefinition getFieldDefinition(Component compo) {
    ComponentInputConnector con= (ComponentInputConnector)
        compo.getDefaultInputConnector();

    return con.getStreamDefinition().getFieldDefinition();
  }

  /**
   * Builds one row per table column, matched to old rows by column name. Example: old rows ID
   * (alias Code) and NAME, with columns ID, NAME, PRICE; ID keeps its type and alias Code, while
   * PRICE gets the type mapped from its SQL type, or string when there is no mapping. Returns null
   * when the new list equals the old one.
   */
  private UndoableEdit updateFieldProperty(Component compo, Table table) {
    CategoryProperty prop= getFieldProperty(compo);
    List<CategoryItem> oldList= prop.getItemList();
    List<CategoryItem> newList= new ArrayList<CategoryItem>();

    for(int i= 0; i < table.getColumnCount(); ++i) {
      Column c= table.getColumn(i);

      CategoryItem item= prop.createNewItem();
      item.setValue(COL_NAME, c.getName());
      Value.Type vt= ColumnInfo.sqlTypeToValueType(c.getType());
      if(vt ==null){
        vt = Value.TYPE_STRING;
      }
      item.setValue(COL_TYPE, vt.toString());

      // A column already listed keeps its user-set type and alias instead of the freshly mapped
      // type.
      CategoryItem oldItem= prop.getItemByKey(c.getName());
      if(oldItem != null) {
        item.setValue(COL_TYPE, oldItem.getValue(COL_TYPE));
        item.setValue(COL_ALIAS, oldItem.getValue(COL_ALIAS));
      }
      setupCategoryItem(item, oldItem, c);
      newList.add(item);
    }
    if(oldList.equals(newList)) {
      return null;
    }

    return prop.setItemList(newList);
  }

  /**
   * A new column takes its key flag from the primary key info; an existing row keeps the stored
   * flag. Subclasses can override this to fill more cells.
   */
  protected void setupCategoryItem(
      CategoryItem newItem, CategoryItem oldItem, Column c) {
    if(oldItem == null) {
      newItem.setValue(COL_KEY, Boolean.toString(
          c.getColumnInfo().isPrimaryKey()));
    }
    else {
      newItem.setValue(COL_KEY, oldItem.getValue(COL_KEY));
    }
  }

  /**
   * Clones the definition, empties the clone and re-adds one field per row in row order, so field
   * index i matches row i. It returns null when the result equals the current definition, or else
   * the import edit.
   */
  private UndoableEdit updateFieldDefinition(Component compo) {
    CategoryProperty prop= getFieldProperty(compo);
    FieldDefinition fd= getFieldDefinition(compo);
    FieldDefinition fd2= (FieldDefinition) fd.clone();
    fd2.remove(0, fd2.size());

    for(int i= 0; i < prop.getRowCount(); ++i) {
      CategoryItem item= prop.getItem(i);
      String name= (String) item.getValue(COL_NAME);
      String type= (String) item.getValue(COL_TYPE);
      String alias= (String) item.getValue(COL_ALIAS);

      // A non-empty alias replaces the column name as the field name; two rows both aliased A
      // become A and A_2.
      if(alias != null && alias.length() > 0) name= alias;

      name= getUniqueName(fd2, name);
      
      // The type cell may hold a field type name or an SQL type name; the second is mapped through
      // the value type, with string as the fallback.
      FieldType ft= FieldType.strToType(type);
      if(ft ==null){
        Value.Type vt= ColumnInfo.sqlTypeToValueType(ColumnInfo.strToSQLType(type));
        if(vt ==null){
          vt = Value.TYPE_STRING;
        }
        ft= FieldType.strToType(vt.toString());
      }
      Field f= fd2.createField(name, ft);

      fd2.add(f);
    }

    if(fd.equals(fd2)) {
      return null;
    }

    return fd.importFieldDefinition(fd2);
  }

  /**
   * Returns the name unchanged when it is free, otherwise the first free name_N counting from 2.
   * Example: with NAME and NAME_2 taken, the result is NAME_3.
   */
  private String getUniqueName(FieldDefinition fd, String name) {
    if(fd.indexOfName(name) == -1) {
      return name;
    }

    for(int idx= 2; ; ++idx) {
      String name2= name + "_" + Integer.toString(idx);
      if(fd.indexOfName(name2) == -1) {
        return name2;
      }
    }
  }

  /**
   * Row column names, in row order, used to preselect fields in the dialog.
   */
  private String[] getFieldNames(Component compo) {
    CategoryProperty prop= getFieldProperty(compo);
    List<CategoryItem> list= prop.getItemList();
    String[] ret= new String[list.size()];

    for(int i= 0; i < list.size(); ++i) {
      CategoryItem item= list.get(i);
      ret[i]= (String) item.getValue(COL_NAME);
    }

    return ret;
  }

  /**
   * Falls back to NullTableProvider when there is no root context, no connection provider, or
   * creating the provider throws IOException, which also shows an error dialog.
   */
  private TableProvider getTableProvider(Component c) {
    TableProvider o= null;

    Application app= Application.getInstance();
    RootContext rc= app.getCurrentRootContext();
    ConnectionProvider cp= (rc == null ? null : rc.getConnectionProvider());
    if(cp != null) {
      try {
        o= TableProviderByConnection.createProvider(
            cp, c, CONNECTION_PROP, getConnectionType());
      }
      catch (IOException ex) {
        String errMsg = MessageDialog.getMessage(ex);
        MessageDialog.showError(2290, errMsg);
        o= null;
      }
    }
    if(o == null) {
      o= new NullTableProvider();
    }

    return o;
  }

  /**
   * Only alias edits matter here. An emptied alias restores the column name. The field is found by
   * the row's index, which relies on rows and fields sharing order.
   */
  public void propertyChanged(CategoryPropertyEvent e) {
    if(!COL_ALIAS.equals(e.getPropertyName())) {
      return;
    }
    
    String newName= (String) e.getNewValue();
    boolean emptyNewName= StringUtil.isEmpty(newName);
    if(emptyNewName) {
      newName= (String) e.getItem().getValue(COL_NAME);
    }

    Component c= (Component) e.getCategoryProperty().getOwner();

    FieldDefinition fd= getFieldDefinition(c);
    Field f= fd.getField(e.getIndex());
    if(f.getName().equals(newName)) return;

    // The new name is made unique against the whole definition; a non-empty alias cell is
    // rewritten with that name so the row and the field agree.
    newName= getUniqueName(fd, newName);
    if(!emptyNewName) {
      e.addUndo(e.getItem().setValue(COL_ALIAS, newName));
    }
    
    e.addUndo(f.setName(newName));
  }

  public void itemAdded(CategoryPropertyEvent e) {
    if(_bUpdateFlag) return;

    Component c= (Component) e.getCategoryProperty().getOwner();
    
    // Rows restored while the component loads already match the stored definition.
    if(c.isLoading()) return;
    
    FieldDefinition fd= getFieldDefinition(c);

    // The field definition is rebuilt only when the added row's index equals the number of
    // fields in the field definition.
    if(e.getIndex() == fd.size()) {
      doItemAdded(e);
    }
  }

  /**
   * Rebuilds the whole definition from the rows rather than adding a single field; subclasses can
   * override this.
   */
  protected void doItemAdded(CategoryPropertyEvent e) {
    Component c= (Component) e.getCategoryProperty().getOwner();
    
    e.addUndo(updateFieldDefinition(c));
  }

  /**
   * Removing a row leaves the field definition as it is here.
   */
  public void itemRemoved(CategoryPropertyEvent e) {
  }

}
