/*
 * Gives a Mapper a property that carries no value of its own: its type is always "Mapping", it is
 * never required, never mapable and never reports null, and assign and init do nothing.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;

/**
 * Mapper의 매핑 정의 프로퍼티.
 * 값은 가지지 않으며, 매핑 내용은 MapperCompiler가 이 프로퍼티의 요소에서 직접 읽는다.
 */
public class MappingProperty implements Property, Cloneable {

    public static final PropertyType PROPERTY_MAPPING = new PropertyType("Mapping");

    private String _name;

    public MappingProperty(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public PropertyType getType() {
        return PROPERTY_MAPPING;
    }

    public boolean isRequired() {
        return false;
    }

    public boolean isMapable() {
        return false;
    }

    public String toString() {
        return _name;
    }

    public boolean isNull() {
        return false;
    }

    /**
     * Cloneable is implemented, so super.clone cannot throw here; the copy shares the immutable
     * name string.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    public void assign(Property prop) {
        // 값이 없으므로 복사할 것이 없다.
    }

    public void init(ExecuteContext context) {
    }
}
