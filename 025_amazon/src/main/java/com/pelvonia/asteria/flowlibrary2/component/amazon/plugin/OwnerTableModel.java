/*
 * Table model listing the owners of one service in two columns, where column 1 shows the first
 * field of each Row and also carries the no-data and next-page texts. loadData asks the Sender for
 * owners filtered by the context's search prefix for this service, either restarting or continuing
 * from the stored next marker. getContentsList fetches the contents of the owner in a given row.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.io.IOException;

/**
 * オーナーへのテーブルモデルです。
 * 
 */
public class OwnerTableModel extends IncreaseTableModel<Row> {
    private int _serviceId;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param id サービスID
     */
    public OwnerTableModel(Context context, int id) {
        super(context);
        _serviceId = id;
    }

    /**
     * サービスIDを取得します。
     * 
     * @return サービスID
     */
    public int getServiceId() {
        return _serviceId;
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int column) {
        // Column 1's header is the context string whose id is the service id.
        return column == 0 ? "" : _context.getString(_serviceId);
    }

    @Override
    protected Object getDataObject(int row, int column) {
        if (column == 0)
            return "";
        return _data.get(row).first();
    }

    @Override
    protected boolean isAssistColumn(int column) {
        // Moves the placeholder texts from the default column 0 to column 1, where the names are
        // shown.
        return column == 1;
    }

    /**
     * データを読み込み、設定します。
     * 
     * @param refresh <code>true</code>であればすべてのデータを再度読み込み、<code>false</code>であれば前回の続きから読み込みます。
     * @throws IOException
     */
    public void loadData(boolean refresh) throws IOException {
        Sender sender = _context.getSender();
        int id = getServiceId();
        // A refresh sends no marker so that the listing starts from the beginning; otherwise the
        // marker from the last page continues it.
        String nextmarker = refresh ? null : _data.getNextMarker();
        ContentsList<Row> list = sender.getOwnerList(id, _context.getServiceSearchPrefix(id),
                nextmarker);
        // setData replaces the rows and addData appends them; both store the new page's marker.
        if (refresh)
            setData(list, list.getNextMarker());
        else
            addData(list, list.getNextMarker());
    }

    /**
     * 指定された行からリストを取得します。
     * 
     * @param row 行番号
     * @return リスト
     * @throws IOException
     */
    protected ContentsList<Row> getContentsList(int row) throws IOException {
        Sender sender = getContext().getSender();
        // The owner name sent is the first field of the chosen row.
        return sender.getContentsList(getServiceId(), _data.get(row).first());
    }

}
