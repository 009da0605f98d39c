/*
 * Reports a change in a MappingHolder. The constructor used fixes the id: without an item it is a
 * structure change, and with an item it is a rename of that item.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;

import java.util.EventObject;

public class MappingHolderEvent extends EventObject {
	/** 項目名が変更された */
	public static final int ITEM_NAME_CHANGED = 1;
	/** 構造が変更された */
	public static final int STRUCTURE_CHANGED = 2;
	
	private MappingItem _item = null;
	private int         _id;

	/**
	 * The item stays null, since a structure change is not tied to one item.
	 */
	public MappingHolderEvent(MappingHolder holder) {
		super(holder);
		_id = STRUCTURE_CHANGED;
	}

	/**
	 * The id is always ITEM_NAME_CHANGED when an item is given.
	 */
	public MappingHolderEvent(MappingHolder holder, MappingItem item) {
		super(holder);
		_item = item;
		_id = ITEM_NAME_CHANGED;
	}
	
	public MappingHolder getMappingHolder() {
		return (MappingHolder)getSource();
	}

	public MappingItem getMappingItem() {
		return _item;
	}

	/**
	 * イベントID取得
	 */
	public int getId() {
		return _id;
	}
}
