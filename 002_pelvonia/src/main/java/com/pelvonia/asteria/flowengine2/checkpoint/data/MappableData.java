/*
 * Stores named Value entries in a private HashMap and exposes them through Mapable, with put as
 * the only way to add entries; serializing it also serializes every stored Value.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.data;

import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * マップデータクラスです。
 * Mapable インターフェースを実装し、名前と値の組を保持します。
 */
public class MappableData implements Mapable, Serializable {
    static final long serialVersionUID = 1680233493297724631L;

    private HashMap<String, Value> _params = new HashMap<String, Value>();

    /**
     * キーセットを返します。
     */
    @Override
    public Set<String> keySet() {
        return _params.keySet();
    }

    /**
     * マップのサイズを返します。
     */
    @Override
    public int size() {
        return _params.size();
    }

    /**
     * キー値に対応する値を返します。
     */
    @Override
    public Value getValue(String name) {
        // Returns null for an unknown name.
        return _params.get(name);
    }

    /**
     * マップにキー値と値を追加します。
     */
    public void put(String name, Value value) {
        // A name that is already present is overwritten.
        _params.put(name, value);
    }
}
