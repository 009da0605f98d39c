/*
 * Table model for the items inside one selected parent, such as a bucket or queue, built on
 * IncreaseTableModel, which keeps the rows in _data together with a next marker. setServiceData
 * picks a column set by service id, replaces the rows and fires a structure change. loadContents
 * then turns one row into the detail Document that ContentsPane renders. For 141 it builds that
 * document locally, and for 140 and 142 it fetches it through the Context's Sender. Column 0 is a
 * blank display column, so table column n maps to row field n-1.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.Util;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * コンテンツデータテーブルモデル
 */
public class ContentsTableModel extends IncreaseTableModel<Row> {
    /**
     * Passed to the Sender with every item lookup; it is null after clearModel.
     */
    protected String _parentName = null; //バケット名等
    /**
     * -1 marks a model with no service loaded.
     */
    protected int _id = -1;
    protected String[] _columnNames = null;
    //---------------------------------------------------
    public ContentsTableModel(Context ctx) {
        super(ctx);
        clearModel();
    }
    //-------------------------------------------------
    /**
     * モデルのクリア
     */
    //-------------------------------------------------
    public void clearModel() {
        _id = -1;
        _parentName = null;
        // Two blank column names keep the column count at 2 while the model is empty.
        _columnNames = new String[] { "", "" };
        setData(Collections.EMPTY_LIST, null);
    }
    //-------------------------------------------------
    /**
     * 親名( バケット名や、キュー名 )
     */
    //-------------------------------------------------
    public String getParentName() { return _parentName; }
    
    //-------------------------------------------------
    /**
     * カラム数を取得
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    //-------------------------------------------------
    @Override
    public int getColumnCount() {
        return _columnNames.length;
    }
    //-------------------------------------------------
    /**
     * カラムネームを取得
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    //-------------------------------------------------
    @Override
    public String getColumnName(int column) {
        return _columnNames[column];
    }
    //-------------------------------------------------
    /**
     * 行データ取得
     */
    //-------------------------------------------------
    @Override
    protected Object getDataObject(int row, int column) {
        // Column 0 always yields an empty string; for example, table column 3 returns row field 2.
        if (column == 0) {
            // アニメーション用
            return "";
        } else {
            // 行ごとのデータを返す
            return _data.get(row).get(column - 1);
        }
    }
    
    //-------------------------------------------------
    /**
     * アニメーション用のカラムかどうか
     * @param column カラムインデックス
     * @return アニメーションカラムならtrue
     */
    //-------------------------------------------------
    @Override
    protected boolean isAssistColumn(int column) {
        return column == 1;
    }
    //-------------------------------------------------
    /**
     * サービスＩＤ取得
     */
    //-------------------------------------------------
    public int getServiceId() { return _id; }
    
    public void setServiceData(int serviceId, String parentName, ContentsList<Row> data, String nextMarker) {
        // A negative id resets the model and fires a structure change, so the table drops the old
        // columns.
        if (serviceId < 0) {
            clearModel();
            fireTableStructureChanged();
            return;
        }
        _id = serviceId;
        _parentName = parentName;
        Context c = getContext();
        // An id outside the three cases keeps the previous column names but still takes the new
        // rows.
        switch (_id) {
          case 140: // S3
              _columnNames = new String[] {
                  "",
                  c.getString(160), // キー名
                  c.getString(161), // バージョン
                  c.getString(162), // 有効期限
                  c.getString(163), // ETag
                  c.getString(164), // サイズ
                  c.getString(165), // 変更日
                  c.getString(166)  // ステージ
              };
              break;
          case 141: // SQS
              _columnNames = new String[] {
                  "",
                  c.getString(167),
                  c.getString(168),
                  c.getString(169),
                  c.getString(173),
                  c.getString(174),
                  c.getString(175),
                  c.getString(176)
              };
              break;
          case 142: // SimpleDB
              _columnNames = new String[] {
                      "",
                      c.getString(171), // アイテム名
                      c.getString(172)  // 属性値数
              };
              break;
        }
        // The existing row list is cleared and refilled, and the next marker is stored for later
        // paged loading.
        _data.clear();
        _data.addAll(data);
        _data.setNextMarker(nextMarker);
        // A structure change is fired rather than a data change, because the column count differs
        // between services.
        fireTableStructureChanged();
    }
    
    //-------------------------------------------------
    /**
     * コンテンツ情報の取得
     * @param row 選択行
     * @return コンテンツ詳細情報ドキュメント
     * @throws IOException 接続時に発生
     */
    //-------------------------------------------------
    public Document loadContents(int row) throws IOException {
        Row rowData = getData(row);
        if (rowData == null) {
            return null;
        }
        // SQS rows already hold every field, so the detail document is built without a request.
        // Field 0 is the title, fields 1 to 6 are the table entries, and field 7 is the text/plain
        // body.
        if (_id == 141) {
            ContentsBuilder builder = new ContentsBuilder();
            // メッセージ
            builder.setTitle(rowData.get(0));
            // テーブル部分を作る
            builder.addKeyValue("ReceiptHandle", rowData.get(1));
            builder.addKeyValue("MD5",           rowData.get(2));
            builder.addKeyValue("SentId",        rowData.get(3));
            builder.addKeyValue("SentTimestamp", rowData.get(4));
            builder.addKeyValue("ReceiveCount",  rowData.get(5));
            builder.addKeyValue("FirstReceiveTimestamp",  rowData.get(6));
            // 本文
            builder.setData(rowData.get(7), "text/plain");
            return builder.getDocument();
        } else if (_id == 142) {
            // The SimpleDB detail document is fetched by the row's first field and returned
            // unchanged.
            return getContext().getSender().getContentsDocument(_id, _parentName, rowData.get(0));
        } else if (_id == 140) {
            // データの取得
            Document doc = getContext().getSender().getContentsDocument(_id, _parentName, rowData.get(0));
            ContentsBuilder builder = new ContentsBuilder(doc);
            // This follows the layout ContentsPane relies on: the root's second child is the data
            // element.
            Element data = (Element) doc.getDocumentElement().getFirstChild().getNextSibling();
            String contentType = data.getAttribute("type");
            // For XML objects the decoded text is parsed, and the resulting root element is handed
            // to the builder made on doc before doc is returned. A parse failure or empty text
            // gives an element named Empty instead.
            if ("application/xml".equals(contentType)) {
                String txt = data.getTextContent();
                DOMUtil dom = DOMUtil.newInstance();
                Element elm;
                if (txt != null && txt.length() > 0) {
                    ByteArrayInputStream bi = new ByteArrayInputStream(Util.decode(txt));
                    try {
                        elm = dom.parse(bi).getDocumentElement();
                    } catch (Exception e) {
                        e.printStackTrace();
                        elm = dom.createDocument().createElement("Empty");
                    } finally {
                        try {
                            // The stream is closed in finally, and a failure to close it is
                            // ignored.
                            bi.close();
                        } catch(IOException e) {}
                    }
               } else {
                   elm = dom.createDocument().createElement("Empty");
               }
               builder.setData(elm, contentType);
            }
            return doc;
        } else {
            // Unknown ids give null, which ContentsPane shows as the cleared placeholder.
            return null;
        }
    }
}
