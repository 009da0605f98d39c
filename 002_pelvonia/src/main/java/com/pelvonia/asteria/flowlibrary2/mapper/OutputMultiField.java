/*
 * An output field of type 401 whose getValue returns null until setField has supplied a field,
 * which also creates the Value. After that it fills the value as OutputItem does.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.value.Value;

/**
 * OutputMultiField
 */
class OutputMultiField extends OutputField implements FieldMapping {
    /**
     * コンストラクタ(publicメソッド)
     *
     * @param name 名称
     */
    public OutputMultiField(String name) {
        super(401, name);
    }

    /**
     * fieldがnullの場合、nullを返します。
     * 
     * @return Value 値
     */
    @Override
    public Value getValue() throws MapperException {
        Field f = getField();
        return f == null ? null : super.getValue();
    }

}
