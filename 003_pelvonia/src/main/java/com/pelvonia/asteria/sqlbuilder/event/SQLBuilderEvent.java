/*
 * Describes a change to an SQLBuilder, which is the event source. It holds an id code from the
 * constants below, plus either the table or the link involved. Which of the two is set depends on
 * the constructor used.
 */
package com.pelvonia.asteria.sqlbuilder.event;

import com.pelvonia.asteria.sqlbuilder.model.LinkInfo;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;

import java.util.EventObject;

public class SQLBuilderEvent extends EventObject {
	public final static int TABLE_ADDED = 1;
	public final static int TABLE_REMOVED = 2;
	public final static int LINK_ADDED = 11;
	public final static int LINK_REMOVED = 12;
	public final static int DISTINCT_CHANGED = 21;

	/**
	 * Holds one of the constants above. The constructors store it without checking it.
	 */
	private int _id;
	private Table _table;
	private LinkInfo _link;
	
	public SQLBuilderEvent(SQLBuilder source, Table table, int id) {
		super(source);
		_table = null;
		_link = null;
		
		_table = table;
		_id = id;
	}
	
	public SQLBuilderEvent(SQLBuilder source, LinkInfo link, int id) {
		super(source);
		_table = null;
		_link = null;

		_link = link;
		_id = id;
	}
	
	/**
	 * Used for changes that involve no table or link, such as DISTINCT_CHANGED. For these events
	 * both getTable and getLinkInfo return null.
	 */
	public SQLBuilderEvent(SQLBuilder source, int id) {
		super(source);
		_table = null;
		_link = null;

		_id = id;
	}

	public SQLBuilder getSQLBuilder() {
		return (SQLBuilder)getSource();
	}
	public int getId() {
		return _id;
	}
	
	public Table getTable() {
		return _table;
	}
	
	public LinkInfo getLinkInfo() {
		return _link;
	}
}
