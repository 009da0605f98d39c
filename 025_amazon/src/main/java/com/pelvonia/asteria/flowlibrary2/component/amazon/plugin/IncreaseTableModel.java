package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.io.IOException;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * 増分を保持できるTableModelクラスです。
 * 
 */
public abstract class IncreaseTableModel<E> extends AbstractTableModel {
    protected ContentsList<E> _data;
    protected Context _context;

    /**
     * コンストラクタ
     * 
     * @param ctx コンテキスト
     */
    public IncreaseTableModel(Context ctx) {
        this(ctx, new ContentsList<E>());
    }

    /**
     * The given list becomes the backing store as is, so later changes made through this model
     * also show in the caller's reference.
     */
    public IncreaseTableModel(Context ctx, ContentsList<E> data) {
        _context = ctx;
        _data = data;
    }

    /**
     * 次の読み込みが可能なデータがあるか判定します。
     * 
     * @return trueであれば次の読み込みが可能
     */
    public boolean hasNext() {
        return _data.hasNext();
    }

    /**
     * 全データをクリアします。
     */
    public void clear() {
        _data.clear();
        fireTableDataChanged();
    }

    /**
     * 全データを設定します。
     * 
     * @param data 設定するデータ
     * @param nextMarker 次のマーカー情報
     */
    public void setData(List<E> data, String nextMarker) {
        // Clearing first makes this a replace rather than an append. The next marker is
        // overwritten as well.
        _data.clear();
        _data.addAll(data);
        _data.setNextMarker(nextMarker);
        fireTableDataChanged();
    }

    /**
     * データを追加します。
     * 
     * @param data 追加するデータ
     * @param nextMarker 次のマーカー情報
     */
    public void addData(List<E> data, String nextMarker) {
        _data.addAll(data);
        _data.setNextMarker(nextMarker);
        fireTableDataChanged();
    }

    /**
     * データを追加します。
     * 
     * @param data 追加するデータ
     */
    public void addData(E data) {
        _data.add(data);
        fireTableDataChanged();
    }

    /**
     * データサイズ（次のマーカーは除く）を取得します。
     * 
     * @return データ数
     */
    public int size() {
        return _data.size();
    }

    @Override
    public int getRowCount() {
        int size = _data.size();
        // Example: 3 items with more to load gives 4 rows. 0 items gives 1 row for the no-data
        // text, even when more data is reported.
        return _data.isEmpty() ? 1 : _data.hasNext() ? size + 1 : size;
    }

    /**
     * 指定した行のデータを取得します。
     * 
     * @param row 行
     * @return データ
     */
    public E getData(int row) {
        // 「次へ」の行はデータの直後の行
        if (hasNext() && (_data.size() == row))
            return null;
        // An empty model still has one display row, so return null for it instead of indexing the
        // empty list.
        if (_data.isEmpty())
            return null;
        return _data.get(row);
    }

    /**
     * 指定した行のデータを削除します。
     * 
     * @param row 行
     */
    public void removeData(int row) {
        _data.remove(row);
        fireTableDataChanged();
    }

    /**
     * 指定したデータを削除します。
     * 
     * @param data データ
     */
    public void removeData(E data) {
        _data.remove(data);
        fireTableDataChanged();
    }

    /**
     * 指定したデータが存在するかを判定します。
     * 
     * @param data データ
     * @return trueであれば存在する
     */
    public boolean containsData(E data) {
        return _data.contains(data);
    }

    /**
     * 次の文字列を取得します。
     * 
     * @return 文字列
     */
    public String getNextString() {
        return _context.getString(151);
    }

    /**
     * データなしを表す文字列を取得します。
     * 
     * @return データなしを表す文字列
     */
    public String getNoDataString() {
        return _context.getString(150);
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
     * 補助的な列かを判定します。
     * 
     * @param column 列
     * @return trueであれば補助的な列
     */
    protected boolean isAssistColumn(int column) {
        // By default column 0 carries the no-data and next texts. Subclasses move them by
        // overriding this.
        return column == 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // The empty check comes before the next-row check, so with no items the single row always
        // shows the no-data text.
        if (_data.isEmpty())
            return isAssistColumn(column) ? getNoDataString() : "";
        if (_data.hasNext() && (_data.size() == row))
            return isAssistColumn(column) ? getNextString() : "";
        return getDataObject(row, column);
    }

    /**
     * 実データのオブジェクトを取得します。
     * 
     * @param row 行
     * @param column 列
     * @return 実データのオブジェクト
     */
    protected abstract Object getDataObject(int row, int column);

    /**
     * データを読み込み、設定します。
     * 
     * @param refresh trueであればすべてのデータを再度読み込み、falseであれば前回の続きから読み込みます。
     * @throws IOException
     */
    public void loadData(boolean refresh) throws IOException {
    }

}
