/*
 * Reports that a Connector's links were reordered, holding the list before and after; both lists
 * are kept by reference as passed, so later changes to them show through.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.Connector;

import java.util.EventObject;
import java.util.List;

/**
 * Connector 이벤트 - ConnectorListener 에서 사용된다.
 */
public class ConnectorEvent extends EventObject {

	private List _oldList;
	private List _newList;
	public ConnectorEvent(Connector source, List oldList, List newList) {
		
		super(source);
		
		_oldList = oldList;
		_newList = newList;
	}

	public Connector getConnector() {
		return (Connector)getSource();
	}
	
	public List getOldOrder() {
		return _oldList;
	}
	
	public List getNewOrder() {
		return _newList;
	}
}
