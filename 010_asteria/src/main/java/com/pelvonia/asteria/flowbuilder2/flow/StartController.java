/*
 * Keeps the "Argument" category property of a flow's start component in step with the flow
 * variables whose access specifier is 1. When the component is added it stores the component and
 * its flow and listens to the flow variables; removal or destruction undoes this. loaded builds or
 * reuses one item per such variable, and later field events rename or rebuild the items. _fieldMap
 * links variable ids to items across these calls.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartController 
	extends BaseObjectAdapter
	implements FieldDefinitionListener {
	private Component _startComponent;
	private Flow _ownerFlow;
	/**
	 * Maps variable id to its CategoryItem; loaded and replaceParam fill it, and no code here
	 * removes entries.
	 */
	private Map _fieldMap;

	public StartController() {
		_fieldMap = new HashMap();
	}

	/**
	 * BaseObjectAdapter의 MethodAdd를 overriding.
	 */
	public void added(BaseObjectEvent e) {
		_startComponent = (Component)e.getBaseObject();
		_ownerFlow = (Flow)e.getBaseHolder();

		VariableDefinition vd = _ownerFlow.getFlowVariables();
		// Registering last means field events arrive only after _startComponent and _ownerFlow are
		// set, which fieldChanged relies on.
		vd.addFieldDefinitionListener(this);
	}

	/**
	 * BaseObjectAdapter의 MethodRemove 이벤트를 overriding.
	 */
	public void removed(BaseObjectEvent e) {
		// _ownerFlow is null if removed runs before added, or runs a second time, since destroyed
		// also calls it.
		if(_ownerFlow != null) {
			VariableDefinition vd = _ownerFlow.getFlowVariables();
			vd.removeFieldDefinitionListener(this);
		}
		_ownerFlow = null;
		_startComponent = null;
	}

	/**
	 * BaseObjectAdapter의 MethodDestroyed 이벤트를 overriding.
	 */
	public void destroyed(BaseObjectEvent e) {
		removed(e);
	}

	/**
	 * BaseObjectAdapter의 MethodLoaded 이벤트를 overriding.
	 */
	public void loaded(BaseObjectEvent e) {
		// Does nothing before added has run or after removed.
		if(_startComponent == null || _ownerFlow == null)
			return;

		CategoryProperty paramProp = (CategoryProperty)_startComponent.getAdditionalProperty("Argument");
		if(paramProp == null)
			return;

		// Fields에서 Parameter Access Modifier 변수를 Item 목록으로 변환.
		VariableDefinition vd = _ownerFlow.getFlowVariables();
		for(int i=0; i<vd.size(); i++) {
			Variable v = (Variable)vd.getField(i);
			if(v.getAccessSpecifier() == 1) {
				// Matching by variable name reuses items already saved in the property; only a
				// missing one is created with the variable's name and type.
				CategoryItem item = paramProp.getItemByKey(v.getName());
				if(item == null) {
					String name = v.getName();
					String type = v.getType().toString();

					item = paramProp.createNewItem();
					item.setValue("Name", name);
					item.setValue("Type", type);
					paramProp.addItem(item);
				}
				_fieldMap.put(v.getId(), item);
			}
		}
	}

	/**
	 * FieldDefinitionListener 메소드 구현.
	 */
	public void fieldChanged(FieldDefinitionEvent e) {
		CategoryProperty argumentProp = (CategoryProperty)_startComponent.getAdditionalProperty("Argument");
		if(argumentProp == null)
			return;

		switch(e.getId()) {
		// Case 1 only renames the mapped item, keeping its type and position; a variable with no
		// mapped item is ignored.
		case 1:
			Variable v = (Variable)e.getField();
			CategoryItem item = (CategoryItem)_fieldMap.get(v.getId());
			if(item != null)
				item.setValue("Name", v.getName());
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 9:
		case 31:
			// Events of series type 2 leave the list untouched.
			if(e.getSeriesType() != 2)
				replaceParam(argumentProp, (VariableDefinition)e.getFieldDefinition());
			break;
		}
	}

	/**
	 * Rebuilds the list in variable order, looking items up in _fieldMap by id, creating missing
	 * ones and updating changed names or types. For example, variables x, y, z with specifiers 1,
	 * 0, 1 give items [x, z]; an item whose variable leaves specifier 1 drops from the list but
	 * stays mapped, so it is reused if the variable returns.
	 */
	private void replaceParam(CategoryProperty argumentProp, VariableDefinition vd) {
		argumentProp.getItemList();
		List newList = new ArrayList(vd.size());
		for(int i=0; i<vd.size(); i++) {
			Variable v = (Variable)vd.getField(i);
			if(v.getAccessSpecifier() == 1) {
				String name = v.getName();
				String type = v.getType().toString();

				CategoryItem item = (CategoryItem)_fieldMap.get(v.getId());
				if(item == null) {
					item = argumentProp.createNewItem();
					item.setValue("Name", name);
					item.setValue("Type", type);
					_fieldMap.put(v.getId(), item);
				}
				else {
					if(!name.equals(item.getValue("Name")))
						item.setValue("Name", name);
					if(!type.equals(item.getValue("Type")))
						item.setValue("Type", type);
				}
				newList.add(item);
			}
		}
		argumentProp.setItemList(newList);
	}
}
