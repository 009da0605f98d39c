/*
 * Base Swing action that carries a service id, the plugin context and a Row table model for its
 * subclasses, and uses the constructor's name as the action's label. Subclasses supply
 * actionPerformed and read this shared state through the getters.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import javax.swing.AbstractAction;

/**
 * 処理を表すための抽象クラスです。
 * 
 */
public abstract class StorageAction extends AbstractAction {
    protected int _serviceId;
    protected Context _context;
    protected IncreaseTableModel<Row> _tableModel;

    public StorageAction(String name, int id, Context context, IncreaseTableModel<Row> model) {
        super(name);
        _serviceId = id;
        _context = context;
        _tableModel = model;
    }

    /**
     * サービスIDを取得します。
     * 
     * @return サービスID
     */
    public int getServiceId() {
        return _serviceId;
    }

    /**
     * コンテキストを取得します。
     * 
     * @return コンテキスト
     */
    public Context getContext() {
        return _context;
    }

    /**
     * テーブルモデルを取得します。
     * 
     * @return テーブルモデル
     */
    public IncreaseTableModel<Row> getModel() {
        return _tableModel;
    }
}
