/*
 * A type-9 mapping item that logs each input's value through the execute context instead of
 * producing a value, so getValue always returns null. On the first getValue after beginMapping it
 * logs every input. After that it logs only inputs whose type is listed in isEachRow. init must
 * supply the context before getValue, and term drops it again.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * マッパーコンポーネント用の出力ロギング項目
 */
class OutputLog extends MappingItem {
    private List<MappingItem> _list = new ArrayList<MappingItem>();
    private ExecuteContext _context = null;
    /**
     * Set true by beginMapping and false after each getValue, so only the first call after
     * beginMapping logs every input.
     */
    private boolean _bFirst;

    /**
     * コンストラクタ(publicメソッド)
     *
     * @param name 名称
     */
    public OutputLog(String name) {
        super(9, name);
    }

    /**
     * addInput(publicメソッド)
     *
     * @param item MappingItem
     */
    @Override
    public void addInput(MappingItem item) {_list.add(item);}

    /**
     * getInputList(publicメソッド)
     *
     * @return List 入力項目リスト
     */
    @Override
    public List<MappingItem> getInputList() {return _list;}

    /**
     * リストを更新します。（表示用メソッド）
     *
     * @param item 更新後項目
     */
    public void resetInputList(MappingItem item) {
        // Unlike OutputItem, the list is cleared even for a null argument, so passing null leaves
        // no inputs.
        _list.clear();
        if(null != item) {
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
        Value v;
        String str;
        StringBuilder buf = new StringBuilder();
        for (int i=0; i<_list.size(); i++) {
            MappingItem item = _list.get(i);
            // Example: an input of type 3 is logged on the first call after beginMapping and
            // skipped on later calls, while a type-1 input is logged on every call.
            if (_bFirst || isEachRow(item)) {
                v = item.getValue();
                str = v.strValue();
                // One buffer is reused for every line, so it is emptied before each message is
                // built.
                buf.setLength(0);
                // Each message is the item's toString, a colon, then the value as a string.
                buf.append(item.toString()).append(':').append(str);
                _context.info(buf.toString());
            }
        }
        _bFirst = false;
        return null;
    }

    /**
     * マッピング開始時に呼ばれるメソッド
     */
    @Override
    public void beginMapping() throws MapperException {
        _bFirst = true;
    }

    /**
     * 初期化
     *
     * @param mapper マッパーコンポーネント
     * @param context 実行コンテキスト
     */
    @Override
    public void init(MapperComponent mapper, ExecuteContext context) {
        _context = context;
    }

    /**
     * 終了処理.
     *
     * @param mapper マッパーコンポーネント
     * @param context 実行コンテキスト
     */
    @Override
    public void term(MapperComponent mapper, ExecuteContext context) {
        _context = null;
    }

    /**
     * clear(publicメソッド)
     */
    @Override public void clear() {}

    /**
     * clone(publicメソッド)
     *
     * @return クローンオブジェクト
     */
    @Override public Object clone() {
        OutputLog ret = (OutputLog) super.clone();
        ret._list = new ArrayList<MappingItem>(_list.size());
        return ret;
    }

    /**
     * １行単位で出力する種類の入力アイテムか否かを判定します。
     *
     * @param item 入力項目
     * @return true=１行単位出力
     */
    private boolean isEachRow(MappingItem item) {
        // Types 1, 2, 8, 10, 101, 103, 106, 201 and 202 are logged on every call; any other type
        // is logged only on the first call.
        int n = item.getType();
        return n == 1 || n == 2 || n == 8
            || n == 10 || n == 101 || n == 103
            || n == 106 || n == 201 || n == 202;
    }

}
