/*
 * Base for mapping items that only supply values and take no inputs. It rejects addInput, reports
 * a null input list and does nothing on clear.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import java.util.List;

/**
 * Input을 사용하는 아이템에 대한 추상화 클래스
 */
abstract class InputItem extends MappingItem
{
    public InputItem(int type, String name)
    {
        super(type, name);
    }

    public void addInput(MappingItem item)
    {
        throw new UnsupportedOperationException();
    }

    public List<MappingItem> getInputList()
    {
        return null;
    }

    public void clear()
    {
    }
}
