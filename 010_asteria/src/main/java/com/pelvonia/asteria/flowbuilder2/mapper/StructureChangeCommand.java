/*
 * An undoable edit that switches a mapper table model between two structure snapshots. Each
 * snapshot holds a list given to the model's replaceList and a map from items to the connectors
 * they should get. Undo applies the old snapshot and redo the new one, each after the base class
 * has checked the call is allowed and updated its done state. reverse applies the new snapshot
 * directly and returns a fresh command whose old snapshot is the model's state captured just
 * before that.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * StructureChangeCommand
 */
public class StructureChangeCommand extends AbstractUndoableEdit {
    /** テーブルモデル */
    private MapperTableModel _model;
    /** 元の情報 */
    private UndoInfo _oldInfo;
    /** 新しい情報 */
    private UndoInfo _newInfo;
    
    /**
     * StructureChangeCommand
     * @param model テーブルモデル
     * @param oldInfo 元の情報
     * @param newInfo 新しい情報
     */
    public StructureChangeCommand(MapperTableModel model,
        UndoInfo oldInfo, UndoInfo newInfo) {
        _model = model;
        _oldInfo = oldInfo;
        _newInfo = newInfo;
    }
    
    /**
     * replaceInfo
     * @param info 新しい情報
     */
    public void replaceInfo(UndoInfo info) {
        // Replaces only the snapshot used for redo; the undo snapshot stays the same.
        _newInfo = info;
    }
    
    /* (非 Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    @Override
    public void undo() throws CannotUndoException {
        // The base call throws CannotUndoException when undo is not allowed, so the snapshot is
        // applied only on a valid step.
        super.undo();
        process(_oldInfo);
    }
    
    /* (非 Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        process(_newInfo);
    }
    
    /**
     * process
     * @param info 適用する情報
     */
    private void process(UndoInfo info) {
        // Connectors are assigned to items first, in the map's iteration order, and the model's
        // list is replaced after that.
        for (Iterator it=info.getMap().entrySet().iterator();
             it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            MappingItemWrapper item = (MappingItemWrapper)entry.getKey();
            MapperConnector con = (MapperConnector)entry.getValue();
            item.setConnector(con);
        }
        _model.replaceList(info.getList());
    }
    
    /**
     * reverse
     * 新しい情報を適用し、逆方向のコマンドを返します。
     * @return 逆方向のコマンド
     */
    public StructureChangeCommand reverse() {
        // AbstractUndoableEdit allows redo only after an undo, so reverse is valid only on an
        // undone command and throws IllegalStateException otherwise.
        if (!canRedo()) {
            throw new IllegalStateException();
        }
        // Captured before the new snapshot is applied so the returned command can return to this
        // state; this command itself stays in its undone state.
        UndoInfo old = _model.getStructureChangeUndoInfo();
        process(_newInfo);
        return new StructureChangeCommand(
            _model, old, _model.getStructureChangeUndoInfo());
    }
    
    /**
     * UndoInfo
     */
    public static class UndoInfo {
        /** リスト */
        private List _list;
        /** Map */
        private Map _map;
        
        /**
         * UndoInfo
         * @param list リスト
         * @param map Map
         */
        public UndoInfo(List list, Map map) {
            // The list and the map are stored as given, not copied.
            _list = list;
            _map = map;
        }
        
        /**
         * getList
         * @return リスト
         */
        public List getList() {
            return _list;
        }
        
        /**
         * getMap
         * @return Map
         */
        public Map getMap() {
            return _map;
        }
    }
}
