package com.pelvonia.gui.property.event;

import com.pelvonia.gui.property.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * A <code>PropertyChangeEvent</code> occurs when value in property is changed,
 * or when property is changing to prevent changes.
 */
public class PropertyChangeEvent extends EventObject {
    private Object _old;
    private Object _new;
    private boolean _canUndo;
    /**
     * Created on the first addUndo call, so it stays null if no edit is added.
     */
    private List _undoList;

    /**
     * Constructs a <code>PropertyChangeEvent</code> with specified old value
     * and new value.
     * @param prop property
     * @param oldValue old value
     * @param newValue new value
     * @param canUndo can undo this operation
     */
    public PropertyChangeEvent(Property prop, Object oldValue, Object newValue,
                               boolean canUndo) {
        // The property is the event source; getProperty casts it back.
        super(prop);        
        _old = oldValue;
        _new = newValue;
        _canUndo = canUndo;
    }

    public Property getProperty() {
        return (Property) getSource();
    }
    
    /**
     * Returns old value.
     */
    public Object getOldValue() {
        return _old;
    }

    /**
     * Returns new value.
     */
    public Object getNewValue() {
        return _new;
    }
    
    public boolean canUndo() {
        return _canUndo;
    }
    
    /**
     * 객체의 값이 변경되는 중에 UndoableEdit를 추가한다.
     * 이 메소드는 감청자들이 값의 변경에 따라 별도 작업이
     * 필요하다면(예를 들면 템플릿 상에에서 필드 길이가 변경되면
     * 레이블의 텍스트도 변경해야한다. 이 때 시각 객체 값을
     * 변경 한다면.) 반드시 propertyChanging(PropertyChangeEvent)
     * 내부에서 이용하여 addUndo()를 호출해야 한다.
     */
    public void addUndo(UndoableEdit undo) {
        // Null edits are ignored.
        if (undo == null) return;
        if (_undoList == null) _undoList = new ArrayList();
        _undoList.add(undo);
    }
    
    public List getCompoundUndoList() {
        // Returns null rather than an empty list when nothing was added. The result is a read-only
        // view, so later addUndo calls show through it.
        return _undoList == null ? null : Collections.unmodifiableList(_undoList);
    }
}
