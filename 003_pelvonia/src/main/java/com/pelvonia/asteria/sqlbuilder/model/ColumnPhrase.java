/*
 * Base for a column entry of a select, order-by or group-by clause. Subclasses render SQL text,
 * report table dependence, copy themselves against a builder and write or read themselves as XML
 * elements, while this class keeps the PropertyChangeListeners. create builds an empty instance
 * for a type code and then fills it through assign.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.EventListenerList;

import org.w3c.dom.Element;

public abstract class ColumnPhrase implements Cloneable {

  public static final int TYPE_SELECT_COLUMN  = 1;
  public static final int TYPE_ORDERBY_COLUMN = 2;
  public static final int TYPE_GROUPBY_COLUMN = 3;
  
  private EventListenerList _listenerList = null;
  
  public abstract String getString(SQLContext context);

  public abstract boolean isDepend(Table table);

  public abstract ColumnPhrase clone(SQLBuilder builder);

  public abstract void assignTo(Element elem);

  public abstract void assign(SQLBuilder builder, Element elem);
  
  /**
   * Plain field copy without the listeners. Subclasses use it as the start of clone(SQLBuilder).
   */
  @Override
  protected Object clone() {
    try {
      ColumnPhrase ret = (ColumnPhrase)super.clone();
      ret._listenerList = null;
      return ret;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(); // Will not happen
    }
  }
  
  /**
   * Listeners are read into an array first, then one event goes to each of them in turn.
   */
  protected void firePropertyChange(String prop, Object o, Object n) {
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

  /**
   * Dropping the list when the last listener leaves lets firePropertyChange return at once.
   */
  public void removePropertyChangeListener(PropertyChangeListener l) {
    if (_listenerList == null)
      return;
    _listenerList.remove(PropertyChangeListener.class, l);
    if (_listenerList.getListenerCount() == 0)
      _listenerList = null;
  }

  /**
   * For example, type 3 makes a GroupByColumn with no column or aggregate, which assign then reads
   * from el; an unknown type returns null without reading el.
   */
  public static ColumnPhrase create(int type, SQLBuilder builder, Element el)
  {
    ColumnPhrase ret = null;
    
    switch (type) {
    case TYPE_SELECT_COLUMN:
      ret = new SelectColumn(null);
      break;
      
    case TYPE_ORDERBY_COLUMN:
      ret = new OrderByColumn(null);
      break;
      
    case TYPE_GROUPBY_COLUMN:
      ret = new GroupByColumn(null, null);
      break;
    }

    if (ret != null) {
      ret.assign(builder, el);
    }
    
    return ret;
  }
}
