/*
 * Flow-builder event adapter that keeps one branch listener attached to a component's category
 * property for as long as the component exists. setup reads from configuration XML which property
 * and label attribute to use. created and cloned attach the shared listener, and destroyed
 * detaches it, so setup has to run before any component event arrives.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.event.DefaultComponentEditorDisplayable;
import com.pelvonia.asteria.flowbuilder2.plugin.BranchPropertyListener;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SwitchAdapter extends BaseObjectAdapter implements MetaData, DefaultComponentEditorDisplayable {

	/**
	 * A single listener instance is shared by every component this adapter handles.
	 */
	private CategoryPropertyListener _branchPropertyListener = new MyListener();

	private static final String E_PROPERTY = "Property";
	private static final String A_NAME = "name";
	private static final String A_LABEL = "label";

	private String _propertyName = null;
	private String _labelAttrName = null;

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Only the first child whose local name is "Property" is read; later ones are ignored.
	 */
	public void setup(Element e){
		Node child = e.getFirstChild();
		while(child != null){
			if(E_PROPERTY.equals(child.getLocalName())){
				_propertyName = ((Element)child).getAttribute(A_NAME);
				_labelAttrName = ((Element)child).getAttribute(A_LABEL);
				break;
			}
			child = child.getNextSibling();
		}
	}

	public void created(BaseObjectEvent e) {
		// Looks up the property named during setup and registers the shared listener on it.
		Component c = (Component)e.getBaseObject();
		CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty(_propertyName);
		prop.addCategoryPropertyListener(_branchPropertyListener);
	}

	public void cloned(BaseObjectCloneEvent e) {
		created(e);
	}

	public void destroyed(BaseObjectEvent e) {
		Component c = (Component)e.getBaseObject();
		CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty(_propertyName);
		prop.removeCategoryPropertyListener(_branchPropertyListener);
	}

	/**
	 * Supplies the branch listener with the label column read in setup, no vertical icon expansion
	 * and a fixed connector location.
	 */
	private class MyListener extends BranchPropertyListener {

		protected String getLabelColumnName() {
			return _labelAttrName;
		}

		protected boolean doExpandIconVertically() {
			return false;
		}

		protected int getConnectorLocation() {
			return 3;
		}
	}
}
