/*
 * Handles single clicks on the contents table and sends each to one of three paths. A click in
 * column 0 opens a popup with view, delete and component-setup actions. A click on the last row
 * while more data is pending loads the next page. Any other click shows the row's details in the
 * shared ContentsPane. The table's model must be a ContentsTableModel, because it is cast and
 * supplies the Context, the service id and the rows.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * ストレージオブジェクトのコンテンツリスト用リスナ
 */
class ContentsListAdapter extends MouseAdapter {
    private ContentsPane _contentsPane;
    //-------------------------------------------------
    /**
     * コンストラクタ。
     * @param cp コンテンツ表示用ペイン
     */
    //-------------------------------------------------
    public ContentsListAdapter(ContentsPane cp) {
        _contentsPane = cp;
    }
    //-------------------------------------------------
    /**
     * マウスクリックにより実行されるメソッド
     * @param event マウスイベント
     */
    //-------------------------------------------------
    @Override
    public void mouseClicked(MouseEvent event) {
        // ダブルクリック
        if ( 1 < event.getClickCount() ) {
            // A click count above one returns here, so a double click adds nothing to the single
            // click that came before it.
            return;
        }
        // イベントが発生したテーブル
        JTable table = (JTable)event.getSource();
        ContentsTableModel model = (ContentsTableModel)table.getModel();
        Context ctx = model.getContext();
        int row = table.getSelectedRow();
        // The row comes from the table's selection rather than from the clicked point, so a click
        // made with no selected row does nothing.
        if (row < 0) {
            // コンポーネント未選択
            return;
        }
        int serviceId = model.getServiceId(); // サービスのID
        
        Point point = event.getPoint();
        int col = table.columnAtPoint(point);
        if (col == -1) {
            return;
        }
        // クリックされたセルの取得
        
        if (model.size() == 0) {
            return; // 行がない
        }
        
        // The service id is -1 after clearModel, so with no service loaded a column 0 click falls
        // through to the else branch instead of opening the popup.
        if (col == 0 && serviceId > 0) {
            // ポップアップの処理
            // ポップアップメニューを作成して表示する
            JPopupMenu popup = new JPopupMenu();
            popup.add(new ContentsViewAction(_contentsPane, model, row));
            popup.add(new DeleteContentsAction(model, row));
            popup.addSeparator();
            // コンポーネント設定用
            ComponentSetupAction csa = new ComponentSetupAction(model.getData(row), model.getServiceId(), ctx, model);
            // The setup action is enabled only when the loaded service id equals the type Context
            // derived from the component name, e.g. 140 loaded in a component whose type is 140.
            csa.setEnabled(model.getServiceId() == ctx.getComponentServiceType());
            popup.add(csa);
            
            popup.show(table, point.x, point.y);
        } else {
            // 次の取得があるとき
            if (model.hasNext() && row == model.getRowCount() - 1) {
                try {
                    ctx.changeCursor(true);
                    model.loadData(false);
                } catch(IOException e) {
                    ctx.showErrorMessage(e);
                } finally {
                    // The finally block restores the cursor even when loading throws.
                    ctx.changeCursor(false);
                }
            } else {
                // 詳細表示
                (new ContentsViewAction(_contentsPane, model, row)).doAction();
            }
        }
    }
}
