/*
 * Wraps a flow for the report and builds its component wrappers in a chosen order, giving the flow
 * and each component a positional id. Components whose Mappings attribute is set become
 * MapperWrapper instances and the rest become ComponentWrapper instances; getMappers filters that
 * same list. Sub-flow search results are computed on first request and kept.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FlowWrapper extends BaseHolderWrapper {
	/**
	 * The id is F plus the flow's 1-based position among its project's children, e.g. the third
	 * child gives F3.
	 */
	private static String generateId(Flow flow) {
		int index = flow.getOwnerProject().indexOfChild(flow);
		
		return "F" + Integer.toString(index + 1);
	}
	
	private List _searchList = null;
	
	public FlowWrapper(Flow flow, List orderList) {
		super(flow, generateId(flow));
		
		// A non-null orderList is appended to in place; names of components it lacks are added
		// after the given ones, so every component appears exactly once.
		if(orderList == null) {
			orderList = new ArrayList();
		}
		
		Iterator it = flow.objects();
		while(it.hasNext()) {
			Component c = (Component)it.next();
			if(!orderList.contains(c.getName())) {
				orderList.add(c.getName());
			}
		}
		
		int idx = 0;
		
		// Names with no matching component are skipped without using up a number, so ids stay
		// consecutive, e.g. F3C1, F3C2.
		for(int i = 0; i < orderList.size(); ++i) {
			String name = (String)orderList.get(i);
			Component c = flow.getComponent(name);
			if(c != null) {
				ComponentWrapper cw = null;
				// Components carrying mappings are wrapped as mappers.
				Mappings map = (Mappings)c.getAttribute(Mappings.KEY);
				if(map == null) {
					cw = new ComponentWrapper(c,
						getId() + "C" + Integer.toString(++idx));
				} else {
					cw = new MapperWrapper(c,
						getId() + "C" + Integer.toString(++idx));
				}
				_objectList.add(cw);
			}
		}
	}
	
	public String getProjectName() {
		Flow flow = (Flow)getWrappedObject();
		return flow.getOwnerProject().getName();
	}
	
	public List getComponents() {
		return _objectList;
	}
	
	public List getMappers() {
		ArrayList list = new ArrayList();
		
		for(int i = 0; i < _objectList.size(); ++i) {
			Object o = _objectList.get(i);
			
			if(o instanceof MapperWrapper) {
				list.add(o);
			}
		}
		
		return list;
	}
	
	public List getVariables() {
		ArrayList list = new ArrayList();
		Flow flow = (Flow)getWrappedObject();
		
		VariableDefinition vd = flow.getFlowVariables();
		for(int i = 0; i < vd.size(); ++i) {
			list.add(vd.getField(i));
		}
		
		return list;
	}
	
	public boolean hasVariables() {
		Flow flow = (Flow)getWrappedObject();
		VariableDefinition vd = flow.getFlowVariables();
		
		return vd.size() > 0;
	}
	
	public List searchSubFlow() {
		// The result is cached after the first call; an IOException caches an empty list, so a
		// failed search is not retried on later calls.
		if(_searchList != null) {
			return _searchList;
		}
		
		Flow flow = (Flow)getWrappedObject();
		SearchEngine engine = new SearchEngine(flow.getContext());
		
		try {
			_searchList = engine.searchSubFlow(getProjectName(), getName());
		} catch (IOException e) {
			_searchList = Collections.EMPTY_LIST;
		}
		
		return _searchList;
	}
	
	public List searchVariables(String name) {
		Flow flow = (Flow)getWrappedObject();
		SearchEngine engine = new SearchEngine(flow.getContext());
		
		return engine.searchVariables(flow, 11, name);
	}
}
