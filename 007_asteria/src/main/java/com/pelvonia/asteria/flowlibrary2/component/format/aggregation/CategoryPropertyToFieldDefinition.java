/*
 * Rebuilds a component's output field definition when its category properties change.
 * createListener returns a listener. isTargetEvent decides whether an event matters.
 * createNewFieldDefinition then walks the Keys rows followed by the AggregationItem rows. Each row
 * becomes one field, so the output field order follows this order.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.plugin.CategoryToFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

public class CategoryPropertyToFieldDefinition extends CategoryToFieldDefinition {
	public CategoryPropertyListener createListener(String propertyName) {
		return new AggregationListener(propertyName);
	}
	
	public static class AggregationListener extends MyListener {

		public AggregationListener(String propteryName) {
			super(propteryName);
		}

		protected Field createUpdatedField(Field currentField, CategoryItem item, FieldDefinition fd) {
			Field newField = (Field) currentField.clone(true);
			newField.setName(item.getName());
			newField.setType(getFieldType(item));
			return newField;
		}

		protected Field createNewField(CategoryItem item, FieldDefinition fd) {
			return fd.createField(item.getName(), getFieldType(item));
		}
		
		/**
		 * Rows owned by the AggregationItem category yield DECIMAL fields, matching the decimal
		 * results of the calculators. Rows from any other category, such as Keys, stay STRING.
		 */
		private FieldType getFieldType(CategoryItem item) {
			switch (item.getOwner().getName()) {
			case "AggregationItem":
				return FieldType.DECIMAL;
			default:
				return FieldType.STRING;
			}
		}
		
		/**
		 * Events 2 and 3 always trigger a rebuild. Event 1 triggers one only when the changed
		 * property is the key property, which is "Name" when none is set. Any other id is ignored.
		 */
		protected boolean isTargetEvent(CategoryPropertyEvent e) {
			switch (e.getId()) {
			case 2:
			case 3:
				return true;		
			case 1:
				CategoryProperty prop = e.getCategoryProperty();
				String key = prop.getKeyProperty() != null ? prop.getKeyProperty().getName() : "Name";
				return key.equals(e.getPropertyName());
			}
			
			return false;
		}

		protected FieldDefinition createNewFieldDefinition(CategoryPropertyEvent e, Component c, FieldDefinition fd) {
			FieldDefinition fd2 = new FieldDefinition();
			
			String[] properties = { "Keys", "AggregationItem" };
			int index = 0;
			for (int i = 0; i < properties.length; i++) {
				CategoryProperty prop = (CategoryProperty) c.getAdditionalProperty(properties[i]);
				if (prop == null) {
					continue;
				}
						
				// Rows are processed in order: Keys rows first, then AggregationItem rows.
				for (int j = 0; j < prop.getRowCount(); j++, index++) {
					CategoryItem item = prop.getItem(j);			
					String name = item.getName();
					String oldName = name;
					if (e.getCategoryProperty() == prop && e.getId() == 1 && e.getIndex() == j) {
						// 改名の場合は新旧プロパティ名比較
						oldName = (String) e.getOldValue();
					}
					
					// An existing field is found by its old name. It is then cloned with the new
					// name and type, so a renamed row keeps its other settings instead of becoming
					// a blank field.
					Field f = fd.getField(oldName);
					if (f != null) {
						fd2.add(createUpdatedField(f, item, fd2));
					} else {
						fd2.add(createNewField(item, fd2));
					}
				}
			}
			
			return fd2;
		}
	}
}
