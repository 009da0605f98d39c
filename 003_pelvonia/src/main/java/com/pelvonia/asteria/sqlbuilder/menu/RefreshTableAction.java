/*
 * Reloads a table's definition from a table provider by its canonical name and hands the result to
 * the builder to replace the current one. It is a plain Swing action, so the refresh is not
 * recorded for undo.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 테이블을 다시 읽는다.
 */
public class RefreshTableAction extends AbstractAction {
    private TableProvider   _provider;
    private SQLBuilder      _builder;
    private Table           _table;

    public RefreshTableAction(TableProvider provider, SQLBuilder builder, Table table) {
        putValue(Action.NAME, Resource.getString("Menu.REFRESH"));
        _provider = provider;
        _builder = builder;
        _table = table;
        // Without a table there is nothing to look up, so the action stays disabled.
        setEnabled(_table != null);
    }

    /**
     * 직접 액션을 수행한다.
     */
    public void actionPerformed(ActionEvent e) {
        Table newTable = _provider.getTable(_table.getCanonicalName());
        // If the provider returns null, the builder is left unchanged.
        if (newTable == null) return;
        _builder.refreshTable(newTable);
    }
}
