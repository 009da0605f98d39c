package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.Value;

/**
 * OutputField
 */
class OutputField extends OutputItem implements FieldMapping, FieldValue {
    /**
     * The stream index defaults to 0.
     */
    private int _streamIndex = 0;
    /**
     * -1 means no index has been set, and compareTo then uses the base ordering.
     */
    private int _fieldIndex = -1;
    private String _componentName = null;
    private Field _field = null;

    /**
     * コンストラクタ(publicメソッド)
     *
     * @param name 名称
     */
    public OutputField(String name) {
        // Type 1 is the plain field output; subclasses pass their own type through the
        // two-argument constructor.
        super(1, name);
    }

    public OutputField(int type, String name) {
        super(type, name);
    }

    /**
     * compareTo(publicメソッド)
     *
     * @param o 比較対象
     * @return 比較結果
     */
    @Override public int compareTo(MappingItem o) {
        // Among indexed fields, items of the same type sort by field index ascending and items of
        // different types by type ascending. Two distinct items never compare as 0.
        if (_fieldIndex == -1 || (! (o instanceof OutputField))) return super.compareTo(o);
        if (o == this) return 0;
        OutputField mi = (OutputField) o;
        if (mi.getType() == getType()) {
            return mi._fieldIndex < _fieldIndex ? 1 : -1;
        } else {
            return mi.getType() < getType() ? 1 : -1;
        }
    }

    /**
     * Indexを設定.
     *
     * @param idx Index
     */
    @Override public void setFieldIndex(int idx) {_fieldIndex = idx;}

    /**
     * Indexを取得.
     *
     * @return Index
     */
    @Override public int getFieldIndex() {return _fieldIndex;}

    /**
     * Streamのインデックス設定
     *
     * @param idx 設定するIndex
     */
    @Override public void setStreamIndex(int idx) {_streamIndex = idx;}

    /**
     * Streamのインデックス取得
     *
     * @return Index
     */
    @Override public int getStreamIndex() {return _streamIndex;}

    /**
     * setField
     *
     * @param field 設定するfield
     */
    @Override
    public void setField(Field field) {
        _field = field;
        // Each call replaces _value with a new Value typed from the field and discards any
        // previous result. This is what gives OutputItem.getValue a value to assign into.
        _value = new Value(FieldType.toValueType(field.getType()));
    }

    /**
     * getField
     *
     * @return field
     */
    @Override
    public Field getField() {return _field;}

    /**
     * コンポーネント名を設定.
     *
     * @param name コンポーネント名
     */
    @Override
    public void setComponentName(String name) {_componentName = name;}

    /**
     * getComponentName(publicメソッド)
     *
     * @return コンポーネント名
     */
    @Override
    public String getComponentName() {return _componentName;}

    /**
     * 初期化
     *
     * @param mapper マッパーコンポーネント
     * @param context 実行コンテキスト
     */
    @Override
    public void init(com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent mapper, ExecuteContext context) {
    }

    /**
     * 終了処理.
     *
     * @param mapper マッパーコンポーネント
     * @param context 実行コンテキスト
     */
    @Override
    public void term(com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent mapper, com.pelvonia.asteria.flowengine2.execute.ExecuteContext context) {}

    /**
     * 値としてNullをセットします。
     */
    @Override
    public void setNullValue() {
        // Does nothing until setField has created the value.
        if (_value != null) _value.setNull();
    }

    /**
     * サブアイテムの状態名をセットします。
     *
     * @param state 状態名
     */
    @Override public void setStateName(String state) {}

    /**
     * サブアイテム状態名を取得します。
     *
     * @return 状態名。
     */
    @Override public String getStateName() {return null;}

    /**
     * コネクタ名を設定します。
     *
     * @param conName コネクタ名
     */
    @Override public void setConnectorName(String conName) {}

    /**
     * getConnectorName(publicメソッド)
     *
     * @return コネクタ名
     */
    @Override public String getConnectorName() {return null;}


}
