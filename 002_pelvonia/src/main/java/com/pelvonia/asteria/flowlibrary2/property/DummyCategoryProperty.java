/*
 * An empty placeholder category: it reports no keys, zero size and a null state, refuses mapping
 * unlike its parent, and ignores both assignment and compilation, so it can stand wherever a
 * category is expected without holding data.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.value.Value;

import java.util.Collections;
import java.util.Set;

import org.w3c.dom.Element;

public class DummyCategoryProperty extends CategoryProperty {

    public DummyCategoryProperty(String name) {
        super(name);
    }

    public boolean isMapable() {
        return false;
    }

    public boolean isNull() {
        return true;
    }

    public Set<String> keySet() {
        return Collections.emptySet();
    }

    public Value getValue(String key) {
        return null;
    }

    public int size() {
        return 0;
    }

    public void assign(Property prop) {
        return;
    }

    public void compile(Element el) throws CompileException {
        return;
    }
}
