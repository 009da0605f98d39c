package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.command.CategoryItemAddCommand;
import com.pelvonia.asteria.flowbuilder2.command.CategoryItemChangeCommand;
import com.pelvonia.asteria.flowbuilder2.command.CategoryItemRemoveCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.event.LinkEvent;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.MetaData;

import java.util.List;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

 /*--------------------------------------------------------------------------
 * Share category item with component connector field.
 * When the link was connected, the fields of the linked stream definition are
 * added in component's property category.
 * 
 * [plugins.xml sample]
 * <Plugin class="com.pelvonia.asteria.flowbuilder2.plugin.CategorySynchronizer" target="Parameter">
 * <CategoryItem>
 *   <Key name="Name" caption="Parameter name" editor="String"/>
 *   <Type name="Type" caption="Parameter type" editor="Type"/>
 * </CategoryItem>
 * </Plugin>
 *--------------------------------------------------------------------------
 */
 public class CategorySynchronizer extends BaseObjectAdapter implements MetaData, Cloneable {

	/**
	 * This class handled StreamDefinition's Field add/remove operation.
	 * When the position of field was change, the March will keep.
	 */
	 public class FieldDefinitionChangeHandler implements FieldDefinitionListener {
		
		private FieldDefinition _prev_field_def;
		private CategoryProperty _category_prop = null;
		 
		public FieldDefinitionChangeHandler(FieldDefinition fld_def, CategoryProperty mod) {
			_prev_field_def = (FieldDefinition)fld_def.clone();
			_category_prop = mod;
		}

		public void fieldChanged(FieldDefinitionEvent e) {
			doEvent(e);
		}

		private void doEvent(FieldDefinitionEvent e) {

			// Category rows are kept index-for-index with field positions, so the event's field
			// index is used directly as the row index.
			switch (e.getId()) {
			case 1:
				fieldNameChange(e);
				break;
			case 2:
					fieldTypeCheange(e);
					break;
			case 3:
					addFieldEvent(e);
					break;
			case 4:
					//フィールド削除→対応するCategoryItemも削除する
					deleteFieldEvent(e);
					break;
			case 5:
			case 6:
					//フィールドの位置が変わったので対応するCategoryItemも同じ行数に移動する
					fieldMove(e);
				break;
			case 9:
					// すべてのカテゴリを削除してから
					// フィールドをすべて追加します。
					structureChange(e);
				break;
			case 101:
				instanceChanged(e);
				break;
			default:
				return;
			}
			
			// Unknown ids return before this point, so the snapshot only advances after a handled
			// event.
			_prev_field_def = (FieldDefinition)e.getFieldDefinition().clone();
		}
		
		private void addFieldEvent(FieldDefinitionEvent e) {
			addField(e, e.getField(), e.getFieldIndex());
		}

		private void addField(FieldDefinitionEvent e, Field fld, int idx) {
			CategoryItem additem = _category_prop.createNewItem();
			additem.setValue(_category_key_field, fld.getName());
			additem.setValue(_category_type_field, fld.getType().toString());
			_category_prop.addItem(additem, idx);
			
			// cimmand for undo manager.
			CategoryItemAddCommand undo = new CategoryItemAddCommand(_category_prop, additem, idx);
			// Each category change is added to the event's own undo, so it is undone together with
			// the field change that caused it.
			e.addUndo(undo);
		}
		
		private void fieldNameChange(FieldDefinitionEvent e) {
			fieldChange(e, _category_key_field, e.getField().getName());
		}
		
		private void fieldTypeCheange(FieldDefinitionEvent e) {
			fieldChange(e, _category_type_field, e.getField().getType().toString());
		}
		
		private void fieldChange(FieldDefinitionEvent e, String colname, String new_val) {
			CategoryItem moditem = _category_prop.getItem(e.getFieldIndex());
			// The old value is read before setValue so the change command can restore it.
			Object old_val = moditem.getValue(colname);
			moditem.setValue(colname, new_val);

			// cimmand for undo manager.
			CategoryItemChangeCommand undo = new CategoryItemChangeCommand(
					moditem, colname, old_val, new_val);
			e.addUndo(undo);
		}
		

		private void fieldMove(FieldDefinitionEvent e) {
			FieldDefinition new_fd = e.getFieldDefinition();
			int up_idx = 0,down_idx=0;
			boolean done_event_flag = false;
			for(int kk=0 ; kk < new_fd.size(); kk++) {
				Field fd = new_fd.getField(kk);
				for(int row=kk; row == kk && row + 1 < _category_prop.getRowCount(); row++) {
					if(_category_prop.getItem(row).getName().equals(fd.getName())) {
					}
					else {
						down_idx = row;
						up_idx = row + 1;

						UndoableEdit undocmd = _category_prop.swap(down_idx, up_idx);
						// cimmand for undo manager.

						done_event_flag = true;
						e.addUndo(undocmd);
						break;
					}
				}
				if(done_event_flag) {
					return;
				}
			}
		}

		private void deleteFieldEvent(FieldDefinitionEvent e) {
			// cimmand for undo manager.
			CategoryItemRemoveCommand undo = new CategoryItemRemoveCommand(
					_category_prop,
					_category_prop.getItem(e.getFieldIndex()), 
					e.getFieldIndex());
			e.addUndo(undo);
			_category_prop.removeItem(e.getFieldIndex());
		}
		
		private void clearCategoryItem(FieldDefinitionEvent e) {
			// One command per item is recorded, walking from the last row to the first, before
			// clearItems empties the property.
			for(int row = _category_prop.getRowCount() - 1; row >= 0; row--) {
				// cimmand for undo manager.
				CategoryItemRemoveCommand undo = new CategoryItemRemoveCommand(_category_prop,
					_category_prop.getItem(row), row);
				e.addUndo(undo);
			}
			_category_prop.clearItems();
		}
		
		private void structureChange(FieldDefinitionEvent e) {
			// 構造が変わったのです。
			// 現在のカテゴリ項目を削除してからフィールドですべて追加します。
			clearCategoryItem(e);
			FieldDefinition fd = e.getFieldDefinition();
			for(int jj=0;jj<fd.size();jj++) {
				addField(e,fd.getField(jj),jj);
			}
		}
		
        private void instanceChanged(FieldDefinitionEvent e) {
            // 構造が変わったのです。
            // 現在のカテゴリ項目を削除してから、フィールド定義を
            //  copy 後の(new)の項目ですべて追加します。
            clearCategoryItem(e);
            // Rebuilds from the event's new definition rather than from getFieldDefinition, which
            // structureChange uses.
            FieldDefinition fd = e.getNewFieldDefinition();
            for(int jj=0;jj<fd.size();jj++) {
				addField(e,fd.getField(jj),jj);
			}
        }

	}

	 private String _target_category_name = null;
	 private String _category_key_field = null;
	 private String _category_type_field = null;
	 private static final String _attribute_category = "target";
	 private static final String _attribute_field_clear = "fieldclear";
	 private static final String _node_tag_name = "CategoryItem";
	 private static final String _node_field_key = "Key";
	 private static final String _node_field_type = "Type";

     /**
      * Holds only the most recently registered handler. Removal on unlink uses this same
      * reference.
      */
     private FieldDefinitionChangeHandler _delete_handler = null;
     private boolean _category_field_clear = false;
	
	/**
	 * Reads the plugin settings from the plugin element.
	 * @param el plugin element
	 */
	public void setup(Element el) {
		// attribute setting
		_target_category_name = el.getAttribute(_attribute_category);
		// Only "true", in any case, turns clearing on. A missing attribute or any other value
		// leaves it off.
		if("true".equalsIgnoreCase(el.getAttribute(_attribute_field_clear))) {
			_category_field_clear = true;
		}

		// targetカテゴリの中の_node_field_keyと_node_field_typeで定義されている
		// 次のフィールド名称を抽出する。
		// <Key name="Name" caption="Parameter name" editor="String"/>
		//
		NodeList ndlist = el.getChildNodes();
		// check parameter nodes
		for(int itm = 0; itm < ndlist.getLength(); itm++) {
			Node node = ndlist.item(itm);
			if(node.getNodeName().equals(_node_tag_name)) {
				
				NodeList list = node.getChildNodes();
				for(int ndcnt = 0; ndcnt < list.getLength(); ndcnt++) {
					Node categoryitem = list.item(ndcnt);
					if(categoryitem.getNodeName().equals(_node_field_key)) {
						_category_key_field = getNameAttribute(categoryitem);
					}
					if(categoryitem.getNodeName().equals(_node_field_type)) {
						_category_type_field = getNameAttribute(categoryitem);
					}
				}
			}
		}
		// value validate
		setDefaultValue();
	}

	private String getNameAttribute(Node node) {
		if(node.hasAttributes()) {
			// Key name="xxxx" caption="xxxx" editor="xxxx"
			Node atr = node.getAttributes().getNamedItem("name");
			if(atr != null) {
				return atr.getNodeValue();
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	private void setDefaultValue() {
		// set default value
		if(_category_key_field == null) {
			_category_key_field = "Name";
		}
		if(_category_type_field == null) {
			_category_type_field = "Type";
		}
	}
	
	public void linked(LinkEvent e) {
		doLinked(e);
	}

	public void unlinked(LinkEvent e) {
		doUnLinked(e);
	}

	// when the component pulled the new link, the new added fields in
	// component connector was added into category's item(targeted).
	//
	private void doLinked(LinkEvent e) {
		if(e == null) { return; }
		Component c = (Component)e.getObject();
		if (e.getLink().getEndConnector().getOwnerObject() != c) return;

		// When a file is opened the items are already restored. Only the listener is attached: no
		// rebuild and no undo edit.
		if(e.getBaseHolder().isLoading()) {
			// loding mode
			// open file operation 
			if(getCategoryPropertyFromLinkEvent(e) != null) {
				addFieldDefinitionListener(e, getCategoryPropertyFromLinkEvent(e));
			}
			return ;
		}
		// check undo manager transaction in progress
		UndoManager um = UndoManager.getCurrentUndoManager();
        // During undo or redo the items come back through the undo commands. The listener is
        // re-attached only when the component has the target category.
        if (um != null && um.inProcess()) {
			// undo/redo in progress
			// undo operation
			if(getCategoryPropertyFromLinkEvent(e) != null) {
				addFieldDefinitionListener(e, getCategoryPropertyFromLinkEvent(e));
			}
			return ;
		}
		// normal operation
		synchronizeCategory(e);
	}

	// remove link event
	private void doUnLinked(LinkEvent e) {
		if(e == null) { return; }
		Component c = (Component)e.getObject();
		if (e.getLink().getEndConnector().getOwnerObject() != c) return;

		// check undo manager transaction in progress
		UndoManager um = UndoManager.getCurrentUndoManager();
        if (um != null && um.inProcess()) {
			// undo/redo in progress
			removeFieldDefinitionListener(e);
			return ;
		}
		// normal operation
		initSynchronizeCategory(e);
	}
	
	/*
	 * Clean up when the component was unlinked
	 * check undo manager environment before call
	 */
	private void initSynchronizeCategory(LinkEvent e) {
		removeFieldDefinitionListener(e);

		// Items are cleared only when the fieldclear attribute enabled it.
		if(_category_field_clear) {
			CategoryProperty cprop = getCategoryPropertyFromLinkEvent(e);
			if(cprop != null) {
				CompoundEdit ce = new CompoundEdit();
				for(int row = cprop.getRowCount() - 1; row >= 0; row--) {
					ce.addEdit(new CategoryItemRemoveCommand(cprop, cprop.getItem(row), row));
				}
				ce.end();
				cprop.clearItems();
				UndoManager um = UndoManager.getCurrentUndoManager();
				if(um != null) {
					um.undoableEditHappened(new UndoableEditEvent(this, ce));
				}
			}
		}
	}
	
	private void addFieldDefinitionListener(LinkEvent e, CategoryProperty cprop) {
		//Get stream definition
		StreamDefinition sfd =
			getStreamFDfromLinkEventAtLinked(e);

		if(sfd != null) {
			//fieldDefinition
			FieldDefinition fld = sfd.getFieldDefinition();
			if(fld != null) {
				_delete_handler = new FieldDefinitionChangeHandler(fld,cprop);
				sfd.addFieldDefinitionListener(_delete_handler);
			}
		}
	}
	
    private void removeFieldDefinitionListener(LinkEvent e) {

        //Get stream definition
        StreamDefinition sfd =
            getStreamFDfromLinkEventAtUnLinked(e);
        if(sfd != null) {
		    sfd.removeFieldDefinitionListener(_delete_handler);
        }

    }
	
    private void synchronizeCategory(LinkEvent e) {
		e.getObject();
		
		// Get stream definition
		StreamDefinition sfd = getStreamFDfromLinkEventAtLinked(e);
		//fieldDefinition
		FieldDefinition fd = null;
		if(sfd != null) {
			fd = sfd.getFieldDefinition();
		}

		// Get category(targeted)
		CategoryProperty cprop = getCategoryPropertyFromLinkEvent(e);

		// Nothing happens unless the component has the target category and the link starts at a
		// component output with a field definition.
		if(cprop != null && fd != null) {
			// rebuild the category data from the stream definition's fields
			changeCategoryItem(cprop, fd);
			// Linked event handler for field defiton listener
			addFieldDefinitionListener(e,cprop);
		}
	}

	// when the component pulled the new link, the new added fields in
	// component connector was added into category's item(targeted).
	// StreamDefiniotn information will get from Link event object.
	// StreamDefinition get process was separated by start/end connector.
	//
	private StreamDefinition getStreamFDfromLinkEventAtLinked(LinkEvent e) {
		StreamDefinition sd;

		if(e.getLink().getStartConnector() instanceof ComponentOutputConnector) {
			ComponentOutputConnector con = 
					(ComponentOutputConnector)e.getLink().getStartConnector();
			sd = con.getStreamDefinition();
			return sd;
		}
		else {
			return null;
		}
	}

	// StreamDefinition of the link end connector, used when the link is removed.
	// StreamDefiniotn information will get from Link event object.
	// StreamDefinition get process was separated by start/end connector.
	//
	private StreamDefinition getStreamFDfromLinkEventAtUnLinked(LinkEvent e) {
		StreamDefinition sd;

		if(e.getLink().getEndConnector() instanceof ComponentInputConnector) {
			ComponentInputConnector con = 
					(ComponentInputConnector)e.getLink().getEndConnector();
			sd = con.getStreamDefinition();
			return sd;
		}
		else {
			return null;
		}
	}

	
	// Search target of target value object from BaseObject
	// If this category information was serached, This add/remove operation will do.
	// Other case if could not get Category property from category object,
	//  this plug-in will be ignored.
	private CategoryProperty getCategoryPropertyFromLinkEvent(LinkEvent e) {
		AdditionalPropertyInterface obj = null;

		BaseObject component = e.getObject();
		if(component == null) {
			// does not exist BaseObject
			return null;
		}
		obj = (component.getAdditionalProperty(_target_category_name));
		// A null or non-category additional property makes this plug-in ignore the component.
		if(obj instanceof CategoryProperty) {
			// this BaseObject has specific category
			return (CategoryProperty)(obj);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Copies the field structure into the category items. Each change is
	 * recorded in a compound edit that is passed to the undo manager.
	 * 
	 * @param category_prop
	 * @param fieldef
	 * @return added element count.
	 */
	private int changeCategoryItem(CategoryProperty category_prop, FieldDefinition fieldef) {
	    // This operation return the number that added category's row.
		int added_cnt = 0;
		CompoundEdit ce = null;
		// set coloumn data.
		// this functions copy field stucture to category item
		ce = new  CompoundEdit();
		List old_items = category_prop.getItemList();
		for(int row = category_prop.getRowCount() - 1; row >= 0; row--) {
			ce.addEdit(new CategoryItemRemoveCommand(category_prop, category_prop.getItem(row), row));
		}
		category_prop.clearItems();
		//add field definition
		for(int fld=0; fld<fieldef.size(); fld++) {
			Field field = fieldef.getField(fld);
			int old_idx = getIndexOfCategory(old_items, field.getName());	
			CategoryItem citem = null;
			// An index equal to the old item count means no old item has that name, so a new item
			// is made.
			if(old_idx == old_items.size()) {
				// add new element.
				citem = createCategoryItem(category_prop, field);
				added_cnt++;
				}
			else {
				citem = (CategoryItem)old_items.remove(old_idx);
				// undo support
				ce.addEdit(new CategoryItemChangeCommand(citem, _category_key_field, 
						citem.getValue(_category_key_field), field.getName()));

				ce.addEdit(new CategoryItemChangeCommand(citem, _category_type_field, 
						citem.getValue(_category_type_field), field.getType().toString()));
				setCategoryItemValue(citem,field.getName(),field.getType().toString());
			}
			int add_idx = category_prop.getRowCount();
			category_prop.addItem(citem, add_idx);

			// undo support
			ce.addEdit(new CategoryItemAddCommand(category_prop, citem, add_idx));
		}
		ce.end();

		// put Undoable edit into UndoManager
		UndoManager um  = UndoManager.getCurrentUndoManager();
		if(um != null) {
			um.undoableEditHappened(new UndoableEditEvent(this, ce));
		}
		
		// 処理された追加item数を返します。
		return added_cnt;
	}

	/**
	 * Search field name from category property.
	 * If the prameter CategoryItem had same name, return item num, if not return 
	 * added item num.
	 *  
	 * @param items
	 * @param field_name
	 * @return index of the matching item, or the item count if none matches
	 */
	private int getIndexOfCategory(List items, String field_name) {
		int add_idx = 0;
		// Returns the first item whose name matches. For example, with 3 items and no match it
		// returns 3, which the caller treats as "new item".
		add_idx = items.size();
		
		for(int col = 0; col < items.size(); col++) {
			if(field_name.equals(((CategoryItem)items.get(col)).getName())) {
				add_idx = col;
				break;
			}
	}	
		return add_idx;	
	}
	
	private CategoryItem createCategoryItem(CategoryProperty cprop, Field field) {
		CategoryItem citem = cprop.createNewItem();

		//parameter name
		setCategoryItemValue(citem, field.getName(), field.getType().toString());
		return citem;
	}
	
	
	private void setCategoryItemValue(CategoryItem citem, String key, String type) {
		citem.setValue(_category_key_field, key);
		citem.setValue(_category_type_field, type);
	}

	/**
	 * Object.clone copies fields shallowly, so a clone shares the handler reference and the
	 * configured name strings.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}
	
}
