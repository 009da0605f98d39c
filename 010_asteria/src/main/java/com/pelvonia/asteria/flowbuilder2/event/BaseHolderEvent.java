/*
 * Notice about a BaseHolder or its objects, typed by an integer id from the constants below.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;

import java.util.EventObject;

/**
 * BaseHolder 이벤트
 */
public class BaseHolderEvent extends EventObject {

	public static final int CREATED = 1;
	public static final int DESTROYED = 2;
	public static final int LOADING = 3;
	public static final int LOADED = 4;
	public static final int CLONED = 5;
	
	/**
	 * Object and link ids sit in ranges apart from the lifecycle ids 1 to 5, so one id field tells
	 * all cases apart.
	 */
	public static final int OBJECT_ADDED = 11;
	public static final int OBJECT_REMOVED = 12;
	public static final int LINK_ADDED = 21;
	public static final int LINK_REMOVED = 22;
	
	private int _id;
	private BaseHolder _holder;
	
	
	public BaseHolderEvent(BaseHolder source, int id) {
		
		super(source);
		
		_holder = source;
		_id = id;
	}
	
	/**
	 * Used for events whose source is a BaseObject; _holder stays null here, so getBaseHolder
	 * returns null for such events.
	 */
	protected BaseHolderEvent(BaseObject source, int id) {
		
		super(source);
		
		_id = id;
	}
	
	public BaseHolder getBaseHolder() {
		return _holder;
	}
	
	public int getId() {
		return _id;
	}
}
