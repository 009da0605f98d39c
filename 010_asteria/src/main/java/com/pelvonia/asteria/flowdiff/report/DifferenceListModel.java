/*
 * Flattens a tree of Difference nodes into the rows of a Swing list. setDifference rebuilds the
 * rows only when it is given a different root object. calcList walks the root's children
 * depth-first through append, which adds each node before its descendants. It fires removal and
 * addition events so an attached JList follows each rebuild.
 */
package com.pelvonia.asteria.flowdiff.report;

import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowdiff.diff.StreamDiff;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.diff.Difference;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * 차이 리스트 모델.
 */
public class DifferenceListModel extends AbstractListModel {
    private Difference _diff;
    private List _list = new ArrayList();
    
    public Object getElementAt(int idx) {
        return _list.get(idx);
    }
    
    public int getSize() {
        return _list.size();
    }
    
    public void setDifference(Difference diff) {
        // Compared by identity, so passing the same root again keeps the current rows; a caller
        // that needs a rebuild must pass another value first.
        if (_diff != diff) {
            _diff = diff;
            calcList();
        }
    }
    
    public Difference getDifference() {
        return _diff;
    }
    
    private void calcList() {
        // Listeners are told the old rows are gone before any new row is added, so no index they
        // hold points past the rebuilt list.
        if (_list.size() > 0) {
            int max = _list.size() - 1;
            _list.clear();
            fireIntervalRemoved(this, 0, max);
        }
        
        if (_diff != null) {
            for (int i = 0; i < _diff.getChildCount(); i++) {
                append(_diff.getChild(i));
            }    
            if (_list.size() > 0) {
                int max = _list.size() - 1;
                fireIntervalAdded(this, 0, max);
            }
        }       
    }
    
    private void append(Difference diff) {
        if (diff.getOwner() instanceof StreamDiff) {
            // 스트림인 경우 확장하도록 처리
            _list.add(diff);
            // Only the children of the property node become rows, not the property node itself.
            // The field node becomes one row and is then handled by the same rules.
            Difference propDiff = diff.getChild(UI.LABEL_PROPERTY);
            if (propDiff != null) {
                for (int i = 0; i < propDiff.getChildCount(); i++) {
                    append(propDiff.getChild(i));
                }
            }
            Difference fieldDiff = diff.getChild(UI.LABEL_FIELD);
            if (fieldDiff != null) {
                append(fieldDiff);
            }
        }
        else {
            // 나머지 타입은 자식만 확장하도록 처리
            _list.add(diff);
            if (diff.hasChildren() && isExpand(diff)) {
                for (int i = 0; i < diff.getChildCount(); i++) {
                    append(diff.getChild(i));
                }
            }
        }         
    }
    
    /**
     * Owners of these four kinds stay single rows; the renderer writes their children inside that
     * row's text.
     */
    private boolean isExpand(Difference diff) {
        Object o = diff.getOwner();
        if (o instanceof Field) {
            return false;
        }
        else if (o instanceof CategoryItem) {
            return false;
        }
        else if (o instanceof Description) {
            return false;
        }
        else if (o instanceof Layer) {
            return false;
        }
        else {
            return true;
        }
    }

}
