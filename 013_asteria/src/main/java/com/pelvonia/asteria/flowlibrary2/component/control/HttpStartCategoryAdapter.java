/*
 * Keeps one HttpStartCategoryPropertyListener attached to a component's "Cookie" and "Header"
 * category properties while the component exists. The listener is added when a component is
 * created or cloned and removed when it is destroyed; loading, loaded and added do nothing. On
 * create and clone, the default output connector is also given a new empty FieldDefinition as its
 * stream variables.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;

/**
 * <P>
 * HTTP開始コンポーネント独自処理JavaBeans
 * 
 */
public class HttpStartCategoryAdapter extends BaseObjectAdapter {
	/**
	 * One instance serves every component this adapter handles, so destroyed removes the same
	 * object that created or cloned added.
	 */
	private CategoryPropertyListener _listener = new HttpStartCategoryPropertyListener();

	public void loading(BaseObjectEvent e) {};
	public void loaded(BaseObjectEvent e) {};
	public void added(BaseObjectEvent e) {};
	
	public void cloned(BaseObjectCloneEvent e){
		Component c = (Component)e.getBaseObject();

		// Both additional properties must exist on the component and be CategoryProperty instances
		// for these casts and calls.
		CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty("Cookie");
		prop.addCategoryPropertyListener(_listener);
		prop = (CategoryProperty)c.getAdditionalProperty("Header");
		prop.addCategoryPropertyListener(_listener);
		
		ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
		// A component without a default output connector still gets its listeners.
		if (con != null) {
			con.setStreamVariables(new FieldDefinition());
		}
	};

	public void created(BaseObjectEvent e){
		Component c = (Component)e.getBaseObject();

		CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty("Cookie");
		prop.addCategoryPropertyListener(_listener);
		prop = (CategoryProperty)c.getAdditionalProperty("Header");
		prop.addCategoryPropertyListener(_listener);

		// as for a clone: the output's own variables, which the listener rebuilds from both
		// categories, not the last category's field list that its set-up handed the output
		ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
		if (con != null) {
			con.setStreamVariables(new FieldDefinition());
		}
	};

	/**
	 * Detaching stops category edits on a destroyed component from updating its stream variables.
	 */
	public void destroyed(BaseObjectEvent e){
		Component c = (Component)e.getBaseObject();

		CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty("Cookie");
		prop.removeCategoryPropertyListener(_listener);
		prop = (CategoryProperty)c.getAdditionalProperty("Header");
		prop.removeCategoryPropertyListener(_listener);
	};
	
}
