/*
 * Recycles HintPath objects: deleteInstance clears a hint and keeps it in a reserve list, and
 * createInstance hands back the most recently returned one, building a new HintPath only when the
 * reserve is empty.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

class HintPathFactory extends HintFactory {
    private ArrayList<HintPath> _vecReserve;

    public HintPathFactory() {
        _vecReserve = new ArrayList<HintPath>();
    }

    public Hint createInstance() {
        Hint hint = null;

        if (_vecReserve.isEmpty()) {
            hint = new HintPath(this);
        }
        else {
            hint = _vecReserve.get(_vecReserve.size() - 1);
            _vecReserve.remove(_vecReserve.size() - 1);
        }

        return hint;
    }

    public void deleteInstance(Hint hint) {
        HintPath hintPath = (HintPath)hint;

        hintPath.clear();

        _vecReserve.add(hintPath);
    }
}
