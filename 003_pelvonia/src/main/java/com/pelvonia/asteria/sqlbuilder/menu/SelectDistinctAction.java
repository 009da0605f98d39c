/*
 * Toggles the builder's DISTINCT flag, with the action's selected state seeded from the builder.
 * The toggle is not reported to the undo manager.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * DISTINCT 모드를 활성화 혹은 비활성화하는 Action
 */
public class SelectDistinctAction extends UndoableAction {
    private SQLBuilder  _builder;

    public SelectDistinctAction(UndoManager um, SQLBuilder builder) {
        super(um);
        putValue(Action.NAME, Resource.getString("Menu.DISTINCT"));
        _builder = builder;
        // Seeding SELECTED_KEY from the builder lets a bound toggle component start in the
        // matching state.
        putValue(javax.swing.Action.SELECTED_KEY, builder.isDistinct());
    }

    public void actionPerformed(ActionEvent e) {
        boolean distinct = _builder.isDistinct();
        // The builder's own flag is read and inverted, rather than the action's selected value.
        _builder.setDistinct(! distinct);
    }
}
