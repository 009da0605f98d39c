/*
 * Collects the aggregation items defined for a component. compile runs once per definition element
 * and appends one AggregationItem. getList then exposes the items in that order. clone and assign
 * copy the list, so the copy and the source do not add items to each other's list.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class AggregationCategoryProperty extends SimpleCategoryProperty {
	
	private List<AggregationItem> _aggregateItemList = new ArrayList<AggregationItem>();
	
	public AggregationCategoryProperty(String name) {
		super(name);
		// Macro expansion is turned off for this property.
		_bUseMacro = false;
	}
	
	public boolean isNull() {
		return _aggregateItemList.size() == 0;
	}
	
	/**
	 * Two items with the same output name collapse into one key, so the set can be smaller than
	 * size().
	 */
	public Set<String> keySet() {
		Set<String> keySet = new HashSet<String>();
		for(AggregationItem item : _aggregateItemList) {
			keySet.add(item.getOutputFieldName());
		}
		
		return keySet;
	}

	public int size() {
		return _aggregateItemList.size();
	}

	public String toString() {
		return "";
	}

	public void clearMacro(String outName) {
		
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so a missing Name gives
	 * error 2039 and a missing Default gives error 2035. A missing or unknown Type passes the
	 * checks but fails in AggregationType.valueOf with IllegalArgumentException.
	 */
	public void compile(Element el) throws CompileException {
		String outputFieldName = el.getAttribute("Name");
		String aggregationFieldName = el.getAttribute("Default");
		String aggregationType = el.getAttribute("Type");

		if (outputFieldName.length() == 0) {
			throw new CompileException(2039, outputFieldName);
		}
		if (aggregationFieldName.length() == 0) {
			throw new CompileException(2035, outputFieldName);
		}
		
		AggregationItem item = new AggregationItem(outputFieldName, aggregationFieldName, aggregationType);
		_aggregateItemList.add(item);
	}

	public List<AggregationItem> getList() {
		return _aggregateItemList;
	}
	
    @Override
    public Object clone() {
    	super.clone();
    	
    	AggregationCategoryProperty ret = (AggregationCategoryProperty)super.clone();
    	// The list is rebuilt with new item objects, so adding to the clone's list leaves the
    	// original unchanged.
    	ret._aggregateItemList = new ArrayList<AggregationItem>(_aggregateItemList.size());
		for(AggregationItem item : _aggregateItemList) {
			AggregationItem newItem = new AggregationItem(item.getOutputFieldName(), item.getAggregationFieldName(), item.getType());
			ret._aggregateItemList.add(newItem);
		}
        return ret;
    }

	@Override
	public void assign(Property prop) {
		super.assign(prop);

		AggregationCategoryProperty cp = (AggregationCategoryProperty)prop;
		// A new list is built, but it holds the same item objects as the source, whose fields are
		// final.
		_aggregateItemList = new ArrayList<AggregationItem>(cp._aggregateItemList.size());
		for(AggregationItem item : cp._aggregateItemList) {
			_aggregateItemList.add(item);
		}
	}

	public void init(ExecuteContext context) {
		_context = context;
	}
}
