/*
 * Wraps a function placed in a flow for the report, giving its image-map area shifted by the
 * stored offsets and the names of what feeds into and out of it. Every link is named from its far
 * end. A function end becomes Function/ plus that function's name, and any other connector becomes
 * the text inside its presentation name's parentheses.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.InputConnectorHelper;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FunctionWrapper extends BaseObjectWrapper {
	private int _offsetX;
	private int _offsetY;
	
	public FunctionWrapper(Function f, String id, int offsetX, int offsetY) {
		super(f, id);
		
		_offsetX = offsetX;
		_offsetY = offsetY;
	}
	
	public String getAreaCoords() {
		Function func = (Function)getWrappedObject();
		
		return BaseUtil.getAreaCoords(func, _offsetX, _offsetY);
	}
	
	// Variable Name
	public List getInputNames() {
		return getConnectorNames(true);
	}
	
	public List getOutputNames() {
		return getConnectorNames(false);
	}
	
	/**
	 * Produces one name per link, not per connector, so a connector with two links adds two
	 * entries; inputs read each link's start and outputs read its end.
	 */
	private List getConnectorNames(boolean bInput) {
		Function func = (Function)getWrappedObject();
		List list = new ArrayList();
		
		Iterator it = bInput ? 
			func.getInputConnectors() : func.getOutputConnectors();
		while(it.hasNext()) {
			// Connector들을 순회하면서 Connector 하나당 
			// 여러개의 연결이 있을 수 있으므로 Link를 순회한다.
			Connector con = (Connector)it.next();
			for(int i = 0; i < con.getLinkCount(); ++i) {
				Link link = con.getLink(i);
				Connector con2 = bInput ? 
					link.getStartConnector() : link.getEndConnector();
				
				if(con2 instanceof FunctionConnector) {
					// Function Link의 경우.
					Function func2 = (Function)con2.getOwnerObject();
					list.add("Function/" + func2.getName());
				} else {
					// Variable Link의 경우.
					list.add(getConnectorName(con2));
				}
			}
		}
		
		return list;
	}
	
	/**
	 * In fixed mode the accepted link count is reported, which can differ from the number of links
	 * actually made; otherwise the real link count is returned.
	 */
	public int getInputCount() {
		Function func = (Function)getWrappedObject();
		
		Connector con = func.getDefaultInputConnector();
		if(con == null) return 0;
		
		InputConnectorHelper helper = 
			con.getHelper();
		if(helper == null) return con.getLinkCount();
		
		if(helper.isFixedMode()) {
			return con.getAcceptLinkCount();
		} else {
			return con.getLinkCount();
		}
	}
	
	/**
	 * Counts output links rather than output connectors, since it reuses the list of link names.
	 */
	public int getOutputCount() {
		return getOutputNames().size();
	}
	
	public String getInputName(int idx) {
		Function func = (Function)getWrappedObject();
		Connector con = func.getDefaultInputConnector();
		if(con == null) return "";
		
		Connector con2 = null;
		InputConnectorHelper helper = 
			con.getHelper();
		// Without a helper the index is checked against the link count; an out-of-range index
		// leaves con2 null and yields an empty name.
		if(helper == null) {
			if(idx < con.getLinkCount()) {
				con2 = con.getLink(idx).getStartConnector();
			}
		} else {
			Link link = helper.getLink(idx);
			if(link != null) con2 = link.getStartConnector();
		}
		
		if(con2 == null) return "";
		
		if(con2 instanceof FunctionConnector) {
			Function func2 = (Function)con2.getOwnerObject();
			return "Function/" + func2.getName();
		} else {
			return getConnectorName(con2);
		}
	}
	
	/**
	 * Takes the text between the first '(' and the last ')', e.g. "Input (amount)" gives amount;
	 * without a usable pair the whole name is kept.
	 */
	private static String getConnectorName(Connector con) {
		String name = con.getPresentationName();
		
		int spos = name.indexOf('(');
		int epos = name.lastIndexOf(')');
		if(spos == -1 || epos <= spos) return name;
		
		return name.substring(spos + 1, epos);
	}
}
