package com.pelvonia.gui.property;

import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.property.editor.PropertyRenderer;
import com.pelvonia.gui.property.event.PropertyChangeListener;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * Property Interface definition.
 */
public interface Property
{
	/**
	 * Get property name.
	 */
	public String getName();

	/**
	 * Get property display name.
	 */
	public String getDisplayName();
	/**
	 * Set property display name.
	 */
	public void setDisplayName(String name);

	/**
	 * Get property type.
	 */
	public String getType();

	/**
	 * Get property holder.
	 */
	public PropertyHolder getOwner();
	/**
	 * Set property holder.
	 */
	public void setOwner(PropertyHolder owner);

	/**
	 * Get property value.
	 */
	public Object getValue();

	/**
	 * Set property value.
	 */
	public UndoableEdit setValue(Object value) throws PropertyException;

	/**
	 * Set property value. <br>
	 * When canUndo is true, the changes can be undone.
	 * @param canUndo allow undo
	 * @return UndoableEdit if canUndo is true, if canUndo is false, it always return null.
	 * See {@link javax.swing.undo.UndoableEdit UndoableEdit} for more details.
	 */
	public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException;

	/**
	 * Get property value as string.
	 */
	public String getValueAsString();

	/**
	 * Set property value as string.
	 */
	public UndoableEdit setValueAsString(String value) throws PropertyException;

	/**
	 * Set property value as string. <br>
	 * When canUndo is true, the changes can be undone. <br>
	 * For undoable property, See {@link #setValue(Object, boolean)}.
	 */
	public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException;

	/**
	 * checks if value is editable.
	 */
	public boolean isEditable();
	/**
	 * Set isEditable
	 */
	public void setEditable(boolean editable);

	/**
	 * checks if value is visible.
	 */
	public boolean isVisible();
	/**
	 * Set visible
	 */
	public void setVisible(boolean visible);

	/**
	 * Get Tooltip
	 */
	public String getTooltip();
	/**
	 * Set Tooltip
	 */
	public void setTooltip(String tooltip);


	/**
	 * Get property value editor.
	 */
	public PropertyEditor getEditor();
	/**
	 * Set property value editor.
	 */
	public void setEditor(PropertyEditor editor);

	/**
	 * Get property value renderer.
	 */
	public PropertyRenderer getRenderer();
	/**
	 * Set property value renderer.
	 */
	public void setRenderer(PropertyRenderer renderer);


	/**
	 * Get adapter
	 */
	public Object getAdapter(Class clazz);

	/**
	 * Get clone
	 */
	public Object clone();

	/**
	 * add property change listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);
	/**
	 * remove property change listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * get property change listener array
	 */
	public PropertyChangeListener[] getPropertyChangeListeners();


	/**
	 * Assigns property value with the element.
	 */
	public void assign(Element element);

    /**
     * Assigns property value to the element.
     */
    public void assignTo(Element element);


    /**
     * determines whether the value of property is equal to value of property p.
     */
    public boolean valueEquals(Property p);

    /**
     * determines difference with property
     */
    public Difference getDifference(Property p);


}
