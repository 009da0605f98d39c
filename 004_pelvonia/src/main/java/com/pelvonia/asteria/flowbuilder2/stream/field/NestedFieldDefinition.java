/*
 * Keeps a tree of fields as a flat list in pre-order, where each NestedField's depth places it
 * under the nearest earlier row one level shallower, and edits that tree by moving rows and
 * changing depths. A field plus every following deeper row forms its subtree, and each move or
 * indent method finds that span by scanning forward until a row is at or above the field's depth.
 * The move methods swap whole subtrees with a neighbouring sibling, while the branch methods shift
 * a subtree's depths by one. Each edit method checks its can-method first, returns null when
 * refused, and otherwise returns the undo edit as passed back by fireEvent.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.stream.command.FieldBranchMoveCommand;
import com.pelvonia.asteria.flowbuilder2.stream.command.FieldMoveCommand;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * 데이터 구조를 계층구조로 가지는 필드 리스트 정의 오브젝트를 위한 추상 클래스입니다.
 */
public abstract class NestedFieldDefinition extends FieldDefinition
{
	protected final static String A_NAME = "name";
	protected final static String A_TYPE = "type";
	protected final static String A_REPEAT = "repeat";
	protected final static String A_EXPANDED = "expanded";
	protected final static String A_LABEL = "label";
	
	public final static String COLNAME_REPEAT = "Repeat";
	public final static String COLNAME_LABEL = "Label";
	
	
	public NestedFieldDefinition(FieldType[] acceptTypes)
	{
		super(acceptTypes);
	}
	
	/**
	 * Allowed only when the row just above is at the same or a greater depth, so it belongs to a
	 * previous sibling's subtree; a shallower row above is the parent, meaning the field is
	 * already the first child.
	 */
	public boolean canMoveUp(Field field)
	{
		if(!super.canMoveUp(field)) return false;
		
		NestedField nestField = (NestedField)field;
		NestedField prev = (NestedField)getField(indexOf(nestField)-1); 
		
		return nestField.getDepth() <= prev.getDepth();
	}
	
	public UndoableEdit moveUp(Field field)
	{
		if(!canMoveUp(field)) return null;
		
		NestedField nestField = (NestedField)field;
		int idx = _list.indexOf(field);
		List<NestedField> subtree = new ArrayList<NestedField>(_list.size());
		subtree.add(nestField);
		for(int i=idx+1; i<_list.size(); i++)
		{
			NestedField next = (NestedField)_list.get(i);
			if(next.getDepth() <= nestField.getDepth()) break;
			subtree.add(next);
		}
		
		// Walks back from the field, collecting the previous sibling's subtree in reverse until it
		// reaches the sibling itself; idx ends at the sibling's row, where the rewrite starts.
		List<NestedField> above = new ArrayList<NestedField>(_list.size());
		while(idx > 0)
		{
			NestedField prev = (NestedField)_list.get(--idx);
			if(prev.getDepth() == nestField.getDepth())
			{
				above.add(prev);
				break;
			}
			above.add(prev);
		}
		
		// Writes the moved subtree, then the sibling's subtree, back over the same span, so the
		// list size never changes; e.g. A(1) A1(2) B(1) B1(2) with B moved up gives B B1 A A1.
		for(int i=0; i<subtree.size(); i++)
			_list.set(idx++, subtree.get(i));
		for(int i=above.size()-1; i>=0; i--)
			_list.set(idx++, above.get(i));
		
		UndoableEdit undo = new FieldMoveCommand(this, field, true);
		// 5: field moved up
		undo = fireEvent(5, field, _list.indexOf(field), undo, null);
		return undo;
	}
	
	/**
	 * Scans the rows after the field: a same-depth row before any shallower one is the next
	 * sibling and allows the move, while a shallower row or the end of the list (getField giving
	 * null) means the field is the last child.
	 */
	public boolean canMoveDown(Field field)
	{
		if(!super.canMoveDown(field)) return false;
		
		NestedField nestField = (NestedField)field;
		int idx = indexOf(nestField) + 1;
		NestedField next = (NestedField)getField(idx);
		while(next != null)
		{
			if(next.getDepth() < nestField.getDepth()) return false;
			if(next.getDepth() == nestField.getDepth()) return true;
			next = (NestedField)getField(++idx);
		}
		
		return false;
	}

	public UndoableEdit moveDown(Field field)
	{
		if(!canMoveDown(field)) return null;
		
		NestedField nestField = (NestedField)field;
		int idx = _list.indexOf(field);
		int idx2 = idx + 1;
		List<NestedField> subtree = new ArrayList<NestedField>(_list.size());
		List<NestedField> following = new ArrayList<NestedField>(_list.size());
		
		subtree.add(nestField);
		NestedField next;
		// Gathers the field's subtree; the first row at or above its depth is the next sibling and
		// starts the following list.
		while(idx2 < _list.size())
		{
			next = (NestedField)_list.get(idx2++);
			if(next.getDepth() <= nestField.getDepth()) 
			{
				following.add(next);
				break;
			}
			subtree.add(next);
		}
		
		// Adds the next sibling's descendants, stopping at the first row after that sibling's
		// subtree.
		while(idx2 < _list.size())
		{
			next = (NestedField)_list.get(idx2++);
			if(next.getDepth() <= nestField.getDepth()) 
			{
				break;
			}
			following.add(next);
		}
		
		// Writes the sibling's subtree, then the field's subtree, from the field's old index; e.g.
		// A(1) A1(2) B(1) with A moved down gives B A A1.
		for(int i=0; i<following.size(); i++)
			_list.set(idx++, following.get(i));
		for(int i=0; i<subtree.size(); i++)
			_list.set(idx++, subtree.get(i));
		
		UndoableEdit undo = new FieldMoveCommand(this, field, false);
		// 6: field moved down
		undo = fireEvent(6, field, _list.indexOf(field), undo, null);
		return undo;
	}
	
