/*
 * A mapping function that has, besides its main output, sub-output items keyed by connector name.
 * Numbered sub-outputs use connector names that start at "2", so sub-output n is stored under the
 * name n+2. In dynamic mode, getSubItem creates a sub item for any connector name it does not yet
 * know. setNullValue and clone carry over to every sub item.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.value.Value;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 複数出力のあるファンクション */
public abstract class MultiOutputFunction extends com.pelvonia.asteria.flowlibrary2.mapper.Function {
    /** 複数出力用サブアイテムマップ*/
    private Map<String,MappingItem> _subItemMap = new HashMap<String,MappingItem>();
    /** 動的定義フラグ。定義されていない接続先を動的に作成するための属性 */
    private boolean _bDynamic;

    /**
     * コンストラクタ
     */
    protected MultiOutputFunction() {
        this(false);
    }

    /**
     * 動的定義フラグを指定してインスタンスを生成する。
     *
     * @param bDynamic true=定義されていない接続先がある場合、自動的に追加する。false=定義後に接続先を追加できない。
     */
    protected MultiOutputFunction(boolean bDynamic) {
        _bDynamic = bDynamic;
    }

    /**
     * サブ出力数をセットします。サブ出力アイテムのコネクタ名は2から設定されます。
     *
     * @param n サブ出力数
     */
    protected void setSubValueCount(int n) {
        // Clearing first means a second call replaces the earlier sub items instead of adding to
        // them.
        _subItemMap.clear();
        for (int i=0; i<n; i++) {
            // Example: n = 3 creates connectors "2", "3" and "4".
            String conName = Integer.toString(i+2);
            FunctionSubItem item = new FunctionSubItem(this, conName);
            _subItemMap.put(conName, item);
        }
    }

    /**
     * サブ出力数を取得します。
     *
     * @return サブ出力数
     */
    protected int getSubValueCount() {
        return _subItemMap.size();
    }

    /**
     * サブ出力値を取得します。
     *
     * @param n サブ出力番号
     * @return サブ出力値
     */
    protected Value getSubValue(int n) {
        // Example: n = 0 looks up "2". An unknown number gives null rather than an exception.
        FunctionSubItem item = (FunctionSubItem) _subItemMap.get(Integer.toString(n + 2));
        return item == null ? null : item.getValueEx();
    }

    /**
     * サブ出力値を取得します。
     *
     * @param name コネクタから取得した名称
     * @return サブ出力値
     */
    protected Value getSubValue(String name) {
        FunctionSubItem item = (FunctionSubItem) _subItemMap.get(name);
        return item == null ? null : item.getValueEx();
    }

    /**
     * サブアウトプットのコネクタ名をイテレーターとして取得します
     * @return サブアイテムのコネクタ名
     */
    public Iterator<String> getSubValueNames(){
      return _subItemMap.keySet().iterator();
    }
    /**
     * 同一オブジェクトに属する次段のマッピングアイテムを取得します。
     *
     * @param name コネクタ名称
     * @return マッピングアイテム
     */
    @Override public MappingItem getSubItem(String name) {
        MappingItem ret = _subItemMap.get(name);
        // In non-dynamic mode an unknown name returns null. In dynamic mode the new item is
        // stored, so later lookups return the same instance.
        if (ret == null && _bDynamic) {
            ret = new FunctionSubItem(this, name);
            _subItemMap.put(name, ret);
        }
        return ret;
    }

    /**
     * 値としてNullをセットします。
     */
    @Override public void setNullValue() {
        super.setNullValue();
        Iterator<MappingItem> itr = _subItemMap.values().iterator();
        while (itr.hasNext()) {
            // The cast holds because only FunctionSubItem instances are ever put into the map.
            FunctionSubItem sub = (FunctionSubItem) itr.next();
            sub.setNullValue();
        }
    }

    /**
     * インスタンスのコピーを作成します。
     *
     * @return インスタンスのコピー
     */
    @Override public Object clone() {
        MultiOutputFunction ret = (MultiOutputFunction) super.clone();
        // The clone gets its own map, and each sub item is cloned against the new function, so the
        // copies do not share sub items with this instance.
        ret._subItemMap = new HashMap<String,MappingItem>();
        Iterator<MappingItem> it = _subItemMap.values().iterator();
        while (it.hasNext()) {
            FunctionSubItem item = (FunctionSubItem) it.next();
            ret._subItemMap.put(item.getConnectorName(), item.clone(ret));
        }
        return ret;
    }

}
