/*
 * Wraps a ColumnInfo with its owning Table, an optional Value and a display name, and notifies
 * PropertyChangeListeners when the table, column info or value change. Name, type and type name
 * are read through the ColumnInfo, so it must be non-null before those calls. clone(Table) gives a
 * copy bound to another table with its own ColumnInfo and Value.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.EventListenerList;

public class Column implements Cloneable {
  private Table _table = null;

  private ColumnInfo _column = null;

  private Value _value = null;
  
  private EventListenerList _listenerList = null;
  /**
   * Null means getDisplayName falls back to the column name; setting it fires no event.
   */
  private String _displayName = null;
  
  public Column(ColumnInfo column) {
    _column = column;
  }

  public Table getTable() {
    return _table;
  }

  /**
   * Package-private so only model classes re-home a column; "Table" fires only when the reference
   * differs.
   */
  void setTable(Table t) {
    if (_table != t) {
      Object o = _table;
      Object n = t;
      _table = t;
      firePropertyChange("Table", o, n);
    }
  }

  public String getName() {
    return _column.getName();
  }

  public int getType() {
    return _column.getType();
  }

  public String getTypeName() {
    return _column.getTypeName();
  }

  public String getDisplayName() {
    return _displayName != null ? _displayName : getName();
  }

  public void setDisplayName(String s) {
    _displayName = s;
  }

  public ColumnInfo getColumnInfo() {
    return _column;
  }
  
  public void setColumnInfo(ColumnInfo c) {
    if (_column != c) {
      Object o = _column;
      Object n = c;
      _column = c;
      firePropertyChange("ColumnInfo", o, n);
    }
  }
  
  @Override
  public String toString() {
    return getName();
  }
  
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof Column) {
      Column column = (Column)o;
      return (getTable() == column.getTable() &&
                                 getName().equals(column.getName()));
    } else {
      return false;
    }
  }

  public Value getValue() {
    return _value;
  }
  
  public void setValue(Value v) {
    // The event is skipped when both are null or the values are equal; a change from a value to
    // null still fires.
    if (_value == null) {
      if (v == null) {
        return;
      }
    } else if (_value.equals(v)) {
      return;
    }
    
    Object o = _value;
    Object n = v;
    _value = v;
    firePropertyChange("Value", o, n);
  }
  
  public Column clone(Table table) {
    try {
      // Starts from a shallow copy, then replaces each shared reference: the new table, no
      // listeners, a cloned ColumnInfo and a new Value built from the old one.
      Column ret = (Column)super.clone();
      ret._table = table;
      ret._listenerList = null;
      ret._column = (ColumnInfo)_column.clone();
      if (ret._value != null) {
        ret._value = new Value(ret._value);
      }

      return ret;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(); // Will not happen
    }
  }
  
  private void firePropertyChange(String prop, Object o, Object n) {
    if (_listenerList == null)
      return;

    PropertyChangeListener[] ls =
      _listenerList.getListeners(PropertyChangeListener.class);

    if (ls == null || ls.length == 0)
      return;

    PropertyChangeEvent e = new PropertyChangeEvent(this, prop, o, n);
    for (int i=0; i<ls.length; i++) {
      ls[i].propertyChange(e);
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener l)	{
    if (_listenerList == null)
      _listenerList = new EventListenerList();
    _listenerList.add(PropertyChangeListener.class, l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    if (_listenerList == null)
      return;
    _listenerList.remove(PropertyChangeListener.class, l);
    if (_listenerList.getListenerCount() == 0)
      _listenerList = null;
  }
}
