/*
 * Builds undoable edits that replay a category item change on both the category property and the
 * output connector's stream variables. createUndo picks the edit from the event id. AddCommand
 * inserts or removes an item at a fixed index together with its same-named field, RemoveCommand
 * runs those two steps in the opposite direction, and ChangeCommand sets one item value and
 * mirrors name and type changes onto the matching field. Each undo and redo first calls the
 * AbstractUndoableEdit method, which throws when the edit cannot be undone or redone.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class HttpStartCategoryPropertyCommand {

	// Factory method
	public static UndoableEdit createUndo(CategoryPropertyEvent evt, ComponentOutputConnector c) {
		UndoableEdit ue = null;
		
		// 2: 追加, 3: 削除, 1: 変更
		if (evt.getId() == 2) {
			ue = new AddCommand(evt.getCategoryProperty(), evt.getItem(), c, evt.getIndex());
		}
		else if (evt.getId() == 3) {
			ue = new RemoveCommand(evt.getCategoryProperty(), evt.getItem(), c, evt.getIndex());
		}
		else if (evt.getId() == 1) {
			ue = new ChangeCommand(evt.getItem(), c, evt.getPropertyName(),
					evt.getOldValue(), evt.getNewValue());
		}

		// Any other id yields null.
		return ue;
	}
	
	public static abstract class AbstractCommand extends AbstractUndoableEdit {
		protected CategoryItem _item = null;
		/**
		 * Connector whose stream variables follow the item. When its stream variables are null,
		 * every command skips that part.
		 */
		protected ComponentOutputConnector _con = null;
		
		public AbstractCommand(CategoryItem i, ComponentOutputConnector con) {
			_item = i;
			_con = con;
		}
	}

	public static class AddCommand extends AbstractCommand {
		private CategoryProperty _prop = null;
		private int _index = -1;
		
		public AddCommand(CategoryProperty p, CategoryItem i, ComponentOutputConnector c, int idx) {
			super(i, c);
			_prop = p;
			_index = idx;
		}

		// add item
		protected void _add() {
			// The item goes back at the index recorded from the event, and a field is created for
			// it.
			_prop.addItem(_item, _index);

			// StreamVariablesに登録
			FieldDefinition sv = _con.getStreamVariables();
			if (sv != null) {
				CategoryProperty.createField(_item, sv);
			}
		}

		// remove item
		protected void _remove() {
			// The name is read before removal and then used to find the field to drop.
			String name = _item.getName();
			_prop.removeItem(_index);

			// StreamVariablesから削除
			FieldDefinition sv = _con.getStreamVariables();
			if (sv != null) {
				sv.remove(sv.getField(name));
			}
		}
		
		public void undo() throws CannotUndoException {
			super.undo();
			_undoItem();
		}

		// reverse the add
		protected void _undoItem() {
			_remove();
		}

		public void redo() throws CannotRedoException {
			super.redo();
			_redoItem();
		}

		// redo the add
		protected void _redoItem() {
			_add();
		}
	}
	
	/**
	 * The empty hooks leave AddCommand.undo and redo doing only their state checks; undo then
	 * calls _add and redo calls _remove. For example, undoing the removal of an item at index 2
	 * puts it back at index 2 and recreates its field.
	 */
	public static class RemoveCommand extends AddCommand {
		private int _index = -1;
		
		public RemoveCommand(CategoryProperty p, CategoryItem i, ComponentOutputConnector c, int idx) {
			super(p, i, c, idx);
		}

		// the item is added back in undo below
		protected void _undoItem() {
		}

		// the item is removed again in redo below
		protected void _redoItem() {
		}

		public void undo() throws CannotUndoException {
			super.undo();
			_add();
		}

		public void redo() throws CannotRedoException {
			super.redo();
			_remove();
		}
	}

	public static class ChangeCommand extends AbstractCommand {
		private String _name = null;
		private Object _ov = null;
		private Object _nv = null;

		public ChangeCommand(CategoryItem i, ComponentOutputConnector c, String name, Object ov, Object nv) {
			super(i, c);
			
			_name = name;
			_ov = ov;
			_nv = nv;
		}

		// fieldに反映
		protected void _update(Object value) {
			// The item is updated first, and its field is then looked up by the item's name. Only
			// "Name" and "Type" reach the field; other property names change the item alone.
			_item.setValue(_name, value);

			// StreamVariablesに反映
			FieldDefinition sv = _con.getStreamVariables();
			if (sv != null) {
				Field fld = sv.getField(_item.getName());	//キーで検索する
				if (fld != null) {
					if ("Name".equals(_name)) {
						fld.setName(value.toString());
					}
					else if ("Type".equals(_name)) {
						fld.setType(FieldType.strToType(value.toString()));
					}
				}
			}
		}
		
		public void undo() throws CannotUndoException {
			super.undo();
			_update(_ov);
		}

		public void redo() throws CannotRedoException {
			super.redo();
			_update(_nv);
		}
	}
}
