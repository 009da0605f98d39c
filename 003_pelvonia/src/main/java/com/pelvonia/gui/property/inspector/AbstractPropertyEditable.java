package com.pelvonia.gui.property.inspector;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyGroup;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * 이 클래스는 PropertyEditable의 구현에 유용한 클래스를 제공한다.
 */
public abstract class AbstractPropertyEditable implements PropertyEditable, PropertyHolder {
    protected EventListenerList _listenerList = new EventListenerList();
    protected List _propList = new ArrayList();
    private boolean _bReadOnly = false;
    /**
     * One instance per object, so removal uses the same reference that was added. clone gives each
     * copy its own.
     */
    private PropertyChangeListener _propertyChangeListener = new Listener(this);
    
    protected AbstractPropertyEditable() {
    }

    /**
     * Returns property change listener.
     */
    protected PropertyChangeListener getValueChangedListener() {
        // Returns the same instance on every call, so add and remove calls pair up.
        return _propertyChangeListener;
    }
    
    /**
     * 객체가 Read-only 인지 얻어온다.
     */
    public boolean isReadOnly() {
        return _bReadOnly;
    }
    
    public void setReadOnly(boolean b) {
        // The flag is only stored; nothing in this class checks it.
        _bReadOnly = b;
    }

    /**
     * @see com.pelvonia.gui.property.PropertyHolder#getName()
     */
    public abstract String getName();
    
    public abstract String[] getCategoryNames();
    
    public abstract PropertyHolder getPropertyHolder(String name);
    
    /**
     * @see com.pelvonia.gui.property.PropertyHolder#getDisplayCategoryName(String)
     */
    public abstract String getDisplayCategoryName(String name);
    
    /**
     * Adds a <code>PropertyEditableListener</code>.
     */
    public void addPropertyEditableListener(PropertyEditableListener l) {
        _listenerList.add(PropertyEditableListener.class, l);
    }
    
    /**
     * Removes a <code>PropertyEditableListener</code>.
     */
    public void removePropertyEditableListener(PropertyEditableListener l) {
        _listenerList.remove(PropertyEditableListener.class, l);
    }
    
    /**
     * This method is called by subclasses when property's structure(e.g.
     * the number of properties) is changed.
     */
    public void firePropertyStructureChanged() {
        // Skips building the event when nobody is listening.
        if (_listenerList.getListenerCount(PropertyEditableListener.class) == 0)
            return;
        
        firePropertyEditableEvent(new PropertyEditableEvent(this,
            PropertyEditableEvent.STRUCTURE_CHANGED));
    }
    
    /**
     * Fires specified property editable event.
     */
    protected void firePropertyEditableEvent(PropertyEditableEvent e) {
        Object[] listeners = _listenerList.getListenerList();
        // EventListenerList stores [class, listener] pairs. Stepping back by 2 from the end
        // notifies the most recently added listener first. With two listeners, i is 2, then 0.
        for (int i=listeners.length-2; i>=0; i-=2) {
            if (listeners[i] == PropertyEditableListener.class) {
                PropertyEditableListener l = (PropertyEditableListener) listeners[i+1];
                switch (e.getId()) {
                    case PropertyEditableEvent.VALUE_CHANGED:
                        l.valueChanged(e);
                        break;
                    case PropertyEditableEvent.STRUCTURE_CHANGED:
                        l.structureChanged(e);
                        break;
                }
            }
        }
    }

    /**
     * Gets a property with specified name, or <code>null</code>
     * if not found.
     */
    public Property getProperty(String name) {
        Property prop;
        for (int i = 0; i < _propList.size(); i++) {
            prop = (Property) _propList.get(i);
            // Top-level names are checked before group contents, and the first match wins. Every
            // property must have a non-null name.
            if (prop.getName().equals(name)) {
                return prop;
            }
            // Groups are recognised by the type string "group" and unwrapped before the cast. A
            // "group" whose naked property is not a PropertyGroup throws ClassCastException.
            if ("group".equals(prop.getType())) {
            	Property prop2 = PropertyUtil.getNakedProperty(prop);
            	List list = ((PropertyGroup)prop2).getAllChildsAndSelf();
            	for (int j=0; j< list.size(); j++) {
            		Property prop3 = (Property) list.get(j);
            		if (prop3.getName().equals(name)) return prop3;
            	}
            }
        }
        return null;
    }

