/*
 * Wraps another Property and forwards every Property call to it unchanged, so a subclass can
 * override only the calls it needs to change. Decorators can wrap other decorators.
 * PropertyUtil.getNakedProperty follows getWrappedProperty down such a chain to the innermost
 * undecorated property, and PropertyGroup tests that property for its own type. Cloning copies the
 * whole chain instead of sharing the inner property.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.property.editor.PropertyRenderer;
import com.pelvonia.gui.property.event.PropertyChangeListener;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class PropertyDecorator implements Property, Cloneable {
	/**
	 * The wrapped property, which may itself be a decorator; set by the constructor and reassigned
	 * only on a fresh clone.
	 */
	private Property _prop;

	public PropertyDecorator(Property prop) {
		_prop = prop;
	}

	/**
	 * Goes down one level of the chain only; use PropertyUtil.getNakedProperty to reach the
	 * innermost property.
	 */
	public Property getWrappedProperty() {
		return _prop;
	}

	public String getName() {
		return _prop.getName();
	}

	public String getType() {
		return _prop.getType();
	}

	public String getDisplayName() {
		return _prop.getDisplayName();
	}

	public void setDisplayName(String name) {
		_prop.setDisplayName(name);
	}

	public PropertyHolder getOwner() {
		return _prop.getOwner();
	}

	public void setOwner(PropertyHolder owner) {
		_prop.setOwner(owner);
	}

	public Object getValue() {
		return _prop.getValue();
	}

	public UndoableEdit setValue(Object value) throws PropertyException {
		return _prop.setValue(value);
	}

	public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException {
		return _prop.setValue(value, canUndo);
	}

	public String getValueAsString() {
		return _prop.getValueAsString();
	}

	public UndoableEdit setValueAsString(String value) throws PropertyException {
		return _prop.setValueAsString(value);
	}

	public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException {
		return _prop.setValueAsString(value, canUndo);
	}

	public boolean isEditable() {
		return _prop.isEditable();
	}

	public void setEditable(boolean editable) {
		_prop.setEditable(editable);
	}

	public boolean isVisible() {
		return _prop.isVisible();
	}

	public void setVisible(boolean visible) {
		_prop.setVisible(visible);
	}

	public String getTooltip() {
		return _prop.getTooltip();
	}

	public void setTooltip(String tooltip) {
		_prop.setTooltip(tooltip);
	}

	public PropertyEditor getEditor() {
		return _prop.getEditor();
	}

	public void setEditor(PropertyEditor editor) {
		_prop.setEditor(editor);
	}

	public PropertyRenderer getRenderer() {
		return _prop.getRenderer();
	}

	public void setRenderer(PropertyRenderer renderer) {
		_prop.setRenderer(renderer);
	}

	/**
	 * <b>delegator implementation </b> Delegates to the decorated property.
	 */
	public Object getAdapter(Class clazz) {
		return _prop.getAdapter(clazz);
	}

	/**
	 * <b>delegator implementation </b> The decorated property is cloned as
	 * well.
	 */
	public Object clone() {
		try {
			// Object.clone makes a shallow copy whose _prop still points at the same wrapped
			// property, so the next line swaps in a clone of it; without that, a value set through
			// the copy would also change the original.
			PropertyDecorator ret = (PropertyDecorator) super.clone();
			ret._prop = (Property) _prop.clone();
			return ret;
		} catch (CloneNotSupportedException e) {
			// Not reached, because the class implements Cloneable, which is what Object.clone
			// checks.
			throw new IllegalStateException();
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		_prop.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		_prop.removePropertyChangeListener(l);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return _prop.getPropertyChangeListeners();
	}

	public void assign(Element el) {
		_prop.assign(el);
	}

	public void assignTo(Element el) {
		_prop.assignTo(el);
	}

	/**
	 * The argument is passed on as given; the wrapped property decides whether to unwrap it.
	 */
	public boolean valueEquals(Property prop) {
		return _prop.valueEquals(prop);
	}

	public Difference getDifference(Property prop) {
		return _prop.getDifference(prop);
	}
}
