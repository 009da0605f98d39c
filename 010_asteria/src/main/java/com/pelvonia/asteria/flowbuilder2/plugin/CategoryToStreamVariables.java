/*
 * Rebuilds a component's stream variables from several category properties plus a fixed list of
 * field names, all read from the setup element. created and cloned attach one shared listener to
 * each named property. They also give the default output connector an empty variables definition
 * when it has none, and destroyed detaches the listener. On each relevant event, the listener
 * builds a definition with the fixed fields first, then one field per category row whose name is
 * not yet taken. It imports that definition as an undoable change only when it differs from the
 * current one. Events raised during an undo run are skipped.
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
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.MetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CategoryToStreamVariables extends BaseObjectAdapter implements MetaData {
	private static final String E_PROPERTY = "Property";
	private static final String E_FIELD = "Field";
	private static final String A_NAME = "name";
	
	/**
	 * One listener instance serves every watched property, so destroyed can remove the same object
	 * from each.
	 */
	private MyListener _listener = new MyListener();
	
	/**
	 * Property names in configuration order; this order decides the order of category fields after
	 * the fixed ones.
	 */
	private List<String> _propList = new ArrayList<String>();
	/**
	 * Stays null until a Field element is read, and process then adds no fixed fields.
	 */
	private List<String> _fieldList = null;
	
	private static boolean isTarget(Node node, String name) {
		return (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName()));
	}

	/**
	 * Property and Field children may be interleaved, and each list keeps document order; any
	 * other child is skipped.
	 */
	public void setup(Element el) {
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (E_PROPERTY.equals(node.getLocalName())) {
				String propName = ((Element)node).getAttribute(A_NAME);
				_propList.add(propName);
			} else if (E_FIELD.equals(node.getLocalName())) {
				String fieldName = ((Element)node).getAttribute(A_NAME);
				if (_fieldList == null) _fieldList = new ArrayList<String>();
				_fieldList.add(fieldName);
			}
		}
	}
	
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public void cloned(BaseObjectCloneEvent e) {
		created(e);
	}
	
	public void created(BaseObjectEvent e) {
		Component c = (Component)e.getBaseObject();

		for (int i = 0; i < _propList.size(); i++) {
			CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty(_propList.get(i));
			if (prop != null) {
				prop.addCategoryPropertyListener(_listener);
			}
		}
		
		ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
		if (con != null) {
			// process calls getField and equals on this definition, so one is created here when
			// the connector has none.
			if (con.getStreamVariables() == null) {
				con.setStreamVariables(new FieldDefinition());
			}
		}
	}
	
	public void destroyed(BaseObjectEvent e) {
		Component c = (Component)e.getBaseObject();
		
		for (int i = 0; i < _propList.size(); i++) {
			CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty(_propList.get(i));
			if (prop != null) {
				prop.removeCategoryPropertyListener(_listener);
			}
		}
	}
	
	
	private class MyListener implements CategoryPropertyListener {
		
		public void itemAdded(CategoryPropertyEvent e) {
			process(e);
		}

		public void itemRemoved(CategoryPropertyEvent e) {
			process(e);
		}

		public void propertyChanged(CategoryPropertyEvent e) {
			process(e);
		}
		
		private void process(CategoryPropertyEvent e) {
			UndoManager um = UndoManager.getCurrentUndoManager();
			if ((um != null) && (um.inProcess())) return; // undo実行中チェック

			if (! isTargetEvent(e)) return;
			
			Component c = (Component)e.getCategoryProperty().getOwner();
			ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
			FieldDefinition fd = con.getStreamVariables();
			// The new definition is built from scratch: fixed fields first, then category rows.
			FieldDefinition fd2 = new FieldDefinition();
			
			// fixed fields
			if (_fieldList != null) {
				for (int i = 0; i < _fieldList.size(); i++) {
					String fieldName = _fieldList.get(i);
					
					// A fixed field that already exists is copied with its settings; otherwise a
					// new one is created by name.
					Field f = fd.getField(fieldName);
					if (f != null) {
						// 追加前の状態
						Field f2 = (Field)f.clone(true);
						fd2.add(f2);
					} else {
						// 未定義のフィールド => String で定義する
						fd2.add(fd2.createField(fieldName));
					}
				}
			}
			
			for (int i = 0; i < _propList.size(); i++) {
				CategoryProperty prop = (CategoryProperty)c.getAdditionalProperty(_propList.get(i));
				if (prop != null) {
					for (int j = 0; j < prop.getRowCount(); j++) {
						CategoryItem item = prop.getItem(j);
						String name = item.getName();
						// The first name wins: a row whose name is already in fd2, whether a fixed
						// field or an earlier row from any property, is skipped. Example: with
						// fixed field "id" and a row "id", only the fixed field remains.
						if (fd2.getField(name) == null) {
							String oldName = name;
							// For an id 1 event on this row, the old value is used for the lookup.
							// So renaming "x" to "y" finds field "x", and the clone is renamed
							// "y".
							if (e.getCategoryProperty() == prop && e.getId() == 1 && e.getIndex() == j) {
								// プロパティが書き換えられた
								oldName = (String)e.getOldValue();
							}
							
							Field f = fd.getField(oldName);
							if (f != null) {
								// 同一名のフィールドが存在している
								Field f2 = (Field)f.clone(true);
								f2.setName(name);
								fd2.add(f2);
							} else {
								// 新規のフィールド
								fd2.add(CategoryProperty.createField(item, fd2));
							}
						}
					}
				}
			}
			
			if (fd.equals(fd2)) return; // 差が無いので処理中止
			
			// The undo returned by the import is attached to the triggering event.
			e.addUndo(fd.importFieldDefinition(fd2, true, null));
		}
		
		/**
		 * Id 1 counts only when the key column changed ("Name" when there is no key property); ids
		 * 2 and 3 always count.
		 */
		private boolean isTargetEvent(CategoryPropertyEvent e) {
			// 監視対象の event らしい ?
			switch (e.getId()) {
			case 1:
				{
					CategoryProperty prop = e.getCategoryProperty();
					String key = "Name";
					if (prop.getKeyProperty() != null) key = prop.getKeyProperty().getName();
					if (key.equals(e.getPropertyName())) return true;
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
