/*
 * Deletes one item inside the current parent after the user confirms. The item is removed from the
 * model only when the Sender reports success. The row index is fixed at construction. The service
 * id selects both the name shown in the confirmation and the row field sent to the Sender.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * コンテンツ内の行データの削除
 */
public class DeleteContentsAction extends StorageAction {
    private int _row;
    //-------------------------------------------------
    /**
     * 削除対象の行テーブルを指定
     * @param model 削除行のモデル
     * @param row 行
     */
    //-------------------------------------------------
    public DeleteContentsAction(ContentsTableModel model, int row) {
        super(model.getContext().getString(103), model.getServiceId(), model.getContext(), model);
        _row = row;
    }
    //-------------------------------------------------
    /**
     * アクションの実行
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    //-------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent event) {
        ContentsTableModel model = (ContentsTableModel) getModel();
        Row loadRowData = model.getData(_row);
        String parentName = model.getParentName();
        Context context = getContext();
        // Nothing happens when getData gives null or the model has no parent name, as after
        // clearModel.
        if (loadRowData == null || parentName == null) {
            return;
        }
        int serviceId = model.getServiceId();
        String name;
        switch(serviceId) {
            case 140: // S3
                name = loadRowData.get(0);
                break;
            case 141: // SQS
                name = loadRowData.get(0);
                break;
            case 142: // SimpleDB
                // SimpleDB shows the parent and the item together in the confirmation; for
                // example, parent p and item i give "p , i".
                name = parentName + " , " + loadRowData.get(0);
                break;
            default:
                return;
        }
        
        // 削除確認
        if (0 != context.showConfirm(String.format(context.getString(302), name))) {
            return;
        }
       
        try {
            context.changeCursor(true);
            Sender sender = context.getSender();
            boolean delete = false;
            switch(serviceId) {
                case 140:
                    delete = sender.deleteContents(serviceId, parentName, loadRowData.get(0));
                    break;
                case 141:
                    // SQS deletes by field 1, the value loadContents labels ReceiptHandle, rather
                    // than by field 0, which is used for display.
                    delete = sender.deleteContents(serviceId, parentName, loadRowData.get(1));
                    break;
                case 142:
                    delete = sender.deleteContents(serviceId, parentName, loadRowData.get(0));
                    break;
                default:
                    return;
            }
            // A false result from the Sender leaves the row in place and shows no message.
            if (delete) {
                model.removeData(_row);	
            }
        } catch(IOException e) {
            context.showErrorMessage(e);
        } finally {
            context.changeCursor(false);
        }
    }
}
