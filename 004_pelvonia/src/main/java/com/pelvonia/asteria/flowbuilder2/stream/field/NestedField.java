/*
 * Base for fields in a nested definition, adding a repeat flag, a depth, an optional label and an
 * expanded state. setRepeat and setLabel copy the old state with getAsNewField before changing
 * anything. They wrap the change in a NestedFieldChangeCommand, and when an owner exists, its
 * fireEvent may replace that command (22 for repeat, 23 for label). A change to the same value
 * returns null. Depth and expanded state are plain setters with no undo.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.stream.command.NestedFieldChangeCommand;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public abstract class NestedField extends Field {
	private static final String STR_REPEAT = "repeat";
	private static final String STR_DEPTH  = "depth";
	private static final String STR_LABEL = "label";

	protected boolean _repeat = false;
	protected String _label = null;
	
	private int _depth = 0;
	private boolean _bExpand = true;
	
	NestedField(String name, FieldType type, boolean repeat, int depth) {
		super(name, type);
		_depth = depth;
		_repeat = repeat;
	}
	
	/**
	 * Copies only the base Field data; repeat, depth and label keep their defaults.
	 */
	NestedField(Field field) {
		super(field);
	}
	
	NestedField(NestedField field) {
		super(field);
		_repeat = field.isRepeat();
		_depth = field.getDepth();
		_label = field.getLabel();
	}
	
	protected abstract NestedField getAsNewField();
	
	public int getDepth() {
		return _depth;
	}

	void setDepth(int depth) {
		_depth = depth;
	}
	
	public boolean isRepeat() {
		return _repeat;
	}
 
	public UndoableEdit setRepeat(boolean repeat) {
		if (_repeat == repeat)
			return null;

		// The copy must be taken before the assignment so that the command still holds the old
		// value.
		NestedField old = getAsNewField();
		_repeat = repeat;

		UndoableEdit undo = new NestedFieldChangeCommand(this, old, repeat);
		if (_owner != null) {
			undo = _owner.fireEvent(22, this, undo, Boolean.valueOf(old.isRepeat()));
		}
		
		return undo;
	}
	
	public String getLabel() {
		return _label;
	}
	
	public UndoableEdit setLabel(String label) {
		if (_label == null) {
			if (label == null) {
				return null;
			}
		} else if (_label.equals(label)) {
			return null;
		}

		NestedField old = getAsNewField();
		_label = label;
		
		UndoableEdit undo =  new NestedFieldChangeCommand(this, old, label);
		if (_owner != null) {
			undo = _owner.fireEvent(23, this, undo, old.getLabel());
		}

		return undo;
	}

	public boolean isExpand() {
		return _bExpand;
	}
	
	public void setExpand(boolean expand) {
		_bExpand = expand;
	}

	public void assignTo(Element el) {
		super.assignTo(el);
		// repeat is written only when true, depth is always written, and label only when it is
		// set.
		if (_repeat)
			el.setAttribute(STR_REPEAT, Boolean.toString(_repeat));
		el.setAttribute(STR_DEPTH, Integer.toString(_depth));
		if (_label != null) {
			el.setAttribute(STR_LABEL, _label);
		}
	}
	
	public void assign(Element el) {
		super.assign(el);
		// A missing repeat attribute reads as false. A missing or non-numeric depth keeps the
		// current depth, and an empty label keeps the current label rather than clearing it.
		_repeat = Boolean.valueOf(el.getAttribute(STR_REPEAT));
		try {
			_depth = Integer.parseInt(el.getAttribute(STR_DEPTH));
		} catch (NumberFormatException e) {}
		String label = el.getAttribute(STR_LABEL);
		if (label.length() > 0) {
			_label = label;
		}
	}

	public boolean equalsIgnoreId(Field f) {
		if (super.equalsIgnoreId(f) == false)
			return false;
		// Reached only when the base fields match; the label comparison handles null on either
		// side.
		NestedField fx = (NestedField)f;
		return (_repeat==fx.isRepeat() && _depth==fx.getDepth() && (_label == null ? fx.getLabel()==null : _label.equals(fx.getLabel())));
	}
	
	public String getString(String name) {
		// These keys match the real column names that JSONFieldTableModel uses.
		if ("Repeat".equals(name)) {
			return Boolean.valueOf(isRepeat()).toString();
		} else if ("Label".equals(name)) {
			return getLabel();
		} else {
			return super.getString(name);
		}
	}
}