    /**
     * Gets an iterator of properties in an object.
     */
    public Iterator getProperties() {
        // The iterator is over the live list, so adding or removing properties while iterating
        // breaks it.
        return _propList.iterator();
    }

    /**
     * Gets the number of properties in an object.
     */
    public int getPropertyCount() {
        return _propList.size();
    }

    /**
     * Adds a property to an object.
     */
    public void addProperty(Property prop) {
        // The property is listed, then owned, then listened to, so value changes anywhere inside a
        // group are forwarded.
        _propList.add(prop);
        prop.setOwner(this);    //! set owner object
        doAddPropertyChangeListener(prop);
    }

    /**
     * Adds property change listener if specified property is not group,
     * otherwise, adds property change listeners to properties in the
     * specified group(and its child groups).
     */
    private void doAddPropertyChangeListener(Property prop) {
        // Registers on the group itself and recursively on each child present now. Children added
        // to a group later are not registered here.
        prop.addPropertyChangeListener(getValueChangedListener());
        if (prop instanceof PropertyGroup) {
            PropertyGroup group = (PropertyGroup)prop;
            for (int i=0; i<group.getChildCount(); i++)
                doAddPropertyChangeListener(group.getChild(i));
        }
    }
    
    /**
     * Removes a property from an object.
     */
    public void removeProperty(Property prop) {
        // Owner and listeners change only if the property was in the list; removing an unknown
        // property does nothing.
        if (_propList.remove(prop)) {
            prop.setOwner(null);    //! unset owner object
            doRemovePropertyChangeListener(prop);
        }
    }

    /**
     * Removes property change listener if specified property is not group,
     * otherwise removes property change listeners from properties in the
     * specified group(and its child groups).
     */
    private void doRemovePropertyChangeListener(Property prop) {
        // Must use the same listener instance as doAddPropertyChangeListener, or nothing is
        // removed.
        prop.removePropertyChangeListener(getValueChangedListener());
        if (prop instanceof PropertyGroup) {
            PropertyGroup group = (PropertyGroup)prop;
            for (int i=0; i<group.getChildCount(); i++)
                doRemovePropertyChangeListener(group.getChild(i));
        }
    }
    
    protected AbstractPropertyEditable clone(boolean bProp) throws CloneNotSupportedException {
        // super.clone copies fields shallowly. Without replacing the fields below, the copy would
        // share the original's listeners and property list.
        AbstractPropertyEditable ret = (AbstractPropertyEditable) super.clone();
        ret._listenerList = new EventListenerList();
        // A fresh Listener makes events from the copy name the copy as their source.
        ret._propertyChangeListener = new Listener(ret);
        ret._propList = new ArrayList(_propList.size());
        // With bProp false the copy starts with no properties.
        if (bProp) {
            for (int i=0; i<_propList.size(); i++) {
                // Clones go through addProperty, so the copy becomes their owner and listens to them.
                ret.addProperty((Property)((Property)(_propList.get(i))).clone());
            }
        }
        return ret;
    }


    private static class Listener implements PropertyChangeListener {
        private AbstractPropertyEditable _pe;

        public Listener(AbstractPropertyEditable pe) {
            _pe = pe;
        }

        /**
         * Called after property value is changed.
         */
        public void propertyChanged(PropertyChangeEvent e) {
            // Turns each value change into a VALUE_CHANGED event for this object's listeners.
            PropertyEditableEvent evt = new PropertyEditableEvent(_pe, e);
            _pe.firePropertyEditableEvent(evt);
        }

        /**
         * Called before property value is changed.
         * do nothing.
         */
        public void propertyChanging(final PropertyChangeEvent e) {
        }
    }
}
