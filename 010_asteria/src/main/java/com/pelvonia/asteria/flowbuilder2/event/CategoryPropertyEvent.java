/*
 * Event from a CategoryProperty about one item: either a value change with property name and old
 * and new values, or an item added or removed at an index; handlers may attach undo edits that the
 * sender reads back as a list.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * CategoryProperty 의 값이 변경되었을 경우, CategoryProperty 아이템이 추가/삭제되었을 경우의 이벤트
 */
public class CategoryPropertyEvent extends EventObject {

	public static final int PROPERTY_CHANGED = 1;
	public static final int ITEM_ADDED = 2;
	public static final int ITEM_REMOVED = 3;
	
	private CategoryItem _item;
	private String _propName;
	private Object _oldValue;
	private Object _newValue;
	private int _index;
	private int _id;
	/**
	 * Stays null until addUndo gets a non-null edit.
	 */
	private List _undoList;
	
	public CategoryPropertyEvent(CategoryProperty catProp, CategoryItem item, int index, int id) {
		// Item add and remove events carry no property name or values, so these are null.
		this(catProp, item, index, null, null, null, id);
	}
	
	public CategoryPropertyEvent(CategoryProperty catProp, CategoryItem item, int index, String propName, Object oldValue, Object newValue, int id) {
		
		super(catProp);
		_item = item;
		_index = index;
		_propName = propName;
		_oldValue = oldValue;
		_newValue = newValue;
		_id = id;
	}
	
	public CategoryProperty getCategoryProperty() {
		
		return (CategoryProperty)getSource();
	}
	
	public CategoryItem getItem() {
		
		return _item;
	}
	
	public int getIndex() {
		
		return _index;
	}
	
	public String getPropertyName() {
		
		return _propName;
	}
	
	public Object getOldValue() {
	
		return _oldValue;
	}
	
	public Object getNewValue() {
		
		return _newValue;
	}
	
	public int getId() {
		
		return _id;
	}
	
	public void addUndo(UndoableEdit undo) {
		
		// Null edits are ignored, so they never enter the list.
		if(undo == null) {
			return;
		}
		if(_undoList == null) {
			
			_undoList = new ArrayList();
		}
		
		_undoList.add(undo);
	}
	
	public List getCompoundUndoList() {
		// Returns null when no edit was added, else a read-only view that still reflects later
		// addUndo calls.
		return _undoList == null ? null : Collections.unmodifiableList(_undoList);
	}
}