	/**
	 * Refuses the first row and any field at depth 1 or less, so outdenting never takes a field to
	 * depth 0.
	 */
	public boolean canBranchUp(Field field) 
	{
		int idx = _list.indexOf(field);
		if(idx <= 0) return false;

		NestedField nestField = (NestedField)field;
		return nestField.getDepth() > 1;
	}
	
	public UndoableEdit branchUp(Field field) 
	{
		if(!canBranchUp(field)) return null;
		
		CompoundEdit compound = null;
		// First moves the field below all its later siblings, so after outdenting it follows its
		// former parent's subtree instead of adopting those siblings; the moves and the depth
		// change go into one CompoundEdit so they undo together.
		if(canMoveDown(field)) {
			compound = new CompoundEdit();
			do {
				compound.addEdit(moveDown(field));
			} while(canMoveDown(field));
		}

		NestedField nestField = (NestedField)field;
		int idx = indexOf(field);
		// Lifts each descendant one level; the subtree bound uses the field's still-unchanged
		// depth, so the field itself is changed only after the loop.
		for(int i=idx+1; i<_list.size(); i++)
		{
			NestedField next = (NestedField)getField(i);
			if(next.getDepth() <= nestField.getDepth()) break;
			next.setDepth(next.getDepth() - 1);
		}
		nestField.setDepth(nestField.getDepth() - 1);

		UndoableEdit undo = new FieldBranchMoveCommand(this, nestField, true);
		if(compound != null) {
			compound.addEdit(undo);
			// end() closes the compound so no later edit is absorbed into it.
			compound.end();
			undo = compound;
		}
		// 7: field branch moved up
		undo = fireEvent(7, field, _list.indexOf(field), undo, null);
		return undo;
	}

	public NestedField getNestedField(int idx)
	{
		return (NestedField)_list.get(idx);
	}
	
	/**
	 * Requires the row above to be at the same or a greater depth, so a previous sibling exists to
	 * become the new parent.
	 */
	public boolean canBranchDown(Field field) 
	{
		int idx = _list.indexOf(field);
		if(idx <= 0) return false;

		NestedField nestField = (NestedField)field;
		NestedField prev = (NestedField)_list.get(--idx);
		if(prev == null) return false;
		if(prev.getDepth() >= nestField.getDepth()) return true;
		return false;
	}
	
	public UndoableEdit branchDown(Field field) 
	{
		if(!canBranchDown(field)) return null;

		NestedField nestField = (NestedField)field;
		int idx = indexOf(field);
		// Pushes the field and its subtree one level deeper; since the field sits after the
		// sibling's existing descendants, it becomes that sibling's last child.
		for(int i=idx+1; i<_list.size(); i++)
		{
			NestedField next = (NestedField)getField(i);
			if(next.getDepth() <= nestField.getDepth()) break;
			next.setDepth(next.getDepth() + 1);
		}
		nestField.setDepth(nestField.getDepth() + 1);

		UndoableEdit undo = new FieldBranchMoveCommand(this, nestField, false);
		// 8: field branch moved down
		undo = fireEvent(8, field, _list.indexOf(field), undo, null);
		return undo;
	}
	
	/**
	 * Only the next row needs checking, since in this order a child directly follows its parent; a
	 * field not in the list or on the last row gives false.
	 */
	public boolean hasChild(NestedField field)
	{
		int index = _list.indexOf(field);
		if(index == -1) return false;
		if(index == _list.size()-1) return false;
		NestedField next = (NestedField)_list.get(index+1);
		return next.getDepth() > field.getDepth();
	}

	/**
	 * Returns the nearest earlier row one level shallower, or null for the first row, a field not
	 * in the list, or when no such row exists.
	 */
	public NestedField getParent(NestedField field)
	{
		int index = _list.indexOf(field);
		if(index <= 0) return null;
		
		for(int i=index-1; i>=0; i--)
		{
			NestedField prev = (NestedField)_list.get(i);
			if(prev.getDepth() == field.getDepth()-1)
				return prev;
		}
		
		return null;
		
	}
	
	/**
	 * Returns the direct children of field: the following rows one level deeper, up to the next
	 * row at or above field's depth. Empty for a field not in this definition.
	 */
	public java.util.List<NestedField> getChildren(NestedField field)
	{
		java.util.List<NestedField> ret = new java.util.ArrayList<NestedField>();
		int index = _list.indexOf(field);
		if(index == -1) return ret;
		for(int i=index+1; i<_list.size(); i++)
		{
			NestedField next = (NestedField)_list.get(i);
			if(next.getDepth() <= field.getDepth()) break;
			// Deeper descendants are skipped without ending the scan, so grandchildren lying
			// between two children are passed over.
			if(next.getDepth() == field.getDepth()+1)
				ret.add(next);
		}
		return ret;
	}

}
