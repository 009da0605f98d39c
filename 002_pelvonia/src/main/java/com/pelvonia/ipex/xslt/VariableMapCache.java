/*
 * Keeps a per-thread stack of spare parameter lists so they can be reused instead of reallocated.
 * getVariableMap pops the list released most recently, or creates one when none is spare.
 * releaseVariableMap pushes a list back without clearing it, so callers must clear what they take.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.util.Pair;

import java.util.ArrayList;

public class VariableMapCache {
    private static ThreadLocal<VariableMapCache> _key = new ThreadLocal<VariableMapCache>() {
        protected VariableMapCache initialValue() {
            return new VariableMapCache();
        }
    };
    private ArrayList<ArrayList<Pair>> _vec;

    public VariableMapCache() {
        _vec = new ArrayList<ArrayList<Pair>>();
    }

    public ArrayList<Pair> getVariableMap() {
        ArrayList<Pair> map = null;
        if (_vec.isEmpty()) {
            map = new ArrayList<Pair>();
        } else {
            map = _vec.remove(_vec.size() - 1);
        }

        return map;
    }

    public void releaseVariableMap(ArrayList<Pair> map) {
        _vec.add(map);
    }

    public static VariableMapCache getVariableMapCache() {
        return _key.get();
    }
}
