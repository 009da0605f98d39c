/*
 * Groups child conditions under one AND or OR and renders them as a single expression. Listeners
 * added to a compound also go to each current child, and children inserted later get the
 * compound's listeners, so a listener on the root hears changes anywhere in the tree. Insert,
 * remove and replace each fire one event on the compound itself.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.sqlbuilder.event.ConditionListener;

import java.util.ArrayList;
import java.util.List;

public class CompoundCondition extends AbstractCondition {

  private boolean _bAnd;
  
  private List _list = new ArrayList();
  
  public CompoundCondition(boolean bAnd) {
    _bAnd = bAnd;
  }

  public int size() {
    return _list.size();
  }
  
  public Condition getCondition(int idx) {
    return (Condition)_list.get(idx);
  }
  
  public boolean isAnd() {
    return _bAnd;
  }
  
  /**
   * An empty compound yields null. Each later child is joined by its own relation flag if set,
   * else by _bAnd, and the first child's flag is unused; an AND compound with A, B (flag FALSE)
   * and C (no flag) gives "A OR B AND C".
   */
  public String getString(SQLContext context) {
    if (_list.size() == 0)
      return null;

    StringBuffer buf = new StringBuffer();
    
    Condition c = (Condition)_list.get(0);
    buf.append(childString(c, context));

    for (int i=1; i<_list.size(); i++) {
    	c = (Condition)_list.get(i);
 		boolean b = _bAnd;
    	if (c.getRelationWithPrev() != null) {
    		b = c.getRelationWithPrev().booleanValue();
    	}
        if (b) {
          buf.append(" AND ");
        } else {
          buf.append(" OR ");
        }
      buf.append(childString(c, context));
    }
    
    return buf.toString();
  }
  
  private static String childString(Condition c, SQLContext context) {
    String s = c.getString(context);
    // Nested compounds get parentheses so their inner AND/OR keeps its grouping.
    if (s != null && c instanceof CompoundCondition)
      return "(" + s + ")";
    return s;
  }

  public void addCondition(Condition c) {
    insertCondition(c, _list.size());
  }
  
  public void insertCondition(Condition c, int idx) {
    _list.add(idx, c);
    // The new child takes this compound's listeners, so later changes inside it reach them too.
    ConditionListener[] ls = getConditionListeners();
    if (ls != null) {
      for (int i=0; i<ls.length; i++)
        c.addConditionListener(ls[i]);
    }
    fireEvent();
  }
  
  public void removeCondition(Condition c) {
    removeCondition(c, true);
  }
  
	private void removeCondition(Condition c, boolean bFire) {
		if (_list.remove(c)) {
      ConditionListener[] ls = getConditionListeners();
      if (ls != null) {
        for (int i=0; i<ls.length; i++)
          c.removeConditionListener(ls[i]);
      }

			if (bFire) {
				fireEvent();
			}
		}
	}
  
  public int indexOf(Condition c) {
    return _list.indexOf(c);
  }
  
	/**
	 * Removes quietly and re-inserts at the same index, so listeners see a single event; an absent
	 * cOld throws IllegalArgumentException.
	 */
	public void replaceCondition(Condition cOld, Condition cNew) {
		int idx = _list.indexOf(cOld);
    	if (idx == -1) 
        	throw new IllegalArgumentException();

  	  	removeCondition(cOld, false);
  	  	insertCondition(cNew, idx);
  	}

  public void addConditionListener(ConditionListener l) {
    super.addConditionListener(l);
    for (int i=0; i<_list.size(); i++) {
      Condition c = (Condition)_list.get(i);
      c.addConditionListener(l);
    }
  }

  public void removeConditionListener(ConditionListener l) {
    super.removeConditionListener(l);
    for (int i=0; i<_list.size(); i++) {
      Condition c = (Condition)_list.get(i);
      c.removeConditionListener(l);
    }
  }
  
  public boolean isDepend(Table table) {
    return false;
  }

  public Column getRelatedColumn() {
    return null;
  }

  public Condition clone(SQLBuilder builder) {
    CompoundCondition ret = (CompoundCondition)super.clone(builder);

    // The copy gets its own list of cloned children.
    ret._list = new ArrayList();
    for (int i=0; i<_list.size(); i++) {
      Condition c = (Condition)_list.get(i);
      ret._list.add(c.clone(builder));
    }
    
    return ret;
  }
}
