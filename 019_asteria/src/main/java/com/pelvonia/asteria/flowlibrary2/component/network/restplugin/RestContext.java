/*
 * Binds a flow component to a RestSender so the sender can read the component's name, properties
 * and category tables; when built without a component it stands in with the name "REST" and no
 * properties.
 */
package com.pelvonia.asteria.flowlibrary2.component.network.restplugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.plugincall.Context;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.gui.property.Property;

import java.util.Iterator;

public class RestContext implements Context {
    private Component _component;
    private RestSender _sender;
    
    public RestContext(Component c) {
        _component = c;
        // Passing this lets the sender reach back through getContext to read the component's
        // properties.
        _sender = new RestSender(this);
    }
    
    /**
     * Without a component, getProperties and getCategoryProperty return null.
     */
    public RestContext() {
        _sender = new RestSender(this);
    }
    
    @Override
    public RestSender getSender() {
        return _sender;
    }
    
    @Override
    public String getComponentName() {
        return (_component == null) ? "REST" : _component.getObjectName();
    }
    
    @SuppressWarnings("unchecked")
    public Iterator<Property> getProperties() {
        return (_component == null) ? null : _component.getProperties(true);
    }
    
    public CategoryProperty getCategoryProperty(String propertyName) {
        return (_component == null) ? null : (CategoryProperty) _component.getAdditionalProperty(propertyName);
    }

}
