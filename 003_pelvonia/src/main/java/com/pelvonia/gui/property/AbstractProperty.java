/*
 * Base for typed GUI properties that each hold one value, notify listeners of changes and produce
 * undo edits. Subclasses convert their input in setValue and setValueAsString and pass the result
 * to doSetValue. doSetValue skips equal values and lets listeners veto before the change. It then
 * stores the value, notifies listeners afterwards and bundles any edits the listeners supply with
 * its own into one undoable edit. XML reading and writing, cloning and difference reports all use
 * the string form, so getValueAsString output must be accepted by setValueAsString or clone throws
 * IllegalStateException.
 */
package com.pelvonia.gui.property;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.property.editor.PropertyRenderer;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;

import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public abstract class AbstractProperty implements Property, Cloneable {

	public static final String PROPERTY_NSURI = "http://www.vendor.example/guitool/property"; //$NON-NLS-1$
	
	protected static final String ELEM_PROPERTY = "Property"; //$NON-NLS-1$
	protected static final String ATTR_TYPE = "type"; //$NON-NLS-1$
	protected static final String ATTR_NAME = "name"; //$NON-NLS-1$
	protected static final String ATTR_DISPLAY_NAME = "displayName"; //$NON-NLS-1$
	protected static final String ATTR_READONLY = "readOnly"; //$NON-NLS-1$
	protected static final String ATTR_VISIBLE = "visible"; //$NON-NLS-1$
	
	private String _name = null;
	private String _tooltip = "";
	private PropertyHolder _owner = null;
	private String _displayName = null;
	private boolean _bEditable = true;
    private boolean _bVisible = true;
	private PropertyEditor _editor = null;
	private PropertyRenderer _renderer = null;
	private Object _value = null;
	/**
	 * Created by the first addPropertyChangeListener and set back to null when the last listener
	 * is removed; doSetValue treats null as the signal to skip building events.
	 */
	protected EventListenerList _listenerList = null;

	protected AbstractProperty(PropertyHolder owner,
			String name) {
		_owner = owner;
		_name = name;
	}

	protected AbstractProperty(
			String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public PropertyHolder getOwner() {
		return _owner;
	}

	public void setOwner(PropertyHolder owner) {
		_owner = owner;
	}

	public String getDisplayName() {
		// A null display name falls back to the internal name, so setDisplayName(null) restores
		// the default.
		return _displayName == null ? getName() : _displayName;
	}

	public void setDisplayName(String name) {
		_displayName = name;
	}

	public Object getValue() {
		return _value;
	}

	public UndoableEdit setValue(Object value) throws PropertyException {
		return setValue(value, true);
	}
	
	public abstract UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException;
	
	public abstract UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException;

	/**
	 * Returns null, not the text "null", for an unset value; subclasses override this to give a
	 * form their setValueAsString can parse back.
	 */
	public String getValueAsString() {
		Object value = getValue();
		return value == null ? null : value.toString();
	}
	
	public UndoableEdit setValueAsString(String value) throws PropertyException {
		return setValueAsString(value, true);
	}

	public boolean isEditable() {
		return _bEditable;
	}

	public void setEditable(boolean editable) {
		_bEditable = editable;
	}

    public boolean isVisible() {
        return _bVisible;
    }

    public void setVisible(boolean visible) {
        _bVisible = visible;
    }

    public String getTooltip() {
		return _tooltip;
	}

	public void setTooltip(String tooltip) {
		_tooltip = tooltip;
	}

	public PropertyEditor getEditor() {
		return _editor;
	}

	public void setEditor(PropertyEditor editor) {
		_editor = editor;
	}

	public PropertyRenderer getRenderer() {
		return _renderer;
	}

	public void setRenderer(PropertyRenderer renderer) {
		_renderer = renderer;
	}

	/**
	 * Common store path for all subclasses; returns null when nothing changed, or when canUndo is
	 * false, otherwise the edit that reverses this change.
	 */
	protected UndoableEdit doSetValue(Object value, boolean canUndo) throws PropertyChangeVetoException {
		if (value == null && _value == null) { 
			return null;
		}
		// Equality uses equals, so for example BigDecimal 1.0 and 1.00 count as different and
		// still fire events and create an edit.
		if (value != null && value.equals(_value)) {
			return null;
		}

		// The event exists only while listeners are registered; the same object goes to both
		// notification phases, and its compound undo list is read afterwards.
		PropertyChangeEvent evt = null;
		if (_listenerList != null) {
			evt = new PropertyChangeEvent(this, _value, value, canUndo);
			// A veto from any listener propagates from here, before the undo edit is built and
			// before _value changes, so a vetoed change leaves the property untouched.
			firePropertyChanging(evt);
		}
		
		UndoableEdit ret = null;
		if (canUndo) {
			// The edit must capture the old value before the next step overwrites it.
			ret = createUndoableEdit(_value, value);
		}		
		
		_value = value;
		
		if (_listenerList != null) {
			firePropertyChanged(evt);
			
			// Listener edits go in first and this property's own edit last, so undoing the
			// compound reverts the property before the listeners' side effects.
			List list = evt.getCompoundUndoList();
			if (list != null && canUndo) {
				CompoundEdit ce = new CompoundEdit();
				for (int i = 0; i < list.size(); i++) {
					ce.addEdit((UndoableEdit) list.get(i));
				}
				if (ret != null) {
					ce.addEdit(ret);
				}
				// end() closes the compound so it undoes as one unit and takes no further edits.
				ce.end();
				ret = ce;
			}
		}

		return ret;
	}

	/**
	 * Base answer for adapter lookups; BooleanProperty and ChoiceProperty return themselves for
	 * ChoiceItemProvider, which doGetDifference relies on.
	 */
	public Object getAdapter(Class clazz) {
		return null;
	}

	protected UndoableEdit createUndoableEdit(Object oldValue, Object newValue) {
		return new PropertyUndoableEdit(this, oldValue, newValue);
	}

	public Object clone() {
		try {
			AbstractProperty ret = (AbstractProperty) super.clone();
			// The shallow copy would share the listener list; clearing it before doClone keeps the
			// re-set value on the copy from notifying the original's listeners.
			ret._listenerList = null;
			doClone(ret);
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Clearing the copied reference first matters: otherwise doSetValue would see the parsed value
	 * as equal and keep the shared object. Re-parsing the string gives the clone its own value,
	 * and canUndo false creates no edit.
	 */
	protected void doClone(AbstractProperty prop) {
		if (_value != null) {
			try {
				prop._value = null;
				prop.setValueAsString(getValueAsString(), false);
			} catch (PropertyException e) {
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * EventListenerList keeps duplicates, so a listener added twice is notified twice.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (_listenerList == null) {
			_listenerList = new EventListenerList();
		}
		_listenerList.add(PropertyChangeListener.class, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (_listenerList != null) {
			_listenerList.remove(PropertyChangeListener.class, listener);
			// Dropping the empty list returns doSetValue to its no-listener path.
			if (_listenerList.getListenerCount() == 0) {
				_listenerList = null;
			}
		}
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		if (_listenerList == null) {
			return new PropertyChangeListener[0];
		}
		return _listenerList
				.getListeners(PropertyChangeListener.class);
	}

	private void firePropertyChanged(PropertyChangeEvent event) {
		if (_listenerList == null) {
			return;
		}
		Object listeners[] = _listenerList.getListenerList();
		// getListenerList holds class/listener pairs, so the loop steps by two from the last pair,
		// notifying the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PropertyChangeListener.class) {
				PropertyChangeListener listener = (PropertyChangeListener) listeners[i + 1];
				listener.propertyChanged(event);
			}
		}
	}

	private void firePropertyChanging(PropertyChangeEvent event) throws PropertyChangeVetoException {
		if (_listenerList == null) {
			return;
		}
		Object listeners[] = _listenerList.getListenerList();
		// Same reverse walk; the first listener that throws stops the loop, so listeners
		// registered earlier are never asked.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PropertyChangeListener.class) {
				PropertyChangeListener listener = (PropertyChangeListener) listeners[i + 1];
				listener.propertyChanging(event);
			}
		}
	}

	/**
	 * Reads the child text without undo. Missing text clears the value directly, with no listener
	 * events. A parse failure is printed and the property keeps its previous value.
	 */
	public void assign(Element element) {
		String text = DOMUtil.getChildText(element);
		if (text == null) {
			_value = null;
		} else {
			try {
				setValueAsString(text, false);
			} catch (PropertyException e) {
				e.printStackTrace();
			}
		}
	}

	public void assignTo(Element element) {
		element.setAttribute(ATTR_NAME, getName());
		if (_value != null) {
			String value = getValueAsString();
			// An empty string form and a null value both produce an element with only the name
			// attribute.
			if (value != null && value.length() > 0) {
				Text text = element.getOwnerDocument().createTextNode(value);
				element.appendChild(text);
			}
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, one null against a value is not.
	 */
	public boolean valueEquals(Property prop) {
		Object v1 = getValue();
		Object v2 = prop.getValue();
		if (v1 == null) {
			return v2 == null;
		}
		if (v2 == null) {
			return false;
		}
		return v1.equals(v2);
	}

	/**
	 * A type mismatch is reported with the two type names as old and new values; otherwise equal
	 * values yield null and only differing values reach doGetDifference.
	 */
	public Difference getDifference(Property prop) {
		if (!getType().equals(prop.getType())) {
			Difference ret = new Difference(this, getDisplayName(),
					3);
			ret.setOldValue(getType());
			ret.setNewValue(prop.getType());
			return ret;
		}
		if (valueEquals(prop)) {
			return null;
		}
		return doGetDifference(prop);
	}

	protected Difference doGetDifference(Property prop) {
		String v1 = null;
		String v2 = null;

		// Each side is shown through its own choice display-name provider when it has one, so
		// booleans compare by their labels; otherwise the plain string form is used.
		ChoiceItemProvider provider = (ChoiceItemProvider) getAdapter(ChoiceItemProvider.class);
		if (provider != null
				&& provider.getChoiceItemDisplayNameProvider() != null) {
			v1 = provider.getChoiceItemDisplayNameProvider().getDisplayName(
					getValue());
		} else {
			v1 = getValueAsString();
		}

		provider = (ChoiceItemProvider) prop
				.getAdapter(ChoiceItemProvider.class);
		if (provider != null
				&& provider.getChoiceItemDisplayNameProvider() != null) {
			v2 = provider.getChoiceItemDisplayNameProvider().getDisplayName(
					prop.getValue());
		} else {
			v2 = prop.getValueAsString();
		}

		Difference diff = new Difference(this, getDisplayName(),
				3);
		diff.setOldValue(v1);
		diff.setNewValue(v2);

		return diff;
	}

}
