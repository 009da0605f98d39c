/*
 * BaseHolderEvent that carries a Link, plus an optional BaseObject that the sender can attach
 * after construction.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Link;

public class LinkEvent extends BaseHolderEvent {
	private Link _link;

	/**
	 * Null unless setObject is called; the constructor never sets it.
	 */
	private BaseObject _object = null;
	
	public LinkEvent(BaseHolder source, Link link, int id) {
		super(source, id);
		_link = link;
	}
	
	public Link getLink() {
		return _link;
	}
	
	public BaseObject getObject() {
		return _object;
	}
	
	public void setObject(BaseObject obj) {
		_object = obj;
	}
}
