package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.value.Value;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Category property that accepts only entries registered in advance through addEnumeration, each
 * with a fixed value type.
 */
public class EnumCategoryProperty extends SimpleCategoryProperty {
    
    private Map<String, Value.Type> _map = new HashMap<String, Value.Type>();
    
    public EnumCategoryProperty(String name) {
        super(name);
    }
    
    public void addEnumeration(String name, Value.Type type) {
        // Registering a name a second time replaces its type.
        _map.put(name, type);
    }

    @Override
    public void compile(Element el) throws CompileException {
    String name = el.getAttribute("Name");
        String strType = el.getAttribute("Type");
        Value.Type type = Value.strToType(strType);
        
        // An element passes only if its Name is registered and its Type converts to that same
        // registered type; otherwise a CompileException is raised before the parent compile runs.
        Value.Type vt = _map.get(name);
        if (vt == null) {
            throw new CompileException(
                    1003,
                    getName(),
                    name);
        }
        
        if (type != vt) {
            throw new CompileException(
                    2013,
                    getName(),
                    name,
                    strType);
        }
        
        super.compile(el);
    }
}
