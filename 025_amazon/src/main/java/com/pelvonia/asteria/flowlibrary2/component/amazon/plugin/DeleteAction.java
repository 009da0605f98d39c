/*
 * Deletes the owner selected in an owner table after the user confirms, then removes that row from
 * the model. It also gives the contents table a fresh NoContentTableModel, since the items it
 * listed belonged to the deleted owner.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JTable;

/**
 * データを削除するアクションクラス
 */
public class DeleteAction extends StorageAction {
    private JTable _targetTable;
    private JTable _contentsList;
    //-------------------------------------------------
    /**
     * コンストラクタ
     * @param context データコンテキスト
     * @param model テーブルモデル
     * @param ownerTable 削除対象テーブル
     * @param contentsList コンテンツ一覧テーブル
     */
    //-------------------------------------------------
    public DeleteAction(int id, Context context, IncreaseTableModel<Row> model, JTable ownerTable, JTable contentsList)  {
        super(context.getString(103), id, context, model);
        _targetTable = ownerTable;
        _contentsList = contentsList;
    }
    
    //-------------------------------------------------
    /**
     * アクションの実行
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    //-------------------------------------------------
    public void actionPerformed(ActionEvent event) {
        Context ctx = getContext();
        // bucket or queue
        int serviceId = getServiceId();
        // With no selection, resource 400 is formatted with the service name and shown as an
        // error.
        int row = _targetTable.getSelectedRow();
        if (row < 0) {
            ctx.showErrorMessage(String.format(ctx.getString(400), ctx.getString(serviceId)));
            return;
        }
        
        String name = (String) _targetTable.getValueAt(row, 1);
        // 削除確認
        if (0 == ctx.showConfirm(String.format(ctx.getString(302), name))) {
            try {
                Sender sender = ctx.getSender();
                sender.deleteOwner(serviceId, name);
                // The row is removed only after deleteOwner returns without throwing an
                // IOException.
                getModel().removeData(row);
                // A null contents table skips the reset.
                if (_contentsList != null) {
                    // 中身を消す
                    _contentsList.setModel(new NoContentTableModel(ctx));
                }
            } catch(IOException e) {
                getContext().showErrorMessage(e);
            }
        }
    }
}
