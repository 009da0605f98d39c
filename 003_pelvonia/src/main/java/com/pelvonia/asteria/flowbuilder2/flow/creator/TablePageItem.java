/*
 * Defines a table-selection wizard page. TableInfo holds the chosen table and connection name,
 * setup reads the connection type, and createPage builds a TableWizardPage that fills this item's
 * TableInfo. getValue returns that same TableInfo, which is how KeyWizardPage later finds the
 * chosen table's columns.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.util.StringUtil;
import com.jidesoft.wizard.AbstractWizardPage;

import org.w3c.dom.Element;

/**
 * テーブル選択ページ定義
 *
 */
public class TablePageItem extends PageItem {

    public static class TableInfo {
        
        private Table _table = null;
        private String _connection = null;

        public Table getTable() {
            return _table;
        }

        public void setTable(Table t) {
            this._table = t;
        }

        public String getConnectionName() {
            return _connection;
        }

        public void setConnectionName(String s) {
            this._connection = s;
        }

        /**
         * Resets both fields so a newly created page starts with no selection.
         */
        public void clear() {
            this._table = null;
            this._connection = null;
        }
    }

    private TableInfo _info;
    private String _connectionType;

    public TablePageItem() {
        _info = new TableInfo();
    }

    @Override
    public Object getValue() {
        return _info;
    }

    @Override
    public AbstractWizardPage createPage(RootContext rc, boolean bFirst, boolean bLast) {
        // Clearing here means each new page starts with no table, so its button setup sees an
        // empty selection until the user picks one.
        _info.clear();
        return new TableWizardPage(getTitle(), getDescription(), bFirst, bLast,
                rc.getConnectionProvider(), _info, _connectionType);
    }

    @Override
    public void setup(Element el) {
        super.setup(el);
        _connectionType = el.getAttribute("connectionType");
        // An absent or empty connectionType attribute falls back to RDBConnection, the type
        // TableWizardPage then uses to list connection names and fetch the entry.
        if (StringUtil.isEmpty(_connectionType)) {
            // connectionType属性が記載されていない場合は
            // 「RDBConnection」と読み替える。
            _connectionType = "RDBConnection";
        }
    }

}
