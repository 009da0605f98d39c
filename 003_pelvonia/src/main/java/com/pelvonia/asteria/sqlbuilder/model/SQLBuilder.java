/*
 * Holds the whole model of a query under construction: tables, the joins between them, the select,
 * order by and group by column lists, the where condition, parameters, a distinct flag and output
 * options. Tables receive ids on entry. Removing or refreshing a table takes matching entries out
 * of joins, conditions and the three column lists. Relation calls back into fireLinkEvent, which
 * also drops relations left with no links. Listeners hear table, link and distinct changes. clone
 * builds a copy with its own lists, no listeners, and joins rebuilt against the copied tables.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.sqlbuilder.event.SQLBuilderEvent;
import com.pelvonia.asteria.sqlbuilder.event.SQLBuilderListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

public class SQLBuilder implements Cloneable {

	/**
	 * Next generated table id. It is kept above every numeric id already seen, so generated ids do
	 * not collide with them.
	 */
	private int _idSeq = 0;
	private List _tableList = new ArrayList();
	private List _relList = new ArrayList();
	private ColumnList _select = new ColumnList();
	private ColumnList _orderBy = new ColumnList();
	private ColumnList _groupBy = new ColumnList();
	/**
	 * Parameters live in a Table of their own, outside _tableList, so removeTable and refreshTable
	 * never touch it.
	 */
	private Table _params = new Table("", "SQLParameter", 2);
	private CompoundCondition _cond = new CompoundCondition(true);
	private boolean _bDistinct = false;
	private SQLOption _option;

	/**
	 * Created eagerly, unlike the one in Relation, so the fire methods use it without a null
	 * check.
	 */
	private EventListenerList _listenerList = new EventListenerList();

	public SQLBuilder() {
		this(new SQLOption());
	}

	public SQLBuilder(SQLOption option) {
		_option = option;
	}

	public boolean isDistinct() {
		return _bDistinct;
	}

	public void setDistinct(boolean b) {
		if(_bDistinct != b) {
			_bDistinct = b;
			fireDistinctEvent();
		}
	}

	/** SQL문의 파라미터를 리턴한다. */
	public Table getParams() {
		return _params;
	}

	/** SQL문의 WHERE절을 리턴한다. */
	public CompoundCondition getCondition() {
		return _cond;
	}

	/** SQL문 생성에 관련된 옵션 정보를 리턴한다. */
	public SQLOption getOption() {
		return _option;
	}

	public void addTable(Table table) {
		// Example: with _idSeq at 3, a table without an id gets "3" and _idSeq becomes 4. A table
		// with id "10" raises _idSeq to 11. A non-numeric id such as "a" leaves the counter
		// unchanged.
		if(table.getId() == null) {
			table.setId(Integer.toString(_idSeq++));
		} else {
			try {
				int n = Integer.parseInt(table.getId());
				if(n >= _idSeq) _idSeq = n + 1;
			} catch (NumberFormatException ne) {
			}
		}
		_tableList.add(table);
		fireTableEvent(table, true);
	}

	public void removeTable(Table table) {
		// Walks backwards because removing a relation's last link makes fireLinkEvent remove the
		// relation from _relList, shifting later indexes. Links go through removeRelation one at a
		// time so each one fires a link event.
		for(int i = getRelationCount() -1 ; i >= 0 ; --i) {
			// table1, table2 중 하나가 야게 지우려는 table와 같을 경우
			// 관계를 지운다.
			Relation r = getRelation(i);
			if(r.getTable1() == table || r.getTable2() == table) {
				for(int j = r.size() - 1; j >= 0; --j) {
					LinkInfo link = r.getLinkInfo(j);
					r.removeRelation(link.getColumn1(), link.getColumn2());
				}
			}
		}

		// The column lists and conditions are cleaned before the table leaves the list and before
		// listeners receive tableRemoved.
		removeTable(_select, table);
		removeTable(_orderBy, table);
		removeTable(_groupBy, table);
		for(int i = getCondition().size() - 1 ; i >= 0; --i) {
			Condition cond = getCondition().getCondition(i);
			Column col = cond.getRelatedColumn();
			if(col != null && col.getTable() == table) getCondition().removeCondition(cond);
		}

		_tableList.remove(table);
		fireTableEvent(table, false);
	}

	private void removeTable(ColumnList set, Table table) {
		// Walks backwards so removing a phrase does not shift entries still to be visited. Any
		// phrase whose isDepend reports the table is dropped.
		for(int i = set.size() - 1 ; i >= 0; --i) {
			ColumnPhrase sel = set.getColumn(i);
			if(sel.isDepend(table)) set.removeColumn(sel);
		}
	}

	/** 전체 테이블 squares의 수를 리턴한다. */
	public int getTableCount() {
		return _tableList.size();
	}

	public Table getTable(int idx) {
		return (Table)_tableList.get(idx);
	}

	/** 주어진 이름(schema.table 형식)과 일치하는 table square를 리턴한다. */
	public Table getTableByName(String cname) {
		// Splits at the first dot: "hr.emp" gives schema "hr" and name "emp", and "a.b.c" gives
		// schema "a" and name "b.c". A name without a dot searches with an empty schema.
		int idx = cname.indexOf(".");
		String schema = (idx == -1)? "" : cname.substring(0, idx);
		String name = (idx == -1)? cname : cname.substring(idx + 1);
		return getTableByName(schema, name);
	}

	/** 주어진 이름(schema와 table이 따로 주어진 경우)과 일치하는 table square를 리턴한다. */
	public Table getTableByName(String schema, String name) {
		for(int i=0; i < _tableList.size() ; ++i) {
			Table table = (Table)_tableList.get(i);
			// Exact, case-sensitive match on both parts; the first table in list order wins.
			if(table.getSchema().equals(schema) && table.getName().equals(name)) return table;
		}
		return null;
	}

	/** 주어진 table의 id와 일치하는 Table square를 리턴한다. */
	public Table getTableById(String id) {
		for(int i=0; i < _tableList.size() ; ++i) {
			Table table = (Table)_tableList.get(i);
			// Calls equals on the argument, so tables with a null id are skipped, but a null
			// argument throws NullPointerException.
			if(id.equals(table.getId())) return table;
		}
		return null;
	}


	public int indexOfTable(Table table) {
		return _tableList.indexOf(table);
	}


	/** 리프레쉬할 테이블 정보를 받아 sql에 포함된 테이블 정보를 갱신한다. */
	public void refreshTable(Table newTable) {
		// Works in three passes. First it collects the columns that checkRefresh reports for every
		// table with the same canonical name. Next it strips each reference to those columns. Only
		// then does it let those tables refresh, so the cleanup still sees each old column
		// attached to its table.
		List removeList = new ArrayList();

		for(int i = 0 ; i < _tableList.size() ; ++i) {
			Table table = (Table)_tableList.get(i);
			if(!table.getCanonicalName().equals(newTable.getCanonicalName())) continue;
			removeList.addAll(table.checkRefresh(newTable));
		}
		for(int i = removeList.size() -1; i >= 0; --i) {
			Column col = (Column)removeList.get(i);
			// Runs before the column is removed from its table, because checkRelation finds the
			// column's joins through col.getTable().
			checkRelation(col);

			checkCondition(col);
			checkList(_select, col);
			checkList(_orderBy, col);
			checkList(_groupBy, col);
			col.getTable().removeColumn(col);
		}
		for(int i = 0 ; i < _tableList.size() ; ++i) {
			Table table = (Table)_tableList.get(i);
			if(!table.getCanonicalName().equals(newTable.getCanonicalName())) continue;
			table.refresh(newTable);
		}
	}

	/**
	 * Matches columns by identity, unlike the equals test in Relation.removeRelation. The backward
	 * loop allows for fireLinkEvent dropping a relation whose last link is removed.
	 */
	private void checkRelation(Column col) {
		Table t = col.getTable();
		for(int i = getRelationCount() - 1; i >= 0; --i) {
			// table1, table2 중 하나가 야게 지우려는 table와 같을 경우
			// 관계를 지운다.
			Relation r = getRelation(i);
			if(r.getTable1() == t || r.getTable2() == t) {
				for(int j = r.size() - 1; j >= 0; --j) {
					LinkInfo link = r.getLinkInfo(j);
					if(link.getColumn1() == col || link.getColumn2() == col) {
						r.removeRelation(link.getColumn1(), link.getColumn2());
					}
				}
			}
		}
	}

	private void checkCondition(Column col) {
		for(int i = getCondition().size() - 1 ; i >= 0; --i) {
			Condition cond = getCondition().getCondition(i);
			if(cond.getRelatedColumn() == col) {
				getCondition().removeCondition(cond);
			}
		}
	}

	private void checkList(ColumnList list, Column col) {
		for(int i = list.size() - 1; i >= 0; --i) {
			ColumnPhrase sel = list.getColumn(i);
			// Only SelectColumn phrases are inspected; other ColumnPhrase kinds are left in place.
			if(sel instanceof SelectColumn && ((SelectColumn)sel).getColumn() == col) {
				list.removeColumn(sel);
			}
		}
	}

	//***************************************************************

	/**
	 * select절의 column 리스트를 리턴한다.<br>
	 * SQL Select 절은 전체 SQL문장 중에 유일하게 한번만 나타난다.
	 */
	public ColumnList getSelect() {
		return _select;
	}

	/**
	 * orderby절에서 사용하는 column 리스트를 리턴한다. <br>
	 * SQL Order By 절은 전체 SQL문장 중에 유일하게 한번만 나타난다.
	 */
	public ColumnList getOrderBy() {
		return _orderBy;
	}

	/**
	 * groupby 절에서 사용되는 column 리스트를 리턴한다. <br>
	 * SQL Group By 절은 전체 SQL문장 중에 유일하게 한번만 나타난다.
	 */
	public ColumnList getGroupBy() {
		return _groupBy;
	}

	//***************************************************************

	public void addSQLBuilderListener(SQLBuilderListener l) {
		_listenerList.add(SQLBuilderListener.class, l);
	}

	public void removeSQLBuilderListener(SQLBuilderListener l) {
		_listenerList.remove(SQLBuilderListener.class, l);
	}

	/** Join 관계의 수를 리턴한다. */
	public int getRelationCount() {
		return _relList.size();
	}

	public Relation getRelation(int idx) {
		return (Relation)_relList.get(idx);
	}

	/** 주어진 2개 table간의 join정보를 리턴한다. 만일 없으면 null을 리턴한다. */
	public Relation getRelation(Table table1, Table table2) {
		return getRelation(table1, table2, false);
	}

	/**
	 * 주어진 2개 table간의 join정보를 리턴한다. 만일 없으면 생성한후 리턴한다.
	 * @param table1 1번 Table
	 * @param table2 2번 Table
	 * @param bCreate 만일 없으면 생성하도록 요청하는 플래그.
	 */
	public Relation getRelation(Table table1, Table table2, boolean bCreate) {
		// Order-insensitive: a relation stored for (A, B) is returned for (B, A) and keeps its own
		// table1 and table2 order.
		for(int i =0; i < _relList.size() ; ++i) {
			Relation r = (Relation)_relList.get(i);
			if(r.getTable1() == table1 && r.getTable2() == table2
					|| r.getTable1() == table2 && r.getTable2() == table1) return r;
		}

		if(!bCreate) return null;

		// The new relation has no links. It is checked for emptiness only when a link is added or
		// removed through fireLinkEvent.
		Relation r = new Relation(this, table1, table2);
		_relList.add(r);
		return r;
	}

	public Relation getRelation(Column col1, Column col2) {
		// Never creates a relation; null when the columns' tables are not joined.
		return getRelation(col1.getTable(), col2.getTable(), false);
	}

	void fireLinkEvent(LinkInfo info, boolean bAdd) {
		// 만일 모든 join관계 제거된 경우
		Relation r = getRelation(info.getTable1(), info.getTable2(), false);
		if(r != null && r.size() == 0) {
			_relList.remove(r);
		}

		SQLBuilderListener[] ls = _listenerList.getListeners(SQLBuilderListener.class);
		if(ls == null || ls.length == 0) return;

		// Id 11 goes to linkAdded and id 12 to linkRemoved through the switch below.
		int id = (bAdd)? 11 : 12;
		SQLBuilderEvent e = new SQLBuilderEvent(this, info, id);
		for(int i=0; i < ls.length; ++i) {
			switch(id) {
				case 11 : ls[i].linkAdded(e); break;
				case 12 : ls[i].linkRemoved(e); break;
			}
		}
	}

	void fireTableEvent(Table table, boolean bAdd) {
		SQLBuilderListener[] ls = _listenerList.getListeners(SQLBuilderListener.class);
		if(ls == null || ls.length == 0) return;

		int id = (bAdd)? 1 : 2;
		SQLBuilderEvent e = new SQLBuilderEvent(this, table, id);
		for(int i=0; i < ls.length; ++i) {
			switch(id) {
				case 1 : ls[i].tableAdded(e); break;
				case 2 : ls[i].tableRemoved(e); break;
			}
		}
	}

	private void fireDistinctEvent() {
		SQLBuilderListener[] ls = _listenerList.getListeners(SQLBuilderListener.class);
		if(ls == null || ls.length == 0) return;

		SQLBuilderEvent e = new SQLBuilderEvent(this, 21);
		for(int i=0; i < ls.length; ++i) {
			ls[i].distinctChanged(e);
		}
	}

	public Object clone() {
		try {
			// After super.clone the copy shares every list and object with this builder. Each of
			// them is therefore replaced, and only the id counter and the distinct flag carry over
			// as plain values.
			SQLBuilder ret = (SQLBuilder)super.clone();
			ret._listenerList = new EventListenerList();
			ret._tableList = new ArrayList(_tableList.size());
			for(int i=0; i<_tableList.size() ; ++i) {
				Table table =(Table)_tableList.get(i);
				ret._tableList.add(table.clone());
			}
			// Cloned after ret's table list is filled, so these clones receive a builder that
			// already holds the copied tables.
			ret._select = _select.clone(ret);
			ret._orderBy = _orderBy.clone(ret);
			ret._groupBy = _groupBy.clone(ret);
			ret._params = (Table)_params.clone();
			ret._cond = (CompoundCondition)_cond.clone(ret);
			ret._relList = new ArrayList(_relList.size());
			for(int i=0; i < _relList.size() ;++i) {
				Relation r = (Relation)_relList.get(i);
				// Relations are rebuilt by table id and column name. A relation whose table id is
				// not found in the copy is skipped, and so is any link whose column name is not
				// found.
				Table tbl1 = ret.getTableById(r.getTable1().getId());
				Table tbl2 = ret.getTableById(r.getTable2().getId());

				if(tbl1 == null || tbl2 == null) continue;

				// r2 joins ret._relList only after its links are added, so ret.fireLinkEvent finds
				// no relation to drop during the loop, and ret has no listeners yet.
				Relation r2 = new Relation(ret, tbl1, tbl2);
				r2.setRelationType(r.getRelationType());
				r2.setLineEast(r.isLineEast());

				for(int j = 0; j < r.size() ;++j) {
					LinkInfo link = r.getLinkInfo(j);
					Column col1 = tbl1.getColumn(link.getColumn1().getName());
					Column col2 = tbl2.getColumn(link.getColumn2().getName());
					if(col1 != null && col2 != null) {
						r2.addRelation(col1, col2);
					}
				}
				ret._relList.add(r2);
			}
			ret._option = (SQLOption)_option.clone();
			return ret;
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			throw new IllegalStateException();
		}
	}

	public void setDefaultSchema(String schema) {
		// The option is updated first. Tables are moved only when an old default existed, and only
		// those whose schema equals it ignoring case; for example, an old default "HR" moves
		// tables in schema "hr".
		String old = getOption().getDefaultSchema();
		getOption().setDefaultSchema(schema);

		if(old == null) return;

		for(int i = 0; i < _tableList.size(); i++) {
			Table t = getTable(i);
			if(!old.equalsIgnoreCase(t.getSchema())) continue;
			t.setSchema(schema);
		}
	}

	/**
	 * Group by 구문이 필요한이 알아본다.
	 */
	boolean hasGroupBy() {
		// groupBy 절이 없다면 필요 없는 것이다.
		if(_groupBy.size() == 0) return false;

		// True when some group-by entry is COUNT(*) on the asterisk column, or when its column
		// also appears, by equals, in the select list. Otherwise false. Every group-by entry must
		// be a GroupByColumn and every select entry a SelectColumn, or the casts throw.
		for(int i = 0; i < _groupBy.size(); i++) {
			GroupByColumn gbCol = (GroupByColumn)_groupBy.getColumn(i);

			//	Count(*)를 가진 경우는 GroupBy를 사용할 논리적 모티가 있는것으로 본다.
			if(gbCol.getColumn() == Aggregate.COLUMN_ASTERISK &&
					gbCol.getAggregate() == Aggregate.COUNT_ASTERISK)
				return true;

			// GROUP BY 의 컬럼이 SELECT에 존재하면 필요한 것으로 본다.
			for(int j = 0; j < _select.size(); j++) {
				SelectColumn selCol = (SelectColumn)_select.getColumn(j);

				if(selCol.getColumn() != null && selCol.getColumn().equals(gbCol.getColumn()))
					return true;
			}

		}

		return false;
	}
	
	
	/**
	 * 주워진 컬럼이 Aggregate 컬럼이면 해당하는 
	 * GroupByColumn 객체를 돌려주고 
	 * Aggregate 컬럼이 아니면 null을 돌려준다.
	 */
	public GroupByColumn getAggregateColumn(Column col) {
		// Returns the first group-by entry whose column equals col, whatever that entry's
		// aggregate is.
		if		(col == null)		return null;
		for (int i=0; i<_groupBy.size(); i++) {
			GroupByColumn gbCol	= (GroupByColumn)_groupBy.getColumn(i);
			if (col.equals(gbCol.getColumn())) {
				return gbCol;
			}
		}
		return null;
	}	
}
