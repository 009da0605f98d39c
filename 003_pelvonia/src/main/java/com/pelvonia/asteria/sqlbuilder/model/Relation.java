/*
 * Holds the join between two tables of one SQLBuilder: the join type, the ordered list of column
 * link pairs, and a line-side flag. Adding or removing a link calls back into the owning builder,
 * which drops this relation from its list once no links remain. Join type changes go to property
 * change listeners and, through storeState and restoreState, to Swing undo support. The type is
 * mapped to a name for storage and to the SQL keyword placed between the two tables.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.undo.StateEditable;

/**
 * 2개의 테이블 간 관계를 나타낸다.
 */
public class Relation implements StateEditable {

	public static final int NORMAL_JOIN = 1;
	public static final int INNER_JOIN = 2;
	public static final int LEFT_OUTER_JOIN  = 3;
	public static final int RIGHT_OUTER_JOIN = 4;
	public static final int FULL_OUTER_JOIN = 5;

	/**
	 * Throws IllegalStateException for any value outside 1 to 5. By contrast, strToRelationType
	 * falls back to NORMAL_JOIN for unknown or null names.
	 */
	public static String relationTypeToStr(int type) {
		switch(type) {
			case NORMAL_JOIN: return "normalJoin";
			case INNER_JOIN: return "innerJoin";
			case LEFT_OUTER_JOIN: return "leftOuterJoin";
			case RIGHT_OUTER_JOIN: return "rightOuterJoin";
			case FULL_OUTER_JOIN: return "fullOuterJoin";
			default: throw new IllegalStateException();
		}
	}

	public static int strToRelationType(String name) {
		if("normalJoin".equals(name)) return NORMAL_JOIN;
		if("innerJoin".equals(name)) return INNER_JOIN;
		if("leftOuterJoin".equals(name)) return LEFT_OUTER_JOIN;
		if("rightOuterJoin".equals(name)) return RIGHT_OUTER_JOIN;
		if("fullOuterJoin".equals(name)) return FULL_OUTER_JOIN;
		return NORMAL_JOIN;
	}

	/**
	 * Construction does not register the relation with its owner. SQLBuilder.getRelation with the
	 * create flag, and SQLBuilder.clone, add it to the owner's list themselves.
	 */
	protected Relation(SQLBuilder owner, Table table1, Table table2) {
		_owner = owner;
		_table1 = table1;
		_table2 = table2;
	}

	/** 이 객체를 관리하는 SQLbuilder객체를 리턴한다. */
	public SQLBuilder getSQLBuilder() {
		return _owner;
	}

	/** Join의 첫번째 테이블을 리턴한다. */
	public Table getTable1() {
		return _table1;
	}

	/** Join의 두번째 테이블을 리턴한다. */
	public Table getTable2() {
		return _table2;
	}

	//***************************************************************

	private SQLBuilder _owner;

	private Table _table1;
	private Table _table2;

	private int _type = NORMAL_JOIN;
	/**
	 * Ordered LinkInfo pairs. Duplicates are accepted, because addRelation does not consult
	 * hasRelation.
	 */
	private List _list = new ArrayList();
	/**
	 * Created on the first listener added and set back to null when the last one is removed, so a
	 * relation without listeners fires nothing.
	 */
	private EventListenerList _listenerList = null;
	/**
	 * Not part of storeState, so undo does not restore it, and setting it fires no event.
	 */
	private boolean _bLineEast = true;

	public boolean isLineEast() {
		return _bLineEast;
	}

	public void setLineEast(boolean b) {
		_bLineEast = b;
	}

    /** 두 테이블이 어떤 종류의 JOIN 으로 조인되었는지에 대한 정보를 리턴한다.<br>
		 리턴값은 Relation.NORMAL_JOIN/INNER_JOIN/LEFT_OUTER_JOIN/RIGHT_OUTER_JOIN/FULL_OUTER_JOIN<br>중 하나의 값을 가진다.
     */
	public int getRelationType() {
		return _type;
	}

	public void setRelationType(int type) {
		if(_type != type) {
			Integer oldValue = new Integer(_type);
			Integer newValue = new Integer(type);
			_type = type;
			firePropertyChange("RelationType", oldValue, newValue);
		}
	}

	/**
	 * NORMAL_JOIN, and any unknown type, yields an empty string. The other types give their
	 * keyword padded with a space on each side.
	 */
	public String getJoinString() {
		StringBuffer buf = new StringBuffer();
		switch(_type) {
			case INNER_JOIN:
				buf.append(" INNER JOIN ");
				break;
			case LEFT_OUTER_JOIN:
				buf.append(" LEFT OUTER JOIN ");
				break;
			case RIGHT_OUTER_JOIN:
				buf.append(" RIGHT OUTER JOIN ");
				break;
			case FULL_OUTER_JOIN:
				buf.append(" FULL OUTER JOIN ");
				break;
		}
		return buf.toString();
	}

	public void addRelation(Column tbl1col, Column tbl2col) {
		LinkInfo info = new LinkInfo(tbl1col, tbl2col);
		_list.add(info);
		// The builder checks for emptiness after the add, so a freshly created relation is not
		// dropped here.
		_owner.fireLinkEvent(info, true);
	}

	public void removeRelation(Column tbl1col, Column tbl2col) {
		Iterator it = _list.iterator();
		while(it.hasNext()) {
			LinkInfo info = (LinkInfo)it.next();
			// Compares with equals in the given order, so a reversed pair does not match. Only the
			// first match is removed, after which the builder drops this relation if it is now
			// empty.
			if(info.getColumn1().equals(tbl1col) && info.getColumn2().equals(tbl2col)) {
				it.remove();
				_owner.fireLinkEvent(info, false);
				break;
			}
		}
	}

	public boolean hasRelation(Column tbl1col, Column tbl2col) {
		Iterator it = _list.iterator();
		while(it.hasNext()) {
			LinkInfo info = (LinkInfo)it.next();
			if(info.getColumn1().equals(tbl1col) && info.getColumn2().equals(tbl2col)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return _list.size();
	}

	public LinkInfo getLinkInfo(int idx) {
		return (LinkInfo)_list.get(idx);
	}

	//***************************************************************

	private void firePropertyChange(String prop, Object oldValue, Object newValue) {
		if(_listenerList == null) return;

		PropertyChangeListener[] listeners = _listenerList.getListeners(PropertyChangeListener.class);
		if(listeners == null || listeners.length == 0) return;

		PropertyChangeEvent event = new PropertyChangeEvent(this, prop, oldValue, newValue);
		for(int i=0; i < listeners.length ; ++i) {
			listeners[i].propertyChange(event);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		if(_listenerList == null) {
			_listenerList = new EventListenerList();
		}

		_listenerList.add(PropertyChangeListener.class, l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		if(_listenerList == null) return;

		_listenerList.remove(PropertyChangeListener.class, l);
		if(_listenerList.getListenerCount() == 0) {
			_listenerList = null;
		}
	}

	//***************************************************************
	// undo/redo related

	public void storeState(Hashtable state) {
		// Only the join type is recorded; links and the line side are outside the undo state.
		state.put("RelationType", new Integer(_type));
	}

	public void restoreState(Hashtable state) {
		Integer type = (Integer)state.get("RelationType");
		// The state must hold RelationType as an Integer, as storeState puts it. Going through the
		// setter lets listeners see the restored value.
		setRelationType(type.intValue());
	}

}
