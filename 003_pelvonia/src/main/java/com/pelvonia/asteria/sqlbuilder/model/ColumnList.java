/*
 * Ordered list of ColumnPhrase items that tells ColumnListListeners about each insert and removal
 * together with the position involved. addColumn appends through insertColumn, so both fire
 * columnAdded; clone copies each phrase against a builder and leaves the listeners behind.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.sqlbuilder.event.ColumnListEvent;
import com.pelvonia.asteria.sqlbuilder.event.ColumnListListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

public class ColumnList implements Cloneable {
  private List _list = new ArrayList();

  private EventListenerList _listenerList = null;
  
  public int size() {
    return _list.size();
  }
  
  public ColumnPhrase getColumn(int idx) {
    return (ColumnPhrase)_list.get(idx);
  }
  
  public void addColumn(ColumnPhrase sel) {
    insertColumn(sel, _list.size());
  }
  
  /**
   * An index outside 0 to size throws from the list before any event fires.
   */
  public void insertColumn(ColumnPhrase sel, int idx) {
    _list.add(idx, sel);
    fireEvent(sel, idx, true);
  }
  
  public void removeColumn(ColumnPhrase sel) {
    // The index is taken before removal so the event reports where the phrase was; an absent
    // phrase fires nothing.
    int idx = indexOf(sel);
    if (idx == -1)
      return;
    _list.remove(sel);
    fireEvent(sel, idx, false);
  }

  public int indexOf(ColumnPhrase sel) {
    return _list.indexOf(sel);
  }
  
  /**
   * Returns a new array, so callers may change it without touching the list.
   */
  public ColumnPhrase[] getAllColumns() {
    ColumnPhrase[] ret = new ColumnPhrase[size()];
    for (int i=0; i<size(); i++) {
      ret[i] = getColumn(i);
    }
    return ret;
  }

  private void fireEvent(ColumnPhrase sel, int idx, boolean bAdd) {
    if (_listenerList == null)
      return;

    ColumnListListener[] ls =
      _listenerList.getListeners(ColumnListListener.class);

    if (ls == null || ls.length == 0)
      return;

    // One event object serves all listeners; bAdd picks columnAdded or columnRemoved.
    ColumnListEvent e = new ColumnListEvent(this, sel, idx);
    for (int i=0; i<ls.length; i++) {
      if (bAdd) {
        ls[i].columnAdded(e);
      } else {
        ls[i].columnRemoved(e);
      }
    }
  }

  public void addColumnListListener(ColumnListListener l)	{
    if (_listenerList == null)
      _listenerList = new EventListenerList();
    _listenerList.add(ColumnListListener.class, l);
  }

  public void removeColumnListListener(ColumnListListener l) {
    if (_listenerList == null)
      return;
    _listenerList.remove(ColumnListListener.class, l);
    if (_listenerList.getListenerCount() == 0)
      _listenerList = null;
  }

  public ColumnList clone(SQLBuilder builder) {
    try {
      ColumnList ret = (ColumnList)super.clone();
      // Each phrase gets its own copy through clone(builder), so the new list shares no phrase
      // with this one.
      ret._list = new ArrayList(_list.size());
      ret._listenerList = null;
      
      for (int i=0; i<_list.size(); i++) {
        ColumnPhrase sel = (ColumnPhrase)_list.get(i);
        ret._list.add(sel.clone(builder));
      }
      
      return ret;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(); // Will not happen
    }
  }
}
