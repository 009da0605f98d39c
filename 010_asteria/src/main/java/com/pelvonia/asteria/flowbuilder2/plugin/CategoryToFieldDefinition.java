/*
 * Keeps a component's output field definition in step with the rows of one category property.
 * setup reads the property's name from the setup element. created and cloned attach a listener to
 * that property, and destroyed detaches it. On each relevant event, the listener builds a new
 * field definition with one field per row, reusing existing fields by name so that their settings
 * carry over. If the result differs, it imports the new definition into the default output
 * connector's defined stream definition and attaches the undo to the event. Events raised while an
 * undo is running are ignored, so replaying an undo does not start another rebuild.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CategoryToFieldDefinition extends BaseObjectAdapter implements MetaData {
	private static final String E_PROPERTY = "Property";
	private static final String A_NAME = "name";
	
	/**
	 * Holds the listener made in created so that destroyed removes that same object; it stays null
	 * when the property was not found.
	 */
	private CategoryPropertyListener _listener = null;
	private String _propertyName = null;
	
	/**
	 * Only the first Property child is used and later ones are ignored; with none, _propertyName
	 * stays null.
	 */
	public void setup(Element el) {
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (E_PROPERTY.equals(node.getLocalName())) {
				_propertyName = ((Element)node).getAttribute(A_NAME);
				break;
			}
		}
	}
	
	/**
	 * Always throws, so no copy of this plugin can be made through clone.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	
	/**
	 * A cloned component gets a listener registered the same way as a newly created one.
	 */
	public void cloned(BaseObjectCloneEvent e) {
		created(e);
	}
	
	public void created(BaseObjectEvent e) {
		Component c = (Component)e.getBaseObject();
		
		CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty(_propertyName);
		if (prop != null) {
			// createListener is the hook through which a subclass can supply its own MyListener
			// variant.
			_listener = createListener(_propertyName);
			prop.addCategoryPropertyListener(_listener);
		}
	}
	
	public void destroyed(BaseObjectEvent e) {
		Component c = (Component)e.getBaseObject();
		
		CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty(_propertyName);
		if (prop != null) {
			// Removes the listener stored by created; if the property is absent nothing is done.
			prop.removeCategoryPropertyListener(_listener);
		}
	}

	
	public CategoryPropertyListener createListener(String propertyName) {
		return new MyListener(propertyName);
	}
	
	public static class MyListener implements CategoryPropertyListener {
		private String _propertyName;
		
		public MyListener(String propteryName) {
			_propertyName = propteryName;
		}
		
		public void itemAdded(CategoryPropertyEvent e) {
			process(e);
		}

		public void itemRemoved(CategoryPropertyEvent e) {
			process(e);
		}

		public void propertyChanged(CategoryPropertyEvent e) {
			process(e);
		}
		
		/**
		 * Order matters: the undo check and the event filter run first, and only then is the new
		 * definition built, compared and imported.
		 */
		protected void process(CategoryPropertyEvent e) {
			UndoManager um = UndoManager.getCurrentUndoManager();
			if ((um != null) && (um.inProcess())) return; // undo実行中チェック

			if (! isTargetEvent(e)) return;
			
			Component c = (Component)e.getCategoryProperty().getOwner();
			ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
			FieldDefinition fd = con.getDefinedStreamDefinition().getFieldDefinition();
			FieldDefinition fd2 = createNewFieldDefinition(e, c, fd);
			
			// Comparing first means an event that changes nothing adds no undo step.
			if (fd.equals(fd2)) return; // 差が無いので処理中止
			
			// The undo returned by the import is attached to the triggering event.
			e.addUndo(fd.importFieldDefinition(fd2, true, null));
		}
		
		/**
		 * The new field definition, one field per row of the watched category (a subclass may take
		 * several categories).
		 */
		protected FieldDefinition createNewFieldDefinition(CategoryPropertyEvent e, Component c, FieldDefinition fd) {
			FieldDefinition fd2 = new FieldDefinition();
			
			// The category is looked up on the component by the configured name; when it is
			// absent, an empty definition is returned.
			CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty(_propertyName);
			if (prop != null) {
				for (int i = 0; i < prop.getRowCount(); i++) {
					CategoryItem item = prop.getItem(i);
					String name = item.getName();
					
					String oldName = name;
					// For an id 1 event on this row's key column, the lookup uses the event's old value
					// instead of the current name, so a renamed row still finds its existing field.
					if (e.getCategoryProperty() == prop && e.getId() == 1 && e.getIndex() == i
							&& ! "Type".equals(e.getPropertyName())) {
						// プロパティが書き換えられた
						oldName = (String)e.getOldValue();
					}
					
					// Example: renaming row i from "A" to "B" looks up "A" through the old value,
					// and createUpdatedField clones that field and renames it "B", keeping its
					// other settings; an unmatched name gets a fresh field.
					Field f = fd.getField(oldName);
					if (f != null) {
						// 同一名のフィールドが存在している
						fd2.add(createUpdatedField(f, item, fd2));
					} else {
						// 新規のフィールド
						fd2.add(createNewField(item, fd2));
					}
				}
			}
			return fd2;
		}
		
		protected String getPropertyName() {
			return _propertyName;
		}
		
		/**
		 * fd here is the new definition being built. The type starts as STRING, is replaced by the
		 * row's Type value parsed with strToType, and falls back to STRING when parsing yields
		 * null or fd does not accept the type.
		 */
		protected Field createUpdatedField(Field currentField, CategoryItem item, FieldDefinition fd) {
			Field newField = (Field)currentField.clone(true);
			
			FieldType ft = FieldType.STRING;
			Object type = item.getValue("Type");
			if (type != null) ft = FieldType.strToType(type.toString());
			if ((ft == null) || (! fd.isAcceptType(ft))) ft = FieldType.STRING;
			
			newField.setName(item.getName());
			newField.setType(ft);
			return newField;
		}
		
		/**
		 * New rows get their field from CategoryProperty.createField, built against the new
		 * definition.
		 */
		protected Field createNewField(CategoryItem item, FieldDefinition fd) {
			return CategoryProperty.createField(item, fd);
		}
		
		/**
		 * Id 1 counts only when the changed column is the key column ("Name" when there is no key
		 * property) or "Type"; ids 2 and 3 always count, and any other id is ignored. For example,
		 * an id 1 edit to a "Comment" column returns false, so no rebuild happens.
		 */
		protected boolean isTargetEvent(CategoryPropertyEvent e) {
			// 監視対象の event らしい ?
			switch (e.getId()) {
			case 1:
				{
					CategoryProperty prop = e.getCategoryProperty();
					String key = "Name";
					if (prop.getKeyProperty() != null) key = prop.getKeyProperty().getName();
					if (key.equals(e.getPropertyName()) || "Type".equals(e.getPropertyName())) return true;
				}
				break;
			case 2:
			case 3:
				return true;
			}
			return false;
		}
	}
}
