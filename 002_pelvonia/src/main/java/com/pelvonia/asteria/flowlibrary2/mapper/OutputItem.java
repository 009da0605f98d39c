/*
 * Base class for output mapping items that take their result from a list of input items. getValue
 * assigns each input's value into _value in turn and stops at the first non-null one. The result
 * is cached until clear is called. Subclasses must create _value before getValue is first called,
 * because getValue assigns into it.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.List;

/**
 * OutputItem
 */
public abstract class OutputItem extends MappingItem {
    private List<MappingItem> _list = new ArrayList<MappingItem>();
    /**
     * Set once getValue has run, and reset only by clear. It makes repeated reads within one
     * mapping pass return the cached value.
     */
    private boolean _assigned = false;
    /** マッピング結果データ */
    protected Value _value = null;

    /**
     * コンストラクタ(publicメソッド)
     *
     * @param type 種別
     * @param name 名称
     */
    public OutputItem(int type, String name) {
        super(type,name);
    }

    /**
     * addInput(publicメソッド)
     *
     * @param item MappingItem
     */
    @Override public void addInput(MappingItem item) {_list.add(item);}

    /**
     * getInputList(publicメソッド)
     *
     * @return List 入力項目リスト
     */
    @Override public List<MappingItem> getInputList() {return _list;}

    /**
     * addInputで追加された入力項目リストをリセットします。（表示用メソッド）
     *
     * @param item 入力項目
     */
    public void resetInputList(MappingItem item) {
        // A null argument leaves the existing inputs untouched rather than emptying the list.
        if(null != item) {
            _list.clear();
            addInput(item);
        }
    }

    /**
     * getValue(publicメソッド)
     *
     * @return Value データ
     */
    @Override
    public Value getValue() throws MapperException {
        if (_assigned) return _value;
        try {
            for (int i=0; i<_list.size(); i++) {
                MappingItem item = _list.get(i);
                // Assigning converts each input value into _value's own type. If every input is
                // null, the last null value is returned. With no inputs, _value is returned as it
                // was.
                _value.assign(item.getValue());
                if (! _value.isNull()) return _value;
            }
            return _value;
        } catch (ValueConvertException e) {
            // A conversion failure is rethrown as MapperException code 2075, carrying this item so
            // the error points at the failing output.
            MapperException me = new MapperException(2075, e.getType(), e.getValue());
            me.setCurrentItem(this);
            throw me;
        } finally {
            // The flag is set even when an exception is thrown, so a failed item is not retried
            // until clear.
            _assigned = true;
        }
    }

    /**
     * 最後にgetValueで取得した値を返す。
     *
     * @return Value 値
     */
    public Value getFinalValue() {return _value;}

    /**
     * clear(publicメソッド)
     */
    @Override public void clear() { _assigned = false;}

    /**
     * clone(publicメソッド)
     *
     * @return クローンオブジェクト
     */
    @Override public Object clone() {
        OutputItem ret = (OutputItem) super.clone();
        // The copy starts with no inputs and a fresh, unset Value of the same type, so it shares
        // neither inputs nor results with this item.
        ret._list = new ArrayList<MappingItem>(_list.size());
        if (_value != null) ret._value = new Value(_value.getType());
        return ret;
    }


}
