/*
 * Single-column model with an empty header whose data cells are empty strings, so an empty
 * instance shows only the inherited no-data text in column 0.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

/**
 * データがないことをテーブルで表現するための自明な継承クラスです。
 * 
 */
class NoContentTableModel extends IncreaseTableModel<String> {

    public NoContentTableModel(Context ctx) {
        super(ctx);
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public String getColumnName(int column) {
        return "";
    }

    @Override
    protected Object getDataObject(int row, int column) {
        return "";
    }

}
