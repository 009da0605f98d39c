/*
 * Base for query conditions that keeps change listeners and the optional AND/OR link to the
 * previous sibling. Subclass setters call fireEvent, which sends one ConditionEvent to each
 * registered listener, and clone drops the listeners so a copy starts with none.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.sqlbuilder.event.ConditionEvent;
import com.pelvonia.asteria.sqlbuilder.event.ConditionListener;

import javax.swing.event.EventListenerList;

public abstract class AbstractCondition implements Condition, Cloneable {
  /**
   * Created on the first add and set back to null once no listener of any type remains, so fire
   * calls can return at once.
   */
  private EventListenerList _listenerList = null;

  /**
   * Null means the parent compound's own AND/OR applies; TRUE renders as AND, FALSE as OR.
   */
  private Boolean _bRelationWithPrev = null;
  
  protected void fireEvent() {
    if (_listenerList == null)
      return;

    ConditionListener[] ls =
      _listenerList.getListeners(ConditionListener.class);

    if (ls == null || ls.length == 0)
      return;

    ConditionEvent e = new ConditionEvent(this);
    for (int i=0; i<ls.length; i++) {
      ls[i].conditionChanged(e);
    }
  }

  protected ConditionListener[] getConditionListeners() {
    if (_listenerList == null)
      return null;
    return _listenerList.getListeners(ConditionListener.class);
  }

  public void addConditionListener(ConditionListener l)	{
    if (_listenerList == null)
      _listenerList = new EventListenerList();
    _listenerList.add(ConditionListener.class, l);
  }

  public void removeConditionListener(ConditionListener l) {
    if (_listenerList == null)
      return;
    _listenerList.remove(ConditionListener.class, l);
    if (_listenerList.getListenerCount() == 0)
      _listenerList = null;
  }

  public Condition clone(SQLBuilder builder) {
    try {
      // Shallow field copy, so the relation flag carries over while the copy gets no listeners.
      AbstractCondition ret = (AbstractCondition)super.clone();
      ret._listenerList = null;
      return ret;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(); // Will not happen
    }
  }
  
  public Boolean getRelationWithPrev() {
    return _bRelationWithPrev;
  }

  public void setRelationWithPrev(Boolean b) {
    if (_bRelationWithPrev != b) {
      _bRelationWithPrev = b;
      fireEvent();
    }
  }
}
