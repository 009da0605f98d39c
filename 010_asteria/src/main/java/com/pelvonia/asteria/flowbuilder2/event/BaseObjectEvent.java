/*
 * Event about one BaseObject, adding it to the holder event; MENU_POPUP and DOUBLE_CLICK extend
 * the ids past 100.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;

/**
 * BaseObject 이벤트
 */
public class BaseObjectEvent extends BaseHolderEvent {


	/**
	 * BaseObjectEvent.menuPopup 이벤트에 따른 JPopupMenu 표시
	 */
	public static final int MENU_POPUP = 101;

	/**
	 * BaseObjectEvent.onDoubleClick 이벤트
	 */
	public static final int DOUBLE_CLICK = 102;
	
	
	private BaseObject _object;
	
	public BaseObjectEvent(BaseHolder source, BaseObject obj, int id) {
		
		super(source, id);
		
		_object = obj;
	}
	
	/**
	 * With the object as source the holder is left null, so getBaseHolder returns null.
	 */
	public BaseObjectEvent(BaseObject obj, int id) {
		
		super(obj, id);
		
		_object = obj;
	}
	
	public BaseObject getBaseObject() {
		return _object;
	}
}
