/*
 * Loads one row's detail document from a ContentsTableModel and hands it to a ContentsPane. It is
 * used both as a popup menu entry and directly on a click. The row index is fixed at construction,
 * so the action uses whatever row sits at that index when it runs.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.awt.event.ActionEvent;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 * オーナ内の行データ( コンテンツ )詳細表示
 */
public class ContentsViewAction extends StorageAction {
    private ContentsPane _contentsPane;
    private int _row;
    //-------------------------------------------------
    /**
     * 詳細情報を表示するアクションを生成
     * @param pane 表示先ペイン
     * @param model 行データが格納されているモデル
     * @param row 表示行
     */
    //-------------------------------------------------
    public ContentsViewAction(ContentsPane pane, ContentsTableModel model, int row) {
        // The label comes from resource 104, and the service id is read from the model at
        // construction.
        super(model.getContext().getString(104), model.getServiceId(), model.getContext(), model);
        _contentsPane = pane;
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
        doAction();
    }
    //-------------------------------------------------
    /**
     * アクションの実行
     */
    //-------------------------------------------------
    protected void doAction() {
        // コンテンツを読み込んでペインに表示
        Context ctx = getContext();
        ContentsTableModel model = (ContentsTableModel) getModel();
        try {
            // The wait cursor stays up while loadContents may call the Sender, and the finally
            // block restores it after success or an error.
            ctx.changeCursor(true);
            Document doc = model.loadContents(_row);
            _contentsPane.setContents(doc);
        } catch(IOException e) {
            getContext().showErrorMessage(e);
        } finally {
            ctx.changeCursor(false);
        }
    }
}
