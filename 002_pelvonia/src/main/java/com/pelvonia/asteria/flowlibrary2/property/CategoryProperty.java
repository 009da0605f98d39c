/*
 * Base for category properties: a named, optional, mappable set of keyed values whose keys,
 * values, size, assignment and compilation from an XML element come from subclasses. Mapable
 * lookup through get and the string form both go through keySet and getValue, and clone is a
 * shallow field copy.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public abstract class CategoryProperty implements Property, Mapable, Cloneable {

    private String _name;

    protected CategoryProperty(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public PropertyType getType() {
        return PropertyType.CATEGORY;
    }

    public boolean isRequired() {
        return false;
    }

    public boolean isMapable() {
        return true;
    }

    public abstract Set<String> keySet();

    public abstract Value getValue(String key);

    public abstract int size();

    public abstract void assign(Property prop);

    public abstract void compile(Element el) throws CompileException;

    public Object clone() {
        try {
            // The class implements Cloneable, so this copy does not throw; the catch exists only
            // because the exception is checked.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException();
        }
    }

    /**
     * Macro handling and execution-time init do nothing at this level.
     */
    public void clearMacro(String key) {
        return;
    }

    public void resetMacro() {
        return;
    }

    public void init(ExecuteContext ctx) {
        return;
    }

    public Value get(String key) {
        return this.getValue(key);
    }

    public String toString() {
        // HashMap does not keep the keySet order, so the printed entries may appear in any order.
        Map <String, Value> tmp = new HashMap<String, Value>();
        Iterator <String> it=this.keySet().iterator();
        while(it.hasNext()) {
            String key=it.next();
            tmp.put(key,this.getValue(key));
        }
        return tmp.toString();
    }
}
