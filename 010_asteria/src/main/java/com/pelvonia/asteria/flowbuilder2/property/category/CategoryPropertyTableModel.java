/*
 * Presents a CategoryProperty as a JIDE multi-table model. The property's visible columns become
 * table columns plus one trailing column that holds the CategoryItem itself. Items become rows,
 * plus an empty append row when the property is not read-only and every column is editable.
 * setValueAt checks keys, changes or creates an item and passes the resulting UndoableEdit to the
 * property's undo manager. isCellEditable combines the read-only flag, column editability, an
 * optional ReadOnlyController and each item's mapping or macro. setupMappingInfo fills item
 * mappings from flow mappers linked to a component, and mapping events simply refresh the table.
 */
package com.pelvonia.asteria.flowbuilder2.property.category;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.MappingHolderEvent;
import com.pelvonia.asteria.flowbuilder2.event.MappingHolderListener;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.gui.property.Property;
import com.jidesoft.grid.AbstractMultiTableModel;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class CategoryPropertyTableModel extends AbstractMultiTableModel implements MappingHolderListener {
  private static final BuilderInfo MF = BuilderInfo.getInstance();
  private CategoryProperty _catProp;
  /**
   * Optional per-cell veto used by isCellEditable; null means no veto.
   */
  private ReadOnlyController _readonlyCtrl = null;

  public CategoryPropertyTableModel(CategoryProperty prop) {
    _catProp = prop;
  }

  public CategoryProperty getCategoryProperty() {return _catProp;}

  /**
   * For example, 4 items with all columns editable on a writable property give 5 rows, and row 4
   * is the append row.
   */
  public int getRowCount() {
    int ret = _catProp.getRowCount();
    boolean bAdd = !_catProp.isReadOnly();

    // an empty row for appending is shown only when every column is editable
    for (int i = 0; i < _catProp.getColumnCount(); i++) {
      Property col = _catProp.getProperty(i);

      if (!col.isEditable()) {
        bAdd = false;
      }
    }

    if (bAdd) {
      ret++;
    }

    return ret;
  }

  /**
   * The extra 1 is the trailing item column: 3 properties with 2 visible give 3 columns, and
   * column 2 holds the item.
   */
  public int getColumnCount() {
    int ret = 0;

    for (int i = 0; i < _catProp.getColumnCount(); i++) {
      Property prop = _catProp.getProperty(i);
      if (prop.isVisible()) {
        ret++;
      }
    }

    return ret + 1;
  }

  /**
   * Maps a table column to the n-th visible property, skipping hidden ones. With A visible, B
   * hidden and C visible, column 1 gives C and column 2 gives null, the marker for the trailing
   * item column.
   */
  Property getVisibleProperty(int column) {
    int idx = 0;
    for (int i = 0; i < _catProp.getColumnCount(); i++) {
      Property prop = _catProp.getProperty(i);
      if (prop.isVisible()) {
        if (idx == column) {
          return prop;
        }
        idx++;
      }
    }

    return null;
  }

  public String getColumnName(int column) {
    Property prop = getVisibleProperty(column);
    return prop != null ? prop.getDisplayName() : "";
  }

  public Object getValueAt(int row, int column) {
    if (row < _catProp.getRowCount()) {
      CategoryItem item = _catProp.getItem(row);
      Property prop = getVisibleProperty(column);

      // the trailing extra column holds the item itself
      return prop == null ? item : item.getValue(prop.getName());
    } else {
      return null;
    }
  }

  /**
   * The trailing item column is ignored. Setting an unchanged value returns early, so no undo edit
   * is recorded.
   */
  public void setValueAt(Object aValue, int row, int column) {
    Property prop = getVisibleProperty(column);

    if (prop == null) {
      return;
    }

    String name = prop.getName();

    UndoableEdit undo = null;

    if (row < _catProp.getRowCount()) {
      CategoryItem item = _catProp.getItem(row);

      Object old = item.getValue(name);

      // && binds tighter than ||, so this means both values are null, or old is non-null and
      // equals the new value.
      if (old == null && aValue == null || old != null && old.equals(aValue)) {
        return;
      }

      // A key must be non-null, must not be an empty string and must not match another item's key.
      if (_catProp.getKeyProperty() == prop) {
        if (aValue == null || (aValue instanceof String && aValue.toString().length() == 0)) {
          String key = _catProp.getKeyProperty().getDisplayName();
          MessageDialog.showError(MF.getFormatString(2001, key, aValue == null ? "null" : aValue));
          return;
        }

        if (_catProp.getItemByKey(aValue) != null) {
          String key = _catProp.getKeyProperty().getDisplayName();
          MessageDialog.showError(MF.getFormatString(2202, key, aValue));
          return;
        }
      }

      undo = item.setValue(name, aValue);
    }
    else {
      // A blank entry in the append row creates nothing. Otherwise a new item is created with only
      // this column set, added at the append index, and the table is refreshed because the row
      // count grows.
      if (aValue == null || (aValue instanceof String && aValue.toString().length() == 0)) {
        return;
      }

      if (_catProp.getKeyProperty() == prop && _catProp.getItemByKey(aValue) != null) {
        String key = _catProp.getKeyProperty().getDisplayName();
        MessageDialog.showError(MF.getFormatString(2202, key, aValue));
        return;
      }

      CategoryItem item = _catProp.createNewItem();
      item.setValue(name, aValue);
      undo = _catProp.addItem(item, row);
      fireTableDataChanged();
    }
    if (undo != null && _catProp.getUndoManager() != null) {
      _catProp.getUndoManager().undoableEditHappened(new UndoableEditEvent(_catProp, undo));
    }
  }

  /**
   * Checks run in order: property read-only, hidden or non-editable column, controller veto, then
   * the value column of a mapped or macro-driven item.
   */
  public boolean isCellEditable(int row, int column) {
    if (_catProp.isReadOnly()) {
      return false;
    }

    Property prop = getVisibleProperty(column);

    if (prop == null || !prop.isEditable()) {
      return false;
    }

    if (_readonlyCtrl != null && row < _catProp.getRowCount()) {
      CategoryItem item = _catProp.getItem(row);

      if (_readonlyCtrl.isReadOnly(_catProp, item, prop)) {
        return false;
      }
    }

    if (_catProp.getValueProperty() == prop && row < _catProp.getRowCount()) {
      CategoryItem item = _catProp.getItem(row);

      // values supplied by a mapping or macro cannot be edited directly
      if (item.getMapping() != null || item.getMacro() != null) {
        return false;
      }
    }

    // with a key property, only the key can be entered in the append row
    if (_catProp.getKeyProperty() == null || row < _catProp.getRowCount()) {
      return true;
    } else {
      return _catProp.getKeyProperty() == prop;
    }
  }

  public void itemNameChanged(MappingHolderEvent e) {
    fireTableDataChanged();
  }

  public void structureChanged(MappingHolderEvent e) {
    fireTableDataChanged();
  }

  public ReadOnlyController getReadOnlyController() { return _readonlyCtrl; }
  public void setReadOnlyController(ReadOnlyController ctrl) { _readonlyCtrl = ctrl; }

  /**
   * The trailing item column gets a different type code from every property column.
   */
  public int getColumnType(int col) {
    if (col == getColumnCount() - 1) {
      return 2;
    } else {
      return 0;
    }
  }

  /**
   * All columns belong to the single table index 0.
   */
  public int getTableIndex(int col) {
    return 0;
  }

  /**
   * Needs both a key and a value property. When the default input connector is missing or has no
   * links, existing mappings are left unchanged. Otherwise every item's mapping is cleared and
   * then set again by each linked source component that has a FlowMapperController, so a later
   * link overwrites an earlier one.
   */
  void setupMappingInfo(Component c) {
    if (_catProp.getKeyProperty() == null || _catProp.getValueProperty() == null) {
      return;
    }

    Connector con = c.getDefaultInputConnector();

    if (con == null || con.getLinkCount() == 0) {
      return;
    }

    for (int i = 0; i < _catProp.getRowCount(); i++) {
      CategoryItem item = _catProp.getItem(i);
      item.setMapping(null);
    }

    for (int i = 0; i < con.getLinkCount(); i++) {
      Connector sc = con.getLink(i).getStartConnector();
      Component c2 = (Component) sc.getOwnerObject();

      if (c2 == null) {
        continue;
      }

      FlowMapperController fmc = (FlowMapperController) c2.getAttribute(FlowMapperController.KEY);
      if (fmc != null) {
        setupMappingInfo(c, fmc);
      }
    }
  }

  private void setupMappingInfo(Component c, FlowMapperController fmc) {
    for (int i = 0; i < _catProp.getRowCount(); i++) {
      CategoryItem item = _catProp.getItem(i);
      // Looks the mapping up by the property name, a slash and the item name: property "p" with
      // item "a" gives "p/a".
      String mapping = fmc.getComponentPropertyMapping(c, _catProp.getName() + "/" + item.getName());
      item.setMapping(mapping);
    }
  }
}
