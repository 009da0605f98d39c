/*
 * Models one table for the SQL builder: schema, name, ordered columns, viewer bounds, a type, and
 * an optional display name and id. A column is bound to this table by insertColumn through
 * setTable and unbound by removeColumn, and each of these fires a TableListener event carrying the
 * column and its index. refresh merges a newer definition of the same table into this one, keeping
 * existing Column objects matched by name. Listeners live in an EventListenerList created on first
 * use and dropped again when the last one is removed.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.sqlbuilder.event.TableEvent;
import com.pelvonia.asteria.sqlbuilder.event.TableListener;
import com.pelvonia.asteria.util.rdb.ColumnInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

public class Table implements Cloneable {

	/** テーブル種別 */
	public static final int TYPE_TABLE = 1;

	/** パラメータテーブル種別 */
	public static final int TYPE_PARAM = 2;

	private String _schema;		//テーブルスキーマ
	private String _name;		//テーブル名
	private List _list = new ArrayList();		//列
	private Rectangle _bounds = null;			//ビューアでの表示矩形
	/**
	 * Set to TYPE_TABLE when the two-argument constructor is used.
	 */
	private int _type = TYPE_TABLE;			//テーブル種別

	/**
	 * Stays null until the first listener is added; fireTableEvent returns at once while it is
	 * null.
	 */
	private EventListenerList _listenerList = null;

	private String _displayName = null;

	private String _id = null;

	/** Tableを構築します。  */
	public Table(String schema, String name) {
		this(schema, name, TYPE_TABLE);
	}

	/** Tableを構築します。  */
	public Table(String schema, String name, int type) {
		_schema = schema;
		_name = name;
		_type = type;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	/** テーブルスキーマ  */
	public String getSchema() {
		// A null schema reads as an empty string here, while getCanonicalName tests for null and
		// empty itself.
		return _schema == null ? "" : _schema;
	}

	void setSchema(String schema) {
		_schema = schema;
	}

	/** テーブル名  */
	public String getName() {
		return _name;
	}

	/** テーブル種別 */
	public int getType() {
		return _type;
	}

	public String getDisplayName() {
		// Falls back to the table name when no display name has been set.
		return _displayName != null ? _displayName : getName();
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	/** テーブル名をスキーマ(があれば)付き表記で返します。 */
	public String getCanonicalName() {
		// Example: schema S and name T give "S.T"; a null or empty schema gives just "T".
		if (_schema == null || _schema.length() == 0)
			return _name;
		else
			return _schema + "." + _name;
	}

	/** 列を返します。 */
	public ColumnInfo[] getColumns() {
		ColumnInfo[] ret = new ColumnInfo[_list.size()];
		for (int i = 0; i < _list.size(); i ++)
			ret[i] = getColumn(i).getColumnInfo();
		return ret;
	}

	/** 列をセットします。 */
	public void setColumns(ColumnInfo[] columns) {
		// Removing from the end fires one removal event per old column, each with that column's
		// current index, before any new column is added.
		for (int i = _list.size() - 1; i >= 0; i --)
			removeColumn(getColumn(i));
		for (int i = 0; i < columns.length; i ++)
			addColumn(new Column(columns[i]));
	}

	public int getColumnCount() {
		return _list.size();
	}

	/** 列を返します。 */
	public Column getColumn(int idx) {
		return (Column)_list.get(idx);
	}

	/**
	 * 列名を指定して列を返します。見つからない場合はnullを返します。
	 */
	public Column getColumn(String name) {
		for (int i = 0; i < _list.size(); i ++) {
			Column col = (Column)_list.get(i);
			if (col.getName().equals(name))
				return col;
		}
		return null;
	}

	/** 列を追加します。 */
	public void addColumn(Column col) {
		insertColumn(col, _list.size());
	}

	/**
	 * 列を挿入します。
	 *
	 * @param col 列
	 * @param idx 挿入位置
	 */
	public void insertColumn(Column col, int idx) {
		col.setTable(this);
		_list.add(idx, col);
		fireTableEvent(col, idx, true);
	}

	/** 列を削除します。見つからない場合には何もしません。 */
	public void removeColumn(Column col) {
		// The index is taken before removal so the event reports where the column used to be.
		int idx = indexOf(col);
		if (idx == -1)
			return;
		_list.remove(col);
		col.setTable(null);

		fireTableEvent(col, idx, false);
	}

	/**
	 * Collects this table's columns whose names are absent from newTable; matching is by name
	 * only.
	 */
	List checkRefresh(Table newTable) {
		List ret = new ArrayList();

		for (int i = 0; i < getColumnCount(); i ++) {
			Column oldCol = getColumn(i);
			Column newCol = newTable.getColumn(oldCol.getName());
			if (newCol == null)
				ret.add(oldCol);
		}

		return ret;
	}

	void refresh(Table newTable) {
		List removeList = checkRefresh(newTable);
		// Columns missing from the new definition are removed first, firing removal events, before
		// the list is rebuilt.
		for (int i = removeList.size() - 1; i >= 0; i --) {
			Column oldCol = (Column)removeList.get(i);
			removeColumn(oldCol);
		}

		//列リストの更新
		List newList = new ArrayList(); //新しい列リスト
		List insList = new ArrayList(); //新規作成した(追加の)列
		for (int i = 0; i < newTable.getColumnCount(); i ++) {
			Column newCol = newTable.getColumn(i);
			Column oldCol = getColumn(newCol.getName());
			if (oldCol != null) {
				// A kept column takes the new column info only when its type differs; same-typed
				// columns stay as they are.
				if (oldCol.getType() != newCol.getType())
					oldCol.setColumnInfo(newCol.getColumnInfo());
				newList.add(oldCol);
			}
			else {
				// Columns new to this table are cloned and bound to it rather than taken over from
				// newTable.
				Column newCol2 = newCol.clone(this);
				newList.add(newCol2);
				insList.add(newCol2);
			}
		}

		// The list is replaced as a whole, so reordering of kept columns fires no event; only
		// added columns are announced, at their final indexes.
		_list = newList;

		for (int i = 0; i < insList.size(); i ++) {
			Column newCol = (Column)insList.get(i);
			fireTableEvent(newCol, _list.indexOf(newCol), true);
		}
	}

	/**
	 * 列の位置を調べます。見つからない場合は-1を返します。
	 *
	 * @return 列の位置、見つからない場合は-1
	 */
	public int indexOf(Column column) {
		return _list.indexOf(column);
	}

	/**
	 * 列名を指定して列の位置を調べます。
	 * 見つからない場合は-1を返します。
	 *
	 * @return 列の位置、見つからない場合は-1
	 */
	public int indexOfName(String name) {
		for (int i = 0; i < _list.size(); i ++)
			if (getColumn(i).getName().equals(name))
				return i;
		return -1;				//見つからない
	}

	/** GUI表示上の矩形を返します。 */
	public Rectangle getBounds() {
		return _bounds;
	}

	/** GUI表示上の矩形を設定します。 */
	public void setBounds(Rectangle r) {
		_bounds = r;
	}

	/** コピーを作成します。 */
	@Override
	public Object clone() {
		try {
			Table ret = (Table)super.clone();
			// Columns are copied and rebound to the clone, and bounds are copied. The clone starts
			// with no listeners. A later edit to either table leaves the other's columns alone.
			ret._list = new ArrayList(_list.size());
			for (int i = 0; i < _list.size(); i ++) {
				Column col = (Column)_list.get(i);
				ret._list.add(col.clone(ret));
			}
			if (ret._bounds != null)
				ret._bounds = new Rectangle(ret._bounds);
			ret._listenerList = null;
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}

	private void fireTableEvent(Column col, int idx, boolean bAdd) {
		if (_listenerList == null)
			return;
		TableListener ls[] =
			_listenerList.getListeners(
							TableListener.class);
		if (ls == null || ls.length == 0)
			return;
		// One event object is shared by every listener notified of a single change.
		TableEvent e = new TableEvent(this, col, idx);
		for (int i = 0; i < ls.length; i ++) {
			if (bAdd)
				ls[i].columnAdded(e);
			else
				ls[i].columnRemoved(e);
		}
	}

	/** リスナを追加します。 */
	public void addTableListener(TableListener l) {
		if (_listenerList == null)
			_listenerList = new EventListenerList();
		_listenerList.add(TableListener.class, l);
	}

	/** リスナを削除します。 */
	public void removeTableListener(TableListener l) {
		if (_listenerList == null)
			return;
		_listenerList.remove(TableListener.class, l);
		// Dropping the emptied list lets fireTableEvent return before building any event.
		if (_listenerList.getListenerCount() == 0)
			_listenerList = null;
	}

	public List getColumnList() {
		// Returns the internal column list itself, not a copy.
		return _list;
	}
}
