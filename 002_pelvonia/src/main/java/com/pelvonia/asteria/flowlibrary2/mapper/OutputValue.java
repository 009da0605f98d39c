/*
 * A mapping item that holds the Value object returned by its first input whose value is not null,
 * and caches it until clear is called. Unlike OutputItem, it keeps the input's own Value instead
 * of assigning it into a value of fixed type, so no type conversion happens.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * OutputValue
 *
 */
public class OutputValue extends MappingItem {
    /** リスト */
    private List<MappingItem> _list = new ArrayList<MappingItem>();
    /** 値割り当て済フラグ */
    private boolean _assigned;

    /** 値項目 */
    private Value _value = null;

    /**
     * コンストラクタ
     *
     * @param i 種別
     * @param name 名称
     */
    public OutputValue(int i, String name) {
        // Unlike OutputItem, the type is a constructor argument, so one class serves items of any
        // type.
        super(i, name);
    }

    /**
     * 入力項目リストの取得.
     *
     * @return 入力項目リスト
     */
    @Override public List<MappingItem> getInputList() {return _list;}

    /**
     * 入力項目リストの追加.
     *
     * @param item 入力項目
     */
    @Override public void addInput(MappingItem item) {_list.add(item);}

    /**
     * 値の取得.
     *
     * @return Value
     */
    @Override public Value getValue() throws MapperException {
        // With no inputs, this returns null until an input has supplied a value.
        if (_assigned) return _value;
        try {
            for (int i=0; i<_list.size(); i++) {
                MappingItem item = _list.get(i);
                // The field is replaced by the input's returned object on each step, so after the
                // loop it holds the last input's value.
                _value = item.getValue();
                if (! _value.isNull()) return _value;
            }
            return _value;
        } finally {
            // Set in finally, so the result is cached even when an input throws, until clear
            // resets it.
            _assigned = true;
        }
    }

    @Override
    public void clear() {_assigned = false;}

    @Override
    public Object clone() {
        // The copy has no inputs and, if this item holds a value, a fresh unset Value of the same
        // type.
        OutputValue ret = (OutputValue) super.clone();
        ret._list = new ArrayList<MappingItem>(_list.size());
        if (_value != null) ret._value = new Value(_value.getType());
        return ret;
    }

    /**
     * 初期化
     *
     * @param mapper マッパーコンポーネント
     * @param context 実行コンテキスト
     */
    @Override public void init(MapperComponent mapper, ExecuteContext context) throws MapperException {}

    /**
     * 終了処理
     *
     * @param mapper マッパーコンポーネント
     * @param context 実行コンテキスト
     */
    @Override public void term(MapperComponent mapper, ExecuteContext context) {}

}
