/*
 * Extends the default property factory so that properties read from XML elements can carry
 * component-specific types and settings. init registers five extra property type names on top of
 * the inherited ones, and createWrapper wraps a property in a ComponentProperty. getProperty then
 * applies the mapping type and macro flag from the element's attributes, but only to results that
 * are ComponentProperty instances.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.property.ComponentNameProperty;
import com.pelvonia.asteria.flowbuilder2.property.DefaultPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.InputFieldProperty;
import com.pelvonia.asteria.flowbuilder2.property.LoopProcessProperty;
import com.pelvonia.asteria.flowbuilder2.property.MappingProperty;
import com.pelvonia.asteria.flowbuilder2.property.StreamPassThroughProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.util.Map;

import org.w3c.dom.Element;

public class ComponentPropertyFactory extends DefaultPropertyFactory
{
    public ComponentPropertyFactory()
    {
        super(null);
    }

    public ComponentPropertyFactory(Map properties)
    {
        super(properties);
    }

    protected void init()
    {
        // Calls super.init first so the inherited property types stay registered alongside the
        // five component types added here.
        super.init();
        addPropertyType("loopProcess", LoopProcessProperty.class);
        addPropertyType("streamPassThrough", StreamPassThroughProperty.class);
        addPropertyType("mapping", MappingProperty.class);
        addPropertyType("componentName", ComponentNameProperty.class);
        addPropertyType("inputField", InputFieldProperty.class);
    }

    protected FlowProperty createWrapper(Property prop)
    {
        return new ComponentProperty(prop);
    }

    public Property getProperty(Element el) throws PropertyException
    {
        Property prop = super.getProperty(el);
        // Results that are not ComponentProperty are returned unchanged, so no mapping type or
        // macro setting is applied to them.
        if (!(prop instanceof ComponentProperty))
            return prop;

        ComponentProperty ret = (ComponentProperty) prop;

        // default mapping type when the "mapping" attribute is absent
        int n = 3;
        String s = el.getAttribute("mapping");
        // The DOM getAttribute returns an empty string, not null, for a missing attribute, so the
        // length check decides whether to parse the value or keep the default.
        if (s.length() != 0)
            n = ComponentProperty.strToMappingType(s);

        ret.setMappingType(n);
        
        // Only the exact value "false" disables macros; an absent attribute or any other text
        // leaves the macro setting as the wrapper already had it.
        if ("false".equals(el.getAttribute("usemacro")))
        {
        	ret.setEnableMacro(false);
        }

        return ret;
    }
}
